package game;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import z.playw.sh.Mid;

public class LoadingScreensTest {
    @Test
    public void theBrandingScreensShowThePicturesAndEndAtTheMusicQuestion() throws Exception {
        Game.boot("Zed-Branding: true");
        // the zed picture (85 x 60, dark grey) on the branding green, then the wipes and the playw picture
        assertEquals(0x9ece0e, Game.pixel(Game.brandingScreen, 2, 2));
        assertEquals(0x202020, Game.pixel(Game.brandingScreen, 88, 110));
        // Only the steps from 1 on are compared, so earlier entries do not matter, but these must
        // come in this order.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), Game.loadSteps.subList(Game.loadSteps.indexOf(1), Game.loadSteps.size()));
        assertEquals(1, GameCanvas.screenState);
        // Menu 4 with items 19 and 20 is the music question that ends the loading.
        assertEquals(4, GameCanvas.menuId);
        assertEquals(19, Mid.canvas.menuItems[0]);
        assertEquals(20, Mid.canvas.menuItems[1]);
    }
}

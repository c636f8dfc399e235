/*
 * Types cheat codes on the loading screens, checks the flags they set and that all eight levels
 * open, then starts the eighth.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import z.playw.sh.Mid;

public class CheatCodeTest {
    @Test
    public void codesTypedWhileLoadingTakeEffectAndAWrongKeyStartsOver() throws Exception {
        Game.start();
        Game.waitFor("the loading screens", () -> Mid.canvas != null && GameCanvas.loadStep >= 1);
        Game.press('1', '1', '3', '3', '3');
        assertFalse("1 1 then 3 is no code", GameCanvas.cheatFound[0]);
        // The 3 3 3 typed above already counts, because the 3 after 1 1 started a fresh code; with
        // these three codes all four flags are set.
        Game.press('1', '1', '1', '7', '7', '7', '9', '9', '9');
        assertArrayEquals(new boolean[]{true, true, true, true}, GameCanvas.cheatFound);
        assertEquals(8, GameCanvas.unlockedLevels);
        Game.waitForMusicQuestion();
        Game.toMainMenu();
        Game.select(0);
        Game.waitFor("the level list", () -> GameCanvas.menuId == 7);
        Game.select(7);
        Game.waitFor("the eighth level", () -> GameCanvas.screenState == 2);
        assertEquals(7, GameCanvas.levelIndex);
    }
}

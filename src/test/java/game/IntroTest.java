/*
 * Boots without branding and checks the intro: each of the two overlay texts passes through phases
 * 0 and 1, then the splash follows in phase 2. The 5 key opens the main menu only once phase 3 is
 * reached.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class IntroTest {
    @Test
    public void theIntroFadesItsTwoTextsShowsTheSplashAndWaitsForFive() throws Exception {
        Game.boot("Zed-Branding: false");
        // without the branding flag the zed screens are left out
        assertFalse(Game.loadSteps.contains(2) || Game.loadSteps.contains(4) || Game.loadSteps.contains(5));
        Game.press(Game.FIRE);
        List<String> seen = new ArrayList<>();
        // The poll records each change of phase and overlay text and drops repeats, so the list
        // keeps the order of the steps rather than one entry per frame.
        Game.waitFor("the splash", () -> {
            String step = Game.introPhase() + " " + Game.field("overlayText");
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(step)) {
                seen.add(step);
            }
            return Game.introPhase() == 2;
        });
        assertEquals(Arrays.asList("0 NOVA MOBILE", "1 NOVA MOBILE", "0 PRESENTS", "1 PRESENTS", "2 null"),
                seen.subList(seen.indexOf("0 NOVA MOBILE"), seen.size()));
        assertEquals(0x380808, Game.pixel(Game.screen(), 88, 110));
        Game.press('5');
        assertEquals("5 does nothing before '- PRESS 5 -'", -1, GameCanvas.menuId);
        Game.waitFor("'- PRESS 5 -'", () -> Game.introPhase() == 3);
        Game.press('5');
        Game.waitFor("the main menu", () -> GameCanvas.menuId == 0);
    }
}

/*
 * Walks up from level 0's start into a text trigger, which must switch itself off and set the
 * level's first story text. Once the banner is open, the first '5' keeps the story state (3) but
 * ends the typing. The second '5' closes the banner back to play (2).
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StoryTest {
    @Test
    public void aStoryTriggerTypesItsTextFiveShowsItWholeAndThenClosesIt() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.startLevel(0);
        Enemy trigger = Game.object(3, 3, 14);
        Game.hold(Game.UP, () -> GameCanvas.screenState == 3);
        assertFalse("a text trigger fires once", trigger.active);
        assertEquals(StoryTexts.levelTexts[0], ((Integer) Game.field("storyText")).intValue());
        Game.waitFor("the banner to open", () -> (Byte) Game.field("bannerPhase") == 1);
        Game.press('5');
        assertEquals("5 shows the whole text", 3, GameCanvas.screenState);
        assertEquals(false, GameCanvas.smallFont.skipTyping(System.currentTimeMillis()));
        Game.press('5');
        Game.waitFor("the banner to close", () -> GameCanvas.screenState == 2);
    }
}

/*
 * Picks item 6 of the main menu, answers yes to its question, and checks that the host ends the
 * MIDlet and the canvas stops running.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import org.junit.Test;

import z.playw.sh.Mid;

public class ExitTest {
    @Test
    public void yesToTheExitQuestionEndsTheMidlet() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.select(6);
        Game.waitFor("the exit question", () -> Mid.canvas.activeScreen != null);
        assertEquals(GameCanvas.langStrings[36], Game.dialogText());
        Game.press(Game.FIRE);
        Game.waitFor("the MIDlet to end", Game::midletEnded);
        assertFalse(GameCanvas.running);
    }
}

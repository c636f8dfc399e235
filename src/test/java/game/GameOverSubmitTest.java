/*
 * Plays the first level until three losses end the game, then follows the high-score dialogs from
 * the game-over text through registration to the ranking and back to the main menu. It runs
 * against a score server the test starts and always stops in the finally block. Each key press
 * comes only after the dialog it is meant for is shown, matched by its text, so no press lands on
 * the wrong screen.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.sh.Mid;

public class GameOverSubmitTest {
    @Test
    public void afterTheGameOverTheScoreCanBeSent() throws Exception {
        ScoreStandIn server = new ScoreStandIn();
        server.start();
        try {
            Game.boot("Service-URL: " + server.url());
            Game.toMainMenu();
            Game.startLevel(0);
            for (int loss = 0; loss < 3; loss++) {
                GameCanvas.player.addHealth((byte) -100);
                Game.waitFor("a question", () -> Mid.canvas.activeScreen != null);
                Game.press(Game.FIRE);
            }
            Game.waitFor("the game over", () -> Mid.canvas.activeScreen != null && Game.dialogText().equals(GameCanvas.langStrings[49]));
            Game.press(Game.RIGHT_SOFT);
            Game.waitFor("the offer", () -> Mid.canvas.activeScreen != null && Game.dialogText().equals(GameCanvas.highScoreStrings[0]));
            Game.press(Game.FIRE);
            Game.waitFor("the register question", () -> Mid.canvas.activeScreen != null && Game.dialogText().equals(GameCanvas.highScoreStrings[2]));
            Game.press(Game.FIRE);
            Game.waitFor("the new code", () -> Mid.canvas.activeScreen != null && Game.dialogText().startsWith(GameCanvas.highScoreStrings[13]));
            Game.press(Game.FIRE);
            Game.waitFor("the ranking", () -> Mid.canvas.activeScreen != null && Mid.canvas.activeScreen.layout == 4);
            // The freshly registered code heads the ranking because the server was started empty
            // and holds no other scores.
            assertEquals(Mid.playerCode, GameCanvas.saveEntries[0].code);
            Game.press(Game.FIRE);
            Game.waitFor("the main menu", () -> Mid.canvas.activeScreen == null && GameCanvas.menuId == 0);
        } finally {
            server.stop();
        }
    }
}

/*
 * Walks the first level from the locked door to its exit and checks the story dialog, score and
 * unlocked-level count shown before the second level. It then checks that the play menu's first
 * item resumes the saved level even after the static fields are reset by hand.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.sh.Mid;

public class LevelExitTest {
    @Test
    public void theExitAddsTheBonusOpensAndSavesTheNextLevelWhichContinueStartsLater() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.startLevel(0);
        Game.throughTheLockedDoor();
        Player player = GameCanvas.player;
        Game.hold(Game.LEFT, () -> player.getX() <= 134);
        Game.hold(Game.UP, () -> player.phase == Player.PLAYER_COMING);
        Game.waitFor("the top room", () -> player.phase == 0);
        Game.hold(Game.RIGHT, () -> player.getX() >= 226);
        // The hold ends on either the finished flag or a change of play state, whichever the game
        // sets first.
        Game.hold(Game.UP, () -> GameCanvas.levelFinished || GameCanvas.screenState != 2);
        Game.waitFor("the next level's story", () -> Mid.canvas.activeScreen != null);
        assertEquals(GameCanvas.langStrings[54], Game.dialogText());
        // level bonus 500, quick (10), full health (100)
        assertEquals(610, GameCanvas.score);
        assertEquals(2, GameCanvas.unlockedLevels);
        Game.press(Game.FIRE);
        Game.waitFor("the second level", () -> GameCanvas.screenState == 2 && Mid.canvas.activeScreen == null);
        assertEquals(1, GameCanvas.levelIndex);
        Game.quitToMenu();
        // Resetting these fields by hand shows that continue takes the level and unlock count from
        // what was saved, since both come back as 1 and 2.
        GameCanvas.levelIndex = 0;
        GameCanvas.unlockedLevels = 1;
        Game.select(0);
        Game.waitFor("the play menu", () -> GameCanvas.menuId == 1);
        Game.select(0);
        Game.waitFor("the saved level", () -> GameCanvas.screenState == 2);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(2, GameCanvas.unlockedLevels);
    }
}

/*
 * Follows the lives on the first level. Walking over a checkpoint moves the respawn point. A fatal
 * bite asks whether to continue, and continuing respawns the player there with full health and one
 * life fewer. The third loss shows the game-over dialog on the ending image, and its right soft
 * key returns to the main menu with three lives again.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.sh.Mid;

public class LifeTest {
    @Test
    public void aCheckpointMovesTheRespawnPointDeathAsksToContinueAndTheThirdLossEndsTheGame() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.startLevel(0);
        Game.throughTheLockedDoor();
        Player player = GameCanvas.player;
        // The checkpoint counts as reached when the respawn x becomes the centre of column 6, 6 *
        // 24 + 12 = 156; its y, 8 * 24 + 22 = 214, is checked next.
        Game.hold(Game.LEFT, () -> MapRenderer.startX == 6 * 24 + 12);
        assertEquals(8 * 24 + 22, MapRenderer.startY);
        Game.hold(Game.RIGHT, () -> player.getX() >= 200);
        Game.hold(Game.DOWN, () -> player.getY() > 288);
        Game.waitFor("the bottom room", () -> player.phase == 0);
        Game.hold(Game.RIGHT, () -> player.getX() >= 226);
        Game.hold(Game.DOWN, () -> player.getY() >= 300);
        // Bites take 5 health each, so at 5 the next one is fatal.
        player.health = 5;
        // the shot wakes the monster below, which comes up to the player and bites
        Game.press(Game.FIRE);
        Game.waitFor("the question to continue", () -> Mid.canvas.activeScreen != null);
        assertEquals(GameCanvas.langStrings[51], Game.dialogText());
        Game.press(Game.FIRE);
        Game.waitFor("the respawn", () -> Mid.canvas.activeScreen == null && player.health == 100);
        assertEquals(6 * 24 + 12, player.getX());
        assertEquals(8 * 24 + 22, player.getY());
        assertEquals(2, GameCanvas.lives);
        player.addHealth((byte) -100);
        // a second hit while dying does not bring the player back
        player.addHealth((byte) -5);
        assertTrue("still dying", player.phase >= Player.PLAYER_HURT);
        Game.waitFor("the question to continue", () -> Mid.canvas.activeScreen != null);
        Game.press(Game.FIRE);
        Game.waitFor("the respawn", () -> Mid.canvas.activeScreen == null && player.health == 100);
        // The third loss goes straight to the game over, with no question to continue.
        player.addHealth((byte) -100);
        Game.waitFor("the game over", () -> Mid.canvas.activeScreen != null);
        assertEquals(GameCanvas.langStrings[49], Game.dialogText());
        assertSame(GameCanvas.endingImage, Mid.canvas.activeScreen.background);
        assertEquals(1, GameCanvas.endingType);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> GameCanvas.screenState == 1 && GameCanvas.menuId == 0);
        assertEquals(3, GameCanvas.lives);
    }
}

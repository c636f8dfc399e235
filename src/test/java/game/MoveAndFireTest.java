/*
 * Checks moving and shooting on the first level. The class boots once, and before each test it
 * leaves any running level for the menu and starts level 0 again, so every test begins at the same
 * spot with a fresh player. Movement is checked against walls, a prop and the camera; shooting is
 * checked against a wall, a monster and the weapon switch on key 0.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.sh.Mid;

public class MoveAndFireTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
        Game.toMainMenu();
    }

    @Before
    public void newLevel() {
        if (GameCanvas.screenState == 2) {
            Game.quitToMenu();
        }
        Game.startLevel(0);
    }

    @Test
    public void theArrowsMoveThePlayerUntilAWallOrAPropAndTheCameraFollows() {
        Player player = GameCanvas.player;
        assertEquals(84, player.getX());
        int cameraY = MapRenderer.getCameraY();
        // The player starts at x 84, and holding left for 1.5 s is long enough to reach the wall
        // at 28.
        Game.holdFor(Game.LEFT, 1500);
        assertEquals("stopped by the left wall", 28, player.getX());
        // a second arrow let go while the first is still held: the first walks on
        Mid.canvas.keyPressed(Game.UP);
        Mid.canvas.keyPressed(Game.RIGHT);
        // The short sleeps give the game loop time to see the second press and its release before
        // the walk is checked.
        Game.sleep(100);
        Mid.canvas.keyReleased(Game.RIGHT);
        Game.sleep(100);
        int y = player.getY();
        Game.waitFor("the walk up to go on", () -> player.getY() < y - 10);
        Mid.canvas.keyReleased(Game.UP);
        Game.holdFor(Game.UP, 2000);
        assertEquals("stopped under the wall", 294, player.getY());
        Game.waitFor("the camera to follow", () -> MapRenderer.getCameraY() < cameraY);
        // These holds walk a fixed path through the bottom room to the key and then up through the
        // door into the middle room; each condition is the position where the next turn is needed.
        Game.hold(Game.DOWN, () -> player.getY() == 382);
        Game.hold(Game.RIGHT, () -> player.getX() >= 168);
        Game.hold(Game.RIGHT, () -> player.getX() >= 190);
        Game.hold(Game.UP, () -> player.getY() <= 358);
        Game.hold(Game.RIGHT, () -> player.getX() >= 226);
        Game.hold(Game.UP, () -> player.hasKey((byte) 0));
        Game.hold(Game.LEFT, () -> player.getX() <= 206);
        Game.hold(Game.UP, () -> player.getY() < 288);
        Game.waitFor("the middle room", () -> player.phase == 0);
        // the prop at column 10, row 8 stops the player walking right along row 8
        Game.hold(Game.UP, () -> player.getY() <= 214);
        Game.holdFor(Game.RIGHT, 1500);
        // 10 * 24 + 12 - 6 - 2 - 2 = 242.
        assertEquals("stopped by the prop", 10 * 24 + 12 - 6 - 2 - 2, player.getX());
    }

    @Test
    public void fiveFiresTheWeaponWallsStopShotsMonstersAreHitAndZeroSwitchesWeapons() {
        Player player = GameCanvas.player;
        Game.press(Game.FIRE);
        Game.waitFor("a shot", () -> GameCanvas.shotList.head != null && GameCanvas.shotList.head.active);
        Enemy shot = (Enemy) GameCanvas.shotList.head;
        // The shot flies straight down with an unchanged x and stops above 17 * 24 + 10 = 418.
        assertEquals(7, shot.kind);
        int x = shot.getX();
        Game.waitFor("the shot to fly down", () -> shot.getY() > player.getY());
        assertEquals(x, shot.getX());
        Game.waitFor("the bottom wall to stop the shot", () -> !shot.active);
        assertTrue(shot.getY() < 17 * 24 + 10);
        // the sleeping monster of the bottom room is hit from the side
        Game.hold(Game.RIGHT, () -> player.getX() >= 168);
        Game.hold(Game.RIGHT, () -> player.getX() >= 190);
        Enemy monster = Game.object(0, 9, 15);
        Game.press(Game.FIRE);
        Game.waitFor("the monster to be hit", () -> monster.phase == 4);
        assertTrue(monster.awake);
        assertEquals(999, player.getAmmo());
        Game.press('0');
        assertEquals("only the first weapon is owned", 0, player.activeSlot);
        Game.quitToMenu();
        Game.startLevel(0);
        Game.throughTheLockedDoor();
        Player newPlayer = GameCanvas.player;
        // Beyond the locked door, walking up picks up a weapon with 20 shots, which becomes the
        // active slot 1; from there key 0 cycles the slots 1, 2, 0.
        Game.hold(Game.UP, () -> newPlayer.getAmmo() == 20);
        assertEquals(1, newPlayer.activeSlot);
        Game.press(Game.FIRE);
        Game.waitFor("the shot to be spent", () -> newPlayer.getAmmo() == 19);
        Game.press('0');
        assertEquals(2, newPlayer.activeSlot);
        assertEquals(50, newPlayer.getAmmo());
        Game.press('0');
        assertEquals(0, newPlayer.activeSlot);
        assertFalse(Mid.canvas.activeScreen != null);
    }
}

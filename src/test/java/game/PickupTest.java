/*
 * Plays level 0 through one chain of checks, each step starting where the last left the player.
 * The chain runs through a locked door without its key, then the key and the same door, the ammo,
 * an open door up and back down, and a health item. It ends by quitting and continuing, and the
 * continued game must still hold the gun slot and ammo. Game helpers drive it by holding keys
 * until a condition on GameCanvas.player holds, then asserting.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.sh.Mid;

public class PickupTest {
    @Test
    public void healthAmmoAndKeysArePickedUpAndDoorsLetThePlayerThroughOrSayLocked() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.startLevel(0);
        Player player = GameCanvas.player;
        // the locked door without its key
        Game.hold(Game.RIGHT, () -> player.getX() >= 168);
        // Each hold ends as soon as its condition holds, so the first stops at x 168 and the
        // second carries on to 200.
        Game.hold(Game.RIGHT, () -> player.getX() >= 200);
        Game.hold(Game.UP, () -> GameCanvas.screenState == 3);
        // Game.field reads the private storyText value as an Integer; it must be six past the
        // level's first text index.
        assertEquals(StoryTexts.levelTexts[0] + 6, ((Integer) Game.field("storyText")).intValue());
        // One press of '5' may only finish the typing, as StoryTest shows, so the press repeats on
        // every poll until the state is back to 2.
        Game.waitFor("the game again", () -> {
            Game.press('5');
            return GameCanvas.screenState == 2;
        });
        assertTrue("still below the door", player.getY() > 288);
        Game.quitToMenu();
        Game.startLevel(0);
        // The restart makes a new player, so GameCanvas.player is read again and the lambdas below
        // use newPlayer.
        Player newPlayer = GameCanvas.player;
        // The key is fetched before the walk so its active flag can be checked once it has been
        // picked up.
        Enemy key = Game.object(2, 9, 13);
        Game.throughTheLockedDoor();
        assertFalse(key.active);
        assertFalse("the key opened the door and is spent", newPlayer.hasAnyKey());
        assertTrue(newPlayer.getY() < 240);
        Game.hold(Game.UP, () -> newPlayer.getAmmo() == 20);
        // the open door up to the top room and down again
        Game.hold(Game.LEFT, () -> newPlayer.getX() <= 134);
        Game.hold(Game.UP, () -> newPlayer.phase == Player.PLAYER_COMING);
        Game.waitFor("the top room", () -> newPlayer.phase == 0);
        // The expected y works out to 120 - 49 = 95 after climbing, and 121 + 24 = 145 after
        // coming back down.
        assertEquals(5 * 24 + 24 - 49, newPlayer.getY());
        Game.hold(Game.DOWN, () -> newPlayer.phase == Player.PLAYER_COMING);
        Game.waitFor("the middle room", () -> newPlayer.phase == 0);
        assertEquals(5 * 24 + 24 + 1, newPlayer.getY());
        // health: after a bite, the health item of the middle room
        newPlayer.health = 50;
        Enemy health = Game.object(4, 3, 9);
        Game.hold(Game.DOWN, () -> newPlayer.getY() >= 236);
        Game.hold(Game.LEFT, () -> !health.active);
        assertEquals(75, newPlayer.health);
        // the guns and ammo picked up are saved on quitting, and a continued game has them
        Game.quitToMenu();
        // Selecting the first main-menu entry with a save present opens the play menu (menuId 1),
        // whose first entry continues.
        Game.select(0);
        Game.waitFor("the play menu", () -> GameCanvas.menuId == 1);
        Game.select(0);
        Game.waitFor("the continued level", () -> {
            // FIRE is pressed only while a dialog screen is shown, until the level runs with none.
            if (Mid.canvas.activeScreen != null) {
                Game.press(Game.FIRE);
            }
            return GameCanvas.screenState == 2 && Mid.canvas.activeScreen == null;
        });
        // The '0' key must bring back slot 1 and the 20 rounds held before quitting.
        Game.press('0');
        assertEquals(1, GameCanvas.player.activeSlot);
        assertEquals(20, GameCanvas.player.getAmmo());
    }
}

/*
 * Checks monsters in two runs of the first level. A woken monster walks up to the player standing
 * still and bites again and again while the player blinks, then is shot until inactive and leaves
 * an item where it stood. A second monster beyond the locked door wakes as the player walks left
 * and bites from the side.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonsterTest {
    @Test
    public void monstersWakeComeUpToThePlayerBiteAgainAndAgainDieAndDropTheirItem() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.startLevel(0);
        Player player = GameCanvas.player;
        Enemy monster = Game.wakeTheSleepingMonster();
        int x = player.getX();
        int y = player.getY();
        Game.waitFor("the bite", () -> player.health == 95);
        assertTrue("blinking while it cannot be hurt", player.blinking);
        Game.waitFor("the next bite", () -> player.health == 90);
        // Packing x and y into one number compares both positions in a single assertion.
        assertEquals("the monster came up to the player standing still", x + y * 1000, player.getX() + player.getY() * 1000);
        // The drop is appended after the existing objects, so the old array length is its index.
        int items = GameCanvas.levelObjects.length;
        Game.waitFor("the monster to die", () -> {
            Game.press(Game.FIRE);
            return !monster.active;
        });
        // its drop: ammo for the first gun, where it stood
        Enemy drop = GameCanvas.levelObjects[items];
        assertEquals(4, drop.kind);
        assertEquals(2, drop.itemType);
        assertEquals(monster.getX(), drop.getX());
        Game.quitToMenu();
        Game.startLevel(0);
        Game.throughTheLockedDoor();
        Player newPlayer = GameCanvas.player;
        Enemy chaser = Game.object(0, 2, 9);
        Game.hold(Game.LEFT, () -> chaser.awake);
        Game.waitFor("the bite from the side", () -> newPlayer.health == 95);
        assertTrue(newPlayer.getX() > chaser.getX());
    }
}

/*
 * Checks the 333 and 999 codes in play: a woken monster bites without lowering health, and after
 * the level is reloaded, shots leave the ammo count as it was.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.sh.Mid;

public class CheatPlayTest {
    @Test
    public void with333MonstersDoNoDamageAndWith999ShotsSpendNoAmmo() throws Exception {
        Game.start();
        Game.waitFor("the loading screens", () -> Mid.canvas != null && GameCanvas.loadStep >= 1);
        Game.press('3', '3', '3', '9', '9', '9');
        Game.waitForMusicQuestion();
        Game.toMainMenu();
        Game.startLevel(0);
        Player player = GameCanvas.player;
        Enemy monster = Game.wakeTheSleepingMonster();
        // Phases 3, 2, 3 cover two bites.
        Game.waitFor("two bites", () -> monster.phase == 3);
        Game.waitFor("two bites", () -> monster.phase == 2);
        Game.waitFor("two bites", () -> monster.phase == 3);
        assertEquals(100, player.health);
        Game.quitToMenu();
        Game.startLevel(0);
        Game.throughTheLockedDoor();
        Player newPlayer = GameCanvas.player;
        // Walks up until the ammo reads 20, so the count the shots must leave is fixed.
        Game.hold(Game.UP, () -> newPlayer.getAmmo() == 20);
        Game.press(Game.FIRE, Game.FIRE);
        Game.waitFor("the shots", () -> newPlayer.phase == 0);
        assertEquals(20, newPlayer.getAmmo());
    }
}

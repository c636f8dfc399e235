/*
 * Plays the last level to its boss: from the locked door to where the master wakes, through his
 * two story banners, his minions and his shaking attack, to his fall, the ending dialog and the
 * declined offer to send the score. closeBanner waits for a given banner to be fully shown, then
 * presses 5 until it starts to close.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.sh.Mid;

public class BossTest {
    static void closeBanner(int text) {
        Game.waitFor("the banner " + text, () -> GameCanvas.screenState == 3 && ((Integer) Game.field("storyText")) == text
                && (Byte) Game.field("bannerPhase") == 1);
        Game.waitFor("the banner to close", () -> {
            Game.press('5');
            return (Byte) Game.field("bannerPhase") != 1;
        });
    }

    @Test
    public void theMasterWakesWithHisTwoTextsShakesCallsMinionsAndHisDeathEndsTheGame() throws Exception {
        // online on, so that the ending offers to send the score (declined: no server is asked)
        Game.start("Service-URL: http://localhost:8765/scores");
        Game.waitFor("the loading screens", () -> Mid.canvas != null && GameCanvas.loadStep >= 1);
        // The keys typed during loading, where the canvas takes codes.
        Game.press('1', '1', '1');
        Game.waitForMusicQuestion();
        Game.toMainMenu();
        Game.startLevel(7);
        Game.throughTheLockedDoor();
        Player player = GameCanvas.player;
        // The boss is the kind-0 object standing in tile column 5, row 4.
        Enemy boss = Game.object(0, 5, 4);
        Game.hold(Game.UP, () -> player.getY() <= 214);
        Game.hold(Game.LEFT, () -> player.getX() <= 134);
        assertEquals("both ammo boxes of the hall", 40, player.getAmmo());
        Game.hold(Game.UP, () -> boss.awake);
        assertTrue("the screen shakes while he wakes", GameCanvas.shaking);
        // 77 is the boss text StoryTexts gives every level, and 78 follows it.
        closeBanner(77);
        closeBanner(78);
        Game.waitFor("the game again", () -> GameCanvas.screenState == 2);
        Game.waitFor("a minion", () -> GameCanvas.minionList.head != null && GameCanvas.minionList.head.active);
        assertEquals(0, ((Enemy) GameCanvas.minionList.head).kind);
        Game.waitFor("the shaking attack", () -> GameCanvas.shaking);
        Game.waitFor("the master to fall", () -> {
            Game.press(Game.FIRE);
            // Fires on each poll, so shots keep coming until his phase reaches 5.
            return boss.phase >= 5;
        });
        Game.waitFor("the ending", () -> Mid.canvas.activeScreen != null);
        assertEquals(GameCanvas.langStrings[61], Game.dialogText());
        assertSame(GameCanvas.endingImage, Mid.canvas.activeScreen.background);
        assertEquals(2, GameCanvas.endingType);
        Game.press(Game.FIRE);
        Game.waitFor("the offer to send the score", () -> Mid.canvas.activeScreen != null
                && Game.dialogText().equals(GameCanvas.highScoreStrings[0]));
        // The right soft key declines.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> GameCanvas.screenState == 1 && GameCanvas.menuId == 0);
    }
}

/*
 * Runs the online top-score flow against a score server started once for the class. The tests run
 * in name order because each relies on what the previous one left: the stored player code and
 * whether the server is up. In turn they register a new code, log in with a code the restarted
 * server knows, check the statistics sent with a submit, and show the error while the server is
 * down.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.sh.Mid;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static ScoreStandIn server;

    @BeforeClass
    public static void boot() throws Exception {
        server = new ScoreStandIn();
        server.start();
        // eleven other players ahead, so that the ranking is long
        for (int i = 1; i <= 11; i++) {
            // Each pass submits i * 1000 for a newly registered code, so the best of the eleven is
            // 11 * 1000 = 11000.
            server.submit(1, server.register(), i * 1000);
        }
        Game.boot("Service-URL: " + server.url());
        Game.toMainMenu();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static void selectTopScores() {
        Game.select(2);
        Game.waitFor("the online menu", () -> GameCanvas.menuId == 6);
        Game.select(0);
    }

    static void waitForDialog(String text) {
        Game.waitFor("the dialog '" + text + "'", () -> Mid.canvas.activeScreen != null && Game.dialogText().startsWith(text));
    }

    @Test
    public void a_withoutACodeTheGameRegistersShowsTheCodeSendsTheScoreAndShowsTheRanking() {
        selectTopScores();
        waitForDialog(GameCanvas.highScoreStrings[2]);
        Game.press(Game.FIRE);
        waitForDialog(GameCanvas.highScoreStrings[13]);
        assertEquals(3, Mid.playerCode.length());
        assertTrue(Game.dialogText().endsWith(Mid.playerCode));
        Game.press(Game.FIRE);
        Game.waitFor("the ranking", () -> Mid.canvas.activeScreen != null && Mid.canvas.activeScreen.layout == 4);
        GameCanvas.SaveEntry own = GameCanvas.saveEntries[GameCanvas.saveEntries.length - 1];
        assertEquals(Mid.playerCode, own.code);
        assertEquals("ten ahead, a gap, then the player's own row", 12, own.id);
        assertEquals(11000, GameCanvas.saveEntries[0].time);
        assertTrue(Mid.canvas.activeScreen.scrollable);
        Game.press(Game.DOWN);
        assertTrue(Mid.canvas.activeScreen.scroll > 0);
        Game.press(Game.FIRE);
        Game.waitFor("the main menu", () -> Mid.canvas.activeScreen == null && GameCanvas.menuId == 0);
    }

    @Test
    public void b_aCodeTheServerDoesNotKnowAsksToLogInAndAnUnknownCodeShowsItsError() throws Exception {
        // Restarting empties the server, so the code saved by the first test is now unknown and
        // the game asks the player to log in.
        server.stop();
        server.start();
        String other = server.register();
        // Picks a code that differs from the one just registered, so the first login fails.
        String unknown = other.equals("QQQ") ? "QQR" : "QQQ";
        selectTopScores();
        waitForDialog(GameCanvas.highScoreStrings[10]);
        Game.press(Game.FIRE);
        Game.waitFor("the text entry", () -> Mid.canvas.activeScreen != null && Mid.canvas.activeScreen.type == 3);
        // The right soft key deletes the extra last letter before the left soft key sends the
        // code.
        Game.type(unknown + "W");
        assertEquals(unknown + "W", GameCanvas.keys.text.toString());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(unknown, GameCanvas.keys.text.toString());
        Game.press(Game.LEFT_SOFT);
        waitForDialog(GameCanvas.highScoreStrings[12]);
        Game.press(Game.FIRE);
        Game.waitFor("the online menu", () -> Mid.canvas.activeScreen == null && GameCanvas.menuId == 6);
        Game.select(0);
        waitForDialog(GameCanvas.highScoreStrings[10]);
        Game.press(Game.FIRE);
        Game.waitFor("the text entry", () -> Mid.canvas.activeScreen != null && Mid.canvas.activeScreen.type == 3);
        Game.type(other);
        Game.press(Game.FIRE);
        // Logging in replaces the stored player code, and that code then heads the ranking as the
        // only score on the server.
        Game.waitFor("the login", () -> Mid.playerCode.equals(other));
        Game.waitFor("the online menu", () -> Mid.canvas.activeScreen == null && GameCanvas.menuId == 6);
        Game.select(0);
        Game.waitFor("the ranking", () -> Mid.canvas.activeScreen != null && Mid.canvas.activeScreen.layout == 4);
        assertEquals(other, GameCanvas.saveEntries[0].code);
        Game.press(Game.FIRE);
        Game.waitFor("the main menu", () -> Mid.canvas.activeScreen == null && GameCanvas.menuId == 0);
    }

    @Test
    public void c_thePlayStatisticsTravelWithEachSubmitAndSixRowsScroll() throws Exception {
        // Five more codes with scores join the one from the previous test, giving six rows.
        for (int i = 1; i <= 5; i++) {
            server.submit(1, server.register(), i * 1000);
        }
        // Starting and quitting a level adds one play and one new game, which the next submit
        // reports to the server.
        Game.startLevel(0);
        Game.quitToMenu();
        selectTopScores();
        Game.waitFor("the ranking", () -> Mid.canvas.activeScreen != null && Mid.canvas.activeScreen.layout == 4);
        assertEquals(6, GameCanvas.saveEntries.length);
        assertTrue("six rows are taller than the box", Mid.canvas.activeScreen.scrollable);
        assertTrue(server.log.toString(), server.logged("code " + Mid.playerCode + " score 0 levels 1 time "));
        assertTrue(server.log.toString(), server.logged(" plays 1 new games 1 continues 0 from Shadow Hunter 1.0.0"));
        Game.press(Game.FIRE);
        Game.waitFor("the main menu", () -> Mid.canvas.activeScreen == null && GameCanvas.menuId == 0);
    }

    @Test
    public void d_withTheServerDownTheErrorAsksToRetryAndNoGoesBack() throws Exception {
        // With the server stopped the request fails; FIRE retries and fails again, and the right
        // soft key gives up.
        server.stop();
        selectTopScores();
        waitForDialog(GameCanvas.highScoreStrings[7]);
        assertTrue(Game.dialogText().endsWith(GameCanvas.highScoreStrings[14]));
        Game.press(Game.FIRE);
        waitForDialog(GameCanvas.highScoreStrings[7]);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the online menu", () -> Mid.canvas.activeScreen == null && GameCanvas.menuId == 6);
        // Started again so that the class can stop it when it ends.
        server.start();
    }
}

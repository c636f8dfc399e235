/*
 * Drives the main menu in one booted game shared by all its tests. Before each test the right soft
 * key is pressed until menu 0 shows again, so a test that stops half way does not leave the next
 * one inside a submenu. The tests cover scrolling, the music, help and about submenus, and the
 * questions behind exit and more games, each checking the selection or state it returns to.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.sh.Mid;

public class MainMenuTest {
    /**
     * Positions of the main menu items the tests select, counted from 0.
     */
    static final int MUSIC = 1, MORE_GAMES = 3, HELP = 4, ABOUT = 5, EXIT = 6;

    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
        Game.toMainMenu();
    }

    @Before
    public void backToTheMainMenu() {
        Game.waitFor("the main menu", () -> {
            if (GameCanvas.menuId != 0) {
                Game.press(Game.RIGHT_SOFT);
            }
            return GameCanvas.menuId == 0;
        });
    }

    @Test
    public void upAndDownScrollTheListAndBackReturnsThroughTheScreenStack() {
        // Seven presses down end on EXIT, item 6, with item 3 at the top of the visible part of
        // the list; six presses up scroll back to the top.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals(EXIT, Mid.canvas.selectedIndex);
        assertEquals(3, Mid.canvas.scrollTop);
        Game.press(Game.UP, Game.UP, Game.UP, Game.UP, Game.UP, Game.UP);
        assertEquals(0, Mid.canvas.scrollTop);
        Game.select(MUSIC);
        Game.waitFor("the music options", () -> GameCanvas.menuId == 8);
        // Back pops the music menu off the screen stack at once, with no wait, and restores the
        // selection that opened it.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, GameCanvas.menuId);
        assertEquals(MUSIC, Mid.canvas.selectedIndex);
    }

    @Test
    public void helpOpensItsTwoTextsAndTheLongOneScrolls() {
        Game.select(HELP);
        Game.waitFor("the help menu", () -> GameCanvas.menuId == 5);
        Game.select(0);
        Game.waitFor("the first help text", () -> Mid.canvas.activeScreen != null);
        assertEquals(GameCanvas.langStrings[25], Game.dialogText());
        assertTrue(Mid.canvas.activeScreen.scrollable);
        // Key 8 scrolls the long help text down.
        Game.press('8');
        assertTrue(Mid.canvas.activeScreen.scroll > 0);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the help menu", () -> Mid.canvas.activeScreen == null);
        Game.select(1);
        Game.waitFor("the second help text", () -> Mid.canvas.activeScreen != null);
        assertEquals(GameCanvas.langStrings[26], Game.dialogText());
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the help menu", () -> Mid.canvas.activeScreen == null && GameCanvas.menuId == 5);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> GameCanvas.menuId == 0);
        assertEquals(HELP, Mid.canvas.selectedIndex);
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() {
        Game.select(ABOUT);
        Game.waitFor("the about text", () -> Mid.canvas.activeScreen != null);
        assertTrue(Game.dialogText(), Game.dialogText().contains("V.1.0.0"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> Mid.canvas.activeScreen == null);
    }

    @Test
    public void musicOffStopsTheMenuMusicAndOnStartsIt() {
        Game.select(MUSIC);
        Game.waitFor("the music options", () -> GameCanvas.menuId == 8);
        assertNotNull("the music question started the menu music", SoundManager.getInstance().player);
        // Item 1 turns the music off and releases the player; item 0 turns it on again, and the
        // wait lasts until the new player reports STARTED.
        Game.select(1);
        Game.waitFor("the music to stop", () -> !Mid.musicEnabled && SoundManager.getInstance().player == null);
        Game.select(0);
        Game.waitFor("the music to start", () -> Mid.musicEnabled && SoundManager.getInstance().player != null
                && SoundManager.getInstance().player.getState() == Player.STARTED);
    }

    @Test
    public void noToExitOrMoreGamesGoesBackToTheMenu() {
        for (int item : new int[]{EXIT, MORE_GAMES}) {
            Game.select(item);
            Game.waitFor("the question", () -> Mid.canvas.activeScreen != null);
            Game.press(Game.RIGHT_SOFT);
            Game.waitFor("the main menu", () -> Mid.canvas.activeScreen == null && GameCanvas.menuId == 0);
            // Declining keeps the game running, so the loop can try the next item in the same
            // session.
            assertTrue(GameCanvas.running);
        }
    }
}

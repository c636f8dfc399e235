/*
 * Boots the game once in @BeforeClass and drives its menus with key presses, polling GameCanvas
 * and Mid.canvas for each expected screen. One test walks the new-game path through the level list
 * and two story screens into level 0. It then quits and checks that a new game over the resulting
 * save asks first: the right soft key declines and FIRE confirms. The other test checks the pause
 * menu's music switch and resume, and that quitting saves. Each test ends back on the main menu
 * (menuId 0), the state the other starts from.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.sh.Mid;

public class PlayTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
        Game.toMainMenu();
    }

    @Test
    public void aNewGameOpensTheLevelListTheStoryScreensAndTheLevelAndASaveIsOverwrittenOnlyIfConfirmed() {
        Game.select(0);
        // The test expects the first main-menu entry to lead straight to the level list, menuId 7.
        Game.waitFor("the level list", () -> GameCanvas.menuId == 7);
        // Choosing the second level while it is locked must leave the list open and show no left
        // option.
        Game.select(1);
        assertEquals("level 2 is locked", 7, GameCanvas.menuId);
        assertFalse(GameCanvas.showLeftOption);
        Game.select(0);
        Game.waitFor("the first story screen", () -> Mid.canvas.activeScreen != null);
        assertEquals(5, Mid.canvas.activeScreen.layout);
        assertEquals(GameCanvas.langStrings[52], Game.dialogText());
        assertSame(GameCanvas.levelBackground, Mid.canvas.activeScreen.background);
        // Each FIRE closes one story screen; the next is recognised by its text.
        Game.press(Game.FIRE);
        Game.waitFor("the level's story screen", () -> Mid.canvas.activeScreen != null && Game.dialogText().equals(GameCanvas.langStrings[53]));
        Game.press(Game.FIRE);
        Game.waitFor("the level", () -> GameCanvas.screenState == 2);
        assertEquals(0, GameCanvas.levelIndex);
        Game.quitToMenu();
        Game.select(0);
        Game.waitFor("the play menu: a save exists", () -> GameCanvas.menuId == 1);
        // The second play-menu entry starts a new game, which first asks whether to overwrite the
        // save.
        Game.select(1);
        Game.waitFor("the overwrite question", () -> Mid.canvas.activeScreen != null);
        assertEquals(GameCanvas.langStrings[16], Game.dialogText());
        // The right soft key declines, closing the dialog and returning to menuId 0.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the play menu again", () -> Mid.canvas.activeScreen == null && GameCanvas.menuId == 0);
        Game.select(0);
        Game.select(1);
        Game.waitFor("the overwrite question", () -> Mid.canvas.activeScreen != null);
        // FIRE confirms, so the level list opens with no dialog over it.
        Game.press(Game.FIRE);
        Game.waitFor("the level list", () -> GameCanvas.menuId == 7 && Mid.canvas.activeScreen == null);
        // The right soft key steps back from the level list to the main menu.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, GameCanvas.menuId);
    }

    @Test
    public void thePauseMenuContinuesSwitchesTheMusicAndQuitsSaved() {
        Game.startLevel(0);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> Mid.canvas.activeScreen != null);
        // DOWN then FIRE picks the second pause entry, which turns music off and leaves
        // SoundManager with no player; the next FIRE turns it back on.
        Game.press(Game.DOWN, Game.FIRE);
        assertFalse(Mid.musicEnabled);
        assertEquals(null, SoundManager.getInstance().player);
        Game.press(Game.FIRE);
        assertTrue(Mid.musicEnabled);
        // UP then FIRE picks the first entry, which resumes play and restarts the game music.
        Game.press(Game.UP, Game.FIRE);
        Game.waitFor("the game again", () -> Mid.canvas.activeScreen == null);
        assertEquals(2, GameCanvas.screenState);
        assertTrue("the game music plays", SoundManager.getInstance().player != null);
        // Quitting from a level writes the save, so the first main-menu entry now opens the play
        // menu.
        Game.quitToMenu();
        Game.select(0);
        Game.waitFor("the play menu: the game was saved", () -> GameCanvas.menuId == 1);
        Game.press(Game.RIGHT_SOFT);
    }
}

package game;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import z.playw.sh.Mid;

/** Boots the game once in this JVM in MicroEmulator's headless host, and plays it through its keys. */
final class Game {
    /**
     * Arrow, fire and soft key codes as sent to the canvas. Mid.charForKey matches -6 and -7 by
     * code.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    // the loading steps seen while booting, each once
    static final List<Integer> loadSteps = new ArrayList<>();
    // the screen while the first branding picture is shown
    static int[] brandingScreen;
    // the number key typed last in a text entry
    static int lastTypedKey = -1;

    private Game() {
    }

    /** Starts the MIDlet with a JAD of the game's settings (extra lines replace them) and waits for the music question. */
    static void boot(String... jadLines) throws IOException {
        start(jadLines);
        waitForMusicQuestion();
    }

    static void start(String... jadLines) throws IOException {
        // MIDlet-1 names Mid as the class to start.
        String jad = "MIDlet-1: Shadow Hunter, , z.playw.sh.Mid\nMIDlet-Name: Shadow Hunter\nMIDlet-Vendor: Nova Mobile\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n"
                + "Link-Data: 0805a6f6d6f6269\nZed-Branding: true\n";
        for (String line : jadLines) {
            // Drops any line with the same key and colon, then appends the new line. For example,
            // "Zed-Branding: false" replaces the "true" line, and a Service-URL line is simply
            // added.
            jad = jad.replaceAll("(?m)^" + line.substring(0, line.indexOf(':') + 1) + ".*\n", "") + line + "\n";
        }
        File file = File.createTempFile("game", ".jad");
        // The host reads the file after this method returns, so it is removed only when the JVM
        // exits.
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(jad);
        }
        // The game runs on this JVM's class loader, so the tests' reads of GameCanvas and Mid
        // statics see the game's own state.
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", file.getPath(), "z.playw.sh.Mid"});
    }

    static void waitForMusicQuestion() {
        waitFor("the music question", () -> {
            // Each step is recorded once, in order. A step that passes between two 5 ms polls is
            // not seen.
            if (loadSteps.isEmpty() || loadSteps.get(loadSteps.size() - 1) != GameCanvas.loadStep) {
                loadSteps.add(GameCanvas.loadStep);
            }
            // Captured once: the first time step 1 is painted with the branding image loaded.
            if (brandingScreen == null && GameCanvas.loadStep == 1 && GameCanvas.zedImage != null && Mid.canvas.drawDone) {
                brandingScreen = screen();
            }
            return GameCanvas.screenState == 1 && GameCanvas.menuId == 4;
        });
    }

    /** Answers the music question (on) and waits through the intro to the main menu. */
    static void toMainMenu() {
        // FIRE answers the music question with its first choice, on.
        press(FIRE);
        // 5 is taken only at intro phase 3 with no dialog open; IntroTest shows it ignored before
        // then.
        waitFor("the splash's '- PRESS 5 -'", () -> GameCanvas.menuId == -1 && Mid.canvas.activeScreen == null && introPhase() == 3);
        press('5');
        waitFor("the main menu", () -> GameCanvas.menuId == 0);
    }

    static int introPhase() {
        return (Byte) field("introPhase");
    }

    /** A private field of the canvas. */
    static Object field(String name) {
        return field(Mid.canvas, name);
    }

    /** A private field of an object of the game. */
    static Object field(Object object, String name) {
        try {
            java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** True once the host has ended the game's MIDlet and gone back to its launcher. */
    static boolean midletEnded() {
        return org.microemu.MIDletBridge.getCurrentMIDlet() != Mid.midlet;
    }

    /** From the main menu: PLAY, a new game if asked, the level at index in the list, and on through its story screens. */
    static void startLevel(int index) {
        select(0);
        // With a saved game, PLAY opens menu 1, whose item 1 is the new game. Without one it goes
        // straight to the level list (7).
        waitFor("the play menu or the level list", () -> GameCanvas.menuId == 1 || GameCanvas.menuId == 7);
        if (GameCanvas.menuId == 1) {
            select(1);
            waitFor("the overwrite question", () -> Mid.canvas.activeScreen != null);
            // FIRE answers yes to overwriting the saved game.
            press(FIRE);
            waitFor("the level list", () -> GameCanvas.menuId == 7 && Mid.canvas.activeScreen == null);
        }
        select(index);
        waitFor("the level", () -> {
            if (Mid.canvas.activeScreen != null) {
                // The story screens before the level are dialogs, and FIRE moves through each.
                press(FIRE);
            }
            return GameCanvas.screenState == 2 && GameCanvas.player != null && GameCanvas.visibleObjects != null;
        });
    }

    /** Holds a key down until the condition holds. */
    static void hold(int key, BooleanSupplier until) {
        Mid.canvas.keyPressed(key);
        waitFor("the end of a walk", until);
        Mid.canvas.keyReleased(key);
        // Lets the game take the release before the next input.
        sleep(100);
    }

    /** Holds a key down for a while. */
    static void holdFor(int key, long millis) {
        Mid.canvas.keyPressed(key);
        sleep(millis);
        Mid.canvas.keyReleased(key);
        sleep(100);
    }

    /** The first object of the level of that kind (Enemy.kind) standing in the tile at col, row. */
    static Enemy object(int kind, int col, int row) {
        for (int i = 0; i < GameCanvas.levelObjects.length; i++) {
            Enemy object = GameCanvas.levelObjects[i];
            // Tiles are 24 pixels. y - 1 puts an object standing on a tile's bottom edge in that
            // tile. For example, y = 120 gives row 4, where 120 / 24 would give 5.
            if (object.kind == kind && object.getX() / 24 == col && (object.getY() - 1) / 24 == row) {
                return object;
            }
        }
        throw new AssertionError("no object of kind " + kind + " at " + col + ", " + row);
    }

    /** From a level: the pause menu's QUIT, back to the main menu. */
    static void quitToMenu() {
        press(RIGHT_SOFT);
        waitFor("the pause menu", () -> Mid.canvas.activeScreen != null);
        // QUIT is the third item of the pause menu.
        press(DOWN, DOWN, FIRE);
        waitFor("the main menu", () -> GameCanvas.screenState == 1 && GameCanvas.menuId == 0);
    }

    /** Walks level 1 from the spawn point through the side passage, takes the red key and opens the locked door. */
    static void throughTheLockedDoor() {
        Player player = GameCanvas.player;
        hold(RIGHT, () -> player.getX() >= 168);
        hold(RIGHT, () -> player.getX() >= 190);
        hold(UP, () -> player.getY() <= 358);
        hold(RIGHT, () -> player.getX() >= 226);
        hold(UP, () -> player.hasKey((byte) 0));
        hold(LEFT, () -> player.getX() <= 206);
        hold(UP, () -> player.getY() < 288);
        waitFor("the door to let the player through", () -> player.phase == 0);
    }

    /** In level 1's bottom room, from the side passage: a shot wakes the sleeping monster, to come up to the player. */
    static Enemy wakeTheSleepingMonster() {
        Player player = GameCanvas.player;
        // Looked up before walking, while the monster is still in tile 9, 15; once awake it moves.
        Enemy monster = object(0, 9, 15);
        hold(RIGHT, () -> player.getX() >= 168);
        hold(RIGHT, () -> player.getX() >= 180);
        press(FIRE);
        return monster;
    }

    /** Types text on the number keys, a key pressed again for each further letter on it. */
    static void type(String text) {
        // Phone keypad letters, with Ñ on 6. For example, 'C' is key 2 pressed three times.
        String[] keys = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO\u00d16", "PQRS7", "TUV8", "WXYZ9"};
        for (char c : text.toCharArray()) {
            for (int key = 0; key < keys.length; key++) {
                int times = keys[key].indexOf(c) + 1;
                if (times > 0) {
                    // the key typed last, in this text or an earlier one, would still cycle its letters
                    if (key == lastTypedKey) {
                        // For example, "AB" presses 2, waits, then presses 2 twice.
                        sleep(1100);
                    }
                    for (int i = 0; i < times; i++) {
                        // '0' + key is the character code the canvas gets for that number key.
                        press('0' + key);
                    }
                    lastTypedKey = key;
                    break;
                }
            }
        }
    }

    /** Selects the item at index of the list shown. */
    static void select(int index) {
        waitFor("the list's item " + index, () -> {
            if (Mid.canvas.selectedIndex != index) {
                // Moves one step toward index per poll until the selection lands on it.
                press(Mid.canvas.selectedIndex > index ? UP : DOWN);
            }
            return Mid.canvas.selectedIndex == index;
        });
        press(FIRE);
    }

    /** Presses and releases each key, once an open dialog takes keys, and lets the game take it. */
    static void press(int... keyCodes) {
        for (int key : keyCodes) {
            waitFor("the dialog to take keys", () -> Mid.canvas.activeScreen == null || (Boolean) field(Mid.canvas.activeScreen, "running"));
            Mid.canvas.keyPressed(key);
            Mid.canvas.keyReleased(key);
            // Gives the game's loop time to see each press before the next one.
            sleep(120);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Each condition gets 30 seconds, polled every 5 ms, before the test fails.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** What the game paints now, as RGB pixels of the 176 x 220 screen. */
    static int[] screen() {
        // The canvas is painted into a 176 x 220 image, read row by row.
        Image image = Image.createImage(176, 220);
        Mid.canvas.paint(image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    static int pixel(int[] screen, int x, int y) {
        // & 0xffffff drops the alpha byte. For example, pixel (88, 110) is index 110 * 176 + 88 =
        // 19448.
        return screen[y * 176 + x] & 0xffffff;
    }

    /** The text of the open dialog. */
    static String dialogText() {
        return new String(Mid.canvas.activeScreen.text);
    }
}

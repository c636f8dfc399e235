/*
 * Runs a fixed-step game loop on a 176 by 220 canvas that moves through a title sequence, a
 * stack-based menu system, the game world, and a story banner drawn over the world. Key events are
 * queued in the shared MultiTapInput, and processKeys drains them once per 40 ms tick, routing
 * each character to the handler for the current screenState. paint then draws whichever state is
 * active, or the progress bar while loading is set. Nearly all state is static and shared with the
 * other game classes, which call back in to spawn shots and minions, add items, find doors and
 * start shakes. Assets live in three layers (menu, world and level), each guarded by a loaded
 * flag, and enterGame and returnToMenu release one side before loading the other. Progress is kept
 * in one record of the "ts" record store, and registration and score submission run NetRequest on
 * helper threads while blocking ReaderView screens wait for them.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.sh.Mid;

public final class GameCanvas extends Canvas {
    public ReaderView activeScreen = null;

    /**
     * Each row is one key sequence matched by processCheatChar. The first characters of the four
     * rows all differ, so after a mismatch at most one row can be chosen to restart in.
     */
    public static final char[][] cheatCodes = {{'1', '1', '1'}, {'3', '3', '3'}, {'7', '7', '7'}, {'9', '9', '9'}};

    /**
     * cheatRow is the row being matched and cheatCol is how many of its keys have matched so far.
     * Both go back to 0 after a full match or a failed restart.
     */
    public static byte cheatRow, cheatCol;

    /**
     * One flag per row of cheatCodes, set when that row has been fully entered. resetCheat
     * allocates and clears it, writeDefaults reads entry 2, and menu action 14 reads entry 0.
     */
    public static boolean[] cheatFound;

    public static boolean paused;

    /**
     * Selects what tick, paint and handleKeyDown do: 0 is the title and loading sequence, 1 the
     * menus, 2 the running world, and 3 the world with the story banner on top.
     */
    public static byte screenState = 0;

    /**
     * Index into menuRows for the current menu. -1 marks the intro splash driven by updateSplash,
     * and 0 is the only menu for which updateSubmenuFlag clears inSubmenu.
     */
    public static byte menuId = 0;

    private long introStartTime;

    /**
     * Copies of menuId and menuFlags taken by showNotify and hideNotify in the menus. When
     * pendingLoad is set, the back key restores them after dialog 1.
     */
    public static byte savedMenuId, savedMenuFlags;

    public static boolean inSubmenu, backgroundDirty;

    /**
     * Step of the splash sequence: 0 draws the overlay text under a fade image whose alpha falls
     * from 255, 1 holds the text while sparkles are added, 2 shows the splash image, and 3 adds
     * the blinking prompt and accepts the select key.
     */
    private byte introPhase;
    /**
     * Alpha passed to Utils.createFade in splash phase 0. updateSplash sets it to 0 when the phase
     * ends and back to 255 when the next text card starts.
     */
    private int alpha = 255;
    /**
     * Set when phase 1 begins so drawMenu paints the overlay text exactly once. Later frames only
     * add sparkles on top without clearing.
     */
    private boolean introTextPending;
    private String overlayText;
    /**
     * Number of text cards left in the splash. startSplash sets it to 2, so the first card is
     * followed by the "PRESENTS" card, and reaching 0 moves on to the splash image.
     */
    private byte introCounter;
    /**
     * Raised by a key in onStoryKey, or when smallFont.drawTyped returns false. updateStory reacts
     * to it in phase 1 and clears it again.
     */
    private boolean bannerDone;
    /**
     * Banner step for updateStory: 0 grows the bar, 1 types the text, 2 shrinks the bar.
     */
    private byte bannerPhase;
    /**
     * Height in pixels of the black bar at the top of the screen, from 0 to 55. A byte is enough
     * because 55 is below 128.
     */
    private byte bannerHeight;
    private long bannerStart;
    /**
     * Index into langStrings of the text the banner shows. On level 7, text 77 is followed
     * directly by text 78.
     */
    private int storyText;

    public static boolean bossTextDone, shaking;
    private static long shakeStart;

    public static Image zedImage;
    /**
     * zedWidth starts at 85 and is remeasured only when zedBranding is off, in which case zedImage
     * is the loading image. With branding, beginLoadAssets centres the image using the 85.
     */
    public static int zedX, zedY, zedHeight, zedWidth = 85;
    public static Image loadingImage;
    /**
     * Placement and progress for the title sequence. loadProgress is a fixed-point line extension
     * (shifted right by 10 for pixels) in step 2, and a region counter from 0 to 8 in step 3.
     */
    public static int loadingX, loadingY, loadingWidth, loadingHeight, loadProgress;
    public static long lastProgressTime;

    /**
     * Current step of the title sequence. updateLoad runs it, drawTitle draws it, and it only
     * moves forward through advanceLoad.
     */
    public static int loadStep = 0;

    public static String[] langStrings;
    public static String[] highScoreStrings;
    public static final String[] monsterFiles = {"monster0.aej", "monster1.aej", "monster2.aej", "monster3.aej", "monster4.aej"};
    /**
     * Indexed by the level passed to setLevel, which appends ".png" to name the story image. The
     * nine entries cover story screens 0 to 8.
     */
    public static final String[] historyFiles = {"istory0", "istory1", "istory2", "istory3", "istory4", "istory5", "istory4", "istory5", "istory3"};
    /**
     * One row per levelIndex from 0 to 7, listing which entries of monsterFiles loadLevelSprites
     * loads. For example, level 2 loads monster0, monster2 and monster3.
     */
    public static final byte[][] levelMonsters = {{2}, {0, 2}, {0, 2, 3}, {1, 3}, {1}, {1, 2}, {0, 1, 2, 3}, {4, 2}};
    /**
     * Facing passed to player.setFacing at level start, using the same codes as the press methods:
     * 0 up, 1 down, 2 left, 3 right.
     */
    public static final byte[] levelStartDirections = {1, 1, 1, 0, 1, 3, 1, 0};

    public static BitmapFont gameFont;
    public static BitmapFont smallFont;
    public static Image splashImage, endingImage, levelBackground;
    public static byte selectedLevel;
    public static String levelName;
    public static SpriteSet menuSprite, playerSprite;
    public static SpriteSet[] monsterSprites;
    public static SpriteSet itemSprites, furnitureSprites, inkSprite, effectSprites, skullSprite, interfaceSprite, triggerSprites;
    public static SpriteSet filmSprite;
    public static Image border0Image, border1Image;

    public static TileSheet[] tilesets;
    public static LevelMap currentLevel;

    public static MapRenderer world;
    public static Player player;
    public static byte lives = 3;
    /**
     * Objects of the current level read from the .map.items file, and grown one slot at a time by
     * addItem. updateVisibleObjects picks out the active on-screen ones.
     */
    public static Enemy[] levelObjects;
    /**
     * Rebuilt before every painted game frame by updateVisibleObjects. findDoorAt searches only
     * this list, so it only sees objects that passed the last visibility test, plus active
     * minions.
     */
    public static Vector visibleObjects;
    public static boolean levelFinished;
    /**
     * Fixed pools of six shots and four minions, created by allocObjectPools. The ObjectPool lists
     * hand out free members through poll and take inactive ones back in updateObjects.
     */
    public static Enemy[] shotPool;
    public static ObjectPool shotList;
    public static Enemy[] minionPool;
    public static ObjectPool minionList;
    /**
     * scoreToSend goes into every request header through writeHeader and is zeroed after the
     * ending screens. score is saved and restored with the game.
     */
    public static int scoreToSend, score;
    public static byte levelKills;
    public static byte levelIndex;
    /**
     * unlockedLevels counts the playable entries of the level menu, starting at 1. It is saved as
     * a byte, and completing the first row of cheatCodes raises it to 8. endingType selects the
     * image loadMenuAssets loads as endingImage.
     */
    public static byte unlockedLevels = 1, endingType;

    /**
     * Shared key queue: keyPressed and keyReleased feed it from the event thread, and processKeys
     * drains it on each tick.
     */
    public static MultiTapInput keys =
            new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

    /**
     * Held state per action: 0 up, 1 down, 2 left, 3 right, 4 fire. anyKeyHeld caches their OR, so
     * processKeys can skip handleHeldKeys when nothing is held.
     */
    public static boolean[] keyHeld = {false, false, false, false, false};
    public static boolean anyKeyHeld = false;
    public static int menuMusic, gameMusic;

    /**
     * Off-screen tile buffer built by createBuffer from the level's tile size. bufferCols and
     * bufferRows give its size in tiles.
     */
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static int bufferCols, bufferRows;

    /**
     * Four per-action switches that other classes change through setActionEnabled. loadGameAssets
     * and the pause key set them all back to true.
     */
    public static boolean[] actionEnabled = {true, true, true, true};

    /**
     * Guards that turn loadLevel, loadWorldSprites and loadMenuAssets into no-ops when their layer
     * is already present, and the unload methods into no-ops when it is absent.
     */
    private boolean levelLoaded, worldLoaded, menuLoaded;

    /**
     * Bit set for the current menu. In navigateTo, bit 4 pushes the previous menu. drawOptions
     * maps bits 1 and 16 to left labels and bits 2, 4, 8 and 32 to right labels. So the common
     * value 5 both pushes and shows labels 31 and 33.
     */
    public static byte menuFlags = 0;
    public static boolean showLeftOption, showRightOption;

    /**
     * Row n lists the item codes of menu n. Each code is both the langStrings index of its label
     * and the action handled in handleMenuSelect. The exceptions are menu 3, which takes labels
     * from Mid.extraMenuLabels, and menu 8, which is handled by cursor position.
     */
    public static short[][] menuRows = {{7, 17, 9, 10, 11, 12, 13},
                                        {15, 14}, {17, 18}, Mid.extraMenuItems,
                                        {19, 20}, {23, 24},
                                        {21, 22}, {37, 38, 39, 40, 41, 42, 43, 44},
                                        {19, 20}, {48}};

    /**
     * The menuRows row of the current menu; selectedIndex, scrollTop and scrollBottom all index
     * into it.
     */
    public short[] menuItems;

    /**
     * scrollTop and scrollBottom are the first and last visible item indexes, both inclusive, and
     * computeVisibleEnd keeps them in step.
     */
    public int scrollTop = 0, scrollBottom = 0, selectedIndex = 0;

    /**
     * Four-deep stack of previous menus, written by pushScreen and read by popScreen. stackCursor
     * packs scrollTop into the high nibble and selectedIndex into the low one.
     */
    public byte[] stackScreens = new byte[4], stackFlags = new byte[4];
    public byte[] stackCursor = new byte[4];

    /**
     * Index of the top stack entry. -1 means the stack is empty, which the back key and the music
     * actions check before popping.
     */
    public int stackDepth = -1;

    /**
     * Number of rows that fit into the 69-pixel list box, capped at the length of the current
     * menu.
     */
    public static int visibleRows;

    /**
     * Y of the first list row; resetList sets it to 125, the top of the list box.
     */
    public int textY;

    /**
     * Progress of the current load: tickLoading raises loadDone, and drawProgressBar shows
     * loadDone out of loadTotal. paint clears loading once loadDone reaches loadTotal.
     */
    public static int loadDone = 0, loadTotal = 0;
    public static boolean loading = false;
    public boolean drawDone = false;

    /**
     * Game clock that advances by exactly 40 per tick, independent of wall time. The title timings
     * compare against it, and menu action 9 reports and clears it.
     */
    public static long gameTime = 0;

    /**
     * running keeps runLoop going and lets paint draw. needsPaint is set once any tick ran in the
     * current pass. pendingLoad switches drawIcon to skull frames and makes the back key show
     * dialog 1.
     */
    public static boolean pendingLoad = false, running = false, needsPaint = false;
    /**
     * musicStartTime is when playMusic last started a track. totalTime sums every frame delta
     * before the 160 ms cap. lastFrameTime is the clock reading elapsedFrameTime measures from.
     */
    public static long musicStartTime = 0, totalTime = 0, lastFrameTime;

    /**
     * Milliseconds not yet used up by 40 ms ticks, carried from one loop pass to the next.
     */
    public static int frameAccum;

    /**
     * 256-entry CRC-32 lookup table, built on the first call to crc32.
     */
    private static int[] crcTable;

    /**
     * Entries from the last successful submitScore reply; saveVersion comes from the same reply.
     */
    public static SaveEntry[] saveEntries;

    public static int saveVersion;

    /**
     * Records the start time for checkShake, which ends the shake once 2000 ms of MapRenderer
     * frame time have passed since millis. Callers should therefore pass that same clock.
     */
    public static final void startShake(long millis) {
        shakeStart = millis;
        shaking = true;
    }

    public static final void stopShake() {
        shaking = false;
    }

    private static void checkShake() {
        if (MapRenderer.getFrameTime() - shakeStart > 2000L) {
            shaking = false;
        }
    }

    /**
     * Handles keys while the banner types its text, ignoring any key outside banner phase 1. '\0'
     * ends the text at once. '\001', '\002' and '5' go to smallFont.skipTyping first, and end the
     * text only when it returns false. Every other key is dropped.
     */
    private final void onStoryKey(char key) {
        if (bannerPhase != 1)
            return;
        switch (key) {
            case '\0':
                if (bannerDone)
                    return;
                break;
            case '\001':
            case '\002':
            case '5':
                if (smallFont.skipTyping(System.currentTimeMillis()) || bannerDone)
                    return;
                break;
            default:
                return;
        }
        bannerDone = true;
    }

    /**
     * Draws the banner over the world: a black bar bannerHeight tall with a dark red line under
     * it. In phase 1 it adds the typed story text and langStrings[62] near the bottom of the
     * 55-pixel bar. When drawTyped returns false, bannerDone is raised, and updateStory turns that
     * into phase 2.
     */
    private void drawBanner(Graphics g) {
        g.setColor(0xff000000);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, bannerHeight);
        g.setColor(0xff480301);
        g.drawLine(0, bannerHeight, 176, bannerHeight);
        if (bannerPhase == 1) {
            if (!smallFont.drawTyped(g, System.currentTimeMillis())) {
                bannerDone = true;
            }
            smallFont.drawText(g,
                    langStrings[62], 2,
                    (55 - gameFont.lineHeight) - 2, 20);
        }
    }

    /**
     * Starts the banner for langStrings[textId] by switching to screenState 3. Queued and held
     * keys are dropped first, so no key from play can skip the text.
     */
    public final void showStory(int textId) {
        clearKeys();
        keys.flushQueue();
        storyText = textId;
        bannerHeight = 0;
        bannerPhase = 0;
        bannerStart = System.currentTimeMillis();
        screenState = 3;
        bannerDone = false;
    }

    /**
     * Drives the banner by wall-clock time. Phase 0 grows bannerHeight from 0 to 55 over 500 ms
     * and then starts the text. Phase 1 waits for bannerDone. Phase 2 shrinks the bar over 500 ms
     * and returns to screenState 2. For example, 250 ms into phase 0 the height is Utils.lerp(0,
     * 55, 250, 500) cast to a byte.
     */
    private void updateStory() {
        long now = System.currentTimeMillis();
        long elapsed = now - bannerStart;
        switch (bannerPhase) {
            case 0:
                if (elapsed >= 500L) {
                    bannerStart = now;
                    bannerPhase = 1;
                    startStoryText(now);
                    bannerHeight = 55;
                    break;
                }
                bannerHeight =
                        (byte) Utils.lerp(0, 55, elapsed, 500L);
                break;
            case 1:
                if (bannerDone) {
                    bannerStart = now;
                    bannerPhase = 2;
                    bannerDone = false;
                }
                break;
            case 2:
                if (elapsed >= 500L) {
                    bannerHeight = 0;
                    // On level 7, text 77 chains straight into a second banner with text 78, and
                    // closing any other text on that level sets bossTextDone.
                    if (levelIndex == 7) {
                        switch (storyText) {
                            case 77:
                                showStory(78);
                                return;
                            default:
                                bossTextDone = true;
                                screenState = 2;
                                return;
                        }
                    }
                    screenState = 2;
                    return;
                }
                bannerHeight =
                        (byte) Utils.lerp(55, 0, elapsed, 500L);
                break;
        }
    }

    /**
     * The text is laid out in a 172 by 47 box at (2, 2), inside the 55-pixel bar.
     */
    private void startStoryText(long time) {
        smallFont.startTyping(time);
        smallFont.setText(langStrings[storyText], 2, 2, 172, 47, 3);
    }

    /**
     * Fonts, music and the ink and skull sprites are loaded once here, and none of the unload
     * methods release them, so menus, banner and dialogs can always draw text.
     */
    public GameCanvas() {
        setFullScreen(true);
        clearKeys();
        resetCheat();
        loadFonts();
        paused = false;
        levelFinished = false;
        bossTextDone = false;
        shaking = false;
    }

    private void setFullScreen(boolean fullscreen) {
        super.setFullScreenMode(fullscreen);
    }

    /**
     * Appends one item of the given type by growing levelObjects by a slot. It becomes visible at
     * the next updateVisibleObjects.
     */
    public static final void addItem(int x, int y, byte type) {
        levelObjects = MapRenderer.growArray(levelObjects, 1);
        levelObjects[levelObjects.length - 1] = new Enemy();
        levelObjects[levelObjects.length - 1].initItem(type, x, y);
    }

    /**
     * Takes a free minion from the pool and starts it 2 pixels below (x, y). When all four are in
     * use, poll yields null and nothing spawns.
     */
    public static final void spawnMinion(int x, int y) {
        Enemy obj = pollMinion();
        if (obj != null) {
            obj.initEnemy(
                    (byte) 2, 9, (byte) 1, (byte) 1, (byte) 0,
                    (byte) 6, x, y + 2);
            obj.wake();
        }
    }

    /**
     * Looks for an object of kind 1 overlapping a 24 by 24 box whose bottom centre is (x, y)
     * shifted by a type offset. Type 6 looks 48 pixels lower, type 7 looks 24 pixels left, and
     * other types use no offset. For example, type 6 at (100, 50) tests the box at (88, 74). The
     * first match in visibleObjects order is returned, or null if none.
     */
    public static final Enemy findDoorAt(int x, int y, byte type) {
        int ox = 0;
        int oy = 0;
        switch (type) {
            case 6:
                ox = 0;
                oy = 48;
                break;
            case 7:
                ox = -24;
                oy = 0;
                break;
        }
        for (int i = 0; i < visibleObjects.size(); i++) {
            Enemy obj = (Enemy)
                    visibleObjects.elementAt(i);
            switch (obj.kind) {
                case 1:
                    if (Utils.overlaps(x + ox - 12, y + oy - 24,
                            24, 24, obj.getX(), obj.getY(), obj.getWidth(), obj.getHeight())) {
                        return obj;
                    }
                    break;
            }
        }
        return null;
    }

    /**
     * Clears all four found flags and restarts matching at the first key of the first row.
     */
    public static final void resetCheat() {
        if (cheatFound == null) {
            cheatFound = new boolean[4];
        }
        for (int i = 0; i < 4; i++)
            cheatFound[i] = false;
        cheatRow = 0;
        cheatCol = 0;
    }

    /**
     * Advances code matching by one key. A key equal to the next expected one moves cheatCol on,
     * and completing a row sets its flag, with row 0 also unlocking all eight levels. On a
     * mismatch, the scan starts again at row 0 and looks for a row beginning with this key. For
     * example, with "11" matched, '3' fails row 0, the scan stops at row 1, and cheatCol becomes
     * 1.
     */
    private static void processCheatChar(char key) {
        if (cheatCodes[cheatRow][cheatCol] == key) {
            cheatCol++;
            if (cheatCol == cheatCodes[cheatRow].length) {
                switch (cheatRow) {
                    case 0:
                        unlockedLevels = 8;
                        break;
                    default:
                        break;
                }
                cheatFound[cheatRow] = true;
                cheatCol = 0;
                cheatRow = 0;
            }
            return;
        }
        cheatCol = 0;
        cheatRow = 0;
        // look for another code whose first key matches
        for (int i = 0;
                     cheatCodes[cheatRow][cheatCol] != key && i < 4; cheatRow = (byte) ((cheatRow + 1) % 4))
            i++;
        // After four failed checks, the loop's update has carried cheatRow back to 0, so this test
        // fails and the reset below runs.
        if (cheatCodes[cheatRow][cheatCol] == key) {
            cheatCol++;
        } else {
            cheatRow = 0;
            cheatCol = 0;
        }
    }

    /**
     * Clears held actions without touching the key queue; callers pair it with keys.flushQueue.
     */
    private static void clearKeys() {
        for (int i = 0; i < keyHeld.length; i++)
            keyHeld[i] = false;
        anyKeyHeld = false;
    }

    /**
     * index follows the keyHeld layout, and the OR over all five flags is recomputed on every
     * change.
     */
    public static final void setKeyHeld(byte index, boolean held) {
        keyHeld[index] = held;
        anyKeyHeld = keyHeld[0] || keyHeld[1] || keyHeld[2] || keyHeld[3] || keyHeld[4];
    }

    /**
     * While loading, counts one step and paints synchronously through serviceRepaints, so the
     * progress bar moves even while the calling thread is busy loading.
     */
    private void tickLoading() {
        if (loading) {
            loadDone++;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Loads the two title images and centres them on the 176 by 220 screen, ticking the bar once
     * per step up to its total of 3. For an image 64 pixels wide, loadingX is 88 - 32 = 56.
     */
    private void beginLoadAssets() {
        loading = true;
        loadTotal = 3;
        loadDone = 0;
        tickLoading();
        loadingImage = ResourceTable.getInstance().getImage("playw.png");
        loadingWidth = loadingImage.getWidth();
        loadingHeight = loadingImage.getHeight();
        loadingX = 88 - (loadingWidth >> 1);
        loadingY = 110 - (loadingHeight >> 1);
        tickLoading();
        if (Mid.zedBranding) {
            zedImage = ResourceTable.getInstance().getImage("zed.png");
        } else {
            zedImage = loadingImage;
            zedWidth = zedImage.getWidth();
        }
        zedHeight = zedImage.getHeight();
        zedX = 88 - (zedWidth >> 1);
        zedY = 110 - (zedHeight >> 1);
        tickLoading();
        loading = false;
    }

    /**
     * Drops both title images once the title sequence ends; drawTitle must not run after this.
     */
    private static void unloadLoadingImages() {
        loadingImage = null;
        zedImage = null;
        Utils.gc();
    }

    /**
     * Prepares story screen level: its name is langStrings[52 + level] and its image is
     * historyFiles[level] plus ".png". The old image reference is cleared and collected before the
     * new one is requested, and then navigateTo(12) shows it.
     */
    private void setLevel(byte level) {
        selectedLevel = level;
        levelName = langStrings[52 + level];
        if (levelBackground != null) {
            levelBackground = null;
            Utils.gc();
        }
        levelBackground =
                ResourceTable.getInstance().getImage(new StringBuffer().append(historyFiles[level]).append(".png").toString());
        navigateTo((byte) 12, (byte) 1);
    }

    /**
     * Loads the menu layer once per menuLoaded cycle. The ending image depends on endingType: 1
     * loads lose.png, 2 loads ending.png, and any other value leaves endingImage null.
     */
    private void loadMenuAssets() {
        if (menuLoaded)
            return;
        loading = true;
        loadTotal = 4;
        loadDone = 0;
        tickLoading();
        tickLoading();
        splashImage =
                ResourceTable.getInstance().getImage("isplash.png");
        menuSprite =
                new SpriteSet(ResourceTable.getInstance().getBytes("menu.aej"), -1);
        border0Image =
                ResourceTable.getInstance().getImage("border0.png");
        border1Image =
                ResourceTable.getInstance().getImage("border1.png");
        filmSprite =
                new SpriteSet(ResourceTable.getInstance().getBytes("filmdirty.aej"), -1);
        Image endImg = null;
        switch (endingType) {
            case 1:
                endImg =
                        ResourceTable.getInstance().getImage("lose.png");
                break;
            case 2:
                endImg =
                        ResourceTable.getInstance().getImage("ending.png");
                break;
        }
        endingImage = endImg;
        tickLoading();
        tickLoading();
        tickLoading();
        menuLoaded = true;
        loading = false;
        Utils.gc();
    }

    /**
     * Releases the menu layer, including levelBackground, and clears menuLoaded so the next
     * loadMenuAssets loads everything again.
     */
    private void unloadMenuAssets() {
        if (!menuLoaded)
            return;
        menuSprite = null;
        border1Image = border0Image = null;
        filmSprite = null;
        endingImage = splashImage = levelBackground = null;
        Utils.gc();
        menuLoaded = false;
    }

    private void loadFonts() {
        gameFont =
                BitmapFont.load(ResourceTable.getInstance().getBytes("gamefont.nfont"));
        smallFont =
                BitmapFont.load(ResourceTable.getInstance().getBytes("smallfont.nfont"));
        loadMusic();
        inkSprite =
                new SpriteSet(ResourceTable.getInstance().getBytes("ink.aej"), -1);
        skullSprite =
                new SpriteSet(ResourceTable.getInstance().getBytes("skull.aej"), -1);
    }

    /**
     * Sizes the back buffer in whole tiles, adding one spare tile when the screen size divides
     * evenly and two otherwise. This way it always covers the screen plus at least one full tile.
     * With 16-pixel tiles, 176 gives 11 + 1 = 12 columns and 220 gives 13 + 2 = 15 rows.
     */
    private static void createBuffer(int width, int height, byte tileWidth, byte tileHeight) {
        bufferCols = width / tileWidth + ((width % tileWidth == 0) ? 1 : 2);
        bufferRows = height / tileHeight + ((height % tileHeight == 0) ? 1 : 2);
        backBuffer = Image.createImage(bufferCols * tileWidth, bufferRows * tileHeight);
        backBufferGraphics = backBuffer.getGraphics();
    }

    private static void releaseBuffer() {
        backBuffer = null;
        backBufferGraphics = null;
    }

    /**
     * Loads the world layer before the level layer, because loadLevel moves the player and resets
     * world, and both are created in loadWorldSprites. All actions are switched back on for the
     * new level.
     */
    private void loadGameAssets() {
        Utils.gc();
        loading = true;
        loadTotal = 4;
        loadDone = 0;
        tickLoading();
        loadWorldSprites();
        loadLevel();
        enableAllActions();
        Utils.gc();
        loading = false;
    }

    private static void loadMusic() {
        menuMusic = SoundManager.getInstance().load("menu.mid");
        gameMusic = SoundManager.getInstance().load("game.mid");
    }

    /**
     * Allocates an empty two-slot array when none is held. When one is held, it only drops it and
     * leaves tilesets null.
     */
    private static void allocTilesets() {
        if (tilesets == null) {
            tilesets = new TileSheet[2];
        } else {
            tilesets = null;
            Utils.gc();
        }
    }

    /**
     * Fills both tileset slots for the current map. The image "tileset<id>.png" is cut to the
     * map's tile size and the tile info comes from "graphicSet<id>.nfo", with id taken from
     * currentLevel.tilesetId.
     */
    private final void loadTilesets() {
        allocTilesets();
        for (byte i = 0; i < 2; i++) {
            tilesets[i] = new TileSheet(new StringBuffer().append("tileset").append(currentLevel.tilesetId(i)).append(".png").toString(),
                    currentLevel.tileWidth, currentLevel.tileHeight);
            TileSheet.loadTiles(new StringBuffer().append("graphicSet").append(currentLevel.tilesetId(i)).append(".nfo").toString(),
                    tilesets[i]);
            tickLoading();
        }
    }

    /**
     * Rebuilds the five monster slots for levelIndex. Slots the level does not list stay null, so
     * a monster number absent from its levelMonsters row has no sprite.
     */
    private static void loadLevelSprites() {
        monsterSprites = new SpriteSet[5];
        for (int i = 0; i < 5; i++) {
            monsterSprites[i] = null;
        }
        for (int i = 0; i < levelMonsters[levelIndex].length; i++) {
            monsterSprites[levelMonsters[levelIndex][i]] =
                    new SpriteSet(ResourceTable.getInstance().getBytes(monsterFiles[levelMonsters[levelIndex][i]]), -1);
        }
    }

    /**
     * Loads level levelIndex from "level<n>.map" unless one is already loaded. Bounds go to
     * MapRenderer before the buffer is sized from the same tile dimensions. Then the player is
     * moved to MapRenderer.startX and startY, the world is reset, the kill count is cleared and
     * the start facing is applied.
     */
    private final void loadLevel() {
        if (!levelLoaded) {
            currentLevel =
                    LevelMap.load(new StringBuffer().append("level").append(levelIndex).append(".map").toString());
            MapRenderer.setBounds(currentLevel.columns, currentLevel.rows,
                    currentLevel.tileWidth, currentLevel.tileHeight);
            tickLoading();
            createBuffer(176, 220,
                    currentLevel.tileWidth, currentLevel.tileHeight);
            loadTilesets();
            loadLevelSprites();
            tickLoading();
            levelObjects =
                    LevelMap.loadItems(new StringBuffer().append("level").append(levelIndex).append(".map.items").toString());
            player.setPosition(MapRenderer.startX, MapRenderer.startY);
            world.reset();
            levelKills = 0;
            player.setFacing(levelStartDirections[levelIndex]);
            levelLoaded = true;
        }
    }

    /**
     * Builds the sprites, renderer and pools shared by all levels. An existing player is kept, so
     * state restored by loadGame before enterGame survives; a new one is created only when none
     * exists.
     */
    private final void loadWorldSprites() {
        if (!worldLoaded) {
            playerSprite =
                    new SpriteSet(ResourceTable.getInstance().getBytes("player.aej"), -1);
            itemSprites =
                    new SpriteSet(ResourceTable.getInstance().getBytes("items.aej"), -1);
            interfaceSprite =
                    new SpriteSet(ResourceTable.getInstance().getBytes("interface.aej"), -1);
            effectSprites =
                    new SpriteSet(ResourceTable.getInstance().getBytes("effects.aej"), -1);
            triggerSprites =
                    new SpriteSet(ResourceTable.getInstance().getBytes("triggers.aej"), -1);
            furnitureSprites =
                    new SpriteSet(ResourceTable.getInstance().getBytes("furnitures.aej"), -1);
            world = new MapRenderer();
            if (player == null) {
                player = new Player();
            }
            allocObjectPools();
            worldLoaded = true;
            Utils.gc();
        }
    }

    /**
     * Releases everything tied to one level, including the back buffer, while the world layer
     * stays.
     */
    private final void unloadLevel() {
        if (levelLoaded) {
            currentLevel = null;
            levelObjects = null;
            monsterSprites = null;
            tilesets = null;
            levelBackground = null;
            releaseBuffer();
            Utils.gc();
            levelLoaded = false;
        }
    }

    /**
     * Releases the world layer and the player. The minion pool is not cleared, so allocObjectPools
     * later rebuilds only the shot pool.
     */
    private final void unloadWorld() {
        if (worldLoaded) {
            playerSprite = null;
            world = null;
            itemSprites = null;
            triggerSprites = null;
            interfaceSprite = null;
            effectSprites = null;
            shotList = null;
            shotPool = null;
            furnitureSprites = null;
            player = null;
            Utils.gc();
            worldLoaded = false;
        }
    }

    /**
     * Releases the level first and then the world, the reverse of the order loadGameAssets uses.
     */
    private void unloadAll() {
        unloadLevel();
        unloadWorld();
        Utils.gc();
    }

    /**
     * Switches from the menus to play. Music stops and the menu layer is freed before the game
     * layers load, so both are never held together. Keys are flushed afterwards so presses made
     * during the load do not act in the level.
     */
    private final void enterGame() {
        SoundManager.getInstance().stop();
        unloadMenuAssets();
        loadGameAssets();
        keys.flushQueue();
        clearKeys();
        NetRequest.recordStats(0L, 1, 0, 0);
        screenState = 2;
        playMusic(gameMusic);
    }

    /**
     * Each pool is created only when it is null, and is then kept across levels.
     */
    private static void allocObjectPools() {
        if (shotPool == null) {
            shotPool = new Enemy[6];
            for (int i = 0; i < 6; i++) {
                shotPool[i] = new Enemy();
            }
            shotList = new ObjectPool(shotPool);
        }
        if (minionPool == null) {
            minionPool = new Enemy[4];
            for (int i = 0; i < 4; i++) {
                minionPool[i] = new Enemy();
            }
            minionList = new ObjectPool(minionPool);
        }
    }

    /**
     * Walks both pool lists and hands every inactive node back through add, so the next poll can
     * reuse it.
     */
    public static final void updateObjects() {
        for (Node node = shotList.head; node != null;
             node = node.next) {
            if (!node.active) {
                addShot((Enemy) node);
            }
        }
        for (Node node = minionList.head; node != null;
             node = node.next) {
            if (!node.active) {
                addMinion((Enemy) node);
            }
        }
    }

    private static void addShot(Enemy obj) {
        shotList.add(obj);
    }

    private static Enemy pollShot() {
        return (Enemy) shotList.poll();
    }

    private static void addMinion(Enemy obj) {
        minionList.add(obj);
    }

    private static Enemy pollMinion() {
        return (Enemy) minionList.poll();
    }

    /**
     * Does nothing when all six shots are already in use.
     */
    public static final void spawnShot(int x, int y, int speedX, int speedY, byte slot) {
        Enemy obj = pollShot();
        if (obj != null) {
            obj.initShot(slot, speedX, speedY, x, y);
        }
    }

    private static void loadStrings() {
        langStrings = readLines("lang.dat");
        highScoreStrings = readLines("highscores.dat");
    }

    /**
     * Builds the result by cutting off the processed prefix on each round and appending the
     * replacement. For example, "a^b^" with "^" and "\n" gives "a\nb\n". An empty text or search
     * returns the input unchanged; without that check, an empty search would match at index 0
     * forever.
     */
    private static String replaceAll(String text, String search, String replacement) {
        if (text.length() == 0)
            return text;
        int length = search.length();
        if (length == 0)
            return text;
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while ((i = text.indexOf(search)) != -1) {
            if (i != 0) {
                buffer.append(text.substring(0, i)).append(replacement);
            } else {
                buffer.append(replacement);
            }
            text = text.substring(i + length);
        }
        buffer.append(text);
        return buffer.toString();
    }

    /**
     * Splits a resource into lines on byte 10 and decodes each line as UTF-8. UTF-8 never uses
     * byte 10 inside a multi-byte character, so splitting before decoding keeps characters whole.
     * Bytes after the last newline are not kept, so every line must end with one. Each '^' becomes
     * a newline and a trailing carriage return is removed. Any exception makes the method return
     * null.
     */
    private static String[] readLines(String file) {
        byte[] data;
        String[] result = null;
        try {
            data =
                    ResourceTable.getInstance().getBytes(file);
            Vector lines = new Vector();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b = 0;
            while ((b = bais.read()) != -1) {
                if (b != 10)
                    baos.write(b);
                if (b == 10) {
                    lines.addElement(new String(baos.toByteArray(), "UTF-8"));
                    baos.reset();
                }
            }
            result = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                result[i] = (String) lines.elementAt(i);
                result[i] = replaceAll(result[i], "^", "\n");
                if (result[i].endsWith("\r"))
                    result[i] = result[i].substring(0, result[i].length() - 1);
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * In the menus, the current menu is remembered in savedMenuId and savedMenuFlags. In play,
     * music stops and key code -7 is fed through keyPressed, the same path a device key takes.
     * Nothing happens while loading or before the world exists.
     */
    public final void showNotify() {
        if (loading)
            return;
        keys.flushQueue();
        switch (screenState) {
            case 1:
                savedMenuId = menuId;
                savedMenuFlags = menuFlags;
                updateSubmenuFlag();
                break;
            case 2:
                if (world == null)
                    return;
                SoundManager.getInstance().stop();
                keyPressed(-7);
                break;
        }
    }

    /**
     * Handles both the menu and game states the same way as showNotify.
     */
    public final void hideNotify() {
        if (loading)
            return;
        keys.flushQueue();
        switch (screenState) {
            case 1:
                savedMenuId = menuId;
                savedMenuFlags = menuFlags;
                updateSubmenuFlag();
                break;
            case 2:
                if (world == null)
                    return;
                SoundManager.getInstance().stop();
                keyPressed(-7);
                break;
        }
    }

    /**
     * Checks in order of precedence: black while not running, then the progress bar while loading,
     * then any active ReaderView screen, then the view for screenState. The progress-bar frame
     * that finds loadDone at loadTotal also ends loading.
     */
    public final void paint(Graphics g) {
        if (!running) {
            fillRectColor(g, 0, 0, 176, 220, 0xff000000);
            return;
        }
        if (loading) {
            drawProgressBar(g);
            if (loadDone < loadTotal)
                return;
            loading = false;
            return;
        }
        if (activeScreen != null) {
            activeScreen.paint(g);
            return;
        }
        switch (screenState) {
            case 0:
                drawTitle(g);
                break;
            case 1:
                switch (menuId) {
                    case -1:
                        drawMenu(g);
                        break;
                    default:
                        drawMenuScreen(g);
                        break;
                }
                break;
            case 2:
                drawWorld(g);
                break;
            case 3:
                drawWorld(g);
                drawBanner(g);
                break;
            default:
                fillRectColor(g, 0, 0, 176, 220, 0xff000000);
                break;
        }
    }

    /**
     * Blacks out the strip left uncovered by a shake offset. A negative dx fills -dx columns at
     * the right edge, otherwise dx columns at the left, and dy works the same way for the bottom
     * and top. For example, dx -3 fills x 173 to 175.
     */
    public static final void fillScreenBorders(Graphics g, byte dx, byte dy) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0xff000000);
        if (dx < 0) {
            g.fillRect(176 + dx, 0, -dx, 220);
        } else
            g.fillRect(0, 0, dx, 220);
        if (dy < 0) {
            g.fillRect(0, 220 + dy, 176, -dy);
        } else
            g.fillRect(0, 0, 176, dy);
    }

    /**
     * Draws the splash step chosen by introPhase. Phase 1 draws the text once and then adds one
     * random sparkle per frame without clearing, so sparkles build up. Phases 2 and 3 show
     * splashImage centred; in phase 3 the prompt appears when the time in tenths of a second is a
     * multiple of 3, one slot in three. Phase 0 draws the overlay text with the fade image on top.
     */
    private final void drawMenu(Graphics g) {
        switch (introPhase) {
            case 1:
                if (introTextPending) {
                    gameFont.drawText(g, overlayText, 0, 0, 176, 220, 3);
                    introTextPending = false;
                }
                if (introPhase == 1) {
                    drawRandomSparkles(g, 0, 0,
                            176, 220, 1);
                    return;
                }
                break;
            case 2:
            case 3:
                fillRectColor(g, 0, 0, 176, 220, 0xff000000);
                g.drawImage(splashImage,
                        88, 110, 3);
                if (introPhase == 3 && (System.currentTimeMillis() / 100L) % 3L == 0) {
                    g.setClip(0, 0, 176, 220);
                    gameFont.drawText(g,
                            "- PRESS 5 -", 0, 200, 176, 20, 3);
                    return;
                }
                break;
            default:
                fillRectColor(g, 0, 0, 176, 220, 0xff000000);
                if (overlayText != null) {
                    gameFont.drawText(g, overlayText, 0, 0, 176, 220, 3);
                }
                if (introPhase == 0) {
                    g.drawImage(Utils.createFade(176,
                            220, alpha, 0), 0, 0, 20);
                }
                break;
        }
    }

    private final void drawMenuScreen(Graphics g) {
        drawMenuBackground(g);
        drawScene(g);
    }

    /**
     * The map is drawn at the negated camera offset, and then the HUD and bottom bar are drawn
     * over it.
     */
    private final void drawWorld(Graphics g) {
        world.render(g, -MapRenderer.getOffsetX(), -MapRenderer.getOffsetY());
        drawHud(g);
        drawBottomBar(g);
    }

    /**
     * Draws the top HUD corners, the player's health and, when any key is held, one key icon
     * tinted by palette. A later key check overrides an earlier one, so key 2 (palette 1) wins
     * over key 1 (palette 2) and key 0 (palette 0). Palette 2 is restored at the end.
     */
    private static void drawHud(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0xff000000);
        g.fillRect(0, 0, 176, 0);
        interfaceSprite.setPalette(2);
        interfaceSprite.drawFrame(g, 0, 0, 0, (byte) 0);
        interfaceSprite.drawFrame(g, 10, 0,
                interfaceSprite.frameHeight(0), (byte) 0);
        interfaceSprite.drawFrame(g, 2, 176 - interfaceSprite.frameWidth(2),
                0, (byte) 0);
        interfaceSprite.drawFrame(g, 9, 176 - interfaceSprite.frameWidth(9),
                interfaceSprite.frameHeight(2), (byte) 0);
        interfaceSprite.animate(g, 0, MapRenderer.getFrameTime(),
                0, 0, true);

        gameFont.drawText(g,
                String.valueOf(player.health),
                0, interfaceSprite.frameHeight(7) - 2,
                20);
        if (player.hasAnyKey()) {
            if (player.hasKey((byte) 0)) {
                interfaceSprite.setPalette(0);
            }
            if (player.hasKey((byte) 1)) {
                interfaceSprite.setPalette(2);
            }
            if (player.hasKey((byte) 2)) {
                interfaceSprite.setPalette(1);
            }
            interfaceSprite.drawFrame(g, 8,
                    176 - interfaceSprite.frameWidth(8), 0,
                    (byte) 0);
            interfaceSprite.setPalette(2);
        }
    }

    /**
     * Draws the bottom bar, then the icon for the active slot (frame 3 + activeSlot), centred
     * vertically in the bar. The slot's count goes at 18% of the bar's width and 63% of its
     * height, and slot 0 shows "+" instead of ammo. With a bar 30 pixels high at the bottom of
     * 220, the text sits at y 190 + 18 = 208.
     */
    private static void drawBottomBar(Graphics g) {
        byte strId = (byte) (3 + player.activeSlot);
        int strHeight = interfaceSprite.frameHeight(strId);
        int bbHeight = interfaceSprite.frameHeight(1);
        int offsetY = 220 - bbHeight;
        g.setClip(0, 0, 176, 220);
        g.setColor(0xff000000);
        g.fillRect(0, 220, 176, 0);
        interfaceSprite.drawFrame(g, 1, 0, offsetY,
                (byte) 0);
        interfaceSprite.drawFrame(g, strId, 0,
                offsetY + (bbHeight - strHeight >> 1),
                (byte) 0);
        switch (player.activeSlot) {
            case 0:
                gameFont.drawText(g, "+",
                        18 * interfaceSprite.frameWidth(1) / 100,
                        offsetY + 63 * bbHeight / 100, 20);
                break;
            default:
                gameFont.drawText(g,
                        String.valueOf(player.getAmmo()),
                        18 * interfaceSprite.frameWidth(1) / 100,
                        offsetY + 63 * bbHeight / 100, 20);
                break;
        }
        skullSprite.drawFrame(g, 0,
                176 - skullSprite.frameWidth(0),
                220 - skullSprite.frameHeight(0), (byte) 0);
    }

    public static final void setActionEnabled(byte index, boolean enabled) {
        actionEnabled[index] = enabled;
    }

    public static final void enableAllActions() {
        for (int i = 0; i < actionEnabled.length; i++)
            actionEnabled[i] = true;
    }

    public static final void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Fills an ellipse centred on (cx, cy), with horizontal radius radius and vertical radius
     * yOffset.
     */
    public static final void fillCircle(Graphics g, int cx, int cy, int radius, int yOffset) {
        g.setColor(0xff000000);
        g.fillArc(cx - radius, cy - yOffset, radius << 1,
                yOffset << 1, 0, 360);
    }

    /**
     * Prepares a game frame. It centres the camera on the player, scrolls the world when
     * getScrollFlags reports movement, then rebuilds visibleObjects from the active on-screen
     * level objects. Every active minion is added after them without a visibility test, and shots
     * are not part of this list.
     */
    private static void updateVisibleObjects() {
        byte[] scroll = new byte[2];
        world.moveCamera(player.getX(), player.getY());
        if (MapRenderer.getScrollFlags(scroll) != 0) {
            world.scroll(scroll);
        }
        visibleObjects = new Vector();
        for (int i = 0; i < levelObjects.length; i++) {
            if (levelObjects[i].active &&
                    MapRenderer.isVisible(
                            levelObjects[i].getX(),
                            levelObjects[i].getY(),
                            levelObjects[i].getWidth(),
                            levelObjects[i].getHeight())) {
                visibleObjects.addElement(levelObjects[i]);
            }
        }
        for (Node node = minionList.head; node != null;
             node = node.next) {
            if (node.active) {
                visibleObjects.addElement(node);
            }
        }
    }

    /**
     * Draws the current title step, then sets drawDone, which updateLoad waits for before timing
     * the next step. Step 1 fills the screen and shows zedImage when branded. Step 2 draws four
     * lines growing outward from its edges by loadProgress >> 10 pixels. Step 3 blacks out one of
     * eight regions around the image per loadProgress value. Step 4 lays a 2-pixel grid over it,
     * step 5 shows the loading image under a grid, and step 6 shows it plain.
     */
    private void drawTitle(Graphics g) {
        drawDone = false;
        switch (loadStep) {
            case 1:
                if (Mid.zedBranding) {
                    g.setColor(0xff9ece0e);
                    g.fillRect(0, 0, 176, 220);
                    g.drawImage(zedImage, zedX,
                            zedY, 20);
                    break;
                } else {
                    g.setColor(0xffff9900);
                    g.fillRect(0, 0, 176, 220);
                    break;
                }
            case 2:
                g.setColor(0xff000000);
                if (Mid.zedBranding) {
                    drawStripes(g, zedX + zedWidth - 14, zedY + zedHeight, 14);
                }
                g.drawLine(zedX - (loadProgress >> 10), zedY,
                        zedX + zedWidth + (loadProgress >> 10), zedY);
                g.drawLine(zedX - (loadProgress >> 10),
                        zedY + zedHeight,
                        zedX + zedWidth + (loadProgress >> 10),
                        zedY + zedHeight);
                g.drawLine(zedX, zedY - (loadProgress >> 10),
                        zedX,
                        zedY + zedHeight + (loadProgress >> 10));
                g.drawLine(zedX + zedWidth,
                        zedY - (loadProgress >> 10),
                        zedX + zedWidth,
                        zedY + zedHeight + (loadProgress >> 10));
                break;
            case 3:
                g.setClip(0, 0, 176, 220);
                g.setColor(0xff000000);
                switch (loadProgress) {
                    case 0:
                        g.fillRect(0, zedY + zedHeight, zedX,
                                220 - (zedY + zedHeight));
                        break;
                    case 1:
                        g.fillRect(zedX, 0, zedWidth, zedY);
                        break;
                    case 2:
                        g.fillRect(zedX + zedWidth,
                                zedY + zedHeight, 176 - (zedX + zedWidth),
                                220 - (zedY + zedHeight));
                        break;
                    case 3:
                        g.fillRect(zedX + zedWidth, 0, 176 - (zedX + zedWidth),
                                zedY);
                        break;
                    case 4:
                        g.fillRect(0, zedY, zedX, zedHeight);
                        break;
                    case 5:
                        g.fillRect(zedX, zedY + zedHeight, zedWidth,
                                220 - (zedY + zedHeight));
                        break;
                    case 6:
                        g.fillRect(0, 0, zedWidth, zedY);
                        break;
                    case 7:
                        g.fillRect(zedX + zedWidth, zedY, 176 - (zedX + zedWidth),
                                zedHeight);
                        break;
                    // From loadProgress 8 onward nothing more is drawn, and drawDone is set
                    // directly.
                    default:
                        drawDone = true;
                        return;
                }
                break;
            case 4:
                g.setColor(0);
                drawGrid(g, zedX, zedY, zedImage.getWidth(),
                        zedHeight);
                break;
            case 5:
                g.setColor(0);
                g.drawImage(loadingImage, loadingX, loadingY, 20);
                drawGrid(g, loadingX, loadingY, loadingWidth,
                        loadingHeight);
                break;
            case 6:
                g.setColor(0);
                g.drawImage(loadingImage, loadingX, loadingY, 20);
                break;
        }
        drawDone = true;
    }

    /**
     * Draws count horizontal lines, all ending at x + count, each one pixel higher and one pixel
     * shorter than the last. This forms a triangle with its long sides along the bottom and the
     * right.
     */
    private static void drawStripes(Graphics g, int x, int y, int count) {
        for (int i = 0; i < count; i++) {
            g.drawLine(x + i, y - i, x + count, y - i);
        }
    }

    /**
     * Draws lines every second pixel down and across the rectangle, h >> 1 rows and w >> 1
     * columns. For w 85, the last column line is at x + 82.
     */
    private static void drawGrid(Graphics g, int x, int y, int w, int h) {
        for (int row = 0; row < h >> 1; row++) {
            g.drawLine(x, y + (row << 1), x + w, y + (row << 1));
        }
        for (int col = 0; col < w >> 1; col++) {
            g.drawLine(x + (col << 1), y, x + (col << 1), y + h);
        }
    }

    /**
     * The title text is drawn only in submenus, followed by the list and the soft-key labels for
     * menuFlags.
     */
    private void drawScene(Graphics g) {
        g.setClip(0, 0, 176, 220);
        if (inSubmenu)
            drawTitleText(g);
        drawList(g);
        drawOptions(g, menuFlags);
    }

    /**
     * Menu 3 uses the title chosen by Mid.extraMenuTitleIndex and menu 8 uses langStrings[17].
     * Menu 9 has no title, and every other menu uses langStrings[menuId].
     */
    private static void drawTitleText(Graphics g) {
        switch (menuId) {
            case 3:
                if (inSubmenu) {
                    gameFont.drawText(g,
                            Mid.extraMenuTitles[Mid.extraMenuTitleIndex],
                            0, 85, 176, 20, 3);
                }
                break;
            case 8:
                if (inSubmenu) {
                    gameFont.drawText(g, langStrings[17], 0,
                            85, 176, 20,
                            3);
                }
                break;
            case 9:
                break;
            default:
                if (inSubmenu) {
                    gameFont.drawText(g, langStrings[menuId], 0,
                            85, 176, 20,
                            3);
                }
                break;
        }
    }

    /**
     * Draws rows scrollTop to scrollBottom, starting at textY and moving down one row height each.
     * The selection frame is as wide as the widest row drawn so far in this pass. In submenus it
     * is centred in a 99-pixel span from x 36; for example, width 60 gives x 36 + 19 = 55. On the
     * level menu, levels at or beyond unlockedLevels get frame 3.
     */
    private final void drawList(Graphics g) {
        String text;
        int width = 0;
        int y = textY;
        if (inSubmenu) {
            g.setColor(0xff440000);
            g.fillRect(1, 125, 169, 69);
            inkSprite.drawFrame(g, 1, 1, 125, (byte) 0);
            inkSprite.drawFrame(g, 1, 170, 125, (byte) 0);
            inkSprite.drawFrame(g, 1, 1, 194, (byte) 0);
            inkSprite.drawFrame(g, 1, 170, 194, (byte) 0);
        }
        for (int i = scrollTop; i <= scrollBottom; i++) {
            switch (menuId) {
                case 3:
                    text = Mid.extraMenuLabels[i];
                    break;
                default:
                    text = langStrings[menuItems[i]];
                    break;
            }
            int strWidth = gameFont.stringWidth(text.toCharArray());
            int itemWidth = strWidth + (4 +
                    (skullSprite.frameWidth(2) << 1));
            // the selection frame is as wide as the widest item so far
            if (itemWidth > width) {
                width = itemWidth;
            }
            int xPos = 36;
            if (inSubmenu) {
                xPos += 99 - width >> 1;
            }
            if (i == selectedIndex) {
                byte frameType = 2;
                switch (menuId) {
                    case 7:
                        frameType = (i < unlockedLevels) ? (byte) 2 : 3;
                        break;
                }
                drawIcon(g, xPos, y, width,
                        frameType);
            }
            g.setClip(0, 0, 176, 220);
            gameFont.drawText(g, text, 36, y,
                    menuSprite.frameWidth(1), menuSprite.frameHeight(1), 3);
            y += menuSprite.frameHeight(2);
        }
        // The arrows appear whenever the menu has more items than fit, whatever the scroll
        // position.
        int visible = 69 / menuSprite.frameHeight(1);
        if (visible < menuItems.length) {
            ReaderView.drawArrows(g, 0xffff0000);
        }
    }

    /**
     * The main menu repaints its background every frame. Submenus repaint theirs, with 25 random
     * sparkles, only when backgroundDirty is set, so the sparkles stay fixed between frames.
     */
    private static void drawMenuBackground(Graphics g) {
        if (!inSubmenu) {
            fillRectColor(g, 0, 0, 176, 220, 0xff000000);
            menuSprite.drawFrame(g, 0, 0, 0, (byte) 0);
            return;
        }
        if (backgroundDirty) {
            fillRectColor(g, 0, 0, 176, 220, 0xff000000);
            menuSprite.drawFrame(g, 0, 0, 0, (byte) 0);
            drawRandomSparkles(g, 0, 0, 176, 220, 25);
            backgroundDirty = false;
        }
    }

    /**
     * Each sparkle takes ink frame Utils.random(0, 1) and a centre kept half a frame's size inside
     * the given bounds.
     */
    private static void drawRandomSparkles(Graphics g, int minX, int minY, int maxX, int maxY, int count) {
        for (int i = 0; i < count; i++) {
            int type = Utils.random(0, 1);
            int sparkleHeight = inkSprite.frameHeight(type);
            int sparkleWidth = inkSprite.frameWidth(type);
            int rx =
                    Utils.random(minX
                            + (sparkleWidth >> 1), maxX -
                            (sparkleWidth >> 1));
            int ry =
                    Utils.random(minY
                            + (sparkleHeight >> 1), maxY -
                            (sparkleHeight >> 1));
            inkSprite.drawFrame(g, type, rx, ry, (byte) 0);
        }
    }

    /**
     * Draws a double red border, a rounded inner border and skull frame 2 in all four corners.
     */
    public static final void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xffff0000);
        g.drawRect(x, y, width, height);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 10, 10);
        skullSprite.drawFrame(g, 2, x, y, (byte) 0);
        skullSprite.drawFrame(g, 2, x + width -
                skullSprite.frameWidth(2), y, (byte) 0);
        skullSprite.drawFrame(g, 2, x + width -
                skullSprite.frameWidth(2), y + height -
                skullSprite.frameHeight(2), (byte) 0);
        skullSprite.drawFrame(g, 2, x, y + height -
                skullSprite.frameHeight(2), (byte) 0);
    }

    /**
     * In submenus and during pendingLoad, the selection is two skull frames, the second placed so
     * that half of it overhangs x + width. Otherwise it is menu frame 1 at (x, y).
     */
    public static final void drawIcon(Graphics g, int x, int y, int width, byte frame) {
        if (inSubmenu || pendingLoad) {
            g.setClip(0, 0, 176, 220);
            skullSprite.drawFrame(g, frame, x, y, (byte) 0);
            skullSprite.drawFrame(g, frame,
                    x + width - (skullSprite
                            .frameWidth(frame) >> 1), y, (byte) 0);
        } else {
            menuSprite.drawFrame(g, 1, x, y, (byte) 0);
        }
    }

    /**
     * Bits 1 and 16 draw left labels when showLeftOption is set, and bits 2, 4, 8 and 32 draw
     * right labels when showRightOption is set. All share the strip at y 200, so labels whose bits
     * are set on the same side are drawn on top of each other.
     */
    public static void drawOptions(Graphics g, int flags) {
        g.setClip(0, 0, 176, 220);
        if ((flags & 0x1) == 1 && showLeftOption) {
            gameFont.drawText(g, langStrings[31], 2, 200,
                    172, 20, 6);
        }
        if ((flags & 0x10) == 16 && showLeftOption) {
            gameFont.drawText(g, langStrings[19], 2, 200,
                    172, 20, 6);
        }
        if ((flags & 0x20) == 32 && showRightOption) {
            gameFont.drawText(g, langStrings[20], 2, 200,
                    172, 20, 10);
        }
        if ((flags & 0x2) == 2 && showRightOption) {
            gameFont.drawText(g, langStrings[32], 2, 200,
                    172, 20, 10);
        }
        if ((flags & 0x4) == 4 && showRightOption) {
            gameFont.drawText(g, langStrings[33], 2, 200,
                    172, 20, 10);
        }
        if ((flags & 0x8) == 8 && showRightOption) {
            gameFont.drawText(g, langStrings[34], 2, 200,
                    172, 20, 10);
        }
    }

    /**
     * Draws a 166-pixel track filled to loadDone * 166 / loadTotal pixels; with 2 of 4 done, that
     * is 83 pixels.
     */
    private static void drawProgressBar(Graphics g) {
        fillRectColor(g, 0, 0, 176, 220, 0xff000000);
        g.setColor(0xff440000);
        g.fillRect(4, 214, 168, 4);
        g.setColor(0xff000000);
        g.fillRect(5, 215, 166, 2);
        g.setColor(0xff440000);
        g.fillRect(5, 215, loadDone * 166 / loadTotal, 2);
    }

    /**
     * One fixed 40 ms logic step: keys are handled first, then the work of the current state. In
     * play, a finished level leads to returnToMenu instead of a world update. The menu and game
     * tracks are restarted once 23000 and 233000 ms have passed since they last started.
     */
    private void tick() {
        gameTime += 40L;
        processKeys();
        switch (screenState) {
            case 0:
                updateLoad();
                break;
            case 1:
                if (Mid.musicEnabled) {
                    if (System.currentTimeMillis() - musicStartTime > 23000L) {
                        playMusic(menuMusic);
                    }
                }
                switch (menuId) {
                    case -1:
                        updateSplash();
                        break;
                }
                break;
            case 2:
                if (Mid.musicEnabled) {
                    if (System.currentTimeMillis() - musicStartTime > 233000L) {
                        playMusic(gameMusic);
                    }
                }
                if (!levelFinished) {
                    if (shaking) {
                        checkShake();
                    }
                    world.update();
                    break;
                }
                returnToMenu();
                break;
            case 3:
                updateStory();
                break;
        }
    }

    /**
     * Leaves play for the menus, releasing both game layers before loading the menu layer. It then
     * shows the menu held in menuId and menuFlags, which the in-game dialog sets to main menu 0.
     */
    private final void returnToMenu() {
        SoundManager.getInstance().stop();
        unloadAll();
        loadMenuAssets();
        keys.flushQueue();
        levelFinished = false;
        screenState = 1;
        playMusic(menuMusic);
        navigateTo(menuId, menuFlags);
    }

    /**
     * Runs a blocking ReaderView screen. Type 0 is the in-game dialog: a result of 2 finishes the
     * level and targets main menu 0, and the game is saved whatever the answer. Type 1 only
     * returns its result.
     */
    private static int showDialog(byte type) {
        int result = 0;
        switch (type) {
            case 0:
                if ((result =
                        ReaderView.runScreen(5, 3,
                                null,
                                langStrings[46].toCharArray(),
                                gameFont, Mid.canvas, 5)) ==
                        2) {
                    levelFinished = true;
                    menuId = 0;
                    menuFlags = 1;
                }
                saveGame();
                break;
            case 1:
                result =
                        ReaderView.runScreen(5, 3,
                                langStrings[47].toCharArray(),
                                langStrings[46].toCharArray(),
                                gameFont, Mid.canvas, 5);
                break;
        }
        return result;
    }

    /**
     * Stamps the step change with gameTime, so each step's wait is measured from when it started.
     */
    private static void advanceLoad(int step) {
        lastProgressTime = gameTime;
        loadStep += step;
    }

    /**
     * Advances the title sequence one tick at a time, with most steps waiting for drawDone and a
     * gameTime delay. Step 2 adds 1802 to loadProgress per tick until its pixel value exceeds both
     * zedX and zedY. For zedX 46 and zedY 80 that takes 47 ticks, since 47 * 1802 >> 10 is 82.
     * Without zedBranding the steps run 1, 3, 6, 7; with it, every step from 1 to 7 runs.
     */
    private void updateLoad() {
        switch (loadStep) {
            case 0:
                beginLoadAssets();
                advanceLoad(1);
                return;
            case 1:
                if (drawDone && gameTime - lastProgressTime > 1000L) {
                    if (Mid.zedBranding) {
                        advanceLoad(1);
                        return;
                    }
                    advanceLoad(2);
                    return;
                }
                break;
            case 2:
                loadProgress += 1802;
                if (loadProgress >> 10 > zedX && loadProgress >> 10 > zedY) {
                    advanceLoad(1);
                    // Step 3 reuses loadProgress as its region counter, so it has to start again
                    // at 0.
                    loadProgress = 0;
                    return;
                }
                break;
            case 3:
                if (drawDone && gameTime - lastProgressTime > 100L && loadProgress < 8) {
                    loadProgress++;
                    lastProgressTime = gameTime;
                }
                if (Mid.zedBranding) {
                    if (loadProgress >= 8 && gameTime - lastProgressTime > 1000L) {
                        advanceLoad(1);
                        return;
                    }
                    break;
                }
                if (loadProgress >= 8) {
                    advanceLoad(3);
                    return;
                }
                break;
            case 4:
                if (drawDone && gameTime - lastProgressTime > 100L) {
                    advanceLoad(1);
                    return;
                }
                break;
            case 5:
                if (drawDone && gameTime - lastProgressTime > 100L) {
                    advanceLoad(1);
                    return;
                }
                break;
            case 6:
                if (drawDone && gameTime - lastProgressTime > 1000L) {
                    advanceLoad(1);
                    return;
                }
                break;
            case 7:
                // The menu layer must load before navigateTo, because resetList measures
                // menuSprite, and the strings the menus draw are loaded here too. Menu 4 is shown
                // with flags 1, which clears the stack.
                unloadLoadingImages();
                loadMenuAssets();
                loadStrings();
                navigateTo((byte) 4, (byte) 1);
                screenState = 1;
                break;
        }
    }

    /**
     * Starts the intro on splash menu -1, with two text cards to show.
     */
    private final void startSplash() {
        menuId = -1;
        overlayText = "NOVA MOBILE";
        introStartTime = System.currentTimeMillis();
        introCounter = 2;
    }

    /**
     * Phase 0 runs the fade for 2000 ms. Phase 1 holds for 2000 ms, then either starts the second
     * card or, after the last one, moves to phase 2. Phase 2 waits 1000 ms before phase 3, which
     * lasts until the select key.
     */
    private void updateSplash() {
        long now = System.currentTimeMillis();
        long elapsed = now - introStartTime;
        switch (introPhase) {
            case 0:
                if (elapsed > 2000L) {
                    introStartTime = now;
                    introPhase = 1;
                    introTextPending = true;
                    alpha = 0;
                    return;
                }
                alpha = Utils.lerp(255, 0, elapsed, 2000L);
                return;
            case 1:
                if (elapsed > 2000L) {
                    introCounter--;
                    introStartTime = now;
                    switch (introCounter) {
                        case 0:
                            introPhase = 2;
                            overlayText = null;
                            return;
                        default:
                            alpha = 255;
                            introPhase = 0;
                            overlayText = "PRESENTS";
                            return;
                    }
                }
                return;
            case 2:
                if (elapsed > 1000L) {
                    introStartTime = now;
                    introPhase = 3;
                }
                break;
        }
    }

    /**
     * Shows a menu or runs a special sequence. Id 9 opens the story screen for levelIndex + 1. Ids
     * 10 and 11 show ending screens with an optional online score submission. Id 12 shows a story
     * screen and then picks the next step from selectedLevel. Every other id becomes the current
     * menu, pushing the old one when flags has bit 4 and clearing the stack otherwise.
     */
    private void navigateTo(byte id, byte flags) {
        switch (id) {
            case 9:
                // For example, levelIndex 3 gives setLevel(4).
                setLevel((byte) (2 + (levelIndex - 1)));
                return;
            case 10: {
                ReaderView.runScreenWithImage(0, 5, langStrings[61].toCharArray(), null, smallFont, this, 1, endingImage);
                // Each part of the && chain runs only if the previous one succeeded, so a declined
                // prompt or failed registration skips both the submission and its confirmation
                // screen.
                if (Mid.onlineEnabled
                        && ReaderView.runScreen(1, 1, highScoreStrings[0].toCharArray(), langStrings[9].toCharArray(), gameFont, this, 3) == 1
                        && ensureRegistered() && submitScore((byte) 1)) {
                    ReaderView.runScreen(1, 4, null, langStrings[21].toCharArray(), smallFont, this, 1);
                }
                // After ending 10, the score is cleared and the code flags and the "ts" store are
                // erased; ending 11 below clears only the score.
                scoreToSend = 0;
                resetCheat();
                Mid.deleteStore("ts");
                navigateTo((byte) 0, (byte) 1);
                return;
            }
            case 11: {
                ReaderView.runScreenWithImage(0, 5, langStrings[49].toCharArray(), null, gameFont, this, 4, endingImage);
                if (Mid.onlineEnabled
                        && ReaderView.runScreen(1, 1, highScoreStrings[0].toCharArray(), langStrings[9].toCharArray(), gameFont, this, 3) == 1
                        && ensureRegistered() && submitScore((byte) 1)) {
                    ReaderView.runScreen(1, 4, null, langStrings[21].toCharArray(), smallFont, this, 1);
                }
                scoreToSend = 0;
                navigateTo((byte) 0, (byte) 1);
                return;
            }
            case 12: {
                ReaderView.runScreenWithImage(0, 5, levelName.toCharArray(), null, smallFont, this, flags, levelBackground);
                // Story screen 0 leads straight into screen 1, so level 0 shows two screens before
                // play. Screens 1 to 8 start the game at the current levelIndex, and 9 returns to
                // the main menu.
                switch (selectedLevel) {
                    case 0:
                        setLevel((byte) 1);
                        return;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        enterGame();
                        return;
                    case 9:
                        navigateTo((byte) 0, (byte) 1);
                        break;
                }
                return;
            }
            default:
                if ((flags & 4) == 4) {
                    pushScreen();
                } else {
                    stackDepth = -1;
                }
                menuId = id;
                menuFlags = flags;
                updateSubmenuFlag();
                selectedIndex = 0;
                scrollTop = 0;
                // Both soft-key labels start out shown, and on menu 7 handleMenuKey then limits
                // the left one.
                menuItems = menuRows[id];
                showLeftOption = true;
                showRightOption = true;
                resetList();
                break;
        }
    }

    /**
     * Restores the top stack entry, unpacking the cursor from its nibbles, and then drops the
     * entry.
     */
    private void popScreen() {
        scrollTop = stackCursor[stackDepth] >> 4;
        selectedIndex = stackCursor[stackDepth] & 0xF;
        menuId = stackScreens[stackDepth];
        menuItems = menuRows[stackScreens[stackDepth]];
        menuFlags = stackFlags[stackDepth];
        updateSubmenuFlag();
        resetList();
        stackDepth--;
    }

    /**
     * Menu 0 draws its full background every frame. Every other menu counts as a submenu, and its
     * background is marked for one redraw.
     */
    private static void updateSubmenuFlag() {
        switch (menuId) {
            case 0:
                inSubmenu = false;
                break;
            default:
                inSubmenu = true;
                backgroundDirty = true;
                break;
        }
    }

    /**
     * Sizes the visible window from the 69-pixel list box and the row height, and restarts it at y
     * 125. For example, rows 15 pixels high give 4 visible rows. menuSprite must already be
     * loaded.
     */
    private void resetList() {
        visibleRows = 69 / menuSprite.frameHeight(1);
        if (visibleRows > menuItems.length) {
            visibleRows = menuItems.length;
        }
        textY = 125;
        computeVisibleEnd();
    }

    /**
     * Packs scrollTop into the high four bits and selectedIndex into the low four bits of one
     * byte; for example, 2 and 5 give 0x25. Values round-trip only while scrollTop is 0 to 7 and
     * selectedIndex is 0 to 15, since popScreen sign-extends the byte. The stack holds four
     * entries.
     */
    private void pushScreen() {
        stackDepth++;
        stackScreens[stackDepth] = menuId;
        stackFlags[stackDepth] = menuFlags;
        stackCursor[stackDepth] = (byte) (scrollTop << 4);
        stackCursor[stackDepth] =
                (byte) (stackCursor[stackDepth] |
                        (selectedIndex & 0xF));
    }

    /**
     * Sets scrollBottom to the last visible index: scrollTop + visibleRows - 1, or the last item
     * when fewer remain. With 7 items, 4 rows and scrollTop 5, that gives 6.
     */
    private void computeVisibleEnd() {
        scrollBottom = (scrollTop +
                visibleRows - 1 < menuItems.length) ? (scrollTop +
                visibleRows) : menuItems.length;
        scrollBottom--;
    }

    /**
     * Restarts the track only when music is enabled, and records the start time for the replay
     * timer in tick.
     */
    private static void playMusic(int track) {
        if (Mid.musicEnabled) {
            SoundManager.getInstance().stop();
            SoundManager.getInstance().play(track);
            musicStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Key events are only queued here, and are handled later on the loop thread in processKeys.
     * Nothing is queued while loading, or in play while the player cannot act.
     */
    public final void keyPressed(int keyCode) {
        if (loading)
            return;
        switch (screenState) {
            case 2:
                if (!player.canAct())
                    return;
                break;
        }
        keys.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        if (loading)
            return;
        switch (screenState) {
            case 2:
                if (!player.canAct())
                    return;
                break;
        }
        keys.keyReleased(keyCode);
    }

    /**
     * Applies held actions first, then drains the queued characters. Presses (mode 0) and releases
     * (mode 1) go to their handlers, and each handled one is marked with -100; other modes skip
     * the marker.
     */
    private void processKeys() {
        if (keys == null)
            return;
        if (anyKeyHeld)
            handleHeldKeys();
        while (keys.hasPending) {
            char keyChar = keys.nextChar();
            switch (keys.lastMode) {
                case 0:
                    handleKeyDown(keyChar);
                    break;
                case 1:
                    onKeyRelease(keyChar);
                    break;
                default:
                    continue;
            }
            keys.lastMode = -100;
        }
    }

    /**
     * Repeats only one held action per tick, in the priority order up, down, left, right, fire.
     */
    private void handleHeldKeys() {
        if (screenState == 2) {
            if (keyHeld[0]) {
                pressUp();
                return;
            }
            if (keyHeld[1]) {
                pressDown();
                return;
            }
            if (keyHeld[2]) {
                pressLeft();
                return;
            }
            if (keyHeld[3]) {
                pressRight();
                return;
            }
            if (keyHeld[4])
                pressFire();
        }
    }

    /**
     * Only the game state acts on key releases.
     */
    private void onKeyRelease(char keyChar) {
        switch (screenState) {
            case 1:
                return;
            case 2:
                if (player.canAct()) {
                    handleGameKeyRelease(keyChar);
                    break;
                }
                break;
        }
    }

    /**
     * Each release clears the matching held flag and, for directions, tells the player to stop.
     * Characters map to actions the same way as in handleGameKey.
     */
    private static void handleGameKeyRelease(char keyChar) {
        switch (keyChar) {
            case '\0':
            case '\002':
            case '5':
                setKeyHeld((byte) 4, false);
                break;
            case '\003':
            case '4':
                setKeyHeld((byte) 2, false);
                player.releaseLeft();
                break;
            case '\004':
            case '6':
                setKeyHeld((byte) 3, false);
                player.releaseRight();
                break;
            case '\005':
            case '2':
                setKeyHeld((byte) 0, false);
                player.releaseUp();
                break;
            case '\006':
            case '8':
                setKeyHeld((byte) 1, false);
                player.releaseDown();
                break;
        }
    }

    /**
     * Routes a pressed character by screenState; during the title sequence, keys only feed code
     * matching.
     */
    private void handleKeyDown(char keyChar) {
        switch (screenState) {
            case 0:
                handleTitleKey(keyChar);
                return;
            case 1:
                handleMenuKey(keyChar);
                return;
            case 2:
                if (player.canAct()) {
                    handleGameKey(keyChar);
                    return;
                }
                break;
            case 3:
                onStoryKey(keyChar);
                return;
        }
    }

    private void handleTitleKey(char keyChar) {
        processCheatChar(keyChar);
    }

    /**
     * Select opens the highlighted item, or on the splash moves to main menu 0 once the prompt is
     * showing. The back key shows dialog 1 and restores the saved menu when pendingLoad is set,
     * and otherwise pops the stack if it holds anything. Up and down move the cursor with
     * scrolling. On the level menu, the left label shows only for unlocked levels.
     */
    private void handleMenuKey(char keyChar) {
        switch (keyChar) {
            case '\0':
            case '\002':
            case '5':
                switch (menuId) {
                    case -1:
                        if (introPhase == 3)
                            navigateTo((byte) 0, (byte) 1);
                        break;
                    default:
                        handleMenuSelect(menuItems[selectedIndex]);
                        break;
                }
                break;
            case '\001':
                if (menuId == -1)
                    return;
                switch (screenState) {
                    case 1:
                        if (pendingLoad) {
                            showDialog((byte) 1);
                            navigateTo(savedMenuId, savedMenuFlags);
                            pendingLoad = false;
                            break;
                        }
                        if (stackDepth >= 0)
                            popScreen();
                        break;
                }
                break;
            case '\003':
            case '4':
                if (menuId == -1)
                    return;
                break;
            case '\004':
            case '6':
                if (menuId == -1)
                    return;
                break;
            case '\005':
            case '2':
                if (menuId == -1)
                    return;
                // Moving up scrolls when the cursor reaches the top row. For example, from
                // selectedIndex 3 with scrollTop 3, the cursor goes to 2 and scrollTop to 2.
                selectedIndex = (selectedIndex - 1 >= 0) ? (selectedIndex - 1) : 0;
                if (selectedIndex <= scrollTop) {
                    scrollTop = (scrollTop - 1 >= 0) ? (scrollTop - 1) : 0;
                    computeVisibleEnd();
                }
                break;
            case '\006':
            case '8':
                if (menuId == -1)
                    return;
                // Moving down scrolls when the cursor reaches the last visible row and more items
                // follow, never letting scrollTop exceed length - visibleRows. For example, with 7
                // items and 4 rows, moving from 2 to 3 changes scrollTop from 0 to 1 and
                // scrollBottom to 4.
                selectedIndex = (selectedIndex + 1 < menuItems.length) ? (selectedIndex + 1) : (menuItems.length - 1);
                if (selectedIndex >= scrollBottom && menuItems.length > scrollBottom + 1) {
                    scrollTop = (scrollTop + 1 < menuItems.length - visibleRows) ? (scrollTop + 1) : (menuItems.length - visibleRows);
                    computeVisibleEnd();
                }
                break;
        }
        if (menuId == 7)
            showLeftOption = (selectedIndex < unlockedLevels);
    }

    /**
     * Carries out a menu choice. Most menus switch on the item code in action, menu 3 ignores the
     * selection, and menu 8 switches on the cursor position.
     */
    private void handleMenuSelect(int action) {
        switch (menuId) {
            case -1:
                // While running is false, paint draws only black, so the load inside enterGame
                // shows no progress bar. running is set again before control returns to the loop.
                running = false;
                unloadMenuAssets();
                enterGame();
                running = true;
                return;
            case 3:
                return;
            case 8:
                switch (selectedIndex) {
                    case 0:
                        Mid.musicEnabled = true;
                        playMusic(menuMusic);
                        break;
                    case 1:
                        Mid.musicEnabled = false;
                        SoundManager.getInstance().stop();
                        break;
                }
                return;
            default:
                switch (action) {
                    case 7:
                        // A readable save leads to menu 1. Without one, a start is recorded and
                        // the level menu opens.
                        if (loadGame()) {
                            navigateTo((byte) 1, (byte) 5);
                            return;
                        }
                        NetRequest.recordStats(0L, 0, 1, 0);
                        navigateTo((byte) 7, (byte) 5);
                        return;
                    case 8:
                        navigateTo((byte) 2, (byte) 5);
                        return;
                    case 9:
                        // Reports the accumulated gameTime and restarts it before the score menu
                        // opens.
                        NetRequest.recordStats(gameTime, 0, 0, 0);
                        gameTime = 0L;
                        navigateTo((byte) 6, (byte) 5);
                        return;
                    case 10:
                        try {
                            if (ReaderView.runScreen(1, 1,
                                    langStrings[35].toCharArray(),
                                    langStrings[10].toCharArray(),
                                    gameFont, this, 3) == 1) {
                                openUrl();
                                return;
                            }
                            navigateTo((byte) 0, (byte) 1);
                        } catch (Exception e) {
                            navigateTo((byte) 0, (byte) 1);
                        }
                        return;
                    case 11:
                        navigateTo((byte) 5, (byte) 5);
                        return;
                    case 12:
                        ReaderView.runScreen(0, 1,
                                (new StringBuffer().append(langStrings[27]).append("    V.")
                                        .append(Mid.version)
                                        .append(langStrings[28]).toString()).toCharArray(),
                                langStrings[12].toCharArray(), gameFont, this,
                                4);
                        // Marks the submenu background for a redraw, since the screen just shown
                        // covered it.
                        updateSubmenuFlag();
                        return;
                    case 13:
                        if (ReaderView.runScreen(1, 1,
                                langStrings[36].toCharArray(), null,
                                gameFont, this, 48) == 1) {
                            // Confirming makes runLoop end after the current pass.
                            running = false;
                            return;
                        }
                        navigateTo((byte) 0, (byte) 1);
                        return;
                    case 14:
                        if (ReaderView.runScreen(1, 1,
                                langStrings[16].toCharArray(), null,
                                gameFont, this, 3) == 1) {
                            // The confirmed reset wipes the store, keeps all levels only if the
                            // first code was entered, and saves a fresh state with a new player.
                            // Because navigateTo(7, 5) pushes menu 1, the top stack entry is then
                            // rewritten to menu 0 with flags 1, so back leads to the main menu.
                            Mid.deleteStore("ts");
                            score = 0;
                            unlockedLevels = cheatFound[0] ? (byte) 8 : (byte) 1;
                            NetRequest.recordStats(0L, 0, 1, 0);
                            levelIndex = 0;
                            lives = 3;
                            player = new Player();
                            saveGame();
                            navigateTo((byte) 7, (byte) 5);
                            stackScreens[stackDepth] = 0;
                            stackFlags[stackDepth] = 1;
                            return;
                        }
                        popScreen();
                        return;
                    case 15:
                        // Continues from the highest unlocked level. Level 0 goes through its
                        // story screens first, as the level menu below also does.
                        levelIndex = (byte) (unlockedLevels - 1);
                        switch (levelIndex) {
                            case 0:
                                setLevel((byte) 0);
                                return;
                            default:
                                enterGame();
                                return;
                        }
                    case 17:
                        navigateTo((byte) 8, (byte) 5);
                        return;
                    case 18:
                        navigateTo((byte) 3, (byte) 5);
                        return;
                    case 19:
                        Mid.musicEnabled = true;
                        playMusic((screenState != 2) ? menuMusic : gameMusic);
                        musicStartTime = System.currentTimeMillis();
                        // With an empty stack, as on the first menu 4 after loading, the music
                        // choice ends the startup question and the splash begins.
                        if (stackDepth >= 0) {
                            popScreen();
                            return;
                        }
                        startSplash();
                        return;
                    case 20:
                        Mid.musicEnabled = false;
                        SoundManager.getInstance().stop();
                        if (stackDepth >= 0) {
                            popScreen();
                            return;
                        }
                        startSplash();
                        return;
                    case 21:
                        if (Mid.onlineEnabled) {
                            if (ensureRegistered()) {
                                if (submitScore((byte) 1)) {
                                    switch (ReaderView.runScreen(1, 4,
                                            null,
                                            langStrings[21].toCharArray(),
                                            smallFont, this, 1)) {
                                        case 1:
                                            navigateTo((byte) 0, (byte) 1);
                                            break;
                                        default:
                                            navigateTo((byte) 6, (byte) 5);
                                            break;
                                    }
                                    return;
                                }
                                // When submission fails, the score menu is set up in place,
                                // leaving the stack untouched.
                                menuId = 6;
                                menuItems = menuRows[6];
                                menuFlags = 5;
                                updateSubmenuFlag();
                                resetList();
                                return;
                            }
                            navigateTo((byte) 0, (byte) 1);
                            return;
                        }
                        navigateTo((byte) 0, (byte) 1);
                        return;
                    case 22:
                        if (Mid.onlineEnabled) {
                            if (ensureRegistered()) {
                                if (submitScore((byte) 3)) {
                                    switch (ReaderView.runScreen(1, 4,
                                            null,
                                            langStrings[22].toCharArray(),
                                            smallFont, this, 1)) {
                                        case 1:
                                            navigateTo((byte) 0, (byte) 1);
                                            break;
                                        default:
                                            navigateTo((byte) 6, (byte) 5);
                                            break;
                                    }
                                    return;
                                }
                                menuId = 6;
                                menuItems = menuRows[6];
                                menuFlags = 5;
                                updateSubmenuFlag();
                                resetList();
                                return;
                            }
                            navigateTo((byte) 0, (byte) 1);
                            return;
                        }
                        navigateTo((byte) 0, (byte) 1);
                        return;
                    case 23:
                        ReaderView.runScreen(0, 1,
                                langStrings[25].toCharArray(),
                                langStrings[23].toCharArray(), gameFont, this, 4);
                        updateSubmenuFlag();
                        return;
                    case 24:
                        ReaderView.runScreen(0, 1,
                                langStrings[26].toCharArray(),
                                langStrings[23].toCharArray(), gameFont, this, 4);
                        updateSubmenuFlag();
                        return;
                    case 30:
                        // Tears down any loaded game layers and rebuilds the main menu with an
                        // empty stack.
                        unloadAll();
                        loadMenuAssets();
                        screenState = 1;
                        stackDepth = -1;
                        navigateTo((byte) 0, (byte) 1);
                        playMusic(menuMusic);
                        return;
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                        // Items 37 to 44 make up the level menu, where the cursor position is the
                        // level number; locked levels do nothing.
                        if (selectedIndex < unlockedLevels) {
                            levelIndex = (byte) selectedIndex;
                            switch (levelIndex) {
                                case 0:
                                    setLevel((byte) 0);
                                    return;
                                default:
                                    enterGame();
                                    return;
                            }
                        }
                        return;
                    case 48:
                        enterGame();
                        return;
                }
                return;
        }
    }

    /**
     * In play, each direction sets its held flag and acts immediately, and handleHeldKeys repeats
     * it on later ticks. The back key opens the blocking in-game dialog, then resumes music and
     * drops keys and held flags left over from the pause. '0' moves to the next slot.
     */
    private void handleGameKey(char keyChar) {
        switch (keyChar) {
            case '\0':
            case '\002':
            case '5':
                setKeyHeld((byte) 4, true);
                pressFire();
                return;
            case '\001':
                player.releaseRight();
                showDialog((byte) 0);
                if (Mid.musicEnabled)
                    SoundManager.getInstance().play(gameMusic);
                keys.flushQueue();
                clearKeys();
                enableAllActions();
                break;
            case '\003':
            case '4':
                setKeyHeld((byte) 2, true);
                pressLeft();
                return;
            case '\004':
            case '6':
                setKeyHeld((byte) 3, true);
                pressRight();
                return;
            case '\005':
            case '2':
                setKeyHeld((byte) 0, true);
                pressUp();
                return;
            case '\006':
            case '8':
                setKeyHeld((byte) 1, true);
                pressDown();
                return;
            case '0':
                player.advanceSlot();
                return;
        }
    }

    /**
     * Facing code 3 is right. In PLAYER_ON, the player switches to PLAYER_SHOTING with the
     * standing pose and then falls through to aim. In PLAYER_SHOTING it only aims, and in other
     * phases only the facing changes.
     */
    private static void pressRight() {
        player.setFacing((byte) 3);
        switch (player.phase) {
            case Player.PLAYER_ON:
                player.setState(Player.PLAYER_SHOTING, MapRenderer.getFrameTime());
                player.playAnim(Player.POSE_STAND,
                        Player.walkFrames[player.facing], true);
            case Player.PLAYER_SHOTING:
                player.aimRight();
                break;
        }
    }

    /**
     * Same pattern as pressRight, with facing code 2 and aiming left.
     */
    private static void pressLeft() {
        player.setFacing((byte) 2);
        switch (player.phase) {
            case Player.PLAYER_ON:
                player.setState(Player.PLAYER_SHOTING, MapRenderer.getFrameTime());
                player.playAnim(Player.POSE_STAND,
                        Player.walkFrames[player.facing], true);
            case Player.PLAYER_SHOTING:
                player.aimLeft();
                break;
        }
    }

    /**
     * Same pattern as pressRight, with facing code 0 and aiming up.
     */
    private static void pressUp() {
        player.setFacing((byte) 0);
        switch (player.phase) {
            case Player.PLAYER_ON:
                player.setState(Player.PLAYER_SHOTING, MapRenderer.getFrameTime());
                player.playAnim(Player.POSE_STAND,
                        Player.walkFrames[player.facing], true);
            case Player.PLAYER_SHOTING:
                player.aimUp();
                break;
        }
    }

    /**
     * Same pattern as pressRight, with facing code 1 and aiming down.
     */
    private static void pressDown() {
        player.setFacing((byte) 1);
        switch (player.phase) {
            case Player.PLAYER_ON:
                player.setState(Player.PLAYER_SHOTING, MapRenderer.getFrameTime());
                player.playAnim(Player.POSE_STAND,
                        Player.walkFrames[player.facing], true);
            case Player.PLAYER_SHOTING:
                player.aimDown();
                break;
        }
    }

    private static void pressFire() {
        player.fire();
    }

    /**
     * Fixed-step loop: elapsed time, capped at 160 ms per pass, is added to frameAccum and used up
     * in 40 ms ticks, so one pass runs at most four ticks. For example, a pass that sees 95 ms
     * runs two ticks and carries 15 ms forward. The screen is repainted only after a pass that
     * ticked, with visible objects refreshed first in play.
     */
    public final void runLoop() {
        keys.flushQueue();
        lastFrameTime = System.currentTimeMillis();
        frameAccum = 0;
        running = true;
        while (running) {
            needsPaint = false;
            frameAccum = (int) (frameAccum + elapsedFrameTime());
            // fixed 40 ms logic steps
            while (frameAccum >= 40 && running) {
                needsPaint = true;
                tick();
                frameAccum -= 40;
            }
            if (needsPaint) {
                switch (screenState) {
                    case 2:
                        updateVisibleObjects();
                        break;
                }
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        keys.flushQueue();
    }

    /**
     * Returns the time since the last call, capped at 160 ms so a long stall cannot set off a
     * burst of catch-up ticks; totalTime still receives the full delta.
     */
    public static final long elapsedFrameTime() {
        long now = System.currentTimeMillis();
        long delta = now - lastFrameTime;
        lastFrameTime = now;
        totalTime += delta;
        if (delta < 160L)
            return delta;
        return 160L;
    }

    /**
     * Writes three slots when no player exists. Each slot is a boolean (true for slot 0, and for
     * slots 1 and 2 only when cheatFound[2] is set) followed by Player.startAmmo for that slot.
     */
    private static final void writeDefaults(DataOutputStream output) {
        try {
            for (int i = 0; i < 3; i++) {
                output.writeBoolean(cheatFound[2] ? true : ((i == 0)));
                output.writeInt(Player.startAmmo[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the contents of store "ts" with one record holding levelIndex, unlockedLevels,
     * score and the player state. Errors are printed, and the game continues without a save.
     */
    public static final void saveGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("ts", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(levelIndex);
            dos.writeByte(unlockedLevels);
            dos.writeInt(score);
            if (player != null) {
                player.saveState(dos);
            } else {
                writeDefaults(dos);
            }
            byte[] data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Reads the first record of "ts" in the saveGame layout, creating a player to load into when
     * none exists. Opening without create fails when the store is missing, and any failure returns
     * false. Fields already read before a failure stay changed.
     */
    private static boolean loadGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("ts", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            byte[] data = re.nextRecord();
            rs.closeRecordStore();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            levelIndex = dis.readByte();
            unlockedLevels = dis.readByte();
            score = dis.readInt();
            if (player == null) {
                player = new Player();
            }
            player.loadState(dis);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Overwrites entries of a PNG's PLTE chunk and recomputes the chunk CRC.
    public static boolean patchPalette(byte[] data, short[][] palette) {
        // Chunks are walked from just past the 8-byte PNG signature. Each chunk is a 4-byte
        // big-endian length, a 4-byte type, the data and a 4-byte CRC, so the next one starts 12 +
        // length bytes later. Each palette row is {index, red, green, blue}; index 5, for example,
        // writes at the data start + 15. The CRC covers type and data and is stored big-endian
        // after the data.
        int offset = 8;
        while (offset < data.length) {
            int chunkLength = ((data[offset] << 24) + (data[offset + 1] << 16) + (data[offset + 2] << 8) + (data[offset + 3] & 0xFF));
            if (data[offset + 4] == 80 && data[offset + 5] == 76 && data[offset + 6] == 84 && data[offset + 7] == 69) {
                int dataOffset = offset + 8;
                for (int i = 0; i < palette.length; i++) {
                    int entryOffset = dataOffset + (palette[i][0]) * 3;
                    data[entryOffset] = (byte) (palette[i][1] & 255);
                    data[entryOffset + 1] = (byte) (palette[i][2] & 255);
                    data[entryOffset + 2] = (byte) (palette[i][3] & 255);
                }
                long checksum = crc32(data, offset + 4, chunkLength + 4);
                int checksumOffset = offset + 8 + chunkLength;
                data[checksumOffset] = (byte) ((checksum & 0xFF000000L) >> 24);
                data[checksumOffset + 1] = (byte) ((checksum & 0xFF0000L) >> 16);
                data[checksumOffset + 2] = (byte) ((checksum & 0xFF00L) >> 8);
                data[checksumOffset + 3] = (byte) (checksum & 0xFFL);
                return true;
            }
            offset = offset + 8 + chunkLength + 4;
        }
        return false;
    }

    /**
     * Standard CRC-32 with the reflected polynomial 0xEDB88320, as used by PNG. The register
     * starts at all ones, each byte is folded in through the table, and the inverted result is
     * returned as an unsigned 32-bit value in a long.
     */
    private static long crc32(byte[] data, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int crc = i;
                int j = 8;
                while (--j >= 0) {
                    if ((crc & 1) != 0) {
                        crc = (crc >>> 1) ^ 0xEDB88320;
                    } else {
                        crc = (crc >>> 1);
                    }
                }
                crcTable[i] = crc;
            }
        }
        int result = 0xFFFFFFFF;
        int index = offset;
        while (--length >= 0) {
            result = crcTable[(result ^ data[index++]) & 0xFF] ^ (result >>> 8);
        }
        return (long) (~ result) & 0xFFFFFFFFL;
    }

    /**
     * Splits on every delimiter, turning empty fields into null. For example, "a,,b," with ','
     * gives {"a", null, "b", null}, and an empty string gives {null}.
     */
    public static String[] splitString(String str, char delimiter) {
        Vector vector = new Vector();
        int startIndex = 0;
        int delimiterIndex = str.indexOf(delimiter);
        while (delimiterIndex >= 0) {
            String result = str.substring(startIndex, delimiterIndex);
            if (result.equals("")) {
                result = null;
            }
            vector.addElement(result);
            startIndex = delimiterIndex + 1;
            delimiterIndex = str.indexOf(delimiter, startIndex);
        }
        String finalResult = str.substring(startIndex, str.length());
        if (finalResult.equals("")) {
            finalResult = null;
        }
        vector.addElement(finalResult);
        String[] resultArray = new String[vector.size()];
        for (int i = 0; i < resultArray.length; i++) {
            resultArray[i] = (String) vector.elementAt(i);
        }
        return resultArray;
    }

    /**
     * Request header layout: the save kind, the NetRequest state after a reset, the byte 5, the
     * client name and version bytes from Mid.toBytes, then scoreToSend and unlockedLevels as ints.
     */
    private static void writeHeader(byte type, DataOutputStream output) throws IOException {
        output.writeByte(type);
        NetRequest.reset();
        NetRequest.writeState(output);
        output.writeByte(5);
        output.write(Mid.toBytes(Mid.clientName));
        output.write(Mid.toBytes(Mid.version));
        output.writeInt(scoreToSend);
        output.writeInt(unlockedLevels);
    }

    /**
     * Parses the reply: a count byte, then, when it is not 0, a version int and for each entry an
     * int id, a title, a 3-byte code, a long time and one skipped int. Mid.readString reads from
     * the raw stream, which can be mixed with the wrapper because DataInputStream does not buffer.
     * Returns true whenever parsing finishes; read errors propagate.
     */
    private boolean readSaveEntries(ByteArrayInputStream input) throws IOException {
        DataInputStream dis = new DataInputStream(input);
        byte count = dis.readByte();
        if (count == 0)
            saveEntries = new SaveEntry[0];
        if (count != 0) {
            saveVersion = dis.readInt();
            saveEntries = new SaveEntry[count];
            for (int i = 0; i < saveEntries.length; i++) {
                saveEntries[i] = new SaveEntry();
                saveEntries[i].id = dis.readInt();
                saveEntries[i].title = Mid.readString(input);
                byte[] codeBytes = new byte[3];
                dis.read(codeBytes);
                saveEntries[i].code = new String(codeBytes);
                saveEntries[i].time = dis.readLong();
                dis.readInt();
            }
        }
        return true;
    }

    /**
     * Returns the ReaderView result, and callers treat 2 as the player declining.
     */
    private int askYesNo(String message) {
        return ReaderView.runScreen(1, 1, message.toCharArray(),
                langStrings[9].toCharArray(), gameFont, this, 3);
    }

    /**
     * Shows message while the request thread runs, passing the thread to ReaderView.showAndWait.
     */
    private void fetchWithThread(String message, Thread thread) throws Exception {
        ReaderView.showAndWait(message.toCharArray(),
                langStrings[9].toCharArray(), gameFont, thread, this);
    }

    private void showError(String message) {
        ReaderView.runScreen(0, 1, message.toCharArray(),
                langStrings[9].toCharArray(), gameFont, this, 1);
    }

    /**
     * Asks for text of minLength to maxLength characters.
     */
    private String inputText(String text, int minLength, int maxLength) {
        return ReaderView.inputText(text.toCharArray(),
                langStrings[9].toCharArray(), gameFont, this, minLength, maxLength);
    }

    /**
     * Closes the reply stream and then the connection, each only when present. Close errors are
     * printed rather than propagated, and a collection is requested afterwards.
     */
    private static void closeConnection(NetRequest conn) {
        if (conn != null && conn.input != null) {
            try {
                conn.input.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (conn != null && conn.connection != null) {
            try {
                ((Connection) conn.connection).close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        System.gc();
    }

    /**
     * Returns true at once when Mid.playerCode is set. Otherwise, unless the player declines, it
     * repeats request type 3 until it succeeds or handleFailure stops it. A success leads on to
     * manual code entry. A failure that leaves a player code behind, as reply 4 does, saves
     * settings and counts as registered. Exceptions show an error prefixed with -1.
     */
    private boolean ensureRegistered() {
        if (!Mid.playerCode.equals("")) return true;
        if (askYesNo(highScoreStrings[2]) == 2) return false;

        NetRequest conn = null;

        try {
            boolean done = false;
            while (!done) {
                conn = new NetRequest(3, new ByteArrayOutputStream());
                Thread thread = new Thread(conn);
                thread.start();
                fetchWithThread(highScoreStrings[8], thread);
                if (conn.resultCode == 0) {
                    closeConnection(conn);
                    return tryPlainLogin();
                }
                done = handleFailure(conn);
                closeConnection(conn);
                if (!Mid.playerCode.equals("")) {
                    Mid.saveSettings();
                    return true;
                }
            }
        } catch (Exception e) {
            showError(new StringBuffer().append("-1: ").append(highScoreStrings[7]).toString());
            closeConnection(conn);
            return false;
        }
        closeConnection(conn);
        return false;
    }

    /**
     * Asks for a code of 3 to 8 characters and tries it; an empty answer gives false.
     */
    private boolean tryPlainLogin() {
        Mid.pendingCode = inputText(highScoreStrings[5], 3, 8);
        if (!Mid.pendingCode.equals("")) {
            return retryLogin();
        }
        return false;
    }

    /**
     * Sends Mid.pendingCode as request type 2, writing it into the request body before the thread
     * starts. Success adopts it as the player code and saves it. Failures loop through
     * handleFailure, and an exception shows an error prefixed with -2.
     */
    private boolean retryLogin() {
        NetRequest conn = null;
        try {
            boolean done = false;
            while (!done) {
                conn = new NetRequest(2, new ByteArrayOutputStream());
                Thread thread = new Thread(conn);
                conn.output.write(Mid.pendingCode.getBytes());
                thread.start();
                fetchWithThread(highScoreStrings[6], thread);
                if (conn.resultCode == 0) {
                    Mid.playerCode = Mid.pendingCode;
                    Mid.saveSettings();
                    closeConnection(conn);
                    return true;
                }
                done = handleFailure(conn);
                closeConnection(conn);
            }
        } catch (Exception e) {
            showError(new StringBuffer().append("-2: ").append(highScoreStrings[7]).toString());
            closeConnection(conn);
            return false;
        }
        closeConnection(conn);
        // a login asked for by a failure inside the loop may have succeeded
        return !Mid.playerCode.equals("");
    }

    /**
     * Sends a header of kind saveKind as request type 0, retrying as handleFailure directs. On
     * success, the reply fills saveEntries. Exceptions show an error prefixed with -3 and return
     * false.
     */
    private boolean submitScore(byte saveKind) {
        NetRequest conn = null;
        try {
            boolean done = false;
            while (!done) {
                conn = new NetRequest(0, new ByteArrayOutputStream());
                Thread thread = new Thread(conn);
                DataOutputStream output = new DataOutputStream(conn.output);
                writeHeader(saveKind, output);
                thread.start();
                fetchWithThread(highScoreStrings[6], thread);
                output.close();
                if (conn.resultCode == 0) {
                    boolean result = readSaveEntries(conn.input);
                    closeConnection(conn);
                    return result;
                }
                done = handleFailure(conn);
                closeConnection(conn);
            }
        } catch (Exception e) {
            showError(new StringBuffer().append("-3: ").append(highScoreStrings[7]).toString());
            closeConnection(conn);
            return false;
        }
        closeConnection(conn);
        return false;
    }

    // Returns true when the request loop should stop.
    private boolean handleFailure(NetRequest conn) throws Exception {
        // Result codes: 5 shows a message and clears the pending code, 1 shows a message, and 2
        // shows a message and asks for a code. 4 reads a new player code from the reply and saves
        // it. 3 reads a proposed code and asks about it, continuing the loop unless declined. 6
        // reads one byte as an error number and offers a retry, as any other code does without a
        // number.
        switch (conn.resultCode) {
            case 5: {
                showError(highScoreStrings[12]);
                Mid.pendingCode = "";
                return true;
            }
            case 1: {
                showError(highScoreStrings[9]);
                return true;
            }
            case 2: {
                showError(highScoreStrings[10]);
                tryPlainLogin();
                return true;
            }
            case 6: {
                int choice = askYesNo((new StringBuffer())
                        .append(String.valueOf((byte) conn.input.read())).append(": ")
                        .append(highScoreStrings[7]).append(". ")
                        .append(highScoreStrings[14]).toString());
                if (choice == 2) {
                    return true;
                }
                return false;
            }
            case 4: {
                Mid.playerCode = Mid.readString(conn.input).toUpperCase();
                Mid.saveSettings();
                showError((new StringBuffer()).append(highScoreStrings[13]).append(" ").append(Mid.playerCode).toString());
                return true;
            }
            case 3: {
                Mid.pendingCode = Mid.readString(conn.input).toUpperCase();
                int choice = askYesNo((new StringBuffer()).append(highScoreStrings[11]).append(" ").append(Mid.pendingCode).toString());
                if (choice == 2) {
                    tryPlainLogin();
                    return true;
                }
                return false;
            }
        }
        int choice = askYesNo(new StringBuffer().append(highScoreStrings[7]).append(". ").append(highScoreStrings[14]).toString());
        if (choice == 2) {
            return true;
        }
        return false;
    }

    /**
     * Builds a request from Mid.linkData, whose first three characters are a decimal port and the
     * rest hex bytes. The port as a short, the bytes, two single bytes and an int are hex-encoded,
     * passed through Mid.encode and appended to Mid.serviceUrl as the dat parameter. After the URL
     * goes to the platform, running is cleared so the loop ends.
     */
    private static void openUrl() throws Exception {
        String portString = Mid.linkData.substring(0, 3);
        String hexData = Mid.linkData.substring(3);
        int port = Integer.parseInt(portString);
        byte[] data = hexToBytes(hexData);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        output.writeShort(port);
        output.write(data);
        output.write(106);
        output.write(1);
        output.writeInt(1001);
        String encodedData = Mid.encode(Mid.toHex(buffer.toByteArray()), false);
        Mid.midlet.platformRequest(new StringBuffer().append(Mid.serviceUrl).append("?dat=").append(encodedData).toString());
        running = false;
    }

    /**
     * Reads two hex digits per byte; for example, "0aff" gives {10, -1}. An odd final digit is
     * ignored, and a non-hex pair throws NumberFormatException.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int start = i * 2;
            result[i] =
                    (byte) Integer.parseInt(hex.substring(start, start + 2), 16);
        }
        return result;
    }

    /**
     * One entry of a score reply, filled in by readSaveEntries.
     */
    public static class SaveEntry {
        public int id;
        public String code;
        public String title;
        public long time;
    }
}

/*
 * Starts the game once: reads the JAD properties and the stored player code into static fields,
 * shows the GameCanvas and runs its loop on a new thread, then ends the MIDlet when the loop
 * returns. The static helpers carry text in and out: key codes to the canvas's key characters,
 * strings as a length byte plus UTF-8, hex and URL encoding, and the one-record settings store
 * that saveSettings writes and loadSettings reads at start.
 */
package z.playw.sh;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.GameCanvas;
import game.SoundManager;

/**
 * The MIDlet: reads the game's settings from the JAD, shows the GameCanvas and runs its loop
 * on a thread of its own; the MIDlet ends when the loop returns.
 */
public final class Mid extends MIDlet implements Runnable {
    private static final String SETTINGS_STORE = "settings";
    public static GameCanvas canvas;
    public static Mid midlet;
    public static boolean musicEnabled, zedBranding, onlineEnabled;
    public static String serviceUrl, linkData, version, clientName;
    public static String playerCode = "", pendingCode = "";
    // menu 3 is not reached from the main menu
    public static short[] extraMenuItems = {0};
    public static String[] extraMenuLabels = {""};
    public static String[] extraMenuTitles = {""};
    public static int extraMenuTitleIndex = 0;

    protected void startApp() {
        // startApp can be called again after a pause; returning here keeps the one canvas and loop
        // thread.
        if (canvas != null) {
            return;
        }
        midlet = this;
        version = getAppProperty("MIDlet-Version");
        clientName = getAppProperty("MIDlet-Name");
        serviceUrl = getAppProperty("Service-URL");
        linkData = getAppProperty("Link-Data");
        zedBranding = "true".equals(getAppProperty("Zed-Branding"));
        // Online features depend only on whether the JAD gives a Service-URL.
        onlineEnabled = serviceUrl != null;
        // The stored code is read before the canvas is built, so playerCode is set from the start.
        loadSettings();
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(this).start();
    }

    public void run() {
        canvas.runLoop();
        // Only a return from runLoop ends the MIDlet here.
        notifyDestroyed();
    }

    protected void pauseApp() {
        // the canvas's hideNotify pauses a game in play
    }

    protected void destroyApp(boolean unconditional) {
        // Stops the track so no player stays open once the MIDlet ends.
        SoundManager.getInstance().stop();
    }

    /**
     * The codes -6, -7 and -8 are mapped first to fixed characters. Any other code goes through
     * getGameAction, and a code it rejects, or one with none of the five actions below, gives
     * '\b'.
     */
    public static char charForKey(int keyCode) {
        switch (keyCode) {
            case -6:
                return '\0';
            case -7:
                return '\001';
            case -8:
                return '\t';
        }
        int action = 0;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return '\b';
        }
        switch (action) {
            case Canvas.FIRE:
                return '\002';
            case Canvas.LEFT:
                return '\003';
            case Canvas.RIGHT:
                return '\004';
            case Canvas.UP:
                return '\005';
            case Canvas.DOWN:
                return '\006';
        }
        return '\b';
    }

    // A string is a length byte and its UTF-8 bytes, both ways.
    public static String readString(InputStream in) throws IOException {
        byte[] bytes = new byte[in.read()];
        new DataInputStream(in).readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    /**
     * For example, "ab" gives {2, 'a', 'b'}, and readString reads that back.
     */
    public static byte[] toBytes(String text) throws IOException {
        byte[] utf = text.getBytes("UTF-8");
        byte[] bytes = new byte[utf.length + 1];
        bytes[0] = (byte) utf.length;
        System.arraycopy(utf, 0, bytes, 1, utf.length);
        return bytes;
    }

    public static String toHex(byte[] data) {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The mask after the shift keeps a negative byte's sign bits out; 0xA5 gives "a" then
            // "5".
            hex.append("0123456789abcdef".charAt((data[i] >> 4) & 0xf));
            hex.append("0123456789abcdef".charAt(data[i] & 0xf));
        }
        return hex.toString();
    }

    // URL-encodes text: letters, digits and -_.~ stay, a space is '+' when spaceAsPlus, anything else %XX of its UTF-8.
    public static String encode(String text, boolean spaceAsPlus) {
        StringBuffer encoded = new StringBuffer();
        byte[] utf;
        try {
            utf = text.getBytes("UTF-8");
        } catch (IOException e) {
            utf = text.getBytes();
        }
        for (int i = 0; i < utf.length; i++) {
            char c = (char) (utf[i] & 0xff);
            // For example, with spaceAsPlus set, "a b!" gives "a+b%21"; each byte of a multi-byte
            // character becomes its own %XX.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0) {
                encoded.append(c);
            } else if (c == ' ' && spaceAsPlus) {
                encoded.append('+');
            } else {
                encoded.append('%').append(toHex(new byte[]{utf[i]}).toUpperCase());
            }
        }
        return encoded.toString();
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // there was nothing to delete
        }
    }

    // Keeps the player's online code.
    public static void saveSettings() {
        try {
            // Deleting the store first leaves it empty, so the one record added is record 1, the
            // id loadSettings reads.
            deleteStore(SETTINGS_STORE);
            RecordStore rs = RecordStore.openRecordStore(SETTINGS_STORE, true);
            byte[] data = toBytes(playerCode);
            try {
                rs.addRecord(data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore(SETTINGS_STORE, false);
            try {
                playerCode = readString(new ByteArrayInputStream(rs.getRecord(1)));
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // A missing store or record leaves the code empty.
            playerCode = "";
        }
    }
}

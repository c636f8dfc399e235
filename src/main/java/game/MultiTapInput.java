/*
 * Turns key codes into characters in one of two ways. Normally each press or release is looked up
 * (digits, '*' and '#' directly, other keys through Mid.charForKey) and stored with a mode byte, 0
 * for press and 1 for release, in a 60-slot circular queue that nextChar drains in order. In text
 * mode, set by setTextMode, digit presses instead edit the text buffer phone-style, cycling
 * through the characters the key map gives that digit, while other keys still go to the queue. The
 * public queue methods are synchronized on the instance, so the positions and the pending flag
 * change together.
 */
package game;

import z.playw.sh.Mid;

/**
 * The class MultiTapInput manages the input with multiple keys.
 */
public final class MultiTapInput
{

    /**
     * One character array per digit key 0 to 9, built from the key map; an empty array makes that
     * digit do nothing in text mode.
     */
    private char[][] keyChars;
    /**
     * Indices into queueModes and queueChars; both wrap to 0 at the array length.
     */
    private short writePos, readPos;
    private byte[] queueModes;
    private char[] queueChars;
    /**
     * Mode and character of the entry last returned by nextChar, so a caller can tell a press from
     * a release.
     */
    public byte lastMode;
    public char lastChar;
    private boolean textMode = false;
    private int maxLength = 0;
    public StringBuffer text;
    /**
     * Together with the two fields below, decides whether the next text-mode press replaces the
     * last character or adds a new one.
     */
    private int lastKeyIndex = -1;
    private int cycleIndex = 0;
    private long lastPressTime;
    // Activate or deactivate the use of the class.
    public boolean enabled = true;
    public boolean releaseEnabled = true;
    /**
     * Needed because readPos equal to writePos alone cannot tell an empty queue from one that has
     * wrapped all the way round.
     */
    public boolean hasPending = false;

    /**
     * Instantiates a new multi tap input.
     * 
     * @param keyMap
     *            "Sequence of characters that is associated to this input."
     */
    public MultiTapInput(String keyMap)
    {
        parseKeyMap(keyMap);
    }

    /**
     * Splits the map on '^' into ten strings, the i-th giving digit i's characters in cycling
     * order. It leaves text mode off with no text buffer, so setTextMode(true, ...) must run
     * before a digit is typed in text mode.
     */
    private void parseKeyMap(String keyMap)
    {
        char[][] keyChars = new char[10][];
        String[] map = GameCanvas.splitString(keyMap, '^');
        for (int i = 0; i < keyChars.length; i++)
        {
            String keys;
            if ((keys = map[i]) != null)
            {
                keyChars[i] = new char[keys.length()];
                for (int j = 0; j < keys.length(); j++)
                {
                    keyChars[i][j] = keys.charAt(j);
                }
            } else
            {
                keyChars[i] = new char[0];
            }
        }

        initBuffers(keyChars, 60);
        textMode = false;
        cycleIndex = 0;
        text = null;
    }

    /**
     * Flushes input queue. Synchronized input queue flush.
     */
    public synchronized void flushQueue()
    {
        // Moving the read index onto the write index discards every unread entry without clearing
        // the arrays.
        readPos = writePos;
        hasPending = false;
    }

    private void initBuffers(char[][] keyChars, int queueLength)
    {
        this.keyChars = keyChars;
        writePos = 0;
        readPos = 0;
        queueModes = new byte[queueLength];
        queueChars = new char[queueLength];
        hasPending = false;
    }

    /**
     * Gets the next character.
     * 
     * @return the next character
     */
    public synchronized char nextChar()
    {
        // '\b' signals an empty queue; key lookups that yield '\b' are dropped, so that value is
        // never queued.
        if (!hasPending)
        {
            return '\b';
        }
        lastMode = queueModes[readPos];
        lastChar = queueChars[readPos];
        dequeue();
        return lastChar;
    }

    /**
     * Key was pressed.
     * 
     * @param keyCode
     *            the numeric code of the key
     */
    public synchronized void keyPressed(int keyCode)
    {
        if (!enabled)
        {
            return;
        }
        if (textMode)
        {
            handleTextKey(keyCode);
            return;
        }

        int digit;
        char ch;
        if ((digit = keyToDigit(keyCode)) != -1)
        {
            // keyToDigit numbers '*' and '#' as 10 and 11, so this string maps them back to
            // themselves, e.g. charAt(11) is '#'.
            ch = "0123456789*#".charAt(digit);
        } else
        {
            if ((ch = Mid.charForKey(keyCode)) == '\b')
            {
                return;
            }
        }
        enqueue((byte) 0, ch);
    }

    /**
     * Key was released.
     * 
     * @param keyCode
     *            the numeric code of the key
     */
    public synchronized void keyReleased(int keyCode)
    {
        // Releases are dropped when releaseEnabled is false or text mode is on.
        if (!releaseEnabled | textMode)
        {
            return;
        }

        int digit;
        char ch;
        if ((digit = keyToDigit(keyCode)) != -1)
        {
            ch = "0123456789*#".charAt(digit);
        } else
        {
            if ((ch = Mid.charForKey(keyCode)) == '\b')
            {
                return;
            }
        }
        enqueue((byte) 1, ch);
    }

    /**
     * '*' and '#' give indices 10 and 11, past the ten key arrays, so cycleKeyChars ignores them
     * in text mode.
     */
    private synchronized void handleTextKey(int keyCode)
    {
        int digit;
        if ((digit = keyToDigit(keyCode)) != -1)
        {
            cycleKeyChars(digit);
        } else
        {
            char ch;
            if ((ch = Mid.charForKey(keyCode)) == '\b')
            {
                return;
            }
            enqueue((byte) 0, ch);
        }
    }

    private static int keyToDigit(int key)
    {
        switch (key)
        {
            case '0':
                return 0;
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            case '8':
                return 8;
            case '9':
                return 9;
            case '*':
                return 10;
            case '#':
                return 11;
        }
        return -1;
    }

    /**
     * Example with "abc" on digit 2: a press appends 'a'; pressing 2 again within 1000 ms removes
     * it and appends 'b', then 'c', and (2 + 1) % 3 = 0 wraps back to 'a'. Another digit, a pause
     * of 1000 ms or more, or a one-character key starts a new character.
     */
    private void cycleKeyChars(int index)
    {
        long currentTime = System.currentTimeMillis();
        if ((index < 0) || (index >= keyChars.length) || (keyChars[index].length <= 0))
        {
            return;
        }

        if ((index == lastKeyIndex) && (lastPressTime + 1000L > currentTime) && (keyChars[index].length > 1))
        {
            deleteLastChar();
            cycleIndex = ((cycleIndex + 1) % keyChars[index].length);
        } else
        {
            cycleIndex = 0;
            // At the limit the last allowed character is replaced, e.g. with maxLength 8 and eight
            // characters index 7 is removed first.
            if (text.length() >= maxLength)
            {
                text.deleteCharAt(maxLength - 1);
            }
        }
        text.append(keyChars[index][cycleIndex]);

        // Recorded after every accepted press, so the one-second window counts from the latest
        // press.
        lastPressTime = currentTime;
        lastKeyIndex = index;
    }

    private void deleteLastChar()
    {
        if (text.length() > 0)
        {
            text.deleteCharAt(text.length() - 1);
        }
    }

    private void enqueue(byte mode, char c)
    {
        queueModes[writePos] = mode;
        queueChars[writePos] = c;
        writePos = ((short) (writePos + 1));
        if (writePos == queueChars.length)
        {
            writePos = 0;
        }
        hasPending = true;
    }

    private void dequeue()
    {
        readPos = ((short) (readPos + 1));
        if (readPos == queueChars.length)
        {
            readPos = 0;
        }
        // The queue is empty exactly when reading catches up with writing.
        hasPending = (readPos != writePos);
    }

    /**
     * Turns text entry on or off.
     * 
     * @param textMode
     *            whether keys type text
     * @param maxLength
     *            the max text length
     */
    public void setTextMode(boolean textMode, int maxLength)
    {
        this.textMode = textMode;
        this.maxLength = maxLength;
        // Turning text mode on always starts an empty buffer; turning it off keeps the old one in
        // text.
        if (this.textMode)
        {
            text = new StringBuffer();
        }
    }
}

/*
 * Tests the multi-tap keypad input, whose key table separates keys with ^. In text mode, repeated
 * presses of one key cycle its letters, and a pause or another key starts a new letter. Outside
 * text mode each press and release is queued as a character together with its mode.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MultiTapInputTest {
    private final MultiTapInput keys = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

    @Test
    public void aKeyPressedAgainSoonCyclesItsLettersAndAnotherKeyStartsANewOne() throws Exception {
        keys.setTextMode(true, 3);
        keys.keyPressed('2');
        keys.keyPressed('2');
        keys.keyPressed('3');
        assertEquals("BD", keys.text.toString());
        // Waiting more than a second ends the cycle, so the next 3 adds a letter instead of
        // changing one.
        Thread.sleep(1100);
        keys.keyPressed('3');
        assertEquals("BDD", keys.text.toString());
        // past the longest text the last letter is replaced
        keys.keyPressed('9');
        assertEquals("BDW", keys.text.toString());
        assertFalse("typing queues no key events", keys.hasPending);
    }

    @Test
    public void outsideTextModeKeysAreQueuedAsPressAndRelease() {
        keys.keyPressed('5');
        keys.keyReleased('5');
        assertEquals('5', keys.nextChar());
        assertEquals(0, keys.lastMode);
        assertEquals('5', keys.nextChar());
        assertEquals(1, keys.lastMode);
        assertFalse(keys.hasPending);
        keys.keyPressed('#');
        keys.flushQueue();
        assertEquals('\b', keys.nextChar());
    }
}

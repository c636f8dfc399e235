/*
 * Loads a glyph table and a PNG strip of glyphs from bytes, then draws text by cutting each
 * character's column out of the strip. Character widths come from the table; wrapLines splits text
 * into (start, end) ranges, and drawLines places those ranges by the anchor bits, with the
 * drawText overloads routing single lines, wrapped boxes or given line ranges through it. setText
 * keeps one wrapped text and its box; drawTyped then reveals it at one character per TYPING_MS
 * since startTyping, and skipTyping moves that start back so all of it shows.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font drawn from one PNG of glyphs (.nfont).
 * Data: byte line height, byte line gap, short glyph count, each: char, short x in the PNG, byte width;
 * then the PNG (int length, bytes). Texts are placed by the MIDP anchor bits.
 */
public final class BitmapFont {
    private static final int TYPING_MS = 40;
    public int lineHeight, lineGap;
    /**
     * Maps the low byte of a character to its glyph slot; 0 means no glyph, and slot 0 of glyphX
     * and glyphWidth stays 0, so such characters take no width.
     */
    private short[] glyphIndex = new short[256];
    private short[] glyphX;
    private byte[] glyphWidth;
    private Image image;
    private char[] typedText;
    private short[][] typedLines;
    private int typedX, typedY, typedWidth, typedHeight, typedAnchor;
    private long typingStart;

    public static BitmapFont load(byte[] data) {
        BitmapFont font = new BitmapFont();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            font.lineHeight = in.readByte();
            font.lineGap = in.readByte();
            int count = in.readShort();
            // Slots run from 1 to count, leaving slot 0 as the empty "no glyph" entry.
            font.glyphX = new short[count + 1];
            font.glyphWidth = new byte[count + 1];
            for (int i = 1; i <= count; i++) {
                // Only the low byte of the char is kept, so two chars sharing a low byte map to
                // whichever was read later.
                font.glyphIndex[in.readChar() & 0xff] = (short) i;
                font.glyphX[i] = in.readShort();
                font.glyphWidth[i] = in.readByte();
            }
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            font.image = Image.createImage(png, 0, png.length);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return font;
    }

    private int charWidth(char c) {
        // Characters at 256 and above take no width; an unmapped one below 256 reads slot 0, which
        // is also 0.
        return c < 256 ? glyphWidth[glyphIndex[c]] : 0;
    }

    private int width(char[] text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += charWidth(text[i]);
        }
        return w;
    }

    public final int stringWidth(char[] text) {
        return width(text, 0, text.length);
    }

    // Lines of text (start, end) that fit width, broken at spaces and at '\n'.
    public final short[][] wrapLines(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int lastSpace = -1;
        int lineWidth = 0;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '\n') {
                lines.addElement(new short[]{(short) start, (short) i});
                start = i + 1;
                lastSpace = -1;
                lineWidth = 0;
                continue;
            }
            if (text[i] == ' ') {
                lastSpace = i;
            }
            lineWidth += charWidth(text[i]);
            // The i > start test keeps at least one character on each line, so a glyph wider than
            // width still goes out on a line of its own.
            if (lineWidth > width && i > start) {
                // Breaks at the line's last space when there is one, leaving the space out; else
                // cuts before the character that overflowed. With every glyph 6 px and width 20,
                // "ab cd" overflows at c (24): the line is (0, 2), the next starts at 3 with width
                // 6.
                int end = lastSpace > start ? lastSpace : i;
                lines.addElement(new short[]{(short) start, (short) end});
                start = lastSpace > start ? lastSpace + 1 : i;
                lastSpace = -1;
                // Recounts the carried-over characters, from the new start through the current
                // one.
                lineWidth = width(text, start, i + 1);
            }
        }
        // The last line is always added, so empty text or a trailing '\n' gives an empty (n, n)
        // line.
        lines.addElement(new short[]{(short) start, (short) text.length});
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    private void drawLine(Graphics g, char[] text, int start, int end, int x, int y) {
        for (int i = start; i < end; i++) {
            char c = text[i];
            if (c < 256 && glyphIndex[c] != 0) {
                int glyph = glyphIndex[c];
                // Anchor 20 is TOP | LEFT: each glyph's corner sits at (x, y) and it is the full
                // lineHeight tall.
                g.drawRegion(image, glyphX[glyph], 0, glyphWidth[glyph], lineHeight, Sprite.TRANS_NONE, x, y, 20);
            }
            x += charWidth(c);
        }
    }

    // Draws lines first to first + count - 1 of text, each placed across w, the block placed in h;
    // only the characters before limit are drawn.
    private void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int w, int h, int anchor, int first, int count, int limit) {
        // Clamps the range to the lines that exist; a huge count means all the rest.
        int last = first + count < lines.length ? first + count : lines.length;
        // The gap falls only between lines: 3 lines of height 10 with gap 2 span 34.
        int blockHeight = (last - first) * (lineHeight + lineGap) - lineGap;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - blockHeight) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - blockHeight;
        }
        for (int i = first; i < last; i++) {
            int start = lines[i][0];
            // limit counts characters from the start of the whole text, and it cuts only what is
            // drawn; the alignment below uses the full line width, so a line being typed does not
            // shift as it grows.
            int end = lines[i][1] < limit ? lines[i][1] : limit;
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX += (w - width(text, start, lines[i][1])) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lineX += w - width(text, start, lines[i][1]);
            }
            drawLine(g, text, start, end, lineX, y);
            y += lineHeight + lineGap;
        }
    }

    public final void drawText(Graphics g, char[] text, int x, int y, int anchor) {
        int w = stringWidth(text);
        // One line: x moves left by half or all of the width, y up by half or all of lineHeight.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        drawLine(g, text, 0, text.length, x, y);
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text.toCharArray(), x, y, anchor);
    }

    public final void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        // Integer.MAX_VALUE >> 1 stands for all lines while keeping first + count from
        // overflowing.
        drawLines(g, text, wrapLines(text, w), x, y, w, h, anchor, 0, Integer.MAX_VALUE >> 1, text.length);
    }

    public final void drawText(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        drawText(g, text.toCharArray(), x, y, w, h, anchor);
    }

    public final void drawText(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor, int firstLine, int count) {
        // With h 0, VCENTER centres the block on y and BOTTOM ends it at y.
        drawLines(g, text, lines, x, y, w, 0, anchor, firstLine, count, text.length);
    }

    // The typed text of the story banner: placed like drawText in the box, shown a character at a time.
    public final void setText(String text, int x, int y, int w, int h, int anchor) {
        typedText = text.toCharArray();
        typedLines = wrapLines(typedText, w);
        typedX = x;
        typedY = y;
        typedWidth = w;
        typedHeight = h;
        typedAnchor = anchor;
    }

    public final void startTyping(long time) {
        typingStart = time;
    }

    public final boolean drawTyped(Graphics g, long time) {
        if (typedText == null) {
            return false;
        }
        // The limit is elapsed time over TYPING_MS: after 200 ms the first 5 characters show.
        drawLines(g, typedText, typedLines, typedX, typedY, typedWidth, typedHeight, typedAnchor, 0, typedLines.length, (int) ((time - typingStart) / TYPING_MS));
        return true;
    }

    // True when the text was still being typed and is now shown whole.
    public final boolean skipTyping(long time) {
        // Nothing to skip when no text is set or every character is already due.
        if (typedText == null || (time - typingStart) / TYPING_MS >= typedText.length) {
            return false;
        }
        // Moves the start back by the whole text's worth of time, so the next drawTyped shows it
        // all.
        typingStart = time - (long) typedText.length * TYPING_MS;
        return true;
    }
}

package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one PNG and animations made of them (.aej).
 * Data: the PNG (int length, bytes); palettes (byte count, each: byte entries of index, red, green, blue);
 * frames (short count, each: x, y, width, height, draw offset x, draw offset y);
 * animations (short count, each: byte steps of frame and milliseconds).
 */
public final class SpriteSet {
    private byte[] png;
    private short[][][] palettes;
    private Image[] images;
    private Image image;
    private short[][] frames;
    private short[][] animFrames;
    private short[][] animTimes;

    public SpriteSet(byte[] data, int palette) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            png = new byte[in.readInt()];
            in.readFully(png);
            palettes = new short[in.readByte()][][];
            for (int p = 0; p < palettes.length; p++) {
                palettes[p] = new short[in.readByte()][4];
                for (int e = 0; e < palettes[p].length; e++) {
                    for (int k = 0; k < 4; k++) {
                        palettes[p][e][k] = (short) in.readUnsignedByte();
                    }
                }
            }
            frames = new short[in.readShort()][6];
            for (int f = 0; f < frames.length; f++) {
                for (int k = 0; k < 6; k++) {
                    frames[f][k] = in.readShort();
                }
            }
            animFrames = new short[in.readShort()][];
            animTimes = new short[animFrames.length][];
            for (int a = 0; a < animFrames.length; a++) {
                animFrames[a] = new short[in.readByte()];
                animTimes[a] = new short[animFrames[a].length];
                for (int i = 0; i < animFrames[a].length; i++) {
                    animFrames[a][i] = in.readShort();
                    animTimes[a][i] = in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        images = new Image[palettes.length + 1];
        setPalette(palette);
    }

    // -1: the picture's own colours; else the picture with palette n written over its PLTE chunk.
    public final void setPalette(int n) {
        if (images[n + 1] == null) {
            byte[] data = png;
            if (n >= 0) {
                data = new byte[png.length];
                System.arraycopy(png, 0, data, 0, png.length);
                GameCanvas.patchPalette(data, palettes[n]);
            }
            images[n + 1] = Image.createImage(data, 0, data.length);
        }
        image = images[n + 1];
    }

    // Flip 1 mirrors the frame around x.
    public final void drawFrame(Graphics g, int frame, int x, int y, byte flip) {
        short[] f = frames[frame];
        if (flip == 1) {
            g.drawRegion(image, f[0], f[1], f[2], f[3], Sprite.TRANS_MIRROR, x - f[4] - f[2], y + f[5], 20);
        } else {
            g.drawRegion(image, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x + f[4], y + f[5], 20);
        }
    }

    // Draws the frame of anim at time and returns it, or -1 once an animation that does not loop has ended.
    public final int animate(Graphics g, int anim, long time, int x, int y, byte flip, boolean loop) {
        short[] times = animTimes[anim];
        int total = 0;
        for (int i = 0; i < times.length; i++) {
            total += times[i];
        }
        if (loop) {
            time %= total;
        } else if (time >= total) {
            return -1;
        }
        int step = 0;
        while (time >= times[step]) {
            time -= times[step];
            step++;
        }
        drawFrame(g, animFrames[anim][step], x, y, flip);
        return animFrames[anim][step];
    }

    public final int animate(Graphics g, int anim, long time, int x, int y, boolean loop) {
        return animate(g, anim, time, x, y, (byte) 0, loop);
    }

    public final int frameIndex(int n, int anim) {
        return animFrames[anim][n];
    }

    public final int frameWidth(int frame) {
        return frames[frame][2];
    }

    public final int frameHeight(int frame) {
        return frames[frame][3];
    }
}

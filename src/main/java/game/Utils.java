package game;

import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Utils {
    private static final Random random = new Random();

    // the colour of the trigger light, kept by setRgb
    public static int rgb;

    public static void gc() {
        System.gc();
    }

    // A random number from min to max, both included.
    public static int random(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static int lerp(int from, int to, long elapsed, long duration) {
        return (int) (from + (to - from) * elapsed / duration);
    }

    // Edges that meet count: the callers keep 2 px off a box to stay clear of it.
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    public static Image createFade(int width, int height, int alpha, int rgb) {
        int[] pixels = new int[width * height];
        int color = (alpha << 24) | (rgb & 0xffffff);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = color;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    // The colour reached becomes the start and the start the next target: it goes back and forth.
    public static void approach(int[] current, int[] target) {
        for (int i = 0; i < current.length; i++) {
            int reached = target[i];
            target[i] = current[i];
            current[i] = reached;
        }
    }

    public static void setRgb(int r, int g, int b) {
        rgb = (r << 16) | (g << 8) | b;
    }
}

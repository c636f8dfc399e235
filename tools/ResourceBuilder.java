/*
 * Builds every game resource in memory from DATA_DIR's text specs and packs them into numbered
 * files in OUTPUT_DIR. Main copies two data files as they are, and draws plain-colour PNGs, sprite
 * sets, two bitmap fonts, tile strips with walkable flags and level maps with their object lists.
 * It also adds two silent MIDI tracks. Each builder puts named byte arrays into the shared
 * resources map, and pack must run last because it writes whatever the map holds then. Spec files
 * go through lines, which strips '#' comments and blank lines, so all parsers split on whitespace.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build tool: makes the game's resources from src/main/data and packs them into resource.1, resource.2 ...
 * (the format ResourceTable reads). Usage: java tools/ResourceBuilder.java DATA_DIR OUTPUT_DIR
 *
 * Placeholder art is plain colour; the formats are those of SpriteSet (.aej), BitmapFont (.nfont),
 * LevelMap (.map, .map.items) and TileSheet (.nfo).
 */
public class ResourceBuilder {
    /**
     * A LinkedHashMap, so the order in which builders add resources is the order pack writes them
     * and splits them across files; putting a name again replaces its bytes but keeps its first
     * position.
     */
    static final Map<String, byte[]> resources = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        File data = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        for (String text : new String[]{"lang.dat", "highscores.dat"}) {
            resources.put(text, Files.readAllBytes(new File(data, text).toPath()));
        }
        // Each pictures.txt line is "name width height rrggbb".
        for (String line : lines(new File(data, "pictures.txt"))) {
            String[] f = line.split("\\s+");
            resources.put(f[0], png(plain(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3])));
        }
        sprites(lines(new File(data, "sprites.txt")));
        resources.put("gamefont.nfont", font(new Font(Font.DIALOG, Font.BOLD, 11), 0xffffff, 0));
        resources.put("smallfont.nfont", font(new Font(Font.DIALOG, Font.PLAIN, 10), 0xe0e0e0, 1));
        resources.put("menu.mid", silentMidi());
        resources.put("game.mid", silentMidi());
        tilesets(lines(new File(data, "tilesets.txt")));
        // Levels are read as level0.txt, level1.txt and so on, stopping at the first missing
        // number, so a gap hides every later level.
        for (int level = 0; new File(data, "level" + level + ".txt").exists(); level++) {
            level(lines(new File(data, "level" + level + ".txt")), "level" + level + ".map");
        }
        pack(out);
    }

    static List<String> lines(File file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // Everything from the first '#' on is dropped, so no field value can contain '#'.
            line = line.replaceAll("#.*$", "").trim();
            if (!line.isEmpty()) {
                result.add(line);
            }
        }
        return result;
    }

    static BufferedImage plain(int w, int h, String rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(rgb, 16)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** Sprite sets: see the head of sprites.txt. */
    static void sprites(List<String> spec) throws IOException {
        String name = null;
        List<Integer> colors = new ArrayList<>();
        List<int[][]> palettes = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        // The sentinel line makes the loop's "sheet" case flush the last real sheet; the name
        // "end" it then sets is never written. The caller's list gains this line.
        spec.add("sheet end");
        for (String line : spec) {
            String[] f = line.split("\\s+");
            switch (f[0]) {
                case "sheet":
                    if (name != null) {
                        // spriteSet turns the lists into bytes before they are cleared below, so
                        // clearing does not touch the written sheet.
                        resources.put(name, spriteSet(colors, palettes, frames, anims));
                    }
                    name = f[1];
                    colors.clear();
                    palettes.clear();
                    frames.clear();
                    anims.clear();
                    break;
                case "color":
                    for (int i = 1; i < f.length; i++) {
                        colors.add(Integer.parseInt(f[i], 16));
                    }
                    break;
                case "palette":
                    // Each entry is "index:rrggbb" and becomes {index, red, green, blue}, written
                    // later as four bytes.
                    int[][] palette = new int[f.length - 1][];
                    for (int i = 1; i < f.length; i++) {
                        String[] entry = f[i].split(":");
                        int rgb = Integer.parseInt(entry[1], 16);
                        palette[i - 1] = new int[]{Integer.parseInt(entry[0]), rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff};
                    }
                    palettes.add(palette);
                    break;
                case "frame":
                    // "frame w h a b colour [count]" adds count identical frames (1 by default),
                    // filled later with palette index colour; a and b are written as they are.
                    int count = f.length > 6 ? Integer.parseInt(f[6]) : 1;
                    for (int i = 0; i < count; i++) {
                        frames.add(new int[]{Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5])});
                    }
                    break;
                case "anim":
                    // Each "x:y" step is stored as two flat ints, so a 3-step anim is an array of
                    // 6.
                    int[] anim = new int[(f.length - 1) * 2];
                    for (int i = 1; i < f.length; i++) {
                        String[] step = f[i].split(":");
                        anim[(i - 1) * 2] = Integer.parseInt(step[0]);
                        anim[(i - 1) * 2 + 1] = Integer.parseInt(step[1]);
                    }
                    anims.add(anim);
                    break;
                case "anims":
                    // "anims n steps v" adds n anims whose pairs pair each new anim's own index
                    // with v. Example: with 2 anims already, "anims 2 3 4" adds [2,4,2,4,2,4] as
                    // index 2 and [3,4,3,4,3,4] as index 3.
                    for (int n = Integer.parseInt(f[1]); n > 0; n--) {
                        int steps = Integer.parseInt(f[2]);
                        int[] repeated = new int[steps * 2];
                        for (int i = 0; i < steps; i++) {
                            repeated[i * 2] = anims.size();
                            repeated[i * 2 + 1] = Integer.parseInt(f[3]);
                        }
                        anims.add(repeated);
                    }
                    break;
                default:
                    throw new IOException("sprites.txt: " + line);
            }
        }
    }

    static byte[] spriteSet(List<Integer> colors, List<int[][]> palettes, List<int[]> frames, List<int[]> anims) throws IOException {
        // All frames sit left to right in one strip whose width is the sum of their widths and
        // whose height is the tallest. Example: frames 16x16 and 8x20 give a 24x20 image with the
        // second at x 16. Height starts at 1 and width is raised to 1 so an empty sheet still
        // makes an image.
        int width = 0;
        int height = 1;
        for (int[] frame : frames) {
            width += frame[0];
            height = Math.max(height, frame[1]);
        }
        byte[] r = new byte[colors.size()];
        byte[] g = new byte[colors.size()];
        byte[] b = new byte[colors.size()];
        for (int i = 0; i < colors.size(); i++) {
            r[i] = (byte) (colors.get(i) >> 16);
            g[i] = (byte) (colors.get(i) >> 8);
            b[i] = (byte) (int) colors.get(i);
        }
        BufferedImage image = new BufferedImage(Math.max(width, 1), height, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, colors.size(), r, g, b));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ByteArrayOutputStream frameBytes = new ByteArrayOutputStream();
        DataOutputStream frameOut = new DataOutputStream(frameBytes);
        int x = 0;
        for (int[] frame : frames) {
            for (int fy = 0; fy < frame[1]; fy++) {
                for (int fx = 0; fx < frame[0]; fx++) {
                    image.getRaster().setSample(x + fx, fy, 0, frame[4]);
                }
            }
            // Each frame record is six shorts: strip x, y 0, width, height and the frame's two
            // extra values.
            for (int v : new int[]{x, 0, frame[0], frame[1], frame[2], frame[3]}) {
                frameOut.writeShort(v);
            }
            x += frame[0];
        }
        byte[] picture = png(image);
        // Layout: PNG length and bytes, palettes as count byte plus four bytes per entry, frame
        // count and records, then anims as step-count byte and shorts.
        out.writeInt(picture.length);
        out.write(picture);
        out.writeByte(palettes.size());
        for (int[][] palette : palettes) {
            out.writeByte(palette.length);
            for (int[] entry : palette) {
                for (int v : entry) {
                    out.writeByte(v);
                }
            }
        }
        out.writeShort(frames.size());
        out.write(frameBytes.toByteArray());
        out.writeShort(anims.size());
        for (int[] anim : anims) {
            out.writeByte(anim.length / 2);
            for (int v : anim) {
                out.writeShort(v);
            }
        }
        return bytes.toByteArray();
    }

    /** A font of the printable Latin-1 characters, white on transparent, one glyph after another. */
    static byte[] font(Font awtFont, int rgb, int lineGap) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(awtFont);
        StringBuilder chars = new StringBuilder();
        // Codes 32 to 126 and 160 to 255, skipping DEL and the C1 controls: 95 + 96 = 191 glyphs.
        for (char c = 32; c < 256; c++) {
            if (c < 127 || c >= 160) {
                chars.append(c);
            }
        }
        int width = 0;
        for (int i = 0; i < chars.length(); i++) {
            width += metrics.charWidth(chars.charAt(i));
        }
        // Ascent plus descent gives each glyph's full cell height, and the strip is as wide as all
        // advance widths together.
        int height = metrics.getAscent() + metrics.getDescent();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Without antialiasing each pixel is fully the colour or left transparent.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(awtFont);
        g.setColor(new Color(rgb));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: height and line gap bytes, glyph count short; then per glyph its char, strip x
        // and width, which follow the drawing position, so lookups match the picture.
        out.writeByte(height);
        out.writeByte(lineGap);
        out.writeShort(chars.length());
        int x = 0;
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            // Glyphs are drawn on the baseline at y = ascent, so descenders fit in the cell.
            g.drawString(String.valueOf(c), x, metrics.getAscent());
            out.writeChar(c);
            out.writeShort(x);
            out.writeByte(metrics.charWidth(c));
            x += metrics.charWidth(c);
        }
        g.dispose();
        byte[] picture = png(image);
        out.writeInt(picture.length);
        out.write(picture);
        return bytes.toByteArray();
    }

    /** A MIDI file of one track with a tempo and 30 seconds of silence (longer than the menu's 23 s replay). */
    static byte[] silentMidi() {
        return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 12,
                0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20,
                (byte) 0xad, 0, (byte) 0xff, 0x2f, 0};
    }

    /** tilesets.txt: per tileset "tileset N" and one line per 24 x 24 tile: colour and walkable (1) or not. */
    static void tilesets(List<String> spec) throws IOException {
        List<String[]> tiles = new ArrayList<>();
        spec.add("tileset end");
        String id = null;
        for (String line : spec) {
            String[] f = line.split("\\s+");
            if (f[0].equals("tileset")) {
                if (id != null) {
                    // One row of 24x24 tiles in file order, tile i at x 24*i; walkable holds one
                    // byte per tile in the same order.
                    BufferedImage image = new BufferedImage(24 * tiles.size(), 24, BufferedImage.TYPE_INT_RGB);
                    byte[] walkable = new byte[tiles.size()];
                    Graphics2D g = image.createGraphics();
                    for (int i = 0; i < tiles.size(); i++) {
                        g.setColor(new Color(Integer.parseInt(tiles.get(i)[0], 16)));
                        g.fillRect(24 * i, 0, 24, 24);
                        walkable[i] = Byte.parseByte(tiles.get(i)[1]);
                    }
                    g.dispose();
                    // The tileset id from "tileset N" names both files, tilesetN.png and
                    // graphicSetN.nfo.
                    resources.put("tileset" + id + ".png", png(image));
                    resources.put("graphicSet" + id + ".nfo", walkable);
                }
                id = f[1];
                tiles.clear();
            } else {
                tiles.add(f);
            }
        }
    }

    /**
     * levelN.txt: "tilesets A B" (the two layers), "layer" followed by rows of tile characters
     * ('.' empty, '0'..'9' and 'a'.. the tile number from 1), once per layer, then "objects" and one object a line:
     * its kind byte, the fields Enemy reads for it, then the tile column and row it stands in.
     */
    static void level(List<String> spec, String name) throws IOException {
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(map);
        List<List<String>> layers = new ArrayList<>();
        List<String[]> objects = new ArrayList<>();
        String[] tilesets = null;
        String section = "";
        for (String line : spec) {
            String[] f = line.split("\\s+");
            if (f[0].equals("tilesets")) {
                tilesets = f;
            } else if (f[0].equals("layer")) {
                section = "layer";
                layers.add(new ArrayList<>());
            } else if (f[0].equals("objects")) {
                section = "objects";
            } else if (section.equals("layer")) {
                // Lines under "layer" are tile rows; any other line outside a layer, including one
                // before the first section, is read as an object.
                layers.get(layers.size() - 1).add(line);
            } else {
                objects.add(f);
            }
        }
        // Both layers are taken to have the first layer's size; rows are written char by char, so
        // every row of both layers needs exactly this many characters.
        int columns = layers.get(0).get(0).length();
        int rows = layers.get(0).size();
        out.writeByte(24);
        out.writeByte(24);
        out.writeShort(columns);
        out.writeShort(rows);
        for (int layer = 0; layer < 2; layer++) {
            out.writeByte(Integer.parseInt(tilesets[layer + 1]));
            for (String row : layers.get(layer)) {
                for (char c : row.toCharArray()) {
                    // Base-36 digit plus one: '.' is 0, '0' is 1, '9' is 10, 'a' is 11.
                    out.writeByte(c == '.' ? 0 : Character.digit(c, 36) + 1);
                }
            }
        }
        resources.put(name, map.toByteArray());
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        out = new DataOutputStream(items);
        out.writeShort(objects.size());
        for (String[] f : objects) {
            int kind = Integer.parseInt(f[0]);
            // x at the tile's middle; things stand on the tile's bottom, so that their box ends there; monsters, the spawn
            // point and the checkpoint (trigger 0 and 2) 2 px above it, where the player's feet stop in that tile
            boolean coversTile = kind != 0 && (kind != 3 || (Integer.parseInt(f[1]) != 0 && Integer.parseInt(f[1]) != 2));
            int x = Integer.parseInt(f[f.length - 2]) * 24 + 12;
            int y = Integer.parseInt(f[f.length - 1]) * 24 + (coversTile ? 24 : 22);
            out.writeByte(kind);
            // A kind-0 line needs nine fields, the kind, six values and column and row, and gets a
            // trailing zero byte after its position.
            if (kind == 0) {
                // type, a byte Enemy skips, the item it drops, radius, side, health, wait seconds
                out.writeByte(Integer.parseInt(f[1]));
                out.writeByte(0);
                out.writeByte(Integer.parseInt(f[2]));
                out.writeByte(Integer.parseInt(f[3]));
                out.writeByte(Integer.parseInt(f[4]));
                out.writeInt(Integer.parseInt(f[5]));
                out.writeByte(Integer.parseInt(f[6]));
            } else {
                // Other kinds write every field between the kind and the position as one byte
                // each.
                for (int i = 1; i < f.length - 2; i++) {
                    out.writeByte(Integer.parseInt(f[i]));
                }
            }
            out.writeInt(x);
            out.writeInt(y);
            if (kind == 0) {
                out.writeByte(0);
            }
        }
        resources.put(name + ".items", items.toByteArray());
    }

    /** resource.N: an index of (name, offset, length) ended by *EOF*, then the data; at most 64 KiB a file. */
    static void pack(File out) throws IOException {
        List<String> names = new ArrayList<>(resources.keySet());
        int file = 1;
        int start = 0;
        while (start < names.size()) {
            int end = start;
            // The header size starts at the "*EOF*" terminator's writeUTF cost of 2 + 5 bytes;
            // each entry adds 2 + name length for its UTF name plus 2 + 2 for offset and length.
            int header = 2 + 5;
            int size = 0;
            // Resources are added in order while header plus data stays below 64 KiB, so every
            // offset and length fits the 16-bit writeChar fields. Name length counts chars, which
            // equals writeUTF's bytes for ASCII names.
            while (end < names.size() && header + size + 6 + names.get(end).length() + resources.get(names.get(end)).length < 0x10000) {
                header += 6 + names.get(end).length();
                size += resources.get(names.get(end)).length;
                end++;
            }
            if (end == start) {
                // A single resource that cannot fit an empty file stops the build.
                throw new IOException(names.get(start) + " is larger than 64 KiB");
            }
            DataOutputStream pack = new DataOutputStream(new FileOutputStream(new File(out, "resource." + file)));
            // Offsets count from the start of the file, so the first resource begins right after
            // the whole index.
            int offset = header;
            for (int i = start; i < end; i++) {
                pack.writeUTF(names.get(i));
                pack.writeChar(offset);
                pack.writeChar(resources.get(names.get(i)).length);
                offset += resources.get(names.get(i)).length;
            }
            pack.writeUTF("*EOF*");
            for (int i = start; i < end; i++) {
                pack.write(resources.get(names.get(i)));
            }
            pack.close();
            start = end;
            file++;
        }
        // Removes any existing file numbered one past the last one written.
        new File(out, "resource." + file).delete();
    }
}

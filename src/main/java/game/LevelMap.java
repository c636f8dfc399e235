/*
 * Reads a level from resources fetched through ResourceTable. load builds the two tile layers, and
 * loadItems builds the level's objects, each made by the Enemy reader that its type byte picks. On
 * an IOException, both print it and return what was read so far.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A level's tile map (two layers) and its objects.
 * A cell holds the tile number + 1 in its low six bits (0 is empty) and the TileSheet flip in the top two.
 */
public final class LevelMap {
    public int columns, rows;
    public byte tileWidth, tileHeight;
    private byte[] tilesetIds = new byte[2];
    private byte[][] cells = new byte[2][];

    private static DataInputStream open(String name) {
        return new DataInputStream(new ByteArrayInputStream(ResourceTable.getInstance().getBytes(name)));
    }

    /**
     * The data is tile width and height as bytes, then columns and rows as shorts, then for each
     * layer a tileset id byte and columns * rows cell bytes; 30 x 20 tiles gives 600 bytes a
     * layer.
     */
    public static LevelMap load(String name) {
        LevelMap map = new LevelMap();
        try {
            DataInputStream in = open(name);
            map.tileWidth = in.readByte();
            map.tileHeight = in.readByte();
            map.columns = in.readShort();
            map.rows = in.readShort();
            for (int layer = 0; layer < 2; layer++) {
                map.tilesetIds[layer] = in.readByte();
                map.cells[layer] = new byte[map.columns * map.rows];
                in.readFully(map.cells[layer]);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }

    public static Enemy[] loadItems(String name) {
        // Reset before any reader runs, so the count starts from zero for each file read.
        Enemy.storyCount = 0;
        Enemy[] items = new Enemy[0];
        try {
            DataInputStream in = open(name);
            // A short count comes first; if reading stops partway, the later entries stay null.
            items = new Enemy[in.readShort()];
            for (int i = 0; i < items.length; i++) {
                // A type byte other than 0 to 5 leaves its entry null.
                switch (in.readByte()) {
                    case 0:
                        items[i] = Enemy.readEnemy(in);
                        break;
                    case 1:
                        items[i] = Enemy.readDoor(in);
                        break;
                    case 2:
                        items[i] = Enemy.readKey(in);
                        break;
                    case 3:
                        items[i] = Enemy.readTrigger(in);
                        break;
                    case 4:
                        items[i] = Enemy.readItem(in);
                        break;
                    case 5:
                        items[i] = Enemy.readProp(in);
                        break;
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return items;
    }

    public final int tilesetId(int layer) {
        return tilesetIds[layer];
    }

    public final byte getCell(int layer, int index) {
        // An index outside the layer reads as 0, an empty cell.
        if (index < 0 || index >= cells[layer].length) {
            return 0;
        }
        return cells[layer][index];
    }

    public static byte getTileIndex(byte cell) {
        return (byte) (cell & 0x3f);
    }

    /**
     * Take cell 0x85: the low six bits give 5, so tile 4. The shift of the signed byte gives -2,
     * and & 3 turns it into flag 2.
     */
    public static byte getTileFlags(byte cell) {
        return (byte) ((cell >> 6) & 3);
    }
}

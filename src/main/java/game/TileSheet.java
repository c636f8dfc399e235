/*
 * Draws single tiles from one image cut into a grid and keeps one byte of data per tile. The
 * constructor sizes the grid from the image, loadTiles fills the bytes from a resource in tile
 * order, and getTile reads them back. Drawing works by clipping to the tile's spot and offsetting
 * the whole sheet image.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * It manages a tile sheet.
 */
public final class TileSheet
{

    private int tileCount;
    private byte tileWidth, tileHeight, columns, rows;
    private byte[] tileIds;
    private Image sheetImage;

    public TileSheet(String path, byte tileWidth, byte tileHeight)
    {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        sheetImage = ResourceTable.getInstance().getImage(path);
        // Leftover edge pixels are not counted, e.g. a 100-pixel-wide sheet of 24-pixel tiles has
        // 4 columns.
        columns = (byte) (sheetImage.getWidth() / this.tileWidth);
        rows = (byte) (sheetImage.getHeight() / this.tileHeight);
        tileCount = columns * rows;
        tileIds = new byte[tileCount];
    }

    // Associate the data of tile to a id tile.
    private void setTile(int z, byte id)
    {
        // A negative id is reported but still stored; indices past the tile count are ignored.
        if (id < 0)
        {
            System.out.println("Información no válida");
        }
        if (z < tileIds.length)
        {
            tileIds[z] = id;
        }
    }

    public final byte getTile(int z)
    {
        // Out-of-range indices read as 0.
        return z < tileIds.length ? tileIds[z] : 0;
    }

    // Draw a tile in the graphics
    public final void draw(Graphics graphics, int x, int y, int id, byte flipped)
    {
        drawFlipped(graphics, x, y, id, flipped);
    }

    private final void drawFlipped(Graphics graphics, int x, int y, int id, byte flipped)
    {
        // Example: 8 columns, 24-pixel tiles, id 10 is row 1, column 2, so the sheet is drawn at x
        // - 48, y - 24 and the clip shows only that tile.
        int lineID = id / columns;
        int offsetX = x - (id % columns) * tileWidth;
        int offsetY = y - lineID * this.tileHeight;
        // Uses the absolute value: 1 mirrors top to bottom, 2 left to right, 3 draws nothing.
        switch (Math.abs(flipped))
        {
            case 0:
                graphics.setClip(x, y, tileWidth, this.tileHeight);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
                graphics.drawImage(sheetImage, offsetX, offsetY, 20);
                return;

            case 1:
                drawVerticalFlip(graphics, x, y, id);
                return;

            case 2:
                drawHorizontalFlip(graphics, x, y, id);
                return;

            case 3:
                return;

            default:
                System.out.println("Invalid flip info");
                return;
        }
    }

    private final void drawHorizontalFlip(Graphics graphics, int x, int y, int id)
    {
        int lineID = id / columns;
        int columnID = id % columns;
        int offsetY = y - lineID * tileHeight;

        // Draws one-pixel columns: tile column i appears at x + tileWidth - 1 - i, so with
        // 24-pixel tiles column 0 lands at x + 23.
        for (int i = 0; i < tileWidth; i++)
        {
            int offsetX = x - columnID * tileWidth + (tileWidth - 1 - (i << 1));
            graphics.setClip(x + (tileWidth - 1 - i), y, 1, tileHeight);
            graphics.drawImage(sheetImage, offsetX, offsetY, 20);
        }
    }

    private final void drawVerticalFlip(Graphics graphics, int x, int y, int id)
    {
        int lineID = id / columns;
        int offsetX = x - (id % columns) * tileWidth;
        // Same by rows: tile row i appears at y + tileHeight - 1 - i.
        for (int i = 0; i < tileHeight; i++)
        {
            int offsetY = y - lineID * tileHeight + (tileHeight - 1 - (i << 1));
            graphics.setClip(x, y + (tileHeight - 1 - i), tileWidth, 1);
            graphics.drawImage(sheetImage, offsetX, offsetY, 20);
        }
    }

    public static final void loadTiles(String path, TileSheet tileSheet)
    {
        try
        {
            ByteArrayInputStream byteArray = new ByteArrayInputStream(ResourceTable.getInstance().getBytes(path));
            DataInputStream in = new DataInputStream(byteArray);

            // Reads one byte per tile in index order; if the resource is short, the exception is
            // printed and later tiles keep their earlier values.
            for (int z = 0; z < tileSheet.tileCount; z++)
            {
                tileSheet.setTile(z, in.readByte());
            }

            in.close();
        } catch (Exception error)
        {
            error.printStackTrace();
        }
    }
}

package game;

import javax.microedition.lcdui.Graphics;

/**
 * Something of the level that is updated and drawn. Positions are fixed point (value << 10)
 * on the feet point: x at the middle, y at the bottom; the body and the box stand on that point.
 */
public abstract class Actor extends Node
{

    public int posX, posY;
    public byte width, height;
    public int boxWidth, boxHeight;
    public byte phase;
    public long stateStartTime;
    public byte renderMode;
    public int sprite;
    public boolean loop, animDone;
    public int frameResult;
    public int savedY;

    public final int getX()
    {
        return posX >> 10;
    }

    public final int getY()
    {
        return posY >> 10;
    }

    public final void setX(int x)
    {
        posX = x << 10;
    }

    public final void setY(int y)
    {
        posY = y << 10;
    }

    public final void setState(byte phase, long time)
    {
        this.phase = phase;
        stateStartTime = time;
    }

    public final void playAnim(byte mode, int sprite, boolean loop)
    {
        renderMode = mode;
        this.sprite = sprite;
        this.loop = loop;
        animDone = false;
    }

    // The box is the base of the body, where it stands and meets walls and others: the middle half
    // of its width, 4 px deep at the feet (as deep as its shadow and the footprint that wakes a monster).
    public final void refreshBounds()
    {
        boxWidth = width >> 1;
        boxHeight = 4;
    }

    // The body: the sprite's size standing on the feet point.
    public final int getLeft()
    {
        return getX() - (width >> 1);
    }

    public final int getTop()
    {
        return getY() - height;
    }

    public final int getRight()
    {
        return getLeft() + width;
    }

    public final int getBottom()
    {
        return getY();
    }

    // The box's corner.
    public final int hitX()
    {
        return getX() - (boxWidth >> 1);
    }

    public final int hitY()
    {
        return getY() - boxHeight;
    }

    // The edge of the box met first when moving in dir (0 up, 1 down, 2 left, 3 right) from x.
    public final int leadingX(int x, byte dir)
    {
        switch (dir)
        {
            case 2:
                return x - (boxWidth >> 1);
            case 3:
                return x + (boxWidth >> 1);
            default:
                return x;
        }
    }

    public final int leadingY(int y, byte dir)
    {
        switch (dir)
        {
            case 0:
                return y - boxHeight;
            default:
                return y;
        }
    }

    public final int getSortKey()
    {
        return getY();
    }

    public abstract void update(long now);

    public abstract void render(Graphics g, long now, int cameraX, int cameraY);
}

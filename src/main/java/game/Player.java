/*
 * Models the player on top of Actor: health, three weapon slots with owned flags and ammo, three
 * key flags, and a phase number that updateState advances. Positions are kept in fixed point
 * shifted left by 10 bits, while getX and getY work in pixels; the aim methods set a target about
 * three pixels ahead, and in the PLAYER_SHOTING phase updateState moves there only when
 * handleCollisions and tryAdjustToTile find nothing in the way. render sets animDone when a
 * one-shot animation ends, and updateState reads that flag to fire a shot or to go from hurt to
 * dead. update also checks visible objects for wake-ups and level triggers.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import z.playw.sh.Mid;

public final class Player extends Actor
{
    /**
     * Frame tables are indexed by facing, which clampToBounds shows as 0 up, 1 down, 2 left, 3
     * right; the left and right entries are equal because setFacing draws facing 3 mirrored.
     */
    public static final byte[] walkFrames =
    {
        2, 1, 0, 0
    };
    public static final byte[] standFrames =
    {
        4, 3, 5, 5
    };
    /**
     * Indexed first by weapon slot, then by facing.
     */
    public static final byte[][] shootFrames =
    {
        {
            16, 11, 22, 22
        }, {
            19, 14, 24, 24
        }, {
            18, 13, 23, 23
        }
    };
    public static final byte[] hurtFrames =
    {
        26, 27, 28, 28
    };
    private static final int TILE_HEIGHT = 24;
    private static final int TILE_WIDTH = 24;
    public static final byte PLAYER_ON = 0;
    public static final byte PLAYER_SHOTING = 1;
    public static final byte PLAYER_SHOT = 2;
    public static final byte PLAYER_MISSING = 3;
    public static final byte PLAYER_COMING = 4;
    public static final byte PLAYER_HURT = 5;
    public static final byte PLAYER_DEAD = 6;
    private static final byte WALK_RIGHT = 3;
    public static final byte POSE_STAND = 0;
    public static final byte POSE_HURT = 1;
    /**
     * 0 draws the sprite and 1 hides it, which makes the player blink.
     */
    private int blinkPhase;
    public boolean blinking;
    private long blinkStart;
    /**
     * Fixed-point point set by interact above or below a door; moveToFallTarget turns it back into
     * pixels.
     */
    private int fallY;
    private int fallX;
    /**
     * Fixed-point movement target written by the aim methods and cleared to the current spot by
     * setPosition.
     */
    private int aimX;
    private int aimY;
    /**
     * Ammo added per pickup for each slot: slot 1 gains 20 and slot 2 gains 50.
     */
    public static final byte[] bonusAmounts =
    {
        0, 20, 50
    };
    private int[] ammo;
    public byte activeSlot;

    /**
     * Slot 0 starts with 999 and fireShot never decrements it.
     */
    public static final int[] startAmmo =
    {
        999, 0, 0
    };
    private boolean[] slotOwned;
    private boolean[] keysHeld;

    public byte facing;
    private byte flipped;

    public byte health;

    public Player()
    {
        reset();
    }

    public void moveToFallTarget()
    {
        // Shifting right by 10 converts fixed point to pixels, e.g. 51200 >> 10 = 50.
        setX(fallX >> 10);
        setY(fallY >> 10);
    }

    /**
     * Sets a 9-by-24 hit size (24 - 15 = 9), full health and the level's start facing. initArrays
     * must come first because resetOwned and clearKeys write into the arrays it creates.
     */
    private void reset()
    {
        super.width = (byte) (TILE_WIDTH - 15);
        super.height = TILE_HEIGHT;
        health = 100;
        blinking = false;
        activeSlot = 0;
        facing = GameCanvas.levelStartDirections[GameCanvas.levelIndex];

        initArrays();
        resetOwned();
        refreshBounds();
        clearKeys();
        stand();
    }

    /**
     * Unlike reset, keeps weapons, ammo and keys.
     */
    public void respawn(int x, int y)
    {
        health = 100;
        blinking = false;

        setX(x);
        setY(y);
        stand();
    }

    private void clearKeys()
    {
        for (int i = 0; i < 3; i++)
        {
            keysHeld[ i] = false;
        }
    }

    private void addKey(byte slot)
    {
        keysHeld[ slot] = true;
    }

    private void removeKey(byte slot)
    {
        keysHeld[ slot] = false;
    }

    public boolean hasAnyKey()
    {
        return keysHeld[0] || keysHeld[1] || keysHeld[2];
    }

    public boolean hasKey(byte slot)
    {
        return keysHeld[ slot];
    }

    private void initArrays()
    {
        // Arrays are created once and reused; only ammo is refilled here.
        if (ammo == null)
        {
            ammo = new int[3];
        }
        if (slotOwned == null)
        {
            slotOwned = new boolean[3];
        }
        if (keysHeld == null)
        {
            keysHeld = new boolean[3];
        }
        for (int i = 0; i < 3; i++)
        {
            ammo[i] = startAmmo[i];
        }
    }

    public void stand()
    {
        setState(PLAYER_ON, MapRenderer.getFrameTime());
        playAnim(POSE_STAND, standFrames[facing], true);
    }
    

    public void setFacing(byte facing)
    {
        this.facing = facing;
        switch (this.facing)
        {
            case WALK_RIGHT:
                flipped = 1;
                break;
            default:
                flipped = 0;
        }
    }

    /**
     * With cheat 1 found, health is untouched and the player just stands. Otherwise the sum is
     * capped at 100; reaching 0 starts the hurt animation once and returns without standing, so a
     * hurt or dead player stays in that phase.
     */
    public void addHealth(byte amount)
    {
        if (!GameCanvas.cheatFound[1])
        {
            health += amount;
            if (health > 100)
            {
                health = 100;
            }
            if (health <= 0)
            {
                health = 0;
                if ((phase != PLAYER_HURT) && (phase != PLAYER_DEAD))
                {
                    setState(PLAYER_HURT, MapRenderer.getFrameTime());
                    playAnim(POSE_STAND, hurtFrames[facing], false);
                }
                return;
            }
            GameCanvas.setActionEnabled((byte) 0, true);
        }
        stand();
    }

    public int getAmmo()
    {
        return ammo[activeSlot];
    }

    // Find next functional slot
    private void nextSlot()
    {
        // Steps round the slots until an owned one, e.g. owning 0 and 2 with 0 active tries 1,
        // then stops at 2. The loop ends only if some slot is owned, which reset gives slot 0.
        do
        {
            activeSlot = (byte) ((activeSlot + 1) % 3);
        } while (!slotOwned[activeSlot]);
    }

    private void fillSlot(byte slot)
    {
        slotOwned[slot] = true;
        ammo[slot] += bonusAmounts[slot];
        // Picking a weapon up also selects it.
        activeSlot = slot;
    }

    public void setPosition(int mapX, int mapY)
    {
        // Map pixels become fixed point, e.g. 50 becomes 51200; the aim target is set to the same
        // spot so no old move is pending.
        super.posX = mapX << 10;
        super.posY = mapY << 10;
        aimX = super.posX;
        aimY = super.posY;
    }

    private void resetOwned()
    {
        for (int i = 0; i < 3; i++)
        {
            switch (i)
            {
                case 0:
                    slotOwned[i] = true;
                    break;
                default:
                    slotOwned[i] = false;
            }
        }
    }

    /**
     * Writes ownership then ammo per slot; loadState reads in the same order. An exception is
     * printed and the remaining slots are skipped.
     */
    public void saveState(DataOutputStream dos)
    {
        try
        {
            for (int i = 0; i < slotOwned.length; i++)
            {
                dos.writeBoolean(slotOwned[i]);
                dos.writeInt(ammo[i]);
            }
        } catch (Exception error)
        {
            error.printStackTrace();
        }
    }

    public void loadState(DataInputStream dataInputStream)
    {
        try
        {
            for (int i = 0; i < slotOwned.length; i++)
            {
                slotOwned[i] = dataInputStream.readBoolean();
                ammo[i] = dataInputStream.readInt();
            }
        } catch (Exception error)
        {
            error.printStackTrace();
        }
    }

    public int getWidth()
    {
        return super.width;
    }

    public int getHeight()
    {
        return super.height;
    }

    public void update(long currentTime)
    {
        clampToBounds();
        updateState(currentTime);
        if (GameCanvas.visibleObjects == null)
        {
            return;
        }
        for (int i = 0; i < GameCanvas.visibleObjects.size(); i++)
        {
            Enemy enemy = (Enemy) GameCanvas.visibleObjects.elementAt(i);
            switch (enemy.kind)
            {
                case 0:
                    // Kind 0 objects wake the first time the player overlaps them.
                    if (!enemy.awake && enemy.overlaps(this))
                    {
                        enemy.wake();
                    }
                    break;
                case 3:
                    // Triggers act only while overlapped and active, and are deactivated so each
                    // fires once: type 1 moves to the next level, type 2 stores its position as
                    // the restart point, type 4 shows story text at this level's base index plus
                    // the object's own index.
                    if (!enemy.overlaps(this) || !enemy.active)
                    {
                        continue;
                    }
                    switch (enemy.triggerType)
                    {
                        case 1:
                            enemy.active = false;
                            MapRenderer.nextLevel();
                            break;
                        case 2:
                            enemy.active = false;
                            MapRenderer.startX = enemy.getX();
                            MapRenderer.startY = enemy.getY();
                            break;
                        case 4:
                            enemy.active = false;
                            stand();
                            Mid.canvas.showStory(StoryTexts.levelTexts[GameCanvas.levelIndex] + enemy.storyIndex);
                            break;
                    }
            }
        }
    }

    /**
     * Actions are refused while going through a door, coming out of one, and while hurt.
     */
    public boolean canAct()
    {
        switch (phase)
        {
            case PLAYER_MISSING:
            case PLAYER_COMING:
                return false;
        }

        if (phase == PLAYER_HURT)
        {
            return false;
        }

        return true;
    }

    /**
     * Pulls the player back inside the 176-by-220 view on the faced side. E.g. facing up, camera y
     * 100 and player y 95 moves the player to 100 + 24 = 124.
     */
    private void clampToBounds()
    {
        switch (facing)
        {
            case 0:
                if (getY() < MapRenderer.getCameraY())
                {
                    setY(MapRenderer.getCameraY() + getHeight());
                }
                break;
            case 1:
                if (getY() > MapRenderer.getCameraY() + 220)
                {
                    setY(MapRenderer.getCameraY() + 220);
                }
                break;
            case 2:
                if (getX() < MapRenderer.getCameraX())
                {
                    setX(MapRenderer.getCameraX() + (getWidth() >> 1));
                }
                break;
            case 3:
                if (getX() > MapRenderer.getCameraX() + 176)
                {
                    setX(MapRenderer.getCameraX() + 176 - (getWidth() >> 1));
                }
                break;
        }

    }

    private void fireShot()
    {
        // Speed is 10000 in fixed point along the facing axis; sideways shots start 4 pixels above
        // the player's y.
        int speedY = 0;
        int speedX = 0;
        int x;
        int y;
        switch (facing)
        {
            case 0:
                speedY = -10000;
                x = getX();
                y = getY();
                break;
            case 1:
                speedY = 10000;
                x = getX();
                y = getY();
                break;
            case 2:
                speedX = -10000;
                x = getX();
                y = getY() - 4;
                break;
            case 3:
                speedX = 10000;
                x = getX();
                y = getY() - 4;
                break;
            default:
                x = getX();
                y = getY();
                break;
        }

        GameCanvas.spawnShot(x, y, speedX, speedY, activeSlot);
        // Slots 1 and 2 use up ammo unless cheat 3 is on
        if (!GameCanvas.cheatFound[3])
        {
            // When slot 1 or 2 reaches 0 the player falls back to slot 0, though that slot stays
            // owned.
            switch (activeSlot)
            {
                case 1:
                case 2:
                    ammo[activeSlot]--;
                    if (ammo[activeSlot] <= 0)
                    {
                        ammo[activeSlot] = 0;
                        activeSlot = 0;
                    }
                    break;
            }
        }

        GameCanvas.setActionEnabled((byte) 1, true);
    }

    public void startBlinking(long t)
    {
        blinkStart = t;
        blinking = true;
    }

    private void updateState(long now)
    {
        blinkPhase = 0;

        if (blinking)
        {
            // Blinking lasts 2000 ms and toggles every 100 ms: with blinkStart 0, time 250 gives
            // (250 / 100) % 2 = 0 and time 350 gives 1.
            blinkPhase = (now - blinkStart > 2000L) ? 0 : (int) ((now / 100L) % 2L);
            if (now - blinkStart > 2000L)
            {
                blinking = false;
            }
        }

        switch (phase)
        {
            case PLAYER_ON:
                return;

            case PLAYER_SHOTING:
                // Both helpers snap the player and stand when blocked, so the move to the aim
                // target happens only when neither did.
                if (!handleCollisions() && !tryAdjustToTile())
                {
                    setX(aimX >> 10);
                    setY(aimY >> 10);
                }
                return;

            case PLAYER_SHOT:
                // Each finished shot animation fires once; holding key 4 restarts it for another
                // shot, otherwise the player stands.
                if (animDone)
                {
                    fireShot();
                    if (GameCanvas.keyHeld[4])
                    {
                        setState(PLAYER_SHOT, now);
                        playAnim(POSE_STAND, shootFrames[activeSlot][facing], false);
                    } else
                    {
                        stand();
                    }
                }
                return;

            case PLAYER_MISSING:
                return;
            case PLAYER_COMING:
                return;

            case PLAYER_HURT:
                // Until the hurt animation ends the sprite blinks regardless of the blink timer;
                // then the dead phase shows a frame from sprite set 3.
                if (animDone)
                {
                    setState(PLAYER_DEAD, now);
                    playAnim(POSE_HURT, GameCanvas.playerSprite.frameIndex(3, hurtFrames[facing]), false);
                    return;
                }
                blinkPhase = (int) ((now / 100L) % 2L);
                return;

            case PLAYER_DEAD:
                // loseLife is called on every update for as long as the phase stays dead.
                MapRenderer.loseLife();
                break;
        }
    }

    /**
     * Type 2 gives the key named by the value; type 4 is an item where 1 restores 25 health, 2
     * fills slot 1 and 3 fills slot 2. Other types do nothing.
     */
    private void handleEvent(byte eventType, byte eventValue)
    {
        switch (eventType)
        {
            default:
                return;
            case 2: // pick up a key
                addKey(eventValue);
                break;
            case 4: // item pickup
                switch (eventValue)
                {
                    case 1:
                        addHealth((byte) 25);
                        break;
                    case 2:
                        fillSlot((byte) 1);
                        break;
                    case 3:
                        fillSlot((byte) 2);
                        break;
                }
                break;
        }
    }

    /**
     * Looks at the leading point of the aim target; only when both map values read there are 1
     * does it return false and let the move happen. Otherwise it places the player 2 pixels clear
     * of that tile on the faced side, stands, and returns true.
     */
    private boolean tryAdjustToTile()
    {
        int ax = leadingX(aimX >> 10, facing);
        int ay = leadingY(aimY >> 10, facing);
        byte tile0 = MapRenderer.getTileAt(ax, ay, 0);
        byte tile1 = MapRenderer.getTileAt(ax, ay, 1);
        if ((tile0 == 1) && (tile1 == 1))
        {
            return false;
        }

        switch (facing)
        {
            case 0:
                setX(aimX >> 10);
                setY(MapRenderer.snapToTileY(leadingY(aimY >> 10, facing)) + 24 + boxHeight + 2);
                break;
            case 1:
                setX(aimX >> 10);
                setY(MapRenderer.snapToTileY(leadingY(aimY >> 10, facing)) - 2);
                break;
            case 2:
                setX(MapRenderer.snapToTileX(leadingX(aimX >> 10, facing)) + 24 + (super.boxWidth >> 1) + 2);
                setY(aimY >> 10);
                break;
            case 3:
                setX(MapRenderer.snapToTileX(leadingX(aimX >> 10, facing)) - (super.boxWidth >> 1) - 2);
                setY(aimY >> 10);
                break;
        }

        stand();
        return true;
    }

    private boolean handleCollisions()
    {
        // Tests a single pixel at the leading point of the aim target against each visible
        // object's hit box.
        for (int i = 0; i < GameCanvas.visibleObjects.size(); i++)
        {
            Enemy enemy = (Enemy) GameCanvas.visibleObjects.elementAt(i);
            int lx = leadingX(aimX >> 10, facing);
            int ly = leadingY(aimY >> 10, facing);
            int ex = enemy.hitX();
            int ey = enemy.hitY();

            if (Utils.overlaps(lx, ly, 1, 1, ex, ey, enemy.boxWidth, enemy.boxHeight))
            {
                // Solid objects stop the player 2 pixels from their edge on the faced side and end
                // the search.
                if (!enemy.isPassable())
                {
                    switch (facing)
                    {
                        case 0:
                            setX(aimX >> 10);
                            setY(enemy.hitY() + enemy.boxHeight + boxHeight + 2);
                            break;
                        case 1:
                            setX(aimX >> 10);
                            setY(enemy.getY() - enemy.boxHeight - 2);
                            break;
                        case 2:
                            setX(enemy.getX() + (enemy.boxWidth >> 1) + (super.boxWidth >> 1) + 2);
                            setY(aimY >> 10);
                            break;
                        case 3:
                            setX(enemy.getX() - (enemy.boxWidth >> 1) - (super.boxWidth >> 1) - 2);
                            setY(aimY >> 10);
                            break;
                    }

                    stand();
                    return true;
                }
                // Keys and items are picked up and deactivated; triggers 5 to 8 act only when
                // facing up, down, left or right in turn. Each branch of the trigger switch
                // returns or continues, so kind 3 never falls into the item case.
                switch (enemy.kind)
                {
                    case 2:
                        handleEvent((byte) 2, enemy.keyColor);
                        enemy.active = false;
                        break;
                    case 3:
                        switch (enemy.triggerType)
                        {
                            case 5:
                                if (facing == 0)
                                {
                                    interact(enemy.getX(), enemy.getY(), (byte) 5, MapRenderer.getFrameTime());
                                    return true;
                                }
                                continue;

                            case 6:
                                if (facing == 1)
                                {
                                    interact(enemy.getX(), enemy.getY(), (byte) 6, MapRenderer.getFrameTime());
                                    return true;
                                }
                                continue;

                            case 7:
                                if (facing == 2)
                                {
                                    // Places the player 24 pixels inside the object's edge and
                                    // clears the held direction key, ending the walk.
                                    super.posX = (enemy.getRight() - 24) << 10;
                                    GameCanvas.setKeyHeld((byte) 2, false);
                                    stand();
                                    return true;
                                }
                                continue;

                            case 8:
                                if (facing == 3)
                                {
                                    super.posX = (enemy.getLeft() + 24) << 10;
                                    GameCanvas.setKeyHeld((byte) 3, false);
                                    stand();
                                    return true;
                                }
                                continue;

                            default:
                                continue;
                        }

                    case 4:
                        handleEvent((byte) 4, enemy.itemType);
                        enemy.active = false;
                        break;
                }
            }
        }

        return false;
    }

    private void interact(int x, int y, byte activationMode, long now)
    {
        // With no matching door nothing happens and the walk continues.
        Enemy object = GameCanvas.findDoorAt(x, y, activationMode);

        if (object == null)
        {
            return;
        }
        switch (activationMode)
        {
            case 5:
                // Up triggers aim 49 pixels above the door, down triggers 1 pixel below it;
                // moveToFallTarget later moves there.
                fallY = (object.getY() - 48 - 1) << 10;
                break;

            case 6:
                fallY = (object.getY() + 1) << 10;
                break;
        }

        fallX = super.posX;

        switch (object.lock)
        {
            default:
                // Lock n needs key n - 1, e.g. lock 2 uses keysHeld[1]. A held key is used up and
                // the door starts unlocking; without one the player stands and, unless paused,
                // sees story text 6 of the first level.
                byte idx = (byte) (object.lock - 1);
                if (hasKey(idx))
                {
                    removeKey(idx);
                    setState(PLAYER_MISSING, now);
                    object.startUnlock(now);
                } else
                {
                    stand();
                    if (!GameCanvas.paused)
                    {
                        Mid.canvas.showStory(StoryTexts.levelTexts[0] + 6);
                    }
                }   break;

            case 0:
                setState(PLAYER_COMING, now);
                object.startOpening(now);
                break;
        }

        // Restores the y recorded by aimUp or aimDown, since triggers 5 and 6 act only while
        // facing up or down.
        super.posY = savedY;
        GameCanvas.setKeyHeld((byte) 0, false);
        playAnim(POSE_STAND, standFrames[facing], true);
    }

    public void fire()
    {
        // Shooting starts only from standing; fireShot runs when the animation ends.
        if (phase == PLAYER_ON)
        {
            setState(PLAYER_SHOT, MapRenderer.getFrameTime());
            playAnim(POSE_STAND, shootFrames[activeSlot][facing], false);
        }
    }

    public void advanceSlot()
    {
        nextSlot();
    }

    public void releaseLeft()
    {
        // Ends a walk by standing; in other phases release has no effect.
        switch (phase)
        {
            case PLAYER_SHOTING:
                stand();
                break;
        }

    }

    public void releaseRight()
    {
        switch (phase)
        {
            case PLAYER_SHOTING:
                stand();
                break;
        }
    }

    public void releaseUp()
    {
        switch (phase)
        {
            case PLAYER_SHOTING:
                stand();
                break;
        }
    }

    public void releaseDown()
    {
        switch (phase)
        {
            case PLAYER_SHOTING:
                stand();
                break;
        }
    }

    public void aimUp()
    {
        // 3000 fixed-point units are about 2.9 pixels (3000 / 1024); only vertical aims record
        // savedY.
        savedY = super.posY;
        aimY = super.posY - 3000;
        aimX = super.posX;
    }

    public void aimDown()
    {
        savedY = super.posY;
        aimY = super.posY + 3000;
        aimX = super.posX;
    }

    public void aimLeft()
    {
        aimX = super.posX - 3000;
        aimY = super.posY;
    }

    public void aimRight()
    {
        aimX = super.posX + 3000;
        aimY = super.posY;
    }

    public void render(Graphics g, long currentTime, int cameraX, int cameraY)
    {
        long anim;
        anim = currentTime - stateStartTime;
        // Resets the clip to the full 176-by-220 screen before drawing.
        g.setClip(0, 0, 176, 220);
        if (blinkPhase == 0)
        {
            // A circle as wide as the player is drawn first, under the sprite.
            GameCanvas.fillCircle(g, getX() - cameraX, getY() - cameraY, getWidth(), 4);
            switch (renderMode)
            {
                case 0:
                    // Looping animations never report an end; a one-shot returning -1 sets
                    // animDone for updateState.
                    if (loop)
                    {
                        frameResult = GameCanvas.playerSprite.animate(g, sprite, anim, getX() - cameraX, getY() - cameraY, flipped, loop);
                        return;
                    }
                    frameResult = GameCanvas.playerSprite.animate(g, sprite, anim, getX() - cameraX, getY() - cameraY, flipped, loop);
                    if (frameResult == -1)
                    {
                        animDone = true;
                        return;
                    }   break;

                // Modes 1 and 2 draw a single still frame.
                case 1:
                    GameCanvas.playerSprite.drawFrame(g, sprite, getX() - cameraX, getY() - cameraY, flipped);
                    return;

                case 2:
                    GameCanvas.playerSprite.drawFrame(g, sprite, getX() - cameraX,
                            getY() - cameraY, flipped);
                    break;
            }

        }
    }
}

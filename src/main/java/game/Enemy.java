/*
 * Models every non-player map object in one class, with the kind byte choosing the behaviour:
 * monsters, the boss, doors, keys, items, props, triggers and player shots. The static read
 * methods each parse one level record and pass it to a private init method, which sets kind, size
 * and position and marks the object active. Each frame the game calls update, which runs awake
 * monsters through a state machine kept in phase and stateStartTime, fades colour triggers and
 * moves shots. It then calls render, which draws by kind and also ends timed door changes and sets
 * animDone, which update reads on the next frame. Monsters chase the player along paths from
 * MapRenderer.findPath, and shots reach monsters through takeDamage.
 */
package game;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.sh.Mid;

public final class Enemy extends Actor 
{
	/**
	 * Damage dealt by updateShot, indexed by the shot's slot. The values are negative because
	 * takeDamage adds them to health, so slot 1 takes 10 off.
	 */
	public static final byte[] SHOT_DAMAGE = {
        -1, -10, -4
    };
	/**
	 * Closed-door frame for each doorStyle, drawn by renderDoor and used by initDoor to size the
	 * door.
	 */
	public static final byte[] DOOR_SPRITES;
	/**
	 * Opening animation that renderDoor plays, indexed by doorStyle.
	 */
	public static final byte[] DOOR_ANIMS;
    /**
     * Furniture frame for each propIndex read from the level.
     */
    public static final byte[] PROP_SPRITES;
    /**
     * Item animation for each itemType. Type 0 maps to -1, and renderItem skips drawing it.
     */
    public static final byte[] ITEM_ANIMS;
	/**
	 * Width and height for each monster type, copied into width and height by initEnemy.
	 */
	public static final byte[][] BODY_SIZES;
	/**
	 * Animation per monster type (row) and side (column). Columns 2 and 3 hold the same entry
	 * because side 3 is drawn mirrored through flip. The boss row of WALK_ANIMS and ATTACK_ANIMS
	 * is empty because updateBoss passes its animation numbers directly.
	 */
	public static final byte[][] IDLE_ANIMS;
	public static final byte[][] WALK_ANIMS;
	public static final byte[][] ATTACK_ANIMS;
	/**
	 * Boss strike box. ATTACK_SIZE holds width then height; ATTACK_OFFSET holds the horizontal gap
	 * from the boss's x and the drop below its y.
	 */
	public static final byte[] ATTACK_SIZE;
	public static final byte[] ATTACK_OFFSET;
	/**
	 * Damage to the player per monster type when an attack lands. The boss entry is -15 and every
	 * other entry is -5.
	 */
	public static final byte[] DAMAGE_TABLE;
    /**
     * Selects the behaviour: 0 monster, 1 door, 2 key, 3 trigger, 4 item, 5 prop, 7 shot.
     */
    public byte kind;
    private byte doorStyle;
    /**
     * Lock on a door, 0 for none. renderDoor tints it and sets it to 0 once the unlock animation
     * ends.
     */
    public byte lock;
    /**
     * Door animation flags, both timed from startTime. renderDoor resets startTime when unlocking
     * hands over to opening.
     */
    private boolean unlocking;
    private boolean opening;
    private long startTime;
    private byte propIndex;
    public byte itemType;
    public byte keyColor;
    public byte triggerType;
    /**
     * Rewritten on every updateChase call: 0 draws the body, 1 hides it. Hurt monsters alternate
     * between the two, and dying monsters stay hidden.
     */
    private int blink;
    /**
     * Facing: 0 toward smaller y, 1 toward larger y, 2 toward smaller x, 3 toward larger x, as
     * aimAlongPath and aimDirect assign them.
     */
    private byte side;
    private byte type;
    private byte dropItem;
    /**
     * Pause in milliseconds that phase 3 waits before a monster acts again.
     */
    private int waitMs;
    /**
     * Size of the square that overlaps tests, in steps of 24. Some triggers also read a value into
     * it.
     */
    private byte radius;
    private int health;
    private byte flip;
    /**
     * Per-step velocity in the same fine units as posX, which stepMove shifts right by 10 bits
     * before calling setX.
     */
    private int velX;
    private int velY;
    public boolean awake;
    /**
     * Nodes from MapRenderer.findPath, walked from the last index down to 0.
     */
    private Vector path;
    /**
     * pathIndex is the node last reached; nextPathIndex is the node being approached.
     */
    private int pathIndex;
    private int nextPathIndex;
    /**
     * Set once the walk passes node 0. After that the monster steers straight at the player.
     */
    private boolean pathDone;
    /**
     * Boss strike direction, taken from Utils.random(2, 3) on each attack.
     */
    private byte attackSide;
    /**
     * Boss pause in phase 3, randomised again after each strike.
     */
    private int waitTime;
    /**
     * Position and start time of the six death explosions drawn around the boss.
     */
    private int[] blastX;
    private int[] blastY;
    private long[] blastTimes;
    /**
     * Count of type 4 triggers created so far. Each new one takes the current value as its
     * storyIndex.
     */
    public static byte storyCount;
    public byte storyIndex;
    /**
     * Index into SHOT_DAMAGE.
     */
    private byte slot;
    private int speedX;
    private int speedY;
    /**
     * Colour fade state for trigger types 1 and 2. The current colour blends toward the target
     * over 1500 ms, measured from fadeStart.
     */
    private long fadeStart;
    private int[] currentRgb;
    private int[] targetRgb;

    static
    {
        storyCount = 0;
        DOOR_SPRITES = new byte[] {
            7, 6, 29, 30
        };
        DOOR_ANIMS = new byte[] {
            32, 31
        };
        PROP_SPRITES = new byte[] { 
            0, 1, 2, 3, 4, 8, 5, 9, 10, 11, 
            13, 12, 15, 14, 16, 17, 18, 19, 20, 22, 
            24, 21, 27, 23, 25, 26, 37, 38, 39
        };
        ITEM_ANIMS = new byte[] {
            -1, 3, 1, 2
        };
        BODY_SIZES = new byte[][] { 
            { 9, 30 }, { 20, 23 }, { 16, 13 }, { 20, 36 }, { 40, 62 }
        };
        IDLE_ANIMS = new byte[][] {
        	{4, 3, 5, 5}, {7, 6, 8, 8}, {7, 6, 8, 8}, {4, 3, 5, 5}, {0, 0, 0, 0}
        };
        WALK_ANIMS = new byte[][] {
        	{1, 0, 2, 2}, {1, 0, 2, 2}, {1, 2, 0, 0}, {1, 0, 2, 2}, new byte[0]
        };
        ATTACK_ANIMS = new byte[][] {
        	{7, 6, 8, 8}, {3, 4, 5, 5}, {5, 4, 3, 3}, {6, 7, 8, 8}, new byte[0]
        };
        ATTACK_SIZE = new byte[] {
            20, 68
        };
        ATTACK_OFFSET = new byte[] {
            28, 54
        };
        DAMAGE_TABLE = new byte[] {
            -5, -5, -5, -5, -15
        };
    }

    /**
     * Only monsters and props block. Every other kind reports passable, although updateShot still
     * stops shots at doors.
     */
    public final boolean isPassable()
    {
        switch(kind)
        {
        	case 0:
        	case 5:
            	return false;
            default:
            	return true;
        }
    }

    /**
     * The speeds are added unscaled to posX and posY on each update, so they are in the same fine
     * units that stepMove shifts by 10 bits.
     */
    public final void initShot(byte slot, int speedX, int speedY, int x, int y)
    {
        kind = 7;
        this.speedX = speedX;
        this.speedY = speedY;
        this.slot = slot;
		width = 10;
		height = 10;
        setX(x);
        setY(y);
        refreshBounds();
        active = true;
    }

    /**
     * Size comes from the closed-door frame, so the bounds match what renderDoor draws.
     */
    private void initDoor(byte doorStyle, byte lock, int x, int y)
    {
        kind = 1;
        this.doorStyle = doorStyle;
        this.lock = lock;
		sprite = DOOR_SPRITES[this.doorStyle];
		width = (byte)GameCanvas.furnitureSprites.frameWidth(sprite);
		height = (byte)GameCanvas.furnitureSprites.frameHeight(sprite);
        setX(x);
        setY(y);
        opening = false;
        unlocking = false;
        refreshBounds();
        active = true;
    }

    /**
     * Calling again while already unlocking keeps the first startTime, so the animation does not
     * restart.
     */
    public final void startUnlock(long now)
    {
        if(!unlocking)
        {
            unlocking = true;
            startTime = now;
        }
    }

    /**
     * Like startUnlock, a repeated call leaves startTime alone.
     */
    public final void startOpening(long now)
    {
        if(!opening)
        {
            opening = true;
            startTime = now;
        }
    }

    /**
     * Keys are sized from the first frame of item animation 0. keyColor only changes the palette
     * that renderKey uses.
     */
    private void initKey(byte keyColor, int x, int y)
    {
        kind = 2;
        this.keyColor = keyColor;
		sprite = (byte)GameCanvas.itemSprites.frameIndex(0, 0);
		width = (byte)GameCanvas.itemSprites.frameWidth(sprite);
		height = (byte)GameCanvas.itemSprites.frameHeight(sprite);
        setX(x);
        setY(y);
        refreshBounds();
        active = true;
    }

    /**
     * waitSeconds becomes milliseconds, so 2 gives a 2000 ms pause in phase 3. A monster starts
     * asleep in phase 0 with its idle animation, and update ignores it until wake sets awake.
     */
    public final void initEnemy(byte type, int health, byte waitSeconds, byte side, byte dropItem, byte radius, int x, int y)
    {
        kind = 0;
        this.type = type;
        this.health = health;
        waitMs = waitSeconds * 1000;
        this.side = side;
        // Only side 3 is drawn mirrored.
        switch(this.side)
        {
        	case 3:
        		flip = 1;
        		break;
        	default:
        		flip = 0;
        		break;
        }
        this.dropItem = dropItem;
        this.radius = radius;
		width = BODY_SIZES[this.type][0];
		height = BODY_SIZES[this.type][1];
        awake = false;
        setX(x);
        setY(y);
        setState((byte)0, MapRenderer.getFrameTime());
        playAnim((byte)0, IDLE_ANIMS[this.type][this.side], true);
        // The boss keeps six explosion slots, which takeDamage fills when it dies.
        switch(this.type)
        {
        	case 4:
        		blastX = new int[6];
        		blastY = new int[6];
        		blastTimes = new long[6];
        		break;
        	default:
        		break;
        }
        pathDone = false;
        refreshBounds();
        active = true;
    }

    /**
     * Triggers get a fixed 24x24 box set directly, with no refreshBounds call.
     */
    private void initTrigger(byte triggerType, byte radius, int x, int y)
    {
        kind = 3;
        this.triggerType = triggerType;
        this.radius = radius;
        switch(this.triggerType)
        {
        	case 0:
        		// type 0 only marks the map's spawn point
        		MapRenderer.startX = x;
        		MapRenderer.startY = y;
        		break;
        	
        	// Types 1 and 2 differ only in their starting red, 0 or 120. Both fade toward (100, 0,
        	// 100).
        	case 1:
        	case 2:
        		currentRgb = new int[3];
        		targetRgb = new int[3];
        		currentRgb[0] = this.triggerType == 1 ? 0 : 120;
        		currentRgb[1] = 100;
        		currentRgb[2] = 100;
        		targetRgb[0] = 100;
        		targetRgb[1] = 0;
        		targetRgb[2] = 100;
        		fadeStart = MapRenderer.getFrameTime();
        		break;
        	
        	// Story triggers are numbered in the order they are read.
        	case 4:
        		storyIndex = storyCount;
        		storyCount++;
        		break;
        	
        	default:
        		break;
        }
        setX(x);
        setY(y);
		width = 24;
		height = 24;
        boxWidth = width;
		boxHeight = height;
        active = true;
    }

    private void initProp(byte propIndex, int x, int y)
    {
        kind = 5;
        this.propIndex = propIndex;
		sprite = PROP_SPRITES[this.propIndex];
		width = (byte)GameCanvas.furnitureSprites.frameWidth(sprite);
		height = (byte)GameCanvas.furnitureSprites.frameHeight(sprite);
        setX(x);
        setY(y);
        refreshBounds();
        active = true;
    }

    /**
     * The box is set straight to the sprite size, whereas doors, keys and props call
     * refreshBounds.
     */
    public final void initItem(byte itemType, int x, int y)
    {
        kind = 4;
        this.itemType = itemType;
		sprite = (byte)GameCanvas.itemSprites.frameIndex(0, ITEM_ANIMS[this.itemType]);
		width = (byte)GameCanvas.itemSprites.frameWidth(sprite);
		height = (byte)GameCanvas.itemSprites.frameHeight(sprite);
        setX(x);
        setY(y);
        boxWidth = width;
		boxHeight = height;
        active = true;
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getWidth()
    {
        return width;
    }

    /**
     * Keeps flip in step with side, so side 3 stays mirrored after every turn.
     */
    private void setSide(byte side)
    {
        this.side = side;
        switch(side) 
        {
        	default:
        		flip = 0;
        		break;
        	
        	case 3:
        		flip = 1;
        		break;
            
        }
    }

    /**
     * Only awake monsters, triggers and shots change here. Doors advance inside renderDoor, and
     * keys, items and props have no update step.
     */
    public final void update(long now)
    {
        switch(kind)
        {
        	case 0: 
        		switch(type)
        		{
        			case 4:
        				if(awake)
        				{
        					updateBoss(now);
        				}
        				break;
        				
        			default:
        				if(awake)
        				{
        					updateChase(now);
        				}
        				break;
        		}
        		break;
        	
        	case 3:
        		updateTrigger(now);
        		break;
        	
        	case 7:
        		updateShot(now);
        		break;
        }
    }

    /**
     * Boss cycle: phase 7 plays the intro, phase 0 waits for the story text, phase 3 pauses, phase
     * 2 strikes, phase 4 recovers from a hit, phase 5 shows the death and phase 6 ends the level.
     * Phase 1 does nothing for the boss.
     */
    private final void updateBoss(long now)
    {
        long elapsed = now - stateStartTime;
        switch(phase)
        {
        	case 0: 
        		if(GameCanvas.bossTextDone)
        		{
	        		waitTime = Utils.random(1000, 2000);
        			setState((byte)3, now);
        			playAnim((byte)0, 0, true);
        			
        			// Clearing the shared flag means only a later completed text can start the
        			// cycle again.
        			GameCanvas.bossTextDone = false;
        		}
        		return;
        	
        	case 1: 
        	default:
        		return;
        	
        	case 2: 
        		if(animDone)
        		{
        			// Once the strike animation ends, a fixed box is tested on attackSide. Side 2
        			// gives x-48 to x-28 (-(28+20)) and side 3 gives x+28 to x+48, both starting
        			// at y+54 and 68 tall. A blinking player is not hurt again.
        			int attackX = 0;
	                switch(attackSide)
	                {
		                case 2:   
		                    attackX = -(ATTACK_OFFSET[0] + ATTACK_SIZE[0]);
		                    break;
		                    
		                case 3:   
		                    attackX =  ATTACK_OFFSET[0];
		           			break;
	                }
	                
	                if(Utils.overlaps(getX() + attackX, getY() + ATTACK_OFFSET[1], ATTACK_SIZE[0], ATTACK_SIZE[1], GameCanvas.player.getLeft(), GameCanvas.player.getTop(), GameCanvas.player.getWidth(), GameCanvas.player.getHeight()) && !GameCanvas.player.blinking)
	                {
	                    GameCanvas.player.startBlinking(now);
	                    GameCanvas.player.addHealth(DAMAGE_TABLE[type]);
	                }
	                // The screen shakes on every strike, whether it hits or misses.
	                GameCanvas.startShake(now);
	                waitTime = Utils.random(500, 1500);
	                setState((byte)3, now);
        			playAnim((byte)0, 0, true);
        			
        			return;
        		}
        		return;
        		
        	case 3: 
        		if(elapsed > waitTime)
        		{
        			// Each attack picks a side, plays that animation once and summons a minion at
        			// the boss's position.
        			attackSide = (byte)Utils.random(2, 3);
	                setState((byte)2, now);
	        		playAnim((byte)0, attackSide, false);
	        		GameCanvas.spawnMinion(getX(), getY());
        		}
        		return;
        		
        	case 4: 
        		if(elapsed > 1000L)
        		{
	        		waitTime = Utils.random(500, 1500);
        			setState((byte)3, now);
        			playAnim((byte)0, 0, true);
        		}
        		return;
        		
        	case 5: 
        		if(elapsed > 1000L)
        		{
        			setState((byte)6, now);
        		}
        		return;
        		
        	case 6: 
        		MapRenderer.nextLevel();
        		return;
        	
        	case 7: 
        		// After the wake-up animation, return to phase 0, stop the shake started in wake
        		// and show this level's boss text. Phase 0 then waits for that text to finish.
        		if(animDone)
        		{
        			setState((byte)0, now);
        			playAnim((byte)0, 0, true);
        			
        			GameCanvas.stopShake();
        			
        			Mid.canvas.showStory(StoryTexts.bossTexts[GameCanvas.levelIndex]);
        		}
        		return;
        }
    }

    /**
     * Moves by its speed, then ends when it leaves the visible area, hits a blocking object, or
     * sits on a map tile other than 1 according to getTileAt.
     */
    private final void updateShot(long now)
    {
        posX += speedX;
        savedY = posY;
        posY += speedY;
        if(!MapRenderer.isVisible(getLeft(), getTop(), getWidth(), getHeight()))
        {
            active = false;
        }
        for(int idx = 0; idx < GameCanvas.visibleObjects.size(); idx++)
        {
            // visibleObjects is read as holding Enemy instances only.
            Enemy other = (Enemy)GameCanvas.visibleObjects.elementAt(idx);
            if(other != this && Utils.overlaps(getLeft(), getTop(), getWidth(), getHeight(), other.getLeft(), other.getTop(), other.getWidth(), other.getHeight()))
            {
                // Passable objects are flown through, except doors, which stop the shot without
                // taking damage.
                if(other.isPassable() && other.kind != 1)
                {
                    continue;
                }
                // Only monsters take damage. Props stop the shot without effect.
                if(other.kind == 0)
                {
                    other.takeDamage(SHOT_DAMAGE[slot]);
                    MapRenderer.showHitSpark(getX(), getY(), now);
                }
                active = false;
                break;
            }
        }

        if(MapRenderer.getTileAt(getX(), getY(), 0) != 1)
        {
            active = false;
        }
    }

    /**
     * Every 1500 ms the colour steps through Utils.approach and the timer restarts. In between,
     * the global colour comes from Utils.lerp on each channel, using elapsed out of 1500.
     */
    private final void updateTrigger(long now)
    {
        switch(triggerType)
        {
        	default:
        		break;
        	case 1: 
        	case 2: 
        		long elapsed = now - fadeStart;
        		if(elapsed > 1500L)
	            {
	                fadeStart = now;
	                Utils.approach(currentRgb, targetRgb);
	            } else
	            {
	                Utils.setRgb(Utils.lerp(currentRgb[0], targetRgb[0], elapsed, 1500L), Utils.lerp(currentRgb[1], targetRgb[1], elapsed, 1500L), Utils.lerp(currentRgb[2], targetRgb[2], elapsed, 1500L));
	            }
        		break;
        }  
    }

    /**
     * Waking the boss also starts the screen shake and plays intro animation 4 in phase 7. Other
     * monsters resume from their current phase.
     */
    public final void wake()
    {
        awake = true;
        if(type == 4)
        {
            GameCanvas.startShake(MapRenderer.getFrameTime());
            setState((byte)7, MapRenderer.getFrameTime());
            playAnim((byte)0, 4, false);
        }
    }

    /**
     * damage is negative and is added to health, so health 20 hit by slot 2 (-4) leaves 16 and
     * moves the monster to phase 4. A boss in phase 4 ignores hits. Other monsters take damage in
     * phase 4 without restarting the phase timer. Any hit wakes a sleeping monster.
     */
    private void takeDamage(int damage)
    {
        if(!awake)
        {
        	wake();
        }
        switch(type)
        {
        default:
            break;

        case 4:
        	if(phase == 4)
        	{
        		return;
        	}
            break;
        }
        health += damage;
        if(health <= 0)
        {
            // A monster already dying in phase 5 is not counted or restarted again.
            if(phase != 5)
            {
                if(type == 4)
                {
                	// Six explosions start up to 500 ms apart, at random points inside the boss's
                	// bounds.
                	int numItems = 6;
                	blastX = new int[numItems];
                	blastY = new int[numItems];
                	blastTimes = new long[numItems];
                	
                	for(int idx = 0; idx < numItems; idx++)
                	{
                		blastTimes[idx] = MapRenderer.getFrameTime() + Utils.random(0, 500);
            			blastX[idx] = Utils.random(getLeft(), getRight());
            			blastY[idx] = Utils.random(getTop(), getBottom());
            		}
                }
                setState((byte)5, MapRenderer.getFrameTime());
                GameCanvas.levelKills++;
            }
        } else
        if(phase != 4)
        {
            setState((byte)4, MapRenderer.getFrameTime());
        }
		// Whatever the outcome, one static idle frame is shown (mode 1) until the next playAnim
		// call.
		playAnim((byte)1, GameCanvas.monsterSprites[type].frameIndex(0, IDLE_ANIMS[type][side]), false);
    }

    /**
     * Tests a 9x4 box ending at the player's position against a square of radius*24 centred on the
     * monster. Radius 2 gives a 48x48 square from x-24 to x+24.
     */
    public final boolean overlaps(Player player)
    {
        int attackSize = radius * 24;
        return Utils.overlaps(player.getX() - 4, player.getY() - 4, 9, 4, getX() - (attackSize >> 1), getY() - (attackSize >> 1), attackSize, attackSize);
    }

    /**
     * For a 16x30 player at (x, y) this tests the band x-8 to x+8 and y-15 to y against the
     * monster's bounds.
     */
    private boolean touches(Player player)
    {
        return Utils.overlaps(player.getX() - (player.getWidth() >> 1), player.getY() - (player.getHeight() >> 1), player.getWidth(), player.getHeight() >> 1, getLeft(), getTop(), getWidth(), getHeight());
    }

    private final void startAttack(long now)
    {
        setState((byte)2, now);
        playAnim((byte)0, ATTACK_ANIMS[type][side], false);
    }

    /**
     * Monster cycle: phase 0 finds a path, 1 walks, 2 attacks, 3 waits waitMs, 4 flashes for one
     * second after a hit, 5 shows the death effect for one second and 6 removes the monster. blink
     * is reset first, so only phases 4 to 6 hide the body.
     */
    private final void updateChase(long now)
    {
        long elapsed = now - stateStartTime;
        blink = 0;
        switch(phase)
        {
        	case 0:
        		// If no path is found, the monster stays in phase 0 and tries again on the next
        		// update.
        		findPath();
        		return;
        		
        	case 1:
        		// Phase 1 takes up to two steps per update.
        		stepMove();
        		if(pathIndex == nextPathIndex && !pathDone)
        		{
        			if(touches(GameCanvas.player))
        			{
        				startAttack(now);
        				return;
        			}
        			setState((byte)0, now);
        			return;
        		}
        		// a monster that stopped to attack takes no second step
        		if(phase != 1)
        		{
        			return;
        		}
        		stepMove();
        		return;
        	
        	case 2:
        		// The hit lands only when the attack animation has finished and the player is
        		// still touching and not blinking.
        		if(animDone)
        		{
        			if(!GameCanvas.player.blinking && touches(GameCanvas.player))
        			{
        				GameCanvas.player.startBlinking(now);
        				GameCanvas.player.addHealth(DAMAGE_TABLE[type]);
        			}
        			setState((byte)3, now);
        			playAnim((byte)0, IDLE_ANIMS[type][side], true);
        			return;
        		}
        		return;
        	
        	case 3:
        		// After the pause, attack again if the player is touching; otherwise look for a
        		// new path.
        		if(elapsed > waitMs)
        		{
        			if(touches(GameCanvas.player))
        			{
        				startAttack(now);
        				return;
        			}
        			setState((byte)0, now);
        			return;
        		}
        		return;
        		
        	case 4:
        		if(elapsed > 1000L)
        		{
        			if(touches(GameCanvas.player))
        			{
        				startAttack(now);
        				return;
        			}
        			setState((byte)0, now);
        			return;
        		}
        		// Toggles every 100 ms: now 1250 gives 0 (drawn) and 1350 gives 1 (hidden).
        		blink = (int)((now / 100L) % 2L);
        		return;
        		
        	case 5:
        		blink = 1;
        		if(elapsed > 1000L)
        		{
        			setState((byte)6, now);
        			return;
        		}
        		return;
        	
        	case 6:
        		blink = 1;
        		active = false;
        		// A nonzero dropItem becomes an item at the monster's position.
        		if(dropItem != 0)
        		{
        			GameCanvas.addItem(getX(), getY(), dropItem);
        		}
        		return;
        }
    }

    /**
     * Works in fine units; setX takes the value shifted right by 10 bits. On a path, only the axes
     * whose tile still differs from the next node move. Off the path, both velocities apply.
     */
    private final void stepMove()
    {
        int newX = posX;
        int newY = posY;
        if(!pathDone && path != null)
        {
            if (path != null) {
				if (MapRenderer.tileColumnAt(getX()) != MapRenderer.getPathX(path, nextPathIndex)) {
					newX = posX + velX;
				}
				if (MapRenderer.tileRowAt(getY()) != MapRenderer.getPathY(path, nextPathIndex)) {
					savedY = posY;
					newY = posY + velY;
				}
			}
        } else
        {
        	savedY = posY;
        	newX = posX + velX;
            newY = posY + velY;
        }
        Actor other = GameCanvas.player;
        // blocked by the player: stop next to it and attack
        if(Utils.overlaps(leadingX(newX >> 10, side), leadingY(newY >> 10, side), 1, 1, other.hitX(), other.hitY(), other.boxWidth, other.boxHeight))
        {
            // Snaps to a 2-pixel gap beside the player's box on the side faced, so the monster
            // stops next to the player instead of overlapping, then attacks.
            switch(side)
            {
	            case 0: 
            		setX(newX >> 10);
	                setY(other.hitY() + other.boxHeight + boxHeight + 2);
	                break;
	            
	            case 1: 
	            	setX(newX >> 10);
	                setY(other.getY() - other.boxHeight - 2);
	                break;
	                
	            case 2: 
	            	setX(other.getX() + (other.boxWidth >> 1) + (boxWidth >> 1) + 2);
	                setY(newY >> 10);
	                break;
	            
	            case 3: 
	            	setX(other.getX() - (other.boxWidth >> 1) - (boxWidth >> 1) - 2);
	                setY(newY >> 10);
	                break;
            }
            startAttack(MapRenderer.getFrameTime());
        } else
        {
            posX = newX;
            posY = newY;
            // Reaching the next node's tile advances the path. Off the path, a monster outside the
            // player's tile searches again, and one in the same tile aims straight at the player.
            if(!pathDone && path != null)
            {
                if(MapRenderer.tileColumnAt(getX()) == MapRenderer.getPathX(path, nextPathIndex) && MapRenderer.tileRowAt(getY()) == MapRenderer.getPathY(path, nextPathIndex))
                {
                    advancePath();
                }
            } else
            if(MapRenderer.tileColumnAt(getX()) != MapRenderer.tileColumnAt(GameCanvas.player.getX()) || MapRenderer.tileRowAt(getY()) != MapRenderer.tileRowAt(GameCanvas.player.getY()))
            {
                findPath();
            } else
            {
            	aimDirect();
            }
        }
    }

    /**
     * Paths run from the last node, the current one, down to index 0, so pathIndex starts at
     * size-1 and nextPathIndex one below it. A null path leaves the state and velocity unchanged.
     */
    private final void findPath()
    {
        pathDone = false;
        path = MapRenderer.findPath(getX(), getY(), GameCanvas.player.getX(), GameCanvas.player.getY());
        if(path != null)
        {
            pathIndex = path.size() - 1;
            nextPathIndex = pathIndex - 1;
            aimAlongPath();
            setState((byte)1, MapRenderer.getFrameTime());
        }
    }

    /**
     * Sets a velocity of ±1000 on each axis where the two nodes differ. The vertical test runs
     * last, so a diagonal step faces up or down. An unchanged axis keeps its old velocity, which
     * stepMove ignores because that tile already matches.
     */
    private final void aimAlongPath()
    {
        int currentX = MapRenderer.getPathX(path, pathIndex);
        int currentY = MapRenderer.getPathY(path, pathIndex);
        int nextX = MapRenderer.getPathX(path, nextPathIndex);
        int nextY = MapRenderer.getPathY(path, nextPathIndex);
        if(currentX < nextX)
        {
            velX = 1000;
            setSide((byte)3);
        } else
        if(currentX > nextX)
        {
            velX = -1000;
            setSide((byte)2);
        }
        if(currentY < nextY)
        {
            velY = 1000;
            setSide((byte)1);
        } else
        if(currentY > nextY)
        {
            velY = -1000;
            setSide((byte)0);
        }
        playAnim((byte)0, WALK_ANIMS[type][side], true);
    }

    /**
     * Unlike aimAlongPath, this always sets both axes. Equal coordinates count as the negative
     * direction, and the vertical side decides the facing.
     */
    private final void aimDirect()
    {
        if(getX() < GameCanvas.player.getX())
        {
            velX = 1000;
            setSide((byte)3);
        }else
        {
            velX = -1000;
            setSide((byte)2);
        }
        if(getY() < GameCanvas.player.getY())
        {
            velY = 1000;
            setSide((byte)1);
        } else
        {
            velY = -1000;
            setSide((byte)0);
        }
        playAnim((byte)0, WALK_ANIMS[type][side], true);
    }

    /**
     * Passing node 0 marks the path done and switches to direct aiming.
     */
    private final void advancePath()
    {
        pathIndex = nextPathIndex;
        if(nextPathIndex > 0)
        {
            nextPathIndex--;
            aimAlongPath();
        } else
        {
            nextPathIndex = 0;
            pathDone = true;
            aimDirect();
        }
    }

    /**
     * A sleeping boss is not drawn, while every other monster is drawn awake or asleep. Shots have
     * no case here and draw nothing.
     */
    public final void render(Graphics g, long now, int xOffset, int yOffset)
    {
        switch(kind)
        {
        	case 0: 
        		switch(type)
        		{
        			case 4: 
        				if(awake)
                        {
                            renderBody(g, now, xOffset, yOffset);
                        }
        				break;
        				
        			default: 
        				renderBody(g, now, xOffset, yOffset);
        				break;
        		}
        		break;
        	
        	case 1: 
        		renderDoor(g, now, xOffset, yOffset);
                break;
        	
            case 2:
            	renderKey(g, now, xOffset, yOffset);
                break;
            
            case 3: 
            	renderTrigger(g, now, xOffset, yOffset);
            	break;
            
            case 4: 
            	renderItem(g, now, xOffset, yOffset);
                break;
            
            case 5: 
            renderProp(g, now, xOffset, yOffset);
            break;
        }
    }

    /**
     * The clip is reset to a fixed 176x220 area before drawing. Mode 0 plays an animation timed
     * from stateStartTime and, when not looping, sets animDone once animate returns -1. Modes 1
     * and 2 draw a single frame.
     */
    private final void renderBody(Graphics g, long now, int xOffset, int yOffset)
    {
        long elapsed = now - stateStartTime;
        g.setClip(0, 0, 176, 220);
        if(blink == 0)
        {
            switch(renderMode)
            {
            	case 0: 
            		if(loop)
                    {
                        frameResult = GameCanvas.monsterSprites[type].animate(g, sprite, elapsed, getX() - xOffset, getY() - yOffset, flip, loop);
                    } else
                    {
                    	frameResult = GameCanvas.monsterSprites[type].animate(g, sprite, elapsed, getX() - xOffset, getY() - yOffset, flip, loop);
                    	if(frameResult == -1)
                        {
                            animDone = true;
                        }
                    }
            		break;
            		
            	case 1: 
            		GameCanvas.monsterSprites[type].drawFrame(g, sprite, getX() - xOffset, getY() - yOffset, flip);
                	break;
            		
            	case 2: 
            		GameCanvas.monsterSprites[type].drawFrame(g, sprite, getX() - xOffset, getY() - yOffset, flip);
                	break;
            }
        }
        switch(type)
        {
	        case 4: 
	        	// Boss explosions are drawn, looping, through phases 5 and 6, each from its own
	        	// start time.
	        	if(phase == 5 || phase == 6)
	            {
	        		for(int idx = 0; idx < 6; idx++)
	        		{
	        			GameCanvas.effectSprites.animate(g, 0, now - blastTimes[idx], blastX[idx] - xOffset, blastY[idx] - yOffset, true);
	        		}
	            }
	        	break;
	        
	        default: 
	        	// Other monsters show one non-looping effect during phase 5 only.
	        	if(phase == 5)
	            {
	                GameCanvas.effectSprites.animate(g, 0, elapsed, getX() - xOffset, getY() - yOffset, false);
	            }
	        	break;
        }
        
    }

    /**
     * Doors, keys, props and items are anchored at the bottom centre, drawn from x - width/2 and y
     * - height. When the opening animation ends, the player is moved to its fall target and set
     * standing.
     */
    private final void renderDoor(Graphics g, long now, int xOff, int yOff)
    {
        int drawX = getX() - (width >> 1) - xOff;
        int drawY = getY() - height - yOff;
        if(opening)
        {
            long elapsed = now - startTime;
            if(GameCanvas.furnitureSprites.animate(g, DOOR_ANIMS[doorStyle], elapsed, drawX, drawY, (byte)0, false) == -1)
            {
                opening = false;
                GameCanvas.player.moveToFallTarget();
                GameCanvas.player.stand();
            }
        } else
        {
            GameCanvas.furnitureSprites.drawFrame(g, DOOR_SPRITES[doorStyle], drawX, drawY, (byte)0);
        }
        // Lock n uses the palette that renderKey uses for keyColor n-1, so a lock matches its
        // key's colour.
        switch(lock)
        {
        	default:
        		break;
        	case 1: 
        		GameCanvas.itemSprites.setPalette(0);
        		break;
        		
            case 2:
            	GameCanvas.itemSprites.setPalette(2);
            	break;
            	
            case 3: 
            	GameCanvas.itemSprites.setPalette(1);
            	break;  
        }
        if(lock != 0)
        {
        	if(unlocking)
        	{
        		long elapsed = now - startTime;
        		if(GameCanvas.itemSprites.animate(g, 4, elapsed, drawX + 10, drawY + 9, (byte)0, false) == -1)
                {
                    // When the unlock animation ends, the door starts opening at once with a fresh
                    // startTime, the lock is removed and the player enters PLAYER_COMING.
                    startTime = now;
                    unlocking = false;
                    opening = true;
                    lock = 0;
                    GameCanvas.player.setState(Player.PLAYER_COMING, now);
                }
        	} else
            {
            	GameCanvas.itemSprites.drawFrame(g, GameCanvas.itemSprites.frameIndex(0, 4), drawX + 10, drawY + 9, (byte)0);
            }
            // Palette 2 is restored after each tinted draw, here and in renderKey.
            GameCanvas.itemSprites.setPalette(2);
        }
    }

    private final void renderKey(Graphics g, long now, int xOff, int yOff)
    {
        int drawX = getX() - (width >> 1) - xOff;
        int drawY = getY() - height - yOff;
        switch(keyColor)
        {
        	default:
        		break;
        	
        	case 0: 
            	GameCanvas.itemSprites.setPalette(0);
            	break;
            
            case 1: 
            	GameCanvas.itemSprites.setPalette(2);
            	break;
            case 2: 
            	GameCanvas.itemSprites.setPalette(1);
            	break;
        }
        
        // The key animation runs on absolute time, so every key is in the same frame.
        GameCanvas.itemSprites.animate(g, 0, now, drawX, drawY, true);
        GameCanvas.itemSprites.setPalette(2);
    }

    private final void renderProp(Graphics g, long now, int xOff, int yOff)
    {
        int drawX = getX() - (width >> 1) - xOff;
        int drawY = getY() - height - yOff;
        switch(propIndex)
        {
        	default: 
        		GameCanvas.furnitureSprites.drawFrame(g, sprite, drawX, drawY, (byte)0);
        		break;
        	
        	// Props 16, 21 and 28 animate in a loop; every other prop is a single frame.
        	case 16: 
        		GameCanvas.furnitureSprites.animate(g, 37, now, drawX, drawY, true);
            	break;
            
            case 21: 
            	GameCanvas.furnitureSprites.animate(g, 38, now, drawX, drawY, true);
            	break;
            
            case 28: 
            	GameCanvas.furnitureSprites.animate(g, 36, now, drawX, drawY, true);
            	break;
        }
    }

    private final void renderTrigger(Graphics g, long now, int xOff, int yOff)
    {
        switch(triggerType)
        {
        	case 1: 
        		GameCanvas.triggerSprites.animate(g, 0, now, getX() - xOff, getY() - yOff, true);
            	break;
        	
            case 2: 
            	GameCanvas.triggerSprites.animate(g, 2, now, getX() - xOff, getY() - yOff, true);
            	break;
        }
        // Type 2 also draws language string 79 at the trigger's position.
        if(triggerType == 2)
        {
            GameCanvas.smallFont.drawText(g, GameCanvas.langStrings[79], getX() - xOff, getY() - yOff, 20);
        }
    }

    private final void renderItem(Graphics g, long now, int xOff, int yOff)
    {
        // itemType 0 has no animation (-1 in ITEM_ANIMS) and is not drawn.
        if(itemType != 0)
        {
            int drawX = getX() - (width >> 1) - xOff;
            int drawY = getY() - height - yOff;
            GameCanvas.itemSprites.animate(g, ITEM_ANIMS[itemType], now, drawX, drawY, true);
        }
    }

    /**
     * Record: style byte, lock byte, then x and y ints. Any read failure prints the trace and
     * returns null instead of throwing.
     */
    public static final Enemy readDoor(DataInputStream is)
    {
        try
        {
            byte doorStyle = is.readByte();
            byte lock = is.readByte();
            int x = is.readInt();
            int y = is.readInt();
            Enemy enemy = new Enemy();
            enemy.initDoor(doorStyle, lock, x, y);
            return enemy;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Record: item type byte, then x and y ints. Returns null on failure.
     */
    public static final Enemy readItem(DataInputStream is)
    {
        try
        {
            byte itemType = is.readByte();
            int x = is.readInt();
            int y = is.readInt();
            Enemy enemy = new Enemy();
            enemy.initItem(itemType, x, y);
            return enemy;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Record: prop index byte, then x and y ints. Returns null on failure.
     */
    public static final Enemy readProp(DataInputStream is)
    {
        try
        {
            byte propIndex = is.readByte();
            int x = is.readInt();
            int y = is.readInt();
            Enemy enemy = new Enemy();
            enemy.initProp(propIndex, x, y);
            return enemy;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Record: key colour byte, then x and y ints. Returns null on failure.
     */
    public static final Enemy readKey(DataInputStream is)
    {
        try
        {
            byte keyColor = is.readByte();
            int x = is.readInt();
            int y = is.readInt();
            Enemy enemy = new Enemy();
            enemy.initKey(keyColor, x, y);
            return enemy;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Only types 2, 3 and 4 store a radius byte after the type. Other types have none and get
     * radius 1, so the record length depends on the type.
     */
    public static final Enemy readTrigger(DataInputStream is)
    {
        try
        {
        	byte triggerType = is.readByte();
        	byte radius;
            switch(triggerType)
            {
            	case 2:
            	case 3:
            	case 4:
            		radius = is.readByte();
            		break;
            	default:
            		radius = 1;
            		break;
            }
            
            int x = is.readInt();
            int y = is.readInt();
            Enemy enemy = new Enemy();
            enemy.initTrigger(triggerType, radius, x, y);
            return enemy;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The record order differs from initEnemy's parameters: type, an ignored byte, drop item,
     * radius, side, health int, wait seconds, x, y, then a count byte. The reads after it keep the
     * stream positioned at the next record.
     */
    public static final Enemy readEnemy(DataInputStream is)
    {
        try
        {
            byte type = is.readByte();
        	is.readByte();
            byte dropItem = is.readByte();
            byte radius = is.readByte();
            byte side = is.readByte();
            int health = is.readInt();
            byte waitSeconds = is.readByte();
            int x = is.readInt();
            int y = is.readInt();
            Enemy enemy = new Enemy();
            enemy.initEnemy(type, health, waitSeconds, side, dropItem, radius, x, y);
            // skip the trailing coordinate pairs
            for(byte extras = is.readByte(); extras > 0; extras--)
            {
                is.readInt();
                is.readInt();
            }

            return enemy;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
}

/*
 * Keeps the level's camera, draws the tile map through a wrap-around back buffer, steps and draws
 * the player, enemies, minions and shots, scores level endings and life loss, and finds A* paths
 * over a tile grid. Camera and path state are static and shared; only the buffer offsets (mapRow,
 * mapCol and their next and prev values) belong to the instance. setBounds must run before reset,
 * because reset places the camera with clampTarget and builds the path grid that findPath needs.
 * Each frame, update advances the clock and moveCamera eases the camera. getScrollFlags then
 * writes the tiles crossed into a two-byte array, scroll repaints only those strips, and render
 * copies the buffer and draws the actors.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.sh.Mid;

public final class MapRenderer {

	/**
	 * Buffer row holding the camera's top tile row; fillTiles sets it to 0 and scroll moves it
	 * modulo bufferRows, so the back buffer works as a ring that drawBackground splits here.
	 */
	private int mapRow;

	private int mapCol;
	/**
	 * Spawn position in pixels, read by reset and resetLevel for both the player and the camera.
	 */
	public static int startX;

	public static int startY;

	/**
	 * Map limits in pixels from setBounds; clampTarget keeps the view inside them.
	 */
	private static int minX;
	private static int minY;
	private static int maxX;
	private static int maxY;

	/**
	 * Camera tile as of the last fillTiles or scroll; getScrollFlags compares the live camera tile
	 * against it, and scroll refreshes it after painting.
	 */
	private static int cameraTileX;
	private static int cameraTileY;
	/**
	 * Camera position with 10 fractional bits (pixels << 10), so stepCamera can move by sub-pixel
	 * amounts; getCameraX and getCameraY shift them back.
	 */
	private static int cameraXFixed;
	private static int cameraYFixed;
	private static int targetX;
	private static int targetY;
	private static int viewWidth;
	private static int viewHeight;
	private static int halfViewWidth;
	/**
	 * Distance of the player from the view's left or top edge; for a 176 by 220 view both
	 * horizontal anchors are 88, top is 73 and bottom is 146.
	 */
	private static int anchorXRight;
	private static int anchorXLeft;
	private static int anchorYTop;
	private static int anchorYBottom;
	/**
	 * A single hit effect; a new showHitSpark replaces one that is still playing.
	 */
	private static boolean sparkShown;
	private static int sparkX, sparkY;
	private static long sparkStart;
	/**
	 * Game clock, advanced by 40 per update and passed to every update, render and animation call.
	 */
	private static long frameTime;
	/**
	 * Set by scroll: nextRow and nextCol are the new buffer offsets, prevRow and prevCol the old
	 * ones, where the strip painters start.
	 */
	public int nextRow;
	public int nextCol;
	public int prevRow;
	public int prevCol;

	/**
	 * A* state built by buildGrid: open list sorted by total cost, closed list, one node per map
	 * tile, and the expansion cap.
	 */
	private static Vector closedNodes;
	private static Vector openNodes;
	private static PathNode[][] nodeGrid;
	private static int maxIterations;
	private static boolean allowDiagonal;
	
	public static final void showHitSpark(int x, int y, long time){
		sparkX = x;
		sparkY = y;
		sparkStart = time;
		sparkShown = true;
	}
	
	/**
	 * While shaking, the background is offset by a jitter taken from the clock: px runs from -3 to
	 * 2 and py from -2 to 1, e.g. frameTime 400 gives px 1 and py -1. Actors are drawn at the
	 * unshaken camera, and fillScreenBorders gets the same offsets afterwards.
	 */
	public final void render(Graphics g, int x, int y) {

		byte px, py;
		if(GameCanvas.shaking) {
			px = (byte) (frameTime / 25 % 6 - 3);
			py = (byte) (frameTime / 30 % 4 - 2);
		} // end if
		else px = py = 0;
		drawBackground(g, x - px, y - py, GameCanvas.currentLevel.tileWidth, GameCanvas.currentLevel.tileHeight);
		renderObjects(g, getCameraX(), getCameraY());

		if(GameCanvas.shaking)
			GameCanvas.fillScreenBorders(g, px, py);
	}
	
	/**
	 * Draws the player and visible enemies in ascending getSortKey order, then minions, then the
	 * spark on top; each element of visibleObjects is cast to Enemy. The bubble sort swaps only on
	 * a strictly greater key, so equal keys keep their order and the player, placed first, stays
	 * behind enemies with the same key.
	 */
	private final void renderObjects(Graphics graphics, int cameraX, int cameraY) {

		int count;
		Actor[] renderList = new Actor[(count = GameCanvas.visibleObjects.size()) + 1];
		for(int i = 0; i < count + 1; i++) {
			renderList[i] = null;
		} // end for
		renderList[0] = GameCanvas.player;
		for(int i = 1; i < count + 1; i++) {
			renderList[i] = (Enemy) GameCanvas.visibleObjects.elementAt(i - 1);
		} // end for

		for(int i = 1; i < renderList.length; i++) {
			for(int j = 0; j < renderList.length - i; j++) {
				if(renderList[j].getSortKey() > renderList[j + 1].getSortKey()) {
					Actor temp = renderList[j];
					renderList[j] = renderList[j + 1];
					renderList[j + 1] = temp;
				} // end if
			} // end for
		} // end for

		for(int i = 0; i < renderList.length; i++) {
			renderList[i].render(graphics, frameTime, cameraX, cameraY);
		} // end for
		
		renderMinions(graphics, frameTime, cameraX, cameraY);

		// The effect position is in world pixels, so the camera is subtracted; animate returning
		// -1 ends the spark.
		if(sparkShown) {
			if(GameCanvas.effectSprites.animate(graphics, 1, frameTime - sparkStart, sparkX - cameraX, sparkY - cameraY, (byte) 0, false) == -1) {
				sparkShown = false;
			}
		}
	}

	/**
	 * Walks the minion linked list through next, drawing only active entries.
	 */
	private static void renderMinions(Graphics graphics, long t, int cameraX, int cameraY) {

	        Actor object = (Actor) GameCanvas.minionList.head;

	        while(object != null) {

	            if(object.active) {
	                object.render(graphics, t, cameraX, cameraY);
	            } // end if

	            object = (Actor) object.next;

	        } // end while
	}
    
    /**
     * Order matters: setViewport places the camera before fillTiles reads its tile, and the path
     * grid is rebuilt for the current level with a 12-expansion cap and diagonals allowed.
     */
    public final void reset() {
    	setViewport(startX, startY, 176, 220);
		fillTiles();
		buildGrid(GameCanvas.currentLevel, 12, true);
    }

	public static final long getFrameTime() {
		return frameTime;
	}
	
	public final void update() {
		advance();
	}
	
	/**
	 * The clock moves first so the player, enemies and shots all see the same frameTime.
	 */
	private final void advance() {

		frameTime += 40;
		updatePlayer();
		updateEnemies();
		updateShots();
	}

	private static void updatePlayer() {
		GameCanvas.player.update(frameTime);
	}

	private static void updateEnemies() {

		if(GameCanvas.visibleObjects != null) {

			for(int i = 0; i < GameCanvas.visibleObjects.size(); i++) {
				((Enemy) GameCanvas.visibleObjects.elementAt(i)).update(frameTime);
			}

		}

	}

	/**
	 * Updates every active shot in the linked list, then calls GameCanvas.updateObjects once after
	 * all of them.
	 */
	private static void updateShots() {

	        Actor object = (Actor) GameCanvas.shotList.head;

	        while(object != null) {

	            if(object.active) {
	                object.update(frameTime);
	            } // end if

	            object = (Actor) object.next;

	        } // end while


	        GameCanvas.updateObjects();
	}
	
	/**
	 * Adds a completion, kill and health bonus. For example level index 3 with 30 kills and 70
	 * health earns 500 + 25 + 50 = 575; health below 33 earns no health bonus, and index 7 earns
	 * 10000 instead of 500.
	 */
	private static final void addBonus() {
		
		if(GameCanvas.levelIndex == 7)
			GameCanvas.score += 10000;
		else GameCanvas.score += 500;
		
		if(GameCanvas.levelKills < 20)	GameCanvas.score += 10;
		else if(GameCanvas.levelKills >= 20 && GameCanvas.levelKills < 40)	GameCanvas.score += 25;
		else if(GameCanvas.levelKills >= 40 && GameCanvas.levelKills < 50)	GameCanvas.score += 60;
		else GameCanvas.score += 100;
		
		if(GameCanvas.player.health == 100)	GameCanvas.score += 100;
		else if(GameCanvas.player.health < 100 && GameCanvas.player.health >= 66)	GameCanvas.score += 50;
		else if(GameCanvas.player.health < 66 && GameCanvas.player.health >= 33)	GameCanvas.score += 25;
	}
	
	/**
	 * Puts the camera on its target at once, with no easing, and records its tile so the next
	 * getScrollFlags reports no movement.
	 */
	private static void setViewport(int x, int y, int width, int height) {

		viewWidth = width;
		viewHeight = height;
		halfViewWidth = viewWidth >> 1;
		anchorXRight = halfViewWidth;
		anchorXLeft = halfViewWidth;
		anchorYBottom = 2 * height / 3;
		anchorYTop = height / 3;

		computeTarget(x, y);
		cameraXFixed = targetX << 10;
		cameraYFixed = targetY << 10;

		cameraTileX = getCameraTileX();
		cameraTileY = getCameraTileY();
	}

	/**
	 * Map size in pixels, e.g. 40 columns of 24 pixels give maxX 960.
	 */
	public static void setBounds(int width, int height, byte tileWidth, byte tileHeight) {

		minX = MapRenderer.minY = 0;
		maxX = width * tileWidth;
		maxY = height * tileHeight;
	}

	/**
	 * Steps toward the target set on the previous call before setting the new one, so the camera
	 * trails a target change by one frame.
	 */
	public final void moveCamera(int locX, int locY) {
		stepCamera();
		computeTarget(locX, locY);
	}

	/**
	 * Both horizontal anchors equal half the view width, so the player is centred whatever the
	 * facing; facing 1 puts the player a third down the view, any other facing two thirds down.
	 * Example: y 500 facing 1 gives target y 427 before clamping.
	 */
	private static void computeTarget(int x, int y) {
		x = x - ((GameCanvas.player.facing == 2) ? anchorXRight : anchorXLeft);
		y = y - ((GameCanvas.player.facing == 1) ? anchorYTop : anchorYBottom);
		clampTarget(x, y);
	}

	/**
	 * Negative targets go to the minimum, and a target whose view would pass the map's far edge is
	 * pulled back, e.g. maxX 960, view 176 and x 900 give targetX 784.
	 */
	private static void clampTarget(int x, int y) {
		targetX = (x < 0) ? minX : x;
		targetY = (y < 0) ? minY : y;

		if(x + viewWidth > maxX)
			targetX = maxX - viewWidth;

		if(y + viewHeight > maxY)
			targetY = maxY - viewHeight;
	}

	/**
	 * Each call moves each axis 3500 fixed units, about 3.4 pixels, toward the target and snaps
	 * exactly onto it once reached or passed. Example: camera x 100 and target 110 give 103, then
	 * 106, then 110 with the fraction cleared. The vertical half returns early while the target is
	 * not yet reached, so only a reach or overshoot falls through to the snap.
	 */
	private static void stepCamera() {
		if(getCameraX() != targetX) {
			if(getCameraX() < targetX) {
				cameraXFixed += 3500;

				if(getCameraX() >= targetX) {
					cameraXFixed = targetX << 10;
				}
			} // end if
			else {
				cameraXFixed -= 3500;

				if(getCameraX() < targetX) {
					cameraXFixed = targetX << 10;
				}
			} // end else
		} // end if

		if(getCameraY() != targetY) {
			if(getCameraY() < targetY) {
				cameraYFixed += 3500;

				if(getCameraY() < targetY) {
					return;
				}
			} // end if
			else {
				cameraYFixed -= 3500;

				if(getCameraY() >= targetY) {
					return;
				}
			} // end else

			cameraYFixed = targetY << 10;
		} // end if
	}

	public static final boolean isVisible(int left, int top, int width, int height) {
		return Utils.overlaps(left, top, width, height, getCameraX(), getCameraY(), viewWidth, viewHeight);
	}

	public static final int getCameraX() {
		return cameraXFixed >> 10;
	}

	public static final int getCameraY() {
		return cameraYFixed >> 10;
	}

	private static int getCameraTileX() {
		return getCameraX() / GameCanvas.currentLevel.tileWidth;
	}

	private static int getCameraTileY() {
		return getCameraY() / GameCanvas.currentLevel.tileHeight;
	}

	/**
	 * Pixel offset of the camera inside the tile recorded in cameraTileX; it can leave the 0 to
	 * tileWidth-1 range until scroll refreshes that tile.
	 */
	public static int getOffsetX() {
		return getCameraX() - cameraTileX * GameCanvas.currentLevel.tileWidth;
	}
	
	public static int getOffsetY() {
		return getCameraY() - cameraTileY * GameCanvas.currentLevel.tileHeight;
	}

	/**
	 * screenRow and screenCol pick the back-buffer cell, mapRow and mapCol the map cell in
	 * row-major order. Layer 1 is drawn over layer 0; a zero cell or tile index 0 draws nothing,
	 * and other indexes are one-based, hence tile - 1.
	 */
	private static void drawTile(Graphics g, int screenRow, int screenCol, int mapRow, int mapCol) {

		int px = screenCol * GameCanvas.currentLevel.tileWidth;
		int py = screenRow * GameCanvas.currentLevel.tileHeight;
		int index = mapRow * GameCanvas.currentLevel.columns + mapCol;
		byte flags;
		for(byte layer = 0; layer < 2; layer++) {
			if((flags = GameCanvas.currentLevel.getCell(layer, index)) != 0) {
				byte tile = LevelMap.getTileIndex(flags);
				flags = LevelMap.getTileFlags(flags);
				if(tile > 0) GameCanvas.tilesets[layer].draw(g, px, py, tile - 1, flags);
			}
		}
	}

	/**
	 * Stores the tile distance moved since the last fill or scroll in flush (x in [0], y in [1])
	 * and returns a mask: 1 left, 2 right, 4 up, 8 down. Example: crossing from tile column 3 to 4
	 * gives flush[0] 1 and flag 2. The recorded tile is not updated here, so repeated calls report
	 * the same move until scroll runs.
	 */
	public static int getScrollFlags(byte[] flush) {

		int flags = 0;
		int tileX = getCameraTileX();
		int tileY = getCameraTileY();
		flush[0] = (byte) (tileX - cameraTileX);
		flush[1] = (byte) (tileY - cameraTileY);

		switch(flush[0]) {
			case 0:
				break;
			default:
				flags = flush[0] > 0 ? 2 : 1;
		}


		switch(flush[1]) {
			case 0:
				break;
			default:
				flags |= flush[1] > 0 ? 8 : 4;
		}

		return flags;
	}
	
	 /**
	  * Repaints the whole back buffer from the camera's tile and resets the ring offsets to 0, so
	  * buffer cell (row, col) holds map tile (camera tile row + row, camera tile column + col).
	  */
	 private void fillTiles() {
	        mapCol = mapRow = 0;
	        int mapY = getCameraTileY();
	        int mapX = getCameraTileX();
	        int y = mapY;
	        for(int row = 0; row < GameCanvas.bufferRows; row++) {
	            int x = mapX;
	            for(int col = 0; col < GameCanvas.bufferCols; col++) {
	                drawTile(GameCanvas.backBufferGraphics, row, col, y, x);
	                x++;
	            }
	            y++;
	        }
	    }
	 
	   /**
	    * Moves the ring offsets by the tile deltas, wrapping below zero by adding the buffer size
	    * once, e.g. with 10 buffer rows mapRow 9 and +2 becomes 1, mapRow 0 and -1 becomes 9.
	    * Offsets change before painting because the strip painters read mapRow and mapCol; rows
	    * are painted before columns.
	    */
	   public final void scroll(byte[] flush) {

	       if(flush[1] != 0) {

	           nextRow = flush[1] > 0 ?
	                   (mapRow + flush[1]) % GameCanvas.bufferRows :
	                       (nextRow = mapRow + flush[1]) < 0 ?
	                               nextRow + GameCanvas.bufferRows : nextRow;

	           prevRow = mapRow;
	           mapRow = nextRow;

	       } // END IF

	        if(flush[0] != 0) {

	            nextCol = flush[0] > 0 ?
	                    (mapCol + flush[0]) %  GameCanvas.bufferCols :
	                        (nextCol = mapCol + flush[0]) < 0 ?
	                                nextCol + GameCanvas.bufferCols : nextCol;

	            prevCol = mapCol;
	            mapCol = nextCol;

	        } // END IF

	        if(flush[1] != 0) {
	            if(flush[1] > 0) {
	                scrollRowsDown(flush[1]);
	            }// END IF
	            else {
	                scrollRowsUp(flush[1]);
	            } // END ELSE
	            cameraTileY = getCameraTileY();
	        }// END IF

	        if(flush[0] != 0) {

	            if(flush[0] > 0) {
	        scrollColumnsRight(flush[0]);
	            } // END IF
	            else {
	        scrollColumnsLeft(flush[0]);
	            } //END ELSE
	            cameraTileX = getCameraTileX();
	        } // END IF
	    }

	 /**
	  * The camera moved left, so the leftmost |flush| map columns from the camera tile are painted
	  * into buffer columns from nextCol, down every buffer row starting at mapRow. Example: 9
	  * buffer columns, old mapCol 0, flush -1: map column cameraTileX lands in buffer column 8.
	  */
	 private final void scrollColumnsLeft(byte flush) {
			int mapY = getCameraTileY();
	        int mapX = getCameraTileX();

	        int col = nextCol;
	        int x = mapX;

	        for(int i = 0; i < Math.abs(flush); i++) {

	                int y = mapY;
	                int row = mapRow;

	                for(int y2 = 0; y2 < GameCanvas.bufferRows; y2++) {
	            drawTile(GameCanvas.backBufferGraphics, row, col, y, x);
	                    y++;
	            row = ++row % GameCanvas.bufferRows;
	        } // END FOR

	                x++;
	                col = ++col % GameCanvas.bufferCols;
		}
	 }
	 
	 /**
	  * The camera moved right, so the map columns just past the old right edge fill the slots that
	  * left on the left, starting at prevCol. Example: 9 buffer columns, prevCol 0, camera tile 5,
	  * flush 1: map column 13 lands in buffer column 0, which now follows column 8.
	  */
	 private final void scrollColumnsRight(byte flush) {

			int mapY = getCameraTileY();
	        int mapX = getCameraTileX() + GameCanvas.bufferCols;

	        int col = prevCol;

	        int x = mapX - flush;

	        for(int i = 0; i < flush; i++) {

	                int y = mapY;
	                int row = mapRow;

	                for(int y2 = 0; y2 < GameCanvas.bufferRows; y2++) {
	            drawTile(GameCanvas.backBufferGraphics, row, col, y, x);
	                    y++;
	            row = ++row % GameCanvas.bufferRows;
	                }

	                x++;
	                col = ++col % GameCanvas.bufferCols;

		}
	 }

	 /**
	  * Row counterpart of scrollColumnsLeft: the top |flush| map rows go into buffer rows from
	  * nextRow, across every buffer column starting at mapCol.
	  */
	 private final void scrollRowsUp(byte flush) {

	        int mapY = getCameraTileY();
	        int mapX = getCameraTileX();

	        int row = nextRow;

	        int y = mapY;

	        for(int i = 0; i < Math.abs(flush); i++) {

	                int x = mapX;
	                int col = mapCol;

	                for(int col2 = 0; col2 < GameCanvas.bufferCols; col2++) {

	            drawTile(GameCanvas.backBufferGraphics, row, col, y, x);

	                    x++;
	            col = ++col % GameCanvas.bufferCols;
	        } // END FOR

	                y++;
	                row = ++row % GameCanvas.bufferRows;

		}


	    }

	 /**
	  * Row counterpart of scrollColumnsRight: map rows from cameraTileY + bufferRows - flush
	  * replace the rows that left the top, starting at buffer row prevRow.
	  */
	 private final void scrollRowsDown(byte flush) {


	        int mapY = getCameraTileY() + GameCanvas.bufferRows;

	        int mapX = getCameraTileX();


	        int row = prevRow;

	        int y = mapY - flush;

	        for(int i = 0; i < flush; i++) {

	                int x = mapX;
	                int col = mapCol;

	                for(int col2 = 0; col2 < GameCanvas.bufferCols; col2++) {

	            drawTile(GameCanvas.backBufferGraphics, row, col, y, x);

	                    x++;
	            col = ++col % GameCanvas.bufferCols;
	        } // END FOR

	                y++;
	                row = ++row % GameCanvas.bufferRows;
		}

	 }
	 
	    /**
	     * Draws the back buffer four times so the ring's split at (mapCol, mapRow) lines up on
	     * screen. Example: 24-pixel tiles, 9 buffer columns, mapCol 3: px is 72 and pw 144, so the
	     * first copy puts buffer column 3 at x and the second puts column 0 at x + 144, just after
	     * column 8.
	     */
	    private final void drawBackground(Graphics graphics, int x, int y, byte tileWidth, byte tileHeight) {

	        int colRemaining = GameCanvas.bufferCols - mapCol;
	        int rowRemaining = GameCanvas.bufferRows - mapRow;
	        int px;
	        int py;
	        px = mapCol * tileWidth;
	        int pw = colRemaining * tileWidth;
	        py = mapRow * tileHeight;
	        int ph = rowRemaining * tileHeight;

	        graphics.setClip(0, 0, 176, 220);

	        // draw top left corner
	        graphics.drawImage(GameCanvas.backBuffer, x - px, y - py, Graphics.TOP | Graphics.LEFT);

	        // draw top right corner
	        graphics.drawImage(GameCanvas.backBuffer, x + pw, y - py, Graphics.TOP | Graphics.LEFT);

	        // draw bottom left corner
	        graphics.drawImage(GameCanvas.backBuffer, x - px, y + ph, Graphics.TOP | Graphics.LEFT);

	        // draw bottom right corner
	        graphics.drawImage(GameCanvas.backBuffer, x + pw, y + ph, Graphics.TOP | Graphics.LEFT);
	    }
	    
	    /**
	     * Unlocks the next level only when the highest unlocked one was finished and its index is
	     * below 7. The bonus is added before scoreToSend is set, so it is included; index 7 ends
	     * the game instead of advancing.
	     */
	    public static final void nextLevel() {

	    	if(GameCanvas.levelIndex == GameCanvas.unlockedLevels - 1)
	    		if(GameCanvas.levelIndex < 7)
	    			GameCanvas.unlockedLevels++;

	    	addBonus();
	    	NetRequest.recordStats(GameCanvas.gameTime, 0, 0, 0); 	
	    	GameCanvas.gameTime = 0;
	    	GameCanvas.scoreToSend = GameCanvas.score;
	    	
	    	if(GameCanvas.levelIndex == 7) {
	    		GameCanvas.menuId = 10;
	    		GameCanvas.menuFlags = 4;
	    		GameCanvas.endingType = 2;
	    		GameCanvas.resetCheat();
	    	} else {
		    	GameCanvas.levelIndex++;
		    	GameCanvas.menuId = 9;
		    	GameCanvas.menuFlags = 1;
		    	GameCanvas.endingType = 0;
	    	}
	    	
	    	GameCanvas.levelFinished = true;
	    	GameCanvas.saveGame();
	    }
	    
	    /**
	     * Lives drop first; the prompt shows only if some remain, and only its result 1 restarts
	     * the level, while any other result or no lives resets the game. scoreToSend is added to
	     * here, whereas nextLevel assigns it.
	     */
	    public static final void loseLife() {

	    	NetRequest.recordStats(GameCanvas.gameTime, 0, 0, 0);
	    	GameCanvas.gameTime = 0;
	    	GameCanvas.scoreToSend += GameCanvas.score;
	    	if(--GameCanvas.lives > 0 && ReaderView.runScreen(1, 1, GameCanvas.langStrings[51].toCharArray(), null, GameCanvas.gameFont, Mid.canvas, 48) == 1) {
	    		GameCanvas.enableAllActions();
	    		GameCanvas.world.resetLevel();
	        } else {
	        	resetGame();
	        }
	    	  	
	    }
	    
	    /**
	     * Respawns the player and refills the buffer around the spawn point; the path grid from
	     * reset is kept.
	     */
	    private void resetLevel() {

	    	GameCanvas.player.respawn(startX, startY);
	    	setViewport(startX, startY, 176, 220);
	    	fillTiles();
	    	NetRequest.recordStats(0, 1, 0, 0); 
	    }

	    /**
	     * unlockedLevels is left as it was.
	     */
	    private static void resetGame() {
	    	GameCanvas.score = 0;
	    	GameCanvas.levelIndex = 0;
	    	GameCanvas.lives = 3;
	    	GameCanvas.menuId = 11;
	    	GameCanvas.menuFlags = 4;	    	
	    	GameCanvas.endingType = 1;
	    	GameCanvas.levelFinished = true;
	    }

	/**
	 * Rounds toward zero to a 24-pixel boundary, e.g. 50 gives 48; the size is fixed here, not
	 * read from the level.
	 */
	public static final int snapToTileX(int x) {
		return x / 24 * 24;
	}

	public static final int snapToTileY(int y) {
		return y / 24 * 24;
	}


    /**
     * Clamps into 0..rows-1, so any pixel y yields a valid grid row.
     */
    public static final int tileRowAt(int y) {
	
		int sy = y / 24;
	
		if(sy < 0) {
			sy = 0;
		}
	
		if(sy >= GameCanvas.currentLevel.rows) {
			sy = GameCanvas.currentLevel.rows - 1;
		}
	
		return sy;
    }
    
    public static final int tileColumnAt(int x) {
	
		int sx = x / 24;
	
		if(sx < 0) {
			sx = 0;
		}
	
		else if(sx >= GameCanvas.currentLevel.columns) {
			sx = GameCanvas.currentLevel.columns - 1;
		}
	
		return sx;
    }

    /**
     * Coordinates outside the map, a missing tileset, an empty cell or tile index 0 all return 1;
     * otherwise the tileset's value for the one-based index. The edge tests use >, so x equal to
     * the map width passes and is clamped to the last column.
     */
    public static final byte getTileAt(int x, int y, int layer) {
    	
		if((x < 0) ||
				(y < 0) ||
				(y > GameCanvas.currentLevel.rows * GameCanvas.currentLevel.tileHeight) ||
				(x > GameCanvas.currentLevel.columns * GameCanvas.currentLevel.tileWidth)) {
		    // return something that will stop any movement
		    return 1;
		}
		
		if(GameCanvas.tilesets != null) {
			int row = tileRowAt(y);
			int col = tileColumnAt(x);
			
			byte flags;    
			int tile = (row * GameCanvas.currentLevel.columns + col);
			if((flags = GameCanvas.currentLevel.getCell(layer, tile)) != 0) {
				byte tileIndex = LevelMap.getTileIndex(flags);
				if(tileIndex > 0)
					return GameCanvas.tilesets[layer].getTile(tileIndex - 1);
			}
		} // end if
		
		return 1;
    }
	
	public static final Enemy[] growArray(Enemy[] array, int size) {

	        Enemy[] newArray = new Enemy[array.length + size];
	        System.arraycopy(array, 0, newArray, 0, array.length);
	        return newArray;
    }



    /**
     * Samples each tile at its top-left pixel; since empty cells return 1 they count as passable.
     */
    private static void buildGrid(LevelMap level, int maxIterations, boolean diagonal) {

        closedNodes = new Vector();
        openNodes = new Vector();
        MapRenderer.maxIterations = maxIterations;
        allowDiagonal = diagonal;

        nodeGrid = new PathNode[level.rows][level.columns];
        for(int i = 0; i < level.rows; i++) {
            for(int j = 0; j < level.columns; j++) {

                nodeGrid[i][j] = new PathNode();
                nodeGrid[i][j].init(i, j);

                // a node is passable only if every layer yields tile value 1
                for(byte k = 0; k < 2; k++) {
                    nodeGrid[i][j].passable = getTileAt(j * 24, i * 24, k) == 1 && (k != 1 || nodeGrid[i][j].passable);
                } // end for
            } // end for
        } // end for
        markBlocked(nodeGrid);
    }

    /**
     * Each object of kind 5 blocks every tile its box covers, stepping 24 pixels from its snapped
     * top and left. Example: top 30 and bottom 80 visit 24, 48 and 72, rows 1 to 3; off-map parts
     * clamp onto edge tiles.
     */
    private static final void markBlocked(PathNode[][] grid) {

        for(int i = 0; i < GameCanvas.levelObjects.length; i++) {

            if(GameCanvas.levelObjects[i].kind == 5) {
                for(int j = snapToTileY(GameCanvas.levelObjects[i].getTop()); j < GameCanvas.levelObjects[i].getBottom(); j += 24) {
                    for(int k = snapToTileX(GameCanvas.levelObjects[i].getLeft()); k < GameCanvas.levelObjects[i].getRight(); k += 24) {
                        int l = tileRowAt(j);
                        int m = tileColumnAt(k);
                        grid[l][m].passable = false;
                    } // end for
                } // end for
            } // end if

        } // end for

    }

    /**
     * Returns null when the destination tile is impassable or unreached, or equals the start,
     * because its parent is cleared just before the search. Otherwise the Vector runs from
     * destination back to start. The destination's parent is the reached flag, so a path is
     * returned even if the cap stops the loop after the destination was queued but before it was
     * polled.
     */
    public static final Vector findPath(int x1, int y1, int x2, int y2) {

        int srow = tileRowAt(y1);
        int scol = tileColumnAt(x1);
        int drow = tileRowAt(y2);
        int dcol = tileColumnAt(x2);
        if(!inBounds(drow, dcol)) {
            return null;
        }

        PathNode currentNode;
        nodeGrid[srow][scol].reset();
        closedNodes.removeAllElements();
        openNodes.removeAllElements();
        addOpen(nodeGrid[srow][scol]);
        nodeGrid[drow][dcol].parent = null;
        // Expands at most maxIterations nodes, stopping early when the open list empties or its
        // cheapest node is the destination.
        for(int count = 0; count < maxIterations && openNodes.size() != 0 && (currentNode = pollOpenNode()) != nodeGrid[drow][dcol]; count++) {

            removeOpen(currentNode);
            addClosed(currentNode);
            for(int i = -1; i < 2; i++) {

                for(int j = -1; j < 2; j++) {

                    // Skips the node itself, and diagonals unless allowed, leaving 8 or 4
                    // neighbours.
                    if((j != 0 || i != 0) && (allowDiagonal || j == 0 || i == 0)) {

                        // get the neighbour nodeGrid co-ordinates
                        int neighbourX = j + currentNode.col;
                        int neighbourY = i + currentNode.row;
                        if(neighbourY < 0 || neighbourX < 0 || !inBounds(neighbourY, neighbourX)) {
                            continue;
                        }
                        PathNode neighbour = nodeGrid[neighbourY][neighbourX];
                        if(nodeGrid[neighbourY][neighbourX].passable) {

                            int cost = currentNode.cost + moveCost(i, j);
                            if(isOpen(neighbour) && cost < neighbour.cost) {
                                removeOpen(neighbour);
                            }

                            // A cheaper route to a known node removes it from both lists so the
                            // check below re-adds it with the new parent and cost.
                            if(cost < neighbour.cost) {
                                if(isOpen(neighbour)) {
                                    removeOpen(neighbour);
                                }
                                if(isClosed(neighbour)) {
                                    removeClosed(neighbour);
                                }
                            }

                            if(!isOpen(neighbour) && !isClosed(neighbour)) {
                                neighbour.parent = currentNode;
                                neighbour.cost = cost;
                                // Positions go in as pixels, so the estimate for two straight
                                // tiles is 480 while moving them costs 20.
                                neighbour.heuristic = estimateCost(neighbourY * 24, neighbourX * 24, drow * 24, dcol * 24);
                                addOpen(neighbour);
                            } // END IF
                        } // END IF
                    } // END IF
                } // END FOR
            } // END FOR
        } // END FOR

        if(nodeGrid[drow][dcol].parent == null) {
            return null;
        } // END IF

        Vector path = new Vector();
        PathNode target = nodeGrid[drow][dcol];

        while(target != nodeGrid[srow][scol]) {
            path.addElement(target);
            target = target.parent;
        } // end while

        path.addElement(nodeGrid[srow][scol]);


        return path;
    }

    /**
     * 10 for a straight step, 14 for a diagonal, 0 for no move, which findPath never asks for.
     */
    private static final int moveCost(int dy, int dx) {

        switch(dy) {
            case 0:
                switch(dx) {
                    case -1:
                    case 1:
                        return 10;
                }
                break;
            case 1:
            case -1:
                switch(dx) {
                    case 1:
                    case -1:
                        return 14;
                    default:
                        return 10;
                }
        }
        return 0;
    }
    
    /**
     * addOpen keeps the list in ascending getTotalCost order, so the first element is the
     * cheapest; the caller checks it is non-empty first.
     */
    private static final PathNode pollOpenNode() {
        return (PathNode) openNodes.elementAt(0);
    }

    /**
     * Inserts before the first node with a strictly greater total, so equal totals keep arrival
     * order.
     */
    private static final void addOpen(PathNode node) {


        if(openNodes.size() == 0) {
            openNodes.addElement(node);
            return;
        }

        for(int i = 0; i < openNodes.size(); i++) {

            PathNode temp = (PathNode) openNodes.elementAt(i);
            if(temp.getTotalCost() > node.getTotalCost()) {
                openNodes.insertElementAt(node, i);
                return;
            }
        } // end for

        // costliest node so far goes to the end
        openNodes.addElement(node);
    }

    private static final boolean isOpen(PathNode node) {
        return openNodes.contains(node);
    }

    private static final void removeOpen(PathNode node) {
        openNodes.removeElement(node);

       }

    private static final void addClosed(PathNode node) {
        closedNodes.addElement(node);

    }

    private static final boolean isClosed(PathNode node) {
        return closedNodes.contains(node);
    }

    private static final void removeClosed(PathNode node) {
        closedNodes.removeElement(node);

    }

    /**
     * x is a row and y a column; a cell counts only if it is inside the grid and passable.
     * Negative indexes are not checked here, so callers filter them.
     */
    private static final boolean inBounds(int x, int y) {

        if(x < nodeGrid.length && y < nodeGrid[x].length && nodeGrid[x][y].passable) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns a tile row, not pixels; a null element gives 0.
     */
    public static final int getPathY(Vector p, int index) {

        PathNode p2 = null;
        if((p2 = (PathNode) p.elementAt(index)) != null) {
            return p2.row;
        }
        else {
            return 0;
        }
    }

    public static final int getPathX(Vector p, int index) {

        PathNode p2 = null;
        if((p2 = (PathNode) p.elementAt(index)) != null) {
            return p2.col;
        }
        else {
            return 0;
        }
    }

    /**
     * Octile distance: 14 per diagonal step along the shorter axis, 10 per remaining straight
     * step. Example: deltas 5 and 2 give 14*2 + 10*3 = 58.
     */
    private static int estimateCost(int x1, int y1, int x2, int y2) {

        int deltaX = Math.abs(x1 - x2);
        int deltaY = Math.abs(y1 - y2);
        int result;
        if(deltaX > deltaY) {
            result = 14 * deltaY;
            deltaX -= deltaY;
            result += 10 * deltaX;
        }
        else {
            result = 14 * deltaX;
            deltaY -= deltaX;
            result += 10 * deltaY;
        }
        return result;
    }
	
}

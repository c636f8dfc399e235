/*
 * Runs modal full-screen views on a 176 by 220 display: scrolling text pages, a text-entry prompt,
 * a pause menu, a ranking list and a flickering film-style picture with text. A static entry
 * method builds a view, installs it as the canvas's activeScreen and blocks in runLoop. runLoop
 * steps update every 40 ms, repaints after any step and drains key events through handleInput
 * until a key handler clears running. The entry method then returns result or the typed text. The
 * constructor fixes geometry from layout, while type selects how keys and text are handled.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.sh.Mid;

public final class ReaderView {
   /**
    * Indices into GameCanvas.langStrings for the menu rows; when painted, the row at index 1 also
    * gets the music state appended.
    */
   private int[] pauseItems = new int[]{29, 17, 30};
   /**
    * Number of menu rows: one when the view has text, otherwise every entry of pauseItems.
    */
   private byte itemCount;
   public GameCanvas canvas;
   public int type = 0;
   public int layout = 0;
   public Image background;
   public BitmapFont font;
   public char[] text = new char[0];
   /**
    * Line breaks of text as produced by font.wrapLines for textWidth; stays null when text is
    * null, which scrollDown relies on.
    */
   public short[][] pageLines;
   public char[] title = new char[0];
   public int x = 0;
   public int y = 0;
   public int width = 0;
   public int height = 0;
   public int contentTop = 0;
   public int margin = 0;
   public int textX = 0;
   public int textY = 0;
   public int textWidth = 0;
   public int textHeight = 0;
   public int labelY = 0;
   /**
    * Held scroll direction: 1 up, 2 down, -1 none. A key sets it and it lasts until the next key
    * event, so update keeps scrolling every step meanwhile.
    */
   public int action = -1;
   private boolean running;
   public boolean scrollable = false;
   /**
    * Scroll position in pixels, moved 2 per step and kept between 0 and the limit computed in
    * scrollDown.
    */
   public int scroll = 0;
   /**
    * Whole text lines that fit in textHeight.
    */
   public int maxLines = 0;
   /**
    * Soft-key option bits passed to GameCanvas.drawOptions; bit 1 lets type 0 close on confirm and
    * bit 4 lets it close on the other key.
    */
   public int flags;
   /**
    * Highlighted menu row, wrapped around at both ends by handleInput.
    */
   private int selected;
   public int listHeight = 0;
   /**
    * Top of the first menu row, chosen to center the rows in the box below the title line.
    */
   private int baseY;
   /**
    * Per-step advance of each vertical line in layout 5, in pixels scaled by 1024; 8000 moves
    * about 7.8 pixels per step.
    */
   public static final int[] REEL_VELOCITIES = new int[]{8000, 14000, 12500, 4000, 19000};
   public static final byte REEL_COLUMNS;
   /**
    * Fixed-point x positions of those lines, allocated only for layout 5.
    */
   private int[] reelOffsets;
   /**
    * Set for the menu so that the first paint dims the whole screen once.
    */
   private boolean initialRepaint;
   /**
    * Value handed back by runScreen: 1 or 2 for the keys of type 1, the chosen row for type 5, 0
    * otherwise.
    */
   public int result = 0;

   /**
    * Geometry is set in three passes: the layout switch places the box, the common block derives
    * the text area from it, and a second switch adjusts layouts 2 and 4. Layout 0 gives a 176 by
    * 200 box at the top, so textHeight is 200 - 18 = 182.
    */
   private ReaderView(int type, int layout, char[] text, char[] title, BitmapFont font, GameCanvas canvas, int flags) {
      this.type = type;
      this.layout = layout;
      this.text = text;
      this.title = title;
      // The byte cast keeps -1 as -1, with every bit set.
      this.flags = (byte)flags;
      this.font = font;
      this.canvas = canvas;
      switch(layout) {
      case 0:
         this.x = 0;
         this.y = 0;
         this.width = 176 - this.x * 2;
         this.height = 220 - this.y - 20;
         break;
      case 1:
      case 2:
         this.x = 0;
         this.y = 20;
         this.width = 176 - this.x * 2;
         this.height = 220 - this.y - 20;
         break;
      case 3:
         this.x = 0;
         this.y = 55;
         this.width = 176;
         this.height = 55;
         this.itemCount = (byte)(text != null ?1 :pauseItems.length);
         int totalHeight = this.itemCount * (font.lineHeight + 3) - 3;
         // Example with lineHeight 10 and three rows: totalHeight is 3 * 13 - 3 = 36, so baseY =
         // 55 + 10 + (110 - 10 - 36) / 2 = 97.
         this.baseY = 55 + font.lineHeight + (110 - font.lineHeight - totalHeight >> 1);
         this.selected = 0;
         this.initialRepaint = true;
         break;
      case 4:
         this.height = 140;
         this.width = 138;
         this.y = 51;
         this.textX = 28;
         this.textY = this.y + 10;
         this.textWidth = this.width - 20;
         this.labelY = this.y + (this.height >> 1);
         break;
      case 5:
         this.x = 0;
         this.y = 110;
         this.width = 176 - this.x * 2;
         this.height = 220 - this.y - 20;
         // Positions start at 0, so every line begins at the left edge.
         this.reelOffsets = new int[REEL_COLUMNS];
      }

      this.contentTop = this.y + 2;
      this.margin = 5;
      this.textX = this.x + 2;
      this.textY = this.contentTop + this.margin + 2;
      this.textWidth = this.width - 4;
      // Four pixels of frame, twice the margin and four more pixels are taken from the box height.
      this.textHeight = this.height - 4 - this.margin * 2 - 4;
      int contentHeight = 0;
      if(text != null) {
         this.pageLines = font.wrapLines(text, this.textWidth);
         // No gap is counted after the last line; text taller than textHeight turns on scrolling.
         contentHeight = this.pageLines.length * (font.lineHeight + font.lineGap) - font.lineGap;
         this.action = -1;
         if(contentHeight > this.textHeight) {
            this.scrollable = true;
         }
      }

      this.maxLines = this.textHeight / (font.lineHeight + font.lineGap);
      switch(layout) {
      case 2:
         // Centers the text plus a 16-pixel label 8 pixels below it by shifting textY down half
         // the spare height; labelY then sits 8 pixels under the text.
         int freeY = this.textHeight - contentHeight - 16 - 8;
         this.textY += freeY >> 1;
         this.labelY = this.textY + contentHeight + 8;
         break;
      case 4:
         // Rows are 25 pixels with 2-pixel gaps, minus the 140-pixel window: 10 entries give 250 +
         // 18 - 140 = 128 pixels of scroll range. One more row is counted when saveVersion exceeds
         // the entry count.
         this.listHeight = GameCanvas.saveEntries.length * 25 + (GameCanvas.saveEntries.length - 1) * 2 - 140;
         if(GameCanvas.saveVersion > GameCanvas.saveEntries.length) {
            this.listHeight += 25;
         }

         if(this.listHeight > 0) {
            this.scrollable = true;
         } else {
            this.scrollable = false;
         }
      }

   }

   /**
    * Clears or decorates the background by layout, then draws the title, the clipped text and the
    * overlays; layouts 3 and 4 paint themselves fully and return early.
    */
   public final void paint(Graphics g) {
      int i;
      g.setClip(0, 0, 176, 220);
      int y;
      switch(this.layout) {
      case 0:
         GameCanvas.fillRectColor(g, 0, 0, 176, 220, 0xff000000);
         break;
      case 3:
         this.paintMenu(g);
         return;
      case 4:
         this.paintRecords(g);
         return;
      case 5:
         GameCanvas.fillRectColor(g, 0, 0, 176, 220, 0xff000000);
         // occasional one-pixel vertical jitter of the picture
         i = (int)(System.currentTimeMillis() / Utils.random(100, 200) % 10L);
         y = 0;
         // Only remainder 0 lowers the picture by one pixel; the random divisor keeps the timing
         // irregular.
         switch(i) {
         case 0:
            y = 1;
         }

         if(this.background != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; the picture and both border images share
            // the jitter offset and start at y 10.
            g.drawImage(this.background, 0, 10 + y, 20);
            g.drawImage(GameCanvas.border0Image, 0, 10 + y, 20);
            // The lower border is aligned to the bottom edge of the picture.
            g.drawImage(GameCanvas.border1Image, 0, 10 + this.background.getHeight() - GameCanvas.border1Image.getHeight() + y, 20);
         }

         g.setColor(0xff141414);
         // A 300 ms cycle of three 100 ms phases: vertical lines show in phase 1, palette 1 specks
         // in phases 0 and 1.
         int l = (int)(System.currentTimeMillis() / 100L % 3L);
         if(l == 1) {
            int fx = 0;

            // column positions are fixed-point with 10 fractional bits
            while(fx < REEL_COLUMNS) {
               g.drawLine(this.reelOffsets[fx] >> 10, 10, this.reelOffsets[fx] >> 10, 10 + this.background.getHeight());
               ++fx;
            }
         }

         // Keeps the random specks inside the picture area.
         g.setClip(0, 10, this.background.getWidth(), this.background.getHeight());
         if(l == 1 || l == 0) {
            GameCanvas.filmSprite.setPalette(1);

            for(int n = 0; n < 40; ++n) {
               GameCanvas.filmSprite.drawFrame(g, Utils.random(1, 3), Utils.random(0, this.background.getWidth()), Utils.random(10, 10 + this.background.getHeight()), (byte)Utils.random(0, 1));
            }
         }

         // A separate 400 ms cycle adds 13 palette 0 specks in one of its four phases.
         l = (int)(System.currentTimeMillis() / 100L % 4L);
         if(l == 1) {
            GameCanvas.filmSprite.setPalette(0);

            for(int i2 = 0; i2 < 13; ++i2) {
               GameCanvas.filmSprite.drawFrame(g, Utils.random(0, 1), Utils.random(0, this.background.getWidth()), Utils.random(10, 10 + this.background.getHeight()), (byte)Utils.random(0, 1));
            }
         }

         if(this.scrollable) {
            drawArrows(g, 0xffff0000);
         }

         g.setClip(0, 0, 176, 220);
         break;
      default:
         if(GameCanvas.menuSprite != null) {
            GameCanvas.menuSprite.drawFrame(g, 0, 0, 0, (byte)0);
         } else {
            g.setColor(0xff000000);
            g.fillRect(0, 0, 176, 220);
         }

         GameCanvas.fillRectColor(g, this.x, this.y, this.width, this.height, 0xff000000);
         GameCanvas.drawFrame(g, this.x, this.y, this.width, this.height);
      }

      if(this.title != null && !this.title.equals("")) {
         this.font.drawText(g, this.title, 0, 0, 176, 20, 3);
      }

      // Text is clipped to the text area so that partial lines at its edges are cut.
      g.setClip(this.textX, this.textY, this.textWidth, this.textHeight);
      switch(this.type) {
      case 0:
      case 1:
      case 2:
         if(this.scrollable) {
            this.font.drawText(g, this.text, this.pageLines, this.textX, this.textY - this.scroll % (this.font.lineHeight + this.font.lineGap), this.textWidth, 1, this.scroll / (this.font.lineHeight + this.font.lineGap), this.maxLines + 1);
         } else {
            this.font.drawText(g, this.text, this.textX, this.textY, this.textWidth, this.textHeight, 3);
         }
         break;
      case 3:
         this.font.drawText(g, this.text, this.textX, this.textY, this.textWidth, this.textHeight, 17);
      }

      g.setClip(0, 0, 176, 220);
      switch(this.type) {
      case 3:
         // Type 3 shows the typed buffer in a box at labelY.
         g.drawRect(4, this.labelY, 167, 15);
         this.font.drawText(g, GameCanvas.keys.text.toString(), 4, this.labelY, 168, 16, 3);
      }

      if(this.scrollable) {
         drawArrows(g, 0xffff0000);
      }

      // Type 2 is the wait screen, drawn without soft keys.
      if(this.type != 2) {
         GameCanvas.showLeftOption = true;
         GameCanvas.showRightOption = true;
         GameCanvas.drawOptions(g, this.flags);
      }

   }

   /**
    * Sets every other pixel black in a staggered pattern, with x starting at 0 on even rows and 1
    * on odd rows, so whatever was drawn before is dimmed behind the menu.
    */
   private static void paintCheckerboard(Graphics g) {
      g.setClip(0, 0, 176, 220);
      g.setColor(0xff000000);

      for(int y = 0; y < 220; ++y) {
         for(int x = y % 2 == 0?0:1; x < 176; x += 2) {
            g.fillRect(x, y, 1, 1);
         }
      }

   }

   /**
    * Draws the 110-pixel box from y 55, one row per item from baseY spaced lineHeight + 3 apart, a
    * highlight behind the selected row and the two soft-key labels on the bottom line of the box.
    */
   private void paintMenu(Graphics g) {
      int bgX = 0;
      int fh = this.font.lineHeight;
      int spacing = 3;
      int y = this.baseY;
      // Bottom text line of the box: 55 + 110 - lineHeight - 4.
      int anchorY = 55 + (110 - fh - 4);
      if(this.initialRepaint) {
         paintCheckerboard(g);
         this.initialRepaint = false;
      }

      GameCanvas.fillRectColor(g, 0, 55, 176, 110, 0xff000000);
      GameCanvas.drawFrame(g, 0, 55, 176, 110);
      if(this.title != null && !this.title.equals("")) {
         this.font.drawText(g, this.title, 0, 55, 176, 20, 3);
      }

      for(int i = 0; i < this.itemCount; ++i) {
         String s = GameCanvas.langStrings[pauseItems[i]];
         if(i == 1) {
            // Appends langStrings 19 or 20 according to Mid.musicEnabled, so the row follows the
            // current music state.
            s = s + " " + (Mid.musicEnabled?GameCanvas.langStrings[19]:GameCanvas.langStrings[20]);
         }

         if(i == this.selected) {
            char[] btnChars = s.toCharArray();
            int textWidth = this.font.stringWidth(btnChars);
            int iconWidth = GameCanvas.skullSprite.frameWidth(2);
            // The highlight is the text width plus room for an icon frame on each side and 4
            // pixels, centered horizontally.
            int btnWidth = 4 + (iconWidth << 1) + textWidth;
            // bgX is set only while a selected row is drawn; the labels below are inset by it.
            bgX = GameCanvas.skullSprite.frameWidth(2);
            GameCanvas.drawIcon(g, (176 - btnWidth >> 1), y, btnWidth, (byte)2);
         }

         g.setClip(0, 55, 176, 110);
         this.font.drawText(g, s, 0, y, 176, 110, 17);
         y += fh + spacing;
      }

      this.font.drawText(g, GameCanvas.langStrings[31], bgX, anchorY, 20);
      this.font.drawText(g, GameCanvas.langStrings[33], 176 - bgX, anchorY, 24);
   }

   /**
    * Draws an up arrow at x 78 and a down arrow at x 89 near the bottom edge, each from five lines
    * narrowing from 9 to 1 pixel. For l = 0 the left line is at y 218 and the right one at y 213,
    * so the left stack narrows upward and the right one downward.
    */
   public static final void drawArrows(Graphics g, int color) {
      g.setColor(color);
      g.setClip(0, 0, 176, 220);

      for(int l = 0; l < 5; ++l) {
         int len = 9 - 2 * l;
         int center = 176 - (len + 2) >> 1;
         int x = center - 4;
         g.drawLine(x, 213 - l + 5, x + len, 213 - l + 5);
         g.drawLine(x + 11, 213 + l, x + len + 11, 213 + l);
      }

   }

   /**
    * Lists GameCanvas.saveEntries in a 138 by 140 window at (18, 51), shifted up by scroll. Each
    * entry is a 25-pixel row followed by a 2-pixel gap, matching the listHeight formula in the
    * constructor.
    */
   private void paintRecords(Graphics g) {
      GameCanvas.fillRectColor(g, 0, 0, 176, 220, 0xff000000);
      g.setColor(0xffff0000);
      g.drawRect(18, 51, 138, 140);
      if(this.title != null && !this.title.equals("")) {
         GameCanvas.gameFont.drawText(g, this.title, 18, 51 - 23, 138, 15, 3);
      }

      int y = 0;
      int lastRank = 0;
      if(GameCanvas.saveEntries == null) {
         this.font.drawText(g, "NO RECORDS", 0, 0, 176, 220, 3);
      } else {
         y = 51 - this.scroll;
         g.setClip(18, 51, 138, 140);

         for(int i = 0; i < GameCanvas.saveEntries.length; ++i) {
            g.setColor(0xffff0000);
            g.drawRect(18, y, 138, 25);
            int rank = GameCanvas.saveEntries[i].id;
            // a gap in the ranking is shown as an ellipsis row
            if(rank > lastRank + 1) {
               this.font.drawText(g, ". . .", 18, y, 138, 25, 3);
               // The ellipsis takes a row of its own and pushes the entry down 25 pixels.
               y += 25;
            }

            String name = GameCanvas.saveEntries[i].title;
            String player = GameCanvas.saveEntries[i].code;
            long time = GameCanvas.saveEntries[i].time;
            // The row whose code equals Mid.playerCode is filled grey.
            if(Mid.playerCode.equals(player)) {
               g.setColor(0xff616161);
               g.fillRect(18, y, 138, 25);
            }

            // Rank and name stack on the left; code and time sit against x 152 on the right.
            this.font.drawText(g, "" + rank, 18 + 5, y + 5 - 2, 20);
            this.font.drawText(g, name.toCharArray(), 18 + 5, y + 5 - 2 + this.font.lineHeight + 2, 20);
            this.font.drawText(g, player.toCharArray(), 152, y + 5 - 2, 24);
            this.font.drawText(g, "" + time, 152, y + 5 - 2 + this.font.lineHeight + 2, 24);
            lastRank = rank;
            y += 27;
         }
      }

      if(this.scrollable) {
         drawArrows(g, 0xffff0000);
      }

      GameCanvas.drawOptions(g, this.flags);
   }

   /**
    * Blocks until the view's key handling stops its loop, then detaches the view and returns its
    * result.
    */
   public static int runScreen(int type, int layout, char[] text, char[] title, BitmapFont font, GameCanvas canvas, int flags) {
      canvas.activeScreen = new ReaderView(type, layout, text, title, font, canvas, flags);
      canvas.activeScreen.runLoop();
      int value = canvas.activeScreen.result;
      canvas.activeScreen = null;
      System.gc();
      return value;
   }

   /**
    * Same as runScreen, plus an image that layout 5 draws behind the text.
    */
   public static int runScreenWithImage(int type, int layout, char[] text, char[] title, BitmapFont font, GameCanvas canvas, int flags, Image bg) {
      canvas.activeScreen = new ReaderView(type, layout, text, title, font, canvas, flags);
      canvas.activeScreen.background = bg;
      canvas.activeScreen.runLoop();
      int value = canvas.activeScreen.result;
      canvas.activeScreen = null;
      System.gc();
      return value;
   }

   /**
    * Reuses GameCanvas.keys in text mode capped at maxLen characters, starting from an empty
    * buffer. The type 3, layout 2 view ends on confirm with at least three characters or on
    * backspace with an empty buffer, and the buffer, possibly empty, is returned after text mode
    * is switched off.
    */
   public static String inputText(char[] prompt, char[] title, BitmapFont font, GameCanvas canvas, int flags, int maxLen) {
      GameCanvas.keys.setTextMode(true, maxLen);
      if(GameCanvas.keys.text.length() > 0) {
         GameCanvas.keys.text.delete(0, GameCanvas.keys.text.length());
      }

      canvas.activeScreen = new ReaderView(3, 2, prompt, title, font, canvas, 4);
      canvas.activeScreen.runLoop();
      GameCanvas.keys.setTextMode(false, 0);
      canvas.activeScreen = null;
      System.gc();
      return GameCanvas.keys.text.toString();
   }

   /**
    * Paints a type 2 message once and blocks on worker.join(); no loop runs, so keys are not read
    * while waiting.
    */
   public static void showAndWait(char[] message, char[] title, BitmapFont font, Thread worker, GameCanvas canvas) throws Exception {
      canvas.activeScreen = new ReaderView(2, 1, message, title, font, canvas, -1);
      canvas.repaint();
      canvas.serviceRepaints();
      worker.join();
      canvas.activeScreen = null;
      System.gc();
   }

   /**
    * Called once per 40 ms step by runLoop.
    */
   private void update() {
      switch(this.type) {
      case 3:
         // soft key options depend on how much has been typed
         if(GameCanvas.keys.text.length() == 0) {
            // Flags 4 with nothing typed, 8 for one or two characters, 9 from three on, the length
            // that confirm accepts.
            this.flags = 4;
         } else if(GameCanvas.keys.text.length() >= 3) {
            this.flags = 9;
         } else {
            this.flags = 8;
         }
      // Type 3 falls through to the shared scroll and line handling.
      default:
         if(this.scrollable) {
            if(this.action == 1) {
               this.scrollUp();
            } else if(this.action == 2) {
               this.scrollDown();
            }
         }

         if(this.layout == 5) {
            this.advanceColumns();
         }

      }
   }

   /**
    * Wraps each position at 180224, which is 176 << 10, so the lines cycle across the 176-pixel
    * width.
    */
   private final void advanceColumns() {
      for(int i = 0; i < REEL_COLUMNS; ++i) {
         this.reelOffsets[i] += REEL_VELOCITIES[i];
         int max = 180224;
         this.reelOffsets[i] = this.reelOffsets[i] % max;
      }

   }

   /**
    * Drains queued key events, and each event first clears action. Mode 0 events are mapped by
    * character code; mode 1 events only clear action.
    */
   private void handleInput() {
      if(GameCanvas.keys != null) {
         while(GameCanvas.keys.hasPending) {
            this.action = -1;
            char code = GameCanvas.keys.nextChar();
            switch(GameCanvas.keys.lastMode) {
            case 0:
               switch(code) {
               // These codes and '5' confirm, with an effect that depends on type.
               case '\0':
               case '\002':
               case '5':
                  switch(this.type) {
                  case 0:
                     if((this.flags & 1) == 1) {
                        this.running = false;
                     }
                     break;
                  case 1:
                     this.result = 1;
                     this.running = false;
                     break;
                  case 3:
                     if(GameCanvas.keys.text.length() >= 3) {
                        this.running = false;
                     }
                     break;
                  case 5:
                     // Rows 0 and 2 close the menu and return their index; row 1 toggles music and
                     // keeps the menu open.
                     switch(this.selected) {
                     case 0:
                     case 2:
                        this.result = this.selected;
                        this.running = false;
                        break;
                     case 1:
                        Mid.musicEnabled = !Mid.musicEnabled;
                        if(Mid.musicEnabled) {
                           SoundManager.getInstance().play(GameCanvas.gameMusic);
                        } else {
                           SoundManager.getInstance().stop();
                        }
                     }
                  }
                  break;
               // The other soft key closes type 0 only with flag bit 4, returns 2 for type 1,
               // deletes a character for type 3 and closes type 5 with result 0.
               case '\001':
                  switch(this.type) {
                  case 0:
                     if((this.flags & 4) == 4) {
                        this.running = false;
                     }
                     break;
                  case 1:
                     this.result = 2;
                     this.running = false;
                     break;
                  case 3:
                     this.backspace();
                     break;
                  case 5:
                     this.result = 0;
                     this.running = false;
                  }
                  break;
               case '\t':
                  this.backspace();
                  break;
               case '\005':
               case '2':
                  switch(this.type) {
                  case 5:
                     --this.selected;
                     if(this.selected < 0) {
                        // Moving up from the first row wraps to the last.
                        this.selected = this.itemCount - 1;
                     }
                     break;
                  default:
                     if(this.scrollable) {
                        this.action = 1;
                        this.scrollUp();
                     }
                  }
                  break;
               case '\006':
               case '8':
                  switch(this.type) {
                  case 5:
                     this.selected = (this.selected + 1) % this.itemCount;
                     break;
                  default:
                     if(this.scrollable) {
                        this.action = 2;
                        this.scrollDown();
                     }
                  }
               }
               break;
            case 1:
               this.action = -1;
            }
         }

         // Marks the mode as consumed once the queue is empty.
         GameCanvas.keys.lastMode = -100;
      }
   }

   /**
    * Deletes the last typed character, or ends the view when the buffer is already empty.
    */
   private void backspace() {
      if(GameCanvas.keys.text.length() > 0) {
         GameCanvas.keys.text.deleteCharAt(GameCanvas.keys.text.length() - 1);
      } else {
         this.running = false;
      }

   }

   /**
    * Moves 2 pixels down and stops at the last full page: with 20 lines, 15 visible and a 12-pixel
    * step the limit is 60.
    */
   private void scrollDown() {
      this.scroll += 2;
      // a ranking (layout 4) has no text lines: it scrolls over listHeight
      int max = this.pageLines == null ? this.listHeight : (this.pageLines.length - this.maxLines) * (this.font.lineHeight + this.font.lineGap);
      if(this.scroll >= max) {
         this.scroll = max;
      }

   }

   /**
    * Moves 2 pixels up, never past the top.
    */
   private void scrollUp() {
      this.scroll -= 2;
      if(this.scroll < 0) {
         this.scroll = 0;
      }

   }

   /**
    * Flushes stale keys and resets timing, then loops while running. Elapsed time is added to
    * frameAccum and one update runs per 40 ms above the threshold, with the remainder carried. A
    * repaint follows only if an update ran, and input is handled after a 5 ms sleep. With 95 ms
    * accumulated, two updates run and 15 ms carry over.
    */
   private void runLoop() {
      GameCanvas.keys.flushQueue();
      GameCanvas.lastFrameTime = System.currentTimeMillis();
      GameCanvas.frameAccum = 0;
      this.running = true;

      while(this.running) {
         // Cleared so that a pass with no update skips the repaint.
         GameCanvas.needsPaint = false;
         long accum = GameCanvas.frameAccum + GameCanvas.elapsedFrameTime();

         // run one update per elapsed 40 ms step
         for(GameCanvas.frameAccum = (int)accum; GameCanvas.frameAccum > 40 && this.running; GameCanvas.frameAccum -= 40) {
            GameCanvas.needsPaint = true;
            this.update();
         }

         if(GameCanvas.needsPaint) {
            this.canvas.repaint();
            this.canvas.serviceRepaints();
         }

         try {
            Thread.sleep(5L);
         } catch (InterruptedException ex) {
            ex.printStackTrace();
         }

         this.handleInput();
      }

      // Keys left at exit are discarded so the next screen starts with an empty queue.
      GameCanvas.keys.flushQueue();
   }

   static {
      // Five, one per velocity.
      REEL_COLUMNS = (byte)REEL_VELOCITIES.length;
   }
}

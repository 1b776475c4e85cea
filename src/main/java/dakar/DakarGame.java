/*
 * Runs a top-down rally race on a Nokia full-screen canvas: run() performs one frame of
 * updateFrame, repaints, and re-queues itself with Display.callSerially, so logic and drawing
 * alternate on the event thread. screenState selects the screen (7 backdrop, 2 staged resource
 * loading, 1 menus, 3 stage summary, 4 race, 9 stage times, 10 overall times, 8 closing player
 * list), and setScreen moves between them, with pendingState deferring a change to the start of
 * the next frame. During a race the car and camera are updated, then the track is drawn by
 * scrolling a cached 128×96 pixel copy and adding only newly exposed 8-pixel tiles looked up
 * through stage, super-block and block tables. Timing, result sorting, records and key handling
 * share the static fields below.
 */
package dakar;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DakarGame extends FullCanvas implements Runnable, GameConstants {
   /**
    * Set once from the canvas size in initGame, although much of the drawing uses fixed positions
    * for a 128-pixel-wide screen, such as the 128×96 track cache.
    */
   public static int screenWidth;
   public static int screenHeight;
   public static SpriteSheet bgSprites;
   public static Car car;
   public static Sound introSound;
   public static Sound menuSound;
   public static Sound startSound;
   public static Sound endSound;
   public static short[] sampleData;
   public static int[] cosTable = new int[64];
   /**
    * 0 while running and -1 while the pause box is open; paused frames neither advance
    * frameCounter nor run gameplay, and playSound starts nothing.
    */
   public static byte pauseState;
   /**
    * Highlighted row of the pause box: closing the box with row 1 selected returns to the menu
    * (see dispatchKey), while row 0 just resumes.
    */
   public static byte softKeyIndex;
   /**
    * Race input: set to 52, 53 or 54 by keyUp, keyFire and keyDown while screenState is 4, and
    * cleared to 0 on any key release.
    */
   public static byte keyCode;
   public static SpriteSheet fontSprite;
   public static SpriteSheet tempSprite;
   public static SpriteSheet arrowSprite;
   public static SpriteSheet digitSprite;
   public static SpriteSheet hudSprite;
   public static SpriteSheet stripSprite;
   /**
    * 40 rows of 5 super-block numbers for the current stage, one row per 256 map pixels of y and
    * one entry per 512 pixels of x; STAGES.BIN holds 200 bytes per stage.
    */
   public static byte[] stageData = new byte[200];
   /**
    * Filled per stage and variant from STAGESI.BIN, where every stage has 3 variants of 200 bytes
    * each.
    */
   public static byte[] stageSelectData = new byte[200];
   /**
    * 64 blocks of 8×8 cells; in each cell bits 5..7 give a transformFlags index and bits 8..15 the
    * character tile number (see lookupCell).
    */
   public static short[] blockData = new short[4096];
   /**
    * 64 super blocks of 4 rows by 8 columns of block numbers; each block is 64 pixels square, so
    * one super block covers 512×256 map pixels.
    */
   public static byte[] superData = new byte[2048];
   public static SpriteSheet charSprite;
   public static SpriteSheet charSpriteAlt;
   public static short[] lineData = new short[2559];
   public static short[] lineDataOffsets = new short[64];
   /**
    * 128×96 shorts in 4444 ARGB: the track area (screen rows 32..127) as drawn last frame, copied
    * back with getPixels after each paintTrack. drawIntroStrip also uses it as a one-row scratch
    * buffer, which overwrites that copy.
    */
   public static short[] pixelBuffer = new short[12288];
   /**
    * Map pixel shown at the screen's top-left, derived from the car position in updateCamera;
    * prevWorldX and prevWorldY hold last frame's value so updateScroll can compute the movement.
    */
   public static int worldX;
   public static int worldY;
   public static int prevWorldX;
   public static int prevWorldY;
   /**
    * Makes paintTrack redraw all 17×13 tiles instead of scrolling the cached pixels; startStage
    * sets it.
    */
   public static boolean needsRedraw;
   /**
    * When true, paintHint draws the arrow sprite centred, transformed by tileCoords[hintIndex][1].
    */
   public static boolean showHint;
   public static byte hintIndex;
   /**
    * 1 or 2, chosen in menu type 2; the result loops cover playerCount players plus one reference
    * entry.
    */
   public static byte playerCount;
   public static byte currentPlayer;
   /**
    * Per-player countdown, set to 90000 at each stage start and lowered by timeCosts while
    * accelerating; reaching 0 puts the player out.
    */
   public static int[] remainingTime = new int[2];
   /**
    * Indexed [player][stage]; every stage entry of a player becomes 200000 when that player runs
    * out of time.
    */
   public static int[][] playerTimes = new int[2][4];
   /**
    * Sums of stage times, added when the stage times screen (9) is left.
    */
   public static int[] playerTotals = new int[2];
   public static int[] sortBuffer = new int[6];
   /**
    * Only while it is 1 does updateCarProgress charge and count time; startStage clears it.
    */
   public static byte accelerating;
   /**
    * 1 marks a player who ran out of time and stays set until resetPlayers. Entry 2 is indexed by
    * the reference id 2 from sortResults and is never set to 1 here, so the results screens always
    * print a time for that row.
    */
   public static byte[] playerFinished = new byte[3];
   public static SpriteSheet barSprite;
   /**
    * DirectGraphics manipulations indexed by a cell's 3-bit code: none, FLIP_HORIZONTAL (8192),
    * FLIP_VERTICAL (16384), both flips, and the same four with ROTATE_90 (90) added. Codes that
    * differ only in bit 0 differ only by the horizontal flip, which lookupCell relies on when it
    * XORs the code with 1 for mirrored blocks.
    */
   public static final short[] transformFlags = new short[]{0, 8192, 16384, 24576, 90, 8282, 16474, 24666};
   public static final byte[] tileOrder = new byte[]{0, 1, 2, 8, 7, 6, 5, 4, 3, 9, 10, 18, 17, 16, 15, 14, 13, 12, 11, 19, 20, 21};
   /**
    * Only the second column is read here, as the DirectGraphics manipulation for the hint arrow;
    * its values combine flips with rotations of 90, 180 and 270.
    */
   public static final short[][] tileCoords = new short[][]{
        {0, 0},
        {1, 0},
        {2, 0},
        {3, 0},
        {4, 0},
        {5, 0},
        {6, 0},
        {7, 0},
        {8, 0},
        {9, 0},
        {10, 0},
        {11, 0},
        {12, 0},
        {13, 0},
        {14, 0},
        {15, 0},
        {0, 8192},
        {1, 8192},
        {2, 8192},
        {3, 8192},
        {4, 8192},
        {5, 8192},
        {6, 8192},
        {7, 8192},
        {8, 90},
        {9, 8192},
        {10, 8192},
        {11, 8192},
        {12, 8192},
        {13, 8192},
        {14, 8192},
        {15, 8192},
        {1, 16384},
        {2, 16384},
        {12, 16384},
        {1, 180},
        {2, 180},
        {12, 180},
        {0, 90},
        {1, 90},
        {2, 90},
        {3, 90},
        {4, 90},
        {5, 90},
        {6, 90},
        {10, 90},
        {11, 90},
        {12, 90},
        {13, 90},
        {14, 90},
        {0, 8282},
        {1, 8282},
        {2, 8282},
        {3, 8282},
        {4, 8282},
        {5, 8282},
        {6, 8282},
        {10, 8282},
        {11, 8282},
        {12, 8282},
        {14, 8282},
        {4, 270},
        {5, 270},
        {7, 270},
        {4, 8462},
        {5, 8462},
        {7, 8462},
        {8, 8282}
   };
   private static Math math;
   /**
    * Used by randomInt and created in initGame, so randomInt cannot run before initGame.
    */
   private static Random rng;
   private byte screenState;
   /**
    * Screen change requested by key or gameplay code and applied by updateFrame at the start of
    * the next frame, which then does nothing else; 0 means none and 127 means advance to the
    * following screen.
    */
   private byte pendingState;
   /**
    * Counts down from 5 while screenState is 2; each frame performs one loading step and the
    * loading bar grows by one fifth.
    */
   private byte loadStep;
   /**
    * Set by startStage so that paintRaceScreen draws the top strip of the race screen once per
    * stage.
    */
   private boolean needsIntro;
   /**
    * Frames since the last screen change or explicit reset; several screens paint only on frame 0
    * or 1, and gameplay waits compare against it.
    */
   public static int frameCounter;
   /**
    * Indexed by currentStage * 3 + trackVariant (4 stages × 3 variants). Each accelerating frame
    * subtracts timeCosts from remainingTime and adds timeGains to the stage time; for stage 0
    * variant 0 the start value of 90000 lasts 546 such frames, since 545 × 165 = 89925 and the
    * next one reaches 0 or below.
    */
   private final short[] timeCosts = new short[]{165, 167, 165, 170, 185, 170, 159, 149, 157, 149, 149, 153};
   private final short[] timeGains = new short[]{105, 100, 97, 114, 122, 115, 145, 129, 130, 142, 135, 136};
   private final String[] trackNames = new String[]{"TANGER > N\u00c9MA", "MOPTI > DIOULASSO", "DIOULASSO > BAMAKO", "NOUAKCHOTT > DAKAR"};
   /**
    * Timer digits drawn last frame; startStage sets them to -1, which never equals a digit, so
    * every digit is drawn on the first race frame.
    */
   private byte prevHundreds;
   private byte prevTensThousands;
   private byte prevThousands;
   private Font font;
   private Font smallFont;
   /**
    * Corners of the panel at x 10..118 and y 36..124, filled behind the finish and out-of-time
    * messages.
    */
   int[] fillPolyX = new int[]{10, 118, 118, 10};
   int[] fillPolyY = new int[]{36, 36, 124, 124};
   /**
    * Labels of the current menu joined in order and repeated three times, drawn as one line
    * starting at menuTextX.
    */
   private String menuText;
   private short menuTextX;
   private byte menuIndex;
   private byte menuType;
   /**
    * 1 shows the scrolling menu bar, 0 the record pages and 2 the help pages; paintMenuDispatch
    * and dispatchKey branch on it.
    */
   private byte menuMode;
   /**
    * Pixel width of each label as measured by textWidth, kept in a byte, so a label must stay
    * under 128 pixels.
    */
   private byte[] menuTextWidths;
   /**
    * Page number on the record pages (0..1) and the help pages (0..helpTexts.length - 1).
    */
   private byte optionIndex;
   /**
    * The soft key code (-6 or -7) while keyPressed dispatches it, else 0; paintMainMenuBar
    * highlights the matching box and skips redrawing the label strip meanwhile.
    */
   private byte keyHeld = 0;
   /**
    * Side result of lookupCell and lookupCellFlipped: the transformFlags index of the cell just
    * looked up, read right after by the tile loops.
    */
   private byte tileFlip;
   /**
    * Per-call state of paintTrack: scrollDx and scrollDy are the source offset into pixelBuffer,
    * scrollUpX and scrollUpY the screen offset of the kept pixels, and viewWidth and viewHeight
    * the kept size.
    */
   private int scrollUpX;
   private int scrollUpY;
   private int viewHeight;
   private int viewWidth;
   private int scrollDx;
   private int scrollDy;
   /**
    * Screen position (offsetX, offsetY), map position (columnStart, rowStart) and tile count
    * (columnCount, rowCount) of the strip exposed by the current scroll.
    */
   private int offsetX;
   private int columnCount;
   private int columnStart;
   private int offsetY;
   private int rowCount;
   private int rowStart;
   /**
    * Camera movement since last frame in pixels; zero after the car has finished.
    */
   private int deltaX;
   private int deltaY;
   /**
    * worldX folded once into 0..2559; scrollY is worldY unchanged.
    */
   private int scrollX;
   private int scrollY;
   private byte currentStage;
   /**
    * Extra camera shift from computeTrackOffset, 0..80 horizontally and 0..48 vertically depending
    * on the camera heading.
    */
   private short leftOffset;
   private short rightOffset;
   /**
    * Variant 0..2 of the current stage; lastTrackVariant keeps player 0's choice so player 1 races
    * the same variant, unless forceVariant is 1 while player 0 is out.
    */
   private byte trackVariant;
   private byte lastTrackVariant;
   private byte forceVariant;
   /**
    * Car spawn x and y pairs indexed by currentStage * 6 + trackVariant * 2 (4 stages × 3 variants
    * × 2 values).
    */
   private short[] trackOffsets = new short[]{600, 10152, 88, 9896, 1624, 10152, 600, 10152, 1112, 10152, 2136, 10152, 600, 10152, 2136, 10152, 2136, 9384, 600, 10152, 1624, 10152, 2136, 10152};

   public DakarGame() {
      // Any exception from initGame is discarded, so the canvas can be left only partly set up.
      try {
         this.initGame();
      } catch (Exception e) {
      }

   }

   /**
    * Each call is one frame; callSerially queues the next call after the repaint has been
    * serviced, and the loop ends once MainClass.instance is null.
    */
   public void run() {
      this.updateFrame();
      this.repaint();
      this.serviceRepaints();
      if (MainClass.instance != null) {
         Display.getDisplay(MainClass.instance).callSerially(this);
      }

   }

   public static void playSound(Sound sound) {
      // Plays only when MainClass.instance.soundOn is 1, the flag toggled by the second option
      // of menu type 1, and never while paused.
      if (MainClass.instance.soundOn == 1 && pauseState == 0) {
         sound.play(1);
      }

   }

   public static void vibrate(int duration) {
      // Follows MainClass.bestScore, the flag toggled by the first option of menu type 1.
      if (MainClass.bestScore == 1) {
         // Vibrates at frequency 100 for the given duration; if the device refuses with
         // IllegalStateException, the vibrator is stopped instead.
         try {
            DeviceControl.startVibra(100, duration);
         } catch (IllegalStateException e) {
            DeviceControl.stopVibra();
         }
      }

   }

   /**
    * Returns 0..max by dividing a value 0..99 into buckets of 101 / (max + 1). For max 2 the
    * bucket is 33, so 0..32 give 0, 33..65 give 1, 66..98 give 2 and 99 gives 3, which the clamp
    * turns into 2. max must stay below 100, where the bucket size becomes 0.
    */
   public static int randomInt(int max) {
      int value = Math.abs(rng.nextInt()) % 100 / (101 / (max + 1));
      if (value > max) {
         value = max;
      }

      return value;
   }

   /**
    * Called once from the constructor. It creates the five transparent 16×16 images in
    * Car.itemImages, starts on the backdrop screen, and the closing run() performs the first
    * frame, which also starts the callSerially loop.
    */
   private void initGame() throws Exception {
      System.gc();
      rng = new Random();
      car = new Car();

      for(int i = 0; i < 5; ++i) {
         Car.itemImages[i] = DirectUtils.createImage(16, 16, 0);
      }

      frameCounter = 0;
      pauseState = 0;
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      this.font = Font.getFont(0, 1, 0);
      this.smallFont = Font.getFont(0, 1, 8);
      this.setScreen((byte)7);
      this.pendingState = 0;
      this.run();
   }

   /**
    * Clears all per-game state, including the out-of-time marks, whenever the menu is entered, so
    * a new game starts at stage 0 with player 0.
    */
   private void resetPlayers() {
      playerFinished[0] = 0;
      playerFinished[1] = 0;
      playerFinished[2] = 0;
      currentStage = 0;
      currentPlayer = 0;
      forceVariant = 0;
      playerTotals[0] = 0;
      playerTotals[1] = 0;

      for(int i = 0; i < 4; ++i) {
         playerTimes[0][i] = 0;
         playerTimes[1][i] = 0;
      }

   }

   private void updateFrame() {
      // A pending change takes the whole frame; nothing else is updated until the next call.
      if (this.pendingState != 0) {
         this.setScreen(this.pendingState);
         this.pendingState = 0;
      } else {
         // frameCounter stands still while paused, so every frame-based wait stops with it.
         if (pauseState == 0) {
            ++frameCounter;
         }

         // Backdrop: the menu tune starts on frame 5, and after frame 20 the screen moves on to
         // loading once menuSound reports state 1.
         if (this.screenState == 7) {
            if (frameCounter == 5) {
               playSound(menuSound);
            }

            if (frameCounter > 20 && menuSound.getState() == 1) {
               this.setScreen((byte)127);
            }
         } else if (this.screenState == 2) {
            if (frameCounter == 1) {
               playSound(introSound);
            }

            // One loading step per frame; once loadStep reaches 0 the menu follows.
            if (this.loadStep != 0) {
               this.loadNextResources();
            } else {
               System.gc();
               this.setScreen((byte)127);
            }
         } else if (this.screenState == 4 && pauseState == 0) {
            this.updateGameplay();
         }

      }
   }

   private void updateGameplay() {
      // During the first 20 frames of a stage the car is not updated and only the start sound
      // plays on frame 1. A player running out of time has frameCounter reset to 0, so the
      // 30-frame wait below counts from that moment.
      if (frameCounter > 20 || this.playerFinished[currentPlayer] != 0 || car.finished) {
         if (this.playerFinished[currentPlayer] == 1) {
            if (frameCounter > 30) {
               // After 30 frames out of time: the game ends when no player is left, player 1 takes
               // over if player 0 just ran out, and otherwise the stage times follow.
               if (playerCount == 1 || this.playerFinished[0] == 1 && this.playerFinished[1] == 1) {
                  this.pendingState = 1;
               } else if (currentPlayer == 0) {
                  ++currentPlayer;
                  this.setScreen((byte)3);
               } else {
                  this.setScreen((byte)9);
               }
            }
         } else {
            car.update();
            this.updateScroll();
            this.updateCarProgress();
            // Once finished and past frame 25, player 0 of a two-player game hands over to player
            // 1 unless player 1 is already out. Otherwise the stage times follow, and when player
            // 1 finishes while player 0 is out, forceVariant lets later stages draw a new variant
            // in loadStageSelect.
            if (car.finished && frameCounter > 25) {
               if (playerCount == 2 && currentPlayer == 0 && this.playerFinished[1] == 0) {
                  ++currentPlayer;
                  this.pendingState = 3;
               } else {
                  if (currentPlayer == 1 && this.playerFinished[0] == 1) {
                     forceVariant = 1;
                  }

                  this.pendingState = 9;
               }
            }
         }
      } else if (this.playerFinished[currentPlayer] == 0 && frameCounter == 1) {
         playSound(startSound);
      }

   }

   private void updateCarProgress() {
      if (accelerating == 1 && !car.finished) {
         if (this.playerFinished[currentPlayer] == 0) {
            playerTimes[currentPlayer][currentStage] += this.timeGains[currentStage * 3 + trackVariant];
            remainingTime[currentPlayer] -= this.timeCosts[currentStage * 3 + trackVariant];
            // Running out: the time is clamped to 0, frameCounter restarts for the wait in
            // updateGameplay, and the player's stage times are overwritten; the results screens
            // then print messages[5] for this player instead of a time.
            if (remainingTime[currentPlayer] <= 0) {
               remainingTime[currentPlayer] = 0;
               frameCounter = 0;
               this.playerFinished[currentPlayer] = 1;

               for(int i = 0; i < 4; ++i) {
                  playerTimes[currentPlayer][i] = 200000;
               }
            }
         }

      }
   }

   /**
    * sortBuffer[0..2] hold values and sortBuffer[3..5] the matching ids: players 0 and 1, then id
    * 2 for a reference entry from scoreThresholds. Stage 5 means overall totals, where the reference
    * is the sum of scoreThresholds over the stages played so far. The bubble sort orders playerCount
    * + 1 values ascending and moves the ids along.
    */
   private void sortResults(byte stage) {
      int i;
      // Overall ranking: player totals against the sum of scoreThresholds for stages
      // 0..currentStage. Example with one player after stage index 1: before sorting, slots 0..1
      // hold the total and thresholds[0] + thresholds[1], and slots 3..4 hold ids 0 and 2.
      if (stage == 5) {
         for(i = 0; i < playerCount; ++i) {
            sortBuffer[i] = playerTotals[i];
            sortBuffer[i + 3] = i;
         }

         // i now equals playerCount, the slot just after the players, which receives the reference
         // value.
         sortBuffer[i] = 0;

         int s;
         for(s = 0; s < currentStage + 1; ++s) {
            sortBuffer[i] += scoreThresholds[s];
         }
      } else {
         for(i = 0; i < playerCount; ++i) {
            sortBuffer[i] = playerTimes[i][currentStage];
            sortBuffer[i + 3] = i;
         }

         sortBuffer[i] = scoreThresholds[stage];
      }

      sortBuffer[i + 3] = 2;

      // playerCount passes over playerCount + 1 entries: one player means a single compare of
      // slots 0 and 1, two players compare j = 0 and 1, then j = 0. A strict > leaves equal values
      // in place, so a player tied with the reference stays ahead of it.
      for(int pass = 0; pass < playerCount; ++pass) {
         for(int j = 0; j < playerCount - pass; ++j) {
            if (sortBuffer[j] > sortBuffer[j + 1]) {
               int swap = sortBuffer[j];
               sortBuffer[j] = sortBuffer[j + 1];
               sortBuffer[j + 1] = swap;
               swap = sortBuffer[j + 3];
               sortBuffer[j + 3] = sortBuffer[j + 3 + 1];
               sortBuffer[j + 3 + 1] = swap;
            }
         }
      }

   }

   /**
    * Chooses the painter for screenState; screen ids without a branch paint nothing.
    */
   private void paintScreen(Graphics graphics) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      if (this.screenState == 7) {
         this.paintBackdrop(graphics, directGraphics);
      } else if (this.screenState == 2) {
         this.paintLoadingBar(graphics, directGraphics);
      } else if (this.screenState == 1) {
         this.paintMenuDispatch(graphics, directGraphics);
      } else if (this.screenState == 3) {
         this.paintStageSummary(graphics, directGraphics);
      } else if (this.screenState == 9) {
         this.paintTimesScreen(graphics, directGraphics);
      } else if (this.screenState == 10) {
         this.paintFinalScreen(graphics, directGraphics);
      } else if (this.screenState == 8) {
         this.paintMenu(graphics, directGraphics);
      } else if (this.screenState == 4) {
         this.paintRaceScreen(graphics, directGraphics);
      }

   }

   private void paintRaceScreen(Graphics graphics, DirectGraphics directGraphics) {
      // While paused only the pause box is drawn.
      if (pauseState != 0) {
         this.paintBackground(graphics);
      } else {
         InputStream stream;
         // Once per stage the top 24 screen rows come from byteArrays.bin after its first 1664
         // bytes. This overwrites pixelBuffer; startStage sets needsRedraw at the same time, so
         // paintTrack below rebuilds the cache from tiles before it is read.
         if (this.needsIntro) {
            stream = this.getClass().getResourceAsStream("/dakar/resources/byteArrays.bin");

            try {
               stream.skip(1664);
            } catch (Exception e) {
            }

            this.drawIntroStrip(directGraphics, (short)24, stream, palettes4Bits);
            this.needsIntro = false;
         }

         // Out-of-time panel with the share of the track covered, measured from map y 10240 (40
         // stage rows × 256) towards 0: a car at y 7680 gives (10240 - 7680) * 100 / 10240 = 25%.
         if (this.playerFinished[currentPlayer] == 1 && frameCounter > 0) {
            directGraphics.fillPolygon(this.fillPolyX, 0, this.fillPolyY, 0, 4, -816491179);
            graphics.setColor(colorsPrimary[currentPlayer]);
            graphics.setFont(this.font);
            graphics.drawString(messages[currentPlayer], 64, 44, 17);
            graphics.setColor(colorsSecondary[2]);
            graphics.drawString(labels[8], 64, 68, 17);
            graphics.drawString(Integer.toString((10240 - (car.posY >> 16)) * 100 / 10240) + "% " + labels[11], 64, 94, 17);
         } else {
            // The track is drawn and captured into pixelBuffer before items, car and HUD are
            // painted over it, so the cache holds only tiles.
            this.paintTrack(graphics, directGraphics);
            this.paintSprites(graphics);
            this.paintHint(directGraphics);
            car.renderEffects(directGraphics);
            car.render(directGraphics);
            car.renderPopups(graphics);
            this.paintTimer(graphics, directGraphics);
            this.paintHud(graphics);
            // Countdown panel during the first 20 frames; after the finish, the result panel
            // appears once the car has stopped.
            if (frameCounter < 20 && this.playerFinished[currentPlayer] == 0 && !car.finished) {
               directGraphics.fillPolygon(new int[]{28, 99, 99, 28}, 0, new int[]{48, 48, 72, 72}, 0, 4, -816491179);
               graphics.setColor(colorsSecondary[2]);
               graphics.setFont(this.smallFont);
               graphics.drawString(messages[14], 64, 56, 17);
            } else if (car.finished && car.speed == 0) {
               directGraphics.fillPolygon(this.fillPolyX, 0, this.fillPolyY, 0, 4, -816491179);
               graphics.setColor(colorsSecondary[2]);
               graphics.setFont(this.font);
               graphics.drawString(labels[9], 64, 44, 17);
               graphics.setFont(this.smallFont);
               graphics.drawString(messages[16], 64, 78, 17);
               drawTime((short)64, (short)90, playerTimes[currentPlayer][currentStage], graphics);
            }
         }
      }

   }

   /**
    * Runs on the switch from the summary (3) to the race (4). Setting prevWorldX and prevWorldY to
    * the new camera position makes the first scroll delta 0 instead of a jump from the last stage.
    */
   private void startStage() {
      this.loadStage(currentStage);
      needsRedraw = true;
      this.needsIntro = true;
      // loadStage has to run before this because loadStageSelect picks the trackVariant used in
      // the index.
      car.spawn(trackOffsets[currentStage * 6 + trackVariant * 2], trackOffsets[currentStage * 6 + trackVariant * 2 + 1]);
      this.updateCamera();
      prevWorldX = worldX;
      prevWorldY = worldY;
      this.deltaX = 0;
      this.deltaY = 0;
      remainingTime[currentPlayer] = 90000;
      this.prevHundreds = -1;
      this.prevTensThousands = -1;
      this.prevThousands = -1;
      showHint = false;
      accelerating = 0;
   }

   /**
    * Turns the camera move into deltaX and deltaY for paintTrack; it runs once per race frame,
    * since prevWorldX and prevWorldY are advanced here.
    */
   private void updateScroll() {
      this.updateCamera();
      if (car.finished) {
         this.deltaX = 0;
         this.deltaY = 0;
      } else {
         this.deltaX = worldX - prevWorldX;
         this.deltaY = worldY - prevWorldY;
      }

      prevWorldX = worldX;
      prevWorldY = worldY;
   }

   /**
    * car.prevHeadingTenths runs 0..319 for a full turn. Once the car has finished, worldX and worldY stay
    * fixed while car.screenX and car.screenY keep following the car.
    */
   private void updateCamera() {
      // Turn the camera heading towards the car heading by at most 6 steps of 320 per frame.
      int diff = car.headingTenths - car.prevHeadingTenths;
      byte clockwise = 0;
      // diff becomes the absolute difference, and the flag named clockwise ends as 1 when
      // prevHeadingTenths should increase. Beyond half a turn (160) the shorter way crosses the
      // 0/320 seam, so the direction is kept and diff becomes 320 - diff; otherwise the direction
      // flips. Example: heading 10 and prev 300 give diff 290, then 30, and prev steps 306, 312,
      // 318, 4, 10.
      if (diff < 0) {
         diff = -diff;
         clockwise = 1;
      }

      if (diff > 160) {
         diff = 320 - diff;
      } else {
         clockwise ^= 1;
      }

      // Within 6 steps the camera copies the car heading, so it never overshoots.
      if (diff < 6) {
         car.prevHeadingTenths = car.headingTenths;
      } else if (clockwise != 0) {
         car.prevHeadingTenths += 6;
         if (car.prevHeadingTenths >= 320) {
            car.prevHeadingTenths -= 320;
         }
      } else {
         car.prevHeadingTenths -= 6;
         if (car.prevHeadingTenths < 0) {
            car.prevHeadingTenths += 320;
         }
      }

      this.computeTrackOffset(car.prevHeadingTenths);
      // centerX and centerY are where the car sprite's reference point should sit on screen; the
      // extra 32 on y moves it past the 32 screen rows above the track area.
      int centerX = 16 + this.leftOffset;
      int centerY = 16 + this.rightOffset + 32;
      // After the finish worldX and worldY stay put, so the view stops while the car drives on
      // across it.
      if (!car.finished) {
         worldX = (car.posX >> 16) + Car.spriteOffsets[car.frame * 2] - centerX;
         worldY = (car.posY >> 16) + Car.spriteOffsets[car.frame * 2 + 1] - centerY;
      }

      car.screenX = (short)((car.posX >> 16) - worldX);
      car.screenY = (short)((car.posY >> 16) - worldY);
   }

   /**
    * Maps a heading 0..319 to a shift that runs round an 80×48 rectangle; stepX is 100 and stepY
    * 60, so the results are pixels after the / 100. Quadrant 0 lowers leftOffset from 80 to 1,
    * quadrant 1 raises rightOffset 0..47, quadrant 2 raises leftOffset 0..79 at rightOffset 47,
    * and quadrant 3 lowers rightOffset from 48 to 0 at leftOffset 79. Example: heading 100 is
    * quadrant 1 with angle 20, giving rightOffset 20 * 60 / 100 = 12.
    */
   private void computeTrackOffset(short angle) {
      int side = 80;
      short stepX = (short)(8000 / side);
      short stepY = (short)(4800 / side);

      int quadrant;
      // quadrant becomes angle / 80, stopping at 4 for angles of 320 or more, which fall to the
      // last branch.
      for(quadrant = 0; quadrant < 4 && angle >= (quadrant + 1) * side; ++quadrant) {
      }

      angle = (short)(angle % side);
      if (quadrant == 0) {
         this.leftOffset = (short)((side - angle) * stepX / 100);
         this.rightOffset = 0;
      } else if (quadrant == 1) {
         this.leftOffset = 0;
         this.rightOffset = (short)(angle * stepY / 100);
      } else if (quadrant == 2) {
         this.leftOffset = (short)(angle * stepX / 100);
         this.rightOffset = (short)((side - 1) * stepY / 100);
      } else {
         this.leftOffset = (short)((side - 1) * stepX / 100);
         this.rightOffset = (short)((side - angle) * stepY / 100);
      }

   }

   private void paintHint(DirectGraphics graphics) {
      if (showHint) {
         // Centres frame 0 of arrowSprite, using spriteSizes[0] as both width and height.
         graphics.drawImage(arrowSprite.frameImages[0], (screenWidth - spriteSizes[0]) / 2, (screenHeight - spriteSizes[0]) / 2, 0, tileCoords[hintIndex][1]);
      }

   }

   private void paintSprites(Graphics graphics) {
      // Draws the four item slots whose word 0 has bit 0x8000 set, at map position (slot[1],
      // slot[2]) minus the camera; items whose top edge would be at screen y 24 or above are
      // skipped.
      for(int i = 0; i < 4; ++i) {
         if ((Car.itemSlots[i][0] & 0x8000) != 0 && Car.itemSlots[i][2] - worldY > 24) {
            graphics.drawImage(Car.itemImages[i], Car.itemSlots[i][1] - worldX, Car.itemSlots[i][2] - worldY, 20);
         }
      }

   }

   // The timer lies outside the redrawn track area, so a digit is only drawn again when needed.
   private void paintTimer(Graphics graphics, DirectGraphics directGraphics) {
      // Digits sit at x 90 (tens of thousands), 99 (thousands) and 112 (hundreds); 90000 shows 9,
      // 0, 0. At 10000 and above a digit is drawn only when it changes; below 10000 every digit is
      // redrawn each frame, replaced by digitSprite frame 10 on two of every four frames until the
      // time is 0. After the finish all digits are drawn every frame.
      int x = 112;
      byte digit = (byte)(remainingTime[currentPlayer] % 1000 / 100);
      if (digit != this.prevHundreds && remainingTime[currentPlayer] >= 10000 || car.finished) {
         this.drawDigit(digit, graphics, (short)x);
      } else if (remainingTime[currentPlayer] < 10000) {
         if (frameCounter % 4 >= 2 && remainingTime[currentPlayer] != 0) {
            this.drawDigit((byte)10, graphics, (short)x);
         } else {
            this.drawDigit(digit, graphics, (short)x);
         }
      }

      this.prevHundreds = digit;
      short tensX = (short)(x - 22);
      digit = (byte)(remainingTime[currentPlayer] / 10000);
      if (digit != this.prevTensThousands && remainingTime[currentPlayer] >= 10000 || car.finished) {
         this.drawDigit(digit, graphics, tensX);
      } else if (remainingTime[currentPlayer] < 10000) {
         if (frameCounter % 4 >= 2 && remainingTime[currentPlayer] != 0) {
            this.drawDigit((byte)10, graphics, tensX);
         } else {
            this.drawDigit(digit, graphics, tensX);
         }
      }

      this.prevTensThousands = digit;
      digit = (byte)(remainingTime[currentPlayer] % 10000 / 1000);
      short thousandsX = (short)(tensX + 9);
      if (digit != this.prevThousands && remainingTime[currentPlayer] >= 10000 || car.finished) {
         this.drawDigit(digit, graphics, thousandsX);
      } else if (remainingTime[currentPlayer] < 10000) {
         if (frameCounter % 4 >= 2 && remainingTime[currentPlayer] != 0) {
            this.drawDigit((byte)10, graphics, thousandsX);
         } else {
            this.drawDigit(digit, graphics, thousandsX);
         }
      }

      this.prevThousands = digit;
   }

   private void drawDigit(byte digit, Graphics graphics, short x) {
      // Only frameImages[0] is used, so the decode must come right before each draw.
      digitSprite.decodeFrames(digit, (byte)1);
      digitSprite.drawFrames((byte)0, (byte)1, null, null);
      graphics.drawImage(digitSprite.frameImages[0], x, 4, 0);
   }

   private void drawTime(short x, short y, int time, Graphics graphics) {
      // Prints time / 60000, then "h", then (time % 60000) / 1000 padded to two digits, an
      // apostrophe, then (time % 1000) / 100 and two apostrophes, centred at x (anchor 17 is TOP |
      // HCENTER). Example 125300: 2, then 5300 is under 10000 so "0" is added, giving 2h05'3''.
      String pad = time % 60000 < 10000 ? "0" : "";
      graphics.drawString(Integer.toString(time / 60000) + "h" + pad + Integer.toString(time % 60000 / 1000) + "'" + Integer.toString(time % 1000 / 100) + "''", x, y, 17);
   }

   private void paintHud(Graphics graphics) {
      // level runs 0..28 for speeds 0..17408 (8704 gives 14). The first clip shows barSprite from
      // x 0 to 128 - (28 - level) * 3 and the second shows HUD frame 26 from x 40 + level * 3 to
      // the edge, so the bar grows 3 pixels per level; the last line restores the full clip for
      // the painters that follow.
      byte level = (byte)(car.speed * 28 / 17408);
      graphics.setClip(0, 24, 128 - (28 - level) * 3, 8);
      graphics.drawImage(barSprite.frameImages[0], 0, 24, 20);
      graphics.setClip(40 + level * 3, 24, 88 - level * 3, 8);
      graphics.drawImage(hudSprite.frameImages[26], 40, 24, 20);
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   // Scrolls the cached track image and draws only the newly uncovered tile rows and columns.
   private void paintTrack(Graphics graphics, DirectGraphics directGraphics) {
      this.scrollX = worldX;
      this.scrollY = worldY;
      // Map x must stay in 0..2559 for the stage lookups and for wrapAdd and wrapSub, which apply
      // only one wrap.
      if (this.scrollX >= 2560) {
         this.scrollX = this.scrollX - 2560;
      } else if (this.scrollX < 0) {
         this.scrollX = this.scrollX + 2560;
      }

      // Full redraw: 17 columns × 13 rows of 8-pixel tiles cover the 128×96 area plus a partial
      // tile on each axis, starting at the tile that holds the top-left pixel; map y and screen y
      // both add 32, so map rows match the track's screen rows 32..127.
      if (needsRedraw) {
         this.drawTileRowsX(this.scrollX - this.scrollX % 8, this.scrollY - this.scrollY % 8 + 32, 17, 13, -this.scrollX % 8, -this.scrollY % 8 + 32, directGraphics, graphics);
         directGraphics.getPixels(pixelBuffer, 0, 128, 0, 32, 128, 96, DirectGraphics.TYPE_USHORT_4444_ARGB);
         needsRedraw = false;
      } else {
         // Incremental path: the kept area shrinks by the movement, drawTrackPixels shifts last
         // frame's pixels, drawTileRowsY fills the exposed column strip over the full height,
         // drawTileRowsX fills the exposed row strip over the remaining columns, and getPixels
         // saves the result for the next frame.
         this.viewHeight = 96 - Math.abs(this.deltaY);
         this.viewWidth = 128 - Math.abs(this.deltaX);
         if (this.deltaX <= 0) {
            this.computeScrollLeft();
            if (this.deltaY <= 0) {
               this.computeScrollUp();
               this.drawTrackPixels(directGraphics);
               this.drawTileRowsY(this.columnStart, this.rowStart, this.columnCount, 13, this.offsetX, this.offsetY + 32, directGraphics, graphics);
               this.drawTileRowsX(this.columnStart + this.columnCount * 8, this.rowStart, 17 - this.columnCount, this.rowCount, this.offsetX + this.columnCount * 8, this.offsetY + 32, directGraphics, graphics);
               directGraphics.getPixels(pixelBuffer, 0, 128, 0, 32, 128, 96, DirectGraphics.TYPE_USHORT_4444_ARGB);
            } else if (this.deltaY > 0) {
               this.computeScrollDown();
               this.drawTrackPixels(directGraphics);
               this.drawTileRowsY(this.columnStart, this.scrollY - this.scrollY % 8 + 32, this.columnCount, 13, this.offsetX, -this.scrollY % 8 + 32, directGraphics, graphics);
               this.drawTileRowsX(this.columnStart + this.columnCount * 8, this.rowStart, 17 - this.columnCount, this.rowCount, this.offsetX + this.columnCount * 8, this.offsetY + 32, directGraphics, graphics);
               directGraphics.getPixels(pixelBuffer, 0, 128, 0, 32, 128, 96, DirectGraphics.TYPE_USHORT_4444_ARGB);
            } else {
               this.scrollDy = 0;
               this.scrollUpY = 0;
               this.drawTrackPixels(directGraphics);
               this.drawTileRowsY(this.columnStart, this.scrollY - this.scrollY % 8 + 32, this.columnCount, 13, this.offsetX, -this.scrollY % 8 + 32, directGraphics, graphics);
               directGraphics.getPixels(pixelBuffer, 0, 128, 0, 32, 128, 96, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
         } else if (this.deltaX > 0) {
            this.computeScrollRight();
            if (this.deltaY < 0) {
               this.computeScrollUp();
               this.drawTrackPixels(directGraphics);
               this.drawTileRowsY(this.columnStart, this.rowStart, this.columnCount, 13, this.offsetX, this.offsetY + 32, directGraphics, graphics);
               this.drawTileRowsX(this.scrollX - this.scrollX % 8, this.rowStart, 17 - this.columnCount, this.rowCount, -this.scrollX % 8, this.offsetY + 32, directGraphics, graphics);
               directGraphics.getPixels(pixelBuffer, 0, 128, 0, 32, 128, 96, DirectGraphics.TYPE_USHORT_4444_ARGB);
            } else if (this.deltaY > 0) {
               this.computeScrollDown();
               this.drawTrackPixels(directGraphics);
               this.drawTileRowsY(this.columnStart, this.scrollY - this.scrollY % 8 + 32, this.columnCount, 13, this.offsetX, -this.scrollY % 8 + 32, directGraphics, graphics);
               this.drawTileRowsX(this.scrollX - this.scrollX % 8, this.rowStart, 17 - this.columnCount, this.rowCount, -this.scrollX % 8, this.offsetY + 32, directGraphics, graphics);
               directGraphics.getPixels(pixelBuffer, 0, 128, 0, 32, 128, 96, DirectGraphics.TYPE_USHORT_4444_ARGB);
            } else {
               this.scrollDy = 0;
               this.scrollUpY = 0;
               this.drawTrackPixels(directGraphics);
               this.drawTileRowsY(this.columnStart, this.scrollY - this.scrollY % 8 + 32, this.columnCount, 13, this.offsetX, -this.scrollY % 8 + 32, directGraphics, graphics);
               directGraphics.getPixels(pixelBuffer, 0, 128, 0, 32, 128, 96, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
         } else if (this.deltaY < 0) {
            this.computeScrollUp();
            this.scrollDx = 0;
            this.scrollUpX = 0;
            this.drawTrackPixels(directGraphics);
            this.drawTileRowsX(this.scrollX - this.scrollX % 8, this.rowStart, 17, this.rowCount, -this.scrollX % 8, this.offsetY + 32, directGraphics, graphics);
            directGraphics.getPixels(pixelBuffer, 0, 128, 0, 32, 128, 96, DirectGraphics.TYPE_USHORT_4444_ARGB);
         } else if (this.deltaY > 0) {
            this.computeScrollDown();
            this.scrollDx = 0;
            this.scrollUpX = 0;
            this.drawTrackPixels(directGraphics);
            this.drawTileRowsX(this.scrollX - this.scrollX % 8, this.rowStart, 17, this.rowCount, -this.scrollX % 8, this.offsetY + 32, directGraphics, graphics);
            directGraphics.getPixels(pixelBuffer, 0, 128, 0, 32, 128, 96, DirectGraphics.TYPE_USHORT_4444_ARGB);
         }

      }
   }

   /**
    * Moving left keeps the old pixels shifted right by -deltaX and exposes the left edge. Example
    * scrollX 101, deltaX -3: offsetX -5, columnCount (5 + 3 + 7) / 8 = 1 and columnStart
    * wrapSub(101, 5) = 96, so the tile at map x 96 drawn at screen x -5 covers the exposed columns
    * 0..2. With deltaX 0 the count is 1 only when the view is not tile-aligned.
    */
   private void computeScrollLeft() {
      this.scrollDx = 0;
      this.scrollUpX = -this.deltaX;
      this.offsetX = -this.scrollX % 8;
      this.columnCount = (-this.offsetX - this.deltaX + 7) / 8;
      this.columnStart = wrapSub(this.scrollX, -this.offsetX);
   }

   /**
    * Moving right reads the old pixels from offset deltaX, draws them at x 0 and exposes the right
    * edge; offsetX is the first tile boundary past the kept width. Example scrollX 101, deltaX 3:
    * viewWidth 125, partial 3, offsetX 3 + 120 = 123, columnCount (5 + 7) / 8 = 1 and columnStart
    * wrapAdd(101, 123) = 224.
    */
   private void computeScrollRight() {
      this.scrollDx = this.deltaX;
      this.scrollUpX = 0;
      int partial = 8 - this.scrollX % 8;
      this.offsetX = partial + (this.viewWidth - partial) / 8 * 8;
      this.columnCount = (128 - this.offsetX + 7) / 8;
      this.columnStart = wrapAdd(this.scrollX, this.offsetX);
   }

   /**
    * Vertical counterpart of computeScrollLeft, without wrapping; rowStart adds 32 to match the
    * track's screen offset.
    */
   private void computeScrollUp() {
      this.scrollDy = 0;
      this.scrollUpY = -this.deltaY;
      this.offsetY = -this.scrollY % 8;
      this.rowCount = (-this.offsetY - this.deltaY + 7) / 8;
      this.rowStart = this.scrollY + this.offsetY + 32;
   }

   /**
    * Vertical counterpart of computeScrollRight, measured against the 96 rows of the track area.
    */
   private void computeScrollDown() {
      this.scrollDy = this.deltaY;
      this.scrollUpY = 0;
      int partial = 8 - this.scrollY % 8;
      this.offsetY = partial + (this.viewHeight - partial) / 8 * 8;
      this.rowCount = (96 - this.offsetY + 7) / 8;
      this.rowStart = this.scrollY + this.offsetY + 32;
   }

   private void drawTrackPixels(DirectGraphics graphics) {
      // Copies the kept viewWidth × viewHeight part of pixelBuffer, starting at element scrollDx +
      // scrollDy * 128 with a scanline of 128, to screen position (scrollUpX, 32 + scrollUpY).
      graphics.drawPixels(pixelBuffer, false, this.scrollDx + this.scrollDy * 128, 128, this.scrollUpX, this.scrollUpY + 32, this.viewWidth, this.viewHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
   }

   private int lookupTileRow(int x, int rowBase) {
      // Super-block number for map x in the stage row starting at rowBase; each of the 5 entries
      // spans 512 pixels.
      return stageData[rowBase + x / 512];
   }

   private int lookupTileColumn(int column, int y) {
      // Same lookup, with the stage row taken from y / 256.
      return stageData[y / 256 * 5 + column];
   }

   private int lookupTileIndex(int x, int rowOffset, int superIndex) {
      // Block number inside a super block: column x % 512 / 64 of 8, while rowOffset already holds
      // row * 8.
      int column = x % 512 / 64;
      return superData[superIndex * 4 * 8 + rowOffset + column];
   }

   private int lookupBlock(int column, int y, int superIndex) {
      // Same lookup with the column given and the row derived from y % 256 / 64.
      int row = y % 256 / 64 * 8;
      return superData[superIndex * 4 * 8 + row + column];
   }

   // Block numbers above 63 are mirrored copies of the block numbered 64 less.
   private int lookupCell(int x, int rowOffset, int block) {
      // column is the cell within the block row. A mirrored block reads column 7 - column of block
      // - 64 and toggles the horizontal flip bit of the cell's code, so the whole block appears
      // flipped left to right; the tile returned is bits 8..15 of the cell and tileFlip receives
      // bits 5..7.
      int column = x % 64 / 8;
      short cell;
      if ((block > 63)) {
         block -= 64;
         cell = (short)(blockData[block * 8 * 8 + rowOffset + (7 - column)] >> 5);
         this.tileFlip = (byte)((cell & 7) ^ 1);
      } else {
         cell = (short)(blockData[block * 8 * 8 + rowOffset + column] >> 5);
         this.tileFlip = (byte)(cell & 7);
      }

      return (short)(cell >> 3) & 255;
   }

   private int lookupCellFlipped(int column, int y, int block) {
      // Same as lookupCell with the column given and the row derived from y; the column-wise loop
      // uses it.
      int row = y % 64 / 8 * 8;
      short cell;
      if ((block > 63)) {
         block -= 64;
         cell = (short)(blockData[block * 8 * 8 + row + (7 - column)] >> 5);
         this.tileFlip = (byte)((cell & 7) ^ 1);
      } else {
         cell = (short)(blockData[block * 8 * 8 + row + column] >> 5);
         this.tileFlip = (byte)(cell & 7);
      }

      return (short)(cell >> 3) & 255;
   }

   /**
    * Draws rows × columns tiles row by row, wrapping map x at 2560 but not map y; the stage, super
    * and block row offsets are computed once per row. Tiles 0..63 come from charSprite images,
    * with plain drawImage when untransformed; higher tiles come from charSpriteAlt pixel frames at
    * tile - 64, with the transform applied by drawPixels. A RuntimeException for one tile is
    * discarded and drawing goes on with the next.
    */
   private void drawTileRowsX(int startX, int startY, int columns, int rows, int screenX, int screenY, DirectGraphics directGraphics, Graphics graphics) {
      int mapX = startX;
      int mapY = startY;
      int drawX = screenX;
      int drawY = screenY;

      for(int row = 0; row < rows; ++row) {
         int rowMapX = mapX;
         int rowDrawX = drawX;
         int stageRow = mapY / 256 * 5;
         int superRow = mapY % 256 / 64 * 8;
         int blockRow = mapY % 64 / 8 * 8;

         for(int column = 0; column < columns; ++column) {
            int tile = this.lookupCell(mapX, blockRow, this.lookupTileIndex(mapX, superRow, this.lookupTileRow(mapX, stageRow)));

            try {
               if (tile < 64) {
                  if (transformFlags[this.tileFlip] == 0) {
                     graphics.drawImage(charSprite.frameImages[tile], drawX, drawY, 0);
                  } else {
                     directGraphics.drawImage(charSprite.frameImages[tile], drawX, drawY, 0, transformFlags[this.tileFlip]);
                  }
               } else {
                  directGraphics.drawPixels(charSpriteAlt.pixelFrames[tile - 64], false, 0, 8, drawX, drawY, 8, 8, transformFlags[this.tileFlip], DirectGraphics.TYPE_USHORT_4444_ARGB);
               }
            } catch (RuntimeException e) {
            }

            drawX += 8;
            mapX = wrapAdd(mapX, 8);
         }

         drawY += 8;
         mapY += 8;
         drawX = rowDrawX;
         mapX = rowMapX;
      }

   }

   /**
    * Column-major counterpart of drawTileRowsX for the vertical strip; the stage, super and block
    * column are computed once per column, and map x advances with wrapAdd between columns.
    */
   private void drawTileRowsY(int startX, int startY, int columns, int rows, int screenX, int screenY, DirectGraphics directGraphics, Graphics graphics) {
      int mapX = startX;
      int mapY = startY;
      int drawX = screenX;
      int drawY = screenY;

      for(int column = 0; column < columns; ++column) {
         int columnMapY = mapY;
         int columnDrawY = drawY;
         int stageColumn = mapX / 512;
         int superColumn = mapX % 512 / 64;
         int blockColumn = mapX % 64 / 8;

         for(int row = 0; row < rows; ++row) {
            int tile = this.lookupCellFlipped(blockColumn, mapY, this.lookupBlock(superColumn, mapY, this.lookupTileColumn(stageColumn, mapY)));

            try {
               if (tile < 64) {
                  if (transformFlags[this.tileFlip] == 0) {
                     graphics.drawImage(charSprite.frameImages[tile], drawX, drawY, 0);
                  } else {
                     directGraphics.drawImage(charSprite.frameImages[tile], drawX, drawY, 0, transformFlags[this.tileFlip]);
                  }
               } else {
                  directGraphics.drawPixels(charSpriteAlt.pixelFrames[tile - 64], false, 0, 8, drawX, drawY, 8, 8, transformFlags[this.tileFlip], DirectGraphics.TYPE_USHORT_4444_ARGB);
               }
            } catch (RuntimeException e) {
            }

            drawY += 8;
            mapY += 8;
         }

         drawX += 8;
         mapX = wrapAdd(mapX, 8);
         drawY = columnDrawY;
         mapY = columnMapY;
      }

   }

   // The track wraps around horizontally every 2560 pixels.
   public static int wrapAdd(int value, int amount) {
      int result = value + amount;
      if (result >= 2560) {
         result = result - 2560;
      }

      return result;
   }

   /**
    * Counterpart of wrapAdd; both assume amount is at most 2560, since only one wrap is applied.
    */
   public static int wrapSub(int value, int amount) {
      int result = value - amount;
      if (result < 0) {
         result = result + 2560;
      }

      return result;
   }

   // 127 advances to the screen that follows the current one.
   private void setScreen(byte screen) {
      System.gc();
      // An explicit id is entered as given; 127 follows the chain 7 → 2 → 1 → 3 → 4 and 9 → 10 → 3
      // or 8, then 8 → 1. The race (4) has no successor here and is left through pendingState.
      if (screen != 127) {
         this.screenState = screen;
         frameCounter = 0;
      } else if (this.screenState == 7) {
         this.screenState = 2;
         frameCounter = 0;
      } else if (this.screenState == 2) {
         this.screenState = 1;
         frameCounter = 0;
      } else if (this.screenState == 1) {
         // Leaving the menu for the first stage stops and drops the intro tune.
         if (introSound != null) {
            introSound.stop();
            introSound = null;
         }

         this.screenState = 3;
         frameCounter = 0;
      } else if (this.screenState == 3) {
         this.screenState = 4;
         frameCounter = 0;
         this.startStage();
      } else if (this.screenState == 9) {
         // Stage times are added to the totals when the stage results are left, before
         // sortResults(5) runs on entering screen 10.
         for(int i = 0; i < playerCount; ++i) {
            playerTotals[i] += playerTimes[i][currentStage];
         }

         this.screenState = 10;
         frameCounter = 0;
      } else if (this.screenState == 10) {
         frameCounter = 0;
         // The next stage starts with player 0 unless player 0 ran out of time.
         currentPlayer = this.playerFinished[0] == 0 ? (byte)0 : (byte)1;
         ++currentStage;
         if (currentStage == 4) {
            this.screenState = 8;
         } else {
            this.screenState = 3;
         }
      } else if (this.screenState == 8) {
         frameCounter = 0;
         this.screenState = 1;
      }

      // Entry actions run after the switch, whether the id was given or advanced: loading first
      // frees the backdrop sprites and menu sound and starts at step 5, entering the menu resets
      // the game, and the two results screens sort their data.
      if (this.screenState == 2) {
         menuSound.stop();
         bgSprites = null;
         menuSound = null;
         System.gc();
         this.loadStep = 5;
      } else if (this.screenState == 1) {
         this.resetPlayers();
         this.setMenu((byte)0, menuDefaults[0]);
      } else if (this.screenState == 9) {
         this.sortResults(currentStage);
      } else if (this.screenState == 10) {
         this.sortResults((byte)5);
      }

   }

   /**
    * One step per frame, so the loading bar is repainted between steps; loadStep counts from 5
    * down to 1, and the final decrement to 0 lets updateFrame move on.
    */
   private void loadNextResources() {
      if (this.loadStep == 5) {
         this.loadBlocks();
      } else if (this.loadStep == 4) {
         this.loadCharSprites();
      } else if (this.loadStep == 3) {
         this.loadSuperData();
      } else if (this.loadStep == 2) {
         hudSprite = new SpriteSheet(null, "/dakar/resources/Imagenes.bin", (short)31, (short)0, palettes3Bits, flagOn, (byte)5, sizes3Bits);
         digitSprite = new SpriteSheet(null, "/dakar/resources/Imagenes.bin", (short)11, (short)31, palettes3Bits, flagOff, (byte)9, sizes3Bits);
         this.loadCosTable();
         this.loadLines();
      } else if (this.loadStep == 1) {
         arrowSprite = new SpriteSheet(null, "/dakar/resources/flechas.bin", (short)16, (short)0, palettes3Bits, flagOn, (byte)9, spriteSizes);
         stripSprite = new SpriteSheet(null, "/dakar/resources/byteArrays.bin", (short)13, (short)0, palettes4Bits, flagOff, (byte)10, sizes4Bits);
         barSprite = new SpriteSheet(null, "/dakar/resources/BarColor.bin", (short)1, (short)0, barPalette, flagOff, (byte)6, sizeSmall);
      }

      --this.loadStep;
   }

   private void loadBlocks() {
      // Reads 4096 big-endian shorts into blockData; an IOException leaves the rest of the table
      // as it was.
      try {
         InputStream stream = new Object().getClass().getResourceAsStream("/dakar/resources/BLOQUES.BIN");
         DataInputStream data = new DataInputStream(stream);

         for(int i = 0; i < 4096; ++i) {
            blockData[i] = data.readShort();
         }

         stream.close();
         stream = null;
         data.close();
         data = null;
      } catch (IOException e) {
      }

   }

   private void loadCharSprites() {
      try {
         InputStream stream = new Object().getClass().getResourceAsStream("/dakar/resources/PALTABLE.BIN");
         // 174 equals the 64 + 110 frames of the two character sheets below; 6 is added to each
         // byte read.
         byte[] palette = new byte[174];
         short[] size = new short[]{8, 8};

         for(int i = 0; i < 174; ++i) {
            palette[i] = (byte)(stream.read() + 6);
         }

         charSprite = new SpriteSheet(null, "/dakar/resources/CARACTER.BIN", (short)64, (short)0, palette, flagOff, (byte)6, size);
         // charSpriteAlt holds frames 64..173, matching the tile numbers of 64 and up in the tile
         // loops.
         charSpriteAlt = new SpriteSheet(null, "/dakar/resources/CARACTER.BIN", (short)110, (short)64, palette, flagOff, (byte)18, size);
         palette = null;
         size = null;
         stream.close();
         stream = null;
      } catch (IOException e) {
      }

   }

   private void loadStageData(byte stage) {
      try {
         InputStream stream = new Object().getClass().getResourceAsStream("/dakar/resources/STAGES.BIN");
         // Each stage is 40 × 5 = 200 bytes, the size of stageData.
         stream.skip(stage * 40 * 5);
         stream.read(stageData);
         stream.close();
         stream = null;
      } catch (IOException e) {
      }

   }

   private void loadStageSelect(byte stage) {
      try {
         InputStream stream = new Object().getClass().getResourceAsStream("/dakar/resources/STAGESI.BIN");
         // A new variant 0..2 is drawn for player 0, or for player 1 once player 0 is out and
         // forceVariant is set; otherwise player 1 gets player 0's variant.
         if (currentPlayer == 0 || this.playerFinished[0] == 1 && forceVariant == 1) {
            trackVariant = (byte)randomInt(2);
            lastTrackVariant = trackVariant;
         } else {
            trackVariant = lastTrackVariant;
         }

         // Each stage block in this file is 600 bytes: 3 variants of 200.
         stream.skip(stage * 40 * 5 * 3 + trackVariant * 40 * 5);
         stream.read(stageSelectData);
         stream.close();
         stream = null;
      } catch (IOException e) {
      }

   }

   private void loadSuperData() {
      try {
         InputStream stream = new Object().getClass().getResourceAsStream("/dakar/resources/SUPER.BIN");
         stream.read(superData);
         stream.close();
         stream = null;
      } catch (IOException e) {
      }

   }

   private void loadCosTable() {
      try {
         InputStream stream = new Object().getClass().getResourceAsStream("/dakar/resources/tabCosSen.bin");
         DataInputStream data = new DataInputStream(stream);

         for(int i = 0; i < 64; ++i) {
            cosTable[i] = data.readInt();
         }

         stream.close();
         stream = null;
         data.close();
         data = null;
      } catch (IOException e) {
      }

   }

   private void loadStage(byte stage) {
      this.loadStageData(stage);
      this.loadStageSelect(stage);
      System.gc();
   }

   private void loadLines() {
      try {
         InputStream stream = new Object().getClass().getResourceAsStream("/dakar/resources/LINEAS.BIN");
         DataInputStream data = new DataInputStream(stream);

         for(int i = 0; i < 2559; ++i) {
            lineData[i] = data.readShort();
         }

         data.close();
         InputStream offsetStream = new Object().getClass().getResourceAsStream("/dakar/resources/LINEASO.BIN");
         data = new DataInputStream(offsetStream);

         for(int i = 0; i < 64; ++i) {
            lineDataOffsets[i] = data.readShort();
         }

         offsetStream.close();
         offsetStream = null;
         data.close();
         data = null;
      } catch (IOException e) {
      }

   }

   /**
    * Decodes a picture one row at a time: each pass reads the next single-frame SpriteSheet from
    * the stream, decodes it into the first screenWidth entries of pixelBuffer and draws that row
    * at y = line. The stream is closed afterwards, and an exception stops drawing where it
    * happened.
    */
   private void drawIntroStrip(DirectGraphics graphics, short lines, InputStream stream, byte[] palette) {
      try {
         for(int line = 0; line < lines; ++line) {
            tempSprite = new SpriteSheet(stream, null, (short)1, (short)0, palette, flagOff, (byte)10, sizeSmall);
            tempSprite.decodeRow(tempSprite.packedFrames[0], pixelBuffer, tempSprite.paletteIndexes[0], screenWidth, 0, 0);
            graphics.drawPixels(pixelBuffer, false, 0, screenWidth, 0, line, screenWidth, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
         }

         stream.close();
         stream = null;
         tempSprite = null;
         System.gc();
      } catch (Exception e) {
      }

   }

   private void paintStageSummary(Graphics graphics, DirectGraphics directGraphics) {
      // The stage title is drawn twice, one pixel apart in two colours, which gives it a shadow.
      this.paintIntro(directGraphics, (short)30);
      graphics.setColor(0);
      graphics.fillRect(0, 30, screenWidth, 108);
      graphics.setFont(this.font);
      graphics.setColor(-10207403);
      graphics.drawString(messages[11] + Integer.toString(currentStage + 1), 65, 40, 17);
      graphics.setColor(-1199343);
      graphics.drawString(messages[11] + Integer.toString(currentStage + 1), 64, 39, 17);
      graphics.setFont(this.smallFont);
      graphics.drawString(messages[7], 64, 116, 17);
      graphics.setColor(-9591905);
      graphics.drawString(this.trackNames[currentStage], 64, 62, 17);
      graphics.setColor(currentPlayer == 0 ? -1165788 : -16742194);
      graphics.drawString(messages[13] + Integer.toString(currentPlayer + 1), 64, 83, 17);
      graphics.drawString(messages[14], 64, 97, 17);
      this.paintBackground(graphics);
   }

   private void paintTimesScreen(Graphics graphics, DirectGraphics directGraphics) {
      this.paintIntro(directGraphics, (short)30);
      graphics.setColor(-13434880);
      graphics.fillRect(0, 30, screenWidth, 108);
      graphics.setFont(this.smallFont);
      graphics.setColor(-9591905);
      graphics.drawString(messages[11] + Integer.toString(currentStage + 1) + messages[12], 65, 36, 17);

      // One row per sorted entry, 14 pixels apart from y 58; colour and name come from the entry's
      // id, where id 2 is the reference.
      for(int i = 0; i < playerCount + 1; ++i) {
         graphics.setColor(colorsPrimary[sortBuffer[i + 3]]);
         // Single-player stage record: when the player ranks ahead of the reference, is not out,
         // and the time is at most the stored record, messages[3] blinks in place of the row, and
         // on frame 0 the time is stored and saved. Because of <=, the blink goes on after the
         // record equals the time.
         if (i == 0 && playerCount == 1 && sortBuffer[3] != 2 && sortBuffer[0] <= MainClass.hiScores[currentStage] && this.playerFinished[sortBuffer[i + 3]] == 0 && frameCounter % 8 < 4) {
            graphics.drawString(messages[3], 4, 58, 20);
            if (frameCounter == 0) {
               MainClass.hiScores[currentStage] = sortBuffer[0];
               MainClass.instance.saveScores((byte)0);
            }
         } else {
            graphics.drawString(messages[sortBuffer[i + 3]], 4, 58 + i * 14, 20);
            if (this.playerFinished[sortBuffer[i + 3]] == 1) {
               graphics.drawString(messages[5], 62, 58 + i * 14, 20);
            } else {
               drawTime((short)78, (short)(58 + i * 14), sortBuffer[i], graphics);
            }
         }

         // Gap to the leader in whole thousands: 131800 against 125300 prints 131 - 125, that is
         // +6'.
         if (i > 0 && this.playerFinished[sortBuffer[i + 3]] == 0) {
            graphics.drawString("+" + Integer.toString(sortBuffer[i] / 1000 - sortBuffer[0] / 1000) + "'", 102, 58 + i * 14, 20);
         }
      }

      graphics.setColor(-9591905);
      graphics.drawString(messages[7], 64, 116, 17);
      this.paintBackground(graphics);
   }

   private void paintFinalScreen(Graphics graphics, DirectGraphics directGraphics) {
      this.paintIntro(directGraphics, (short)30);
      graphics.setColor(-16764160);
      graphics.fillRect(0, 30, screenWidth, 108);
      graphics.setFont(this.smallFont);
      graphics.setColor(-1199343);
      // messages[8] heads the list after the last stage (index 3) and messages[9] after earlier
      // stages.
      String title = currentStage == 3 ? messages[8] : messages[9];
      graphics.drawString(title + messages[10], 65, 36, 17);

      for(int i = 0; i < playerCount + 1; ++i) {
         graphics.setColor(colorsSecondary[sortBuffer[i + 3]]);
         // Same layout for totals; the overall record in hiScores[4] is checked only after the
         // last stage.
         if (i == 0 && playerCount == 1 && sortBuffer[3] != 2 && sortBuffer[0] <= MainClass.hiScores[4] && frameCounter % 8 < 4 && currentStage == 3) {
            graphics.drawString(messages[4], 4, 58, 20);
            if (frameCounter == 0) {
               MainClass.hiScores[4] = sortBuffer[0];
               MainClass.instance.saveScores((byte)0);
            }
         } else {
            graphics.drawString(messages[sortBuffer[i + 3]], 4, 58 + i * 14, 20);
            if (this.playerFinished[sortBuffer[i + 3]] == 1) {
               graphics.drawString(messages[5], 62, 58 + i * 14, 20);
            } else {
               drawTime((short)78, (short)(58 + i * 14), sortBuffer[i], graphics);
            }
         }

         if (i > 0 && this.playerFinished[sortBuffer[i + 3]] == 0) {
            graphics.drawString("+" + Integer.toString(sortBuffer[i] / 1000 - sortBuffer[0] / 1000) + "'", 102, 58 + i * 14, 20);
         }
      }

      graphics.setColor(-1199343);
      graphics.drawString(messages[7], 64, 116, 17);
      this.paintBackground(graphics);
   }

   /**
    * Shown when currentStage reaches 4; it lists only the players not out of time, one 14-pixel
    * line each, with messages[6] blinking on 3 of every 6 frames.
    */
   private void paintMenu(Graphics graphics, DirectGraphics directGraphics) {
      this.paintIntro(directGraphics, (short)30);
      graphics.setColor(0);
      graphics.fillRect(0, 30, screenWidth, 108);
      graphics.setFont(this.smallFont);
      graphics.setColor(-1199343);
      if (frameCounter % 6 < 3) {
         graphics.drawString(messages[6], 65, 36, 17);
      }

      graphics.drawString(messages[17], 64, 54, 17);
      int y = 68;

      for(int i = 0; i < playerCount; ++i) {
         graphics.setColor(colorsPrimary[i]);
         if (this.playerFinished[i] == 0) {
            graphics.drawString(messages[i], 64, y, 17);
            y += 14;
         }
      }

      graphics.setColor(-1199343);
      graphics.drawString(messages[18], 64, y, 17);
      graphics.drawString(messages[7], 64, 116, 17);
      this.paintBackground(graphics);
   }

   private void paintLoadingBar(Graphics graphics, DirectGraphics directGraphics) {
      // The picture, label and bar background are painted once, on frame 0.
      if (frameCounter == 0) {
         this.paintIntro(directGraphics, (short)108);
         graphics.setColor(-11184811);
         graphics.fillRect(0, 108, screenWidth, screenHeight - 108);
         graphics.setColor(0);
         graphics.fillRect(0, 108, screenWidth, 1);
         fontSprite.paletteIndexes[0] = 3;
         this.drawText(labels[2], 4, 110, 4, directGraphics);
      }

      graphics.setColor(0);
      graphics.fillRect(this.textWidth(labels[2]) + 8, 114, loadingBarSize[0] + 2, loadingBarSize[1] + 2);
      graphics.setColor(-65536);
      // The bar grows by loadingBarSize[0] / 5 per finished step: empty at loadStep 5 and full at
      // 0.
      graphics.fillRect(this.textWidth(labels[2]) + 9, 115, loadingBarSize[0] / 5 * (5 - this.loadStep), loadingBarSize[1]);
   }

   private void paintIntro(DirectGraphics graphics, short lines) {
      // Draws the first lines rows of the Dakar_SCR.bin picture; the menus use 108 rows and the
      // results screens 30.
      this.drawIntroStrip(graphics, lines, this.getClass().getResourceAsStream("/dakar/resources/Dakar_SCR.bin"), screenPalette);
   }

   private void paintBackdrop(Graphics graphics, DirectGraphics directGraphics) {
      // The tile rotation advances 90 degrees each frame; shake is 0 for the first half of a
      // random period and 1 for the rest, so period 4 gives 0, 0, 1, 1.
      int angle = frameCounter % 4 * 90;
      int period = randomInt(15) + 1;
      int shake = frameCounter % period * 2 / period;
      int row = 0;

      // A 4 × 4 grid of frame 2, rotated 0, 90, 180 and 270 across a row, with odd rows starting
      // 180 degrees further.
      for(int y = 0; row < 4; row++) {
         int rotation = angle + row % 2 * 180;
         if (rotation >= 360) {
            rotation -= 360;
         }

         int column = 0;

         for(int x = 0; column < 4; column++) {
            directGraphics.drawImage(bgSprites.frameImages[2], x, y, 0, rotation);
            rotation += 90;
            if (rotation >= 360) {
               rotation = 0;
            }

            x += bgSprites.frameSizes[4];
         }

         y += bgSprites.frameSizes[5];
      }

      graphics.setColor(153, 170, 0);

      // Every second pixel row is overdrawn with a one-pixel line.
      for(int line = 0; line < screenHeight / 2; ++line) {
         graphics.fillRect(0, line * 2, screenWidth, 1);
      }

      // Each of the two images is skipped on frames divisible by a random period, which makes it
      // flicker, and is otherwise shifted by a few random pixels times shake.
      if (frameCounter % (30 + randomInt(5)) != 0) {
         directGraphics.drawImage(bgSprites.frameImages[0], 0 + randomInt(4) * shake, 49 + randomInt(3) * shake, 0, 0);
      }

      if (frameCounter % (20 + randomInt(6)) != 0) {
         directGraphics.drawImage(bgSprites.frameImages[1], 41 + randomInt(2) * shake, 90 + randomInt(1) * shake, 0, 0);
      }

   }

   private void setMenu(byte type, byte index) {
      // 127 keeps the cursor where it is, which the toggles use so the selection stays put.
      if (index != 127) {
         this.menuIndex = index;
      }

      this.menuType = type;
      this.menuMode = 1;
      this.menuText = "";
      this.menuTextWidths = new byte[menuItems[this.menuType].length];

      for(int i = 0; i < menuItems[this.menuType].length; ++i) {
         String option = menuItems[this.menuType][i];
         // Menu type 1 shows each toggle's current state by appending checkOptions[0 or 1]; widths
         // are measured on the text with that suffix, matching what is drawn.
         if (this.menuType == 1) {
            if (i == 0) {
               option = option + checkOptions[MainClass.bestScore];
            } else if (i == 1) {
               option = option + checkOptions[MainClass.instance.soundOn];
            }
         }

         this.menuText = this.menuText + option;
         this.menuTextWidths[i] = (byte)this.textWidth(option);
      }

      // Repeated so the scrolling menu line stays filled on both sides.
      this.menuText = this.menuText + this.menuText + this.menuText;
   }

   /**
    * Switches the menu screen to mode 0, the record pages, at page 0; frameCounter 0 makes the
    * page paint on the next frame, when the counter reaches 1.
    */
   private void startOptionMenu() {
      this.menuMode = 0;
      frameCounter = 0;
      this.optionIndex = 0;
   }

   /**
    * Same as startOptionMenu, but for mode 2, the help pages.
    */
   private void openMenu() {
      this.menuMode = 2;
      frameCounter = 0;
      this.optionIndex = 0;
   }

   private void paintMenuDispatch(Graphics graphics, DirectGraphics directGraphics) {
      if (this.menuMode == 1) {
         this.paintMainMenuBar(graphics, directGraphics);
      } else if (this.menuMode == 0) {
         this.paintRankingScreen(graphics, directGraphics);
      } else if (this.menuMode == 2) {
         this.paintOptionsScreen(graphics, directGraphics);
      }

   }

   private void paintMainMenuBar(Graphics graphics, DirectGraphics directGraphics) {
      // Frame 1 paints the picture; after that the bottom bar is repainted every frame.
      if (frameCounter == 1) {
         this.paintIntro(directGraphics, (short)108);
      } else if (frameCounter >= 1) {
         // menuTextX places the middle copy of the tripled text so the selected label is centred:
         // start at the screen centre, step back one full copy, then past the labels before the
         // cursor, then half the selected label less half of ">". Example: labels 30 and 40 wide,
         // index 1, and ">" 4 wide: 64 - 70 - 30 - (20 - 2) = -54.
         if (this.keyHeld == 0) {
            this.menuTextX = (short)(screenWidth / 2);

            int i;
            for(i = 0; i < menuItems[this.menuType].length; ++i) {
               this.menuTextX -= this.menuTextWidths[i];
            }

            for(i = 0; i < this.menuIndex; ++i) {
               this.menuTextX -= this.menuTextWidths[i];
            }

            this.menuTextX = (short)(this.menuTextX - (this.menuTextWidths[this.menuIndex] / 2 - this.textWidth(">") / 2));
            graphics.setColor(-11184811);
            graphics.fillRect(0, 108, screenWidth, screenHeight - 108);
            fontSprite.paletteIndexes[0] = 4;
            this.drawText(this.menuText, this.menuTextX, 111, 4, directGraphics);
            fontSprite.paletteIndexes[0] = 3;
            // The selected label is drawn again with palette 3 and a leading "<" over the strip.
            String selected = "<" + menuItems[this.menuType][this.menuIndex];
            if (this.menuType == 1) {
               if (this.menuIndex == 0) {
                  selected = selected + checkOptions[MainClass.bestScore];
               } else if (this.menuIndex == 1) {
                  selected = selected + checkOptions[MainClass.instance.soundOn];
               }
            }

            this.drawText(selected, screenWidth / 2 - this.menuTextWidths[this.menuIndex] / 2 - this.textWidth(">") / 2 - 1, 111, 4, directGraphics);
         }

         // Soft key boxes 20 pixels wide sit at both ends of the bar; the box whose key is being
         // dispatched is filled, because keyHeld holds its code during the repaint that
         // dispatchKey forces.
         graphics.setColor(0);
         graphics.fillRect(0, 108, screenWidth, 1);
         graphics.fillRect(0, 108, 20, screenWidth - 108);
         if (this.keyHeld == -6) {
            graphics.setColor(-33024);
            graphics.fillRect(1, 109, 18, screenWidth - 108 - 2);
         }

         graphics.setColor(0);
         graphics.fillRect(screenWidth - 20, 108, 20, screenWidth - 108);
         if (this.keyHeld == -7) {
            graphics.setColor(-33024);
            graphics.fillRect(screenWidth - 19, 109, 18, screenWidth - 108 - 2);
         }

         this.drawText(labels[10], 3, 111, 4, directGraphics);
         this.drawText(labels[10], screenWidth - 17, 111, 4, directGraphics);
      }

   }

   private void paintRankingScreen(Graphics graphics, DirectGraphics directGraphics) {
      // Page 0 lists the four stage records in drawTime's format, page 1 the overall record from
      // hiScores[4].
      if (frameCounter == 1) {
         this.paintHeader(graphics, directGraphics, (byte)5, (byte)4, (byte)3);
         if (this.optionIndex == 0) {
            for(int i = 0; i < 4; ++i) {
               String pad = MainClass.hiScores[i] % 60000 < 10000 ? "0" : "";
               this.drawText(messages[11] + Integer.toString(i + 1) + "  " + Integer.toString(MainClass.hiScores[i] / 60000) + "h" + pad + Integer.toString(MainClass.hiScores[i] % 60000 / 1000) + "'" + Integer.toString(MainClass.hiScores[i] % 1000 / 100) + "''", 16, 33 + 17 * i, 4, directGraphics);
            }
         } else {
            this.drawText(messages[15], 64, 48, 1, directGraphics);
            String pad = MainClass.hiScores[4] % 60000 < 10000 ? "0" : "";
            this.drawText(Integer.toString(MainClass.hiScores[4] / 60000) + "h" + pad + Integer.toString(MainClass.hiScores[4] % 60000 / 1000) + "'" + Integer.toString(MainClass.hiScores[4] % 1000 / 100) + "''", 64, 64, 1, directGraphics);
         }
      }

      // "^" and "_" show that another page lies above or below.
      if (this.optionIndex > 0) {
         this.drawText("^", screenWidth / 2, 108, 1, directGraphics);
      }

      if (this.optionIndex < 1) {
         this.drawText("_", screenWidth / 2, 113, 1, directGraphics);
      }

   }

   private void paintOptionsScreen(Graphics graphics, DirectGraphics directGraphics) {
      int top = 29;
      if (frameCounter == 1) {
         this.paintHeader(graphics, directGraphics, (byte)6, (byte)7, (byte)3);
         if (this.optionIndex < 2) {
            this.drawText(helpTexts[this.optionIndex][0], screenWidth / 2, top, 1, directGraphics);

            for(int i = 0; i < helpTexts[this.optionIndex].length - 1; ++i) {
               this.drawText(helpTexts[this.optionIndex][i + 1], 19, top + 13 * (i + 1), 4, directGraphics);
            }
         } else if (this.optionIndex < 9) {
            // Help pages 2..8 show frames 4..10 of stripSprite, decoded into Car.itemImages[4] and
            // drawn from there.
            stripSprite.decodeFrames((byte)(this.optionIndex - 2 + 4), (byte)1);
            stripSprite.drawFrames((byte)0, (byte)1, Car.itemImages[4], null);
            graphics.drawImage(Car.itemImages[4], screenWidth / 2 - sizes4Bits[0] / 2, top + 2, 0);
            this.drawText(helpTexts[this.optionIndex][0], screenWidth / 2, top + 6 + sizes4Bits[1], 1, directGraphics);

            for(int i = 0; i < helpTexts[this.optionIndex].length - 1; ++i) {
               this.drawText(helpTexts[this.optionIndex][i + 1], 19, top + 6 + sizes4Bits[1] + 13 * (i + 1), 4, directGraphics);
            }
         }
      }

      if (this.optionIndex > 0) {
         this.drawText("^", screenWidth / 2, 108, 1, directGraphics);
      }

      // Page arrows as on the record pages, over helpTexts.length pages.
      if (this.optionIndex < helpTexts.length - 1) {
         this.drawText("_", screenWidth / 2, 113, 1, directGraphics);
      }

   }

   /**
    * Common frame of the record and help pages: picture, filled panel, title bar, and the bottom
    * bar with one label aligned left (anchor 4) and one right (anchor 8).
    */
   private void paintHeader(Graphics graphics, DirectGraphics directGraphics, byte title, byte leftLabel, byte rightLabel) {
      this.paintIntro(directGraphics, (short)108);
      directGraphics.fillPolygon(new int[]{9, screenWidth - 9, screenWidth - 9, 9}, 0, new int[]{9, 9, screenWidth - 9, screenWidth - 9}, 0, 4, -816491179);
      fontSprite.paletteIndexes[0] = 3;
      graphics.setColor(-33024);
      graphics.fillRect(9, 9, screenWidth - 18, 17);
      this.drawText(labels[title], screenWidth / 2, 11, 1, directGraphics);
      graphics.setColor(-11184811);
      graphics.fillRect(0, 108, screenWidth, screenWidth - 108);
      graphics.setColor(0);
      graphics.fillRect(0, 108, screenWidth, 1);
      this.drawText(labels[leftLabel], 2, 111, 4, directGraphics);
      this.drawText(labels[rightLabel], screenWidth - 2, 111, 8, directGraphics);
   }

   private void activateSelection() {
      // Type 0 is the main list; type 2 picks 1 or 2 players and starts the game through
      // setScreen(127), which goes from the menu to the stage summary; type 1 holds the two
      // toggles and a return entry that also saves.
      if (this.menuType == 0) {
         if (this.menuIndex == 0) {
            this.startOptionMenu();
         } else if (this.menuIndex == 1) {
            this.openMenu();
         } else if (this.menuIndex == 2) {
            this.setMenu((byte)2, menuDefaults[2]);
         } else if (this.menuIndex == 3) {
            this.setMenu((byte)1, menuDefaults[1]);
         } else if (this.menuIndex == 4) {
            MainClass.quit();
         }
      } else if (this.menuType == 2) {
         if (this.menuIndex == 0) {
            playerCount = 1;
            this.setScreen((byte)127);
         } else if (this.menuIndex == 1) {
            playerCount = 2;
            this.setScreen((byte)127);
         } else if (this.menuIndex == 2) {
            this.setMenu((byte)0, menuDefaults[0]);
         }
      } else if (this.menuType == 1) {
         if (this.menuIndex == 0) {
            // ~x & 1 turns 0 into 1 and 1 into 0.
            MainClass.bestScore = (byte)(~MainClass.bestScore & 1);
            this.setMenu((byte)1, (byte)127);
         } else if (this.menuIndex == 1) {
            MainClass.instance.soundOn = (byte)(~MainClass.instance.soundOn & 1);
            this.setMenu((byte)1, (byte)127);
         } else {
            this.setMenu((byte)0, menuDefaults[0]);
            MainClass.instance.saveScores((byte)0);
         }
      }

   }

   /**
    * Keys on the record pages: -7 returns to the main menu, -6 resets the records of the current
    * page and saves, and -1 and -2 move between pages 0 and 1. Setting frameCounter to 0 makes the
    * page repaint on the next frame.
    */
   private void handleMenuKey(int key) {
      if (key == -7) {
         this.setMenu((byte)0, menuDefaults[0]);
      } else if (key == -6) {
         if (this.optionIndex == 0) {
            MainClass.copyDefaultScores();
         } else {
            MainClass.resetRaidScore();
         }

         MainClass.instance.saveScores((byte)0);
      } else if (key == -1 && this.optionIndex != 0) {
         --this.optionIndex;
      } else if (key == -2 && this.optionIndex < 1) {
         ++this.optionIndex;
      }

      frameCounter = 0;
   }

   /**
    * Keys on the help pages: -7 returns to the main menu, and -1 and -2 move through the pages;
    * frameCounter 0 triggers the repaint as on the record pages.
    */
   private void handleSoftKeyMove(int key) {
      if (key == -7) {
         this.setMenu((byte)0, menuDefaults[0]);
      } else if (key == -1 && this.optionIndex != 0) {
         --this.optionIndex;
      } else if (key == -2 && this.optionIndex < helpTexts.length - 1) {
         ++this.optionIndex;
      }

      frameCounter = 0;
   }

   /**
    * Draws the pause box, only while paused: two label rows 12 pixels high with the selected one
    * highlighted. The screen painters call it last, so the box lies on top.
    */
   private void paintBackground(Graphics graphics) {
      int top = 44;
      if (pauseState != 0) {
         graphics.setColor(0);
         graphics.fillRect(9, top, 112, 26);
         graphics.setColor(-11184811);
         graphics.fillRect(10, top + 1, 110, 24);
         graphics.setColor(-33024);
         graphics.fillRect(10, top + 1 + softKeyIndex * 12, 110, 12);
         graphics.setFont(this.smallFont);
         graphics.setColor(-1);
         graphics.drawString(labels[0], screenWidth / 2, top + 3, 17);
         graphics.drawString(labels[1], screenWidth / 2, top + 15, 17);
      }

   }

   // Anchor 8 aligns right, 1 centres, anything else aligns left.
   private void drawText(String text, int x, int y, int anchor, DirectGraphics graphics) {
      // Glyphs and advances are indexed by character code minus 32, with character positions
      // paired to byte positions. The text must therefore hold only single-byte characters from 32
      // up that fall within glyphWidths.
      byte[] bytes = text.getBytes();
      int shift = 0;
      int width = this.textWidth(text);
      if (anchor == 8) {
         shift = 0 - width;
      } else if (anchor == 1) {
         shift = 0 - width / 2;
      }

      x += shift;
      // Scratch array for one decoded glyph, reused for every character.
      short[] glyph = new short[fontSprite.frameSizes[0] * fontSprite.frameSizes[1]];

      for(int i = 0; i < text.length(); ++i) {
         if (x > -10 || x < screenWidth) {
            fontSprite.decodeFrame(glyph, (byte)(bytes[i] - 32));
            graphics.drawPixels(glyph, true, 0, fontSprite.frameSizes[0], x, y, fontSprite.frameSizes[0], fontSprite.frameSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
         }

         x += glyphWidths[bytes[i] - 32];
      }

      Object cleared = null;
   }

   /**
    * Sum of glyphWidths over the characters, with the same indexing rule as drawText.
    */
   private int textWidth(String text) {
      byte[] bytes = text.getBytes();
      int length = text.length();
      int width = 0;

      for(int i = 0; i < length; ++i) {
         width += glyphWidths[bytes[i] - 32];
      }

      return width;
   }

   protected synchronized void keyPressed(int key) {
      // Soft keys (-6, -7) go to dispatchKey with keyHeld set for the duration. Of the other keys,
      // -1 and -2 go to softLeft and softRight, -3 or 52 to keyUp, -4 or 54 to keyDown, and 53 to
      // keyFire.
      if (key != -6 && key != -7) {
         if (key == -1) {
            this.softLeft();
         } else if (key == -2) {
            this.softRight();
         } else if (key != -3 && key != 52) {
            if (key != -4 && key != 54) {
               if (key == 53) {
                  this.keyFire(key);
               }
            } else {
               this.keyDown(54);
            }
         } else {
            this.keyUp(52);
         }

         // While not paused, any non-soft key also advances every screen other than menu, loading
         // and race, such as the backdrop and the results screens.
         if (pauseState == 0 && this.screenState != 1 && this.screenState != 2 && this.screenState != 4) {
            this.pendingState = 127;
         }
      } else {
         this.keyHeld = (byte)key;
         this.dispatchKey(key);
         this.keyHeld = 0;
      }

   }

   protected synchronized void keyReleased(int key) {
      // Any release ends race input, even while another key is still down.
      keyCode = 0;
   }

   protected void dispatchKey(int key) {
      // The synchronous repaint shows the highlighted soft key box before the action changes the
      // menu.
      if (this.screenState == 1) {
         this.repaint();
         this.serviceRepaints();
         if (this.menuMode == 1) {
            this.activateSelection();
         } else if (this.menuMode == 0) {
            this.handleMenuKey(key);
         } else {
            this.handleSoftKeyMove(key);
         }
      } else if (this.screenState != 3 && this.screenState != 9 && this.screenState != 10) {
         if (pauseState == 0 && this.screenState != 7) {
            pauseState = -1;
            softKeyIndex = 0;
         } else if (pauseState != 0) {
            pauseState = 0;
            if (softKeyIndex != 0) {
               this.pendingState = 1;
            }
         }
      } else {
         // Summary and results screens advance.
         this.pendingState = 127;
      }

   }

   /**
    * Turns back a page on the record or help pages; otherwise selects row 0 of an open pause box.
    */
   protected void softLeft() {
      if (this.screenState == 1) {
         if (this.menuMode == 2) {
            this.handleSoftKeyMove(-1);
         } else if (this.menuMode == 0) {
            this.handleMenuKey(-1);
         }
      } else if (pauseState != 0 && softKeyIndex != 0) {
         softKeyIndex = 0;
      }

   }

   /**
    * Turns forward a page on the record or help pages; otherwise selects row 1 of an open pause
    * box.
    */
   protected void softRight() {
      if (this.screenState == 1) {
         if (this.menuMode == 2) {
            this.handleSoftKeyMove(-2);
         } else if (this.menuMode == 0) {
            this.handleMenuKey(-2);
         }
      } else if (pauseState != 0 && softKeyIndex != 1) {
         softKeyIndex = 1;
      }

   }

   /**
    * On the menu, moves the cursor back with wraparound and shifts the strip by the new label's
    * width; reaching the type's default entry rebuilds the menu. In the race it stores the key in
    * keyCode.
    */
   protected void keyUp(int key) {
      if (this.screenState == 1) {
         --this.menuIndex;
         if (this.menuIndex < 0) {
            this.menuIndex = (byte)(menuItems[this.menuType].length - 1);
         }

         this.menuTextX = (short)(this.menuTextX + this.menuTextWidths[this.menuIndex]);
         if (menuDefaults[this.menuType] == this.menuIndex) {
            this.setMenu(this.menuType, menuDefaults[this.menuType]);
         }
      } else if (this.screenState == 4) {
         keyCode = (byte)key;
      }

   }

   protected void keyFire(int key) {
      if (this.screenState == 4) {
         keyCode = (byte)key;
      }

   }

   /**
    * On the menu, shifts the strip by the current label's width and moves the cursor forward with
    * wraparound; reaching the default entry rebuilds the menu. In the race it stores the key in
    * keyCode.
    */
   protected void keyDown(int key) {
      if (this.screenState == 1) {
         this.menuTextX = (short)(this.menuTextX - this.menuTextWidths[this.menuIndex]);
         ++this.menuIndex;
         if (this.menuIndex > menuItems[this.menuType].length - 1) {
            this.menuIndex = 0;
         }

         if (menuDefaults[this.menuType] == this.menuIndex) {
            this.setMenu(this.menuType, menuDefaults[this.menuType]);
         }
      } else if (this.screenState == 4) {
         keyCode = (byte)key;
      }

   }

   protected void paint(Graphics graphics) {
      this.paintScreen(graphics);
   }

   /**
    * MIDP calls this when the canvas leaves the display; screens other than backdrop, loading and
    * menu open the pause box, so gameplay frames stop.
    */
   protected void hideNotify() {
      if (this.screenState != 7 && this.screenState != 2 && this.screenState != 1) {
         pauseState = -1;
         softKeyIndex = 0;
      }

   }
}

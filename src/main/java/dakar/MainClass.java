package dakar;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point. It owns the score table, the sound switch and the tournament best, which are
 * kept as record 1 of the "HiScore" record store.
 */
public class MainClass extends MIDlet implements GameConstants {
   public static MainClass instance;
   public int stage;
   public byte lives;
   private DakarCanvas screen;
   public static RecordStore recordStore;
   public static int[] hiScores;
   public static int bestScore;
   public int soundOn;

   static {
      System.gc();
      hiScores = new int[5];
   }

   public MainClass() {
      instance = this;
   }

   public void startApp() {
      DeviceControl.setLights(0, 100);
      System.gc();
      this.loadData();
      this.screen = new DakarCanvas();
      Display.getDisplay(this).setCurrent(this.screen);
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      DeviceControl.setLights(0, 0);
   }

   /**
    * The instance is cleared last, so quit can run only once.
    */
   public static void quit() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   public static void resetScores() {
      copyDefaultScores();
      resetRaidScore();
   }

   // Stage records are the first four entries
   public static void copyDefaultScores() {
      for (int i = 0; i < 4; i++) {
         hiScores[i] = scoreThresholds[i];
      }
   }

   // The fifth entry holds the whole-raid record
   public static void resetRaidScore() {
      hiScores[4] = scoreThresholds[4];
   }

   /**
    * The record is seven ints, 28 bytes: the five hiScores, then soundOn, then bestScore.
    * loadData reads them back in the same order. Mode 1 adds the record, which a new store numbers
    * 1. Any other mode overwrites record 1. Any exception is ignored.
    */
   public void saveScores(byte mode) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      try {
         for (int i = 0; i < 5; i++) {
            out.writeInt(hiScores[i]);
         }

         out.writeInt(this.soundOn);
         out.writeInt(bestScore);
         // Closing flushes the data stream before its bytes are taken.
         out.close();
         byte[] data = bytes.toByteArray();
         recordStore = RecordStore.openRecordStore("HiScore", true);
         if (mode == 1) {
            recordStore.addRecord(data, 0, data.length);
         } else {
            recordStore.setRecord(1, data, 0, data.length);
         }

         recordStore.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * The order is scores, sounds, palettes, sprites. The background sheet builds its images while
    * loading and reads DakarCanvas.paletteColors, so the palettes must already be in place.
    */
   private void loadData() {
      try {
         recordStore = RecordStore.openRecordStore("HiScore", true);
         if (recordStore.getNumRecords() == 0) {
            resetScores();
            this.soundOn = 1;
            bestScore = 1;
            // Closed here because saveScores opens and closes the store itself.
            recordStore.closeRecordStore();
            this.saveScores((byte) 1);
         } else {
            byte[] record = recordStore.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

            for (int i = 0; i < 5; i++) {
               hiScores[i] = in.readInt();
            }

            this.soundOn = in.readInt();
            bestScore = in.readInt();
            in.close();
            recordStore.closeRecordStore();
         }
      } catch (Exception e) {
      }

      // tunes.bin holds consecutive blocks of 156, 114, 18, 27, 53 and 64 bytes, read in that order.
      // Each size must match the file or every later block shifts.
      byte[] buffer = new byte[156];

      try {
         DataInputStream tunes = new DataInputStream(this.getClass().getResourceAsStream("/dakar/resources/tunes.bin"));
         tunes.readFully(buffer);
         DakarCanvas.startSound = new Sound(buffer, 1);
         buffer = new byte[114];
         tunes.readFully(buffer);
         DakarCanvas.titleSound = new Sound(buffer, 1);
         buffer = new byte[18];
         tunes.readFully(buffer);
         DakarCanvas.introSound = new Sound(buffer, 1);
         buffer = new byte[27];
         tunes.readFully(buffer);
         DakarCanvas.winSound = new Sound(buffer, 1);
         buffer = new byte[53];
         tunes.readFully(buffer);
         DakarCanvas.failSound = new Sound(buffer, 1);
         buffer = new byte[64];
         tunes.readFully(buffer);
         DakarCanvas.scoreSound = new Sound(buffer, 1);
         tunes.close();
      } catch (IOException e) {
      }

      try {
         DataInputStream paletteStream = new DataInputStream(this.getClass().getResourceAsStream("/dakar/resources/paletas.bin"));
         // These 576 entries form 36 palettes of 16 colours, indexed as palette * 16 + pixel
         // value.
         DakarCanvas.paletteColors = new short[576];

         for (int i = 0; i < 576; i++) {
            DakarCanvas.paletteColors[i] = paletteStream.readShort();
         }

         paletteStream.close();
         paletteStream = null;
      } catch (Exception e) {
      }

      // Format 6 builds Images at once, at 4 bits per pixel. Format 8 keeps the 91 glyphs packed
      // at 2 bits per pixel, so each 8x16 glyph takes 32 bytes.
      DakarCanvas.backgroundSprites = new SpriteSheet(null, "/dakar/resources/topgam_total.bin", (short) 6, (short) 0, backgroundPalettes, backgroundAlphas, (byte) 6, sizeList);
      DakarCanvas.fontSprites = new SpriteSheet(null, "/dakar/resources/typo.bin", (short) 91, (short) 0, fontPalette, flagOn, (byte) 8, spriteSizes);
   }
}

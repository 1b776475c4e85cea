/*
 * Loads a run of palette-indexed sprite frames from a stream or a classpath resource. It keeps
 * them in one of three forms chosen by the format byte: raw packed bytes, decoded 16-bit pixels,
 * or images. The constructor first skips the bytes of the frames before startIndex, then reads
 * frameCount frames stored at 2, 3 or 4 bits per pixel. Each index is expanded through
 * DakarCanvas.paletteColors into TYPE_USHORT_4444_ARGB values. Frames kept packed can later be
 * expanded with decodeFrames and turned into images with drawFrames.
 */
package dakar;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteSheet
  implements GameConstants
{
  /**
   * Holds either one width/height pair shared by all frames (length 2) or one pair per frame, with
   * frame i at 2i and 2i+1.
   */
  public short[] frameSizes;
  /**
   * Holds either one palette number for all frames or one per frame. paletteIndexes and alphaFlags
   * follow the same shared-or-per-frame rule.
   */
  public byte[] paletteIndexes;
  public boolean[] alphaFlags;
  /**
   * Each decoded frame is width * height 4444 ARGB shorts, stored row after row.
   */
  public short[][] pixelFrames;
  /**
   * Holds the packed palette indices exactly as read from the stream. It is filled only for the
   * packed storage form.
   */
  public byte[][] packedFrames;
  public Image[] frameImages;
  public byte pixelFormat;

  public SpriteSheet(InputStream stream, String resourceName, short frameCount, short startIndex, byte[] paletteMap, boolean[] alphaMap, byte format, short[] sizeTable)
  {
    this.frameSizes = sizeTable;
    this.pixelFormat = format;
    this.paletteIndexes = paletteMap;
    this.alphaFlags = alphaMap;
    try
    {
      // The stream is closed further down only when a resource name was given. A caller that
      // passes its own stream with a null name keeps it open, so it can go on reading from that
      // stream.
      if (stream == null) stream = getClass().getResourceAsStream(resourceName);
      // Moves past the stored bytes of the first startIndex frames. Their sizes come from the full
      // table.
      skipPacked(stream, startIndex);
      // bits 2-4 of the format select how the frames are kept: packed bytes, decoded pixels or images
      if ((this.pixelFormat & 0x1C) == 8) {
        readPacked(stream, frameCount, startIndex);
      }
      else if ((this.pixelFormat & 0x1C) == 16) {
        readPixels(stream, frameCount, startIndex);
      }
      else {
        readImages(stream, frameCount, startIndex);
      }
      // This runs only after reading, because the readers index the full tables with i +
      // startIndex. Afterwards, entry i of each per-frame table (frameSizes, paletteIndexes,
      // alphaFlags) belongs to loaded frame i; a shared one-entry table is kept as it is.
      if (startIndex != 0)
      {
        if (sizeTable.length > 2) this.frameSizes = new short[frameCount * 2];
        if (paletteMap.length > 1) this.paletteIndexes = new byte[frameCount];
        if (alphaMap.length > 1) this.alphaFlags = new boolean[frameCount];
        for (int i = 0; i < frameCount; i++) {
          if (sizeTable.length > 2) {
            this.frameSizes[(i * 2)] = sizeTable[((i + startIndex) * 2)];
            this.frameSizes[(i * 2 + 1)] = sizeTable[((i + startIndex) * 2 + 1)];
          }
          if (paletteMap.length > 1) this.paletteIndexes[i] = paletteMap[(i + startIndex)];
          if (alphaMap.length > 1) this.alphaFlags[i] = alphaMap[(i + startIndex)];
        }
      }
      // Runs whenever a name was given, including for a stream that was passed in together with a
      // name.
      if (resourceName != null) {
        stream.close();
        stream = null;
      }
    }
    catch (Exception e) {
      // Any read failure ends loading without rethrowing. The stream is closed if a name was
      // given, and the arrays keep whatever was filled before the failure.
      try {
        if (resourceName != null) stream.close();
      }
      catch (Exception closing) {
      }
    }
  }

  // The low two format bits give the packing: 0 = 2 bits, 1 = 3 bits, otherwise 4 bits per pixel.
  public void decodeFrame(short[] buffer, byte frameIndex)
  {
    int pixelCount = this.frameSizes[0] * this.frameSizes[1];
    if (this.frameSizes.length > 2) pixelCount = this.frameSizes[(frameIndex * 2)] * this.frameSizes[(frameIndex * 2 + 1)];

    // Each palette is 16 consecutive colors in DakarCanvas.paletteColors, so palette 3 starts at
    // entry 48.
    int paletteBase = this.paletteIndexes[0] * 16;
    if (this.paletteIndexes.length > 1) paletteBase = this.paletteIndexes[frameIndex] * 16;
    int pixel;
    int sourceByte;
    int cursor;
    int nibbleSelector;
    // The loops write whole groups of 4, 8 or 2 pixels, so the buffer needs room for pixelCount
    // rounded up to that group size.
    if ((this.pixelFormat & 0x3) == 0) {
      pixel = 0;
      sourceByte = 0;
      // Each byte gives four pixels, and its top two bits are the leftmost pixel.
      while (pixel < pixelCount) {
        // The byte is signed, so the right shifts extend its sign, but every index is masked to
        // two bits and stays in 0-3.
        int target = this.packedFrames[frameIndex][sourceByte];
        cursor = target & 0x3;
        buffer[(pixel + 3)] = DakarCanvas.paletteColors[(paletteBase + cursor)];
        nibbleSelector = target >> 2;
        buffer[(pixel + 2)] = DakarCanvas.paletteColors[(paletteBase + (nibbleSelector & 0x3))];
        nibbleSelector >>= 2;
        buffer[(pixel + 1)] = DakarCanvas.paletteColors[(paletteBase + (nibbleSelector & 0x3))];
        nibbleSelector >>= 2;
        buffer[pixel] = DakarCanvas.paletteColors[(paletteBase + (nibbleSelector & 0x3))];
        pixel += 4;
        sourceByte++;
      }
    } else if ((this.pixelFormat & 0x3) == 1) {
      // Three bytes hold eight 3-bit indices as one 24-bit big-endian value. Pixel 0 is the top
      // three bits of the first byte. Pixel 2 takes the first byte's low two bits plus the second
      // byte's top bit, and pixel 5 the second byte's low bit plus the third byte's top two bits.
      pixel = 0;
      sourceByte = 0;
      while (pixel < pixelCount) {
        cursor = this.packedFrames[frameIndex][sourceByte];
        nibbleSelector = this.packedFrames[frameIndex][(sourceByte + 1)];
        int rawValue = this.packedFrames[frameIndex][(sourceByte + 2)];
        int masked = rawValue & 0x7;
        buffer[(pixel + 7)] = DakarCanvas.paletteColors[(paletteBase + masked)];
        masked = rawValue >> 3 & 0x7;
        buffer[(pixel + 6)] = DakarCanvas.paletteColors[(paletteBase + masked)];
        masked = rawValue >> 3 >> 3 & 0x3 | nibbleSelector << 2 & 0x4;
        buffer[(pixel + 5)] = DakarCanvas.paletteColors[(paletteBase + masked)];
        masked = nibbleSelector >> 1 & 0x7;
        buffer[(pixel + 4)] = DakarCanvas.paletteColors[(paletteBase + masked)];
        masked = nibbleSelector >> 1 >> 3 & 0x7;
        buffer[(pixel + 3)] = DakarCanvas.paletteColors[(paletteBase + masked)];
        masked = nibbleSelector >> 1 >> 3 >> 3 & 0x1 | cursor << 1 & 0x6;
        buffer[(pixel + 2)] = DakarCanvas.paletteColors[(paletteBase + masked)];
        masked = cursor >> 2 & 0x7;
        buffer[(pixel + 1)] = DakarCanvas.paletteColors[(paletteBase + masked)];
        masked = cursor >> 2 >> 3 & 0x7;
        buffer[pixel] = DakarCanvas.paletteColors[(paletteBase + masked)];
        pixel += 8;
        sourceByte += 3;
      }
    } else {
      // Each byte holds two pixels, with the high nibble on the left. For example, 0x3A gives
      // index 3 and then index 10.
      pixel = 0;
      sourceByte = 0;
      while (pixel < pixelCount) {
        cursor = this.packedFrames[frameIndex][sourceByte] & 0xFF;
        buffer[pixel] = DakarCanvas.paletteColors[(paletteBase + (cursor >> 4 & 0xF))];
        buffer[(pixel + 1)] = DakarCanvas.paletteColors[(paletteBase + (cursor & 0xF))];
        pixel += 2;
        sourceByte++; }
    }
  }

  /**
   * Expands pixelCount pixels of one packed row into buffer, starting at pixel srcPixel of
   * rowBuffer and writing from destOffset on. The palette is passed in rather than looked up by
   * frame. srcPixel is turned into a byte offset, so it should fall on a group boundary.
   */
  public void decodeRow(byte[] rowBuffer, short[] buffer, int palette, int pixelCount, int srcPixel, int destOffset)
  {
    int paletteBase = palette * 16;
    int offset;
    int pixel;
    int sourceByte;
    int nibbleSelector;
    if ((this.pixelFormat & 0x3) == 0) {
      // Four pixels per byte, so srcPixel 8 starts at byte 2.
      offset = srcPixel >> 2;
      pixel = 0;
      sourceByte = 0;
      while (pixel < pixelCount) {
        int dest = destOffset + pixel;
        int cursor = rowBuffer[(offset + sourceByte)] & 0xFF;
        buffer[(dest + 3)] = DakarCanvas.paletteColors[(paletteBase + (cursor & 0x3))];
        nibbleSelector = cursor >> 2 & 0x3F;
        buffer[(dest + 2)] = DakarCanvas.paletteColors[(paletteBase + (nibbleSelector & 0x3))];
        nibbleSelector >>= 2;
        buffer[(dest + 1)] = DakarCanvas.paletteColors[(paletteBase + (nibbleSelector & 0x3))];
        nibbleSelector >>= 2;
        buffer[dest] = DakarCanvas.paletteColors[(paletteBase + (nibbleSelector & 0x3))];
        pixel += 4;
        sourceByte++;
      }
    } else if ((this.pixelFormat & 0x3) == 1) {
      // Eight pixels take three bytes, so the byte offset is (srcPixel / 8) * 3, computed as n +
      // 2n. For example, srcPixel 16 gives byte 6.
      offset = srcPixel >> 3;
      offset += offset << 1;
      pixel = 0;
      sourceByte = 0;
      while (pixel < pixelCount) {
        nibbleSelector = offset + sourceByte;
        int dest = destOffset + pixel;
        int cursor = rowBuffer[nibbleSelector] & 0xFF;
        int extent = rowBuffer[(nibbleSelector + 1)] & 0xFF;
        int mask = rowBuffer[(nibbleSelector + 2)] & 0xFF;
        nibbleSelector = mask & 0x7;
        buffer[(dest + 7)] = DakarCanvas.paletteColors[(paletteBase + nibbleSelector)];
        nibbleSelector = mask >> 3 & 0x7;
        buffer[(dest + 6)] = DakarCanvas.paletteColors[(paletteBase + nibbleSelector)];
        nibbleSelector = mask >> 3 >> 3 & 0x3 | extent << 2 & 0x4;
        buffer[(dest + 5)] = DakarCanvas.paletteColors[(paletteBase + nibbleSelector)];
        nibbleSelector = extent >> 1 & 0x7;
        buffer[(dest + 4)] = DakarCanvas.paletteColors[(paletteBase + nibbleSelector)];
        nibbleSelector = extent >> 1 >> 3 & 0x7;
        buffer[(dest + 3)] = DakarCanvas.paletteColors[(paletteBase + nibbleSelector)];
        nibbleSelector = extent >> 1 >> 3 >> 3 & 0x1 | cursor << 1 & 0x6;
        buffer[(dest + 2)] = DakarCanvas.paletteColors[(paletteBase + nibbleSelector)];
        nibbleSelector = cursor >> 2 & 0x7;
        buffer[(dest + 1)] = DakarCanvas.paletteColors[(paletteBase + nibbleSelector)];
        nibbleSelector = cursor >> 2 >> 3 & 0x7;
        buffer[dest] = DakarCanvas.paletteColors[(paletteBase + nibbleSelector)];
        pixel += 8;
        sourceByte += 3;
      }
    }
    else {
      // Two pixels per byte, so srcPixel 10 starts at byte 5.
      offset = srcPixel >> 1;
      pixel = 0;
      sourceByte = 0;
      while (pixel < pixelCount) {
        int dest = destOffset + pixel;
        int cursor = rowBuffer[(offset + sourceByte)] & 0xFF;
        buffer[dest] = DakarCanvas.paletteColors[(paletteBase + (cursor >> 4 & 0xF))];
        buffer[(dest + 1)] = DakarCanvas.paletteColors[(paletteBase + (cursor & 0xF))];
        pixel += 2;
        sourceByte++;
      }
    }
  }

  /**
   * Expands frames startIndex to startIndex + frameCount - 1 from packedFrames into a new
   * pixelFrames array, stored from index 0. Sizes are read at the same frame numbers. It needs the
   * packed storage form and replaces any earlier pixelFrames.
   */
  public void decodeFrames(byte startIndex, byte frameCount)
  {
    this.pixelFrames = new short[frameCount][];
    for (int i = 0; i < frameCount; i++) {
      int pixelCount = this.frameSizes[0] * this.frameSizes[1];
      if (this.frameSizes.length > 2) pixelCount = this.frameSizes[((i + startIndex) * 2)] * this.frameSizes[((i + startIndex) * 2 + 1)];
      this.pixelFrames[i] = new short[pixelCount];
      decodeFrame(this.pixelFrames[i], (byte)(i + startIndex));
    }
  }

  /**
   * With a null target, each frame gets a new image filled with ARGB 0 before drawing, kept in a
   * new frameImages array. With a target, every frame is drawn at 0,0 of that one image, so later
   * frames cover earlier ones. A non-null pixels array is the source for every frame; otherwise
   * pixelFrames is read at startIndex + i.
   */
  public void drawFrames(byte startIndex, byte frameCount, Image target, short[] pixels)
  {
    if (target == null) this.frameImages = new Image[frameCount];
    DirectGraphics gc;
    for (int i = 0; i < frameCount; i++) {
      int width = this.frameSizes[0];
      int height = this.frameSizes[1];
      if (this.frameSizes.length > 2) {
        width = this.frameSizes[((i + startIndex) * 2)];
        height = this.frameSizes[((i + startIndex) * 2) + 1];
      }
      int paletteIndex = this.paletteIndexes[0];
      if (this.paletteIndexes.length > 1) paletteIndex = this.paletteIndexes[(i + startIndex)];

      boolean alpha = this.alphaFlags[0];
      if (this.alphaFlags.length > 1) alpha = this.alphaFlags[(i + startIndex)];
      if (target == null) {
        this.frameImages[i] = DirectUtils.createImage(width, height, 0);
        gc = DirectUtils.getDirectGraphics(this.frameImages[i].getGraphics());
      } else {
        gc = DirectUtils.getDirectGraphics(target.getGraphics());
      }
      // The alpha flag tells drawPixels whether to honor each pixel's alpha channel, and
      // manipulation 0 means no flip or rotation.
      if (pixels == null)
        gc.drawPixels(this.pixelFrames[(startIndex + i)], alpha, 0, width, 0, 0, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      else
        gc.drawPixels(pixels, alpha, 0, width, 0, 0, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      gc = null;
    }
  }

  /**
   * Each frame takes (pixelCount >> shift) * packing bytes: pixelCount / 4, pixelCount / 8 * 3 or
   * pixelCount / 2 for 2, 3 and 4 bits. A 24 x 24 frame therefore takes 144, 216 or 288 bytes.
   * Sizes are read at i + startIndex because the tables still cover all frames at this point.
   */
  private void readPacked(InputStream stream, short frameCount, short startIndex) throws Exception
  {
    this.packedFrames = new byte[frameCount][];
    DataInputStream data = new DataInputStream(stream);
    // The starting values 1 and 1 are the 4-bit case, used when the low two format bits are 2 or
    // 3.
    int shift = 1;
    int packing = 1;
    if ((this.pixelFormat & 0x3) == 1) {
      shift = 3;
      packing = 3;
    } else if ((this.pixelFormat & 0x3) == 0) {
      shift = 2;
      packing = 1;
    }
    for (int i = 0; i < frameCount; i++) {
      int pixelCount = this.frameSizes[0] * this.frameSizes[1];
      if (this.frameSizes.length > 2) pixelCount = this.frameSizes[((i + startIndex) * 2)] * this.frameSizes[((i + startIndex) * 2 + 1)];
      this.packedFrames[i] = new byte[(pixelCount >> shift) * packing];
      data.readFully(this.packedFrames[i]);
    }
  }

  /**
   * Decodes one row at a time straight into each frame's pixel array, passing row * width as the
   * destination so the rows land in order. A row is (width >> shift) * packing bytes, so width
   * should be a multiple of the group size. For example, a 24-wide 3-bit row is 9 bytes.
   */
  private void readPixels(InputStream stream, short frameCount, short startIndex) throws Exception
  {
    this.pixelFrames = new short[frameCount][];
    DataInputStream data = new DataInputStream(stream);
    int shift = 1;
    int packing = 1;
    if ((this.pixelFormat & 0x3) == 1) {
      shift = 3;
      packing = 3;
    } else if ((this.pixelFormat & 0x3) == 0) {
      shift = 2;
      packing = 1;
    }
    for (int i = 0; i < frameCount; i++) {
      int width = this.frameSizes[0];
      int height = this.frameSizes[1];
      if (this.frameSizes.length > 2) {
        width = this.frameSizes[((i + startIndex) * 2)];
        height = this.frameSizes[((i + startIndex) * 2) + 1];
      }
      this.pixelFrames[i] = new short[width * height];
      int paletteIndex = this.paletteIndexes[0];
      if (this.paletteIndexes.length > 1) paletteIndex = this.paletteIndexes[(i + startIndex)];
      byte[] packedRow = new byte[(width >> shift) * packing];
      for (int row = 0; row < height; row++) {
        data.readFully(packedRow);
        decodeRow(packedRow, this.pixelFrames[i], paletteIndex, width, 0, row * width);
      }
      packedRow = null;
    }
  }

  /**
   * Works like readPixels, but decodes each row into one reusable buffer that is width shorts
   * long. That buffer is then drawn as line row of a new image, so only one decoded row exists at
   * a time.
   */
  private void readImages(InputStream stream, short frameCount, short startIndex) throws Exception
  {
    this.frameImages = new Image[frameCount];
    DataInputStream data = new DataInputStream(stream);
    int shift = 1;
    int packing = 1;
    if ((this.pixelFormat & 0x3) == 1) {
      shift = 3;
      packing = 3;
    } else if ((this.pixelFormat & 0x3) == 0) {
      shift = 2;
      packing = 1;
    }
    for (int i = 0; i < frameCount; i++) {
      int width = this.frameSizes[0];
      int height = this.frameSizes[1];
      if (this.frameSizes.length > 2) {
        width = this.frameSizes[((i + startIndex) * 2)];
        height = this.frameSizes[((i + startIndex) * 2) + 1];
      }
      this.frameImages[i] = DirectUtils.createImage(width, height, 0);
      DirectGraphics gc = DirectUtils.getDirectGraphics(this.frameImages[i].getGraphics());
      int paletteIndex = this.paletteIndexes[0];
      if (this.paletteIndexes.length > 1) paletteIndex = this.paletteIndexes[(i + startIndex)];
      boolean alpha = this.alphaFlags[0];
      if (this.alphaFlags.length > 1) alpha = this.alphaFlags[(i + startIndex)];
      byte[] packedRow = new byte[(width >> shift) * packing];
      short[] rowBuffer = new short[width];
      for (int row = 0; row < height; row++) {
        data.readFully(packedRow);
        decodeRow(packedRow, rowBuffer, paletteIndex, width, 0, 0);
        gc.drawPixels(rowBuffer, alpha, 0, width, 0, row, width, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }
      packedRow = null;
      rowBuffer = null;
      gc = null;
    }
  }

  /**
   * Uses the same per-frame byte count as readPacked. The size table is indexed from frame 0,
   * because the skipped frames are the ones before the run to load.
   */
  private void skipPacked(InputStream stream, short frameCount) throws Exception
  {
    int shift = 1;
    int packing = 1;
    if ((this.pixelFormat & 0x3) == 1) {
      shift = 3;
      packing = 3;
    } else if ((this.pixelFormat & 0x3) == 0) {
      shift = 2;
      packing = 1;
    }
    for (int i = 0; i < frameCount; i++) {
      int pixelCount = this.frameSizes[0] * this.frameSizes[1];
      if (this.frameSizes.length > 2) pixelCount = this.frameSizes[(i * 2)] * this.frameSizes[(i * 2 + 1)];
      stream.skip((pixelCount >> shift) * packing);
    }
  }
}

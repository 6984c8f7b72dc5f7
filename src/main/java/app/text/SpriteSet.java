/*
 * Decodes a packed sprite resource into images and animation tables, then draws timed animations
 * from them. The constructor rebuilds each image as a PNG file in memory: shared leading and
 * trailing chunks are joined with per-image data, and the header width, height and checksum are
 * patched before Image.createImage. Sequences are runs of 3-entry records (image index, x offset,
 * y offset). Timed animations are runs of 3-byte records (sequence, duration, flip) whose
 * durations are summed up front. drawAt finds the record for a tick through findFrame and hands it
 * to drawSequence, which draws each image either directly or through a pixel cache keyed by frame
 * and image.
 */
package app.text;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {

    public int indexMask;
    public int layerCount;
    public Image[] images;
    public int cacheSize;
    public int[] sourcePixels;
    private static int[] crcTable;
    public int rowCount;
    public int[] frameOffsets;
    public byte[] frameIndices;
    public byte shiftBits;
    public int[] pixelBuffer = null;
    public int[] activePixels;
    public int[] cacheOffsets;
    /**
     * Fill pointer shared by every set whose sharedCache is true; each such set copies it into
     * cacheTop before drawing and writes it back after decoding.
     */
    public static int globalCacheTop;
    public int cacheTop;
    public int[] scratchRow;
    public byte frameTotal;
    public byte currentFrame = 0;
    // animations
    public int imageCount;
    /**
     * Width then height for each image, one byte per entry, or two bytes high-first when
     * wideIndices is set; read back through imageWidth and imageHeight.
     */
    public byte[] imageSizes;
    /**
     * Entry offsets into frameData, three entries per record; sequence s spans entries
     * sequenceStarts[s] up to but not including sequenceStarts[s + 1].
     */
    public short[] sequenceStarts;
    public byte[] frameData;
    /**
     * Byte offsets into frameTimes, three bytes per record; animation t spans frameStarts[t] up to
     * but not including frameStarts[t + 1].
     */
    public short[] frameStarts;
    public byte[] frameTimes;
    /**
     * Sum of the duration bytes of each animation, which findFrame uses as the loop length or as
     * the end point.
     */
    public int[] frameDurations;
    public short frameCountTotal;
    public boolean finished;
    public int lastFrame;
    public boolean useImageMode = true;
    public boolean sharedCache = false;
    public boolean wideIndices;
    /**
     * Walked by invalidateAll to clear the cached offsets of every listed set when a shared cache
     * is reset.
     */
    static public Vector instances;

    /**
     * Reads from offset to the end of spriteData. Any exception is printed, and fields not yet
     * reached stay unset. Version byte 1 carries one more byte that turns on two-byte indices; any
     * other version uses one-byte entries.
     */
    public SpriteSet(byte[] spriteData, int offset) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(spriteData, offset, spriteData.length - offset);
            DataInputStream dis = new DataInputStream(in);
            byte version = dis.readByte();
            if (version == 1)
            {
                wideIndices = dis.readByte() == 1;
            }

            imageCount = dis.readShort();
            // Two entries per image, width then height. readIndex stores wide entries at idx *
            // 2, so each sequence takes 4 bytes when wide.
            imageSizes = new byte[imageCount << (wideIndices ? 2 : 1)];
            int offsetIdx = 0;
            for (int i = 0; i < imageCount; i++) {
                int idx = i << 1;
                offsetIdx += readIndex(dis, imageSizes, idx);
                offsetIdx += readIndex(dis, imageSizes, idx + 1);
            }

            // load images
            images = new Image[imageCount << 1];

            // read raw chunks
            byte[] chunk1 = new byte[dis.readInt()];
            dis.read(chunk1);
            byte[] chunk2 = new byte[dis.readInt()];
            dis.read(chunk2);
            byte[] chunk3 = new byte[dis.readInt()];
            dis.read(chunk3);
            // buffer for a whole PNG file: leading chunks, image data and trailing chunk
            byte[] data = new byte[dis.readInt() + chunk1.length + chunk2.length + chunk3.length];
            // chunk1 and chunk2 are copied only once; each readImage call overwrites only what
            // follows them, plus the header fields it patches.
            System.arraycopy(chunk1, 0, data, 0, chunk1.length);
            System.arraycopy(chunk2, 0, data, chunk1.length, chunk2.length);

            for (int i = 0; i < imageCount; i++) {
                int idx = i << 1;
                images[i] = readImage(dis, data, chunk1, chunk2, chunk3, readUnsigned(imageSizes, idx), readUnsigned(imageSizes, idx + 1));
            }
            // Each extra id names an image whose flipped copy goes in slot id + imageCount.
            int extraCount = 0xFF & dis.readByte();
            for (int i = 0; i < extraCount; i++) {
                int id = 0xFF & dis.readByte();
                images[id + imageCount] = readImage(dis, data, chunk1, chunk2, chunk3, imageWidth(id), imageHeight(id));
            }



            // === read animation definition

            // read titles data
            short count = dis.readShort(); // read packed titles count
            // The stored values are cumulative record counts, multiplied by 3 to give entry
            // offsets. For example, reading 2 then 5 gives {0, 6, 15}, so sequence 0 holds two
            // records and sequence 1 holds three.
            sequenceStarts = new short[count + 1];
            sequenceStarts[0] = 0;
            for (short i = 0; i < count;) {
                sequenceStarts[++i] = (short) (dis.readShort() * 3);
            }

            // read packed titles over frames data
            frameData = new byte[sequenceStarts[count] << (wideIndices ? 1 : 0)];

            dis.read(frameData);

            // read sequences data
            frameCountTotal = dis.readShort(); // read packed sequences count
            frameStarts = new short[frameCountTotal + 1];
            frameStarts[0] = 0;
            for (int i = 0; i < frameCountTotal;) {
                frameStarts[++i] = (short) (dis.readShort() * 3);
            }
            // frameTimes always uses one byte per entry, whatever wideIndices says.
            frameTimes = new byte[frameStarts[frameCountTotal]];
            dis.read(frameTimes);
            frameDurations = new int[frameStarts.length - 1];
            for (int i = 0; i < frameDurations.length; i++) {
                frameDurations[i] = 0;
                int frameCount = (frameStarts[i + 1] - frameStarts[i]) / 3;
                for (int j = 0; j < frameCount; j++) {
                    // The middle byte of each record is its duration, read unsigned. For example,
                    // records with durations 10, 20 and 5 give a total of 35.
                    frameDurations[i] += 0xFF & frameTimes[frameStarts[i] + j * 3 + 1];
                }
            }
            // With frameTotal 1, setFrame accepts only frame 0, and the cache keys use only frame
            // 0.
            frameTotal = 1;
            currentFrame = 0;

            dis = null;
            in = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * buffer already holds chunk1 and chunk2. The image data is read in after them and chunk3 is
     * copied after that, so the PNG passed on is exactly chunk1 + chunk2 + data + chunk3 bytes
     * long.
     */
    private static Image readImage(DataInputStream input, byte[] buffer, byte[] chunk1, byte[] chunk2, byte[] chunk3, int width, int height) throws IOException {
        int imageSize = chunk1.length + chunk2.length;
        // read size of the image data
        int dataSize = input.readInt();
        // read image data chunk
        input.read(buffer, imageSize, dataSize);
        // append trailing chunk
        System.arraycopy(chunk3, 0, buffer, imageSize + dataSize, chunk3.length);
        // Offsets 16 and 20 are the PNG IHDR width and height. The CRC over the 17 bytes from
        // offset 12 (chunk type plus IHDR data) goes at 29, so chunk1 must begin with the PNG
        // signature and the IHDR chunk.
        writeInt(width, buffer, 16);
        writeInt(height, buffer, 20);
        long crc = crc32(buffer, 12, 17);
        writeInt((int) crc, buffer, 29);
        // create image from loaded one
        return Image.createImage(buffer, 0, imageSize + dataSize + chunk3.length);
    }

    /**
     * An index at or above frameTotal leaves currentFrame unchanged.
     */
    public final void setFrame(int index) {
        if (index >= frameTotal) return;
        currentFrame = (byte) index;
    }

    private static void invalidateAll() {
        Enumeration e = instances.elements();

        while (e.hasMoreElements()) {
            SpriteSet s = (SpriteSet) e.nextElement();
            s.clearOffsets();
        }
    }

    /**
     * Runs when the cache has no room. With a shared buffer it clears the offsets of every set in
     * instances and rewinds the global top; otherwise it clears only this set's offsets and top.
     */
    private void resetCache() {
        if (sharedCache) {
            invalidateAll();
            globalCacheTop = 0;
        } else {
            clearOffsets();
            cacheTop = 0;
        }
    }

    private void clearOffsets() {
        int count = cacheOffsets.length;

        for (int i = 0; i < count; i++) {
            cacheOffsets[i] = -1;
        }
    }

    /**
     * Mirrors each row in place within the cached image at slot idx. The row is copied to
     * scratchRow first so no pixel is overwritten before it is read; for example, row [a, b, c]
     * becomes [c, b, a].
     */
    private void flipRows(int idx, int width, int height) {
        if (scratchRow == null || scratchRow.length < width) {
            scratchRow = new int[width];
        }
        int imageStart = cacheOffsets[idx];
        int dst = 0;
        int row, col;
        for (row = 0; row < height; row++) {
            int src = imageStart + (row * width);
            System.arraycopy(pixelBuffer, src, scratchRow, 0, width);
            src = imageStart + (row * width);
            for (col = 0; col < width; col++) {
                pixelBuffer[src + col] = scratchRow[width - 1 - col];
            }
        }
    }

    /**
     * Decodes on first use. The slot is currentFrame * imageCount + imageIndex, and flipped
     * copies sit frameTotal * imageCount further on.
     */
    private void drawCached(Graphics g, int imageIndex, int x, int y, byte f) {
        // A shared cache continues from wherever any set last finished writing.
        if (sharedCache) {
            cacheTop = globalCacheTop;
        }

        final int offset = 0;
        final int srcX = imageWidth(imageIndex);
        final int scanlineLength = srcX;
        final int srcY = imageHeight(imageIndex);
        final int originalImage = imageIndex;

        if (f == 1) {
            imageIndex += frameTotal * imageCount;
        }

        int imgpos = cacheOffsets[(currentFrame * imageCount) + imageIndex];
        boolean redraw = imgpos == -1;

        if (redraw) {
            // align the cache top to a whole scanline
            int freeCacheTop = (cacheTop == offset) ? cacheTop : ((((cacheTop - offset - 1) / scanlineLength) + 1) * scanlineLength) + offset;

            // With scanline 10 and cacheTop 23, freeCacheTop becomes 30. If width × height pixels
            // would not fit between there and cacheSize, every cached image is dropped and this
            // one is placed at 0.
            boolean gcollected = ((cacheSize - scanlineLength * srcY) - freeCacheTop) < offset;
            if (gcollected) {
                resetCache();
                freeCacheTop = offset;
            }
            // The slot is recorded before filling so that flipRows can find the image's start.
            cacheOffsets[(currentFrame * imageCount) + imageIndex] = freeCacheTop;

            int ptr = freeCacheTop;
            imgpos = ptr;
            for (int q = frameOffsets[originalImage]; q < frameOffsets[originalImage + 1]; q++) {
                // initialize cache line
                // # restore color indexes
                final int lineIndex = indexMask & frameIndices[q];

                // # get length of the pixel sequence
                final int sequenceLength = ((0xFF & frameIndices[q]) >>> shiftBits) + 1;
                // # get actual line data
                System.arraycopy(sourcePixels, (currentFrame * rowCount * layerCount) + lineIndex * rowCount, pixelBuffer, ptr, sequenceLength);

                ptr += sequenceLength;
            }
            if (f == 1) {
                flipRows(((currentFrame * imageCount) + imageIndex), srcX, srcY);
            }

            // The next decoded image starts right after this one's last pixel.
            cacheTop = ptr;
            if (sharedCache) {
                globalCacheTop = cacheTop;
            }
        }

        int offOldTX, offOldTY;
        activePixels = pixelBuffer;

        // A negative position is moved into a translation and drawn at 0,0. The translation is
        // undone after drawRGB.
        if (x < 0 || y < 0) {
            offOldTX = x;
            offOldTY = y;
            x = 0;
            y = 0;
            g.translate(offOldTX, offOldTY);
        } else {
            offOldTX = offOldTY = 0;
        }

        g.drawRGB(activePixels, imgpos, scanlineLength, x, y, srcX, srcY, true);

        if (offOldTX != 0 || offOldTY != 0) {
            g.translate(-offOldTX, -offOldTY);
        }
    }

    /**
     * Uses the flipped copy only when one was loaded, and falls back to the unflipped image
     * otherwise. An image starting at x 240 (0xF0) or beyond, or ending at or left of x 0, is not
     * drawn.
     */
    private void drawImageFrame(Graphics g, int imageIndex, int x, int y, byte f) {
        if (f == 1 && images[imageIndex + imageCount] != null) {
            imageIndex += imageCount;
        }

        if (x >= 0xF0 || (x + images[imageIndex].getWidth() <= 0)) {
            return;
        }

        g.drawImage(images[imageIndex], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * CRC-32 with the reflected polynomial 0xEDB88320, as used for PNG chunks. The 256-entry table
     * is built on the first call and kept.
     */
    private static long crc32(byte[] buf, int off, int len) {
        if (crcTable == null) {
            crcTable = new int[0x100];
            for (int n = 0; n < 0x100; n++) {
                int c = n;
                for (int k = 8; --k >= 0;) {
                    if ((c & 1) != 0) {
                        c = 0xedb88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                crcTable[n] = c;
            }
        }

        int c = 0xFFFFFFFF;
        while (--len >= 0) {
            c = crcTable[(c ^ buf[off++]) & 0xFF] ^ (c >>> 8);
        }
        return ~c & 0xFFFFFFFFL;
    }

    /**
     * Returns the number of bytes read: 2 in wide mode, 1 otherwise, and 0 after a failure. In
     * wide mode, entry idx goes to bytes idx × 2 and idx × 2 + 1, high byte first.
     */
    private int readIndex(DataInputStream dis, byte[] buffer, int idx) {
        try {
            if (wideIndices) {
                int pos = (idx << 1);

                buffer[pos] = dis.readByte();
                buffer[pos + 1] = dis.readByte();

                return 2;
            } else {
                buffer[idx] = dis.readByte();

                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static void writeInt(int value, byte[] buffer, int pos) {
        buffer[pos++] = (byte) ((value & 0xFF000000) >> 24);
        buffer[pos++] = (byte) ((value & 0xFF0000) >> 16);
        buffer[pos++] = (byte) ((value & 0xFF00) >> 8);
        buffer[pos++] = (byte) (value & 0xFF);
    }

    private int imageWidth(int index) {
        return readUnsigned(imageSizes, index << 1);
    }

    private int imageHeight(int index) {
        return readUnsigned(imageSizes, (index << 1) + 1);
    }

        /**
         * Returns the horizontal extent of a sequence over all its frames.
         */
        final public int getSequenceWidth(int sequence)	{
			int frameIdx = sequenceStarts[sequence];
			int frameLast = sequenceStarts[sequence + 1];
			int globalLeft = Integer.MAX_VALUE;
			int globalRight = Integer.MIN_VALUE;
			while (frameIdx < frameLast)
			{
				// For example, records at x offset -4 with width 10 and at x offset 3 with width 8
				// give left -4 and right 11, so the width is 15.
				int offX = readSigned(frameData, frameIdx + 1);
				int frameIndex = readUnsigned(frameData, frameIdx);
				int width = imageWidth(frameIndex);

				globalLeft = Math.min(globalLeft, offX);
				globalRight = Math.max(globalRight, offX + width);
				frameIdx += 3;
			}
			return globalRight - globalLeft;
	}
        
    /**
     * Reads entry idx2 as one signed byte, or in wide mode as two bytes at 2 × idx2, high byte
     * first. For example, the bytes FF 38 give -200.
     */
    private int readSigned(byte[] data, int idx2) {
        if (wideIndices) {
            int idx = (idx2 << 1);

            //  highbyte lowbyte => 2bytes signed int
            return (data[idx] << 8) | (0xFF & data[idx + 1]);
        } else {
            return data[idx2];
        }
    }

    /**
     * The same layout as readSigned, read without sign: the bytes FF 38 give 65336, and a single
     * byte FF gives 255.
     */
    private int readUnsigned(byte[] data, int idx2) {
        if (wideIndices) {
            int idx = (idx2 << 1);

            //  highbyte lowbyte => 2bytes unsigned int
            return 0xFFFF & ((data[idx] << 8) | (0xFF & data[idx + 1]));
        } else {
            return 0xFF & data[idx2];
        }
    }

    /**
     * useImageMode chooses between drawing the decoded Image and drawing pixels through the RGB
     * cache.
     */
    private void drawFrame(Graphics g, int imageIndex, int x, int y, byte f) {

        if (useImageMode) {
            drawImageFrame(g, imageIndex, x, y, f);
        }

        if (!useImageMode) {
            drawCached(g, imageIndex, x, y, f);
        }
    }
    
    public final void drawSequence(Graphics g, int title, int x, int y, byte flip)
    {
		for (int title_frame_idx = sequenceStarts[title], last_frame = sequenceStarts[title + 1];
			title_frame_idx < last_frame; title_frame_idx += 3)
		{
			// recalculate drawing position
                        int imageIdx = readUnsigned(frameData, title_frame_idx);

			// When flipped, offsets are mirrored around x. For example, with x 100, an image at
			// offset 4 and width 10 lands at 86 instead of 104.
			int xx = (flip == 1)
							 ? x - readSigned(frameData, (title_frame_idx + 1)) - imageWidth(imageIdx)
							 : x + readSigned(frameData, (title_frame_idx + 1));

			drawFrame(g, imageIdx, xx, y + readSigned(frameData, (title_frame_idx + 2)), flip);
		}
    }
    
    /**
     * The record's first byte picks the sequence. Its third byte is XORed into flip, so a flipped
     * record reverses the caller's flip. Returns -1 once a non-looping animation has run past its
     * end, and the record index otherwise.
     */
    public final int drawAt(Graphics g, int title, long gameTick, int x, int y, byte flip, boolean loop)
      {
        int timestamp = findFrame(title, gameTick, loop);

        flip ^= frameTimes[timestamp + 2];
        int imageIdx = 0xFF & frameTimes[timestamp];

        drawSequence(g, imageIdx, x, y, flip);
        return finished ? -1 : lastFrame;
      }

      /**
       * Returns the offset of the frame entry shown at the given time and sets finished and lastFrame.
       */
    private int findFrame(int title, long time, boolean loop)
      {
        // Ticks are divided by 10. For example, with durations 10, 20 and 5 (total 35), tick 250
        // gives 25. The running total reaches 10, which is below 25, so the index moves to 1; it
        // then reaches 30 and stops, leaving record 1. A time of 0 selects record 0, and a
        // finished non-looping animation stops on its last record.
        time /= 10;
        finished = false;
        long frameTime = time;
        if (loop)	{
			  frameTime = time % frameDurations[title];
        }	else	{
          if (time >= frameDurations[title]) {
              finished = true;
              frameTime = frameDurations[title];
          }
        }

        int total = 0;
        int frameIdx = 0;
        while (total < frameTime)	{
          total += 0xFF & frameTimes[frameStarts[title] + (frameIdx * 3) + 1];

          if (total < frameTime) {
            frameIdx++;
          }
        }

        lastFrame = frameIdx;	

        return frameStarts[title] + (frameIdx * 3);
      }
    
}

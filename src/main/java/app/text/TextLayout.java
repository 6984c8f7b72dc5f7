/*
 * Loads a bitmap font from a byte buffer, then wraps, measures and draws text with it. Parsing
 * reads a header and a table pairing characters with glyph indices, sorts the table so characters
 * can be found by binary search, and hands the rest of the buffer to the SpriteSet that holds the
 * glyphs. wrap splits text into line triples that the drawing methods position using the MIDP
 * Graphics anchor bits (1 and 8 horizontal; 2, 16 and 32 vertical) and render glyph by glyph.
 * Widths use the same lookup as drawing, with spaceWidth for spaces and charGap after each
 * character, so measured and drawn lines agree.
 */
package app.text;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextLayout {
    public SpriteSet font;
    public int charHeight;
    /**
     * Parallel to sortedChars: glyphIndices[k] is the glyph sequence for sortedChars[k], and
     * quickSort keeps the pairs in step.
     */
    private short[] glyphIndices;
    public int lineGap;
    public int charGap;
    /**
     * Sorted ascending once parsing ends; indexOfChar's binary search depends on that order.
     */
    private char[] sortedChars;
    public int spaceWidth;

    public static TextLayout fromBytes(byte[] bs) {
        return parse(bs);
    }

    private static TextLayout parse(byte[] bs) {
        TextLayout font = new TextLayout();

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bs);
            DataInputStream dis = new DataInputStream(bais);

            // Counts bytes consumed so the SpriteSet starts right after the table: 5 header bytes,
            // 4 for the count, 4 per entry, so 3 entries give 21.
            int offset = 0;

            // The first header byte is read only to move past it.
            dis.readByte();
            ++offset;

            // Header values are signed bytes, so each lies in -128..127.
            font.charHeight = dis.readByte();
            ++offset;

            font.lineGap = dis.readByte();
            ++offset;

            font.charGap = dis.readByte();
            ++offset;

            font.spaceWidth = dis.readByte();
            ++offset;

            int count = dis.readInt();
            offset += 4;

            font.sortedChars = new char[count];
            font.glyphIndices = new short[count];

            for(int i = 0; i < count; ++i) {
                font.sortedChars[i] = dis.readChar();
                offset += 2;

                font.glyphIndices[i] = dis.readShort();
                offset += 2;
            }

            // the glyph images follow the character table in the same buffer
            font.font = new SpriteSet(bs, offset);
            font.sortTable();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return font;
    }

    private void sortTable() {
        quickSort(0, sortedChars.length - 1);
    }

    /**
     * Partitions around the middle character and swaps each glyph index with its character, then
     * recurses on both sides until every range is sorted.
     */
    private void quickSort(int left, int right) {
        int i = left;
        int j = right;

        char pivot = sortedChars[(left + right) / 2];

        while(true) {
            while(sortedChars[i] < pivot && i < right) {
                ++i;
            }

            while(pivot < sortedChars[j] && j > left) {
                --j;
            }

            if (i <= j) {
                char tempChar = sortedChars[i];
                short tempIndex = glyphIndices[i];

                sortedChars[i] = sortedChars[j];
                glyphIndices[i] = glyphIndices[j];

                sortedChars[j] = tempChar;
                glyphIndices[j] = tempIndex;

                ++i;
                --j;
            }

            if (i > j) {
                if (left < j) {
                    this.quickSort(left, j);
                }

                if (i < right) {
                    this.quickSort(i, right);
                }

                return;
            }
        }
    }

    public final void setFontSize(int size) {
        font.setFrame(size);
    }

    public final short[][] drawText(Graphics g, String text, int x, int y, int maxW, int maxH, int align) {
        return drawTextLines(g, text.toCharArray(), x, y, maxW, maxH, align);
    }

    /**
     * Wraps to maxW, draws only the lines that fit in maxH, and returns the line table so callers
     * can reuse it.
     */
    public final short[][] drawTextLines(Graphics g, char[] text, int x, int y, int maxW, int maxH, int align) {
        short[][] lines = this.wrap(text, maxW);
        this.drawBlock(g, text, x, y, maxW, maxH, align, lines);

        return lines;
    }

    public final int drawTextLine(Graphics g, String text, int x, int y, int align) {
        return this.drawLineChars(g, text.toCharArray(), x, y, align);
    }

    /**
     * Vertical bits turn the anchor into the y that drawChar expects: TOP adds charHeight, BOTTOM
     * subtracts lineGap, VCENTER adds half a line. RIGHT and HCENTER measure the text first and
     * shift x left.
     */
    private int drawLineChars(Graphics g, char[] text, int x, int y, int align) {
        if ((align & 16) != 0) {
            y += charHeight;

        } else if ((align & 32) != 0) {
            y -= lineGap;

        } else if ((align & 2) != 0) {
            y += charHeight / 2;
        }

        int width = 0;
        if ((align & 8) != 0) {
            width = measureChars(text);
            x -= width;

        } else if ((align & 1) != 0) {
            width = measureChars(text);
            x -= width / 2;
        }

        // Width stays 0 for left anchoring, so it is summed while drawing and includes a charGap
        // after the last character: two 5-pixel glyphs with gap 1 return 12, while the measured
        // branch returns 11.
        if (width == 0) {
            for(int i = 0; i < text.length; ++i) {
                width += drawChar(g, text[i], x + width, y) + charGap;
            }
        } else {
            for(int i = 0; i < text.length; ++i) {
                x += drawChar(g, text[i], x, y) + charGap;
            }
        }

        return width;
    }

    public final void drawLines(
        Graphics g, char[] text, short[][] lines,
        int x, int y, int width, int align,
        int startLine, int lineCount
    ) {
        // Clamps the range so a large lineCount draws only the lines that exist.
        int endLine = startLine + lineCount;
        if (endLine > lines.length) {
            endLine = lines.length;
        }

        // The first line is drawn one charHeight below y, and each later line one charHeight plus
        // lineGap lower; empty lines are skipped but still take their space.
        int drawY = y + charHeight;

        if ((align & 8) != 0) {
            x += width;
        } else if ((align & 1) != 0) {
            x += width / 2;
        }

        for(int idx = startLine; idx < endLine; ++idx) {
            if (idx == lines.length - 1 && TextScreen.screenType == 5) {
                // last line scrolls horizontally across the screen over time
                int travel = 240 + lines[idx][2];
                // Phase is (ms / 30) % 500, so one pass lasts 15 seconds; travel is screen width
                // plus line width, taking x from 240 to just past -lineWidth. Width 60 at phase
                // 250 gives 240 - 250 * 300 / 500 = 90.
                int marqueeX = (int)(240 - System.currentTimeMillis() / 30L % 500L * travel / 500L);

                drawSegment(g, text, marqueeX, drawY, 20, lines[idx]);

            } else if (lines[idx][2] != 0) {
                drawSegment(g, text, x, drawY, align, lines[idx]);
            }

            drawY += lineGap + charHeight;
        }
    }

    private short[][] drawBlock(Graphics g, char[] text, int x, int y, int w, int h, int align, short[][] lines) {
        int lineCount;
        // Lines that fit in h, dropping a partial one: h 50 with charHeight 12 gives 4, remainder
        // 2, so 3; h 48 keeps 4.
        if ((lineCount = h / charHeight) > 1 && h % charHeight != 0) {
            --lineCount;
        }

        if (lines.length < lineCount) {
            lineCount = lines.length;
        }

        // Several lines count a lineGap after each line, including the last.
        int blockHeight = lineCount == 1 ? lineCount * charHeight
            : lineCount * (charHeight + lineGap);

        if ((align & 32) != 0) {
            y -= blockHeight;
        } else if ((align & 2) != 0) {
            y += charHeight + (h - blockHeight >> 1);
        } else {
            y += charHeight;
        }

        int drawY = y;
        if ((align & 8) != 0) {
            x += w;
        } else if ((align & 1) != 0) {
            x += w / 2;
        }

        for(int idx = 0; idx < lineCount; ++idx) {
            if (lines[idx][2] != 0) {
                drawSegment(g, text, x, drawY, align, lines[idx]);
            }

            drawY += lineGap + charHeight;
        }

        return lines;
    }

    /**
     * Draws characters segment[0] to segment[1] inclusive, first moving x left by the full or half
     * line width for RIGHT or HCENTER.
     */
    private void drawSegment(
        Graphics g, char[] text, int x, int y,
        int align, short[] segment
    ) {
        if ((align & 8) != 0) {
            x -= segment[2];
        } else if ((align & 1) != 0) {
            x -= segment[2] / 2;
        }

        for(int i = segment[0]; i < segment[1] + 1; ++i) {
            x += drawChar(g, text[i], x, y) + charGap;
        }
    }

    /**
     * Spaces advance by spaceWidth without drawing; characters missing from the table draw nothing
     * and advance 0.
     */
    private int drawChar(Graphics g, char c, int x, int y) {
        if (c == ' ') {
            return spaceWidth;
        }

        int idx;
        if ((idx = indexOfChar(c, 0, sortedChars.length - 1)) == -1) {
            return 0;
        }
        font.drawSequence(g, glyphIndices[idx], x, y, (byte)0);

        return font.getSequenceWidth(glyphIndices[idx]);
    }

    // each line is {first char index, last char index, pixel width}
    public final short[][] wrap(char[] chars, int maxWidth) {
        // Each pass reads one word, then places it on the current line or starts a new one; the
        // loop's ++i skips the space or newline after it.
        Vector lines = new Vector();
        char i = 0;
        short[] line = new short[3];
        line[0] = 0;
        line[1] = 0;
        line[2] = 0;

        for(; i < chars.length; ++i) {
            int wordW = 0;

            while(i < chars.length && chars[i] != '\n' && chars[i] != ' ') {
                wordW += measureChar(chars[i]) + charGap;
                ++i;
            }

            if (line[2] == 0) {
                line[1] = (short)(i - 1);
                line[2] = (short)(line[2] + wordW);

            } else if (line[2] + spaceWidth + charGap + wordW < maxWidth) {
                line[1] = (short)(i - 1);
                line[2] = (short)(line[2] + (spaceWidth + charGap + wordW));

            } else {
                lines.addElement(line);
                line = new short[3];
                // Starts after the previous line's last character plus the single separating
                // space, hence + 2.
                line[0] = (short)(((short[])lines.elementAt(
                    lines.size() - 1))[1] + 2);

                line[1] = (short)(i - 1);
                line[2] = (short)wordW;
            }

            // A newline closes the current line and opens an empty one at the next character.
            if (i < chars.length && chars[i] == '\n') {
                lines.addElement(line);
                line = new short[3];
                line[0] = (short)(i + 1);
                line[1] = (short)(i + 1);
                line[2] = 0;
            }
        }

        // A trailing newline or empty input leaves indices outside the text, so both are clamped
        // to 0..length-1; empty input yields {0,0,0}.
        if (line[0] > chars.length - 1) {
            line[0] = (short)(chars.length - 1);
        }

        if (line[1] > chars.length - 1) {
            line[1] = (short)(chars.length - 1);
        }

        if (line[0] < 0) {
            line[0] = 0;
        }

        if (line[1] < 0) {
            line[1] = 0;
        }

        lines.addElement(line);
        short[][] result = new short[lines.size()][];

        for(int result_i = 0; result_i < lines.size(); ++result_i) {
            short[] source = (short[])lines.elementAt(result_i);
            result[result_i] = new short[3];
            result[result_i][0] = source[0];
            result[result_i][1] = source[1];
            // Drops the trailing charGap: "ab cd" with 5-pixel glyphs, gap 1 and space 3 sums to
            // 28 and stores 27, matching drawSegment's advance.
            result[result_i][2] = source[2] >= charGap
                ? (short)(source[2] - charGap) : (short)0;
        }

        return result;
    }

    /**
     * First width plus charGap and width for each later character, so no trailing gap.
     */
    private int measureChars(char[] chars) {
        if (chars.length < 1) {
            return 0;

        } else {
            int width = measureChar(chars[0]);
            for(int i = 1; i < chars.length; ++i) {
                width += measureChar(chars[i]) + charGap;
            }

            return width;
        }
    }

    private int measureChar(char c) {
        if (c == ' ') {
            return spaceWidth;

        } else {
            int idx = indexOfChar(c, 0, sortedChars.length - 1);
            return idx < 0 ? 0 : font.getSequenceWidth(glyphIndices[idx]);
        }
    }

    /**
     * Recursive binary search over the sorted table; returns -1 when absent, and one match of any
     * duplicates.
     */
    private int indexOfChar(char c, int left, int right) {
        if (right < left) {
            return -1;
        } else {
            int mid = (left + right) / 2;
            return sortedChars[mid] == c
                ? mid
                : (c < sortedChars[mid]
                    ? indexOfChar(c, left, mid - 1)
                    : indexOfChar(c, mid + 1, right));
        }
    }
}

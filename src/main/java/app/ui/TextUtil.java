/*
 * Text helpers: a power-of-two exponent test, and a word wrapper that measures each character with
 * a Font and returns each line's start index.
 */
package app.ui;

import javax.microedition.lcdui.Font;

public final class TextUtil {
    private TextUtil() { }

    /**
     * Returns the exponent of a positive power of two and -1 for anything else. The largest result
     * is 30, for 2^30.
     */
    public static final byte log2(int n) {
        if ((n > 0) && ((n & (n - 1)) == 0)) {
            // For n = 2^k, n - 1 has exactly k low bits set, so the pairwise bit-count steps below
            // yield k. For example, 8 gives 7, which is binary 111, so the result is 3.
            int m = n - 1;
            m = (m & 0x55555555) + ((m >> 1) & 0x55555555);
            m = (m & 0x33333333) + ((m >> 2) & 0x33333333);
            m = (m & 0x0f0f0f0f) + ((m >> 4) & 0x0f0f0f0f);
            m = (m & 0x00ff00ff) + ((m >> 8) & 0x00ff00ff);
            m = (m & 0x0000ffff) + ((m >> 16) & 0x0000ffff);
            return (byte) m;
        } else {
            return -1;
        }
    }

    public static final int[] wrapText(String s, Font font, int lineWidth, boolean compress) {
        return wrapChars(s.toCharArray(), font, lineWidth, compress);
    }

    /**
     * Returns the start index of each wrapped line.
     */
    public static final int[] wrapChars(char[] chars, Font font, int lineWidth, boolean compress) {
        int charCount = chars.length;
        int i = 0;
        int lastSpace = -1;
        int width = 0;
        boolean lineEscape = false;
        int[] lines = new int[10];
        // Width cache indexed by the char itself, for chars below 256; others are measured each
        // time. It is rebuilt on each call.
        byte[] widths = new byte[256];
        // The first line always starts at 0, so the result has at least one entry, even for empty
        // text.
        lines[i++] = 0;
        for (int j = 0; j < charCount; ++j) {
            char c = chars[j];
            if (c < 256 && widths[c] == 0) {
                widths[c] = (byte) font.charWidth(c);
            }
            width += c < 256 ? widths[c] : font.charWidth(c);
            // Any char at or below space, such as tab or newline, is a break point. A newline
            // forces a break unless it is the last char.
            if (c <= ' ') {
                lastSpace = j;
                if (c == '\n' && j + 1 < charCount) {
                    lineEscape = true;
                }
            } else {
                if (width > lineWidth) {
                    lineEscape = true;
                }
            }

            if (lineEscape) {
                // The lines array grows 10 slots at a time. It is trimmed to the actual count
                // after the loop.
                if (i >= lines.length) {
                    int[] arr = new int[lines.length + 10];
                    System.arraycopy(lines, 0, arr, 0, lines.length);
                    lines = arr;
                }

                // A lastSpace at or after the current line's start means this line holds a break
                // point. The next line starts just past it, and j is set one before that because
                // the loop increments it.
                if (lastSpace >= lines[i - 1]) {
                    // end of line
                    lines[i] = lastSpace + 1;
                    j = lines[i] - 1;
                    ++i;
                    width = 0;
                    lineEscape = false;
                } else if (!compress) {
                    // unbreakable word
                    lines[i] = j;
                    j = lines[i] - 1; ++i;
                    width = 0;
                    lineEscape = false;
                }
            }
        }

        int[] exactLines = new int[i];
        System.arraycopy(lines, 0, exactLines, 0, i);

        return exactLines;
    }
}

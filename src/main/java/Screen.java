/*
 * Base of every screen the engine shows. GameCanvas calls the hooks below on its current screen;
 * each has an empty body here. The text helpers shared by the screens live here as well.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Screen {

    /**
     * The engine; set by GameCanvas' constructor.
     */
    public static GameCanvas canvas;
    /**
     * Font.getFont takes face, style and size: system face, plain, small.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    /**
     * System face, bold, medium size.
     */
    public static final Font boldFont = Font.getFont(0, 1, 0);
    public static int canvasWidth;
    public static int canvasHeight;

    // Draws text with 2px upward offset
    public static void drawLabel(Graphics g, String str, int x, int y, int anchor) {
        g.drawString(str, x, y - 2, anchor);
    }

    // Draws black shadow then white text for readability
    public static void drawShadowedText(Graphics g, String str, int x, int y, int anchor) {
        // Both passes are raised by 2 pixels to match drawLabel; the black copy sits one pixel
        // right and one pixel down.
        y -= 2;
        g.setColor(0);
        g.drawString(str, x + 1, y + 1, anchor);
        g.setColor(0xffffff);
        g.drawString(str, x, y, anchor);
    }

    // Word-wraps text to fit maxWidth, returning lines as an array
    public static String[] wrapText(String s, int maxWidth, Font font) {
        Vector vector = new Vector();

        int lineStart = 0;
        int searchFrom = 0;
        int len = s.length();
        String line = null;
        // Each outer pass builds one line from lineStart; the inner loop widens the candidate one
        // break at a time.
        do {
            searchFrom = lineStart;
            // The next newline caps every candidate on this line.
            int newlineIdx = s.indexOf(10, searchFrom);
            do {
                int lookback = searchFrom;
                String prevLine = line;
                searchFrom = nextBreak(s, searchFrom);
                if (newlineIdx > -1 && newlineIdx < searchFrom) {
                    searchFrom = newlineIdx;
                }
                // Trimmed so that the space included by nextBreak does not count toward the width.
                line = s.substring(lineStart, searchFrom).trim();
                if (font.stringWidth(line) > maxWidth) {
                    // When the first break already overflows, a single word is wider than
                    // maxWidth, so it is cut character by character to the longest prefix that
                    // fits and the rest moves to the next line.
                    if (lookback == lineStart) {
                        int charIdx = line.length() - 1;
                        for (; charIdx > 0; charIdx--) {
                            String trimmed = line.substring(0, charIdx);
                            if (font.stringWidth(trimmed) > maxWidth) {
                                continue;
                            }
                            searchFrom = lookback + charIdx;
                            line = trimmed;
                            break;
                        }
                        break;
                    }
                    // Otherwise the line falls back to the previous break. For "ab cd" where only
                    // "ab" fits, the first break gives "ab", the second gives "ab cd", which
                    // overflows, so "ab" is emitted and the next line starts at "cd".
                    searchFrom = lookback;
                    line = prevLine;
                    break;
                }
                // A newline ends the line and is stepped over so that it does not start the next
                // line.
                if (searchFrom == newlineIdx) {
                    searchFrom++;
                    break;
                }
            } while (searchFrom < len);
            vector.addElement(line);
            lineStart = searchFrom;
        } while (lineStart < len);

        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    // Finds next word-wrap break position
    private static int nextBreak(String s, int pos) {
        // An empty text has no character to look at: it wraps as one empty line.
        if (pos >= s.length()) {
            return pos;
        }
        char c = s.charAt(pos);
        if (isWrapChar(c)) {
            return pos + 1;
        }
        int spaceIdx;

        do {
            spaceIdx = s.indexOf(32, pos);
            // Only a space at index 0 repeats the search, one position further on.
            if (spaceIdx != 0) {
                break;
            }
            pos++;
        } while (true);
        int end = spaceIdx;

        if (end == -1) {
            end = s.length();
        } else {
            end++;
        }
        // A wrap char inside the word ends the segment before it, and the next call then takes
        // that char alone.
        for (int i = pos + 1; i < end; i++) {
            char ch = s.charAt(i);
            if (isWrapChar(ch)) {
                return i;
            }
        }

        return end;
    }

    // Returns true for CJK/fullwidth chars that can break anywhere
    private static boolean isWrapChar(int c) {
        // The ranges are U+2E80 to U+ABFF, U+F900 to U+FAFF and U+FF00 to U+FFDF.
        return c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504;
    }

    public void update() throws Exception {
    }

    public void paint(Graphics g) {
    }

    public void setShown(boolean shown) {
    }

    public void setActive(boolean active) {
    }

    public void handleKeyCode(int keyCode, int action) {
    }

    public void releaseResources() {
    }

    public void onItemSelected(MenuScreen menu, int index, String label, byte id) {
    }

    public void onSelect(Dialog dialog, int index, String label, byte id) {
    }
}

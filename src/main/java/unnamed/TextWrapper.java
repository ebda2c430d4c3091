/*
 * wrap cuts the text at each '|' into paragraphs and splits each paragraph on spaces. It then adds
 * words to the current line for as long as the measured width still fits.
 */
package unnamed;

import java.util.Vector;

/**
 * Breaks text into lines that fit a width. A '|' always starts a new line.
 */
public final class TextWrapper {
    public static Vector wrap(String text, byte font, int width) {
        Vector lines = new Vector();
        int start = 0;
        // The <= still yields one line for empty text or a trailing '|'. For example, "a|" gives
        // "a" followed by an empty line.
        while (start <= text.length()) {
            int end = text.indexOf('|', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            String[] words = split(text.substring(start, end));
            for (int i = 0; i < words.length; i++) {
                String longer = line.length() == 0 ? words[i] : line + " " + words[i];
                // A word wider than width on its own is never broken. It ends up alone on its own
                // line.
                if (line.length() > 0 && TextPainter.stringWidth(longer, font) > width) {
                    lines.addElement(line);
                    longer = words[i];
                }
                line = longer;
            }
            lines.addElement(line);
            start = end + 1;
        }
        return lines;
    }

    /**
     * Runs of spaces give no empty words, because the j > i test skips them.
     */
    private static String[] split(String s) {
        Vector words = new Vector();
        int i = 0;
        while (i < s.length()) {
            int j = s.indexOf(' ', i);
            if (j < 0) {
                j = s.length();
            }
            if (j > i) {
                words.addElement(s.substring(i, j));
            }
            i = j + 1;
        }
        String[] out = new String[words.size()];
        words.copyInto(out);
        return out;
    }
}

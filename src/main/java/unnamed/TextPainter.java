/*
 * Font ids index three parallel tables of size, style and colour. init builds the Font array from
 * these tables and must run before any drawing or measuring. drawString remembers its Graphics, so
 * drawChar, which takes none, draws onto the last Graphics that drawString used.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures text in the phone's fonts. A font id picks a size, style and colour.
 */
public final class TextPainter {
    /**
     * init sizes the font array from SIZES. The three tables therefore have to keep the same
     * length, and a valid font id is 0..9.
     */
    private static final int[] SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_LARGE, Font.SIZE_MEDIUM,
        Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
    private static final int[] STYLES = {Font.STYLE_BOLD, Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD,
        Font.STYLE_PLAIN, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD, Font.STYLE_PLAIN};
    private static final int[] COLORS = {0xFFCC00, 0xFFFFFF, 0xFFFFFF, 0xFFCC00, 0xFF3300,
        0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x000000, 0xFFFFFF};
    private static Font[] fonts;
    private static Graphics last;   // where drawChar draws

    public static void init() {
        fonts = new Font[SIZES.length];
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, STYLES[i], SIZES[i]);
        }
    }

    public static void drawString(Graphics g, String s, int x, int y, int font) {
        last = g;
        g.setColor(COLORS[font]);
        g.setFont(fonts[font]);
        // The TOP|LEFT anchor makes y the top of the text. This matches MenuWidget, which places
        // each row at top plus its index times the row pitch.
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A drawString call must come first, or last is still null.
     */
    public static void drawChar(char c, int font, int x, int y) {
        last.setColor(COLORS[font]);
        last.setFont(fonts[font]);
        last.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int stringWidth(String s, int font) {
        return fonts[font].stringWidth(s);
    }

    public static int charWidth(char c, int font) {
        return fonts[font].charWidth(c);
    }

    public static int fontHeight(int font) {
        return fonts[font].getHeight();
    }
}

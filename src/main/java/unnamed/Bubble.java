package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One cup: its image and place, the special type (-1 for a plain cup) and whether a ball has
 * landed in it.
 */
public final class Bubble {
    Image image;
    int x;
    int y;
    /**
     * Size of the area around the middle of the image where a ball counts as in the cup.
     */
    int width;
    int height;
    int type = -1;
    boolean hit;

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * A cup that has been hit is no longer drawn.
     */
    public final void paint(Graphics g) {
        if (!hit) {
            g.drawImage(image, x, y, 0);
        }
    }
}

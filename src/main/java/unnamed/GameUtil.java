/*
 * Static helpers for rectangle tests, for growing arrays by one slot, and for a vibration pulse
 * that fires only when the vibrateOn setting is true.
 */
package unnamed;

import com.manthanstudio.midlet.GameMIDlet;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Image;

public final class GameUtil {
    /**
     * Edges are inclusive, so rectangles that only touch still count as overlapping.
     */
    public static final boolean isOverlapping(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // returns true if rectangles (ax,ay) to (ax+aw, ay+ah) and (bx,by)-(bx+bw,by+bh) overlap
        return by + bh >= ay && by <= ay + ah && bx + bw >= ax && bx <= ax + aw;
    }

    /**
     * Points on the right or bottom edge count as inside.
     */
    public static final boolean isInside(int px, int py, int rx, int ry, int rw, int rh) {
        // returns true if point (px,py) lies within rect (rx,ry,rw,rh)
        if (px < rx) return false;
        if (px > rx + rw) return false;
        if (py < ry) return false;
        if (py > ry + rh) return false;
        return true;
    }

    /**
     * The copy is always exactly one element longer; delta is not read, so callers grow by one
     * slot per call.
     */
    public static final int[] growIntArray(int[] array, int delta) {
        int[] newArr = new int[array.length + 1];
        System.arraycopy(array, 0, newArr, 0, array.length);
        return newArr;
    }

    public static final Image[] growImageArray(Image[] array, int delta) {
        Image[] newArr = new Image[array.length + 1];
        System.arraycopy(array, 0, newArr, 0, array.length);
        return newArr;
    }

    public static final int[][] growIntArray2D(int[][] array, int delta) {
        int[][] newArr = new int[array.length + 1][];
        System.arraycopy(array, 0, newArr, 0, array.length);
        return newArr;
    }

    public static void vibrate() {
        try {
            if (GameCanvas2.vibrateOn) {
                // Both the MIDP display vibration and the Nokia DeviceControl call are made; any
                // exception is printed and swallowed.
                GameMIDlet.display.vibrate(700);
                DeviceControl.startVibra(100, 300L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

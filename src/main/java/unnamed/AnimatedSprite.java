/*
 * Plays one sequence of a SpriteSheet over time. setSequence and reset rewind to position 0 and
 * clear the loop count. advance steps one position whenever more milliseconds have passed since
 * the last step than getFrameWidth gives for the current frame, but only for sequences with more
 * than one frame and a positive getTotalWidth.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    private SpriteSheet sheet;
    private int sequence;
    private int frame;
    /**
     * Holds the sheet's frame id for the current position, as returned by getSequenceFrame; draw,
     * getWidth and getHeight pass this on rather than frame.
     */
    private int frameTime;
    /**
     * Time of the last step. It is 0 until the first step, so the first advance after construction
     * or reset steps at once.
     */
    private long lastTick;
    private int loops;

    public AnimatedSprite(SpriteSheet sheetRef, int u, int v) {
        sheet = sheetRef;
        setSequence(0, true);
        frame = 0;
        frameTime = sheet.getSequenceFrame(0, frame);
    }

    public final void setSequence(int i, boolean flag) {
        sequence = i;
        frame = 0;
        frameTime = sheet.getSequenceFrame(sequence, frame);
        loops = 0;
        System.currentTimeMillis();
    }

    public final void reset() {
        frame = 0;
        frameTime = sheet.getSequenceFrame(sequence, frame);
        loops = 0;
        lastTick = 0L;
    }

    public final int getSequence() {
        return sequence;
    }

    public final void draw(Graphics g, int i, int j) {
        sheet.drawFrame(g, sequence, frameTime, i, j);
    }

    public final void advance() {
        if (sheet.getFrameCount(sequence) > 1) {
            if (sheet.getTotalWidth(sequence) > 0) {
                long diff = System.currentTimeMillis() - lastTick;
                if (diff > sheet.getFrameWidth(sequence, frameTime)) {
                    frame++;
                    lastTick = System.currentTimeMillis();
                    // Stepping past the last position restarts at 0 and counts one loop, which
                    // getLoops reports.
                    if (frame >= sheet.getFrameCount(sequence)) {
                        frame = 0;
                        loops++;
                    }
                    frameTime = sheet.getSequenceFrame(sequence, frame);
                }
            }
        }
    }

    public final int getWidth() {
        return sheet.getAdvance(sequence, frameTime);
    }

    public final int getHeight() {
        return sheet.getFrameHeight(sequence, frameTime);
    }

    public final int getLoops() {
        return loops;
    }

    public final void releaseSheet() {
        if (sheet != null) {
            sheet.clearImages();
        }
    }

    public final void dispose() {
        if (sheet != null) {
            sheet.release();
            sheet = null;
        }
    }

    public final void setImage(int imgId, Image image) {
        sheet.setImage(imgId, image);
    }
}

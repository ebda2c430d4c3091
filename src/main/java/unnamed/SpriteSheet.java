/*
 * Stores strip images with per-frame widths, advances and heights, one entry per addFrames call,
 * and draws single frames by clipping the strip. addFrames must run for an index before any getter
 * or drawFrame uses it. release drops all tables, after which the getters and drawFrame no longer
 * work.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private int count;                 // total number of sequences
    private Image[] images;               // sprite sheet images
    /**
     * All tables are parallel arrays indexed by the order in which addFrames was called.
     */
    private int[][] widths =new int[1][];
    private int[][] advances=new int[1][]; // advance widths per frame
    private int[][] heights=new int[1][];   // frame heights
    private int[][] offsetX=new int[1][]; // frame X offsets
    private int[][] offsetY=new int[1][]; // frame Y offsets
    private int[][] sequences=new int[1][];
    private int[] totalWidths= new int[1];  // total sequence widths

    public SpriteSheet(int capacity) {
        // capacity is not read; every table starts with one slot and grows by one as needed.
        images = new Image[1];
    }

    public final void addFrames(Image image, int[] widthArray, int[] advanceArray, int[] heightArray, int[] seqArray) {
        int index = count++;
        // All tables grow together, so they stay the same length.
        if (index >= images.length) {
            // grow all internal arrays if needed
            widths  = GameUtil.growIntArray2D(widths, 1);
            advances= GameUtil.growIntArray2D(advances, 1);
            heights = GameUtil.growIntArray2D(heights, 1);
            images  = GameUtil.growImageArray(images, 1);
            offsetX = GameUtil.growIntArray2D(offsetX, 1);
            offsetY = GameUtil.growIntArray2D(offsetY, 1);
            totalWidths= GameUtil.growIntArray(totalWidths, 1);
            sequences= GameUtil.growIntArray2D(sequences, 1);
        }

        // create offset arrays
        offsetX[index] = new int[widthArray.length];
        // offsetY entries are never written, so they stay 0 and every frame is drawn from the
        // strip's top row.
        offsetY[index] = new int[widthArray.length];

        // compute total width for sequence
        int totalWidth = 0;
        // Sums the widths of the frames listed in seqArray, counting repeats: widths {4,6} with
        // seqArray {0,1,1} give 16.
        for (int j = 0; j < seqArray.length; j++) {
            totalWidth += widthArray[seqArray[j]];
        }
        // compute X offsets for each frame
        int currentX = 0;
        // Each frame's X offset is the running sum of the earlier advances: advances {5,7,3} give
        // offsets {0,5,12}.
        for (int i = 0; i < widthArray.length; i++) {
            offsetX[index][i] = currentX;
            currentX += advanceArray[i];
        }

        // store sequence data
        totalWidths[index] = totalWidth;
        widths[index]   = widthArray;
        advances[index] = advanceArray;
        heights[index]  = heightArray;
        images[index]   = image;
        sequences[index]= seqArray;
    }

    public final int getFrameCount(int seq) {
        return sequences[seq].length;
    }

    public final int getTotalWidth(int seq) {
        return totalWidths[seq];
    }

    public final int getSequenceFrame(int seq, int frame) {
        return sequences[seq][frame];
    }

    public final int getFrameWidth(int seq, int frame) {
        return widths[seq][frame];
    }

    public final void drawFrame(Graphics g, int seq, int frame, int x, int y) {
        // save clip
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // clip to frame region
        g.setClip(x, y, advances[seq][frame], heights[seq][frame]);
        // A null image, as left by clearImages, draws nothing, but the clip is still restored.
        if (images[seq] != null) {
            g.drawImage(images[seq], x - offsetX[seq][frame], y - offsetY[seq][frame], 20);
        }

        // restore clip
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final int getAdvance(int seq, int frame) {
        return advances[seq][frame];
    }

    public final int getFrameHeight(int seq, int frame) {
        return heights[seq][frame];
    }

    public final void clearImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    public final void setImage(int index, Image img) {
        images[index] = img;
    }

    public final void release() {
        clearImages();
        widths   = null;
        advances = null;
        heights  = null;
        offsetX  = null;
        offsetY  = null;
        sequences= null;
        totalWidths = null;
    }
}

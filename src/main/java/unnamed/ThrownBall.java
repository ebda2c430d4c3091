package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The thrown ball. It rests at its start point until launch or setTarget sends it on a run;
 * fill counts the pixels covered since then and capacity is the whole run. The ball reaches the
 * end of the run at three quarters of capacity and lies there. A throw up the table (mode 0, the
 * player's) flies over it in an arc; a pour down the table (mode 1, the cup controller's) and a
 * roll from setTarget stay on the table.
 */
public final class ThrownBall {
    /**
     * Pixels per millisecond, 200/1000 in MathUtil form; progress keeps the fraction not yet
     * added to fill.
     */
    private int speed = MathUtil.div(200, 1000);
    private int progress;
    int originX;
    int originY;
    private int x;
    private int y;
    private int endX;
    private int endY;
    /**
     * Pixels from the start point to the end of the run along its longer axis.
     */
    private int distance;
    int capacity;
    int fill;
    /**
     * Set by launch: the ball is thrown and may come down in a cup. setTarget and setPosition
     * clear it.
     */
    boolean running;
    int mode;
    /**
     * Marker the scene sets to -1 when it builds a stage.
     */
    int anchor;
    private int size;
    private boolean visible;

    /**
     * n is the ball's size in pixels: 12 for the player's, 8 for the far end's.
     */
    public final void setAnimation(int n) {
        size = n;
    }

    /**
     * Puts the ball at rest at (x, y), the start point of its next run.
     */
    public final void setPosition(int x, int y) {
        originX = x;
        originY = y;
        this.x = x;
        this.y = y;
        distance = 0;
        capacity = 0;
        fill = 0;
        progress = 0;
        running = false;
    }

    /**
     * Starts the current run over from the start point.
     */
    public final void reset() {
        fill = 0;
        progress = 0;
        x = originX;
        y = originY;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Throws the ball from its start point. A throw comes down height pixels up the table and
     * offset pixels across. A pour runs to the bottom edge, drifting height times offset pixels
     * across on the way.
     */
    public final void launch(int height, int offset) {
        if (mode == 1) {
            aim(originX + height * offset, 320);
        } else {
            aim(originX + offset, originY - height);
        }
        running = true;
    }

    /**
     * Rolls the ball from its start point to (x, y); a rolling ball can't land in a cup.
     */
    public final void setTarget(int x, int y) {
        aim(x, y);
        running = false;
    }

    private void aim(int x, int y) {
        endX = x;
        endY = y;
        distance = Math.max(Math.abs(endX - originX), Math.abs(endY - originY));
        capacity = distance * 4 / 3;
        fill = 0;
        progress = 0;
    }

    public final int getFill() {
        return fill;
    }

    /**
     * Moves the ball along its run by whole pixels, carrying the fraction. Past the end of the
     * run it stays where it is while fill goes on counting. A ball at rest doesn't count.
     */
    public final void update(long elapsed) {
        if (distance > 0) {
            progress += MathUtil.mul(speed, MathUtil.toFixed((int) elapsed));
            int step = MathUtil.toInt(progress);
            if (step > 0) {
                fill += step;
                progress = MathUtil.sub(progress, MathUtil.toFixed(step));
                int covered = Math.min(fill, distance);
                x = originX + (endX - originX) * covered / distance;
                y = originY + (endY - originY) * covered / distance;
            }
        }
    }

    /**
     * True when the ball is within the cup's width and height around the middle of its image.
     */
    public final boolean collides(Bubble cup) {
        int dx = x - (cup.x + cup.image.getWidth() / 2);
        int dy = y - (cup.y + cup.image.getHeight() / 2);
        return Math.abs(dx) * 2 <= cup.width && Math.abs(dy) * 2 <= cup.height;
    }

    public final void paint(Graphics g) {
        if (visible) {
            // A throw rises and falls over the ground it covers, highest halfway, at a quarter
            // of the run.
            int lift = 0;
            if (running && mode == 0 && fill < distance) {
                lift = fill * (distance - fill) / distance;
            }
            g.setColor(0xFFFFFF);
            g.fillArc(x - size / 2, y - lift - size / 2, size, size, 0, 360);
        }
    }
}

/*
 * Moves a text marker in a small random wander. update turns elapsed milliseconds into whole-pixel
 * steps through an accumulator, picks a new heading at most every 200 ms, and keeps the marker
 * near the box that setPosition sets. setPosition resets both the position and that box, and draw
 * renders the label at the current position. Each update also reads the owning game's state to
 * decide whether to set sequence 1 on its banner sprite.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Ball {
    /**
     * Speed factor per millisecond in MathUtil's scale; update multiplies it by the elapsed time.
     */
    private int interval = MathUtil.div(15, 1000);
    private int accumulator;
    private int step;
    private String label = "X";
    private GameCanvas game;
    private int direction;
    public int posX;
    public int posY;
    private int dirX;
    private int dirY;
    private Bounds bounds;
    private long lastTurn;
    private Random random;

    public Ball(GameCanvas game) {
        posX = 70;
        posY = 80;
        this.game = game;
        lastTurn = System.currentTimeMillis();
        random = new Random();
        bounds = new Bounds(0, 0, 10, 10);
    }

    /**
     * The box becomes the 20x20 square that ends at the point, so (100,100) gives x and y from 80
     * to 100 and the marker starts on its lower-right edge.
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        bounds.x = posX - 20;
        bounds.y = posY - 20;
        bounds.width = 20;
        bounds.height = 20;
    }

    public final void draw(Graphics g) {
        TextPainter.drawString(g, label, posX, posY, 4);
    }

    public final void update(long deltaMs) {
        // accumulate movement based on speed and delta time
        int deltaFixed = MathUtil.mul(interval, MathUtil.toFixed((int) deltaMs));
        accumulator += deltaFixed;
        step = MathUtil.toInt(accumulator);

        if (step > 0) {
            // every 200ms, randomly choose new movement direction
            if (System.currentTimeMillis() - lastTurn > 200L) {
                lastTurn = System.currentTimeMillis();
                // Math.abs(Integer.MIN_VALUE) stays negative, but that value is divisible by 4, so
                // the result is still 0 to 3.
                direction = Math.abs(random.nextInt()) % 4;
                switch (direction) {
                    case 0:
                        dirX = 1;
                        dirY = 1;
                        break;
                    case 1:
                        dirX = 0;
                        dirY = -1;
                        break;
                    case 2:
                        dirX = -1;
                        dirY = 1;
                        break;
                    case 3:
                        dirX = 0;
                        dirY = -1;
                        break;
                }
                if (direction >= 4) {
                    direction = 0;
                }
            }

            // reverse direction at the bounds
            if (posY < bounds.y) {
                dirY = 1;
            } else if (posY > bounds.y + bounds.height) {
                dirY = -1;
            }
            // The heading is corrected before the move, so one step can carry the marker past an
            // edge; the next update then turns it back.
            posY += dirY * step;

            if (posX < bounds.x) {
                dirX = 1;
            } else if (posX > bounds.x + bounds.width) {
                dirX = -1;
            }
            posX += dirX * step;

            // Only the whole steps just used are removed, so the fractional remainder carries into
            // the next update.
            accumulator = MathUtil.sub(accumulator, MathUtil.toFixed(step));
        }

        // toggle sprite banner sequence based on game state
        if (game.state != 11 || (game.cups.m_phase != 0 && game.cups.m_phase != 2)) {
            // Runs on every call, whether or not a step was taken this time.
            game.scene.bannerSprite.setSequence(1, true);
        }
    }
}

package unnamed;

import javax.microedition.lcdui.Image;

/**
 * What the two playfield screens share: the owner, the thrown ball, the cups and the numbers
 * their rows are laid out from.
 */
public abstract class BaseScreen {
    GameCanvas game;
    ThrownBall pourer;
    /**
     * y of the first row of cups, and the step in x and y from one cup or row to the next.
     */
    int rowTop;
    int cellWidth;
    int cellHeight;
    /**
     * Image every cup is drawn with.
     */
    Image background;
    Bubble[] bubbles;
    /**
     * Number of cups (6, 10 or 15) and the width of the widest row in cups (3, 4 or 5), both set
     * by GameCanvas before init.
     */
    int targetCount;
    int rowLimit;
    /**
     * Phase of the screen; each screen's update switches on it.
     */
    int m_phase;
    /**
     * Set while the ball may not be tested against the cups.
     */
    boolean busy;

    public BaseScreen(GameCanvas game) {
        this.game = game;
    }
}

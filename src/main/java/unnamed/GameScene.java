/*
 * Builds one round's field of Bubble targets and judges each throw of the ThrownBall against them.
 * init picks a layout variant from the game's per-stage queue, places the bubbles through
 * layoutRows, fills the index pool that nextIndex draws from and loads banner and key frames into
 * one SpriteSheet; getOffset reads per-column shifts for that same variant. update runs a small
 * phase machine in m_phase: phase 0 runs the throw and hit test, then hands the round over by
 * setting m_phase to 1 and changing game.state and game.cups. Static totalScore, multiplier and
 * roundCount keep the score streak across instances, and the marker and score timers run after
 * each phase step.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen that lays out the bubble rows, hands out bubble indices in random order, and runs
 * the thrown ball's hit check, scoring and banner animation.
 */
public final class GameScene extends BaseScreen {

    /**
     * Bubbles not yet hit: layoutRows sets it to bubbles.length and update lowers it by one for
     * each hit.
     */
    int bubbleCount;
    AnimatedSprite bannerSprite;

    private TextStore texts;
    /**
     * random draws pool picks in nextIndex; rng, a separate generator, draws the layout variant in
     * init.
     */
    private Random random;
    /**
     * Position in pool of the last pick, used only between the draw and the removal in nextIndex.
     */
    private int pickIndex;

    /**
     * Per-column shift tables. getOffset picks one by level group (6, 10 or 15 entries, the same
     * sizes as the pools built in init) and by the chosen variant 0 to 2.
     */
    private int [] rowShiftsA = {0, 5, -5, 12, 0, -12};
    private int [] rowShiftsB = {12, 0, -12, 12, 0, -12};
    private int [] rowShiftsC = {0, 12, 0, -12, 5, -5};
    private int [] rowShiftsD = {0, 5, -5, 9, 0, -9, 16, 5, 0, -16};
    private int [] rowShiftsE = {9, 0, -9, 16, 5, 0, -16, 9, 0, -9};
    private int [] rowShiftsF = {5, -5, 9, 0, -9, 9, 0, -9, 5, -5};
    /**
     * The 15-entry tables line up with the 15 indices pooled for stages 3, 6 and 9; a column past
     * a table's end throws ArrayIndexOutOfBoundsException.
     */
    private int [] rowShiftsG = {0, 4, -4, 9, 0, -9, 15, 4, 0, -13, 21, 9, 4, 0, -21};
    private int [] rowShiftsH = {9, 0, -9, 9, 0, -9, 9, 0, -9, 9, 0, -9, 9, 0, -9};
    private int [] rowShiftsI = {9, 0, -9, 15, -13, 21, 9, 4, 0, -21, 15, -13, 9, 0, -9};

    /**
     * Set by a type 1 hit and cleared at the start of each hit test.
     */
    public boolean bonusActive = false;
    public boolean extraBall = false;

    /**
     * Rise speed of the popped-bubble marker, fed to MathUtil.mul together with the frame
     * time. It is drawn once per instance.
     */
    private int shakeDuration = MathUtil.div(20, 1000);
    /**
     * Carries the fractional part of the marker's rise between frames; only its whole part,
     * shakeStep, is taken off lastY.
     */
    private int shakeAccum;
    private int shakeStep;
    /**
     * Set when a bubble with a type other than -1 is hit; the marker rises for 1000 ms from this
     * time.
     */
    private long shakeStartTime;
    /**
     * Marker position: the hit bubble's x, and its y less 40, with y then reduced each frame while
     * shaking.
     */
    public int lastX = 0;
    public int lastY = 0;
    /**
     * True while the marker rises; cleared at the start of each hit test and once 1000 ms have
     * passed.
     */
    public boolean shaking = false;

    /**
     * Indices still to hand out. init fills it with 0 to n-1, and a type 0 hit puts one index
     * back.
     */
    private Vector pool;
    /**
     * Last value nextIndex returned; it starts at 0, so a call before any draw returns 0.
     */
    private int pickedValue;
    /**
     * Counts hits over the scene's life; nothing here resets it.
     */
    public int filledCount = 0;

    /**
     * Type of the last hit bubble whose type is not -1; only 0, 1 and 2 have their own effect in
     * update.
     */
    public int lastType;
    /**
     * True only for the frame in which a throw hit; update clears it at the start of every phase 0
     * step.
     */
    public boolean turnEnded;

    /**
     * Static, so these score values outlive a GameScene and carry into the next one until assigned
     * again.
     */
    public static int totalScore = 0;
    public static int scoreStep = 100;
    /**
     * Points for the current hit in a streak: 100 for the first, doubled for each later hit.
     */
    public static int multiplier = 100;

    /**
     * Hits in the current streak; roundLabel holds its text form and is rebuilt each time the
     * count changes.
     */
    public static int roundCount = 0;
    public static String roundLabel;

    /**
     * Text for the last points award, the prefix followed by multiplier, such as +100 or +400.
     */
    String multiplierText = "";
    public String multiplierPrefix = "+";

    /**
     * True while the score effect runs; cleared once scoreTick reaches 240 or when a miss resets
     * the streak.
     */
    public boolean scoring;

    /**
     * Counts up to 240 by the whole part of rateAccum each frame while scoring.
     */
    public int scoreTick = 0;
    public int bonusY = 160;
    /**
     * Rate for scoreTick, scaled by the frame time the same way shakeDuration is.
     */
    private int scoreRate = MathUtil.div(100, 1000);
    private int rateAccum;
    private int rateStep;
    /**
     * Milliseconds below 150 left over from earlier frames, so the blink keeps a 150 ms period
     * across uneven frame times.
     */
    private long rateRemainder;
    public boolean blink;
    /**
     * Counts full blink cycles, one for each change from on to off; reset at the start of each hit
     * test.
     */
    public int blinkCount = 0;

    /**
     * Flipped on each miss; the miss sound plays only when it turns true, that is on every second
     * miss.
     */
    private boolean toggled;
    /**
     * Position in the queue that held the chosen variant, not the variant itself.
     */
    private int levelKind;
    /**
     * Layout variant 0 to 2 read from the queue; layoutRows and getOffset both switch on it.
     */
    int chosenIndex;
    private Random rng;
    /**
     * Row width and x coordinate shared across rows in layoutRows; a row that matches no branch
     * reuses the values from the row before.
     */
    private int rowCount;
    private int rowX;

    public GameScene(GameCanvas parent) {
        super(parent);
        // pourer is created here because init sets its animation and anchor before any throw runs.
        pourer = new ThrownBall();
        texts = TextStore.getInstance();
        random = new Random();
        rng = new Random();
    }

    /**
     * Builds the scene for game.stage. It consumes one layout variant from the level's value list
     * and fills the pick pool with the indices that level uses.
     */
    public final void init() {
        // A new pool for each init, so picks left from an earlier round don't carry over.
        pool = new Vector();
        rowTop = 305;
        cellWidth = 38;
        cellHeight = 13;
        background = ImageLoader.load(ImageLoader.BACKGROUND);
        pourer.setAnimation(12);
        pourer.anchor = -1;
        // Sized by targetCount, which is also the layout size passed to layoutRows; a targetCount
        // other than 6, 10 or 15 places nothing and leaves every slot null.
        bubbles = new Bubble[targetCount];
        try {
            // Levels 1/4/7 read queueA, 2/5/8 queueB and 3/6/9 queueC. Removing the
            // chosen element means later visits to the same group can't repeat a variant. An empty
            // list makes the modulo divide by zero.
            switch (game.stage) {
                case 1:
                    // Math.abs brings the signed remainder into 0 to size-1; for example nextInt
                    // -7 with size 3 gives -7 % 3 = -1, so position 1.
                    levelKind = Math.abs(rng.nextInt() % game.queueA.size());
                    // The element's string form must parse as an int. If it doesn't, the removal
                    // and layoutRows are skipped, chosenIndex keeps its old value, and init goes
                    // on to fill the pool.
                    chosenIndex = Integer.parseInt(game.queueA.elementAt(levelKind).toString());
                    game.queueA.removeElementAt(levelKind);
                    layoutRows(targetCount, chosenIndex);
                    break;
                case 2:
                    levelKind = Math.abs(rng.nextInt() % game.queueB.size());
                    chosenIndex = Integer.parseInt(game.queueB.elementAt(levelKind).toString());
                    game.queueB.removeElementAt(levelKind);
                    layoutRows(targetCount, chosenIndex);
                    break;
                case 3:
                    levelKind = Math.abs(rng.nextInt() % game.queueC.size());
                    chosenIndex = Integer.parseInt(game.queueC.elementAt(levelKind).toString());
                    game.queueC.removeElementAt(levelKind);
                    layoutRows(targetCount, chosenIndex);
                    break;
                case 4:
                    levelKind = Math.abs(rng.nextInt() % game.queueA.size());
                    chosenIndex = Integer.parseInt(game.queueA.elementAt(levelKind).toString());
                    game.queueA.removeElementAt(levelKind);
                    layoutRows(targetCount, chosenIndex);
                    break;
                case 5:
                    levelKind = Math.abs(rng.nextInt() % game.queueB.size());
                    chosenIndex = Integer.parseInt(game.queueB.elementAt(levelKind).toString());
                    game.queueB.removeElementAt(levelKind);
                    layoutRows(targetCount, chosenIndex);
                    break;
                case 6:
                    levelKind = Math.abs(rng.nextInt() % game.queueC.size());
                    chosenIndex = Integer.parseInt(game.queueC.elementAt(levelKind).toString());
                    game.queueC.removeElementAt(levelKind);
                    layoutRows(targetCount, chosenIndex);
                    break;
                case 7:
                    levelKind = Math.abs(rng.nextInt() % game.queueA.size());
                    chosenIndex = Integer.parseInt(game.queueA.elementAt(levelKind).toString());
                    game.queueA.removeElementAt(levelKind);
                    layoutRows(targetCount, chosenIndex);
                    break;
                case 8:
                    levelKind = Math.abs(rng.nextInt() % game.queueB.size());
                    chosenIndex = Integer.parseInt(game.queueB.elementAt(levelKind).toString());
                    game.queueB.removeElementAt(levelKind);
                    layoutRows(targetCount, chosenIndex);
                    break;
                case 9:
                    levelKind = Math.abs(rng.nextInt() % game.queueC.size());
                    chosenIndex = Integer.parseInt(game.queueC.elementAt(levelKind).toString());
                    game.queueC.removeElementAt(levelKind);
                    layoutRows(targetCount, chosenIndex);
                    break;
            }
        } catch (NumberFormatException e) {
            // Suppressed
        }
        // Pool size follows the stage group, 6, 10 or 15 indices; any other stage leaves the pool
        // empty, so nextIndex keeps returning its last value.
        if (game.stage == 1
         || game.stage == 4
         || game.stage == 7) {
            for (int i = 0; i < 6; i++) {
                pool.addElement(new Integer(i));
            }
        } else if (game.stage == 2
                || game.stage == 5
                || game.stage == 8) {
            for (int i = 0; i < 10; i++) {
                pool.addElement(new Integer(i));
            }
        } else if (game.stage == 3
                || game.stage == 6
                || game.stage == 9) {
            for (int i = 0; i < 15; i++) {
                pool.addElement(new Integer(i));
            }
        }
        Image bannerImg = ImageLoader.load(ImageLoader.BANNER);
        // The banner strip is split into three equal-width frames and the key strip into six;
        // integer division drops any leftover columns.
        int bannerW = bannerImg.getWidth() / 3;
        int bannerH = bannerImg.getHeight();
        SpriteSheet sheet = new SpriteSheet(1);
        // The three addFrames calls come in the slot order updateSprites later refills: two banner
        // groups, then the key.
        sheet.addFrames(bannerImg, new int[]{200, 200, 200}, new int[]{bannerW, bannerW, bannerW}, new int[]{bannerH, bannerH, bannerH}, new int[]{1, 2});
        sheet.addFrames(bannerImg, new int[]{200, 200}, new int[]{bannerW, bannerW}, new int[]{bannerH, bannerH}, new int[]{0});
        Image keyImg = ImageLoader.load(ImageLoader.KEY);
        int keyW = keyImg.getWidth() / 6;
        int keyH = keyImg.getHeight();
        sheet.addFrames(keyImg, new int[]{200, 200, 200, 200, 200, 200}, new int[]{keyW, keyW, keyW, keyW, keyW, keyW}, new int[]{keyH, keyH, keyH, keyH, keyH, keyH}, new int[]{0, 1, 2, 3, 4, 5});
        bannerSprite = new AnimatedSprite(sheet, 0, 0);
        // The banner starts on sequence 1; phase 2 of update waits for sequence 2 to finish a
        // loop.
        bannerSprite.setSequence(1, true);
        // update has no branch for phase 1, so until m_phase changes only the marker and score
        // timers run, and paint draws only the bubbles.
        m_phase = 1;
    }

    // Places the bubbles row by row, from the bottom up, for the given layout size and variant.
    private void layoutRows(int layoutType, int variant) {
        // counter fills bubbles from the last slot down, so the bottom row, laid out first, takes
        // the highest indices; the counts placed over all rows must not exceed targetCount.
        int rowLeft = 0;
        int counter = targetCount - 1;
        // Each row sits cellHeight + 1 pixels above the one before, 14 with the values set in
        // init.
        int yPos = rowTop;
        switch (layoutType) {
            case 6:
                switch (variant) {
                    case 0:
                        // Variant 0 is a centred triangle: rowLimit bubbles at the bottom and one
                        // fewer in each row up. With r = 3 the row starts at (240 - 3 * 38) / 2 =
                        // 63.
                        for (int r = rowLimit; r > 0; r--) {
                            rowLeft = (240 - r * cellWidth) / 2;
                            for (int c = 0; c < r; c++) {
                                bubbles[counter] = new Bubble();
                                bubbles[counter].image = background;
                                bubbles[counter].width = 120;
                                bubbles[counter].height = 30;
                                bubbles[counter].setPosition(rowLeft + c * cellWidth, yPos);
                                counter--;
                            }
                            yPos -= (cellHeight + 1);
                            // Set to the full array length; update lowers it on each hit.
                            bubbleCount = bubbles.length;
                        }
                        break;
                    case 1:
                        // Variant 1 is a block of rowLimit - 1 rows, each rowLimit wide and
                        // starting at (240 - 38) / 2 - 38 = 63.
                        for (int r = rowLimit - 1; r > 0; r--) {
                            rowLeft = (240 - cellWidth) / 2 - cellWidth;
                            for (int c = 0; c < rowLimit; c++) {
                                bubbles[counter] = new Bubble();
                                bubbles[counter].image = background;
                                bubbles[counter].width = 120;
                                bubbles[counter].height = 30;
                                bubbles[counter].setPosition(rowLeft + c * cellWidth, yPos);
                                counter--;
                            }
                            yPos -= (cellHeight + 1);
                            bubbleCount = bubbles.length;
                        }
                        break;
                    case 2:
                        for (int r = rowLimit; r > 0; r--) {
                            // Variant 2 places rowLimit - 1, then rowLimit, then rowLimit - 2
                            // bubbles in the three lowest rows, using smaller 15 by 7 bubbles;
                            // rows above those reuse the last rowCount. With rowLimit 3 that is 2
                            // + 3 + 1 = 6.
                            if (r == rowLimit) {
                                rowCount = r - 1;
                            } else if (r == rowLimit - 1) {
                                rowCount = r + 1;
                            } else if (r == rowLimit - 2) {
                                rowCount = r;
                            }
                            rowLeft = (240 - r * cellWidth) / 2 + cellWidth / 2;
                            for (int c = 0; c < rowCount; c++) {
                                bubbles[counter] = new Bubble();
                                bubbles[counter].image = background;
                                bubbles[counter].width = 15;
                                bubbles[counter].height = 7;
                                // The x shift depends on the row: none at the bottom, a full cell
                                // left on the next, half a cell left on the third. With rowLimit 3
                                // the bottom row gets x 82 and 120, the middle 63, 101 and 139,
                                // and the top 101.
                                if (r == rowLimit) {
                                    rowX = rowLeft + c * cellWidth;
                                } else if (r == rowLimit - 1) {
                                    rowX = rowLeft + c * cellWidth - cellWidth;
                                } else if (r == rowLimit - 2) {
                                    rowX = rowLeft + c * cellWidth - cellWidth / 2;
                                }
                                bubbles[counter].setPosition(rowX, yPos);
                                counter--;
                            }
                            yPos -= (cellHeight + 1);
                            bubbleCount = bubbles.length;
                        }
                        break;
                }
                break;
            case 10:
                switch (variant) {
                    case 0:
                        for (int r = rowLimit; r > 0; r--) {
                            rowLeft = (240 - r * cellWidth) / 2;
                            for (int c = 0; c < r; c++) {
                                bubbles[counter] = new Bubble();
                                bubbles[counter].image = background;
                                bubbles[counter].width = 120;
                                bubbles[counter].height = 30;
                                bubbles[counter].setPosition(rowLeft + c * cellWidth, yPos);
                                counter--;
                            }
                            yPos -= (cellHeight + 1);
                            bubbleCount = bubbles.length;
                        }
                        break;
                    case 1:
                        // Variant 1 of the 10 layout has rowLimit - 1 rows. The row at rowLimit -
                        // 2 holds rowLimit bubbles shifted one cell left of centre; the others
                        // hold rowLimit - 1 starting at 63.
                        for (int r = rowLimit - 1; r > 0; r--) {
                            if (r == rowLimit - 2) {
                                rowLeft = (240 - r * cellWidth) / 2 - cellWidth;
                                rowCount = rowLimit;
                            } else {
                                rowLeft = (240 - cellWidth) / 2 - cellWidth;
                                rowCount = rowLimit - 1;
                            }
                            for (int c = 0; c < rowCount; c++) {
                                bubbles[counter] = new Bubble();
                                bubbles[counter].image = background;
                                bubbles[counter].width = 120;
                                bubbles[counter].height = 30;
                                bubbles[counter].setPosition(rowLeft + c * cellWidth, yPos);
                                counter--;
                            }
                            yPos -= (cellHeight + 1);
                            bubbleCount = bubbles.length;
                        }
                        break;
                    case 2:
                        for (int r = rowLimit; r > 0; r--) {
                            // Rows rowLimit and rowLimit - 3 hold rowLimit - 2 bubbles starting
                            // half a cell further right, at 82; rows rowLimit - 1 and rowLimit - 2
                            // hold rowLimit - 1 from 63; any other row keeps the previous row's
                            // values.
                            if (r == rowLimit
                             || r == rowLimit - 3) {
                                rowLeft = (240 - cellWidth) / 2 - cellWidth + cellWidth / 2;
                                rowCount = rowLimit - 2;
                            } else if (r == rowLimit - 1
                                    || r == rowLimit - 2) {
                                rowLeft = (240 - cellWidth) / 2 - cellWidth;
                                rowCount = rowLimit - 1;
                            }
                            for (int c = 0; c < rowCount; c++) {
                                bubbles[counter] = new Bubble();
                                bubbles[counter].image = background;
                                bubbles[counter].width = 120;
                                bubbles[counter].height = 30;
                                bubbles[counter].setPosition(rowLeft + c * cellWidth, yPos);
                                counter--;
                            }
                            yPos -= (cellHeight + 1);
                            bubbleCount = bubbles.length;
                        }
                        break;
                }
                break;
            case 15:
                switch (variant) {
                    case 0:
                        for (int r = rowLimit; r > 0; r--) {
                            rowLeft = (240 - r * cellWidth) / 2;
                            for (int c = 0; c < r; c++) {
                                bubbles[counter] = new Bubble();
                                bubbles[counter].image = background;
                                bubbles[counter].width = 120;
                                bubbles[counter].height = 30;
                                bubbles[counter].setPosition(rowLeft + c * cellWidth, yPos);
                                counter--;
                            }
                            yPos -= (cellHeight + 1);
                            bubbleCount = bubbles.length;
                        }
                        break;
                    case 1:
                        // Variant 1 of the 15 layout gives each of rowLimit rows rowLimit - 2
                        // bubbles from x 63, filling rowLimit * (rowLimit - 2) slots.
                        for (int r = rowLimit; r > 0; r--) {
                            rowCount = rowLimit - 2;
                            rowLeft = (240 - cellWidth) / 2 - cellWidth;
                            for (int c = 0; c < rowCount; c++) {
                                bubbles[counter] = new Bubble();
                                bubbles[counter].image = background;
                                bubbles[counter].width = 120;
                                bubbles[counter].height = 30;
                                bubbles[counter].setPosition(rowLeft + c * cellWidth, yPos);
                                counter--;
                            }
                            yPos -= (cellHeight + 1);
                            bubbleCount = bubbles.length;
                        }
                        break;
                    case 2:
                        for (int r = rowLimit; r > 0; r--) {
                            // Rows alternate widths: rowLimit - 2 bubbles at 63, rowLimit - 3 at
                            // (240 - 38) / 2 - 19 - 38 = 44, and rowLimit in the middle row.
                            if (r == rowLimit
                             || r == rowLimit - 4) {
                                rowCount = rowLimit - 2;
                                rowLeft = (240 - cellWidth) / 2 - cellWidth;
                            } else if (r == rowLimit - 1
                                    || r == rowLimit - 3) {
                                rowCount = rowLimit - 3;
                                rowLeft = (240 - cellWidth) / 2 - cellWidth / 2 - cellWidth;
                            } else if (r == rowLimit - 2) {
                                rowCount = rowLimit;
                                rowLeft = (240 - r * cellWidth) / 2 - cellWidth;
                            }
                            for (int c = 0; c < rowCount; c++) {
                                bubbles[counter] = new Bubble();
                                bubbles[counter].image = background;
                                bubbles[counter].width = 120;
                                bubbles[counter].height = 30;
                                // The last bubble of the two narrow rows moves to rowLeft + c *
                                // 114 - 5, since 38 / 7 is 5 in integer division, instead of
                                // rowLeft + c * 38.
                                if ((r == rowLimit - 1
                                  && c == rowCount - 1)
                                 || (r == rowLimit - 3
                                  && c == rowCount - 1)) {
                                    rowX = rowLeft + c * 3 * cellWidth - cellWidth / 7;
                                } else {
                                    rowX = rowLeft + c * cellWidth;
                                }
                                bubbles[counter].setPosition(rowX, yPos);
                                counter--;
                            }
                            yPos -= (cellHeight + 1);
                            bubbleCount = bubbles.length;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Returns a random unused pool index and removes it. While the cup controller is busy, or
     * once the pool is empty, it returns the previous pick again.
     */
    public final int nextIndex() {
        try {
            // While game.cups.busy is set nothing is drawn, so repeated calls during that time
            // return the same value.
            if (!game.cups.busy
             && pool.size() > 0) {
                // The same abs-of-remainder pick as in init gives a position in 0 to size-1;
                // removing it means each index is handed out once unless update puts it back.
                pickIndex = Math.abs(random.nextInt() % pool.size());
                pickedValue = Integer.parseInt(pool.elementAt(pickIndex).toString());
                pool.removeElementAt(pickIndex);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return pickedValue;
    }

    public final Bubble getBubble(int index) {
        return bubbles[index];
    }

    public final int getOffset(int column) {
        // Reads the table for the stage group and the variant chosen in init. A stage outside 1 to
        // 9 or a variant outside 0 to 2 gives -1, and no table holds -1, so a caller can tell it
        // apart. For stage 2 with variant 1 and column 3 the value is rowShiftsE[3] = 16.
        switch (game.stage) {
            case 1:
            case 4:
            case 7:
                switch (chosenIndex) {
                    case 0:
                        return rowShiftsA[column];
                    case 1:
                        return rowShiftsB[column];
                    case 2:
                        return rowShiftsC[column];
                    default:
                        return -1;
                }
            case 2:
            case 5:
            case 8:
                switch (chosenIndex) {
                    case 0:
                        return rowShiftsD[column];
                    case 1:
                        return rowShiftsE[column];
                    case 2:
                        return rowShiftsF[column];
                    default:
                        return -1;
                }
            case 3:
            case 6:
            case 9:
                switch (chosenIndex) {
                    case 0:
                        return rowShiftsG[column];
                    case 1:
                        return rowShiftsH[column];
                    case 2:
                        return rowShiftsI[column];
                    default:
                        return -1;
                }
        }
        return -1;
    }

    public final void updateSprites() {
        // Loads images into the slots in the order init added them: slots 0 and 1 get the banner
        // and slot 2 the key. It pairs with releaseSprite, which asks the sheet to clear its
        // images.
        if (bannerSprite != null) {
            for (int i = 0; i < 2; i++) {
                bannerSprite.setImage(i, ImageLoader.load(ImageLoader.BANNER));
            }
            bannerSprite.setImage(2, ImageLoader.load(ImageLoader.KEY));
        }
    }

    public final void paint(Graphics g) {
        try {
            // Every slot must hold a Bubble; a null slot throws, the catch below prints the
            // exception, and the rest of the frame is not drawn.
            for (int i = 0; i < bubbles.length; i++) {
                bubbles[i].paint(g);
            }
            // Phase 1 and any phase not listed draw only the bubbles.
            switch (m_phase) {
                case 0:
                    // The banner and ball are hidden in game states 12, 10, 6 and 9.
                    if (game.state != 12
                     && game.state != 10
                     && game.state != 6
                     && game.state != 9) {
                        // The ball is painted before the banner, so the banner covers it where
                        // they overlap.
                        pourer.paint(g);
                    }
                    if (game.state != 12
                     && game.state != 10
                     && game.state != 6
                     && game.state != 9) {
                        // 320 less the sprite height puts the banner's bottom edge at y 320;
                        // phases 0 and 5 pin its left edge at x 109, and phase 2 centres it.
                        bannerSprite.draw(g, 109, 320 - bannerSprite.getHeight());
                    }
                    break;
                case 2:
                    if (game.state != 12
                     && game.state != 10
                     && game.state != 6
                     && game.state != 9) {
                        bannerSprite.draw(g, (240 - bannerSprite.getWidth()) / 2, 320 - bannerSprite.getHeight());
                    }
                    break;
                case 5:
                    if (game.state != 12
                     && game.state != 10
                     && game.state != 6
                     && game.state != 9) {
                        bannerSprite.draw(g, 109, 320 - bannerSprite.getHeight());
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Screen state 0 runs the throw. States 2 and 5 only animate the banner. The shake
     * and score effects run in every state.
     */
    public final void update(long elapsed) {
        switch (m_phase) {
            case 0:
                try {
                    // Cleared first, so turnEnded is true only for the frame whose throw hit.
                    turnEnded = false;
                    pourer.update(elapsed);
                    // busy is set after a miss that starts the ball's return, which sends later
                    // frames to the else-if that ends the turn at half capacity. For capacity 200,
                    // the hit test starts once fill passes 150 and the return ends once fill
                    // passes 100.
                    if (!busy
                     && pourer.running) {
                        // The hit check runs only once the ball has come down, three quarters
                        // into its run.
                        if (pourer.capacity * 3 / 4 < pourer.fill) {
                            bonusActive = false;
                            shaking = false;
                            blinkCount = 0;
                            boolean hit = false;
                            // The first untouched bubble the ball collides with wins; the break
                            // after it allows at most one hit per frame.
                            for (int i = 0; i < targetCount; i++) {
                                if (!game.cups.bubbles[i].hit
                                 && pourer.collides(game.cups.bubbles[i])) {
                                    filledCount++;
                                    hit = true;
                                    scoring = true;
                                    // Type -1 bubbles still score, but they start no marker and no
                                    // type effect.
                                    if (game.cups.bubbles[i].type != -1) {
                                        lastX = game.cups.bubbles[i].x;
                                        lastY = game.cups.bubbles[i].y - 40;
                                        lastType = game.cups.bubbles[i].type;
                                        switch (lastType) {
                                            case 0:
                                                // A type 0 hit takes meterStep from pourMeter and
                                                // undoes the cup controller's last hit, but only
                                                // when that controller has at least one hit and the
                                                // meter is not negative.
                                                if (game.pourMeter >= 0
                                                 && game.cups.hitCount >= 1) {
                                                    game.pourMeter -= game.meterStep;
                                                    // Un-pops the bubble last hit by the cup controller
                                                    // and puts its index back in the pool to draw again.
                                                    bubbles[game.cups.last_hit_index].hit = false;
                                                    pool.addElement(new Integer(game.cups.last_hit_index));
                                                    game.cups.remaining++;
                                                }
                                                break;
                                            case 1:
                                                bonusActive = true;
                                                break;
                                            case 2:
                                                // A type 2 hit adds 12 plus two meterSteps here,
                                                // instead of the single meterStep the other types
                                                // get below.
                                                game.fillMeter = 12 + game.meterStep + game.meterStep + game.fillMeter;
                                                break;
                                        }
                                        shaking = true;
                                        shakeStartTime = System.currentTimeMillis();
                                    }
                                    if (game.cups.bubbles[i].type != 2) {
                                        game.fillMeter += game.meterStep;
                                    }
                                    if (game.trackOne != null) {
                                        game.trackOne.setSequence(1, true);
                                    }
                                    // Types 0 to 2 play sound 4; type -1 and any type from 3 up
                                    // play sound 2 and restart whichever of the three side tracks
                                    // exist.
                                    if (game.cups.bubbles[i].type > -1
                                     && game.cups.bubbles[i].type < 3) {
                                        if (GameCanvas2.soundOn) {
                                            game.owner.audio.start((byte) 4);
                                            game.owner.audio.play((byte) 4, 1);
                                        }
                                    } else {
                                        if (GameCanvas2.soundOn) {
                                            game.owner.audio.start((byte) 2);
                                            game.owner.audio.play((byte) 2, 1);
                                        }
                                        if (game.midTrack != null) {
                                            game.midTrack.setSequence(1, true);
                                        }
                                        if (game.rightTrack != null) {
                                            game.rightTrack.setSequence(1, true);
                                        }
                                        if (game.sideTrack != null) {
                                            game.sideTrack.setSequence(1, true);
                                        }
                                    }

                                    roundCount++;
                                    // The old label is dropped before System.gc runs, so the
                                    // collection can reclaim it before the new string is made.
                                    roundLabel = null;
                                    System.gc();
                                    roundLabel = "" + roundCount;
                                    // Points are added only outside game state 10, though
                                    // roundCount grows either way. The first hit of a streak adds
                                    // scoreStep, and each later hit doubles multiplier first, so
                                    // three hits in a row give 100, 200 and 400, 700 in total with
                                    // scoreStep 100. multiplier passes int range at the 26th hit
                                    // and wraps.
                                    if (game.state != 10) {
                                        if (roundCount > 1) {
                                            multiplier *= 2;
                                            multiplierText = multiplierPrefix + multiplier;
                                            totalScore += multiplier;
                                            game.statusText = null;
                                            game.statusText = texts.get(17) + totalScore;
                                        } else if (roundCount == 1) {
                                            multiplier = 100;
                                            totalScore += scoreStep;
                                            game.statusText = null;
                                            game.statusText = texts.get(17) + totalScore;
                                            multiplierText = multiplierPrefix + multiplier;
                                        }
                                    }
                                    // Marks the cup controller's bubble as hit and switches that
                                    // controller to phase 2 with aux sequence 2.
                                    game.cups.bubbles[i].hit = true;
                                    game.cups.m_phase = 2;
                                    game.cups.aux.setSequence(2, true);
                                    bubbleCount--;
                                    break;
                                }
                            }
                            if (!hit) {
                                toggled = !toggled;
                                if (GameCanvas2.soundOn
                                 && toggled) {
                                    game.owner.audio.start((byte) 3);
                                    game.owner.audio.play((byte) 3, 1);
                                }
                            } else {
                                // The ball goes back to x 120 plus the cup's targetX at y 270, and
                                // state 11 together with clearTime hands the round on. The return
                                // skips the marker and score timers for this frame.
                                game.ball.setPosition(120 + game.cups.targetX, 270);
                                busy = false;
                                turnEnded = true;
                                m_phase = 1;
                                game.cups.aux.reset();
                                game.clearTime = System.currentTimeMillis();
                                game.state = 11;
                                return;
                            }
                            // A miss on a run under 130 pixels ends the turn. The streak counters
                            // go back to their start values.
                            if (pourer.getFill() < 130) {
                                scoring = false;
                                multiplier = 100;
                                roundCount = 0;
                                roundLabel = null;
                                System.gc();
                                roundLabel = "" + roundCount;
                                busy = false;
                                m_phase = 1;
                                game.ball.setPosition(120 + game.cups.targetX, 270);
                                game.cups.m_phase = 3;
                                game.cups.aux.setSequence(0, true);
                                // break leaves only the switch, so unlike a hit, the marker and
                                // score timers still run this frame.
                                break;
                            }
                            // Otherwise the ball rolls back from its start toward three quarters of
                            // the screen width and the streak is reset.
                            pourer.reset();
                            pourer.setPosition(pourer.originX, pourer.originY);
                            pourer.setTarget(240 * 3 / 4, 320);
                            busy = true;
                            scoring = false;
                            multiplier = 100;
                            roundCount = 0;
                            roundLabel = null;
                            System.gc();
                            roundLabel = "" + roundCount;
                        } else if (GameCanvas2.soundOn) {
                        }
                    } else if (pourer.capacity / 2 < pourer.fill) {
                        // Reached while busy or while the ball isn't running; the turn ends with
                        // cups phase 3 and aux sequence 0, the same hand-off as a short miss.
                        busy = false;
                        m_phase = 1;
                        game.ball.setPosition(120 + game.cups.targetX, 270);
                        game.cups.m_phase = 3;
                        game.cups.aux.setSequence(0, true);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                // The phase ends only after sequence 2 has played through at least once; other
                // sequences can loop without end here.
                bannerSprite.advance();
                if (bannerSprite.getSequence() == 2
                 && bannerSprite.getLoops() > 0) {
                    game.sliderDirection = false;
                    game.updating = true;
                    game.state = 4;
                }
                break;
            case 5:
                bannerSprite.advance();
                break;
        }
        // The marker rises for one second after a typed hit. shakeAccum gains shakeDuration times
        // the frame time, its whole part comes off lastY and is subtracted back out, so the
        // fraction carries to the next frame.
        if (shaking) {
            if (System.currentTimeMillis() - shakeStartTime < 1000) {
                shakeAccum += MathUtil.mul(shakeDuration, MathUtil.toFixed((int) elapsed));
                shakeStep = MathUtil.toInt(shakeAccum);
                if (shakeStep > 0) {
                    lastY -= shakeStep;
                }
                shakeAccum = MathUtil.sub(shakeAccum, MathUtil.toFixed(shakeStep));
            } else {
                shaking = false;
            }
        }
        if (scoring) {
            // Blinking runs only from the second hit of a streak on.
            if (roundCount > 1) {
                // Integer division with the leftover carried: for rateRemainder 100 and elapsed
                // 80, flashTime is 180 / 150 = 1 and the remainder becomes 30. A frame makes one
                // flip at most, however large flashTime is.
                long flashTime = (elapsed + rateRemainder) / 150;
                rateRemainder += elapsed - flashTime * 150;
                if (flashTime > 0) {
                    if (blink) {
                        blink = false;
                        ++blinkCount;
                    } else {
                        blink = true;
                    }
                }
            }
            // scoreTick climbs by the whole part of rateAccum and keeps the fraction, as the
            // marker does; at 240 scoring stops and scoreTick goes back to 0 for the next hit.
            if (scoreTick < 240) {
                rateAccum += MathUtil.mul(scoreRate, MathUtil.toFixed((int) elapsed));
                rateStep = MathUtil.toInt(rateAccum);
                if (rateStep > 0) {
                    scoreTick += rateStep;
                }
                rateAccum = MathUtil.sub(rateAccum, MathUtil.toFixed(rateStep));
            } else {
                scoring = false;
                scoreTick = 0;
            }
        }
    }

    public final void releaseSprite() {
        // Calls releaseSheet rather than dispose, so the sheet stays attached and updateSprites
        // can put images back into it.
        if (bannerSprite != null) {
            bannerSprite.releaseSheet();
        }
    }
}

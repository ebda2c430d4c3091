/*
 * Runs one stage of a tile-and-throw game. initStage must run first: it builds the tiles, the
 * free-slot list and the sprite animation. For the current level it draws one layout variant from
 * a shared pool in context and places the tiles with buildLayout. Each updateStage frame checks
 * the thrown board against the visible tiles in context.board. A hit adds score and combo points,
 * applies the tile's type effect and plays sounds, then moves on by setting state 1 and screen 11;
 * a miss resets the combo. drawStage paints the tiles and then, depending on state, the board and
 * the animation.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields such as context, board, tiles, tileCount, rows, startY, cellWidth, cellHeight, tileImage,
 * state and paused are not declared here, so they come from BaseScreen or a class above it;
 * initStage sets the geometry fields and tiles before drawing or updating reads them.
 */
public final class BubbleStage extends BaseScreen {

    // =========================================================
    // Board / geometry
    // =========================================================
    int visibleCount;
    /**
     * getOffset picks one of these by level group and chosenValue. A–C hold 6 entries, D–F 10
     * and G–I 15, the same counts as the slots initStage registers for levels 1/4/7, 2/5/8 and
     * 3/6/9. A slot number therefore indexes the matching table. No table contains -1, which
     * getOffset returns when nothing matches.
     */
    private int[] offsetTableA;
    private int[] offsetTableB;
    private int[] offsetTableC;
    private int[] offsetTableD;
    private int[] offsetTableE;
    private int[] offsetTableF;
    private int[] offsetTableG;
    private int[] offsetTableH;
    private int[] offsetTableI;

    // =========================================================
    // Animation / timing / rendering
    // =========================================================
    AnimationPlayer animation;
    /**
     * Fixed-point accumulator for the hit effect's rise; it keeps the fractional part between
     * frames so slow rates still move the effect once enough time has built up.
     */
    private int swayAccum;
    /**
     * Whole pixels taken out of swayAccum this frame and subtracted from effectY.
     */
    private int swayDelta;
    /**
     * Time the hit effect started; updateStage hides the effect once 1000 ms have passed since
     * this value.
     */
    private long lastHitTime;

    // =========================================================
    // Object slot management
    // =========================================================
    private Random random;
    private Vector freeSlots; // Slots currently available for picking.
    private int pickIndex;    // Temporary index used while choosing a free slot.
    private int nextSlot;     // Slot index chosen last.

    // =========================================================
    // Score / combo / bonus state
    // =========================================================
    public static int totalScore = 0;   // Total player score
    public static int baseScore = 100;  // Score added on the first hit of a combo
    public static int comboScore = 100; // Score awarded for current combo state
    public static int comboCount = 0;   // Number of successes in the current combo run

    /**
     * Decimal text of comboCount, rebuilt on every hit and on every combo reset after a miss.
     */
    public static String comboText;
    String comboLabel = ""; // Combo score display text.
    public String comboPrefix = "+"; // Sign shown before the combo score.

    /**
     * Set on every hit and cleared on a miss or when bonusMeter reaches 320; while true,
     * updateStage grows bonusMeter and blinks during a combo.
     */
    public boolean bonusRunning;
    /**
     * Grows by whole units while bonusRunning; at 320 or more the next update sets it back to 0
     * and stops the run.
     */
    public int bonusMeter = 0;
    public int bonusMax = 120;
    /**
     * Fixed-point rate that updateStage multiplies by the frame time; only the whole part of the
     * running sum is added to bonusMeter.
     */
    private int bonusRate = Timing.ratio(100, 1000);
    /**
     * Carries the fractional bonus amount left after the whole units are moved into bonusMeter.
     */
    private int bonusAccum;
    private int bonusDelta;
    /**
     * Milliseconds left over from the 150 ms blink cycles, carried into the next update so short
     * frames still add up to a blink.
     */
    private long bonusRemainder;

    // Blink feedback while a combo is running.
    public boolean blinkOn;
    /**
     * Counts each change of blinkOn from true to false; set back to 0 every time a throw is
     * evaluated.
     */
    public int blinkCount = 0;

    // =========================================================
    // Effect flags
    // =========================================================
    public boolean shieldActive = false;
    public boolean pendingReset = false;
    private int swayOffset = Timing.ratio(20, 1000);  // Rise rate for the hit effect.

    public int effectX = 0, effectY = 0;  // Screen position used for the hit effect.
    public boolean effectVisible = false; // Whether the hit effect is currently visible.

    // =========================================================
    // Runtime flags / level state
    // =========================================================
    public int hitCount = 0;      // Number of successful hits on this level.
    /**
     * Updated only when the hit tile's type is not -1.
     */
    public int lastType;          // Most recent special hit type.
    /**
     * Cleared at the start of every state-0 update and set when that update scores a hit.
     */
    public boolean hitThisFrame;
    private boolean toggle;      // Alternates so the miss sound plays every other time.

    private int lastCaseIndex;    // Last selected random index from the level data.
    /**
     * Also picks the offset table in getOffset; values 0, 1 and 2 have tables and layouts, others
     * get -1 offsets and no tiles placed.
     */
    int chosenValue;            // Layout variant drawn for this level.

    /**
     * Kept apart from random: shuffler draws layout variants and random draws slots.
     */
    private Random shuffler;
    private int rowCount;      // Number of tiles in the row being built.
    private int rowX;          // X position used while building board layouts.
    private int missCount;       // Counts down by one on every hit.

    /**
     * Only creates the board, the offset tables, both random sources and calls Assets.load; tiles,
     * slots and the animation are built later by initStage.
     */
    public BubbleStage(GameHost context) {
        super(context);
        board = new ThrownBall();

        offsetTableA = new int[]{0, 5, -5, 12, 0, -12};
        offsetTableB = new int[]{12, 0, -12, 12, 0, -12};
        offsetTableC = new int[]{0, 12, 0, -12, 5, -5};

        offsetTableD = new int[]{0, 7, -7, 11, 0, -11, 18, 6, 0, -18};
        offsetTableE = new int[]{11, 0, -11, 18, 7, 0, -18, 11, 0, -11};
        offsetTableF = new int[]{7, -7, 11, 0, -11, 11, 0, -11, 7, -7};

        offsetTableG = new int[]{0, 5, -5, 10, 0, -10, 16, 5, 0, -14, 22, 10, 5, 0, -22};
        offsetTableH = new int[]{10, 0, -10, 10, 0, -10, 10, 0, -10, 10, 0, -10, 10, 0, -10};
        offsetTableI = new int[]{10, 0, -10, 16, -14, 22, 10, 5, 0, -22, 16, -14, 10, 0, -10};

        random = new Random();
        shuffler = new Random();
        Assets.load();
    }

    /**
     * The level's pool in context (wordsA, wordsB or wordsC) must not be empty: with size 0 the
     * remainder by zero throws ArithmeticException, which the catch below rethrows. Each call
     * removes one entry, and levels 1/4/7, 2/5/8 and 3/6/9 share a pool, so a pool of n entries
     * serves n builds.
     */
    public final void initStage() {
        // Create the list of available slots.
        freeSlots = new Vector();

        // Initial spawn Y position.
        startY = 225;

        // Default tile dimensions.
        cellWidth = 38;
        cellHeight = 13;

        // Load the common tile image used to build stage layouts.
        tileImage = ImageStore.get(ImageStore.TILE);
        // Must run before the selection is cleared below.
        board.setup(12);

        board.selected = -1;

        // Create tile objects based on the configured tile count.
        tiles = new Tile[tileCount];

        // Draw a random layout variant for the current level from its pool
        // and build the stage with it.
        try {

            // Levels outside 1 to 9 build no layout, leaving every entry of tiles null.
            switch (context.level) {
                case 1:
                    // The remainder of a negative int is negative, so Math.abs maps it into
                    // 0..size-1: nextInt() = -7 with size 3 gives -1, then 1. lastCaseIndex keeps
                    // this position in the pool, not the parsed value.
                    lastCaseIndex = Math.abs(shuffler.nextInt() % context.wordsA.size());
                    // Each entry is read through toString and parsed; a non-numeric entry throws
                    // NumberFormatException before the removal, so it stays in the pool and no
                    // layout is built.
                    chosenValue = Integer.parseInt(context.wordsA.elementAt(lastCaseIndex).toString());
                    // Removing the drawn entry means later levels that share this pool pick from
                    // the entries that remain.
                    context.wordsA.removeElementAt(lastCaseIndex);

                    // tileCount is passed as the layout type, so the outer switch in buildLayout
                    // picks the 6, 10 or 15 tile branch.
                    buildLayout(tileCount, chosenValue);
                    break;

                case 2:
                    lastCaseIndex = Math.abs(shuffler.nextInt() % context.wordsB.size());
                    chosenValue = Integer.parseInt(context.wordsB.elementAt(lastCaseIndex).toString());
                    context.wordsB.removeElementAt(lastCaseIndex);

                    buildLayout(tileCount, chosenValue);
                    break;

                case 3:
                    lastCaseIndex = Math.abs(shuffler.nextInt() % context.wordsC.size());
                    chosenValue = Integer.parseInt(context.wordsC.elementAt(lastCaseIndex).toString());
                    context.wordsC.removeElementAt(lastCaseIndex);

                    buildLayout(tileCount, chosenValue);
                    break;

                case 4:
                    lastCaseIndex = Math.abs(shuffler.nextInt() % context.wordsA.size());
                    chosenValue = Integer.parseInt(context.wordsA.elementAt(lastCaseIndex).toString());
                    context.wordsA.removeElementAt(lastCaseIndex);

                    buildLayout(tileCount, chosenValue);
                    break;

                case 5:
                    lastCaseIndex = Math.abs(shuffler.nextInt() % context.wordsB.size());
                    chosenValue = Integer.parseInt(context.wordsB.elementAt(lastCaseIndex).toString());
                    context.wordsB.removeElementAt(lastCaseIndex);

                    buildLayout(tileCount, chosenValue);
                    break;

                case 6:
                    lastCaseIndex = Math.abs(shuffler.nextInt() % context.wordsC.size());
                    chosenValue = Integer.parseInt(context.wordsC.elementAt(lastCaseIndex).toString());
                    context.wordsC.removeElementAt(lastCaseIndex);

                    buildLayout(tileCount, chosenValue);
                    break;

                case 7:
                    lastCaseIndex = Math.abs(shuffler.nextInt() % context.wordsA.size());
                    chosenValue = Integer.parseInt(context.wordsA.elementAt(lastCaseIndex).toString());
                    context.wordsA.removeElementAt(lastCaseIndex);

                    buildLayout(tileCount, chosenValue);
                    break;

                case 8:
                    lastCaseIndex = Math.abs(shuffler.nextInt() % context.wordsB.size());
                    chosenValue = Integer.parseInt(context.wordsB.elementAt(lastCaseIndex).toString());
                    context.wordsB.removeElementAt(lastCaseIndex);

                    buildLayout(tileCount, chosenValue);
                    break;

                case 9:
                    lastCaseIndex = Math.abs(shuffler.nextInt() % context.wordsC.size());
                    chosenValue = Integer.parseInt(context.wordsC.elementAt(lastCaseIndex).toString());
                    context.wordsC.removeElementAt(lastCaseIndex);

                    buildLayout(tileCount, chosenValue);
                    break;

                default:
                    break;
            }

        } catch (NumberFormatException _ex) {
        } catch (Throwable throwable) {
            throw throwable;
        }

        // Register the initial set of free slots for this level.
        if (context.level == 1 || context.level == 4 || context.level == 7) {

            for (int i = 0; i < 6; i++) {
                freeSlots.addElement(new Integer(i));
            }
        } else if (context.level == 5 || context.level == 2 || context.level == 8) {
            for (int i = 0; i < 10; i++) {
                freeSlots.addElement(new Integer(i));
            }
        } else if (context.level == 9 || context.level == 3 || context.level == 6) {
            for (int i = 0; i < 15; i++) {
                freeSlots.addElement(new Integer(i));
            }
        }

        Image image = ImageStore.get(ImageStore.SPRITE);
        // The sprite image is cut into three equal frames; integer division drops any remainder,
        // so a 100 px wide image gives 33 px frames.
        int frameWidth = image.getWidth() / 3;
        int frameHeight = image.getHeight();

        SpriteSheet sheet = new SpriteSheet(1);

        // Animation 0
        sheet.addAnimation(
                image,
                new int[]{200, 200, 200},
                new int[]{frameWidth, frameWidth, frameWidth},
                new int[]{frameHeight, frameHeight, frameHeight},
                new int[]{1, 2}
        );

        // Animation 1
        sheet.addAnimation(
                image,
                new int[]{200, 200},
                new int[]{frameWidth, frameWidth},
                new int[]{frameHeight, frameHeight},
                new int[]{0}
        );

        // Animation 2: six-frame effect strip
        Image effectImage = ImageStore.get(ImageStore.EFFECT);

        // Same split for the six-frame effect strip: a 300 px wide strip gives 50 px frames.
        int wsizeEffect = effectImage.getWidth() / 6;
        int hsizeEffect = effectImage.getHeight();

        sheet.addAnimation(
                effectImage,
                new int[]{200, 200, 200, 200, 200, 200},
                new int[]{wsizeEffect, wsizeEffect, wsizeEffect, wsizeEffect, wsizeEffect, wsizeEffect},
                new int[]{hsizeEffect, hsizeEffect, hsizeEffect, hsizeEffect, hsizeEffect, hsizeEffect},
                new int[]{0, 1, 2, 3, 4, 5}
        );

        // The constructor selects animation 0; the next line switches to animation 1, the second
        // of the three added above.
        animation = new AnimationPlayer(sheet, 0, 0);
        animation.setAnimation(1, true);
        // State 1 is not 0, 2 or 5, so until something else changes state, drawStage paints only
        // tiles and updateStage skips its state switch.
        state = 1;
    }

    /**
     * type is the tile count (6, 10 or 15) and layout the variant (0 to 2); any other pair places
     * nothing. Tiles are filled from the last index down, the first row sits at startY and each
     * later row is cellHeight + 1 = 14 px higher. The tiles placed must equal tileCount, or
     * tileIndex drops below 0 and the array access throws; for the triangle variant that means
     * rows is 3, 4 or 5 for 6, 10 or 15 tiles.
     */
    private void buildLayout(int type, int layout) {
        // Row start X
        int spawnCol1 = 0;

        // Tile indexer, filled from the last slot backwards
        int tileIndex = tileCount - 1;

        // X offset for rows
        int xOffset = 0;

        // Y start
        int y = startY;
        // Only the 6-tile variant 2 uses this row start.
        int startXRow = 0;
        switch (type) {

            case 6:
                switch (layout) {
                    case 0:
                        // Triangle: each row holds as many tiles as its row number, widest row at
                        // the bottom; 3 + 2 + 1 = 6 tiles.
                        for (int row = rows; row > 0; row--) {
                            // Centres the row on a 320 px wide area: 3 tiles of 38 px give (320 -
                            // 114) / 2 = 103, so the tiles start at 103, 141 and 179.
                            spawnCol1 = (320 - (row) * cellWidth) / 2;
                            for (int num = 0; num < row; num++) {
                                tiles[tileIndex] = new Tile();
                                tiles[tileIndex].image = tileImage;
                                tiles[tileIndex].width = 120;
                                tiles[tileIndex].height = 30;
                                tiles[tileIndex].setPosition(spawnCol1 + num * cellWidth, y);
                                tileIndex -= 1;
                            }
                            y -= cellHeight + 1;
                            // Set to the full array length on every row, so it ends as
                            // tiles.length.
                            visibleCount = tiles.length;
                        }
                        break;
                    case 1:
                        // rows - 1 rows of rows tiles each, all with the same start; with rows = 3
                        // that is 2 rows of 3, giving 6 tiles.
                        for (int row = rows - 1; row > 0; row--) {
                            // (320 - 38) / 2 = 141 centres one tile; one cell less gives 103, so
                            // each row spans 103, 141 and 179.
                            spawnCol1 = (320 - (cellWidth)) / 2 - cellWidth;
                            for (int num = 0; num < rows; num++) {
                                tiles[tileIndex] = new Tile();
                                tiles[tileIndex].image = tileImage;
                                tiles[tileIndex].width = 120;
                                tiles[tileIndex].height = 30;
                                tiles[tileIndex].setPosition(spawnCol1 + num * cellWidth, y);
                                tileIndex -= 1;
                            }
                            y -= cellHeight + 1;
                            visibleCount = tiles.length;

                        }
                        break;
                    case 2:
                        // Row sizes are set only for the three lowest rows: with rows = 3 they are
                        // 2, 3 and 1, giving 6 tiles; any higher row reuses the last size.
                        for (int row = rows; row > 0; row--) {
                            if (row == rows) {
                                rowCount = row - 1;
                            } else if (row == rows - 1) {
                                rowCount = row + 1;
                            } else if (row == rows - 2) {
                                rowCount = row;
                            }
                            // Starts from the centred position for row tiles, then moves half a
                            // cell right so rows interleave.
                            startXRow = (320 - (row) * cellWidth) / 2;
                            xOffset = startXRow + cellWidth / 2;
                            for (int num = 0; num < rowCount; num++) {
                                tiles[tileIndex] = new Tile();
                                tiles[tileIndex].image = tileImage;
                                // Tiles in this variant get 30 by 7 instead of the 120 by 30 set
                                // by the others.
                                tiles[tileIndex].width = 30;
                                tiles[tileIndex].height = 7;
                                // Position the row by offsetting each tile from the shared row origin.
                                if (row == rows) {
                                    // Bottom row with rows = 3: startXRow 103, xOffset 122, tiles
                                    // at 122 and 160.
                                    rowX = xOffset + num * cellWidth;
                                } else if (row == rows - 1) {
                                    // Middle row: startXRow 122, xOffset 141, less one cell gives
                                    // 103, 141 and 179.
                                    rowX = xOffset + num * cellWidth - cellWidth;
                                } else if (row == rows - 2) {
                                    // Top row: startXRow 141, xOffset 160, less half a cell gives
                                    // 141.
                                    rowX = xOffset + num * cellWidth - cellWidth / 2;
                                }
                                tiles[tileIndex].setPosition(rowX, y);
                                tileIndex -= 1;
                            }
                            y -= cellHeight + 1;
                            visibleCount = tiles.length;
                        }
                        break;
                }

                break;
            case 10:
                switch (layout) {
                    case 0:
                        // Triangle of 4 + 3 + 2 + 1 = 10 tiles when rows is 4; the bottom row
                        // starts at (320 - 152) / 2 = 84.
                        for (int row = rows; row > 0; row--) {
                            spawnCol1 = (320 - (row) * cellWidth) / 2;
                            for (int num = 0; num < row; num++) {
                                tiles[tileIndex] = new Tile();
                                tiles[tileIndex].image = tileImage;
                                tiles[tileIndex].width = 120;
                                tiles[tileIndex].height = 30;
                                tiles[tileIndex].setPosition(spawnCol1 + num * cellWidth, y);
                                tileIndex -= 1;
                            }
                            y -= cellHeight + 1;
                            visibleCount = tiles.length;

                        }
                        break;
                    case 1:
                        // With rows = 4 the loop covers rows 3, 2 and 1: row 2 gets 4 tiles from
                        // (320 - 76) / 2 - 38 = 84, the others 3 tiles from 103, giving 3 + 4 + 3
                        // = 10.
                        for (int row = rows - 1; row > 0; row--) {
                            if (row == rows - 2) {
                                spawnCol1 = (320 - (row) * cellWidth) / 2 - cellWidth;
                                rowCount = rows;
                            } else {
                                spawnCol1 = (320 - (cellWidth)) / 2 - cellWidth;
                                rowCount = rows - 1;
                            }

                            for (int num = 0; num < rowCount; num++) {
                                tiles[tileIndex] = new Tile();
                                tiles[tileIndex].image = tileImage;
                                tiles[tileIndex].width = 120;
                                tiles[tileIndex].height = 30;
                                tiles[tileIndex].setPosition(spawnCol1 + num * cellWidth, y);
                                tileIndex -= 1;
                            }
                            y -= cellHeight + 1;
                            visibleCount = tiles.length;

                        }
                        break;
                    case 2:
                        for (int row = rows; row > 0; row--) {
                            // With rows = 4 the outer rows get 2 tiles from 141 - 38 + 19 = 122
                            // and the two middle rows 3 tiles from 103, giving 2 + 3 + 3 + 2 = 10.
                            if (row == rows || row == rows - 3) {
                                xOffset = (320 - (cellWidth)) / 2 - cellWidth + cellWidth / 2;
                                rowCount = rows - 2;
                            } else if (row == rows - 1 || row == rows - 2) {
                                xOffset = (320 - (cellWidth)) / 2 - cellWidth;
                                rowCount = rows - 1;
                            }
                            for (int num = 0; num < rowCount; num++) {
                                tiles[tileIndex] = new Tile();
                                tiles[tileIndex].image = tileImage;
                                tiles[tileIndex].width = 120;
                                tiles[tileIndex].height = 30;
                                tiles[tileIndex].setPosition(xOffset + num * cellWidth, y);
                                tileIndex -= 1;
                            }
                            y -= cellHeight + 1;
                            visibleCount = tiles.length;

                        }
                        break;
                }
                break;
            case 15:
                switch (layout) {
                    case 0:
                        // Triangle of 5 + 4 + 3 + 2 + 1 = 15 tiles when rows is 5; the bottom row
                        // starts at (320 - 190) / 2 = 65.
                        for (int row = rows; row > 0; row--) {
                            spawnCol1 = (320 - (row) * cellWidth) / 2;
                            for (int num = 0; num < row; num++) {
                                tiles[tileIndex] = new Tile();
                                tiles[tileIndex].image = tileImage;
                                tiles[tileIndex].width = 120;
                                tiles[tileIndex].height = 30;
                                tiles[tileIndex].setPosition(spawnCol1 + num * cellWidth, y);
                                tileIndex -= 1;
                            }
                            y -= cellHeight + 1;
                            visibleCount = tiles.length;

                        }
                        break;
                    case 1:
                        // Every row gets rows - 2 tiles from 103; with rows = 5 that is 5 rows of
                        // 3, giving 15.
                        for (int row = rows; row > 0; row--) {
                            rowCount = rows - 2;
                            spawnCol1 = (320 - (cellWidth)) / 2 - cellWidth;
                            for (int num = 0; num < rowCount; num++) {
                                tiles[tileIndex] = new Tile();
                                tiles[tileIndex].image = tileImage;
                                tiles[tileIndex].width = 120;
                                tiles[tileIndex].height = 30;
                                tiles[tileIndex].setPosition(spawnCol1 + num * cellWidth, y);
                                tileIndex -= 1;
                            }
                            y -= cellHeight + 1;
                            visibleCount = tiles.length;

                        }
                        break;
                    case 2:
                        // With rows = 5 the row sizes are 3, 2, 5, 2, 3 from the bottom, giving
                        // 15. The outer rows start at 103, the two 2-tile rows at 141 - 19 - 38 =
                        // 84 and the middle row at (320 - 114) / 2 - 38 = 65.
                        for (int row = rows; row > 0; row--) {
                            if (row == rows || row == rows - 4) {
                                rowCount = rows - 2;
                                spawnCol1 = (320 - (cellWidth)) / 2 - cellWidth;
                            } else if (row == rows - 1 || row == rows - 3) {
                                rowCount = rows - 3;
                                spawnCol1 = (320 - (cellWidth)) / 2 - cellWidth / 2 - cellWidth;
                            } else if (row == rows - 2) {
                                rowCount = rows;
                                spawnCol1 = (320 - (row) * cellWidth) / 2 - cellWidth;
                            }
                            for (int num = 0; num < rowCount; num++) {
                                tiles[tileIndex] = new Tile();
                                tiles[tileIndex].image = tileImage;
                                tiles[tileIndex].width = 120;
                                tiles[tileIndex].height = 30;
                                // In the 2-tile rows the second tile jumps three cells and back 38
                                // / 7 = 5 px: 84 + 114 - 5 = 193, leaving a gap where the middle
                                // tile would be.
                                if ((row == rows - 1 && num == rowCount - 1) || (row == rows - 3 && num == rowCount - 1)) {
                                    rowX = spawnCol1 + num * 3 * cellWidth - cellWidth / 7;
                                    tiles[tileIndex].setPosition(rowX, y);
                                } else {
                                    rowX = spawnCol1 + num * cellWidth;
                                    tiles[tileIndex].setPosition(rowX, y);
                                }
                                tileIndex -= 1;
                            }
                            y -= cellHeight + 1;
                            visibleCount = tiles.length;

                        }
                        break;
                }
                break;
        }

    }

    /**
     * Returns a random remaining slot and removes it, so each slot comes back once per
     * registration unless a type-0 hit adds it again. When the board is busy or no slots remain,
     * nothing changes and the previous nextSlot is returned (0 before any pick).
     */
    public final int pickNextSlot() {
        // Pick a random free slot from the available list.
        try {
            if (!context.board.busy) {
                if (freeSlots.size() > 0) {
                    // Same sign handling as the layout draw, giving an index from 0 to size - 1.
                    pickIndex = Math.abs(random.nextInt() % freeSlots.size());
                    nextSlot = Integer.parseInt(freeSlots.elementAt(pickIndex).toString());
                    freeSlots.removeElementAt(pickIndex);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return nextSlot;
    }

    /**
     * No bounds check; entries are null until buildLayout has filled them.
     */
    public final Tile getItem(int index) {
        return tiles[index];
    }

    /**
     * index must be below the table length for the level group (6, 10 or 15), or the array access
     * throws. Returns -1 when the level is outside 1–9 or chosenValue is above 2.
     */
    public final int getOffset(int index) {
        // Example: level 5 with chosenValue 1 and index 3 reads offsetTableE[3], which is 18.
        switch (context.level) {
            case 1:
            case 4:
            case 7:
                switch (chosenValue) {
                    case 0:
                        return offsetTableA[index];
                    case 1:
                        return offsetTableB[index];
                    case 2:
                        return offsetTableC[index];
                    default:
                        return -1;
                }
            case 2:
            case 5:
            case 8:
                switch (chosenValue) {
                    case 0:
                        return offsetTableD[index];
                    case 1:
                        return offsetTableE[index];
                    case 2:
                        return offsetTableF[index];
                    default:
                        return -1;
                }
            case 3:
            case 6:
            case 9:
                switch (chosenValue) {
                    case 0:
                        return offsetTableG[index];
                    case 1:
                        return offsetTableH[index];
                    case 2:
                        return offsetTableI[index];
                    default:
                        return -1;
                }
        }
        return -1;
    }

    /**
     * Does nothing before initStage has built the animation. Puts back images 0 and 1 from the
     * sprite image and 2 from the effect strip, the same order in which initStage added the three
     * animations.
     */
    public final void reloadImages() {
        if (animation != null) {
            for (int i = 0; i < 2; i++) {
                animation.setImage(i, ImageStore.get(ImageStore.SPRITE));
            }

            animation.setImage(2, ImageStore.get(ImageStore.EFFECT));
        }
    }

    /**
     * Tiles are drawn first so the board and animation appear over them. Any exception, such as a
     * null tile, is printed and ends drawing for this frame.
     */
    public final void drawStage(Graphics graphics) {
        try {

            // Draw stage tiles.
            for (int index = 0; index < tiles.length; index++) {
                tiles[index].draw(graphics);
            }

            // Only states 0, 2 and 5 draw more than the tiles; state 1, set by initStage and after
            // each throw, draws tiles only.
            switch (state) {
                case 0:
                    // Board and animation are skipped on screens 12, 10, 6 and 9.
                    if (context.screen != 12 && context.screen != 10 && context.screen != 6 && context.screen != 9) {
                        board.draw(graphics);
                    }
                    if (context.screen != 12 && context.screen != 10 && context.screen != 6 && context.screen != 9) {
                        // Fixed x of 149 with the bottom edge at 240: an animation 40 px high is
                        // drawn at y 200.
                        this.animation.draw(graphics, 149, 240 - this.animation.getHeight());
                    }
                    break;
                case 2:
                    // Horizontally centered.
                    if (context.screen != 12 && context.screen != 10 && context.screen != 6 && context.screen != 9) {
                        // Example: a frame 60 px wide is drawn at x (320 - 60) / 2 = 130.
                        this.animation.draw(graphics, (320 - this.animation.getWidth()) / 2, 240 - this.animation.getHeight());
                    }
                    break;
                case 5:
                    if (context.screen != 12 && context.screen != 10 && context.screen != 6 && context.screen != 9) {
                        this.animation.draw(graphics, 149, 240 - this.animation.getHeight());
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * State 0 evaluates the throw, state 2 plays the animation until it finishes the stage, and
     * state 5 only plays it. After the switch, every state moves the hit effect and the bonus
     * meter using time as the elapsed step; a hit returns early and skips that part for the frame.
     */
    public final void updateStage(long time) {

        // Update stage-specific animation/logic by current state.
        switch (state) {
            case 0: {
                try {
                    hitThisFrame = false;
                    board.update(time);

                    // A throw is judged only while not paused and while the board is active.
                    if (!paused && board.active == true) {
                        // Example: extent 40 gives 40 * 3 / 4 = 30, so the check passes once
                        // tileCount is above 30.
                        if (board.extent * 3 / 4 < board.tileCount) {
                            shieldActive = false;
                            // Ensure the effect is hidden before evaluating the next touch.
                            this.effectVisible = false;
                            blinkCount = 0;
                            boolean foundItem = false;
                            int val = 0;

                            // Scans the first tileCount entries of context.board.tiles; the first
                            // visible tile hit wins and any later one that also overlaps is
                            // ignored.
                            for (int i = 0; i < this.tileCount; i++) {
                                if (context.board.tiles[i].hidden == false) {
                                    if (this.board.hits(context.board.tiles[i])) {
                                        foundItem = true;
                                        val = i;
                                        break;
                                    }
                                }
                            }

                            if (foundItem) {
                                // Count a successful hit and award base score.
                                hitCount++;
                                // Each hit adds 5 to context.score before the display is
                                // refreshed.
                                context.score += 5;
                                context.updateScore(context.score);
                                context.showScore(context.score);
                                bonusRunning = true;

                                // Apply special behavior when the hit object has a type.
                                if (context.board.tiles[val].type != -1) {
                                    // Start the hit effect at the tile that was hit.
                                    this.effectX = context.board.tiles[val].x;
                                    // The effect starts 40 px above the hit tile and then rises.
                                    this.effectY = context.board.tiles[val].y - 40;
                                    // Apply the effect based on the hit tile type.
                                    lastType = context.board.tiles[val].type;
                                    switch (context.board.tiles[val].type) {
                                        case 0:
                                            // Restore one tile and its slot.
                                            if (context.lives >= 0 && context.board.hitCount >= 1) {
                                                // The check only needs lives to be 0 or more, so
                                                // subtracting step can take it below 0. The tile at
                                                // lastIndex is shown again and its slot returned, so
                                                // pickNextSlot can hand it out again.
                                                context.lives = context.lives - (context.step);
                                                tiles[context.board.lastIndex].hidden = false;
                                                freeSlots.addElement(new Integer(context.board.lastIndex));
                                                context.board.visible++;
                                            }
                                            break;
                                        case 1:
                                            shieldActive = true;
                                            break;
                                        case 2:
                                            // Type 2 adds 12 plus twice step; with step 3 and
                                            // pending 10, pending becomes 28. It skips the plain
                                            // step added below for other types.
                                            context.pending = 12 + context.step + context.step + context.pending;

                                            break;
                                    }

                                    this.effectVisible = true;
                                    // Starts the 1000 ms window in which the effect rises.
                                    this.lastHitTime = System.currentTimeMillis();
                                }

                                if (context.board.tiles[val].type != 2) {
                                    context.pending = context.step + context.pending;
                                }

                                // Animations and sound effects

                                if (context.soundA != null) {
                                    context.soundA.setAnimation(1, true);
                                }

                                // Types 0 to 2 play sound 4; any other type, including -1, plays
                                // sound 2 and starts animation 1 on soundB, soundC and soundD.
                                if (context.board.tiles[val].type > -1 && context.board.tiles[val].type < 3) {

                                    if (Preferences.soundOn) {
                                        context.host.sound.play((byte) 4);
                                        context.host.sound.play((byte) 4, 1);
                                    }
                                } else {
                                    if (Preferences.soundOn) {
                                        context.host.sound.play((byte) 2);
                                        context.host.sound.play((byte) 2, 1);
                                    }

                                    if (context.soundB != null) {
                                        context.soundB.setAnimation(1, true);
                                    }

                                    if (context.soundC != null) {
                                        context.soundC.setAnimation(1, true);
                                    }

                                    if (context.soundD != null) {
                                        context.soundD.setAnimation(1, true);
                                    }
                                }

                                // Increase combo count and rebuild combo text.
                                comboCount++;
                                comboText = null;
                                System.gc();
                                comboText = "" + comboCount;

                                // On screen 10 the combo counter still grows, but no combo score
                                // is added.
                                if (this.context.screen != 10) {
                                    // Double the combo score after the first hit, otherwise start from the base score.
                                    if (comboCount > 1) {
                                        // Each hit after the first doubles the award: hits 1 to 4
                                        // give 100, 200, 400 and 800, 1500 in total. comboScore is
                                        // an int, so the 26th straight hit doubles it past the int
                                        // range and it wraps to a negative value.
                                        comboScore = 2 * comboScore;
                                        comboLabel = this.comboPrefix + comboScore;
                                        totalScore = comboScore + totalScore;
                                        context.scoreText = null;
                                        context.scoreText = "" + totalScore;

                                    } else if (comboCount == 1) {
                                        comboScore = 100;
                                        // The first hit adds baseScore while comboScore restarts
                                        // at 100; the two differ only if baseScore has been
                                        // changed.
                                        totalScore = baseScore + totalScore;
                                        context.scoreText = null;
                                        context.scoreText = "" + totalScore;
                                        comboLabel = this.comboPrefix + comboScore;
                                    }
                                }
                                // Mark hit object as consumed and start its animation 2.
                                context.board.tiles[val].hidden = true;
                                context.board.state = 2;
                                context.board.animation.setAnimation(2, true);
                                missCount--;

                                context.hud.setPosition(160 + context.board.offsetX, 190);

                                this.paused = false;
                                hitThisFrame = true;
                                // Ends the throw: state 1 stops further evaluation, and the return
                                // skips this frame's effect and bonus updates.
                                this.state = 1;
                                context.board.animation.reset();
                                context.startTime = System.currentTimeMillis();
                                this.context.screen = 11;
                                return;
                            }

                            // Alternate so the miss sound plays every other time.
                            toggle = !toggle;
                            if (Preferences.soundOn && toggle) {
                                context.host.sound.play((byte) 3);
                                context.host.sound.play((byte) 3, 1);
                            }

                            // A board position below 130 ends the turn like a hit does; otherwise
                            // the board is relaunched and the stage pauses. Both paths reset the
                            // combo to a count of 0 and a score of 100.
                            if (board.getPosition() < 130) {
                                bonusRunning = false;
                                comboScore = 100;
                                comboCount = 0;
                                comboText = null;
                                System.gc();
                                comboText = "" + comboCount;
                                this.paused = false;
                                this.state = 1;
                                context.hud.setPosition(160 + context.board.offsetX, 190);
                                context.board.state = 3;
                                context.board.animation.setAnimation(0, true);
                            } else {
                                // Reset, then move to the start, then aim at three quarters of the
                                // width at the bottom edge; the new target needs the board already
                                // back at its start.
                                board.reset();
                                board.moveTo(board.startX, board.startY);
                                board.setTarget(context.width * 3 / 4, context.height);
                                this.paused = true;
                                bonusRunning = false;
                                comboScore = 100;
                                comboCount = 0;
                                comboText = null;
                                System.gc();
                                comboText = "" + comboCount;
                            }
                        } else {
                            if (Preferences.soundOn) {}
                        }
                    } else {
                        // While paused or inactive the turn ends once half the extent falls below
                        // tileCount: extent 40 gives 20, so tileCount 21 is enough.
                        if (board.extent / 2 < board.tileCount) {
                            this.paused = false;
                            this.state = 1;
                            context.hud.setPosition(160 + context.board.offsetX, 190);
                            context.board.state = 3;
                            context.board.animation.setAnimation(0, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case 2: {
                this.animation.advance();
                // Finishes the stage only once animation 2 has played through at least one full
                // loop.
                if (this.animation.getAnimation() == 2) {
                    if (this.animation.getLoopCount() > 0) {
                        context.playing = false;
                        context.finished = true;
                        this.context.screen = 4;

                    }
                }
                break;
            }
            case 5: {
                this.animation.advance();
            }
            break;

        }

        if (this.effectVisible) {
            long currentTime = System.currentTimeMillis();
            // The effect rises only during the first 1000 ms after the hit, then it is hidden.
            if (currentTime - lastHitTime < 1000L) {
                // Make the hit effect move upward for 1 second
                swayAccum += Timing.multiply(swayOffset, Timing.toFixed((int) time));
                swayDelta = Timing.toInt(swayAccum);
                if (swayDelta > 0) {
                    effectY -= swayDelta;
                }
                swayAccum = Timing.subtract(swayAccum, Timing.toFixed(swayDelta));
            } else {
                // Hide effect after 1 second
                this.effectVisible = false;
            }
        }

        if (bonusRunning) {
            if (comboCount > 1) {
                // 150 ms blink cycles with the leftover kept: time 100 from remainder 0 gives 0
                // cycles and remainder 100; another 100 gives 200 / 150 = 1 cycle and remainder
                // 50. Several cycles in one frame still toggle once.
                long cycleTime = (time + bonusRemainder) / 150;
                bonusRemainder += time - cycleTime * 150;
                if (cycleTime > 0) {
                    // A full on-to-off blink adds 1 to blinkCount.
                    if (blinkOn) {
                        blinkOn = false;
                        blinkCount++;
                    } else {
                        blinkOn = true;
                    }
                }
            }
            // The meter grows until it reaches 320; the next update then stops the run and sets it
            // back to 0.
            if (bonusMeter < 320) {
                bonusAccum += Timing.multiply(bonusRate, Timing.toFixed((int) time));
                bonusDelta = Timing.toInt(bonusAccum);
                if (bonusDelta > 0) {
                    bonusMeter += bonusDelta;
                }
                bonusAccum = Timing.subtract(bonusAccum, Timing.toFixed(bonusDelta));
            } else {
                bonusRunning = false;
                bonusMeter = 0;
            }
        }
    }

    /**
     * rewind clears the sprite sheet's images; reloadImages puts them back.
     */
    public final void releaseAnimation() {
        if (animation != null) {
            animation.rewind();
        }
    }
}

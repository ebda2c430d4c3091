package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen that lays out the bubble rows, hands out bubble indices in random order, and runs
 * the timer-bar hit check, scoring and banner animation.
 */
public final class GameScene extends BaseScreen {

    int bubbleCount;
    AnimatedSprite bannerSprite;

    private TextStore texts;
    private Random random;
    private int pickIndex;

    /**
     * Per-column shift tables. getOffset picks one by level group (6, 10 or 15 entries, the same
     * sizes as the pools built in init) and by levelKind 0 to 2.
     */
    private int [] rowShiftsA = {0, 5, -5, 12, 0, -12};
    private int [] rowShiftsB = {12, 0, -12, 12, 0, -12};
    private int [] rowShiftsC = {0, 12, 0, -12, 5, -5};
    private int [] rowShiftsD = {0, 5, -5, 9, 0, -9, 16, 5, 0, -16};
    private int [] rowShiftsE = {9, 0, -9, 16, 5, 0, -16, 9, 0, -9};
    private int [] rowShiftsF = {5, -5, 9, 0, -9, 9, 0, -9, 5, -5};
    private int [] rowShiftsG = {0, 4, -4, 9, 0, -9, 15, 4, 0, -13, 21, 9, 4, 0, -21};
    private int [] rowShiftsH = {9, 0, -9, 9, 0, -9, 9, 0, -9, 9, 0, -9, 9, 0, -9};
    private int [] rowShiftsI = {9, 0, -9, 15, -13, 21, 9, 4, 0, -21, 15, -13, 9, 0, -9};

    public boolean bonusActive = false;
    public boolean extraBall = false;

    /**
     * Rise speed of the popped-bubble marker, fed to MathUtil.mul together with the frame
     * time. It is drawn once per instance.
     */
    private int shakeDuration = MathUtil.div(20, 1000);
    private int shakeAccum;
    private int shakeStep;
    private long shakeStartTime;
    public int lastX = 0;
    public int lastY = 0;
    public boolean shaking = false;

    private Vector pool;
    private int pickedValue;
    public int hitCount = 0;

    public int lastType;
    public boolean turnEnded;

    /**
     * Static, so the running total, multiplier and round count carry over between GameScene
     * instances.
     */
    public static int totalScore = 0;
    public static int scoreStep = 100;
    public static int multiplier = 100;

    public static int roundCount = 0;
    public static String roundLabel;

    String multiplierText = "";
    public String multiplierPrefix = "+";

    public boolean scoring;

    public int scoreTick = 0;
    public int bonusY = 160;
    /**
     * Speed at which scoreTick advances toward 240, drawn once per instance like shakeDuration.
     */
    private int scoreRate = MathUtil.div(100, 1000);
    private int rateAccum;
    private int rateStep;
    private long rateRemainder;
    public boolean blink;
    public int blinkCount = 0;

    private boolean toggled;
    private int levelKind;
    int chosenIndex;
    private Random rng;
    private int rowCount;
    private int rowX;
    private int remainingShots;

    public GameScene(GameCanvas parent) {
        super(parent);
        timerBar = new SoundManager();
        texts = TextStore.getInstance();
        random = new Random();
        rng = new Random();
    }

    /**
     * Builds the scene for game.level. It consumes one layout variant from the level's value list
     * and fills the pick pool with the indices that level uses.
     */
    public final void init() {
        pool = new Vector();
        rowTop = 305;
        cellWidth = 38;
        cellHeight = 13;
        background = ImageLoader.load(ImageLoader.BACKGROUND);
        timerBar.setCount(12);
        timerBar.anchor = -1;
        bubbles = new Bubble[slotCount];
        try {
            // Levels 1/4/7 read valuesLow, 2/5/8 valuesMid and 3/6/9 valuesHigh. Removing the
            // chosen element means later visits to the same group can't repeat a variant. An empty
            // list makes the modulo divide by zero.
            switch (game.level) {
                case 1:
                    // Math.abs keeps the index non-negative, because Java's % takes the sign of a
                    // negative nextInt().
                    levelKind = Math.abs(rng.nextInt() % game.valuesLow.size());
                    chosenIndex = Integer.parseInt(game.valuesLow.elementAt(levelKind).toString());
                    game.valuesLow.removeElementAt(levelKind);
                    layoutRows(slotCount, chosenIndex);
                    break;
                case 2:
                    levelKind = Math.abs(rng.nextInt() % game.valuesMid.size());
                    chosenIndex = Integer.parseInt(game.valuesMid.elementAt(levelKind).toString());
                    game.valuesMid.removeElementAt(levelKind);
                    layoutRows(slotCount, chosenIndex);
                    break;
                case 3:
                    levelKind = Math.abs(rng.nextInt() % game.valuesHigh.size());
                    chosenIndex = Integer.parseInt(game.valuesHigh.elementAt(levelKind).toString());
                    game.valuesHigh.removeElementAt(levelKind);
                    layoutRows(slotCount, chosenIndex);
                    break;
                case 4:
                    levelKind = Math.abs(rng.nextInt() % game.valuesLow.size());
                    chosenIndex = Integer.parseInt(game.valuesLow.elementAt(levelKind).toString());
                    game.valuesLow.removeElementAt(levelKind);
                    layoutRows(slotCount, chosenIndex);
                    break;
                case 5:
                    levelKind = Math.abs(rng.nextInt() % game.valuesMid.size());
                    chosenIndex = Integer.parseInt(game.valuesMid.elementAt(levelKind).toString());
                    game.valuesMid.removeElementAt(levelKind);
                    layoutRows(slotCount, chosenIndex);
                    break;
                case 6:
                    levelKind = Math.abs(rng.nextInt() % game.valuesHigh.size());
                    chosenIndex = Integer.parseInt(game.valuesHigh.elementAt(levelKind).toString());
                    game.valuesHigh.removeElementAt(levelKind);
                    layoutRows(slotCount, chosenIndex);
                    break;
                case 7:
                    levelKind = Math.abs(rng.nextInt() % game.valuesLow.size());
                    chosenIndex = Integer.parseInt(game.valuesLow.elementAt(levelKind).toString());
                    game.valuesLow.removeElementAt(levelKind);
                    layoutRows(slotCount, chosenIndex);
                    break;
                case 8:
                    levelKind = Math.abs(rng.nextInt() % game.valuesMid.size());
                    chosenIndex = Integer.parseInt(game.valuesMid.elementAt(levelKind).toString());
                    game.valuesMid.removeElementAt(levelKind);
                    layoutRows(slotCount, chosenIndex);
                    break;
                case 9:
                    levelKind = Math.abs(rng.nextInt() % game.valuesHigh.size());
                    chosenIndex = Integer.parseInt(game.valuesHigh.elementAt(levelKind).toString());
                    game.valuesHigh.removeElementAt(levelKind);
                    layoutRows(slotCount, chosenIndex);
                    break;
            }
        } catch (NumberFormatException e) {
            // Suppressed
        }
        // The pool holds 0..n-1, where n matches the row-shift table length for the level group.
        // nextIndex then draws indices without repeats.
        if (game.level == 1
         || game.level == 4
         || game.level == 7) {
            for (int i = 0; i < 6; i++) {
                pool.addElement(new Integer(i));
            }
        } else if (game.level == 2
                || game.level == 5
                || game.level == 8) {
            for (int i = 0; i < 10; i++) {
                pool.addElement(new Integer(i));
            }
        } else if (game.level == 3
                || game.level == 6
                || game.level == 9) {
            for (int i = 0; i < 15; i++) {
                pool.addElement(new Integer(i));
            }
        }
        Image bannerImg = ImageLoader.load(ImageLoader.BANNER);
        // The banner strip holds three equal frames side by side, and the key strip holds six.
        int bannerW = bannerImg.getWidth() / 3;
        int bannerH = bannerImg.getHeight();
        SpriteSheet sheet = new SpriteSheet(1);
        sheet.addFrames(bannerImg, new int[]{200, 200, 200}, new int[]{bannerW, bannerW, bannerW}, new int[]{bannerH, bannerH, bannerH}, new int[]{1, 2});
        sheet.addFrames(bannerImg, new int[]{200, 200}, new int[]{bannerW, bannerW}, new int[]{bannerH, bannerH}, new int[]{0});
        Image keyImg = ImageLoader.load(ImageLoader.KEY);
        int keyW = keyImg.getWidth() / 6;
        int keyH = keyImg.getHeight();
        sheet.addFrames(keyImg, new int[]{200, 200, 200, 200, 200, 200}, new int[]{keyW, keyW, keyW, keyW, keyW, keyW}, new int[]{keyH, keyH, keyH, keyH, keyH, keyH}, new int[]{0, 1, 2, 3, 4, 5});
        bannerSprite = new AnimatedSprite(sheet, 0, 0);
        // Sequence 1 plays frames 0 only. Sequence 2 is the key animation, which update watches
        // for a finished loop.
        bannerSprite.setSequence(1, true);
        // State 1 keeps update idle until another part of the game switches the state.
        screenState = 1;
    }

    // Places the bubbles row by row, from the bottom up, for the given layout size and variant.
    private void layoutRows(int layoutType, int variant) {
        int rowLeft = 0;
        int counter = slotCount - 1;
        int yPos = rowTop;
        switch (layoutType) {
            case 6:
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
                        // The first three rows hold rowLimit-1, rowLimit and rowLimit-2 bubbles.
                        // Any later row reuses the last rowCount.
                        for (int r = rowLimit; r > 0; r--) {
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
                                if ((r == rowLimit - 1
                                  && c == rowCount - 1)
                                 || (r == rowLimit - 3
                                  && c == rowCount - 1)) {
                                    // The last bubble in these two rows is spread three cells
                                    // apart instead of one, minus a seventh of a cell.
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
     * Returns a random unused pool index and removes it. While shaking, or once the pool is empty,
     * it returns the previous pick again.
     */
    public final int nextIndex() {
        try {
            if (!game.scene.shaking
             && pool.size() > 0) {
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

    /**
     * Returns the shift for the column from the table of the current level group and variant, or
     * -1 for an unknown level or variant. column must be below that table's length.
     */
    public final int getOffset(int column) {
        switch (game.level) {
            case 1:
            case 4:
            case 7:
                switch (levelKind) {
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
                switch (levelKind) {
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
                switch (levelKind) {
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

    /**
     * Reloads the images for the banner and key sequences into the sprite, for example after they
     * were released.
     */
    public final void updateSprites() {
        if (bannerSprite != null) {
            for (int i = 0; i < 2; i++) {
                bannerSprite.setImage(i, ImageLoader.load(ImageLoader.BANNER));
            }
            bannerSprite.setImage(2, ImageLoader.load(ImageLoader.KEY));
        }
    }

    public final void paint(Graphics g) {
        try {
            for (int i = 0; i < bubbles.length; i++) {
                bubbles[i].paint(g);
            }
            switch (screenState) {
                case 0:
                    // The banner and timer bar are hidden in game states 12, 10, 6 and 9.
                    if (game.state != 12
                     && game.state != 10
                     && game.state != 6
                     && game.state != 9) {
                        timerBar.paint(g);
                    }
                    if (game.state != 12
                     && game.state != 10
                     && game.state != 6
                     && game.state != 9) {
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
     * Screen state 0 runs the timer-bar play. States 2 and 5 only animate the banner. The shake
     * and score effects run in every state.
     */
    public final void update(long elapsed) {
        switch (screenState) {
            case 0:
                try {
                    turnEnded = false;
                    timerBar.update(elapsed);
                    if (!busy
                     && timerBar.running) {
                        // The hit check runs only once the bar is more than three quarters full.
                        if (timerBar.capacity * 3 / 4 < timerBar.fill) {
                            bonusActive = false;
                            shaking = false;
                            blinkCount = 0;
                            boolean hit = false;
                            // Only the first unpopped bubble that collides counts on each pass,
                            // because of the break after scoring it.
                            for (int i = 0; i < slotCount; i++) {
                                if (!game.scene.bubbles[i].popped
                                 && timerBar.collides(game.scene.bubbles[i])) {
                                    hitCount++;
                                    hit = true;
                                    game.score += 5;
                                    game.updateScore(game.score);
                                    game.updateTotal(game.score);
                                    scoring = true;
                                    if (game.scene.bubbles[i].type != -1) {
                                        lastX = game.scene.bubbles[i].x;
                                        lastY = game.scene.bubbles[i].y - 40;
                                        lastType = game.scene.bubbles[i].type;
                                        switch (lastType) {
                                            case 0:
                                                if (game.coins >= 0
                                                 && game.scene.hitCount >= 1) {
                                                    game.coins -= game.coinStep;
                                                    // Un-pops the bubble at index scoreStep and returns
                                                    // that index to the pool, so it can be drawn again.
                                                    bubbles[game.scene.scoreStep].popped = false;
                                                    pool.addElement(new Integer(game.scene.scoreStep));
                                                    game.scene.bubbleCount++;
                                                }
                                                break;
                                            case 1:
                                                bonusActive = true;
                                                break;
                                            case 2:
                                                game.bonus = 12 + game.coinStep + game.coinStep + game.bonus;
                                                break;
                                        }
                                        shaking = true;
                                        shakeStartTime = System.currentTimeMillis();
                                    }
                                    if (game.scene.bubbles[i].type != 2) {
                                        game.bonus += game.coinStep;
                                    }
                                    if (game.softKeyNext != null) {
                                        game.softKeyNext.setSequence(1, true);
                                    }
                                    if (game.scene.bubbles[i].type > -1
                                     && game.scene.bubbles[i].type < 3) {
                                        if (GameCanvas2.soundEnabled) {
                                            game.sound.effects.play((byte) 4);
                                            game.sound.effects.play((byte) 4, 1);
                                        }
                                    } else {
                                        if (GameCanvas2.soundEnabled) {
                                            game.sound.effects.play((byte) 2);
                                            game.sound.effects.play((byte) 2, 1);
                                        }
                                        if (game.softKeyBack != null) {
                                            game.softKeyBack.setSequence(1, true);
                                        }
                                        if (game.softKeyMiddle != null) {
                                            game.softKeyMiddle.setSequence(1, true);
                                        }
                                        if (game.softKeyBackLit != null) {
                                            game.softKeyBackLit.setSequence(1, true);
                                        }
                                    }

                                    roundCount++;
                                    roundLabel = null;
                                    // Dropping the old label before System.gc() lets the collector
                                    // reclaim it before the new string is built.
                                    System.gc();
                                    roundLabel = "" + roundCount;
                                    if (game.state != 10) {
                                        // From the second hit in a row the multiplier doubles each
                                        // time: 100, then 200, 400 and so on, and each new value
                                        // is added to totalScore. The first hit adds scoreStep
                                        // instead.
                                        if (roundCount > 1) {
                                            multiplier *= 2;
                                            multiplierText = multiplierPrefix + multiplier;
                                            totalScore += multiplier;
                                            game.scoreLabel = null;
                                            game.scoreLabel = texts.get(17) + totalScore;
                                        } else if (roundCount == 1) {
                                            multiplier = 100;
                                            totalScore += scoreStep;
                                            game.scoreLabel = null;
                                            game.scoreLabel = texts.get(17) + totalScore;
                                            multiplierText = multiplierPrefix + multiplier;
                                        }
                                    }
                                    game.scene.bubbles[i].popped = true;
                                    game.scene.screenState = 2;
                                    game.scene.bannerSprite.setSequence(2, true);
                                    remainingShots--;
                                    break;
                                }
                            }
                            if (!hit) {
                                toggled = !toggled;
                                if (GameCanvas2.soundEnabled
                                 && toggled) {
                                    game.sound.effects.play((byte) 3);
                                    game.sound.effects.play((byte) 3, 1);
                                }
                            } else {
                                // On a hit, state 11 is set and the method returns. The shake and
                                // score effects below are skipped for this frame.
                                game.canvas.showPopup(120 + (game.scene.bonusActive ? 1 : 0), 270);
                                busy = false;
                                turnEnded = true;
                                screenState = 1;
                                game.scene.bannerSprite.reset();
                                game.startTime = System.currentTimeMillis();
                                game.state = 11;
                                return;
                            }
                            // A miss with the bar fill under 130 ends the run. The streak counters
                            // go back to their start values.
                            if (timerBar.getFill() < 130) {
                                scoring = false;
                                multiplier = 100;
                                roundCount = 0;
                                roundLabel = null;
                                System.gc();
                                roundLabel = "" + roundCount;
                                busy = false;
                                screenState = 1;
                                game.canvas.showPopup(120 + (game.scene.bonusActive ? 1 : 0), 270);
                                game.scene.screenState = 3;
                                game.scene.bannerSprite.setSequence(0, true);
                                break;
                            }
                            // Otherwise the bar is rearmed at three quarters of the screen width
                            // and the streak is reset.
                            timerBar.reset();
                            timerBar.setOrigin(timerBar.originX, timerBar.originY);
                            timerBar.setPosition(game.screenWidth * 3 / 4, game.screenHeight);
                            busy = true;
                            scoring = false;
                            multiplier = 100;
                            roundCount = 0;
                            roundLabel = null;
                            System.gc();
                            roundLabel = "" + roundCount;
                        } else if (GameCanvas2.soundEnabled) {
                        }
                    } else if (timerBar.capacity / 2 < timerBar.fill) {
                        busy = false;
                        screenState = 1;
                        game.canvas.showPopup(120 + (game.scene.bonusActive ? 1 : 0), 270);
                        game.scene.screenState = 3;
                        game.scene.bannerSprite.setSequence(0, true);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                bannerSprite.advance();
                // The result state is entered only after the key sequence has finished at least
                // one full loop.
                if (bannerSprite.getSequence() == 2
                 && bannerSprite.getLoops() > 0) {
                    game.resultPending = false;
                    game.resultShown = true;
                    game.state = 4;
                }
                break;
            case 5:
                bannerSprite.advance();
                break;
        }
        // Lifts the marker for one second from the hit. Fixed-point accumulation keeps the
        // fractional step, so slow frames and fast frames give the same speed.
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
            if (roundCount > 1) {
                // The blink toggles at most once per update while at least 150 ms have gathered.
                // The leftover time is carried in rateRemainder.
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
            // scoreTick climbs to 240, then scoring stops and the tick resets.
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
        if (bannerSprite != null) {
            bannerSprite.releaseSheet();
        }
    }
}

/*
 * Runs one level of a cup-filling game laid out for a 240 by 320 screen. enterStage builds the
 * stage's scene, cup controller, ball and looping background sprites, update advances them by
 * elapsed time and decides win, loss and the countdown, paint draws the frame for the current
 * state, and handleKeys turns presses into state changes. The integer state field drives
 * everything; setState changes it, loads or drops the art that state needs, and clears pending
 * keys. Stages 1 to 9 form three groups of three that share a background and sprites. The first
 * stage of each group shows an intro message (state 13) before the title card (state 14) and the
 * aiming phase (state 4). Images are released through releaseImages and disposeTracks before a
 * stage change, and enterStage or reloadAssets loads them again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main class for the gameplay scene, managing updates, rendering and
 * state transitions.
 */
public final class GameCanvas {

    /**
     * Intro text for stages 1, 4 and 7, taken from TextStore entries 68, 69 and 70 when enterStage
     * builds messageTrack.
     */
    private String title;
    private boolean started = false;
    /**
     * Current phase, -1 until enterStage calls setState. Values used here: 2 after handleKeys
     * launches a throw, 3 from startPour, 4 slider aiming, 6 lost or out of time, 9 ending
     * picture, 11 blinking win image, 12 stage summary, 13 intro message, 14 title card, 16 height
     * meter; 10 and 11 are handled here but never assigned within this class.
     */
    public int state = -1;

    GameScene scene;
    PlayScreen cups;
    /**
     * Vertical launch value computed when the meter is stopped in state 16: 250 minus flowY, so
     * the default flowY of 95 gives 155.
     */
    int throwHeight = 200;
    /**
     * Horizontal value from the slider, sliderX minus 120; handleKeys passes twice this to the
     * pourer's launch.
     */
    int throwOffset = 2;

    GameCanvas2 owner;
    /**
     * Stage number 1 to 9, incremented by advanceStage; set to 0 after stage 9 ends so paint and
     * update match no stage group.
     */
    int stage = 1;
    Ball ball;
    /**
     * Banner slide speed, 150/1000 in MathUtil form; update multiplies it by elapsed steps and
     * moves the banner by whole pixels only, carrying the rest in bannerAccumulator.
     */
    private int bannerSpeed = MathUtil.div(150, 1000);
    private int bannerAccumulator;
    private int bannerStep;
    /**
     * Makes the lose and time-out branches of update fire only once per stage; enterStage clears
     * it.
     */
    private boolean ended;
    /**
     * update only lets a stage count as won when more than 1500 ms have passed since this
     * timestamp; the title state and state 10 zero it.
     */
    public long clearTime;
    /**
     * Marks that play can't continue to the next stage, so state 10 goes to the high-score screen
     * instead of advanceStage.
     */
    private boolean gameFinished;
    /**
     * Width in pixels of the blue bar at the top left, drawn over a 100-pixel black track.
     */
    public int pourMeter = 0;
    /**
     * Width of the red bar at the top right; update treats 100 or more as a cleared stage, and
     * paint clamps it back to 100.
     */
    public int fillMeter = 0;
    /**
     * Per-stage value set by advanceStage: 16, 10 and 6 for the first, second and third stage of
     * each group, and 16 again by enterStage for stage 1.
     */
    public int meterStep = 16;
    private Image bgTop;
    private Image bgMiddle;
    private Image bgBottom;
    private Image hudCorner;
    private Image hudCornerPaused;
    private Image soundIcon;
    private Image soundIconOff;
    private Image levelBackdropA;
    private Image levelBackdropB;
    private Image warnImage;
    private Image winImage;
    int counter = 0;
    private TextStore strings;
    /**
     * Remainder carried between blink periods; each state that blinks divides (steps + blinkTimer)
     * by its own period and keeps the leftover here.
     */
    private long blinkTimer;
    /**
     * Visibility flag toggled once per elapsed blink period in states 4, 11 and 12, and forced off
     * in state 6.
     */
    private boolean blinkOn;
    /**
     * Counts on-to-off blinks in state 4; paint shows the warning image only while it is below 3,
     * so the warning flashes three times after startPour resets it.
     */
    private int blinkCount;

    private AnimatedSprite ladleTrack;
    private AnimatedSprite pipeTrack;
    private AnimatedSprite cupTrackA;
    private AnimatedSprite cupTrackB;

    // timer/score
    private int timeLeft = 60;
    /**
     * Cached text of timeLeft for the HUD, zero-padded below 10 by update, so 9 seconds shows as
     * "09".
     */
    private String timeText;
    /**
     * Time bonus of the last cleared stage, timeLeft times 100.
     */
    private int bonusScore;
    /**
     * Total score before the bonus was added, shown as scoreText on the title card.
     */
    private int lastScore;
    /**
     * scene.filledCount recorded when the stage was cleared.
     */
    private int lastTimeLeft;
    /**
     * Seconds used on the last cleared stage: the stage's start time minus timeLeft.
     */
    private int lastTimeBonus;

    private Image hudBar;
    /**
     * In state 12 this counts on-to-off blinks, and paint uses it to choose which summary lines to
     * show; enterStage resets it to 0.
     */
    private int cupsFilled;
    /**
     * Remainder for the 5500-unit wait in state 12 before moving to the next stage.
     */
    private long bonusTimer;
    /**
     * Horizontal jitter of the timer bar and its text, 0 or 2 pixels, applied only while 1 to 5
     * seconds remain.
     */
    private int shakeOffset = 0;
    private long shakeTimer;
    private Image stageArtA;
    private Image stageArtB;
    private Image stageArtC;
    private Image warnBanner;
    /**
     * Vertical position of the failure banner; it starts 470 pixels above the screen and slides
     * down to 0 in state 6.
     */
    private int bannerY = -470;
    private AnimatedSprite bannerTrack;
    /**
     * Chooses which of the two cup sprites stages 7 to 9 draw and advance; update flips it each
     * time the visible one finishes a loop.
     */
    private boolean showCupA = true;
    public AnimatedSprite trackOne = null;
    private AnimatedSprite leftTrack = null;
    public AnimatedSprite midTrack = null;
    public AnimatedSprite rightTrack = null;
    public AnimatedSprite sideTrack = null;
    private Image sideArt = null;
    private AnimatedSprite shelfTrackA;
    private AnimatedSprite shelfTrackB;
    private Image endingImage;
    private Image artA;
    private Image artB;
    private Image artC;
    private Image menuBackdrop;
    private Image menuLogo;

    private Image pipeImage, pipeImageTwo, flowImage, flowImageTwo;


    private String stageLabel;

    MenuWidget messageTrack;
    private Bounds stageInfo;
    private String scoreText;
    private String totalText;
    private AnimatedSprite titleTrack;
    private String comboText;
    String statusText;
    private Image bannerArt;
    private Image coinImage;
    /**
     * Speed seed for both meters: setLeftSpeed and setRightSpeed turn 130 into 130/1000 pixels per
     * step unit.
     */
    int startY = 130;
    /**
     * Left edge of the 5-pixel slider window over the pipe image at x 55; it runs between 55 and
     * the right limit computed in update.
     */
    int sliderX = 55;
    int sliderY = 177;

    /**
     * sliderDirection true means the slider is moving left. updating gates slider movement in
     * state 4, and handleKeys clears it on the press that starts the height meter.
     */
    boolean sliderDirection, updating = true;
    /**
     * Fixed-point speed of the slider, replaced by setLeftSpeed; sliderProgress holds the fraction
     * of a pixel not yet applied.
     */
    private int sliderAccumulator = MathUtil.div(startY, 1000);
    private int sliderProgress;
    /**
     * Position of the 5-pixel-tall window that sweeps down the flow image in state 16; only flowY
     * changes, while flowX stays 192.
     */
    private int flowX = 192;
    private int flowY = 95;
    /**
     * flowDirection true means the window is moving up; flowActive stops the sweep once the player
     * throws.
     */
    private boolean flowDirection;
    private boolean flowActive = true;
    /**
     * Fixed-point speed of the height meter, replaced by setRightSpeed; flowProgress holds the
     * unapplied fraction.
     */
    private int flowAccumulator = MathUtil.div(startY, 1000);
    private int flowProgress;


    /** Creates a new game canvas bound to the main display. */
    public GameCanvas(GameCanvas2 host) {
        // Only stores the host and fills the three queues; no images are loaded until enterStage.
        owner = host;
        // Each queue holds the Integers 0, 1 and 2 in order; handleKeys rebuilds them the same way
        // when play ends in state 6 or 9.
        queueA = new Vector();
        queueB = new Vector();
        queueC = new Vector();
        for (int i = 0; i < 3; i++) {
            queueA.addElement(new Integer(i));
        }
        for (int i = 0; i < 3; i++) {
            queueB.addElement(new Integer(i));
        }
        for (int i = 0; i < 3; i++) {
            queueC.addElement(new Integer(i));
        }

    }

    /**
     * The same three-element queues built in the constructor and rebuilt in handleKeys.
     */
    Vector queueA, queueB, queueC;

    // ===== Scene orchestration =====

    /**
     * Prepares the scene for the currently selected stage: loads art
     * and HUD icons, restores state machines to initial conditions,
     * and resets gameplay counters.
     */
    public final void enterStage() {
        // Load persistent HUD art
        hudCorner = ImageLoader.load(ImageLoader.HUD_CORNER);
        // HUD icons are loaded before the try block, so a failure inside the block still leaves
        // the corner and sound icons that paint draws.
        soundIcon = ImageLoader.load(ImageLoader.SOUND_ICON);
        hudCornerPaused = ImageLoader.load(ImageLoader.HUD_CORNER_PAUSED);

        soundIconOff = ImageLoader.load(ImageLoader.SOUND_ICON_OFF);
        ImageLoader.load(ImageLoader.HUD_SPARE);
        hudBar = ImageLoader.load(ImageLoader.HUD_BAR);
        // The pipe and flow images are pairs: paint draws the first of each pair in full and shows
        // the second only through a 5-pixel clip window, which makes a moving marker.
        pipeImage = ImageLoader.load(ImageLoader.PIPE);
        pipeImageTwo = ImageLoader.load(ImageLoader.PIPE_FILL);
        flowImage = ImageLoader.load(ImageLoader.FLOW);
        flowImageTwo = ImageLoader.load(ImageLoader.FLOW_FILL);
        ImageLoader.load(ImageLoader.EXTRA_OVERLAY);
        levelBackdropA = ImageLoader.load(ImageLoader.LEVEL_BACKDROP_A);
        levelBackdropB = ImageLoader.load(ImageLoader.LEVEL_BACKDROP_B);
        warnImage = ImageLoader.load(ImageLoader.WARN);
        winImage = ImageLoader.load(ImageLoader.WIN);
        sliderDirection = false;
        // Builds the title-card sprite, backdrop and cup-count label for the current stage, which
        // state 14 needs.
        loadStageArt();
        // Prepare gameplay modules
        try {
            // Puts both meters back at speed 130/1000 with the slider heading right, whatever the
            // last stage left behind.
            startY = 130;
            sliderDirection = false;

            setLeftSpeed(startY);
            setRightSpeed(startY);

            // Setup per-stage art & logic
            int stage = this.stage;

            GameCanvas self = this;
            // Must run before the switch: for stages 7 to 9 it loads sideArt, which buildSideTrack
            // reads. On a first entry the sprites are still null, so its setImage loops are
            // skipped.
            loadStageImages(stage);
            switch (stage) {
                // Stage 1: 6 cups in 3 columns with 60 seconds. Only this stage builds leftTrack.
                case 1:
                    // First track path (6 cups)
                    self.buildFirstTrack();

                    Image image;
                    // LEFT_TRACK is a strip of 6 equal cells; the last array plays cells
                    // 0,1,0,2,3,4,5,4,3,2 so the animation rocks back and forth. A 180-pixel strip
                    // would give 30-pixel cells.
                    int cellWidth = (image = ImageLoader.load(ImageLoader.LEFT_TRACK)).getWidth() / 6;
                    int cellHeight = image.getHeight();
                    SpriteSheet sheet;
                    (sheet = new SpriteSheet(1)).addFrames(image, new int[]{5000, 200, 200, 200, 200, 200, 200, 200, 200, 200},
                                                           new int[]{cellWidth, cellWidth, cellWidth, cellWidth, cellWidth,
                                                                   cellWidth, cellWidth, cellWidth, cellWidth, cellWidth,
                                                                   cellWidth, cellWidth, cellWidth, cellWidth, cellWidth,
                                                                   cellWidth, cellWidth, cellWidth, cellWidth, cellWidth,
                                                                   cellWidth, cellWidth, cellWidth},
                                                           new int[]{cellHeight, cellHeight, cellHeight, cellHeight, cellHeight,
                                                                   cellHeight, cellHeight, cellHeight, cellHeight, cellHeight,
                                                                   cellHeight, cellHeight, cellHeight, cellHeight, cellHeight,
                                                                   cellHeight, cellHeight, cellHeight, cellHeight, cellHeight,
                                                                   cellHeight, cellHeight, cellHeight}, new int[]{0, 1, 0, 2, 3, 4, 5, 4, 3, 2});
                    // disposeTracks never clears leftTrack, so stages 2 and 3 keep drawing this
                    // sprite, and loadStageImages gives it a fresh LEFT_TRACK image.
                    self.leftTrack = new AnimatedSprite(sheet, 0, 0);
                    self.leftTrack.setSequence(0, true);
                    // Every builder sets state 4 as a side effect; the setState calls further down
                    // replace it.
                    self.state = 4;

                    self.buildPipeTrack();
                    self.timeLeft = 60;
                    self.timeText = "" + self.timeLeft;
                    // The scene and the cup controller receive the same targetCount and
                    // rowLimit, and both before their init calls, so any change to a stage's
                    // size has to be made on both objects.
                    self.scene = new GameScene(self);
                    self.scene.targetCount = 6;
                    self.scene.rowLimit = 3;
                    self.scene.pourer.setPosition(123, 226);
                    self.scene.init();
                    self.cups = new PlayScreen(self);
                    self.cups.targetCount = 6;
                    self.cups.rowLimit = 3;
                    self.cups.init();
                    break;

                // Stage 2: 10 cups in 4 columns with 110 seconds, reusing the same three sprite
                // builders as stage 1.
                case 2: {
                    self.buildFirstTrack();
                    self.buildPipeTrack();
                    self.timeLeft = 110;
                    self.timeText = "" + self.timeLeft;
                    self.scene = new GameScene(self);
                    self.scene.targetCount = 10;
                    self.scene.rowLimit = 4;
                    self.scene.pourer.setPosition(123, 226);
                    self.scene.init();
                    self.cups = new PlayScreen(self);
                    self.cups.targetCount = 10;
                    self.cups.rowLimit = 4;
                    self.cups.init();
                }
                break;

                // Stage 3: 15 cups in 5 columns with 140 seconds.
                case 3: {
                    self.buildFirstTrack();
                    self.buildPipeTrack();
                    self.timeLeft = 140;
                    self.timeText = "" + self.timeLeft;
                    self.scene = new GameScene(self);
                    self.scene.targetCount = 15;
                    self.scene.rowLimit = 5;
                    self.scene.pourer.setPosition(123, 226);
                    self.scene.init();
                    self.cups = new PlayScreen(self);
                    self.cups.targetCount = 15;
                    self.cups.rowLimit = 5;
                    self.cups.init();
                }
                break;

                // Stages 4 to 6 use the ladle, middle and right sprites: 6 cups with 60 seconds
                // here, then 10 with 100 and 15 with 140.
                case 4: {
                    self.buildLadleTrack();
                    self.buildSecondTrack();
                    self.buildThirdTrack();
                    self.timeLeft = 60;
                    self.timeText = "" + self.timeLeft;
                    self.scene = new GameScene(self);
                    self.scene.targetCount = 6;
                    self.scene.rowLimit = 3;
                    self.scene.pourer.setPosition(123, 226);
                    self.scene.init();
                    self.cups = new PlayScreen(self);
                    self.cups.targetCount = 6;
                    self.cups.rowLimit = 3;
                    self.cups.init();
                }
                break;

                case 5: {
                    self.buildLadleTrack();
                    self.buildSecondTrack();
                    self.buildThirdTrack();
                    self.timeLeft = 100;
                    self.timeText = "" + self.timeLeft;
                    self.scene = new GameScene(self);
                    self.scene.targetCount = 10;
                    self.scene.rowLimit = 4;
                    self.scene.pourer.setPosition(123, 226);
                    self.scene.init();
                    self.cups = new PlayScreen(self);
                    self.cups.targetCount = 10;
                    self.cups.rowLimit = 4;
                    self.cups.init();
                }
                break;

                case 6: {
                    self.buildLadleTrack();
                    self.buildSecondTrack();
                    self.buildThirdTrack();
                    self.timeLeft = 140;
                    self.timeText = "" + self.timeLeft;
                    self.scene = new GameScene(self);
                    self.scene.targetCount = 15;
                    self.scene.rowLimit = 5;
                    self.scene.pourer.setPosition(123, 226);
                    self.scene.init();
                    self.cups = new PlayScreen(self);
                    self.cups.targetCount = 15;
                    self.cups.rowLimit = 5;
                    self.cups.init();
                }
                break;

                // Stages 7 to 9 use the side, shelf and cup sprites. The cup tracks are built
                // after cups.init, and buildSideTrack relies on sideArt from loadStageImages.
                case 7: {
                    self.buildFreezerTrack();
                    self.buildSideTrack();
                    self.buildShelfTrack();
                    self.timeLeft = 60;
                    self.timeText = "" + self.timeLeft;
                    self.scene = new GameScene(self);

                    self.scene.targetCount = 6;

                    self.scene.rowLimit = 3;

                    self.scene.pourer.setPosition(123, 226);

                    self.scene.init();

                    self.cups = new PlayScreen(self);

                    self.cups.targetCount = 6;

                    self.cups.rowLimit = 3;
                    self.cups.init();
                    self.buildCupTracks();
                }
                break;

                // Stage 8: 10 cups in 4 columns with 90 seconds.
                case 8: {
                    self.buildFreezerTrack();
                    self.buildSideTrack();
                    self.buildShelfTrack();
                    self.timeLeft = 90;
                    self.timeText = "" + self.timeLeft;
                    self.scene = new GameScene(self);

                    self.scene.targetCount = 10;

                    self.scene.rowLimit = 4;

                    self.scene.pourer.setPosition(123, 226);

                    self.scene.init();

                    self.cups = new PlayScreen(self);

                    self.cups.targetCount = 10;

                    self.cups.rowLimit = 4;
                    self.cups.init();
                    self.buildCupTracks();
                }
                break;

                // Stage 9: 15 cups in 5 columns with 140 seconds; clearing it leads to the ending
                // picture rather than another stage.
                case 9: {
                    self.buildFreezerTrack();
                    self.buildSideTrack();
                    self.buildShelfTrack();

                    self.timeLeft = 140;
                    self.timeText = "" + self.timeLeft;
                    self.scene = new GameScene(self);

                    self.scene.targetCount = 15;

                    self.scene.rowLimit = 5;

                    self.scene.pourer.setPosition(123, 226);

                    self.scene.init();

                    self.cups = new PlayScreen(self);

                    self.cups.targetCount = 15;

                    self.cups.rowLimit = 5;
                    self.cups.init();
                    self.buildCupTracks();
                }
            }

            // Stage 1 is also reached without advanceStage, from the field default, so its timer
            // and meterStep are set again here.
            if (this.stage == 1) {
                timeLeft = 60;
                timeText = "" + timeLeft;
                meterStep = 16;
            }
            // Parks the failure banner back above the screen for the next state 6.
            bannerY = -470;
            // Prepare HUD text
            strings = TextStore.getInstance();
            // Message box bounds
            stageInfo = GameLayout.bottomBox;

            started = true;

            // Restarts the state 12 summary sequence from its first lines.
            cupsFilled = 0;
            // The first stage of each group (1, 4, 7) opens with the intro message in state 13.
            switch (this.stage) {
                case 1:
                    setState(13);
                    break;
                case 4:
                    setState(13);
                    break;
                case 7:
                    setState(13);
            }
            // Other stages skip the intro: they reset the shared round counter, drop the intro
            // art, and go straight to the title card.
            if (this.stage != 1 && this.stage != 4 && this.stage != 7) {
                GameScene.roundCount = 0;
                stageArtA = null;
                stageArtB = null;
                stageArtC = null;
                System.gc();
                setState(14);
            }

            // Set initial title for stage intro and show it
            if (state == 13) {
                // Builds the message box over the intro art inside GameLayout.bottomBox;
                // stages 1 and 7 place it 2 pixels lower than stage 4 does.
                switch (this.stage) {
                    case 1:
                        title = strings.get(68);
                        messageTrack = new MenuWidget(title, (byte) 9, stageInfo.x, stageInfo.y + 2, stageInfo.width, stageInfo.height, levelBackdropA, levelBackdropB);
                        break;
                    case 4:
                        title = strings.get(69);
                        messageTrack = new MenuWidget(title, (byte) 9, stageInfo.x, stageInfo.y, stageInfo.width, stageInfo.height, levelBackdropA, levelBackdropB);
                        break;
                    case 7:
                        title = strings.get(70);
                        messageTrack = new MenuWidget(title, (byte) 9, stageInfo.x, stageInfo.y + 2, stageInfo.width, stageInfo.height, levelBackdropA, levelBackdropB);
                        break;
                }
            }
            setState(13);

            // Reset the pourer
            scene.pourer.reset();
            // Parks the pourer hidden at (123, 226) with animation 12, the same reset that
            // resetTimers and the state 4 key branch perform.
            scene.m_phase = 0;
            scene.pourer.setAnimation(12);
            scene.pourer.setPosition(123, 226);
            scene.pourer.setVisible(false);

            // A new ball is created on every stage entry; disposeTracks sets the old one to null.
            ball = new Ball(this);
            ball.setPosition(120, 100);

            // Clearing both flags lets the lose and time-out branches of update fire again for
            // this stage.
            ended = false;
            gameFinished = false;
            // A banner sprite left from an earlier time-out gets its image again after
            // releaseImages; it is null before any time-out.
            for (int index = 0; index < 2; index++) {
                if (bannerTrack != null) {
                    bannerTrack.setImage(index, ImageLoader.load(ImageLoader.BANNER_ART));
                }
            }
        } catch (Exception e) {

            // Any exception is only printed, and the method returns with whatever it had set up
            // before the failure.
            e.printStackTrace();

        }

    }

    /**
     * Reattaches freshly loaded images to sprites that already exist, group by group, and loads
     * the group's background; null sprites are skipped. enterStage and reloadAssets call it after
     * images were released.
     */
    private void loadStageImages(int stageNo) {
        for (int index = 0; index < 2; index++) {
            // The banner sprite is shared by all stages, so it is refreshed before the group
            // switch.
            if (bannerTrack != null) {
                bannerTrack.setImage(index, ImageLoader.load(ImageLoader.BANNER_ART));
            }
        }
        switch (stageNo) {
            case 1:
            case 2:
            case 3:
                bgTop = ImageLoader.load(ImageLoader.BG_TOP);
                if (pipeTrack != null) {
                    for (int index = 0; index < 1; index++) {
                        // The loops here run once or twice and call setImage with the same image
                        // for each index; any change must match the number of images each sprite's
                        // sheet takes.
                        pipeTrack.setImage(0, ImageLoader.load(ImageLoader.PIPE_TRACK));
                    }
                }
                if (leftTrack != null) {
                    for (int index = 0; index < 1; index++) {
                        leftTrack.setImage(0, ImageLoader.load(ImageLoader.LEFT_TRACK));
                    }
                }
                if (trackOne != null) {
                    for (int index = 0; index < 2; index++) {
                        trackOne.setImage(index, ImageLoader.load(ImageLoader.TRACK_ONE));
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
                bgMiddle = ImageLoader.load(ImageLoader.BG_MIDDLE);
                if (midTrack != null) {
                    for (int index = 0; index < 2; index++) {
                        midTrack.setImage(index, ImageLoader.load(ImageLoader.MID_TRACK));
                    }
                }
                if (rightTrack != null) {
                    for (int index = 0; index < 2; index++) {
                        rightTrack.setImage(index, ImageLoader.load(ImageLoader.RIGHT_TRACK));
                    }
                }
                if (ladleTrack != null) {
                    for (int index = 0; index < 1; index++) {
                        ladleTrack.setImage(index, ImageLoader.load(ImageLoader.LADLE_TRACK));
                    }
                }
                break;
            case 7:
            case 8:
            case 9:
                // sideArt has to be loaded here before buildSideTrack, which slices it into
                // shelfTrackA's cells.
                bgBottom = ImageLoader.load(ImageLoader.BG_BOTTOM);
                sideArt = ImageLoader.load(ImageLoader.SIDE_ART);
                if (sideTrack != null) {
                    for (int index = 0; index < 2; index++) {
                        sideTrack.setImage(index, ImageLoader.load(ImageLoader.SIDE_TRACK));
                    }
                }
                if (shelfTrackA != null) {
                    for (int index = 0; index < 1; index++) {
                        // shelfTrackA gets SIDE_ART because buildSideTrack built its sheet from
                        // that image.
                        shelfTrackA.setImage(0, ImageLoader.load(ImageLoader.SIDE_ART));
                    }
                }
                if (shelfTrackB != null) {
                    for (int index = 0; index < 1; index++) {
                        shelfTrackB.setImage(index, ImageLoader.load(ImageLoader.SHELF_TRACK_B));
                    }
                }
                for (int index = 0; index < 1; index++) {
                    if (cupTrackA != null) {
                        cupTrackA.setImage(index, ImageLoader.load(ImageLoader.CUP_TRACK_A));
                    }
                    if (cupTrackB != null) {
                        cupTrackB.setImage(index, ImageLoader.load(ImageLoader.CUP_TRACK_B));
                    }
                }
                break;
        }
    }

    /**
     * Builds trackOne from an 8-cell TRACK_ONE strip with two sequences: 0 alternates cells 0 and
     * 1, and 1 sweeps 1 to 7 with a 6/7 flicker before returning. Only sequence 0 is selected here
     * and in update.
     */
    private void buildFirstTrack() {
        Image image;
        // Cell width is the strip width split into 8 equal cells, so a 160-pixel strip gives
        // 20-pixel cells, all as tall as the image.
        int cellWidth = (image = ImageLoader.load(ImageLoader.TRACK_ONE)).getWidth() / 8;
        int cellHeight = image.getHeight();
        SpriteSheet sheet;
        (sheet = new SpriteSheet(1)).addFrames(image, new int[]{2000, 100},
                                               new int[]{cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth},
                                               new int[]{cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight}, new int[]{0, 1});

        sheet.addFrames(image, new int[]{90, 90, 90, 90, 90,
                                90, 90, 90, 90, 90,
                                90, 90, 90, 90, 90,
                                90, 90, 90, 90, 90,
                                90, 90, 90},
                        new int[]{cellWidth, cellWidth, cellWidth, cellWidth, cellWidth,
                                cellWidth, cellWidth, cellWidth, cellWidth, cellWidth,
                                cellWidth, cellWidth, cellWidth, cellWidth, cellWidth,
                                cellWidth, cellWidth, cellWidth, cellWidth, cellWidth,
                                cellWidth, cellWidth, cellWidth},
                        new int[]{cellHeight, cellHeight, cellHeight, cellHeight, cellHeight,
                                cellHeight, cellHeight, cellHeight, cellHeight, cellHeight,
                                cellHeight, cellHeight, cellHeight, cellHeight, cellHeight,
                                cellHeight, cellHeight, cellHeight, cellHeight, cellHeight,
                                cellHeight, cellHeight, cellHeight}, new int[]{1, 2, 3, 4, 5, 6, 7, 6, 7, 6, 7, 6, 7, 6, 5, 4, 3, 2});
        trackOne = new AnimatedSprite(sheet, 0, 0);
        trackOne.setSequence(0, true);
        state = 4;
    }

    /**
     * Builds midTrack from an 8-cell MID_TRACK strip: sequence 0 shows cell 0 only, and sequence 1
     * runs cells 1 to 6, alternates 5 and 6, then ends on 3, 7, 2.
     */
    private void buildSecondTrack() {
        Image image;
        int cellWidth = (image = ImageLoader.load(ImageLoader.MID_TRACK)).getWidth() / 8;
        int cellHeight = image.getHeight();
        SpriteSheet sheet;
        (sheet = new SpriteSheet(1)).addFrames(image, new int[]{100, 100, 100, 100, 100, 100, 100, 100},
                                               new int[]{cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth},
                                               new int[]{cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight},
                                               new int[]{0, 0, 0, 0, 0, 0, 0});

        sheet.addFrames(image, new int[]{125, 125, 125, 125, 125,
                                125, 125, 125, 125, 125,
                                125, 125, 125, 125, 125,
                                125, 125, 125},
                        new int[]{cellWidth, cellWidth, cellWidth, cellWidth, cellWidth,
                                cellWidth, cellWidth, cellWidth, cellWidth, cellWidth,
                                cellWidth, cellWidth, cellWidth, cellWidth, cellWidth,
                                cellWidth, cellWidth, cellWidth},
                        new int[]{cellHeight, cellHeight, cellHeight, cellHeight, cellHeight,
                                cellHeight, cellHeight, cellHeight, cellHeight, cellHeight,
                                cellHeight, cellHeight, cellHeight, cellHeight, cellHeight,
                                cellHeight, cellHeight, cellHeight}, new int[]{1, 2, 3, 4, 5, 6, 5, 6, 5, 6, 3, 7, 2});
        midTrack = new AnimatedSprite(sheet, 0, 0);
        midTrack.setSequence(0, true);
        state = 4;
    }

    /**
     * Builds rightTrack from a 5-cell RIGHT_TRACK strip: sequence 0 holds cell 0, and sequence 1
     * alternates 0/1, then 3/4, before settling back on cell 0.
     */
    private void buildThirdTrack() {
        Image image;
        int cellWidth = (image = ImageLoader.load(ImageLoader.RIGHT_TRACK)).getWidth() / 5;
        int cellHeight = image.getHeight();
        SpriteSheet sheet;
        (sheet = new SpriteSheet(1)).addFrames(image, new int[]{100, 100, 100, 100},
                                               new int[]{cellWidth, cellWidth, cellWidth, cellWidth},
                                               new int[]{cellHeight, cellHeight, cellHeight, cellHeight},
                                               new int[]{0, 0, 0, 0});

        sheet.addFrames(image, new int[]{275, 175, 175, 175, 175, 175, 175, 175, 175, 175, 175, 175, 175, 175},
                        new int[]{cellWidth, cellWidth, cellWidth, cellWidth, cellWidth,
                                cellWidth, cellWidth, cellWidth, cellWidth, cellWidth,
                                cellWidth, cellWidth, cellWidth, cellWidth},
                        new int[]{cellHeight, cellHeight, cellHeight, cellHeight, cellHeight,
                                cellHeight, cellHeight, cellHeight, cellHeight, cellHeight,
                                cellHeight, cellHeight, cellHeight, cellHeight}, new int[]{0, 1, 0, 1, 0, 2, 3, 4, 3, 4, 3, 4, 2, 0});
        rightTrack = new AnimatedSprite(sheet, 0, 0);
        rightTrack.setSequence(0, true);
        state = 4;
    }

    /**
     * Builds pipeTrack from a 2-cell strip played 0, 1, 0. Stages 1 to 3 draw it at (13, 49).
     */
    private void buildPipeTrack() {
        Image image;
        int cellWidth = (image = ImageLoader.load(ImageLoader.PIPE_TRACK)).getWidth() / 2;
        int cellHeight = image.getHeight();
        SpriteSheet sheet;
        (sheet = new SpriteSheet(1)).addFrames(image, new int[]{1000, 300},
                                               new int[]{cellWidth, cellWidth},
                                               new int[]{cellHeight, cellHeight},
                                               new int[]{0, 1, 0});
        pipeTrack = new AnimatedSprite(sheet, 0, 0);
        pipeTrack.setSequence(0, true);
        state = 4;
    }

    /**
     * Despite its name, this builds sideTrack from a 4-cell SIDE_TRACK strip: sequence 0 holds
     * cell 0, and sequence 1 alternates cells 2 and 3 between visits to 0 and 1.
     */
    private void buildFreezerTrack() {
        Image image;
        int cellWidth = (image = ImageLoader.load(ImageLoader.SIDE_TRACK)).getWidth() / 4;
        int cellHeight = image.getHeight();
        SpriteSheet sheet;
        (sheet = new SpriteSheet(1)).addFrames(image, new int[]{100, 100, 100},
                                               new int[]{cellWidth, cellWidth, cellWidth},
                                               new int[]{cellHeight, cellHeight, cellHeight},
                                               new int[]{0, 0, 0});
        sheet.addFrames(image, new int[]{125, 125, 125, 125, 125, 125, 125, 125, 125, 125},
                        new int[]{cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth},
                        new int[]{cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight}, new int[]{0, 1, 0, 2, 3, 2, 3, 2, 3, 0});
        sideTrack = new AnimatedSprite(sheet, 0, 0);
        sideTrack.setSequence(0, true);
        state = 4;
    }

    /**
     * Builds ladleTrack from a 12-cell LADLE_TRACK strip that plays every cell once, shows cell 4
     * twice, and ends on cell 0. update advances it without ever restarting it.
     */
    private void buildLadleTrack() {
        Image image;
        int cellWidth = (image = ImageLoader.load(ImageLoader.LADLE_TRACK)).getWidth() / 12;
        int cellHeight = image.getHeight();
        SpriteSheet sheet;
        (sheet = new SpriteSheet(1)).addFrames(image,
                                               new int[]{1000, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300},
                                               new int[]{cellWidth, cellWidth, cellWidth, cellWidth, cellWidth,
                                                       cellWidth, cellWidth, cellWidth, cellWidth, cellWidth,
                                                       cellWidth, cellWidth, cellWidth, cellWidth},
                                               new int[]{cellHeight, cellHeight, cellHeight, cellHeight, cellHeight,
                                                       cellHeight, cellHeight, cellHeight, cellHeight, cellHeight,
                                                       cellHeight, cellHeight, cellHeight, cellHeight}, new int[]{0, 1, 2, 3, 4, 5, 4, 6, 7, 8, 9, 10, 11, 0});
        ladleTrack = new AnimatedSprite(sheet, 0, 0);
        ladleTrack.setSequence(0, true);
        state = 4;
    }

    /**
     * Builds the two 8-cell cup animations for stages 7 to 9, each playing cells 0 to 7 in order.
     * update shows one at a time and switches to the other when the visible one completes a loop.
     */
    private void buildCupTracks() {
        Image image;
        int cellWidth = (image = ImageLoader.load(ImageLoader.CUP_TRACK_A)).getWidth() / 8;
        int cellHeight = image.getHeight();
        SpriteSheet sheet;
        (sheet = new SpriteSheet(1)).addFrames(image, new int[]{300, 300, 300, 300, 300, 300, 300, 9000},
                                               new int[]{cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth},
                                               new int[]{cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight},
                                               new int[]{0, 1, 2, 3, 4, 5, 6, 7});
        cupTrackA = new AnimatedSprite(sheet, 0, 0);
        cupTrackA.setSequence(0, true);
        state = 4;

        Image imageB;
        int cellWidthB = (imageB = ImageLoader.load(ImageLoader.CUP_TRACK_B)).getWidth() / 8;
        int cellHeightB = imageB.getHeight();
        SpriteSheet sheetB;
        (sheetB = new SpriteSheet(1)).addFrames(imageB, new int[]{300, 300, 300, 300, 300, 300, 300, 9000},
                                                new int[]{cellWidthB, cellWidthB, cellWidthB, cellWidthB, cellWidthB, cellWidthB, cellWidthB, cellWidthB},
                                                new int[]{cellHeightB, cellHeightB, cellHeightB, cellHeightB, cellHeightB, cellHeightB, cellHeightB, cellHeightB},
                                                new int[]{0, 1, 2, 3, 4, 5, 6, 7});
        cupTrackB = new AnimatedSprite(sheetB, 0, 0);
        cupTrackB.setSequence(0, true);
        state = 4;
    }

    /**
     * Frees the current stage's art, increments the stage, and rebuilds everything through
     * enterStage. Its callers have already run disposeTracks, which repeats the release harmlessly
     * because each step checks for null.
     */
    private void advanceStage() {
        releaseImages();
        disposeTracks();
        // Move to next stage and adjust meter limits
        stage = stage + 1;
        switch (stage) {
            case 1:
                fillMeter = 0;
                pourMeter = 0;
                meterStep = 16;
                break;
            case 2:
                fillMeter = 0;
                pourMeter = 0;
                meterStep = 10;
                break;
            case 3:
                fillMeter = 0;
                pourMeter = 0;
                meterStep = 6;
                break;
            case 4:
                fillMeter = 0;
                pourMeter = 0;
                meterStep = 16;
                break;
            case 5:
                fillMeter = 0;
                pourMeter = 0;
                meterStep = 10;
                break;
            case 6:
                fillMeter = 0;
                pourMeter = 0;
                meterStep = 6;
                break;
            case 7:
                fillMeter = 0;
                pourMeter = 0;
                meterStep = 16;
                break;
            case 8:
                fillMeter = 0;
                pourMeter = 0;
                meterStep = 10;
                break;
            case 9:
                fillMeter = 0;
                pourMeter = 0;
                meterStep = 6;
                break;
        }
        // enterStage reloads every image the two release calls above dropped.
        enterStage();
        // Restarts the one-second countdown clock so the time spent loading doesn't count against
        // the new stage.
        owner.levelScreen.startTime = System.currentTimeMillis();
    }

    /**
     * Reloads the HUD art, the cup and scene images, and the stage sprites' images after
     * releaseImages. Unlike enterStage it leaves timers, meters and state untouched.
     */
    public final void reloadAssets() {
        hudCorner = ImageLoader.load(ImageLoader.HUD_CORNER);
        soundIcon = ImageLoader.load(ImageLoader.SOUND_ICON);
        ImageLoader.load(ImageLoader.HUD_SPARE);
        hudBar = ImageLoader.load(ImageLoader.HUD_BAR);
        hudCornerPaused = ImageLoader.load(ImageLoader.HUD_CORNER_PAUSED);
        soundIconOff = ImageLoader.load(ImageLoader.SOUND_ICON_OFF);
        cups.loadAssets();
        scene.updateSprites();
        loadStageImages(stage);
    }

    // ===== Rendering =====

    /**
     * Renders the current frame: stage background, HUD, playfield,
     * messages and meters based on the active state and stage.
     */
    public final void paint(Graphics graphics) {
        // Background for each stage family
        switch (stage) {
            // Stages 1 to 3 draw the top background and its three sprites; every sprite must exist
            // for the current group, or paint fails on null.
            case 1:
            case 2:
            case 3:
                graphics.drawImage(bgTop, 0, 0, 0);
                leftTrack.draw(graphics, 202, 27);
                trackOne.draw(graphics, 135, 28);
                pipeTrack.draw(graphics, 13, 49);
                break;


            case 4:
            case 5:
            case 6:
                graphics.drawImage(bgMiddle, 0, 0, 0);
                ladleTrack.draw(graphics, 0, 2);

                midTrack.draw(graphics, 11, 30);
                rightTrack.draw(graphics, 195, 31);
                break;

            case 7:
            case 8:
            case 9:
                graphics.drawImage(bgBottom, 0, 0, 0);
                sideTrack.draw(graphics, 162, 33);
                shelfTrackA.draw(graphics, 33, 44);
                shelfTrackB.draw(graphics, 148, 45);
                // Only the cup animation currently selected by showCupA is drawn, each at its own
                // position.
                if (showCupA) {
                    cupTrackA.draw(graphics, 0, 126);
                } else {
                    cupTrackB.draw(graphics, 188, 123);
                }
                break;
        }

        // HUD chrome: corner pause icon and timer bar
        if (state != 6 && state != 9)
            if (!GameCanvas2.rightHeld) {
                // The corner icon sits 2 pixels from the right edge of a 240 by 320 layout. The
                // paused variant is placed using hudCorner's size, so the two images are expected
                // to match.
                graphics.drawImage(hudCorner, 240 - hudCorner.getWidth() - 2, 320 - hudCorner.getHeight(), 0);
            } else {
                graphics.drawImage(hudCornerPaused, 240 - hudCorner.getWidth() - 2, 320 - hudCorner.getHeight(), 0);
            }
        // The timer bar moves with shakeOffset, and the digits are centred on a point 16 pixels
        // into the bar: for text 14 pixels wide at no shake, x = 13 + 16 - 7 = 22.
        if (state != 10 && state != 6 && state != 9) {
            graphics.drawImage(hudBar, 13 + shakeOffset, 215, 0);

            if (timeLeft >= 0) {
                TextPainter.drawString(graphics, timeText, (13 + shakeOffset) + 16 - TextPainter.stringWidth(timeText, (byte) 5) / 2, 247, 5);
            }
        }

        // Per-state overlays
        switch (state) {
            // States -1 and 3 draw the scene under the cups; state 2 reverses that order, so the
            // cups lie below the scene.
            case -1:
                scene.paint(graphics);

                cups.paint(graphics);
                break;

            case 2:
                try {
                    cups.paint(graphics);
                    scene.paint(graphics);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                break;
            case 3:
                scene.paint(graphics);
                cups.paint(graphics);
                break;
            // The aiming phase adds the slider and, for the first three blinks after startPour,
            // the warning image centred horizontally at y 110.
            case 4:
                scene.paint(graphics);
                cups.paint(graphics);
                drawSlider(graphics);
                if (blinkOn && blinkCount < 3) {
                    graphics.drawImage(warnImage, (240 - warnImage.getWidth()) / 2, 110, 0);
                }
                break;
            case 9:
                if (endingImage != null) {
                    graphics.drawImage(endingImage, 0, 0, 0);
                }
                break;
            // While cups.m_phase is not 2, the ball and the blinking win image are drawn over the
            // playfield.
            case 11:
                scene.paint(graphics);
                cups.paint(graphics);
                if (cups.m_phase != 2) {
                    ball.draw(graphics);
                    if (blinkOn) {
                        graphics.drawImage(winImage, (240 - winImage.getWidth()) / 2, 110, 0);
                    }
                }
                break;
            case 12:
                scene.paint(graphics);

                cups.paint(graphics);
                // The summary reveals its lines as cupsFilled grows: below 2 the pre-bonus score,
                // at 3 and 4 the bonus as timeLeft times 100, and above 5 the new total. At
                // exactly 2 and 5 none of these lines are drawn, and each line is shown only while
                // blinkOn is set.
                if (blinkOn && cupsFilled < 2) {
                    TextPainter.drawString(graphics, strings.get(33), (240 - TextPainter.stringWidth(strings.get(33), (byte) 7)) / 2, (320 - TextPainter.fontHeight(7)) - 105, 7);

                    TextPainter.drawString(graphics, scoreText, (240 - TextPainter.stringWidth(scoreText, (byte) 7)) / 2, (320 - TextPainter.fontHeight(7)) - 85, 7);
                }

                if (blinkOn && cupsFilled > 2 && cupsFilled < 5) {
                    TextPainter.drawString(graphics, scene.multiplierPrefix + strings.get(34), (240 - TextPainter.stringWidth(scene.multiplierPrefix + strings.get(34), (byte) 7)) / 2, (320 - TextPainter.fontHeight(7)) - 105, 7);

                    // Shows the multiplication behind the bonus, so 25 seconds left reads "(25x
                    // 100)" above the product 2500.
                    comboText = "(" + timeLeft + "x 100)";
                    TextPainter.drawString(graphics, comboText, (240 - TextPainter.stringWidth(comboText, (byte) 7)) / 2, (320 - TextPainter.fontHeight(7)) - 85, 7);

                    TextPainter.drawString(graphics, "" + timeLeft * 100, (240 - TextPainter.stringWidth("" + timeLeft * 100, (byte) 7)) / 2, (320 - TextPainter.fontHeight(7)) - 65, 7);
                }

                if (blinkOn && cupsFilled > 5) {
                    TextPainter.drawString(graphics, strings.get(35), (240 - TextPainter.stringWidth(strings.get(35), (byte) 7)) / 2, (320 - TextPainter.fontHeight(7)) - 105, 7);
                    TextPainter.drawString(graphics, totalText, (240 - TextPainter.stringWidth(totalText, (byte) 7)) / 2, (320 - TextPainter.fontHeight(7)) - 85, 7);
                }
                break;

            case 6:
                scene.paint(graphics);
                cups.paint(graphics);
                // The failure banner is drawn only once it has slid to within 20 pixels of the
                // top, offset 10 pixels up. The animated banner appears only for a time-out, the
                // coin image only when lives ran out.
                if (bannerY <= 20) {
                    graphics.drawImage(warnBanner, 0, bannerY - 10, 0);
                }

                if ((timeLeft == 0) && (bannerY >= -4)) {
                    bannerTrack.draw(graphics, 40, 0);
                }
                if (cups.remaining <= 0) {
                    graphics.drawImage(coinImage, 0, 0, 0);
                }
                // The sound icon in the lower-left corner swaps to its off image while
                // GameCanvas2.leftHeld is set.
                if (!GameCanvas2.leftHeld) {
                    graphics.drawImage(soundIcon, 2, (320 - soundIcon.getHeight()) - 2, 0);
                } else {
                    graphics.drawImage(soundIconOff, 2, (320 - soundIcon.getHeight()) - 2, 0);
                }
                break;

            // The intro shows each group's art with the message box on top; stageArtA, B or C is
            // loaded by setState(13) for stages 1, 4 and 7.
            case 13:
                switch (stage) {
                    case 1:
                        graphics.drawImage(stageArtA, 0, 0, 0);
                        messageTrack.paint(graphics);
                        break;
                    case 4:
                        graphics.drawImage(stageArtB, 0, 0, 0);
                        messageTrack.paint(graphics);

                        break;
                    case 7:
                        graphics.drawImage(stageArtC, 0, 0, 0);
                        messageTrack.paint(graphics);

                        break;

                }
                graphics.drawImage(soundIcon, 2, (320 - soundIcon.getHeight()) - 2, 0);
                break;
            // The title card: group backdrop, animated title sprite, logo, and the cup-count label
            // from loadStageArt.
            case 14:
                graphics.drawImage(menuBackdrop, 0, 0, 0);


                titleTrack.draw(graphics, 38, 50);
                graphics.drawImage(menuLogo, 4, 132, 0);

                TextPainter.drawString(graphics, stageLabel, 44, 154, 8);

                break;

            // The height meter: the flow image in full, then flowImageTwo through a clip that is
            // only 5 pixels tall at flowY, so a band of the second image marks the meter's level.
            // The previous clip is restored before the slider is drawn.
            case 16:
                scene.paint(graphics);
                cups.paint(graphics);
                int originClipX = graphics.getClipX();
                int originClipY = graphics.getClipY();
                int originClipW = graphics.getClipWidth();
                int originClipH = graphics.getClipHeight();
                graphics.drawImage(flowImage, 192, 95, 0);
                graphics.setClip(Math.abs(flowX), flowY, flowImage.getWidth(), 5);
                graphics.drawImage(flowImageTwo, 192, 95, 0);
                graphics.setClip(originClipX, originClipY, originClipW, originClipH);
                drawSlider(graphics);
                break;

        }

        // Top-left meters and status text
        if (state != 9 && state != 6 && state != 10 && state != 13 && state != 14) {
            graphics.setColor(0);
            graphics.fillRect(5, 5, 100, 5);

            graphics.setColor(255);
            // Colour 255 is pure blue in the 0xRRGGBB form used by setColor, so the blue bar is
            // pourMeter pixels long.
            graphics.fillRect(5, 5, pourMeter, 5);

            graphics.setColor(0xFF0000);

            // In state 11 the red outline blinks around the left meter, unless cups.m_phase is 2.
            if (state == 11 && blinkOn) {
                if (cups.m_phase != 2) {
                    graphics.drawRect(5, 5, 100, 5);
                }
            }
            // Clamping here also changes the field, so fillMeter never stays above 100 after a
            // frame is drawn.
            if (fillMeter >= 100) {
                fillMeter = 100;
            }

            graphics.setColor(0);
            graphics.fillRect(135, 5, 100, 5);

            graphics.setColor(0xFF0000);
            graphics.fillRect(135, 5, fillMeter, 5);

            graphics.setColor(0x6E75FF);
            if (state == 4 && blinkOn) {
                graphics.drawRect(135, 5, 100, 5);
            }
            TextPainter.drawString(graphics, statusText, 70, 10, 4);

            if (state != 6 && state != 9 && state != 10 && state != 12) {
                // The combo caption needs a message to be showing and more than one round counted.
                // Its three parts are drawn at fixed offsets from centre, and string 55 moves 5
                // pixels further left once roundCount exceeds 9.
                if (scene.scoring && GameScene.roundCount > 1) {

                    if (scene.blink) {
                        if (scene.blinkCount < 4) {
                            TextPainter.drawString(graphics, strings.get(37), ((240 - TextPainter.stringWidth(strings.get(37), (byte) 4)) / 2) + 15, (320 - TextPainter.fontHeight(4)) - 85, 4);
                            if (GameScene.roundCount > 9) {
                                TextPainter.drawString(graphics, strings.get(55), ((240 - TextPainter.stringWidth(strings.get(55), (byte) 4)) / 2) - 40, (320 - TextPainter.fontHeight(4)) - 85, 4);
                            } else {
                                TextPainter.drawString(graphics, strings.get(55), ((240 - TextPainter.stringWidth(strings.get(55), (byte) 4)) / 2) - 35, (320 - TextPainter.fontHeight(4)) - 85, 4);
                            }
                            TextPainter.drawString(graphics, GameScene.roundLabel, ((240 - TextPainter.stringWidth(GameScene.roundLabel, (byte) 4)) / 2) - 25, (320 - TextPainter.fontHeight(4)) - 85, 4);
                        }
                    }
                    TextPainter.drawString(graphics, scene.multiplierText, scene.scoreTick, scene.bonusY, 4);
                }
                if (scene.scoring) {
                    TextPainter.drawString(graphics, scene.multiplierText, scene.scoreTick, scene.bonusY, 4);
                }
            }
        }
    }

    // ===== Updating =====

    /**
     * Advances stage animations, handles the countdown and end conditions,
     * and triggers transitions between stages, failures and the
     * high-score screen.
     */
    public final void update(long steps) {
        // Background sprites are advanced only in active states; the failure, ending, summary and
        // state 10 screens freeze them.
        if (state != 6 && state != 9 && state != 10 && state != 12)
            switch (stage) {
                case 1:
                case 2:
                case 3:
                    try {
                        pipeTrack.advance();
                        leftTrack.advance();
                        // When a sprite completes a loop it is restarted on sequence 0, which
                        // keeps the backgrounds cycling.
                        if (leftTrack.getLoops() > 0) {
                            leftTrack.setSequence(0, true);
                        }
                        trackOne.advance();
                        if (trackOne.getLoops() > 0)
                            trackOne.setSequence(0, true);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    break;

                case 4:
                case 5:
                case 6:
                    if (ladleTrack != null) {
                        ladleTrack.advance();
                    }
                    if (midTrack != null) {
                        midTrack.advance();
                        if (midTrack.getLoops() > 0) {
                            midTrack.setSequence(0, true);
                        }
                    }
                    if (rightTrack != null) {
                        rightTrack.advance();
                        if (rightTrack.getLoops() > 0) {
                            rightTrack.setSequence(0, true);
                        }
                    }
                    break;
                case 7:
                case 8:
                case 9:
                    shelfTrackA.advance();
                    shelfTrackB.advance();
                    if (sideTrack != null) {
                        sideTrack.advance();
                        if (sideTrack.getLoops() > 0) {
                            sideTrack.setSequence(0, true);
                        }
                    }
                    // Only the visible cup sprite advances. When it finishes its loop the other
                    // one takes over, so the two animations alternate between their two positions.
                    if (showCupA) {
                        cupTrackA.advance();

                        if (cupTrackA.getLoops() > 0) {
                            showCupA = !showCupA;
                            cupTrackA.setSequence(0, true);
                        }
                    } else {
                        cupTrackB.advance();
                        if (cupTrackB.getLoops() > 0) {
                            showCupA = !showCupA;
                            cupTrackB.setSequence(0, true);
                        }
                    }
                    break;
            }

        // Stage-state specific updates
        switch (state) {
            // Slider motion: elapsed steps times speed are added to sliderProgress, and only its
            // whole part moves the slider, while the fraction stays behind. If MathUtil keeps
            // fractions, speed 0.13 with 16 steps gives 2.08, so the slider moves 2 pixels and
            // 0.08 carries over.
            case 4:
                updating = true;

                if (updating) {
                    sliderProgress = sliderProgress + MathUtil.mul(sliderAccumulator, MathUtil.toFixed((int) steps));
                    int step;
                    if ((step = MathUtil.toInt(sliderProgress)) > 0) {
                        // Moving left: the slider steps toward 55, clamps there, reverses, and
                        // drops any leftover fraction.
                        if ((sliderX <= 55 + pipeImageTwo.getWidth()) && (sliderX > 55) && sliderDirection) {
                            sliderProgress = MathUtil.sub(sliderProgress, MathUtil.toFixed(step));
                            sliderX -= step;

                            if (sliderX <= 55) {
                                sliderX = 55;
                                sliderDirection = !sliderDirection;
                                sliderProgress = 0;
                            }
                        } else if ((sliderX >= 55) && (sliderX < 55 + pipeImageTwo.getWidth()) && !sliderDirection) {
                            sliderProgress = MathUtil.sub(sliderProgress, MathUtil.toFixed(step));
                            sliderX += step;

                            if (sliderX >= 55 + pipeImage.getWidth() - 12) {
                                sliderX = 55 + pipeImage.getWidth() - 12;
                                sliderDirection = !sliderDirection;
                                sliderProgress = 0;
                            }
                        }
                    }
                }

                // Blink timing with a 250-unit period. With 200 units carried and 80 new steps,
                // 280 / 250 = 1 period elapses and 30 stays in blinkTimer. The flag flips once per
                // call however many periods passed.
                long flashCycles = (steps + blinkTimer) / 250L;
                blinkTimer += steps - flashCycles * 250L;
                if (flashCycles > 0) {
                    if (blinkOn) {
                        blinkOn = false;
                        blinkCount++;
                    } else {
                        blinkOn = true;
                    }
                }
                // The ball keeps moving while the player aims.
                ball.update(steps);
                break;
            // Failure screen: the pour animation stops and the banner slides down with the same
            // whole-pixel carry as the slider. If 150/1000 works out to 0.15, the 470-pixel slide
            // takes about 3133 step units.
            case 6:
                blinkOn = false;
                scene.bannerSprite.reset();
                bannerAccumulator = bannerAccumulator + MathUtil.mul(bannerSpeed, MathUtil.toFixed((int) steps));
                bannerStep = MathUtil.toInt(bannerAccumulator);

                if (bannerStep > 0) {
                    if ((bannerY < 0)) {
                        bannerY += bannerStep;
                    }
                    bannerAccumulator = MathUtil.sub(bannerAccumulator, MathUtil.toFixed(bannerStep));
                }
                // Once the banner is in place after a time-out, the banner animation plays
                // sequence 0 once, then switches to sequence 1, which holds its last cell.
                if (bannerY >= 0) {
                    if ((timeLeft == 0)) {
                        bannerTrack.advance();
                        if (bannerTrack.getLoops() > 0) {
                            bannerTrack.setSequence(1, true);
                        }
                    }
                }
                break;

            case 9: {
                // The ending picture stays up for 5000 step units. Then the level's resources are
                // freed, a HighScoreScreen replaces the level screen, and the host state becomes
                // 3.
                long ticks = (steps + blinkTimer) / 5000L;
                blinkTimer += steps - ticks * 5000L;

                if (ticks > 0L) {
                    disposeTracks();
                    owner.levelScreen.releaseResources();
                    owner.levelScreen = null;
                    owner.levelScreen = new HighScoreScreen(owner);
                    owner.levelScreen.init();
                    owner.levelScreen.loadScores();
                    // highScores[4] decides the screen: a total above it selects screen 10, any
                    // other total selects 11.
                    if (owner.levelScreen.highScores[4] < GameScene.totalScore) {
                        owner.levelScreen.setScreen(10);
                    } else {
                        owner.levelScreen.setScreen(11);
                    }
                    releaseImages();
                    GameCanvas2.state = 3;
                    blinkTimer = 0L;
                }
            }
            break;

            case 11: {
                // Win display: blinkOn flips every 150 step units while the ball goes on moving.
                long blinkCycles = (steps + blinkTimer) / 150L;
                blinkTimer += steps - blinkCycles * 150L;
                if (blinkCycles > 0) {
                    if (blinkOn) {
                        blinkOn = false;

                    } else {
                        blinkOn = true;
                    }
                }
                ball.update(steps);
            }
            break;

            case 12:
                // Summary pacing: every 350 units blinkOn flips, and each on-to-off flip
                // increments cupsFilled, which paint uses to reveal the next lines.
                long transitionTicks = (steps + blinkTimer) / 350L;
                blinkTimer += steps - transitionTicks * 350L;

                if (transitionTicks > 0L) {
                    if (blinkOn) {
                        blinkOn = false;
                        cupsFilled++;
                    } else {
                        blinkOn = true;
                    }
                }
                // After 5500 units in the summary, play moves on. Stage 9 goes to the ending
                // picture, with stage set to 0 and gameFinished set; any other stage advances.
                long advanceTicks = (steps + bonusTimer) / 5500L;
                bonusTimer += steps - advanceTicks * 5500L;
                if (advanceTicks > 0L) {
                    if (stage == 9) {
                        gameFinished = true;
                        stage = 0;
                        endingImage = ImageLoader.load(ImageLoader.ENDING);
                        setState(9);
                    } else {
                        disposeTracks();
                        advanceStage();
                        // Matches enterStage: stages that aren't a group's first go straight to
                        // the title card with the round counter reset.
                        if (this.stage != 1 && this.stage != 4 && this.stage != 7) {
                            GameScene.roundCount = 0;
                            stageArtA = null;
                            stageArtB = null;
                            stageArtC = null;
                            setState(14);
                        }
                    }
                }
                break;

            case 13:
                // The intro message box animates only for the three stages that have one.
                if (stage == 1 || stage == 4 || stage == 7) {
                    if (state == 13) {
                        messageTrack.update(steps);
                    }
                }
                break;

            case 14:
                titleTrack.advance();
                // During the title card the meters and clearTime are zeroed each frame, except for
                // stage 1 or after the game has finished.
                if (!gameFinished && stage != 1) {
                    pourMeter = 0;
                    fillMeter = 0;
                    clearTime = 0L;
                }
                // When the title animation completes a loop, both meter speeds and the slider
                // direction are reset, and aiming starts in state 4.
                if (titleTrack.getLoops() > 0) {
                    sliderDirection = false;
                    updating = true;
                    startY = 130;
                    setLeftSpeed(startY);
                    setRightSpeed(startY);
                    setState(4);
                }
                break;

            // Height meter: the same whole-pixel carry as the slider, sweeping flowY between 95
            // and 95 plus the height of flowImageTwo and reversing at each end.
            case 16:
                if (flowActive) {
                    flowProgress = flowProgress + MathUtil.mul(flowAccumulator, MathUtil.toFixed((int) steps));
                    int step = MathUtil.toInt(flowProgress);
                    if (step > 0) {
                        if ((flowY <= 95 + flowImageTwo.getHeight()) && (flowY > 95) && flowDirection) {
                            flowProgress = MathUtil.sub(flowProgress, MathUtil.toFixed(step));
                            flowY -= step;
                            if (flowY <= 95) {
                                flowY = 95;
                                flowDirection = !flowDirection;
                                flowProgress = 0;
                            }
                        } else if ((flowY >= 95) && (flowY < 95 + flowImageTwo.getHeight()) && !flowDirection) {
                            flowProgress = MathUtil.sub(flowProgress, MathUtil.toFixed(step));
                            flowY += step;
                            if (flowY >= 95 + flowImageTwo.getHeight()) {
                                flowY = 95 + flowImageTwo.getHeight();
                                flowDirection = !flowDirection;
                                flowProgress = 0;
                            }
                        }
                    }
                }
                break;
        }
        // The scene and cups run in every state except 6, 7, 9, 10 and 12, so they also advance
        // during the intro and the title card.
        if (state != 7 && state != 9 && state != 6 && state != 10 && state != 12) {
            scene.update(steps);
            cups.update(steps);
        }

        // Win/lose evaluation
        if ((stage <= 9 && scene.bubbleCount <= 0) || fillMeter >= 100) {
            if (state != 10 && state != 12 && state != 9 && state != 6 && state != 14) {
                if (System.currentTimeMillis() - clearTime > 1500L) {
                    scoreText = null;
                    scoreText = Integer.toString(GameScene.totalScore);
                    // Work out the time bonus and add it to the total score
                    if (state != 10) {
                        // Every stage scores the same way, with its own start time: the bonus is
                        // timeLeft times 100. On stage 2, finishing with 25 of 110 seconds left
                        // records 85 seconds used, a bonus of 2500, the old total in scoreText and
                        // the new total in totalText.
                        switch (stage) {
                            case 1:
                                lastTimeBonus = 60 - timeLeft;
                                lastTimeLeft = scene.filledCount;
                                bonusScore = 0;
                                bonusScore = timeLeft * 100;
                                lastScore = GameScene.totalScore;
                                scoreText = null;
                                scoreText = Integer.toString(GameScene.totalScore);
                                GameScene.totalScore = bonusScore + GameScene.totalScore;
                                totalText = null;
                                totalText = Integer.toString(GameScene.totalScore);
                                break;
                            case 2:
                                lastTimeBonus = 110 - timeLeft;
                                lastTimeLeft = scene.filledCount;
                                bonusScore = 0;
                                bonusScore = timeLeft * 100;
                                lastScore = GameScene.totalScore;
                                scoreText = null;
                                scoreText = Integer.toString(GameScene.totalScore);
                                GameScene.totalScore = bonusScore + GameScene.totalScore;
                                totalText = null;
                                totalText = Integer.toString(GameScene.totalScore);
                                break;
                            case 3:
                                lastTimeBonus = 140 - timeLeft;
                                lastTimeLeft = scene.filledCount;
                                bonusScore = 0;
                                bonusScore = timeLeft * 100;
                                lastScore = GameScene.totalScore;
                                scoreText = null;
                                scoreText = Integer.toString(GameScene.totalScore);
                                GameScene.totalScore = bonusScore + GameScene.totalScore;
                                totalText = null;
                                totalText = Integer.toString(GameScene.totalScore);
                                break;
                            case 4:
                                lastTimeBonus = 60 - timeLeft;
                                lastTimeLeft = scene.filledCount;
                                bonusScore = 0;
                                bonusScore = timeLeft * 100;
                                lastScore = GameScene.totalScore;
                                scoreText = null;
                                scoreText = Integer.toString(GameScene.totalScore);
                                GameScene.totalScore = bonusScore + GameScene.totalScore;
                                totalText = null;
                                totalText = Integer.toString(GameScene.totalScore);
                                break;
                            case 5:
                                lastTimeBonus = 100 - timeLeft;
                                lastTimeLeft = scene.filledCount;
                                bonusScore = 0;
                                bonusScore = timeLeft * 100;
                                lastScore = GameScene.totalScore;
                                scoreText = null;
                                scoreText = Integer.toString(GameScene.totalScore);
                                GameScene.totalScore = bonusScore + GameScene.totalScore;
                                totalText = null;
                                totalText = Integer.toString(GameScene.totalScore);
                                break;
                            case 6:
                                lastTimeBonus = 140 - timeLeft;
                                lastTimeLeft = scene.filledCount;
                                bonusScore = 0;
                                bonusScore = timeLeft * 100;
                                lastScore = GameScene.totalScore;
                                scoreText = null;
                                scoreText = Integer.toString(GameScene.totalScore);
                                GameScene.totalScore = bonusScore + GameScene.totalScore;
                                totalText = null;
                                totalText = Integer.toString(GameScene.totalScore);
                                break;
                            case 7:
                                lastTimeBonus = 60 - timeLeft;
                                lastTimeLeft = scene.filledCount;
                                bonusScore = 0;
                                bonusScore = timeLeft * 100;
                                lastScore = GameScene.totalScore;
                                scoreText = null;
                                scoreText = Integer.toString(GameScene.totalScore);
                                GameScene.totalScore = bonusScore + GameScene.totalScore;
                                totalText = null;
                                totalText = Integer.toString(GameScene.totalScore);
                                break;
                            case 8:
                                lastTimeBonus = 90 - timeLeft;
                                lastTimeLeft = scene.filledCount;
                                bonusScore = 0;
                                bonusScore = timeLeft * 100;
                                lastScore = GameScene.totalScore;
                                scoreText = null;
                                scoreText = Integer.toString(GameScene.totalScore);
                                GameScene.totalScore = bonusScore + GameScene.totalScore;
                                totalText = null;
                                totalText = Integer.toString(GameScene.totalScore);
                                break;
                            case 9:
                                lastTimeBonus = 140 - timeLeft;
                                lastTimeLeft = scene.filledCount;
                                bonusScore = 0;
                                bonusScore = timeLeft * 100;
                                lastScore = GameScene.totalScore;
                                scoreText = null;
                                scoreText = Integer.toString(GameScene.totalScore);
                                GameScene.totalScore = bonusScore + GameScene.totalScore;
                                totalText = null;
                                totalText = Integer.toString(GameScene.totalScore);
                                break;
                        }
                    }
                    // Go to stage-complete summary (score popups, time bonus)
                    setState(12);
                }
            }
        } else if (cups.remaining <= 0) {
            if (!ended) {
                fillMeter = 0;
                pourMeter = 0;
                ended = true;
                gameFinished = true;
                owner.audio.stop();
                setState(6);
            }
        }

        // Countdown and low-time shake/vibration
        if (state != 13 && state != 14 && timeLeft >= 0 && state != 6 && state != 9 && state != 10 && state != 12 && scene.bubbleCount != 0 && System.currentTimeMillis() - owner.levelScreen.startTime > 1000L) {
            timeLeft--;
            if (timeLeft < 10) {
                timeText = "0" + timeLeft;
            } else {
                timeText = "" + timeLeft;
            }
            owner.levelScreen.startTime = System.currentTimeMillis();
        }
        // In the last five seconds the timer bar shakes. shakeOffset is 2 on calls that don't
        // cross a 100-unit boundary and 0 on calls that do. Vibration runs only while 3 to 5
        // seconds remain and vibrateOn is set.
        if (timeLeft <= 5 && timeLeft > 0) {
            long applyCycles = (steps + shakeTimer) / 100L;
            shakeTimer += steps - applyCycles * 100L;
            if (applyCycles == 0L)
                shakeOffset = 2;
            else
                shakeOffset = 0;
            if (timeLeft >= 3 && state != 6 && state != 9 && state != 10 && state != 12) {
                if (GameCanvas2.vibrateOn)
                    GameUtil.vibrate();
            }
        } else if (timeLeft == 0) {
            if (!ended) {
                pourMeter = 0;
                fillMeter = 0;
                ended = true;
                gameFinished = true;
                owner.audio.stop();
                owner.audio.play();
                setState(6);
            }
        }
    }

    // ===== Resource disposal =====

    /** Releases shared UI graphics and controller-owned assets. */
    public final void releaseImages() {
        // Drops the HUD images, releases every sprite sheet that exists, and calls
        // ImageLoader.clear last. Sprites stay allocated, so loadStageImages or reloadAssets can
        // attach images to them again.
        hudCorner = null;
        hudCornerPaused = null;
        hudBar = null;
        soundIconOff = null;
        // The cup controller's four images are set to null directly, besides releasing its
        // sprite's sheet.
        if (cups != null) {
            cups.background = null;
            cups.iconTwo = null;
            cups.iconOne = null;
            cups.iconThree = null;
            cups.aux.releaseSheet();
        }
        if (scene != null) {
            scene.releaseSprite();
        }
        if (ladleTrack != null) {
            ladleTrack.releaseSheet();
        }

        if (trackOne != null) {
            trackOne.releaseSheet();
        }
        if (leftTrack != null) {
            leftTrack.releaseSheet();
        }
        if (midTrack != null) {
            midTrack.releaseSheet();
        }
        if (sideTrack != null) {
            sideTrack.releaseSheet();
        }
        if (rightTrack != null) {
            rightTrack.releaseSheet();
        }
        if (pipeTrack != null) {
            pipeTrack.releaseSheet();
        }
        if (shelfTrackA != null) {
            shelfTrackA.releaseSheet();
        }
        if (shelfTrackB != null) {
            shelfTrackB.releaseSheet();
        }
        if (cupTrackA != null) {
            cupTrackA.releaseSheet();
        }
        if (cupTrackB != null) {
            cupTrackB.releaseSheet();
        }
        artA = null;
        stageArtA = null;
        stageArtB = null;
        stageArtC = null;
        sideArt = null;

        ImageLoader.clear();
    }

    /** Releases the stage's sprites and clears the timer text and ball. */
    public final void disposeTracks() {

        // Runs releaseImages first, then disposes and nulls the per-group sprites. leftTrack,
        // pipeTrack, the two shelf sprites, the banner and the title sprite are left in place and
        // are reused or rebuilt later.
        releaseImages();
        if (ladleTrack != null) {
            ladleTrack.dispose();
            ladleTrack = null;
        }
        if (cupTrackA != null) {
            cupTrackA.dispose();
            cupTrackA = null;
        }
        if (cupTrackB != null) {
            cupTrackB.dispose();
            cupTrackB = null;
        }
        if (trackOne != null) {
            trackOne.dispose();
            trackOne = null;
        }
        if (midTrack != null) {
            midTrack.dispose();
            midTrack = null;
        }
        if (rightTrack != null) {
            rightTrack.dispose();
            rightTrack = null;
        }
        if (sideTrack != null) {
            sideTrack.dispose();
            sideTrack = null;
        }

        sideArt = null;
        timeText = null;
        // The ball is set to null so enterStage creates a new one.
        if (ball != null) {
            System.gc();
            ball = null;
        }
    }

    // ===== Pour flow =====

    /** Resets the scene's pourer to its starting position. */
    public final void resetTimers() {
        // Animation 12, hidden, at (123, 226): the same parked pourer that enterStage and the
        // state 4 key branch set up.
        scene.pourer.reset();
        scene.pourer.setAnimation(12);
        scene.pourer.setPosition(123, 226);
        scene.pourer.setVisible(false);
    }

    public final void startPour() {
        // Starts a pour by the cup controller's pourer: the warning blink restarts, the state
        // becomes 3, and the controller's direction decides whether this pour is a bonus round
        // with a random x.
        blinkCount = 0;

        state = 3;

        cups.busy = false;
        cups.pourer.reset();
        PlayScreen pourCup = cups;
        boolean bonusRound = false;
        PlayScreen cup = cups;
        PlayScreen checkCup = cups;
        // Stages 1 to 6 turn into a bonus round whenever the previous call left direction at 1.
        // Stages 7 to 9 never do.
        if (checkCup.game.stage != 1 && checkCup.game.stage != 2
                && checkCup.game.stage != 3) {
            if (checkCup.game.stage == 5
                    || checkCup.game.stage == 4
                    || checkCup.game.stage == 6) {
                if (checkCup.direction == 1) {
                    bonusRound = true;
                }
            }
        } else if (checkCup.direction == 1) {
            bonusRound = true;
        }
        if (bonusRound) {
            cup.input_holding = true;
            // The bonus position is 190 plus a random value below 60, which gives 190 to 249 when
            // the absolute value is non-negative.
            cup.bonusX = (Math.abs((cup.random.nextInt())) % 60) + 190;
            cup.direction = 0;
        } else {

            cup.input_holding = false;

            // Stages 1 to 3 always set direction to 1, so bonus and normal pours alternate.
            if ((cup.game.stage == 1)
                    || (cup.game.stage == 2)
                    || (cup.game.stage == 3)) {
                cup.direction = 1;

            } else if ((cup.game.stage == 5)
                    || (cup.game.stage == 4)
                    || (cup.game.stage == 6)) {
                // Stages 4 to 6 space bonuses out further each time. Starting from runLength 0 and
                // runStep 0, the calls run: direction 1 (runStep 1, runLength 1), bonus, 0, then
                // direction 1 (runStep 2, runLength 2), bonus, 0, 0, so each gap grows by one
                // pour.
                if (cup.runLength == 0) {
                    cup.direction = 1;
                    cup.runStep++;
                    cup.runLength = cup.runLength + cup.runStep;
                } else {
                    cup.direction = 0;
                    cup.runLength--;
                }
            } else if ((cup.game.stage == 9)
                    || (cup.game.stage == 7)
                    || (cup.game.stage == 8)) {
                cup.direction = 0;
            }
        }
        // The pourer starts at (97, 50) with animation 8 and is launched toward the x of the
        // target the scene picks next.
        cups.pourer.setAnimation(8);
        cups.pourer.setPosition(97, 50);
        cups.targetIndex = scene.nextIndex();
        cups.targetX = scene.getOffset(cups.targetIndex);
        pourCup.pourer.launch(5, pourCup.targetX);
        cups.pourer.setVisible(true);
    }

    public final void handleKeys() {
        // Key 64 opens the host menu in any state except intro, title, failure and ending. The
        // press is cleared either way so it fires only once.
        if (GameCanvas2.isPressed(64)) {
            if (state != 13 && state != 14 && state != 6 && state != 9) {
                owner.openMenu();
            }
            GameCanvas2.clearPressed(64);
        }
        if (state == 3) {
            if (GameCanvas2.isPressed(64)) {
                owner.openMenu();
                GameCanvas2.clearPressed(64);
            }
            // While a pour is running (state 3) every other key is discarded.
            GameCanvas2.clearAllKeys();
        }

        switch (state) {
            case 4:
                // Confirming the aim stops slider updates, puts the meter window back at (192, 95)
                // heading down, and switches to the height meter in state 16.
                if (GameCanvas2.isPressed(32) || GameCanvas2.isPressed(16)) {
                    updating = false;
                    flowActive = true;
                    flowDirection = false;
                    flowX = 192;
                    flowY = 95;
                    setState(16);

                    scene.pourer.reset();
                    scene.pourer.setAnimation(12);
                    scene.pourer.setPosition(123, 226);
                    scene.pourer.setVisible(false);

                    GameCanvas2.clearPressed(16);
                    GameCanvas2.clearPressed(4096);
                    GameCanvas2.clearPressed(32);
                }
                break;
            case 6:
                // On the failure screen a press tears the level down, rebuilds the three queues,
                // and opens the high-score screen, choosing screen 10 or 11 from highScores[4] as
                // update does.
                if (GameCanvas2.isPressed(32) || GameCanvas2.isPressed(16)) {
                    releaseImages();
                    disposeTracks();
                    owner.levelScreen.releaseResources();
                    owner.levelScreen = null;
                    owner.levelScreen = new HighScoreScreen(owner);
                    queueA = new Vector();
                    queueB = new Vector();
                    queueC = new Vector();
                    for (int i = 0; i < 3; i++) {
                        queueA.addElement(new Integer(i));
                    }
                    for (int i = 0; i < 3; i++) {
                        queueB.addElement(new Integer(i));
                    }
                    for (int i = 0; i < 3; i++) {
                        queueC.addElement(new Integer(i));
                    }
                    owner.levelScreen.init();
                    owner.levelScreen.loadScores();
                    if (owner.levelScreen.highScores[4] < GameScene.totalScore) {
                        owner.levelScreen.setScreen(10);
                    } else {
                        owner.levelScreen.setScreen(11);
                    }
                    releaseImages();
                    GameCanvas2.state = 3;
                    GameCanvas2.clearPressed(32);
                    GameCanvas2.clearPressed(16);
                    GameCanvas2.clearPressed(4096);
                }
                break;
            case 9:
                // On the ending picture a press only rebuilds the queues; update moves to the
                // high-score screen after its timer.
                if (GameCanvas2.isPressed(32) || GameCanvas2.isPressed(16)) {
                    queueA = new Vector();
                    queueB = new Vector();
                    queueC = new Vector();
                    for (int i = 0; i < 3; i++) {
                        queueA.addElement(new Integer(i));
                    }
                    for (int i = 0; i < 3; i++) {
                        queueB.addElement(new Integer(i));
                    }
                    for (int i = 0; i < 3; i++) {
                        queueC.addElement(new Integer(i));
                    }
                }
                break;
            case 10:
                // State 10 advances to the next stage while the game isn't finished; otherwise it
                // accepts one more key, 4096, and goes to the high-score screen.
                if (!gameFinished) {
                    if (GameCanvas2.isPressed(32) || GameCanvas2.isPressed(16)) {
                        pourMeter = 0;
                        fillMeter = 0;
                        clearTime = 0L;
                        disposeTracks();
                        advanceStage();
                        GameCanvas2.clearPressed(32);
                        GameCanvas2.clearPressed(16);
                        GameCanvas2.clearPressed(4096);
                    }
                } else if (GameCanvas2.isPressed(32) || GameCanvas2.isPressed(16) || GameCanvas2.isPressed(4096)) {
                    disposeTracks();
                    owner.levelScreen.releaseResources();
                    owner.levelScreen = null;
                    owner.levelScreen = new HighScoreScreen(owner);
                    owner.levelScreen.init();
                    owner.levelScreen.loadScores();
                    if (owner.levelScreen.highScores[4] < GameScene.totalScore) {
                        owner.levelScreen.setScreen(10);
                    } else {
                        owner.levelScreen.setScreen(11);
                    }
                    releaseImages();
                    GameCanvas2.state = 3;
                    GameCanvas2.clearPressed(32);
                    GameCanvas2.clearPressed(16);
                    GameCanvas2.clearPressed(4096);
                }
                break;
            case 11:
                GameCanvas2.clearAllKeys();
                break;
            case 13:
                // A press on the intro drops the intro art, resets the round counter and shows the
                // title card. The message box still receives the same input afterwards.
                if (GameCanvas2.isPressed(32) || GameCanvas2.isPressed(16) || GameCanvas2.isPressed(4096)) {
                    stageArtA = null;
                    stageArtB = null;
                    stageArtC = null;
                    System.gc();
                    GameScene.roundCount = 0;
                    setState(14);
                }
                messageTrack.handleInput();
                break;
            case 16:
                // Throwing stops the meter and turns the two markers into launch values. With
                // sliderX 100 and flowY 130, throwOffset is -20, so the launch gets -40 sideways
                // and 250 - 130 = 120 upward. Both markers then return to their start positions.
                if (GameCanvas2.isPressed(32) || GameCanvas2.isPressed(16) || GameCanvas2.isPressed(4096)) {
                    flowActive = false;

                    scene.m_phase = 0;
                    scene.bannerSprite.setSequence(0, true);

                    throwOffset = sliderX - 120;

                    throwHeight = 250 - flowY;
                    scene.pourer.launch(throwHeight, 2 * throwOffset);
                    scene.pourer.setVisible(true);
                    // The state is assigned directly rather than through setState, so keys aren't
                    // cleared here and no art is loaded.
                    state = 2;
                    sliderX = 55;
                    sliderY = 177;
                    flowX = 192;
                    flowY = 95;
                    GameCanvas2.clearPressed(16);
                    GameCanvas2.clearPressed(4096);
                    GameCanvas2.clearPressed(32);
                }
                break;

        }
        // Any press of 131072 is discarded without action.
        if (GameCanvas2.isPressed(131072)) {
            GameCanvas2.clearPressed(131072);
        }
    }

    private void buildSideTrack() {
        // Needs sideArt already loaded by loadStageImages, which enterStage calls first for stages
        // 7 to 9. Two cells played 0, 1, 0 make shelfTrackA.
        int cellWidth = sideArt.getWidth() / 2;
        int cellHeight = sideArt.getHeight();
        SpriteSheet sheet;
        (sheet = new SpriteSheet(1)).addFrames(sideArt, new int[]{1000, 300},
                                               new int[]{cellWidth, cellWidth},
                                               new int[]{cellHeight, cellHeight},
                                               new int[]{0, 1, 0});
        shelfTrackA = new AnimatedSprite(sheet, 0, 0);
        shelfTrackA.setSequence(0, true);
        state = 4;
    }

    private void buildShelfTrack() {
        Image image;
        // Builds shelfTrackB from a two-cell SHELF_TRACK_B strip played 0, 1, 0.
        int cellWidth = (image = ImageLoader.load(ImageLoader.SHELF_TRACK_B)).getWidth() / 2;
        int cellHeight = image.getHeight();
        SpriteSheet sheet;
        (sheet = new SpriteSheet(1)).addFrames(image, new int[]{1000, 300},
                                               new int[]{cellWidth, cellWidth},
                                               new int[]{cellHeight, cellHeight},
                                               new int[]{0, 1, 0});
        shelfTrackB = new AnimatedSprite(sheet, 0, 0);
        shelfTrackB.setSequence(0, true);
        state = 4;
    }

    private void loadStageArt() {
        // Loads all three group backdrops and picks the current group's as menuBackdrop. The label
        // depends only on the stage's place in its group, 6, 10 or 15 cups.
        artA = ImageLoader.load(ImageLoader.ART_A);
        artB = ImageLoader.load(ImageLoader.ART_B);
        artC = ImageLoader.load(ImageLoader.ART_C);
        menuLogo = ImageLoader.load(ImageLoader.MENU_LOGO);
        if (stage == 4 || stage == 5 || stage == 6) {
            menuBackdrop = artB;
        } else if (stage == 7 || stage == 8 || stage == 9) {
            menuBackdrop = artC;
        } else if (stage == 1 || stage == 2 || stage == 3) {
            menuBackdrop = artA;
        }
        switch (stage) {
            case 1:
            case 4:
            case 7:
                stageLabel = null;
                System.gc();
                stageLabel = " Filling 6 Cups";
                break;
            case 2:
            case 5:
            case 8:
                stageLabel = null;
                System.gc();
                stageLabel = " Filling 10 Cups";
                break;
            case 3:
            case 6:
            case 9:
                stageLabel = null;
                System.gc();
                stageLabel = " Filling 15 Cups";
                break;
        }
        Image image;
        // The title animation has 12 cells and plays cells 0 to 10. update's state 14 branch waits
        // for it to complete a loop before aiming starts.
        int cellWidth = (image = ImageLoader.load(ImageLoader.TITLE_TRACK)).getWidth() / 12;
        int cellHeight = image.getHeight();
        SpriteSheet sheet;
        (sheet = new SpriteSheet(1)).addFrames(image, new int[]{400, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 400},
                                               new int[]{cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth},
                                               new int[]{cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight}, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        titleTrack = new AnimatedSprite(sheet, 0, 0);
    }

    public final void setState(int newState) {
        // Assigns the state, then loads what it needs. Entering state 6 by time-out builds the
        // banner sprite, entering it by lost lives loads the coin image, entering 14 refreshes the
        // score texts, and entering 13 or 14 loads the intro or title art. It always ends by
        // clearing all keys, so a press from the previous state can't carry over.
        state = newState;
        if (state != 9) {
            if ((newState == 6) && (timeLeft == 0)) {
                GameCanvas self = this;
                warnBanner = ImageLoader.load(ImageLoader.WARN_BANNER);

                self.bannerArt = ImageLoader.load(ImageLoader.BANNER_ART);
                // BANNER_ART is 11 equal cells. Sequence 0 plays cells 0 to 10 once and sequence 1
                // repeats cell 10, which update switches to after the first loop.
                int cellWidth = self.bannerArt.getWidth() / 11;
                int cellHeight = self.bannerArt.getHeight();
                SpriteSheet sheet;
                (sheet = new SpriteSheet(1)).addFrames(self.bannerArt, new int[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100},
                                                       new int[]{cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth},
                                                       new int[]{cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight}, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
                sheet.addFrames(self.bannerArt, new int[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100},
                                new int[]{cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth},
                                new int[]{cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight, cellHeight}, new int[]{10, 10, 10, 10});
                self.bannerTrack = new AnimatedSprite(sheet, 0, 0);
                self.bannerTrack.setSequence(0, true);
            } else if ((newState == 6) && (cups.remaining <= 0)) {
                GameCanvas self = this;
                warnBanner = ImageLoader.load(ImageLoader.WARN_BANNER);

                self.coinImage = ImageLoader.load(ImageLoader.COIN);

            } else if (newState == 14) {

                // Prepares the title card's text: the pre-bonus score, the total, and statusText
                // made of string 17 followed by the total, which paint shows beside the meters.
                scoreText = null;
                totalText = null;
                Integer.toString(lastTimeLeft);
                Integer.toString(lastTimeBonus);
                scoreText = Integer.toString(lastScore);
                Integer.toString(bonusScore);

                totalText = Integer.toString(GameScene.totalScore);
                statusText = null;
                statusText = strings.get(17) + GameScene.totalScore;
            }
        }
        if (state == 13) {
            // Intro art is loaded per group. Entering stage 4 or 7 first drops the previous
            // group's backdrop and background so both aren't held at once.
            if (stage == 1) {
                stageArtA = ImageLoader.load(ImageLoader.STAGE_ART_A);
            } else if (stage == 4) {
                artA = null;
                bgTop = null;
                System.gc();
                stageArtB = ImageLoader.load(ImageLoader.STAGE_ART_B);
            } else if (stage == 7) {
                artB = null;
                bgMiddle = null;
                System.gc();
                stageArtC = ImageLoader.load(ImageLoader.STAGE_ART_C);
            }
        } else if (state == 14) {
            // The title card reloads loadStageArt each time, since the intro path sets the stage
            // art fields to null before switching here.
            System.gc();
            loadStageArt();

        }

        System.currentTimeMillis();
        GameCanvas2.clearAllKeys();
    }

    public final void setLeftSpeed(int i) {
        // Converts a pixels-per-thousand value into the slider's per-step speed; 130 gives
        // 130/1000.
        sliderAccumulator = MathUtil.div(i, 1000);
    }

    private void drawSlider(Graphics graphics) {
        // Saves the current clip, draws the pipe image at (55, 177), then redraws pipeImageTwo
        // through a 5-pixel-wide clip at sliderX so only a thin marker of it shows, and restores
        // the saved clip for later drawing.
        int originClipX = graphics.getClipX();
        int originClipY = graphics.getClipY();
        int originClipW = graphics.getClipWidth();
        int originClipH = graphics.getClipHeight();
        graphics.drawImage(pipeImage, 55, 177, 0);
        graphics.setClip(Math.abs(sliderX), sliderY, 5, pipeImage.getHeight());
        graphics.drawImage(pipeImageTwo, 55, 177, 0);
        graphics.setClip(originClipX, originClipY, originClipW, originClipH);
    }

    public final void setRightSpeed(int i) {
        // Same conversion for the height meter in state 16; enterStage and the title state set
        // both speeds from startY together.
        flowAccumulator = MathUtil.div(i, 1000);
    }
}

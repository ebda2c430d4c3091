/*
 * Runs a nine-level session in which each group of three levels shares a background and decoration
 * sprites. startLevel builds the sprites, the countdown and the two panels for the current level.
 * The host then calls handleInput, update and paint each frame, and all three branch on the int
 * field state. A level moves from an intro (13, only for levels 1, 4 and 7) to a tutorial card
 * (14), then through two aiming sweeps (4, then 16) that size the left panel while a countdown
 * runs. It ends in state 6 or in a score tally (12) that calls nextLevel; after level 9 an end
 * image (9) hands control back to the owner's LevelScreen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
  /**
   * Intro text taken from the text table for levels 1, 4 and 7 and passed to cupView as its
   * content.
   */
  private String title;
  
  private boolean started = false;
  
  /**
   * Current phase, read by paint, update and handleInput alike. Values in use: -1 initially, 2
   * after the second sweep is confirmed, 3 during beginRound, 4 first sweep, 6 level-end
   * animation, 9 end image, 10 and 11 result phases, 12 score tally, 13 intro, 14 tutorial card,
   * 16 second sweep.
   */
  public int state = -1;
  
  /**
   * Replaced by startLevel on every level. Any reference kept from the previous level no longer
   * matches after nextLevel.
   */
  BubbleStage leftPanel;
  
  PlayScreen rightPanel;
  
  /**
   * First argument to leftPanel.bounds.setSize when the second sweep is confirmed, computed there
   * as 220 minus slideY. The initial 200 holds only until that first confirmation.
   */
  int itemCount = 200;
  
  /**
   * barX minus 160 at the moment the second sweep is confirmed. It is doubled before it reaches
   * leftPanel.bounds.setSize, and it is negative when the marker stopped left of x 160.
   */
  int sliderOffset = 2;
  
  /**
   * Supplies the LevelScreen whose startTime paces the countdown, the board cleared when the right
   * panel runs out, and showMenu. Its levelScreen is replaced when the session ends.
   */
  KeyState owner;
  
  /**
   * 1 to 9 during play. It is set to 0 after level 9 is cleared, so a later nextLevel starts again
   * at 1. Groups 1-3, 4-6 and 7-9 each select their own background, decoration sprites and intro.
   */
  int level = 1;
  
  /**
   * Created by startLevel with origin 160,20. It is updated in states 4 and 11 and painted in
   * state 11; disposeSprites drops it.
   */
  Overlay overlay;
  
  /**
   * Rate, drawn once per instance from MathUtil.randomRange(150, 1000), at which effectY climbs
   * toward 0 in state 6.
   */
  private int stepLimit = MathUtil.randomRange(150, 1000);
  
  /**
   * Carries the fractional remainder of effectY's movement from one state-6 frame to the next.
   */
  private int stepAccum;
  
  private int stepDelta;
  
  /**
   * Latches the first level-end trigger so that state 6 is entered only once per level. startLevel
   * clears it.
   */
  private boolean timeUp;
  
  /**
   * The score tally starts only after more than 1500 ms have passed since this time. Setting it to
   * 0, as the tutorial card and state 10 do, makes that wait already satisfied.
   */
  public long lastActionTime;
  
  /**
   * Set true when a level ends by timeout, by an empty right panel, or after level 9. State 10
   * uses it to choose between the next level and leaving the session. startLevel resets it.
   */
  private boolean finished;
  
  /**
   * Width of the fill in the left 140-pixel bar at the top of the screen. paint draws it without
   * clamping.
   */
  public int fillWidth = 0;
  
  /**
   * Width of the fill in the right 140-pixel bar. paint clamps it to 140, and once it reaches 140,
   * update routes the level to the score tally.
   */
  public int secondFillWidth = 0;
  
  /**
   * Set by nextLevel to 23, 14 or 9 according to the level's first, second or third place in its
   * group.
   */
  public int targetCount = 23;
  
  /**
   * One background per level group. setState(13) drops the previous group's background when levels
   * 4 and 7 begin.
   */
  private Image bgLevels1to3;
  
  private Image bgLevels4to6;
  
  private Image bgLevels7to9;
  
  private Image cornerBadge;
  
  private Image cornerBadgeAlt;
  
  private Image bottomIcon;
  
  private Image bottomIconAlt;
  
  private Image cupImageA;
  
  private Image cupImageB;
  
  private Image successBanner;
  
  private Image failBanner;
  
  private int pendingAction = 0;
  
  private TextTable textTable;
  
  /**
   * Millisecond remainder for the fixed-period timers in states 4, 9, 11 and 12. It is shared
   * between them, so a leftover from one state carries into the next; state 9 zeroes it when it
   * hands off.
   */
  private long accumulatedTime;
  
  /**
   * Flipped by those timers. paint shows the banners, the outline highlights and the tally lines
   * only while it is true.
   */
  private boolean blinkOn;
  
  /**
   * Counts the times blinkOn turns off in state 4. The success banner is drawn only while this is
   * below 3, and beginRound sets it back to 0.
   */
  private int blinkCount;
  
  private AnimationPlayer cupSpriteB;
  
  private AnimationPlayer cupSpriteA;
  
  /**
   * clockSpriteA and clockSpriteB take turns: only the one chosen by toggleLeft is advanced and
   * drawn.
   */
  private AnimationPlayer clockSpriteA;
  
  private AnimationPlayer clockSpriteB;
  
  /**
   * Countdown in seconds, set per level by startLevel. Whatever remains when the level is cleared
   * becomes a bonus of 100 points per second.
   */
  private int timeLeft = 60;
  
  /**
   * Text form of timeLeft. Once counting has started, values below 10 get a leading zero.
   */
  private String timeText;
  
  /**
   * bonusPoints, previousScore, leftoverX and timeUsed are filled when a level is cleared, just
   * before the tally starts.
   */
  private int bonusPoints;
  
  private int previousScore;
  
  private int leftoverX;
  
  private int timeUsed;
  
  private Image timeIcon;
  
  /**
   * Counts blinks during the score tally. paint chooses which tally line to show from its value.
   */
  private int tipStep;
  
  /**
   * Remainder for the 5500 ms timer that ends the score tally.
   */
  private long secondAccum;
  
  /**
   * Horizontal offset added to the time icon and text so they jitter during the last five seconds.
   */
  private int shakeX = 0;
  
  private long shakeAccum;
  
  private Image introImageA;
  
  private Image introImageB;
  
  private Image introImageC;
  
  private Image tiltImage;
  
  /**
   * Vertical position of the tilt image in state 6. It starts at -343 and climbs to 0, after which
   * the level-end animations run.
   */
  private int effectY = -343;
  
  private AnimationPlayer effectSpriteA;
  
  private AnimationPlayer effectSpriteB;
  
  /**
   * Chooses which side clock is active: true for clockSpriteA on the left, false for clockSpriteB
   * on the right.
   */
  private boolean toggleLeft = true;
  
  public AnimationPlayer cupSprite = null;
  
  private AnimationPlayer stirSprite = null;
  
  public AnimationPlayer sprite2 = null;
  
  public AnimationPlayer sprite3 = null;
  
  public AnimationPlayer sprite4 = null;
  
  /**
   * Loaded by loadLevelImages for levels 7 to 9. buildSpriteB cuts its frames from this image, so
   * it must be loaded before that call.
   */
  private Image clockBase = null;
  
  private AnimationPlayer clockA;
  
  private AnimationPlayer clockB;
  
  private Image endImage;
 
  /**
   * The constructor fills each vector with Integer 0, 1 and 2, and a key press in states 6 and 9
   * rebuilds them the same way.
   */
  Vector itemsA;
  
  Vector itemsB;
  
  Vector itemsC;
  
  private Image titleBgA;
  
  private Image titleBgB;
  
  private Image titleBgC;
  
  /**
   * Points at titleBgA, titleBgB or titleBgC by level group and is drawn on the tutorial card.
   */
  private Image titleBg;
  
  private Image panelOverlay;
  
  private Image bubbleImage;
  
  private Image bubbleRim;
  
  private Image slashA;
  
  private Image slashB;
  
  /**
   * Cup-count line drawn on the tutorial card, set by loadMenuImages.
   */
  private String hudLabel;
  
  /**
   * Scrolling intro text, built only for levels 1, 4 and 7. State 13 paints it, updates it and
   * passes input to it.
   */
  private ScrollText cupView;
  
  /**
   * Rectangle taken from Layout.textBox that supplies cupView's position and size.
   */
  private Rect levelData;
  
  private String scoreText;
  
  private String totalText;
  
  private AnimationPlayer tutorialSprite;
  
  private String countText;
  
  /**
   * Total score as text, refreshed whenever the tutorial card is entered. It is drawn near the
   * bottom-left under the top bars.
   */
  String footerText;
  
  private Image cupStrip;
  
  private Image cupStripB;
  
  /**
   * Lower bound for the random sweep speeds. startLevel and the end of the tutorial card both set
   * it to 130 before drawing new speeds.
   */
  int delayBase = 100;
  
  /**
   * Marker of the first sweep. barX moves between 95 and the bubble's right edge less 10, while
   * barY stays at the bubble's top edge, 135.
   */
  int barX = 95;
  
  int barY = 135;
  
  /**
   * True while the first-sweep marker moves left, false while it moves right.
   */
  boolean barReversed;
  
  /**
   * Gates the first sweep's motion. The state-4 update forces it true on every frame, and the
   * state-4 key handler clears it.
   */
  boolean tickEnabled = true;
  
  /**
   * Speed of the first sweep. setStepDelay draws it again each time a level or a tutorial card
   * starts.
   */
  private int stepDelay = MathUtil.randomRange(this.delayBase, 1000);
  
  private int stepAccumulator;
  
  /**
   * Marker of the second sweep. slideX stays at 240, the slash image's left edge, while slideY
   * runs from 80 down to 80 plus the slash height and back.
   */
  private int slideX = 240;
  
  private int slideY = 80;
  
  /**
   * True while the second-sweep marker moves up toward 80.
   */
  private boolean slideReverse;
  
  /**
   * Cleared when the second sweep is confirmed, which freezes slideY for that frame's bounds
   * computation.
   */
  private boolean slideActive = true;
  
  /**
   * Speed of the second sweep, drawn again by setSlideDelay.
   */
  private int slideDelay = MathUtil.randomRange(this.delayBase, 1000);
  
  private int slideAccum;
  
  /**
   * Only stores the owner and fills the three vectors. No image or sprite exists yet, so
   * startLevel must run before paint or update.
   */
  public GameScreen(KeyState owner) {
    this.owner = owner;
    this.itemsA = new Vector();
    this.itemsB = new Vector();
    this.itemsC = new Vector();
    for (int i = 0; i < 3; i++)
      this.itemsA.addElement(new Integer(i)); 
    for (int j = 0; j < 3; j++)
      this.itemsB.addElement(new Integer(j)); 
    for (int b = 0; b < 3; b++)
      this.itemsC.addElement(new Integer(b)); 
  }
  
  /**
   * Loads shared images, then builds the level's sprites, countdown and panels, and finally picks
   * the intro or tutorial state. The order matters: loadLevelImages runs before the level switch
   * because buildSpriteB reads clockBase. Any exception is printed and swallowed, which can leave
   * sprites or panels null for the paint and update that follow.
   */
  public final void startLevel() {
    this.cornerBadge = ImageLoader.load(ImageLoader.CORNER_BADGE);
    this.bottomIcon = ImageLoader.load(ImageLoader.BOTTOM_ICON);
    this.cornerBadgeAlt = ImageLoader.load(ImageLoader.CORNER_BADGE_ALT);
    this.bottomIconAlt = ImageLoader.load(ImageLoader.BOTTOM_ICON_ALT);
    ImageLoader.load(ImageLoader.BANNER_BACK);
    this.timeIcon = ImageLoader.load(ImageLoader.TIME_ICON);
    this.bubbleImage = ImageLoader.load(ImageLoader.BUBBLE);
    this.bubbleRim = ImageLoader.load(ImageLoader.BUBBLE_RIM);
    this.slashA = ImageLoader.load(ImageLoader.SLASH_A);
    this.slashB = ImageLoader.load(ImageLoader.SLASH_B);
    ImageLoader.load(ImageLoader.INTRO_SPARE);
    this.cupImageA = ImageLoader.load(ImageLoader.CUP_A);
    this.cupImageB = ImageLoader.load(ImageLoader.CUP_B);
    this.successBanner = ImageLoader.load(ImageLoader.SUCCESS_BANNER);
    this.failBanner = ImageLoader.load(ImageLoader.FAIL_BANNER);
    // Both sweep speeds are redrawn from a base of 130 for every level, so each level sweeps at a
    // new random pace.
    this.barReversed = false;
    loadMenuImages();
    try {
      this.delayBase = 130;
      this.barReversed = false;
      setStepDelay(this.delayBase);
      setSlideDelay(this.delayBase);
      loadLevelImages(this.level);
      // Each case sets the countdown (60/110/140, 60/100/140, 60/90/140 per group) and sizes both
      // panels by the level's place in its group: 6 items in 3 columns, 10 in 4, or 15 in 5. The
      // left panel's origin is 161,174 throughout.
      switch (this.level) {
        case 1: {
          buildCupSprite();
          Image imageA = ImageLoader.load(ImageLoader.STIR);
          // The stir sheet is cut into six equal frames by width, and the frame sequence
          // 0,1,0,2,3,4,5,4,3,2 uses only indices 0 to 5.
          int frameWidthA = imageA.getWidth() / 6;
          int frameHeightA = imageA.getHeight();
          SpriteSheet sheet = new SpriteSheet(1);
          sheet.addAnimation(imageA, new int[] { 5000, 200, 200, 200, 200, 200, 200, 200, 200, 200 }, new int[] { frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA, frameWidthA }, new int[] { frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA, frameHeightA }, new int[] { 0, 1, 0, 2, 3, 4, 5, 4, 3, 2 });
          this.stirSprite = new AnimationPlayer(sheet, 0, 0);
          this.stirSprite.setAnimation(0, true);
          this.state = 4;
          buildSpriteA();
          this.timeLeft = 60;
          this.timeText = null;
          // Unpadded here. update pads values under 10 with a leading zero once the countdown
          // starts ticking.
          this.timeText = "" + this.timeLeft;
          // The panel receives this screen as its back-reference. itemCount and columns are set
          // before init so that init sees this level's counts.
          this.leftPanel = new BubbleStage(this);
          this.leftPanel.itemCount = 6;
          this.leftPanel.columns = 3;
          this.leftPanel.bounds.setOrigin(161, 174);
          this.leftPanel.init();
          this.rightPanel = new PlayScreen(this);
          this.rightPanel.itemCount = 6;
          this.rightPanel.columns = 3;
          this.rightPanel.init();
          break;
        }
        case 2:
          buildCupSprite();
          buildSpriteA();
          this.timeLeft = 110;
          this.timeText = null;
          this.timeText = "" + this.timeLeft;
          this.leftPanel = new BubbleStage(this);
          this.leftPanel.itemCount = 10;
          this.leftPanel.columns = 4;
          this.leftPanel.bounds.setOrigin(161, 174);
          this.leftPanel.init();
          this.rightPanel = new PlayScreen(this);
          this.rightPanel.itemCount = 10;
          this.rightPanel.columns = 4;
          this.rightPanel.init();
          break;
        case 3:
          buildCupSprite();
          buildSpriteA();
          this.timeLeft = 140;
          this.timeText = null;
          this.timeText = "" + this.timeLeft;
          this.leftPanel = new BubbleStage(this);
          this.leftPanel.itemCount = 15;
          this.leftPanel.columns = 5;
          this.leftPanel.bounds.setOrigin(161, 174);
          this.leftPanel.init();
          this.rightPanel = new PlayScreen(this);
          this.rightPanel.itemCount = 15;
          this.rightPanel.columns = 5;
          this.rightPanel.init();
          break;
        case 4:
          buildSpriteY();
          buildSprite2();
          buildSprite3();
          this.timeLeft = 60;
          this.timeText = null;
          this.timeText = "" + this.timeLeft;
          this.leftPanel = new BubbleStage(this);
          this.leftPanel.itemCount = 6;
          this.leftPanel.columns = 3;
          this.leftPanel.bounds.setOrigin(161, 174);
          this.leftPanel.init();
          this.rightPanel = new PlayScreen(this);
          this.rightPanel.itemCount = 6;
          this.rightPanel.columns = 3;
          this.rightPanel.init();
          break;
        case 5:
          buildSpriteY();
          buildSprite2();
          buildSprite3();
          this.timeLeft = 100;
          this.timeText = null;
          this.timeText = "" + this.timeLeft;
          this.leftPanel = new BubbleStage(this);
          this.leftPanel.itemCount = 10;
          this.leftPanel.columns = 4;
          this.leftPanel.bounds.setOrigin(161, 174);
          this.leftPanel.init();
          this.rightPanel = new PlayScreen(this);
          this.rightPanel.itemCount = 10;
          this.rightPanel.columns = 4;
          this.rightPanel.init();
          break;
        case 6:
          buildSpriteY();
          buildSprite2();
          buildSprite3();
          this.timeLeft = 140;
          this.timeText = null;
          this.timeText = "" + this.timeLeft;
          this.leftPanel = new BubbleStage(this);
          this.leftPanel.itemCount = 15;
          this.leftPanel.columns = 5;
          this.leftPanel.bounds.setOrigin(161, 174);
          this.leftPanel.init();
          this.rightPanel = new PlayScreen(this);
          this.rightPanel.itemCount = 15;
          this.rightPanel.columns = 5;
          this.rightPanel.init();
          break;
        case 7:
          // For levels 7 to 9, buildSpriteB relies on the clockBase image that loadLevelImages
          // loaded above.
          buildSpriteS();
          buildSpriteB();
          setupTimer();
          this.timeLeft = 60;
          this.timeText = null;
          this.timeText = "" + this.timeLeft;
          this.leftPanel = new BubbleStage(this);
          this.leftPanel.itemCount = 6;
          this.leftPanel.columns = 3;
          this.leftPanel.bounds.setOrigin(161, 174);
          this.leftPanel.init();
          this.rightPanel = new PlayScreen(this);
          this.rightPanel.itemCount = 6;
          this.rightPanel.columns = 3;
          this.rightPanel.init();
          buildClockSprites();
          break;
        case 8:
          buildSpriteS();
          buildSpriteB();
          setupTimer();
          this.timeLeft = 90;
          this.timeText = null;
          this.timeText = "" + this.timeLeft;
          this.leftPanel = new BubbleStage(this);
          this.leftPanel.itemCount = 10;
          this.leftPanel.columns = 4;
          this.leftPanel.bounds.setOrigin(161, 174);
          this.leftPanel.init();
          this.rightPanel = new PlayScreen(this);
          this.rightPanel.itemCount = 10;
          this.rightPanel.columns = 4;
          this.rightPanel.init();
          buildClockSprites();
          break;
        case 9:
          buildSpriteS();
          buildSpriteB();
          setupTimer();
          this.timeLeft = 140;
          this.timeText = null;
          this.timeText = "" + this.timeLeft;
          this.leftPanel = new BubbleStage(this);
          this.leftPanel.itemCount = 15;
          this.leftPanel.columns = 5;
          this.leftPanel.bounds.setOrigin(161, 174);
          this.leftPanel.init();
          this.rightPanel = new PlayScreen(this);
          this.rightPanel.itemCount = 15;
          this.rightPanel.columns = 5;
          this.rightPanel.init();
          buildClockSprites();
          break;
      } 
      // Repeats level 1's countdown text and also resets targetCount to 23.
      if (this.level == 1) {
        this.timeLeft = 60;
        this.timeText = null;
        this.timeText = "" + this.timeLeft;
        this.targetCount = 23;
      } 
      // effectY restarts at -343, so the tilt image in the next state-6 animation starts above the
      // screen.
      this.effectY = -343;
      this.textTable = TextTable.get();
      this.levelData = Layout.textBox;
      this.started = true;
      this.tipStep = 0;
      // Levels 1, 4 and 7 open a group and get the intro state 13. setState(13) also loads that
      // group's intro image and drops the previous group's background.
      switch (this.level) {
        case 1:
          setState(13);
          break;
        case 4:
          setState(13);
          break;
        case 7:
          setState(13);
          break;
      } 
      // Levels without an intro release the intro images and zero the combo count before moving to
      // the tutorial card.
      if (this.level != 1 && this.level != 4 && this.level != 7) {
        BubbleStage.comboCount = 0;
        this.introImageA = null;
        this.introImageB = null;
        this.introImageC = null;
        System.gc();
        setState(14);
      } 
      // cupView is built only for the three intro levels, using text entries 68, 69 and 70 and the
      // two cup images as scroll art.
      if (this.state == 13)
        switch (this.level) {
          case 1:
            this.title = this.textTable.text(68);
            this.cupView = new ScrollText(this.title, (byte)9, this.levelData.left, this.levelData.top, this.levelData.width, this.levelData.height, this.cupImageA, this.cupImageB);
            break;
          case 4:
            this.title = this.textTable.text(69);
            this.cupView = new ScrollText(this.title, (byte)9, this.levelData.left, this.levelData.top, this.levelData.width, this.levelData.height, this.cupImageA, this.cupImageB);
            break;
          case 7:
            this.title = this.textTable.text(70);
            this.cupView = new ScrollText(this.title, (byte)9, this.levelData.left, this.levelData.top, this.levelData.width, this.levelData.height, this.cupImageA, this.cupImageB);
            break;
        }  
      setState(13);
      // The left panel's bounds are reset the same way as in resetPanelState: cleared, alpha 12,
      // origin 161,174, and disabled until the second sweep is confirmed.
      this.leftPanel.bounds.clear();
      this.leftPanel.state = 0;
      this.leftPanel.bounds.setAlpha(12);
      this.leftPanel.bounds.setOrigin(161, 174);
      this.leftPanel.bounds.setEnabled(false);
      this.overlay = new Overlay(this);
      this.overlay.setOrigin(160, 20);
      this.timeUp = false;
      this.finished = false;
      // Effect sprites remain from an earlier level end and get their strip images reloaded here.
      // They stay null until the first entry into state 6.
      for (int i = 0; i < 2; i++) {
        if (this.effectSpriteA != null)
          this.effectSpriteA.setImage(i, ImageLoader.load(ImageLoader.CUP_STRIP)); 
      } 
      for (int i = 0; i < 2; i++) {
        if (this.effectSpriteB != null)
          this.effectSpriteB.setImage(i, ImageLoader.load(ImageLoader.CUP_STRIP_B)); 
      } 
    } catch (Exception err) {
      err.printStackTrace();
    } 
  }
  
  // Reloads the images of the sprites that already exist for the given level.
  private void loadLevelImages(int level) {
    // The two effect strips are refreshed whatever the level, because these sprites are not tied
    // to a group.
    for (int i = 0; i < 2; i++) {
      if (this.effectSpriteA != null)
        this.effectSpriteA.setImage(i, ImageLoader.load(ImageLoader.CUP_STRIP)); 
    } 
    for (int i = 0; i < 2; i++) {
      if (this.effectSpriteB != null)
        this.effectSpriteB.setImage(i, ImageLoader.load(ImageLoader.CUP_STRIP_B)); 
    } 
    // Besides refreshing sprites, each group case loads that group's background. The 7-9 case also
    // loads clockBase, which must exist before buildSpriteB runs.
    switch (level) {
      case 1:
      case 2:
      case 3:
        this.bgLevels1to3 = ImageLoader.load(ImageLoader.BG_LEVELS_1_TO_3);
        if (this.cupSpriteA != null)
          for (int i = 0; i < 1; i++)
            this.cupSpriteA.setImage(0, ImageLoader.load(ImageLoader.CUP_A_SHEET)); 
        if (this.stirSprite != null)
          for (int i = 0; i < 1; i++)
            this.stirSprite.setImage(0, ImageLoader.load(ImageLoader.STIR)); 
        if (this.cupSprite != null)
          for (int i = 0; i < 2; i++)
            this.cupSprite.setImage(i, ImageLoader.load(ImageLoader.CUP_SHEET)); 
        break;
      case 4:
      case 5:
      case 6:
        this.bgLevels4to6 = ImageLoader.load(ImageLoader.BG_LEVELS_4_TO_6);
        if (this.sprite2 != null)
          for (int i = 0; i < 2; i++)
            this.sprite2.setImage(i, ImageLoader.load(ImageLoader.SPRITE2_SHEET)); 
        if (this.sprite3 != null)
          for (int i = 0; i < 2; i++)
            this.sprite3.setImage(i, ImageLoader.load(ImageLoader.SPRITE3_SHEET)); 
        if (this.cupSpriteB != null)
          for (int i = 0; i < 1; i++)
            this.cupSpriteB.setImage(i, ImageLoader.load(ImageLoader.CUP_B_SHEET)); 
        break;
      case 7:
      case 8:
      case 9:
        this.bgLevels7to9 = ImageLoader.load(ImageLoader.BG_LEVELS_7_TO_9);
        this.clockBase = ImageLoader.load(ImageLoader.CLOCK_BASE);
        if (this.sprite4 != null)
          for (int i = 0; i < 2; i++)
            this.sprite4.setImage(i, ImageLoader.load(ImageLoader.SPRITE4_SHEET)); 
        if (this.clockA != null)
          for (int i = 0; i < 1; i++)
            this.clockA.setImage(0, ImageLoader.load(ImageLoader.CLOCK_BASE)); 
        if (this.clockB != null)
          for (int i = 0; i < 1; i++)
            this.clockB.setImage(i, ImageLoader.load(ImageLoader.CLOCK_B_ALT)); 
        for (int i = 0; i < 1; i++) {
          if (this.clockSpriteA != null)
            this.clockSpriteA.setImage(i, ImageLoader.load(ImageLoader.CLOCK_A_SHEET)); 
          if (this.clockSpriteB != null)
            this.clockSpriteB.setImage(i, ImageLoader.load(ImageLoader.CLOCK_B_SHEET)); 
        } 
        break;
    } 
  }
  
  /**
   * Cuts an eight-frame sheet into two animations. Animation 0 alternates frames 0 and 1; update
   * restarts it after any completed loop. Animation 1 climbs through frames 1 to 7, rocks between
   * 6 and 7, and runs back down to 2.
   */
  private void buildCupSprite() {
    Image imageCup = ImageLoader.load(ImageLoader.CUP_SHEET);
    int frameW = imageCup.getWidth() / 8;
    int frameH = imageCup.getHeight();
    SpriteSheet s = new SpriteSheet(1);
    s.addAnimation(imageCup, new int[] { 2000, 100 }, new int[] { frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW }, new int[] { frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH }, new int[] { 0, 1 });
    s.addAnimation(imageCup, new int[] { 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90 }, new int[] { frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW }, new int[] { frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH }, new int[] { 1, 2, 3, 4, 5, 6, 7, 6, 7, 6, 7, 6, 7, 6, 5, 4, 3, 2 });
    this.cupSprite = new AnimationPlayer(s, 0, 0);
    this.cupSprite.setAnimation(0, true);
    // Every builder sets state 4. startLevel then replaces that value through setState.
    this.state = 4;
  }
  
  /**
   * Eight-frame sheet. Animation 0 flickers between frames 0 and 1. Animation 1 runs 1 to 6,
   * swings between 5 and 6, and returns through 3, 7 and 2.
   */
  private void buildSprite2() {
    Image imageCup = ImageLoader.load(ImageLoader.SPRITE2_SHEET);
    int frameW = imageCup.getWidth() / 8;
    int frameH = imageCup.getHeight();
    SpriteSheet s = new SpriteSheet(1);
    s.addAnimation(imageCup, new int[] { 3000, 100, 100, 100, 100, 100, 100, 100 }, new int[] { frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW }, new int[] { frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH }, new int[] { 0, 1, 0, 1, 0, 1, 0 });
    s.addAnimation(imageCup, new int[] { 125, 125, 125, 125, 125, 125, 125, 125, 125, 125, 125, 125, 125, 125, 125, 125, 125, 125 }, new int[] { frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW }, new int[] { frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH }, new int[] { 1, 2, 3, 4, 5, 6, 5, 6, 5, 6, 3, 7, 2 });
    this.sprite2 = new AnimationPlayer(s, 0, 0);
    this.sprite2.setAnimation(0, true);
    this.state = 4;
  }
  
  /**
   * Five-frame sheet. Animation 0 alternates frames 0 and 1, and animation 1 adds a middle stretch
   * that alternates frames 3 and 4.
   */
  private void buildSprite3() {
    Image sheet = ImageLoader.load(ImageLoader.SPRITE3_SHEET);
    int frameW = sheet.getWidth() / 5;
    int frameH = sheet.getHeight();
    SpriteSheet s = new SpriteSheet(1);
    s.addAnimation(sheet, new int[] { 2000, 100, 100, 100 }, new int[] { frameW, frameW, frameW, frameW }, new int[] { frameH, frameH, frameH, frameH }, new int[] { 0, 1, 0, 1 });
    s.addAnimation(sheet, new int[] { 275, 175, 175, 175, 175, 175, 175, 175, 175, 175, 175, 175, 175, 175 }, new int[] { frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW }, new int[] { frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH }, new int[] { 0, 1, 0, 1, 0, 2, 3, 4, 3, 4, 3, 4, 2, 0 });
    this.sprite3 = new AnimationPlayer(s, 0, 0);
    this.sprite3.setAnimation(0, true);
    this.state = 4;
  }
  
  /**
   * Two-frame sheet played as 0,1,0 in a single animation.
   */
  private void buildSpriteA() {
    Image sheet = ImageLoader.load(ImageLoader.CUP_A_SHEET);
    int frameW = sheet.getWidth() / 2;
    int frameH = sheet.getHeight();
    SpriteSheet s = new SpriteSheet(1);
    s.addAnimation(sheet, new int[] { 1000, 300 }, new int[] { frameW, frameW }, new int[] { frameH, frameH }, new int[] { 0, 1, 0 });
    this.cupSpriteA = new AnimationPlayer(s, 0, 0);
    this.cupSpriteA.setAnimation(0, true);
    this.state = 4;
  }
  
  /**
   * Four-frame sheet. Animation 0 shows only frame 0, and animation 1 steps through 1, 2 and 3
   * before returning to 0.
   */
  private void buildSpriteS() {
    Image sheet = ImageLoader.load(ImageLoader.SPRITE4_SHEET);
    int frameW = sheet.getWidth() / 4;
    int frameH = sheet.getHeight();
    SpriteSheet s = new SpriteSheet(1);
    s.addAnimation(sheet, new int[] { 100, 100, 100 }, new int[] { frameW, frameW, frameW }, new int[] { frameH, frameH, frameH }, new int[] { 0, 0, 0 });
    s.addAnimation(sheet, new int[] { 125, 125, 125, 125, 125, 125, 125, 125, 125, 125 }, new int[] { frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW }, new int[] { frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH }, new int[] { 0, 1, 0, 2, 3, 2, 3, 2, 3, 0 });
    this.sprite4 = new AnimationPlayer(s, 0, 0);
    this.sprite4.setAnimation(0, true);
    this.state = 4;
  }
  
  /**
   * Twelve-frame sheet played in a single pass through 0 to 11, with frame 4 repeated, ending back
   * on 0. update advances it without ever resetting it.
   */
  private void buildSpriteY() {
    Image sheet = ImageLoader.load(ImageLoader.CUP_B_SHEET);
    int frameW = sheet.getWidth() / 12;
    int frameH = sheet.getHeight();
    SpriteSheet s = new SpriteSheet(1);
    s.addAnimation(sheet, new int[] { 1000, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300 }, new int[] { frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW }, new int[] { frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH }, new int[] { 0, 1, 2, 3, 4, 5, 4, 6, 7, 8, 9, 10, 11, 0 });
    this.cupSpriteB = new AnimationPlayer(s, 0, 0);
    this.cupSpriteB.setAnimation(0, true);
    this.state = 4;
  }
  
  /**
   * Builds the two side clocks from separate eight-frame sheets, each playing frames 0 to 7 once
   * per loop. update hands control from one clock to the other at the end of each loop.
   */
  private void buildClockSprites() {
    Image imageC = ImageLoader.load(ImageLoader.CLOCK_A_SHEET);
    int frameWC = imageC.getWidth() / 8;
    int frameHC = imageC.getHeight();
    SpriteSheet sC = new SpriteSheet(1);
    sC.addAnimation(imageC, new int[] { 300, 300, 300, 300, 300, 300, 300, 9000 }, new int[] { frameWC, frameWC, frameWC, frameWC, frameWC, frameWC, frameWC, frameWC }, new int[] { frameHC, frameHC, frameHC, frameHC, frameHC, frameHC, frameHC, frameHC }, new int[] { 0, 1, 2, 3, 4, 5, 6, 7 });
    this.clockSpriteA = new AnimationPlayer(sC, 0, 0);
    this.clockSpriteA.setAnimation(0, true);
    this.state = 4;
    Image imageD = ImageLoader.load(ImageLoader.CLOCK_B_SHEET);
    int frameWD = imageD.getWidth() / 8;
    int frameHD = imageD.getHeight();
    SpriteSheet sD = new SpriteSheet(1);
    sD.addAnimation(imageD, new int[] { 300, 300, 300, 300, 300, 300, 300, 9000 }, new int[] { frameWD, frameWD, frameWD, frameWD, frameWD, frameWD, frameWD, frameWD }, new int[] { frameHD, frameHD, frameHD, frameHD, frameHD, frameHD, frameHD, frameHD }, new int[] { 0, 1, 2, 3, 4, 5, 6, 7 });
    this.clockSpriteB = new AnimationPlayer(sD, 0, 0);
    this.clockSpriteB.setAnimation(0, true);
    this.state = 4;
  }
  
  /**
   * Frees the current level, increments level and sets targetCount by its place in the group (23,
   * 14, 9), then rebuilds everything with startLevel. Afterwards the owner's levelScreen.startTime
   * is reset so the new countdown waits a full second before its first tick. Level 0, left after
   * level 9, becomes 1.
   */
  private void nextLevel() {
    releaseResources();
    disposeSprites();
    System.gc();
    this.level++;
    switch (this.level) {
      case 1:
        this.secondFillWidth = 0;
        this.fillWidth = 0;
        this.targetCount = 23;
        break;
      case 2:
        this.secondFillWidth = 0;
        this.fillWidth = 0;
        this.targetCount = 14;
        break;
      case 3:
        this.secondFillWidth = 0;
        this.fillWidth = 0;
        this.targetCount = 9;
        break;
      case 4:
        this.secondFillWidth = 0;
        this.fillWidth = 0;
        this.targetCount = 23;
        break;
      case 5:
        this.secondFillWidth = 0;
        this.fillWidth = 0;
        this.targetCount = 14;
        break;
      case 6:
        this.secondFillWidth = 0;
        this.fillWidth = 0;
        this.targetCount = 9;
        break;
      case 7:
        this.secondFillWidth = 0;
        this.fillWidth = 0;
        this.targetCount = 23;
        break;
      case 8:
        this.secondFillWidth = 0;
        this.fillWidth = 0;
        this.targetCount = 14;
        break;
      case 9:
        this.secondFillWidth = 0;
        this.fillWidth = 0;
        this.targetCount = 9;
        break;
    } 
    startLevel();
    this.owner.levelScreen.startTime = System.currentTimeMillis();
  }
  
  /**
   * Restores images without rebuilding any sprite. It dereferences both panels, so it is only
   * valid after startLevel.
   */
  public final void reloadImages() {
    this.cornerBadge = ImageLoader.load(ImageLoader.CORNER_BADGE);
    this.bottomIcon = ImageLoader.load(ImageLoader.BOTTOM_ICON);
    ImageLoader.load(ImageLoader.BANNER_BACK);
    this.timeIcon = ImageLoader.load(ImageLoader.TIME_ICON);
    this.cornerBadgeAlt = ImageLoader.load(ImageLoader.CORNER_BADGE_ALT);
    this.bottomIconAlt = ImageLoader.load(ImageLoader.BOTTOM_ICON_ALT);
    this.rightPanel.reloadImages();
    this.leftPanel.reloadImages();
    loadLevelImages(this.level);
  }
  
  /**
   * Draws the group background and decorations, the corner badge and timer, the state-specific
   * layer, and then the top bars and combo text. Later calls cover earlier ones. The centering
   * arithmetic shows that positions assume a 320 by 240 screen.
   */
  public final void paint(Graphics g) {
    int oldClipX, oldClipY, oldClipWidth, oldClipHeight;
    switch (this.level) {
      case 1:
      case 2:
      case 3:
        g.drawImage(this.bgLevels1to3, 0, 0, 0);
        this.stirSprite.draw(g, 280, 16);
        this.cupSprite.draw(g, 215, 14);
        this.cupSpriteA.draw(g, 21, 20);
        break;
      case 4:
      case 5:
      case 6:
        g.drawImage(this.bgLevels4to6, 0, 0, 0);
        this.cupSpriteB.draw(g, -15, 0);
        this.sprite2.draw(g, 45, 11);
        this.sprite3.draw(g, 274, 13);
        break;
      case 7:
      case 8:
      case 9:
        g.drawImage(this.bgLevels7to9, 0, 0, 0);
        this.sprite4.draw(g, 240, 5);
        this.clockA.draw(g, 77, 17);
        this.clockB.draw(g, 197, 28);
        // Only one side clock is visible at a time, matching update, which advances only the
        // selected one.
        if (this.toggleLeft) {
          this.clockSpriteA.draw(g, 0, 120);
          break;
        } 
        this.clockSpriteB.draw(g, 270, 120);
        break;
    } 
    if (this.state != 6 && this.state != 9)
      g.drawImage(this.cornerBadge, 320 - this.cornerBadge.getWidth() - 2, 240 - this.cornerBadge.getHeight(), 0); 
    if (this.state != 10 && this.state != 6 && this.state != 9) {
      g.drawImage(this.timeIcon, 33 + this.shakeX, 165, 0);
      if (this.timeLeft >= 0)
        GameState.drawText(g, this.timeText, 33 + this.shakeX + 16 - GameState.textWidth(this.timeText, (byte)5) / 2, 197, 5); 
    } 
    switch (this.state) {
      case -1:
        this.leftPanel.drawStage(g);
        this.rightPanel.paint(g);
        break;
      case 2:
        // In state 2 the right panel is drawn under the left stage. Any exception is printed so
        // that the rest of the frame still draws.
        try {
          this.rightPanel.paint(g);
          this.leftPanel.drawStage(g);
        } catch (Exception err) {
          err.printStackTrace();
        } 
        break;
      case 3:
        this.leftPanel.drawStage(g);
        this.rightPanel.paint(g);
        break;
      case 4:
        this.leftPanel.drawStage(g);
        this.rightPanel.paint(g);
        paintBubble(g);
        // The success banner blinks during the first sweep until blinkCount reaches 3.
        if (this.blinkOn && this.blinkCount < 3)
          g.drawImage(this.successBanner, (320 - this.successBanner.getWidth()) / 2, 77, 0); 
        break;
      case 13:
        switch (this.level) {
          case 1:
            g.drawImage(this.introImageA, 0, 0, 0);
            this.cupView.paint(g);
            break;
          case 4:
            g.drawImage(this.introImageB, 0, 0, 0);
            this.cupView.paint(g);
            break;
          case 7:
            g.drawImage(this.introImageC, 0, 0, 0);
            this.cupView.paint(g);
            break;
        } 
        g.drawImage(this.bottomIcon, 2, 240 - this.bottomIcon.getHeight() - 2, 0);
        break;
      case 9:
        if (this.endImage != null)
          g.drawImage(this.endImage, 0, 0, 0); 
        break;
      case 14:
        g.drawImage(this.titleBg, 0, 0, 0);
        this.tutorialSprite.draw(g, 100, 38);
        g.drawImage(this.panelOverlay, 42, 110, 0);
        GameState.drawText(g, this.hudLabel, 82, 132, 8);
        break;
      // Second sweep: the slash outline is drawn first, then slashB is drawn through a
      // 5-pixel-tall clip at slideY so that only the marker strip shows. The caller's clip is
      // restored afterwards; otherwise everything drawn later would be cut to that strip.
      case 16:
        this.leftPanel.drawStage(g);
        this.rightPanel.paint(g);
        oldClipX = g.getClipX();
        oldClipY = g.getClipY();
        oldClipWidth = g.getClipWidth();
        oldClipHeight = g.getClipHeight();
        g.drawImage(this.slashA, 240, 80, 0);
        g.setClip(Math.abs(this.slideX), this.slideY, this.slashA.getWidth(), 5);
        g.drawImage(this.slashB, 240, 80, 0);
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        paintBubble(g);
        break;
      case 6:
        this.leftPanel.drawStage(g);
        this.rightPanel.paint(g);
        // The tilt image follows effectY until effectY passes 20. The timeout animation appears
        // once effectY reaches -4 and the right-panel animation once it reaches 0, so both can
        // show if both end conditions hold.
        if (this.effectY <= 20)
          g.drawImage(this.tiltImage, 0, this.effectY - 10, 0); 
        if (this.timeLeft == 0 && this.effectY >= -4)
          this.effectSpriteA.draw(g, 80, 0); 
        if (this.rightPanel.remaining <= 0 && this.effectY >= 0)
          this.effectSpriteB.draw(g, 37, 97); 
        g.drawImage(this.bottomIcon, 2, 240 - this.bottomIcon.getHeight() - 2, 0);
        break;
      case 11:
        this.leftPanel.drawStage(g);
        this.rightPanel.paint(g);
        // The overlay and the blinking fail banner are hidden while the right panel is in its
        // state 2.
        if (this.rightPanel.state != 2) {
          this.overlay.paint(g);
          if (this.blinkOn)
            g.drawImage(this.failBanner, (320 - this.failBanner.getWidth()) / 2, 77, 0); 
        } 
        break;
      case 12:
        this.leftPanel.drawStage(g);
        this.rightPanel.paint(g);
        // Tally lines blink in phases chosen by tipStep, which rises by one per blink, about every
        // 700 ms. Below 2 the old score shows, at 3 and 4 the time bonus, and above 5 the new
        // total; at 2 and 5 nothing shows, leaving a pause between lines. Example: 23 seconds left
        // shows "(23x 100)" and "2300".
        if (this.blinkOn && this.tipStep < 2) {
          GameState.drawText(g, this.textTable.text(33), (320 - GameState.textWidth(this.textTable.text(33), (byte)7)) / 2, 240 - GameState.textHeight(7) - 105, 7);
          GameState.drawText(g, this.scoreText, (320 - GameState.textWidth(this.scoreText, (byte)7)) / 2, 240 - GameState.textHeight(7) - 85, 7);
          break;
        } 
        if (this.blinkOn && this.tipStep > 2 && this.tipStep < 5) {
          GameState.drawText(g, this.leftPanel.comboPrefix + this.textTable.text(34), (320 - GameState.textWidth(this.leftPanel.comboPrefix + this.textTable.text(34), (byte)7)) / 2, 240 - GameState.textHeight(7) - 105, 7);
          this.countText = "(" + this.timeLeft + "x 100" + ")";
          GameState.drawText(g, this.countText, (320 - GameState.textWidth(this.countText, (byte)7)) / 2, 240 - GameState.textHeight(7) - 85, 7);
          GameState.drawText(g, "" + this.timeLeft * 100, (320 - GameState.textWidth("" + this.timeLeft * 100, (byte)7)) / 2, 240 - GameState.textHeight(7) - 65, 7);
          break;
        } 
        if (this.blinkOn && this.tipStep > 5) {
          GameState.drawText(g, this.textTable.text(35), (320 - GameState.textWidth(this.textTable.text(35), (byte)7)) / 2, 240 - GameState.textHeight(7) - 105, 7);
          GameState.drawText(g, this.totalText, (320 - GameState.textWidth(this.totalText, (byte)7)) / 2, 240 - GameState.textHeight(7) - 85, 7);
        } 
        break;
    } 
    // The top bars and the footer are skipped in the full-screen states 6, 9, 10, 13 and 14. Each
    // bar is a 140-pixel black track with a fill on top. In state 11 the left outline blinks, and
    // in state 4 the right one does.
    if (this.state != 9 && this.state != 6 && this.state != 10 && this.state != 13 && this.state != 14) {
      g.setColor(0);
      g.fillRect(5, 2, 140, 5);
      g.setColor(255);
      g.fillRect(5, 2, this.fillWidth, 5);
      g.setColor(16711680);
      if (this.state == 11 && this.blinkOn && this.rightPanel.state != 2)
        g.drawRect(5, 2, 140, 5); 
      if (this.secondFillWidth >= 140)
        this.secondFillWidth = 140; 
      g.setColor(0);
      g.fillRect(175, 2, 140, 5);
      g.setColor(16711680);
      g.fillRect(175, 2, this.secondFillWidth, 5);
      g.setColor(7239167);
      if (this.state == 4 && this.blinkOn)
        g.drawRect(175, 2, 140, 5); 
      GameState.drawText(g, this.footerText, (320 - GameState.textWidth(this.footerText, (byte)4)) / 2 - 125, 217, 4);
      if (this.state != 6 && this.state != 9 && this.state != 10 && this.state != 12) {
        // The combo message shows only while the left panel's bonus runs and comboCount is above
        // 1. The label moves 5 pixels further left once comboCount has two digits, making room for
        // the wider number.
        if (this.leftPanel.bonusRunning && BubbleStage.comboCount > 1) {
          if (this.leftPanel.blinkOn && this.leftPanel.blinkCount < 4) {
            GameState.drawText(g, this.textTable.text(37), (320 - GameState.textWidth(this.textTable.text(37), (byte)4)) / 2 + 15, 240 - GameState.textHeight(4) - 85, 4);
            if (BubbleStage.comboCount > 9) {
              GameState.drawText(g, this.textTable.text(55), (320 - GameState.textWidth(this.textTable.text(55), (byte)4)) / 2 - 40, 240 - GameState.textHeight(4) - 85, 4);
            } else {
              GameState.drawText(g, this.textTable.text(55), (320 - GameState.textWidth(this.textTable.text(55), (byte)4)) / 2 - 35, 240 - GameState.textHeight(4) - 85, 4);
            } 
            GameState.drawText(g, BubbleStage.comboText, (320 - GameState.textWidth(BubbleStage.comboText, (byte)4)) / 2 - 25, 240 - GameState.textHeight(4) - 85, 4);
          } 
          // bonusMeter and bonusMax go in the argument positions that the other drawText calls use
          // for x and y.
          GameState.drawText(g, this.leftPanel.comboLabel, this.leftPanel.bonusMeter, this.leftPanel.bonusMax, 4);
        } 
        if (this.leftPanel.bonusRunning)
          GameState.drawText(g, this.leftPanel.comboLabel, this.leftPanel.bonusMeter, this.leftPanel.bonusMax, 4); 
      } 
    } 
  }
  
  /**
   * Advances the group's decorations, then the state-specific logic, then the panels, then the
   * end-of-level checks and the once-a-second countdown. The period arithmetic treats delta as the
   * milliseconds elapsed since the previous call.
   */
  public final void update(long delta) {
    long elapsed, hud;
    switch (this.level) {
      case 1:
      case 2:
      case 3:
        // Decorations freeze in states 6, 9, 10 and 12. A sprite that completes a loop is reset to
        // animation 0, so any one-off animation started elsewhere falls back to the idle one.
        if (this.state != 6 && this.state != 9 && this.state != 10 && this.state != 12)
          try {
            this.cupSpriteA.advance();
            this.stirSprite.advance();
            if (this.stirSprite.getLoopCount() > 0)
              this.stirSprite.setAnimation(0, true); 
            this.cupSprite.advance();
            if (this.cupSprite.getLoopCount() > 0)
              this.cupSprite.setAnimation(0, true); 
          } catch (Exception err) {
            err.printStackTrace();
          }  
        break;
      case 4:
      case 5:
      case 6:
        if (this.state != 6 && this.state != 9 && this.state != 10 && this.state != 12) {
          if (this.cupSpriteB != null)
            this.cupSpriteB.advance(); 
          if (this.sprite2 != null) {
            this.sprite2.advance();
            if (this.sprite2.getLoopCount() > 0)
              this.sprite2.setAnimation(0, true); 
          } 
          if (this.sprite3 != null) {
            this.sprite3.advance();
            if (this.sprite3.getLoopCount() > 0)
              this.sprite3.setAnimation(0, true); 
          } 
        } 
        break;
      case 7:
      case 8:
      case 9:
        if (this.state != 6 && this.state != 9 && this.state != 10 && this.state != 12) {
          this.clockA.advance();
          this.clockB.advance();
          if (this.sprite4 != null) {
            this.sprite4.advance();
            if (this.sprite4.getLoopCount() > 0)
              this.sprite4.setAnimation(0, true); 
          } 
          // After a full loop the active clock hands over to the other one. The break skips the
          // inactive clock for this frame.
          if (this.toggleLeft) {
            this.clockSpriteA.advance();
            if (this.clockSpriteA.getLoopCount() > 0) {
              this.toggleLeft = !this.toggleLeft;
              this.clockSpriteA.setAnimation(0, true);
            } 
            break;
          } 
          this.clockSpriteB.advance();
          if (this.clockSpriteB.getLoopCount() > 0) {
            this.toggleLeft = !this.toggleLeft;
            this.clockSpriteB.setAnimation(0, true);
          } 
        } 
        break;
    } 
    switch (this.state) {
      case 4:
        this.tickEnabled = true;
        elapsed = delta;
        if (this.tickEnabled) {
          // Fractional stepping: the accumulator grows by stepDelay times elapsed, its integer
          // part becomes the pixel step, and that part is subtracted back so the fraction carries
          // into the next frame. Slow frames therefore move the marker further instead of losing
          // time.
          this.stepAccumulator += MathUtil.mul(this.stepDelay, MathUtil.fixed((int)elapsed));
          int offset = MathUtil.integerPart(this.stepAccumulator);
          if (offset > 0)
            if (this.barX <= 95 + this.bubbleRim.getWidth() && this.barX > 95 && this.barReversed) {
              this.stepAccumulator = MathUtil.subtractFraction(this.stepAccumulator, MathUtil.fixed(offset));
              this.barX -= offset;
              if (this.barX <= 95) {
                this.barX = 95;
                this.barReversed = !this.barReversed;
                this.stepAccumulator = 0;
              } 
            } else if (this.barX >= 95 && this.barX < 95 + this.bubbleRim.getWidth() && !this.barReversed) {
              this.stepAccumulator = MathUtil.subtractFraction(this.stepAccumulator, MathUtil.fixed(offset));
              this.barX += offset;
              if (this.barX >= 95 + this.bubbleImage.getWidth() - 10) {
                this.barX = 95 + this.bubbleImage.getWidth() - 10;
                this.barReversed = !this.barReversed;
                this.stepAccumulator = 0;
              } 
            }  
        } 
        // Counts whole 250 ms periods, including the stored remainder, and keeps the new remainder
        // for the next call. Example: a remainder of 200 plus a delta of 80 gives one period and
        // leaves 30.
        hud = (elapsed + this.accumulatedTime) / 250L;
        this.accumulatedTime += elapsed - hud * 250L;
        if (hud > 0L)
          if (this.blinkOn) {
            this.blinkOn = false;
            this.blinkCount++;
          } else {
            this.blinkOn = true;
          }  
        this.overlay.update(elapsed);
        break;
      // Blinking stops and the left panel's animation is reset on each frame. effectY climbs by
      // the integer part of stepLimit times delta until it reaches 0. From then on the timeout and
      // right-panel animations advance, switching to animation 1, which holds the last frame,
      // after their first pass.
      case 6:
        this.blinkOn = false;
        this.leftPanel.animation.reset();
        this.stepAccum += MathUtil.mul(this.stepLimit, MathUtil.fixed((int)delta));
        this.stepDelta = MathUtil.integerPart(this.stepAccum);
        if (this.stepDelta > 0) {
          if (this.effectY < 0)
            this.effectY += this.stepDelta; 
          this.stepAccum = MathUtil.subtractFraction(this.stepAccum, MathUtil.fixed(this.stepDelta));
        } 
        if (this.effectY >= 0) {
          if (this.timeLeft == 0) {
            this.effectSpriteA.advance();
            if (this.effectSpriteA.getLoopCount() > 0)
              this.effectSpriteA.setAnimation(1, true); 
          } 
          if (this.rightPanel.remaining <= 0) {
            this.effectSpriteB.advance();
            if (this.effectSpriteB.getLoopCount() > 0)
              this.effectSpriteB.setAnimation(1, true); 
          } 
        } 
        break;
      // After 5000 ms on the end image, the sprites and the old LevelScreen are disposed and a new
      // LevelScreen is started. It goes to state 10 when the total score beats its scores[4] entry
      // and to 11 otherwise; KeyState.nextState = 3 then passes control on.
      case 9:
        elapsed = (delta + this.accumulatedTime) / 5000L;
        this.accumulatedTime += delta - elapsed * 5000L;
        if (elapsed > 0L) {
          disposeSprites();
          this.owner.levelScreen.dispose();
          this.owner.levelScreen = null;
          this.owner.levelScreen = new LevelScreen(this.owner);
          this.owner.levelScreen.start();
          this.owner.levelScreen.reset();
          if (this.owner.levelScreen.scores[4] < BubbleStage.totalScore) {
            this.owner.levelScreen.setState(10);
          } else {
            this.owner.levelScreen.setState(11);
          } 
          releaseResources();
          KeyState.nextState = 3;
          this.accumulatedTime = 0L;
        } 
        break;
      // Flips the blink every 150 ms while the fail overlay runs.
      case 11:
        elapsed = (delta + this.accumulatedTime) / 150L;
        this.accumulatedTime += delta - elapsed * 150L;
        if (elapsed > 0L) {
          if (this.blinkOn) {
            this.blinkOn = false;
          } else {
            this.blinkOn = true;
          } 
        } 
        this.overlay.update(delta);
        break;
      // The tally flips blinkOn every 350 ms, and tipStep counts each switch-off. After 5500 ms
      // the tally ends: after level 9 the end image loads and level becomes 0; otherwise nextLevel
      // builds the next level.
      case 12:
        elapsed = (delta + this.accumulatedTime) / 350L;
        this.accumulatedTime += delta - elapsed * 350L;
        if (elapsed > 0L)
          if (this.blinkOn) {
            this.blinkOn = false;
            this.tipStep++;
          } else {
            this.blinkOn = true;
          }  
        hud = (delta + this.secondAccum) / 5500L;
        this.secondAccum += delta - hud * 5500L;
        if (hud > 0L)
          if (this.level == 9) {
            this.finished = true;
            this.level = 0;
            this.endImage = ImageLoader.load(ImageLoader.END_IMAGE);
            setState(9);
          } else {
            disposeSprites();
            nextLevel();
            // startLevel leaves every level in state 13, so this switches levels without an intro
            // to the tutorial card.
            if (this.level != 1 && this.level != 4 && this.level != 7) {
              BubbleStage.comboCount = 0;
              this.introImageA = null;
              this.introImageB = null;
              this.introImageC = null;
              System.gc();
              setState(14);
            } 
          }  
        break;
      case 13:
        if (this.level == 1 || this.level == 4 || this.level == 7)
          switch (this.state) {
            case 13:
              this.cupView.update(delta);
              break;
          }  
        break;
      // The card lasts one loop of the tutorial animation. For levels after the first, the bars
      // and lastActionTime are held at 0 on every frame unless the session is finished. When the
      // loop ends, the first sweep restarts from 95 at a fresh random speed and state 4 begins.
      case 14:
        this.tutorialSprite.advance();
        if (!this.finished && this.level != 1) {
          this.fillWidth = 0;
          this.secondFillWidth = 0;
          this.lastActionTime = 0L;
        } 
        if (this.tutorialSprite.getLoopCount() > 0) {
          this.barReversed = false;
          this.tickEnabled = true;
          this.delayBase = 130;
          setStepDelay(this.delayBase);
          setSlideDelay(this.delayBase);
          setState(4);
        } 
        break;
      // Same stepping as state 4 but vertical: slideY runs between 80 and 80 plus the slashB
      // height until a key press clears slideActive.
      case 16:
        elapsed = delta;
        if (this.slideActive) {
          this.slideAccum += MathUtil.mul(this.slideDelay, MathUtil.fixed((int)elapsed));
          int offset = MathUtil.integerPart(this.slideAccum);
          if (offset > 0)
            if (this.slideY <= 80 + this.slashB.getHeight() && this.slideY > 80 && this.slideReverse) {
              this.slideAccum = MathUtil.subtractFraction(this.slideAccum, MathUtil.fixed(offset));
              this.slideY -= offset;
              if (this.slideY <= 80) {
                this.slideY = 80;
                this.slideReverse = !this.slideReverse;
                this.slideAccum = 0;
              } 
            } else if (this.slideY >= 80 && this.slideY < 80 + this.slashB.getHeight() && !this.slideReverse) {
              this.slideAccum = MathUtil.subtractFraction(this.slideAccum, MathUtil.fixed(offset));
              this.slideY += offset;
              if (this.slideY >= 80 + this.slashB.getHeight()) {
                this.slideY = 80 + this.slashB.getHeight();
                this.slideReverse = !this.slideReverse;
                this.slideAccum = 0;
              } 
            }  
        } 
        break;
    } 
    // The panels update in every state except 6, 7, 9, 10 and 12.
    if (this.state != 7 && this.state != 9 && this.state != 6 && this.state != 10 && this.state != 12) {
      this.leftPanel.update(delta);
      this.rightPanel.update(delta);
    } 
    // End checks. While the left panel still has items and the right bar is short of 140, an empty
    // right panel ends the level in state 6 and clears the owner's board. Otherwise, the time
    // bonus is added and the tally starts once 1500 ms have passed since lastActionTime. A level
    // above 9 always takes the first branch.
    if ((this.level > 9 || this.leftPanel.remaining > 0) && this.secondFillWidth < 140) {
      if (this.rightPanel.remaining <= 0 && !this.timeUp) {
        this.fillWidth = 0;
        this.secondFillWidth = 0;
        this.timeUp = true;
        this.finished = true;
        this.owner.board.clear();
        setState(6);
      } 
    } else if (this.state != 10 && this.state != 12 && this.state != 9 && this.state != 6 && this.state != 14 && System.currentTimeMillis() - this.lastActionTime > 1500L) {
      this.scoreText = null;
      this.scoreText = Integer.toString(BubbleStage.totalScore);
      // Every level applies the same bonus: timeLeft times 100 is added to BubbleStage.totalScore,
      // and timeUsed is measured from that level's starting time. Example on level 2 with 23
      // seconds left and a score of 5000: timeUsed 87, bonus 2300, scoreText "5000", totalText
      // "7300".
      if (this.state != 10)
        switch (this.level) {
          case 1:
            this.timeUsed = 60 - this.timeLeft;
            this.leftoverX = this.leftPanel.hitCount;
            this.bonusPoints = 0;
            this.bonusPoints = this.timeLeft * 100;
            this.previousScore = BubbleStage.totalScore;
            this.scoreText = null;
            this.scoreText = Integer.toString(BubbleStage.totalScore);
            BubbleStage.totalScore = this.bonusPoints + BubbleStage.totalScore;
            this.totalText = null;
            this.totalText = Integer.toString(BubbleStage.totalScore);
            break;
          case 2:
            this.timeUsed = 110 - this.timeLeft;
            this.leftoverX = this.leftPanel.hitCount;
            this.bonusPoints = 0;
            this.bonusPoints = this.timeLeft * 100;
            this.previousScore = BubbleStage.totalScore;
            this.scoreText = null;
            this.scoreText = Integer.toString(BubbleStage.totalScore);
            BubbleStage.totalScore = this.bonusPoints + BubbleStage.totalScore;
            this.totalText = null;
            this.totalText = Integer.toString(BubbleStage.totalScore);
            break;
          case 3:
            this.timeUsed = 140 - this.timeLeft;
            this.leftoverX = this.leftPanel.hitCount;
            this.bonusPoints = 0;
            this.bonusPoints = this.timeLeft * 100;
            this.previousScore = BubbleStage.totalScore;
            this.scoreText = null;
            this.scoreText = Integer.toString(BubbleStage.totalScore);
            BubbleStage.totalScore = this.bonusPoints + BubbleStage.totalScore;
            this.totalText = null;
            this.totalText = Integer.toString(BubbleStage.totalScore);
            break;
          case 4:
            this.timeUsed = 60 - this.timeLeft;
            this.leftoverX = this.leftPanel.hitCount;
            this.bonusPoints = 0;
            this.bonusPoints = this.timeLeft * 100;
            this.previousScore = BubbleStage.totalScore;
            this.scoreText = null;
            this.scoreText = Integer.toString(BubbleStage.totalScore);
            BubbleStage.totalScore = this.bonusPoints + BubbleStage.totalScore;
            this.totalText = null;
            this.totalText = Integer.toString(BubbleStage.totalScore);
            break;
          case 5:
            this.timeUsed = 100 - this.timeLeft;
            this.leftoverX = this.leftPanel.hitCount;
            this.bonusPoints = 0;
            this.bonusPoints = this.timeLeft * 100;
            this.previousScore = BubbleStage.totalScore;
            this.scoreText = null;
            this.scoreText = Integer.toString(BubbleStage.totalScore);
            BubbleStage.totalScore = this.bonusPoints + BubbleStage.totalScore;
            this.totalText = null;
            this.totalText = Integer.toString(BubbleStage.totalScore);
            break;
          case 6:
            this.timeUsed = 140 - this.timeLeft;
            this.leftoverX = this.leftPanel.hitCount;
            this.bonusPoints = 0;
            this.bonusPoints = this.timeLeft * 100;
            this.previousScore = BubbleStage.totalScore;
            this.scoreText = null;
            this.scoreText = Integer.toString(BubbleStage.totalScore);
            BubbleStage.totalScore = this.bonusPoints + BubbleStage.totalScore;
            this.totalText = null;
            this.totalText = Integer.toString(BubbleStage.totalScore);
            break;
          case 7:
            this.timeUsed = 60 - this.timeLeft;
            this.leftoverX = this.leftPanel.hitCount;
            this.bonusPoints = 0;
            this.bonusPoints = this.timeLeft * 100;
            this.previousScore = BubbleStage.totalScore;
            this.scoreText = null;
            this.scoreText = Integer.toString(BubbleStage.totalScore);
            BubbleStage.totalScore = this.bonusPoints + BubbleStage.totalScore;
            this.totalText = null;
            this.totalText = Integer.toString(BubbleStage.totalScore);
            break;
          case 8:
            this.timeUsed = 90 - this.timeLeft;
            this.leftoverX = this.leftPanel.hitCount;
            this.bonusPoints = 0;
            this.bonusPoints = this.timeLeft * 100;
            this.previousScore = BubbleStage.totalScore;
            this.scoreText = null;
            this.scoreText = Integer.toString(BubbleStage.totalScore);
            BubbleStage.totalScore = this.bonusPoints + BubbleStage.totalScore;
            this.totalText = null;
            this.totalText = Integer.toString(BubbleStage.totalScore);
            break;
          case 9:
            this.timeUsed = 140 - this.timeLeft;
            this.leftoverX = this.leftPanel.hitCount;
            this.bonusPoints = 0;
            this.bonusPoints = this.timeLeft * 100;
            this.previousScore = BubbleStage.totalScore;
            this.scoreText = null;
            this.scoreText = Integer.toString(BubbleStage.totalScore);
            BubbleStage.totalScore = this.bonusPoints + BubbleStage.totalScore;
            this.totalText = null;
            this.totalText = Integer.toString(BubbleStage.totalScore);
            break;
        }  
      setState(12);
    } 
    // Takes one second on the first call that comes more than 1000 ms after levelScreen.startTime,
    // then sets startTime to now, so a long gap between calls still costs only one second.
    // Counting pauses in the intro, tutorial, end and tally states and while the left panel has no
    // items. Example: 9 is shown as "09".
    if (this.state != 13 && this.state != 14 && this.timeLeft >= 0 && this.state != 6 && this.state != 9 && this.state != 10 && this.state != 12 && 
      this.leftPanel.remaining != 0 && System.currentTimeMillis() - this.owner.levelScreen.startTime > 1000L) {
      this.timeLeft--;
      this.timeText = null;
      if (this.timeLeft < 10) {
        this.timeText = "0" + this.timeLeft;
      } else {
        this.timeText = "" + this.timeLeft;
      } 
      this.owner.levelScreen.startTime = System.currentTimeMillis();
    } 
    // In the last five seconds shakeX is 2 on frames that complete no 100 ms period and 0 on
    // frames that do, which makes the timer jitter. While at least 3 seconds remain and sound is
    // on, SoundPlayer.play runs on every such frame.
    if (this.timeLeft <= 5 && this.timeLeft > 0) {
      hud = (delta + this.shakeAccum) / 100L;
      this.shakeAccum += delta - hud * 100L;
      if (hud == 0L) {
        this.shakeX = 2;
      } else {
        this.shakeX = 0;
      } 
      if (this.timeLeft >= 3 && 
        this.state != 6 && this.state != 9 && this.state != 10 && this.state != 12 && 
        KeyState.soundOn)
        SoundPlayer.play(); 
    } else if (this.timeLeft == 0 && !this.timeUp) {
      this.fillWidth = 0;
      this.secondFillWidth = 0;
      this.timeUp = true;
      this.finished = true;
      setState(6);
    } 
  }
  
  /**
   * Drops the HUD, title and intro images, clears the right panel's images, calls release on every
   * sprite that was built, then calls ImageLoader.releaseAll. The sprites themselves stay
   * referenced, so their images must be restored by reloadImages or loadLevelImages, or the
   * sprites rebuilt, before paint draws them.
   */
  public final void releaseResources() {
    this.cornerBadge = null;
    this.cornerBadgeAlt = null;
    this.timeIcon = null;
    this.bottomIconAlt = null;
    if (this.rightPanel != null) {
      PlayScreen panel = this.rightPanel;
      panel.spriteImage = null;
      panel.backImage = null;
      panel.frontImage = null;
      panel.markerImage = null;
      panel.animation.release();
    } 
    if (this.leftPanel != null)
      this.leftPanel.releaseAnimation(); 
    if (this.cupSpriteB != null)
      this.cupSpriteB.release(); 
    if (this.cupSprite != null)
      this.cupSprite.release(); 
    if (this.stirSprite != null)
      this.stirSprite.release(); 
    if (this.sprite2 != null)
      this.sprite2.release(); 
    if (this.sprite4 != null)
      this.sprite4.release(); 
    if (this.sprite3 != null)
      this.sprite3.release(); 
    if (this.cupSpriteA != null)
      this.cupSpriteA.release(); 
    if (this.clockA != null)
      this.clockA.release(); 
    if (this.clockB != null)
      this.clockB.release(); 
    if (this.clockSpriteA != null)
      this.clockSpriteA.release(); 
    if (this.clockSpriteB != null)
      this.clockSpriteB.release(); 
    this.titleBgA = null;
    this.introImageA = null;
    this.introImageB = null;
    this.introImageC = null;
    this.clockBase = null;
    ImageLoader.releaseAll();
    System.gc();
  }
  
  /**
   * Releases images first, then disposes and nulls the group sprites and the overlay. cupSpriteA,
   * stirSprite, clockA, clockB and the effect sprites stay set; startLevel rebuilds whichever ones
   * the next level needs.
   */
  public final void disposeSprites() {
    releaseResources();
    if (this.cupSpriteB != null) {
      this.cupSpriteB.dispose();
      this.cupSpriteB = null;
    } 
    if (this.clockSpriteA != null) {
      this.clockSpriteA.dispose();
      this.clockSpriteA = null;
    } 
    if (this.clockSpriteB != null) {
      this.clockSpriteB.dispose();
      this.clockSpriteB = null;
    } 
    if (this.cupSprite != null) {
      this.cupSprite.dispose();
      this.cupSprite = null;
    } 
    if (this.sprite2 != null) {
      this.sprite2.dispose();
      this.sprite2 = null;
    } 
    if (this.sprite3 != null) {
      this.sprite3.dispose();
      this.sprite3 = null;
    } 
    if (this.sprite4 != null) {
      this.sprite4.dispose();
      this.sprite4 = null;
    } 
    this.clockBase = null;
    this.timeText = null;
    if (this.overlay != null) {
      System.gc();
      this.overlay = null;
    } 
  }
  
  /**
   * Applies the same bounds reset that startLevel and the state-4 key handler perform inline:
   * cleared, alpha 12, origin 161,174, disabled.
   */
  public final void resetPanelState() {
    this.leftPanel.bounds.clear();
    this.leftPanel.bounds.setAlpha(12);
    this.leftPanel.bounds.setOrigin(161, 174);
    this.leftPanel.bounds.setEnabled(false);
  }
  
  /**
   * Starts a right-panel round in state 3. It sets the panel's score flag by level group, then
   * sizes the board from a cursor that the left panel picks.
   */
  public final void beginRound() {
    this.blinkCount = 0;
    this.state = 3;
    this.rightPanel.locked = false;
    this.rightPanel.board.clear();
    PlayScreen panel = this.rightPanel;
    boolean resetScore;
    // For levels 1 to 6, a round that follows a score of 1 becomes a waiting round with score 0.
    // Levels 7 to 9 never wait.
    if (panel.game.level == 1 || panel.game.level == 2 || panel.game.level == 3) {
      resetScore = (panel.score == 1);
    } else if (panel.game.level == 5 || panel.game.level == 4 || panel.game.level == 6) {
      resetScore = (panel.score == 1);
    } else {
      resetScore = false;
    } 
    if (resetScore) {
      panel.waiting = true;
      // The threshold falls between 190 and 249: the remainder modulo 60, plus 190.
      panel.threshold = Math.abs(panel.random.nextInt()) % 60 + 190;
      panel.score = 0;
    } else {
      panel.waiting = false;
      if (panel.game.level == 1 || panel.game.level == 2 || panel.game.level == 3) {
        panel.score = 1;
      } else if (panel.game.level == 5 || panel.game.level == 4 || panel.game.level == 6) {
        // For levels 4 to 6 the gap between scoring rounds grows. Starting from bonus 0 and
        // multiplier 0, the rounds go score 1 (bonus 1), wait, 0, then 1 (multiplier 2, bonus 2),
        // wait, 0, 0, then 1 again, each gap one round longer.
        if (panel.bonus == 0) {
          panel.score = 1;
          panel.multiplier++;
          panel.bonus += panel.multiplier;
        } else {
          panel.score = 0;
          panel.bonus--;
        } 
      } else if (panel.game.level == 9 || panel.game.level == 7 || panel.game.level == 8) {
        panel.score = 0;
      } 
    } 
    this.rightPanel.board.setAlpha(8);
    this.rightPanel.board.setOrigin(148, 52);
    // The right panel targets a cursor chosen by the left panel, and its board is sized from that
    // cursor's offset.
    this.rightPanel.cursor = this.leftPanel.random();
    this.rightPanel.selection = this.leftPanel.getOffset(this.rightPanel.cursor);
    PlayScreen panelC = this.rightPanel;
    int selectionValue = this.rightPanel.selection;
    panelC.board.setSize(5, selectionValue);
    this.rightPanel.board.setEnabled(true);
  }
  
  
  /**
   * Reads KeyState bits for the current state and clears the ones it acts on, so one press is not
   * handled twice. Key 64 opens the menu except in the intro, the tutorial card, state 6 and the
   * end image, and is cleared in every case. Key 131072 always jumps to the next level.
   */
  public final void handleInput() {
    if (KeyState.isDown(64)) {
      if (this.state != 13 && this.state != 14 && this.state != 6 && this.state != 9)
        this.owner.showMenu(); 
      KeyState.clear(64);
    } 
    // In state 3 every other input is discarded on each frame by KeyState.reset.
    if (this.state == 3) {
      if (KeyState.isDown(64)) {
        this.owner.showMenu();
        KeyState.clear(64);
      } 
      KeyState.reset();
    } 
    switch (this.state) {
      // Stops the first sweep and leaves barX where it stopped, because update no longer runs
      // state 4. The second sweep then starts from slideY 80 moving down, with the left panel's
      // bounds reset and disabled.
      case 4:
        if (KeyState.isDown(16) || KeyState.isDown(4096) || KeyState.isDown(524288)) {
          this.tickEnabled = false;
          this.slideActive = true;
          this.slideReverse = false;
          this.slideX = 240;
          this.slideY = 80;
          setState(16);
          this.leftPanel.bounds.clear();
          this.leftPanel.bounds.setAlpha(12);
          this.leftPanel.bounds.setOrigin(161, 174);
          this.leftPanel.bounds.setEnabled(false);
          KeyState.clear(16);
          KeyState.clear(4096);
          KeyState.clear(32);
        } 
        break;
      case 16:
        // Confirms the second sweep. The two stop positions become the size of the left panel's
        // bounds, which are then enabled; state becomes 2 directly, without setState, and both
        // markers return to their starting positions. Example: barX 200 and slideY 100 give
        // setSize(120, 80).
        if (KeyState.isDown(16) || KeyState.isDown(4096) || KeyState.isDown(524288)) {
          this.slideActive = false;
          this.leftPanel.state = 0;
          this.leftPanel.animation.setAnimation(0, true);
          this.sliderOffset = this.barX - 160;
          this.itemCount = 220 - this.slideY;
          this.leftPanel.bounds.setSize(this.itemCount, 2 * this.sliderOffset);
          this.leftPanel.bounds.setEnabled(true);
          this.state = 2;
          this.barX = 95;
          this.barY = 135;
          this.slideX = 240;
          this.slideY = 80;
          KeyState.clear(16);
          KeyState.clear(4096);
          KeyState.clear(32);
        } 
        break;
      // Any action key skips the intro: the intro images are released, the combo count is zeroed,
      // and the tutorial card starts.
      case 13:
        if (KeyState.isDown(32) || KeyState.isDown(16) || KeyState.isDown(4096) || KeyState.isDown(524288)) {
          this.introImageA = null;
          this.introImageB = null;
          this.introImageC = null;
          System.gc();
          BubbleStage.comboCount = 0;
          setState(14);
        } 
        this.cupView.handleInput();
        break;
      // All input is ignored while the fail overlay shows.
      case 11:
        KeyState.reset();
        break;
      // A key press here only rebuilds the vectors. Leaving the end image is driven by the 5000 ms
      // timer in update.
      case 9:
        if (KeyState.isDown(32) || KeyState.isDown(16) || KeyState.isDown(4096) || KeyState.isDown(524288)) {
          this.itemsA = new Vector();
          this.itemsB = new Vector();
          this.itemsC = new Vector();
          for (int i = 0; i < 3; i++)
            this.itemsA.addElement(new Integer(i)); 
          for (int j = 0; j < 3; j++)
            this.itemsB.addElement(new Integer(j)); 
          for (int k = 0; k < 3; k++)
            this.itemsC.addElement(new Integer(k)); 
        } 
        break;
      // If the session is not finished, a key press advances to the next level. Otherwise it
      // replaces the owner's LevelScreen the same way the end-image timer does.
      case 10:
        if (!this.finished) {
          if (KeyState.isDown(32) || KeyState.isDown(16) || KeyState.isDown(4096) || KeyState.isDown(524288)) {
            this.fillWidth = 0;
            this.secondFillWidth = 0;
            this.lastActionTime = 0L;
            disposeSprites();
            nextLevel();
            KeyState.clear(32);
            KeyState.clear(16);
            KeyState.clear(4096);
          } 
        } else if (KeyState.isDown(32) || KeyState.isDown(16) || KeyState.isDown(4096) || KeyState.isDown(524288)) {
          disposeSprites();
          this.owner.levelScreen.dispose();
          this.owner.levelScreen = null;
          this.owner.levelScreen = new LevelScreen(this.owner);
          this.owner.levelScreen.start();
          this.owner.levelScreen.reset();
          if (this.owner.levelScreen.scores[4] < BubbleStage.totalScore) {
            this.owner.levelScreen.setState(10);
          } else {
            this.owner.levelScreen.setState(11);
          } 
          releaseResources();
          KeyState.nextState = 3;
          KeyState.clear(32);
          KeyState.clear(16);
          KeyState.clear(4096);
        } 
        break;
      // After the level-end animation, a key press releases everything and starts a new
      // LevelScreen in state 10 or 11, depending on whether the total score beats its scores[4]
      // entry.
      case 6:
        if (KeyState.isDown(32) || KeyState.isDown(16) || KeyState.isDown(4096) || KeyState.isDown(524288)) {
          releaseResources();
          disposeSprites();
          this.owner.levelScreen.dispose();
          this.owner.levelScreen = null;
          this.owner.levelScreen = new LevelScreen(this.owner);
          this.itemsA = new Vector();
          this.itemsB = new Vector();
          this.itemsC = new Vector();
          for (int i = 0; i < 3; i++)
            this.itemsA.addElement(new Integer(i)); 
          for (int j = 0; j < 3; j++)
            this.itemsB.addElement(new Integer(j)); 
          for (int k = 0; k < 3; k++)
            this.itemsC.addElement(new Integer(k)); 
          this.owner.levelScreen.start();
          this.owner.levelScreen.reset();
          if (this.owner.levelScreen.scores[4] < BubbleStage.totalScore) {
            this.owner.levelScreen.setState(10);
          } else {
            this.owner.levelScreen.setState(11);
          } 
          releaseResources();
          KeyState.nextState = 3;
          KeyState.clear(32);
          KeyState.clear(16);
          KeyState.clear(4096);
        } 
        break;
    } 
    if (KeyState.isDown(131072)) {
      nextLevel();
      KeyState.clear(131072);
    } 
  }
  
  
  /**
   * Cuts a two-frame animation from clockBase, so it throws if clockBase was not loaded first.
   * startLevel loads it through loadLevelImages for levels 7 to 9.
   */
  private void buildSpriteB() {
    SpriteSheet s = new SpriteSheet(1);
    int i = this.clockBase.getWidth() / 2;
    int j = this.clockBase.getHeight();
    s.addAnimation(this.clockBase, new int[] { 1000, 300 }, new int[] { i, i }, new int[] { j, j }, new int[] { 0, 1, 0 });
    this.clockA = new AnimationPlayer(s, 0, 0);
    this.clockA.setAnimation(0, true);
    this.state = 4;
  }
  
  /**
   * Builds clockB from the two-frame CLOCK_B_ALT sheet, played as 0,1,0.
   */
  private void setupTimer() {
    Image timer = ImageLoader.load(ImageLoader.CLOCK_B_ALT);
    int frameW = timer.getWidth() / 2;
    int frameH = timer.getHeight();
    SpriteSheet s = new SpriteSheet(1);
    s.addAnimation(timer, new int[] { 1000, 300 }, new int[] { frameW, frameW }, new int[] { frameH, frameH }, new int[] { 0, 1, 0 });
    this.clockB = new AnimationPlayer(s, 0, 0);
    this.clockB.setAnimation(0, true);
    this.state = 4;
  }
  
  /**
   * Loads the three title backgrounds and picks the one for this group, sets the cup-count label
   * by the level's place in its group (6, 10 or 15), and rebuilds the tutorial sprite. It runs
   * from startLevel and again on every entry into state 14. Level 0 matches no branch and keeps
   * the previous background and label.
   */
  private void loadMenuImages() {
    this.titleBgA = ImageLoader.load(ImageLoader.TITLE_BG_A);
    this.titleBgB = ImageLoader.load(ImageLoader.TITLE_BG_B);
    this.titleBgC = ImageLoader.load(ImageLoader.TITLE_BG_C);
    this.panelOverlay = ImageLoader.load(ImageLoader.PANEL_OVERLAY);
    if (this.level == 4 || this.level == 5 || this.level == 6) {
      this.titleBg = this.titleBgB;
    } else if (this.level == 7 || this.level == 8 || this.level == 9) {
      this.titleBg = this.titleBgC;
    } else if (this.level == 1 || this.level == 2 || this.level == 3) {
      this.titleBg = this.titleBgA;
    } 
    switch (this.level) {
      case 1:
        this.hudLabel = null;
        System.gc();
        this.hudLabel = " Filling 6 Cups";
        break;
      case 2:
        this.hudLabel = null;
        System.gc();
        this.hudLabel = " Filling 10 Cups";
        break;
      case 3:
        this.hudLabel = null;
        System.gc();
        this.hudLabel = " Filling 15 Cups";
        break;
      case 4:
        this.hudLabel = null;
        System.gc();
        this.hudLabel = " Filling 6 Cups";
        break;
      case 5:
        this.hudLabel = null;
        System.gc();
        this.hudLabel = " Filling 10 Cups";
        break;
      case 6:
        this.hudLabel = null;
        System.gc();
        this.hudLabel = " Filling 15 Cups";
        break;
      case 7:
        this.hudLabel = null;
        System.gc();
        this.hudLabel = " Filling 6 Cups";
        break;
      case 8:
        this.hudLabel = null;
        System.gc();
        this.hudLabel = " Filling 10 Cups";
        break;
      case 9:
        this.hudLabel = null;
        System.gc();
        this.hudLabel = " Filling 15 Cups";
        break;
    } 
    Image tutorialImage = ImageLoader.load(ImageLoader.TUTORIAL_SHEET);
    int frameW = tutorialImage.getWidth() / 11;
    int frameH = tutorialImage.getHeight();
    SpriteSheet s = new SpriteSheet(1);
    // An eleven-frame sheet played 0 to 10 once. The first completed loop is what ends the
    // tutorial card in update.
    s.addAnimation(tutorialImage, new int[] { 
          400, 200, 200, 200, 200, 200, 200, 200, 200, 200, 
          200, 400 }, new int[] { 
          frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, frameW, 
          frameW, frameW }, new int[] { 
          frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, frameH, 
          frameH, frameH }, new int[] { 
          0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
          10 });
    this.tutorialSprite = new AnimationPlayer(s, 0, 0);
  }
  
  /**
   * Stores the state, then runs entry work. State 6 builds the level-end animation, with a timeout
   * taking precedence over an empty right panel; state 14 refreshes the score texts and reloads
   * the menu images; state 13 loads the group's intro. It ends with KeyState.reset so that keys
   * held during the change are not seen by the new state.
   */
  public final void setState(int state) {
    this.state = state;
    if (this.state != 9) {
      // The strip is cut into 11 equal frames. Animation 0 plays 0 to 10 once; animation 1 holds
      // frame 10, and update switches to it after the first loop.
      if (state == 6 && this.timeLeft == 0) {
        this.tiltImage = ImageLoader.load(ImageLoader.TILT);
        this.cupStrip = ImageLoader.load(ImageLoader.CUP_STRIP);
        int i = this.cupStrip.getWidth() / 11;
        int j = this.cupStrip.getHeight();
        SpriteSheet s = new SpriteSheet(1);
        s.addAnimation(this.cupStrip, new int[] { 
              100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 
              100, 100 }, new int[] { 
              i, i, i, i, i, i, i, i, i, i, 
              i, i }, new int[] { 
              j, j, j, j, j, j, j, j, j, j, 
              j, j }, new int[] { 
              0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
              10 });
        s.addAnimation(this.cupStrip, new int[] { 
              100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 
              100, 100 }, new int[] { 
              i, i, i, i, i, i, i, i, i, i, 
              i, i }, new int[] { 
              j, j, j, j, j, j, j, j, j, j, 
              j, j }, new int[] { 
              10, 10, 10, 10 });
        this.effectSpriteA = new AnimationPlayer(s, 0, 0);
        this.effectSpriteA.setAnimation(0, true);
      } else if (state == 6 && this.rightPanel.remaining <= 0) {
        this.tiltImage = ImageLoader.load(ImageLoader.TILT);
        this.cupStripB = ImageLoader.load(ImageLoader.CUP_STRIP_B);
        int i = this.cupStripB.getWidth() / 11;
        int j = this.cupStripB.getHeight();
        SpriteSheet s = new SpriteSheet(1);
        s.addAnimation(this.cupStripB, new int[] { 
              100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 
              100, 100 }, new int[] { 
              i, i, i, i, i, i, i, i, i, i, 
              i, i }, new int[] { 
              j, j, j, j, j, j, j, j, j, j, 
              j, j }, new int[] { 
              0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
              10 });
        s.addAnimation(this.cupStripB, new int[] { 
              100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 
              100, 100 }, new int[] { 
              i, i, i, i, i, i, i, i, i, i, 
              i, i }, new int[] { 
              j, j, j, j, j, j, j, j, j, j, 
              j, j }, new int[] { 
              10, 10, 10, 10 });
        this.effectSpriteB = new AnimationPlayer(s, 0, 0);
        this.effectSpriteB.setAnimation(0, true);
      } else if (state == 14) {
        this.scoreText = null;
        this.totalText = null;
        Integer.toString(this.leftoverX);
        Integer.toString(this.timeUsed);
        this.scoreText = Integer.toString(this.previousScore);
        Integer.toString(this.bonusPoints);
        this.totalText = Integer.toString(BubbleStage.totalScore);
        this.footerText = null;
        this.footerText = "" + BubbleStage.totalScore;
      } 
    }
    // Levels 4 and 7 drop the previous group's title and level backgrounds before loading their
    // own intro, so two groups' backgrounds are never loaded together.
    if (this.state == 13) {
      if (this.level == 1) {
        this.introImageA = ImageLoader.load(ImageLoader.INTRO_A);
      } else if (this.level == 4) {
        this.titleBgA = null;
        this.bgLevels1to3 = null;
        System.gc();
        this.introImageB = ImageLoader.load(ImageLoader.INTRO_B);
      } else if (this.level == 7) {
        this.titleBgB = null;
        this.bgLevels4to6 = null;
        System.gc();
        this.introImageC = ImageLoader.load(ImageLoader.INTRO_C);
      } 
    } else if (this.state == 14) {
      System.gc();
      loadMenuImages();
    } 
    System.currentTimeMillis();
    KeyState.reset();
  }
  
  /**
   * Draws a new sweep speed between delay and 1000 through MathUtil.randomRange. A larger value
   * moves barX further per millisecond, because the step scales with it.
   */
  public final void setStepDelay(int delay) {
    this.stepDelay = MathUtil.randomRange(delay, 1000);
  }
  
  /**
   * Draws the bubble, then the rim only through a 5-pixel-wide clip at barX, which turns the rim
   * slice into the moving marker. The caller's clip is restored afterwards.
   */
  private void paintBubble(Graphics g) {
    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();
    g.drawImage(this.bubbleImage, 95, 135, 0);
    g.setClip(Math.abs(this.barX), this.barY, 5, this.bubbleImage.getHeight());
    g.drawImage(this.bubbleRim, 95, 135, 0);
    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
  }
  
  /**
   * Draws a new speed for the second sweep between delay and 1000 through MathUtil.randomRange.
   */
  public final void setSlideDelay(int delay) {
    this.slideDelay = MathUtil.randomRange(delay, 1000);
  }
}

/*
 * Runs the menu screens outside gameplay as a state machine keyed by screenState. setScreen
 * prepares labels, layout, soft keys and scroll range for each screen. Each frame, update reads
 * key masks from GameCanvas2 and moves between screens, tick advances the active popup widget, and
 * paint draws the current screen. The scrolling lists share cursorIndex, scrollTop, scrollBottom,
 * visibleRows and itemCount, which computeScrollRange must set before moveCursor and
 * drawScrollList read them. Pointer input is split: a press records a point, drawScrollList
 * hit-tests it while painting, and the release turns a confirmed hit into a synthetic key press.
 * Five name and score pairs are kept in the score_rms record store, and init must run before any
 * other call.
 */
package unnamed;

import com.manthanstudio.midlet.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Menu screens outside gameplay: the main scrolling menu (setScreen 0), the
// options list (3), the in-game menu (7), text panels and confirmation prompts,
// the high-score table (2) and the name-entry screen (10).
public final class HighScoreScreen implements CommandListener {

    // Owning game canvas.
    private GameCanvas2 game;
    // Menu label arrays for the various screens.
    private String[] labelsMain = null;
    /**
     * Options-screen rows: the sound toggle, the vibration toggle, and a third row that opens the
     * reset-scores confirmation (screen 8).
     */
    private String[] labelsOptions = null;
    /**
     * In-game menu rows (screen 7). Row 0 reloads gameplay, rows 1 and 2 toggle sound and
     * vibration, and row 3 opens confirmation screen 9.
     */
    private String[] labelsAlt = null;
    // Background and cursor sprites for the scrolling menus.
    private Image background = null;
    /**
     * Sprite currently used by drawScrollList and computeScrollRange. It is switched between
     * cursorNormal and cursorSelected as screens change, and both methods check it for null.
     */
    private Image cursorImage = null;
    // Cached UI / decoration images.
    private Image decoImgA;
    /**
     * Its width centres each name character in drawNameEntry, and its height offsets the text y
     * there.
     */
    private Image decoImgB;
    private Image softKeyBack;
    private Image softKeyMiddle;
    /**
     * leftKeyIndex and rightKeyIndex select among these three: 0 is back, 1 is middle, 2 is next.
     */
    private Image softKeyNext;
    /**
     * The lit variants are loaded only when GameCanvas2.pointerSupported is true. drawLeftKey and
     * drawRightKey use them while the matching soft key is reported as held.
     */
    private Image softKeyBackLit;
    private Image softKeyMiddleLit;
    private Image softKeyNextLit;
    // Display labels for the on/off toggles.
    private static String soundLabel;
    private static String vibrationLabel;
    // Title text drawn at the top of the screen.
    private String statusText = "";
    // Soft-key indices into the bottom-bar key table (-1 = hidden).
    private int leftKeyIndex;
                  // left soft-key slot
    private int rightKeyIndex;
                 // right soft-key slot
    // Current modal panel widget.
    private MenuWidget popup;
    // Localized-text store.
    private TextStore texts;
    // Active screen id for this panel.
    public int screenState = -1;
    private int highlightOffset = 0;
    int cursorIndex = 0;
          // scroll cursor index

    // Scroll-list bookkeeping (top / bottom visible rows and item count).
    private int itemCount;
    /**
     * Index of the last visible row. moveCursor keeps scrollBottom - scrollTop equal to
     * visibleRows while the window slides.
     */
    private int scrollBottom;
    private int transitionTimer = 1000;
                      // lists are drawn and navigable only while this is 1000
    private int drawY;
            // scroll drawing y
    private int visibleRows;
            // index of the last row that fits in the list box
    private int scrollTop = 0;
          // topmost visible row

    // Current panel's bounding box.
    private Bounds layout;
    // Player name typed on the high-score entry screen.
    private static String playerName;
    // Wall-clock time at which a new game was started.
    public long startTime;
    // Scratch text buffer reused while drawing table rows.
    private String scoreText = "";
    // Running y position used while drawing the score rows.
    private int rowY;
    // Saved cursor index, restored when leaving the options screen.
    private int savedCursor = 0;
    // Name text box x and text y on the name-entry screen.
    private int nameBoxX;
    private int nameBoxY;
    // Cursor sprites for the main menu and for the option lists.
    private Image cursorNormal;
    private Image cursorSelected;
    // High-score persistence lists (names and scores) loaded from record store.
    private String[] highScoreNames = GameLayout.playerNames;
    public int[] highScores = GameLayout.playerScores;
    // Text origin offset when drawing scrolling rows.
    private int textOffset = 0;
    // Editable name buffer for the high-score entry screen.
    private StringBuffer nameBuffer;
    // Title and hint widgets on the name-entry screen.
    private MenuWidget titleWidget;
    private MenuWidget hintWidget;
    // MIDP native text box used to capture the typed player name.
    private TextBox nameTextBox;
    private Command exitCommand;
    // Submit / exit commands for the name text box.
    private Command submitCommand;
    // Last pointer down position, for hit-testing menu items.
    private int pointerX;
    private int pointerY;
    // Saved hit rectangles for screens that draw menu items directly in paint().
    private int hitX;
    private int hitY;
    private int hitWidth;
    private int hitHeight;
    // Whether the pressed pointer position lies on a menu item.
    private boolean touched;

    /**
     * Only keeps the canvas. Texts, images, labels and the layout stay unset until init runs, so
     * update and paint must not be called before it.
     */
    public HighScoreScreen(GameCanvas2 canvas) {
        new StringBuffer("_ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        touched = false;
        this.game = canvas;
    }

    // --- init: load label strings, menu arrays and start the main menu (screen 0) ---
    public final void init() {
        // The store is loaded before the first texts.get lookup, because every label below comes
        // from it.
        texts = TextStore.getInstance();
        texts.load();
        // Provisional toggle labels; they are replaced a few lines below by the on/off variants
        // picked from the current flags.
        soundLabel = texts.get(20);
        vibrationLabel = texts.get(21);
        loadImages();

        // Main-menu rows. The index here is the value update's case 0 switches on: 0 opens screen
        // 13, 1 opens screen 1, 2 opens the score table, 3 opens options, 4 opens the text panel
        // of screen 4, and 5 opens prompt screen 6.
        this.labelsMain = new String[6];
        this.labelsMain[2] = this.texts.get(38);

        this.labelsMain[5] = this.texts.get(2);

        this.labelsMain[0] = this.texts.get(11);

        this.labelsMain[1] = this.texts.get(12);

        this.labelsMain[3] = this.texts.get(13);

        this.labelsMain[4] = this.texts.get(14);




        // Gives the game screen three fresh queues, each holding 0, 1, 2 in that order.
        // resetToMenu rebuilds them the same way before calling init again.
        game.gameScreen.queueA = new Vector<Integer>();
        game.gameScreen.queueB = new Vector<Integer>();
        game.gameScreen.queueC = new Vector<Integer>();
        for (int i = 0; i < 3; i++) {
            game.gameScreen.queueA.addElement(new Integer(i));
        }
        for (int i = 0; i < 3; i++) {
            game.gameScreen.queueB.addElement(new Integer(i));
        }
        for (int i = 0; i < 3; i++) {
            game.gameScreen.queueC.addElement(new Integer(i));
        }




        this.labelsOptions = new String[3];
        // The sound and vibration labels reflect the current flags.
        if (GameCanvas2.soundOn) {
            soundLabel = this.texts.get(45);

        } else {
            soundLabel = this.texts.get(46);

        }
        // Picks one of two texts from the current vibration flag, as the if/else above does for
        // sound.
        vibrationLabel = texts.get(GameCanvas2.vibrateOn ? 47 : 48);

        this.labelsOptions[0] = soundLabel;
        this.labelsOptions[1] = vibrationLabel;

        this.labelsOptions[2] = this.texts.get(41);


        this.labelsAlt = new String[4];

        this.labelsAlt[0] = this.texts.get(24);


        // Rows 1 and 2 of the in-game menu reuse the same toggle labels as rows 0 and 1 of
        // options.
        this.labelsAlt[1] = soundLabel;
        this.labelsAlt[2] = vibrationLabel;

        this.labelsAlt[3] = this.texts.get(9);

        this.layout = GameLayout.hitBox;


        // setScreen(0) computes the scroll range from labelsMain, so every label array must be
        // filled before this call.
        setScreen(0);

    }

    // Loads the images used by the menu screens.
    public final void loadImages() {
        ImageLoader.load(ImageLoader.IMG_MENU_FRAME);
        ImageLoader.load(ImageLoader.IMG_MENU_HEADER);
        ImageLoader.load(ImageLoader.IMG_MENU_ICON);
        ImageLoader.load(ImageLoader.IMG_MENU_BADGE);
        background = ImageLoader.load(ImageLoader.IMG_BACKGROUND);
        decoImgA = ImageLoader.load(ImageLoader.IMG_NAME_SLOT);
        decoImgB = ImageLoader.load(ImageLoader.IMG_NAME_FRAME);
        cursorNormal = ImageLoader.load(ImageLoader.IMG_CURSOR);
        cursorSelected = ImageLoader.load(ImageLoader.IMG_CURSOR_OPTIONS);
        // When images are reloaded while the options screen (3) is showing, the options cursor is
        // kept instead of the main-menu one.
        cursorImage = cursorNormal;
        if (screenState == 3) {
            cursorImage = cursorSelected;
        }
        softKeyBack = ImageLoader.load(ImageLoader.IMG_SOFTKEY_BACK);
        softKeyMiddle = ImageLoader.load(ImageLoader.IMG_SOFTKEY_MIDDLE);
        softKeyNext = ImageLoader.load(ImageLoader.IMG_SOFTKEY_NEXT);
        if (GameCanvas2.pointerSupported) {
            softKeyBackLit = ImageLoader.load(ImageLoader.IMG_SOFTKEY_BACK_LIT);

            softKeyMiddleLit = ImageLoader.load(ImageLoader.IMG_SOFTKEY_MIDDLE_LIT);

            softKeyNextLit = ImageLoader.load(ImageLoader.IMG_SOFTKEY_NEXT_LIT);

        }
    }
    /**
     * Advances the popup by the elapsed time on screens 1, 4, 12 and 13, which carry a text popup;
     * the other screens have nothing timed. Case 12 calls the popup without a null check, because
     * update's case 6 always builds one before switching to 12.
     */
    public final void tick(long elapsed) {
        switch (this.screenState) {
            case 0: break;
            case 1:{
                if (this.popup != null)
                    this.popup.update(elapsed);


            }break;
            case 2: break;
            case 3: break;
            case 4:{
                if (this.popup != null)
                    this.popup.update(elapsed);


            }break;
            case 6: break;
            case 7: break;
            case 8: break;
            case 9: break;
            case 10: break;
            case 11: break;
            case 12:{
                popup.update(elapsed);



            }break;
            case 13:{
                if (popup != null)
                    popup.update(elapsed);

            }break;
        }
    }
    /**
     * Per-frame input step. Each case tests key masks on GameCanvas2, changes screen or a setting,
     * and most end with clearAllKeys so a press acts only once.
     */
    public final void update() {
        switch (this.screenState) {
            case 0:{

                // The list reacts only while transitionTimer is 1000, the value setScreen gives to
                // every list screen.
                if (this.transitionTimer == 1000) {
                    if (GameCanvas2.isPressed(1) || GameCanvas2.isPressed(512)) {
                        // Moving up wraps around: with 6 rows, row 0 becomes row 5. moveCursor
                        // then adjusts the visible window while the key mask is still set.
                        if (this.cursorIndex > 0) {
                            this.cursorIndex = this.cursorIndex - 1;
                            this.moveCursor();
                        } else {
                            this.cursorIndex = this.itemCount - 1;
                            this.moveCursor();
                        }
                    } else if (GameCanvas2.isPressed(2) || GameCanvas2.isPressed(32768)) {
                        // Moving down wraps the other way: in a 6-row menu, row 5 becomes row 0.
                        if (this.cursorIndex < this.itemCount - 1) {
                            this.cursorIndex = this.cursorIndex + 1;
                            this.moveCursor();
                        } else {
                            this.cursorIndex = 0;
                            this.moveCursor();
                        }
                    } else if (GameCanvas2.isPressed(16)
                            || GameCanvas2.isPressed(32)
                            || GameCanvas2.isPressed(4096)) {
                        switch (this.cursorIndex) {
                            case 0:

                                // setScreen has no case for 13, so the layout, popup, title and
                                // soft keys are all set here after the call.
                                this.setScreen(13);

                                this.layout = GameLayout.topBox;


                                // The popup is inset 10 pixels on each side of topBox, giving x +
                                // 10 and width - 20.
                                this.popup = new MenuWidget(this.texts.get(50), (byte) 2, 10 + this.layout.x, this.layout.y, this.layout.width - 20, this.layout.height);

                                this.popup.alignMode = 1;

                                this.statusText = this.texts.get(51);


                                // Only the left soft key shows here. Update's case 13 starts a new
                                // game when a select mask arrives.
                                this.rightKeyIndex = -1;
                                this.leftKeyIndex = 0;

                                break;



                            case 1:

                                this.setScreen(1);

                                // Screen 1 is also missing from setScreen, so the text popup,
                                // title and a right-only soft key are set here.
                                this.layout = GameLayout.topBox;

                                this.popup = new MenuWidget(this.texts.get(10), (byte) 2, 10 + this.layout.x, this.layout.y, this.layout.width - 20, this.layout.height);



                                this.statusText = this.texts.get(12);

                                this.rightKeyIndex = 2;
                                this.leftKeyIndex = -1;


                                break;

                            case 2:
                                // setScreen(2) shows the left key, but the two lines after it swap
                                // to a right-only key. Leaving the table opened from the main menu
                                // therefore needs mask 64.
                                this.setScreen(2);

                                this.leftKeyIndex = -1;
                                this.rightKeyIndex = 2;

                                this.statusText = this.texts.get(38);

                                // Refreshes the table from the record store before paint's case 2
                                // draws it. A failed load leaves the arrays as they were.
                                loadScores();
                                break;

                            case 3:

                                // Remembers the main-menu row, because setScreen(3) resets
                                // cursorIndex to 0 and back on options restores this value.
                                this.savedCursor = this.cursorIndex;
                                this.setScreen(3);
                                this.cursorImage = this.cursorSelected;
                                this.transitionTimer = 1000;
                                // setScreen(3) already chose midBox and a scroll range. These
                                // lines replace the layout with lowBox and recompute the range, so
                                // the later values are the ones used.
                                this.layout = GameLayout.lowBox;

                                this.computeScrollRange(this.labelsOptions, this.layout);

                                this.cursorIndex = 0;
                                this.itemCount = this.labelsOptions.length;
                                this.leftKeyIndex = 0;
                                this.rightKeyIndex = 2;

                                this.statusText = this.texts.get(13);


                                break;
                            case 4:

                                this.setScreen(4);

                                this.layout = GameLayout.wideBox;
                                // Reads the application version attribute and joins it between two
                                // texts as " |v" + version.
                                String version = GameMIDlet.instance.getAppProperty("MIDlet-Version");
                                String message = this.texts.get(22) + " |v" + version + this.texts.get(23);


                                this.popup = new MenuWidget(message, (byte) 2, this.layout.x, this.layout.y, this.layout.width, this.layout.height);


                                this.statusText = this.texts.get(14);

                                this.leftKeyIndex = -1;
                                this.rightKeyIndex = 2;


                                break;
                            case 5:

                                // Row 5 opens prompt screen 6, a popup centred on the 240x320
                                // screen. For example, a 200x100 popup lands at (20, 110).
                                this.setScreen(6);


                                this.popup = new MenuWidget(this.texts.get(7), (byte) 1, 240);

                                this.popup.setPosition((240 - this.popup.width) / 2, (320 - this.popup.height) / 2);

                                this.leftKeyIndex = 0;
                                this.rightKeyIndex = 1;

                                break;
                        }
                    }
                }
                // Runs on every frame of screen 0, whether or not a key acted, so a held key does
                // not fire again on the next frame.
                GameCanvas2.clearAllKeys();
                GameCanvas2.clearAllKeys();
                break;
            }
            case 1:{

                // Mask 64 goes back to the main menu. It is cleared on its own because this case
                // does not call clearAllKeys, which leaves the other keys for the popup.
                if (GameCanvas2.isPressed(64)) {
                    this.setScreen(0);
                    GameCanvas2.clearPressed(64);

                }

                // The popup reads the remaining key state itself.
                this.popup.handleInput();

                break;
            }
            case 2:{
                // Each exit works only when its soft key is showing. After the main menu, left is
                // hidden, so only mask 64 leaves. After setScreen(2) from score entry or reset,
                // right is hidden, so only a select mask leaves.
                if (this.leftKeyIndex != -1
                        && (GameCanvas2.isPressed(32) || GameCanvas2.isPressed(16) || GameCanvas2.isPressed(4096))) {


                    this.cursorImage = this.cursorNormal;
                    this.setScreen(0);
                }

                if (this.rightKeyIndex != -1 && GameCanvas2.isPressed(64)) {
                    this.setScreen(0);

                }
                GameCanvas2.clearAllKeys();
                break;
            }
            case 3:{

                // Back from options restores the saved main-menu row after setScreen(0), since
                // setScreen(0) does not touch cursorIndex.
                if (GameCanvas2.isPressed(64)) {
                    this.cursorImage = this.cursorNormal;
                    this.setScreen(0);
                    this.cursorIndex = this.savedCursor;

                } else if (this.transitionTimer == 1000) {
                    if (GameCanvas2.isPressed(1) || GameCanvas2.isPressed(512)) {
                        if (this.cursorIndex > 0) {
                            this.cursorIndex = this.cursorIndex - 1;
                            this.moveCursor();
                        } else {
                            this.cursorIndex = this.itemCount - 1;
                            this.moveCursor();
                        }
                    } else if (GameCanvas2.isPressed(2) || GameCanvas2.isPressed(32768)) {
                        if (this.cursorIndex < this.itemCount - 1) {
                            this.cursorIndex = this.cursorIndex + 1;
                            this.moveCursor();
                        } else {
                            this.cursorIndex = 0;
                            this.moveCursor();
                        }
                    } else if (GameCanvas2.isPressed(16)
                            || GameCanvas2.isPressed(32)
                            || GameCanvas2.isPressed(4096)) {
                        switch (this.cursorIndex) {
                            case 0:
                                // Turning sound off only flips the flag and its label. Turning it
                                // on also calls start and play on audio id 1.
                                if (GameCanvas2.soundOn) {
                                    GameCanvas2.soundOn = false;


                                    soundLabel = this.texts.get(46);
                                    // The label array is patched in place, so the next paint shows
                                    // the new state without running setScreen again.
                                    this.labelsOptions[0] = soundLabel;
                                    break;
                                }

                                GameCanvas2.soundOn = true;


                                soundLabel = this.texts.get(45);
                                this.labelsOptions[0] = soundLabel;

                                this.game.audio.start((byte) 1);
                                this.game.audio.play((byte) 1, 1);

                                break;


                            case 1:
                                // Vibration follows the same pattern; switching it on fires
                                // GameUtil.vibrate once.
                                if (GameCanvas2.vibrateOn) {
                                    GameCanvas2.vibrateOn = false;

                                    vibrationLabel = this.texts.get(48);
                                    this.labelsOptions[1] = vibrationLabel;

                                    break;
                                }
                                GameCanvas2.vibrateOn = true;

                                vibrationLabel = this.texts.get(47);
                                this.labelsOptions[1] = vibrationLabel;

                                GameUtil.vibrate();

                                break;

                            case 2:

                                // The third row opens the reset confirmation (screen 8). The
                                // popup's given bounds are replaced by centring it on the 240x320
                                // screen.
                                this.popup = new MenuWidget(this.texts.get(39), (byte) 1, 0, 30, 240, 80);
                                this.popup.setPosition((240 - this.popup.width) / 2, (320 - this.popup.height) / 2);

                                this.leftKeyIndex = 0;
                                this.rightKeyIndex = 1;

                                this.setScreen(8);
                                break;

                        }
                    }
                }
                GameCanvas2.clearAllKeys();
                GameCanvas2.clearAllKeys();
                break;
            }
            case 4:{
                // Same as case 1: mask 64 returns to the menu, and the popup handles the rest of
                // the input.
                if (GameCanvas2.isPressed(64)) {

                    this.setScreen(0);
                }
                this.popup.handleInput();

                break;
            }
            case 6:{

                if (GameCanvas2.isPressed(32) || GameCanvas2.isPressed(16) || GameCanvas2.isPressed(4096)) {
                    // Confirming on screen 6 builds a full-width text popup with the version
                    // number and moves to screen 12, where a further confirm exits. Mask 64
                    // instead returns to the menu.
                    String version = GameMIDlet.instance.getAppProperty("MIDlet-Version");
                    String message = this.texts.get(26) + "|v" + version + this.texts.get(27);


                    this.layout = GameLayout.wideBox;

                    this.popup = new MenuWidget(message, (byte) 2, this.layout.x, this.layout.y, this.layout.width, this.layout.height);

                    this.leftKeyIndex = 0;
                    this.rightKeyIndex = -1;

                    this.setScreen(12);


                }
                if (GameCanvas2.isPressed(64))
                    this.setScreen(0);
                GameCanvas2.clearAllKeys();
                break;
            }
            case 7:{


                // Set on every frame because screen 7 can be entered while either sprite is
                // active.
                this.cursorImage = this.cursorSelected;

                if (this.transitionTimer == 1000) {
                    if (GameCanvas2.isPressed(1) || GameCanvas2.isPressed(512)) {
                        if (this.cursorIndex > 0) {
                            this.cursorIndex = this.cursorIndex - 1;
                            this.moveCursor();
                        } else {
                            this.cursorIndex = this.itemCount - 1;
                            this.moveCursor();
                        }
                    } else if (GameCanvas2.isPressed(2) || GameCanvas2.isPressed(32768)) {
                        if (this.cursorIndex < this.itemCount - 1) {
                            this.cursorIndex = this.cursorIndex + 1;
                            this.moveCursor();
                        } else {
                            this.cursorIndex = 0;
                            this.moveCursor();
                        }
                    } else if (GameCanvas2.isPressed(16)
                            || GameCanvas2.isPressed(32)
                            || GameCanvas2.isPressed(4096)) {
                        switch (this.cursorIndex) {


                            case 0:

                                // Resume reloads gameplay assets on the game screen and sets the
                                // canvas state to 4.
                                this.game.gameScreen.reloadAssets();

                                GameCanvas2.state = 4;
                                break;

                            case 1:
                                if (GameCanvas2.soundOn) {
                                    GameCanvas2.soundOn = false;


                                    soundLabel = this.texts.get(46);
                                    this.labelsAlt[1] = soundLabel;
                                    break;
                                }

                                GameCanvas2.soundOn = true;


                                soundLabel = this.texts.get(45);
                                this.labelsAlt[1] = soundLabel;

                                this.game.audio.start((byte) 1);
                                this.game.audio.play((byte) 1, 1);

                                break;


                            case 2:
                                if (GameCanvas2.vibrateOn) {
                                    GameCanvas2.vibrateOn = false;

                                    vibrationLabel = this.texts.get(48);
                                    this.labelsAlt[2] = vibrationLabel;
                                    break;
                                }
                                GameCanvas2.vibrateOn = true;

                                vibrationLabel = this.texts.get(47);
                                this.labelsAlt[2] = vibrationLabel;

                                GameUtil.vibrate();
                                break;

                            // The fourth row opens confirmation screen 9. Update's case 9 then
                            // hands every frame to resetToMenu.
                            case 3:

                                this.popup = new MenuWidget(this.texts.get(25), (byte) 1, 240);

                                this.popup.setPosition((240 - this.popup.width) / 2, (320 - this.popup.height) / 2);

                                this.leftKeyIndex = 0;
                                this.rightKeyIndex = 1;

                                this.setScreen(9);
                                break;
                        }
                    }
                }
                GameCanvas2.clearAllKeys();
                break;

            }
            case 8:{
                if (GameCanvas2.isPressed(32) || GameCanvas2.isPressed(16) || GameCanvas2.isPressed(4096)) {

                    // Overwrites the table with the defaults and saves it, then shows the table.
                    // setScreen(2) leaves only the left key, so the table is closed with a select
                    // mask.
                    resetScores();
                    this.setScreen(2);

                }
                if (GameCanvas2.isPressed(64)) {

                    // Back returns to options. setScreen(3) already resets the cursor to row 0 and
                    // sets these same soft keys.
                    this.setScreen(3);
                    this.leftKeyIndex = 0;
                    this.rightKeyIndex = 2;
                }
                GameCanvas2.clearAllKeys();

                break;
            }
            case 9:{
                // resetToMenu tests confirm and back itself and clears the keys itself.
                resetToMenu();

                break;
            }
            case 10:{

                // submitScore acts only on a select mask and already clears the keys at its end.
                submitScore();
                GameCanvas2.clearAllKeys();

                break;
            }
            case 11:{

                if (GameCanvas2.isPressed(32) || GameCanvas2.isPressed(16) || GameCanvas2.isPressed(4096)) {


                    this.setScreen(0);


                }
                GameCanvas2.clearAllKeys();

                break;
            }
            case 12:{


                if (GameCanvas2.isPressed(32) || GameCanvas2.isPressed(16) || GameCanvas2.isPressed(4096)) {
                    // A confirm on screen 12 shuts the game down and exits the application.
                    this.game.shutdown();
                    GameMIDlet.instance.exit();
                    GameCanvas2.clearAllKeys();
                }

                this.popup.handleInput();
                break;
            }
            case 13:{

                if (GameCanvas2.isPressed(32) || GameCanvas2.isPressed(16) || GameCanvas2.isPressed(4096)) {

                    // A confirm on screen 13 starts a new game. The game screen's state, stage,
                    // meters and counter and the static score fields are reset before startGame,
                    // and startTime records the wall-clock start.
                    this.game.gameScreen.setState(13);


                    this.game.gameScreen.stage = 1;
                    // The chained assignment sets both meters to 0.
                    this.game.gameScreen.pourMeter = this.game.gameScreen.fillMeter = 0;
                    this.game.gameScreen.counter = 0;

                    GameScene.totalScore = 0;
                    this.game.gameScreen.statusText = null;
                    // The score is shown as text, so "0" right after the reset.
                    this.game.gameScreen.statusText = "" + GameScene.totalScore;
                    GameScene.multiplier = 100;
                    GameScene.scoreStep = 100;
                    GameScene.roundCount = 0;
                    this.game.startGame();

                    startTime = System.currentTimeMillis();
                    GameCanvas2.clearAllKeys();




                }
                this.popup.handleInput();
                break;
            }
        }

    }
    // Draws the current screen.
    public final void paint(Graphics g) {

        // Clears the whole 240x320 screen to black before each case draws; some cases repeat the
        // clear.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);


        switch (this.screenState) {
            case 0:{

                // The main menu uses its own background, fetched from ImageLoader on each paint,
                // and lists labelsMain inside layout.
                g.drawImage(ImageLoader.load(ImageLoader.IMG_MENU_BACKGROUND), 0, 0, 0);

                this.drawScrollList(g, this.labelsMain, this.transitionTimer, 2, this.layout);


                break;
            }
            case 1:{

                g.drawImage(background, 0, 0, 0);



                this.popup.paint(g);

                // Centres the title: x = (240 - width) / 2, so a 100-pixel title starts at x 70,
                // at y 10 in font 3.
                TextPainter.drawString(g, this.statusText, (240 - TextPainter.stringWidth(this.statusText, (byte) 3)) / 2, 10, 3);



                drawLeftKey(g);
                drawRightKey(g);

                break;
            }
            case 2:{
                g.drawImage(background, 0, 0, 0);
                TextPainter.drawString(g, this.statusText, (240 - TextPainter.stringWidth(this.statusText, (byte) 3)) / 2, 10, 3);



                // Draws five rows starting at y 76, each advancing by the font height plus 28.
                // With a 12-pixel font, rows sit at 76, 116, 156, 196 and 236. Names are
                // left-aligned at x 30, and scores end at x 210.
                this.rowY = 76;
                for (int i = 0; i < 5; i++) {



                    TextPainter.drawString(g, this.highScoreNames[i], 30, this.rowY, 1);


                    // scoreText is emptied and then appended to, which turns the int into its
                    // decimal text.
                    this.scoreText = "";
                    this.scoreText += this.highScores[i];



                    TextPainter.drawString(g, this.scoreText, 210 - TextPainter.stringWidth(this.scoreText, (byte) 1), this.rowY, 1);


                    this.rowY += TextPainter.fontHeight(1) + 28;
                }
                drawLeftKey(g);
                drawRightKey(g);
                break;
            }
            case 3:{


                g.drawImage(background, 0, 0, 0);


                TextPainter.drawString(g, this.statusText, (240 - TextPainter.stringWidth(this.statusText, (byte) 3)) / 2, 10, 3);



                this.drawScrollList(g, this.labelsOptions, this.transitionTimer, 2, this.layout);
                drawRightKey(g);


                break;
            }
            case 4:{

                g.drawImage(background, 0, 0, 0);


                // A failure in the popup's paint is printed, so the title and soft key still draw
                // below it.
                try {
                    this.popup.paint(g);
                } catch (Exception localException) {
                    localException.printStackTrace();

                }


                TextPainter.drawString(g, this.statusText, (240 - TextPainter.stringWidth(this.statusText, (byte) 3)) / 2, 10, 3);


                drawRightKey(g);

                break;
            }
            case 6:{
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);

                g.drawImage(background, 0, 0, 0);



                this.popup.paint(g);

                drawLeftKey(g);
                drawRightKey(g);
                break;
            }
            case 7:{

                g.drawImage(background, 0, 0, 0);


                TextPainter.drawString(g, this.statusText, (240 - TextPainter.stringWidth(this.statusText, (byte) 3)) / 2, 10, 3);

                this.drawScrollList(g, this.labelsAlt, this.transitionTimer, 2, this.layout);
                drawRightKey(g);



                break;
            }
            case 8:{
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);

                g.drawImage(background, 0, 0, 0);



                this.popup.paint(g);

                drawLeftKey(g);
                drawRightKey(g);

                break;
            }
            case 9:{
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);

                g.drawImage(background, 0, 0, 0);



                this.popup.paint(g);

                drawLeftKey(g);
                drawRightKey(g);

                break;
            }
            case 10:{
                // Name entry draws its own background, title, hint and name box before the soft
                // keys.
                drawNameEntry(g);
                drawLeftKey(g);
                drawRightKey(g);
                break;
            }
            case 11:{

                g.setColor(0);
                g.fillRect(0, 0, 240, 320);

                g.drawImage(background, 0, 0, 0);



                this.popup.paint(g);

                drawLeftKey(g);
                drawRightKey(g);
                break;
            }
            case 12:{
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);

                g.drawImage(background, 0, 0, 0);



                popup.paint(g);

                drawLeftKey(g);
                drawRightKey(g);
                break;
            }
            case 13:{

                g.drawImage(background, 0, 0, 0);


                this.popup.paint(g);
                TextPainter.drawString(g, this.statusText, (240 - TextPainter.stringWidth(this.statusText, (byte) 3)) / 2, 10, 3);



                drawLeftKey(g);
                drawRightKey(g);
                break;
            }
        }

    }

    /**
     * Input for confirmation screen 9. A select mask rebuilds the menu from scratch: the toggle
     * labels are restored, game images released, the queues rebuilt and init run, then the main
     * menu shows. Mask 64 returns to the in-game menu (screen 7).
     */
    private void resetToMenu() {


        if (GameCanvas2.isPressed(32) || GameCanvas2.isPressed(16) || GameCanvas2.isPressed(4096)) {

            this.labelsOptions[0] = soundLabel;
            this.labelsOptions[1] = vibrationLabel;
            this.cursorIndex = 0;
            this.cursorImage = this.cursorNormal;
            this.game.gameScreen.releaseImages();
            this.game.gameScreen.queueA = new Vector<Integer>();
            this.game.gameScreen.queueB = new Vector<Integer>();
            this.game.gameScreen.queueC = new Vector<Integer>();
            for (int i = 0; i < 3; i++) {
                this.game.gameScreen.queueA.addElement(new Integer(i));
            }
            for (int i = 0; i < 3; i++) {
                this.game.gameScreen.queueB.addElement(new Integer(i));
            }
            for (int i = 0; i < 3; i++) {
                this.game.gameScreen.queueC.addElement(new Integer(i));
            }
            // init reloads texts, images and labels and ends with setScreen(0), which the next
            // line repeats.
            this.init();
            this.setScreen(0);
        }

        if (GameCanvas2.isPressed(64))
            this.setScreen(7);
        GameCanvas2.clearAllKeys();
    }

    // After the cursor moved, shift the visible list window when the
    // cursor runs off it or wraps around.
    private void moveCursor() {
        // Called right after cursorIndex changes, while the mask that moved it is still set;
        // update clears keys only afterwards. Moving down past scrollBottom slides the window by
        // one row, so with visibleRows 3, a window of 0..3 and a cursor on 4, the window becomes
        // 1..4.
        if (this.scrollBottom < this.itemCount - 1
                && (GameCanvas2.isPressed(2)
                || GameCanvas2.isPressed(32768))) {
            if (this.cursorIndex == this.scrollBottom + 1) {
                this.scrollTop = this.scrollTop + 1;
                this.scrollBottom = this.scrollBottom + 1;

            }
        } else if (this.scrollTop > 0
                && (GameCanvas2.isPressed(1)
                || GameCanvas2.isPressed(512))
                && this.cursorIndex == this.scrollTop - 1) {
            this.scrollTop = this.scrollTop - 1;
            this.scrollBottom = this.scrollBottom - 1;

        }

        // Handles the wrap cases. Down onto row 0 snaps the window to 0..visibleRows. Up onto the
        // last row sets it to (itemCount-1-visibleRows)..(itemCount-1), so with 6 rows and
        // visibleRows 3 the window becomes 2..5.
        if (this.cursorIndex == 0
                && (GameCanvas2.isPressed(2)
                || GameCanvas2.isPressed(32768))) {
            this.scrollTop = 0;
            this.scrollBottom = this.visibleRows;

        } else if (this.cursorIndex == this.itemCount - 1
                && (GameCanvas2.isPressed(1)
                || GameCanvas2.isPressed(512))) {
            this.scrollBottom = this.itemCount - 1;
            this.scrollTop = this.scrollBottom
                    - this.visibleRows;

        }
    }

    // drawScrollList — render the visible menu rows inside the given bounds with
    // the cursor highlight; on touch screens, records the hit rectangle of the
    // row under the last pointer press and moves the cursor onto it.
    private void drawScrollList(Graphics g, String[] labels, int transitionTimer, int font1, Bounds bounds) {
        // A null label array draws nothing.
        if (labels != null) {

            try {


                this.drawY = bounds.y;
                // Draws rows scrollTop through scrollTop + visibleRows inclusive, which is
                // visibleRows + 1 rows, so labels needs that many entries past scrollTop. An
                // out-of-range row throws, and the catch at the end stops drawing for this frame.
                if (transitionTimer == 1000)

                    for (int i = this.scrollTop; i <= this.scrollTop + this.visibleRows; i++) {
                        this.textOffset = 0;


                        // Centres the label in the box: (box width - label width) / 2, so a
                        // 200-wide box and an 80-pixel label give an offset of 60.
                        this.textOffset = bounds.width - TextPainter.stringWidth(labels[i], (byte) 1);

                        this.textOffset /= 2;
                        // On key-only devices, the main-menu cursor is drawn at the box's left
                        // edge behind the current row, centred on a font-3 line.
                        if (this.screenState != 3
                                && this.screenState != 7
                                && i == this.cursorIndex
                                && this.cursorImage != null

                                && !GameCanvas2.pointerSupported) {



                            g.drawImage(this.cursorImage, bounds.x, this.drawY + (TextPainter.fontHeight(3) - this.cursorImage.getHeight()) / 2, 0);


                        }
                        if (this.cursorImage != null) {
                            // Screens 3 and 7 use the option row layout in the else branch; every
                            // other screen uses the main-menu layout.
                            if (this.screenState != 3
                                    && this.screenState != 7) {
                                // Each main-menu row advances by half the cursor height plus 10,
                                // with at least 18px, so the text y (textY) is the row's top before
                                // the advance.
                                this.drawY = this.drawY + Math.max(this.cursorImage.getHeight() / 2 + 10, 18);


                                int textX = bounds.x + this.textOffset;
                                int textY = this.drawY - Math.max(this.cursorImage.getHeight() / 2 + 10, 18);


                                if (GameCanvas2.pointerSupported) {

                                    int boxX = bounds.x;
                                    // Example: with a 30-pixel cursor, a font-3 height of 20 and a
                                    // row top of 100, drawY advances by max(15+10, 18) = 25 to
                                    // 125. Then boxY = 125 - 20 - 3 + (20-30)/2 = 97, and
                                    // hitHeight = 30 - 7 = 23.
                                    int boxY = this.drawY - 2 * this.cursorImage.getHeight() / 3 - 3 + (TextPainter.fontHeight(3) - this.cursorImage.getHeight()) / 2;
                                    this.hitWidth = this.cursorImage.getWidth();

                                    this.hitHeight = this.cursorImage.getHeight() - this.cursorImage.getHeight() / 4;

                                    // If the last press lies in this row, the rectangle is saved
                                    // for pointerReleased, touched is set, and the cursor moves to
                                    // the row with its sprite drawn there.
                                    if (GameCanvas2.isInRect(this.pointerX, this.pointerY, boxX, boxY, this.hitWidth, this.hitHeight)) {
                                        this.hitX = boxX;
                                        this.hitY = boxY;
                                        this.touched = true;
                                        this.cursorIndex = i;
                                        g.drawImage(this.cursorImage, bounds.x, this.drawY - 2 * this.cursorImage.getHeight() / 3 - 3 + (TextPainter.fontHeight(3) - this.cursorImage.getHeight()) / 2, 0);



                                    }
                                }
                                // Main-menu labels are drawn in font 3 at the row's top y.
                                TextPainter.drawString(g, labels[i], textX, textY, 3);


                            } else {
                                // Option rows advance by the larger of the cursor height and 18,
                                // plus 10, so a 30-pixel cursor gives 40-pixel rows.
                                this.drawY = this.drawY + Math.max(this.cursorImage.getHeight(), 18) + 10;


                                int textX = bounds.x + this.textOffset;
                                int textY = this.drawY - (Math.max(this.cursorImage.getHeight(), 18) + 10);


                                if ((this.cursorImage != null)
                                        && GameCanvas2.pointerSupported) {

                                    // The hit box reaches 10 pixels past the label on each side
                                    // and 5 pixels above the centred cursor: width = label + 20,
                                    // height = max(cursor, font) + 10.
                                    int boxX = textX - 10;
                                    int boxY = textY + (TextPainter.fontHeight(1) - this.cursorImage.getHeight()) / 2 - 5;
                                    this.hitWidth = TextPainter.stringWidth(labels[i], (byte) 1) + 20;

                                    this.hitHeight = Math.max(this.cursorImage.getHeight(), TextPainter.fontHeight(1)) + 10;

                                    if (GameCanvas2.isInRect(this.pointerX, this.pointerY, boxX, boxY, this.hitWidth, this.hitHeight)) {
                                        this.hitX = boxX;
                                        this.hitY = boxY;
                                        this.touched = true;
                                        this.cursorIndex = i;

                                        // The cursor's x is |cursor width - textX| - 5. A 20-wide
                                        // cursor with textX 60 is drawn at x 35, to the left of
                                        // the label.
                                        g.drawImage(this.cursorImage, Math.abs(this.cursorImage.getWidth() - textX) - 5, textY + (TextPainter.fontHeight(1) - this.cursorImage.getHeight()) / 2, 0);



                                    }
                                }
                                TextPainter.drawString(g, labels[i], textX, textY, 1);



                                // Key-only devices draw the cursor beside the current row only
                                // when the label plus the cursor fit within the box width.
                                if (TextPainter.stringWidth(labels[i], (byte) 1) + this.cursorImage.getWidth() < bounds.width
                                        && i == this.cursorIndex
                                        && this.cursorImage != null

                                        && !GameCanvas2.pointerSupported)
                                    g.drawImage(this.cursorImage, Math.abs(this.cursorImage.getWidth() - textX) - 5, textY + (TextPainter.fontHeight(1) - this.cursorImage.getHeight()) / 2, 0);


                            }
                        } else {

                            this.drawY = this.drawY;
                            int textX = bounds.x + this.textOffset;
                            int textY = this.drawY;
                            // The pointer is tested against the label's text rectangle. The saved
                            // hit rectangle pads it by 5 pixels horizontally and 3 vertically.
                            if (GameCanvas2.pointerSupported
                                    && this.pointerX > textX
                                    && this.pointerX < textX + TextPainter.stringWidth(labels[i], (byte) 1)
                                    && this.pointerY > textY
                                    && this.pointerY < textY + TextPainter.fontHeight(1)) {
                                this.cursorIndex = i;
                                g.drawImage(this.cursorImage, bounds.x, this.drawY + (TextPainter.fontHeight(3) - this.cursorImage.getHeight()) / 2, 0);



                                this.hitX = textX - 5;
                                this.hitY = textY - 3;
                                this.hitWidth = TextPainter.stringWidth(labels[i], (byte) 1) + 10;

                                this.hitHeight = this.cursorImage.getHeight() + 6;

                            }
                            TextPainter.drawString(g, labels[i], textX, textY, 1);


                        }

                    }
            } catch (Exception e) {
                // Any failure while drawing is printed, and the remaining rows are skipped for
                // this frame.
                e.printStackTrace();
            }
        }
    }

    // computeScrollRange — reset the list to the top and record the index of the
    // last row that still fits into the height of the given bounds.
    private void computeScrollRange(String[] labels, Bounds bounds) {
        // Adds up row heights until they pass the box height. visibleRows and scrollBottom end as
        // the last index that still fits: rows of 30 in a 100-high box fit at 30, 60 and 90 but
        // not 120, giving 2. If not even the first row fits, both keep their previous values, and
        // the result can never exceed labels.length - 1.
        int maxRows = 0;
        this.scrollTop = 0;
        for (int i = 0; i < labels.length; i++) {
            if (this.cursorImage != null) {
                maxRows += Math.max(this.cursorImage.getHeight(), TextPainter.fontHeight(1));

            } else {
                maxRows += TextPainter.fontHeight(1);
            }
            if (maxRows <= bounds.height) {
                this.scrollBottom = i;
                this.visibleRows = i;

            }
        }
    }
    // setScreen — switch to a new screen id; resets cursor, labels and bounding box for that screen
    public final void setScreen(int i) {
        // Records the new id, then prepares state for ids 0, 2, 3, 7, 10 and 11. The other ids are
        // set up by their callers before or after this call.
        this.screenState = i;
        switch (this.screenState) {
            case 0:
                this.transitionTimer = 1000;
                this.layout = GameLayout.hitBox;
                // The scroll range must be recomputed each time, because the options and in-game
                // lists overwrite the shared scroll fields.
                this.computeScrollRange(this.labelsMain, this.layout);
                this.itemCount = this.labelsMain.length;
                this.leftKeyIndex = 0;
                this.rightKeyIndex = -1;
                // The main menu draws no title.
                this.statusText = "";
                break;
            case 2:

                this.leftKeyIndex = 0;
                this.rightKeyIndex = -1;

                // Shows the left soft key only, so a table reached this way is closed with a
                // select mask.
                this.statusText = this.texts.get(38);
                break;

            case 3:
                this.transitionTimer = 1000;
                this.layout = GameLayout.midBox;
                this.cursorImage = this.cursorSelected;
                this.computeScrollRange(this.labelsOptions, this.layout);



                // Refreshes the toggle rows from the shared statics, so the list shows the current
                // on/off state.
                this.labelsOptions[0] = soundLabel;
                this.labelsOptions[1] = vibrationLabel;

                this.labelsOptions[2] = this.texts.get(41);
                this.cursorIndex = 0;
                this.itemCount = this.labelsOptions.length;
                this.leftKeyIndex = 0;
                this.rightKeyIndex = 2;


                break;
            case 7:
                this.transitionTimer = 1000;
                this.layout = GameLayout.midBox;
                this.cursorImage = this.cursorSelected;
                this.computeScrollRange(this.labelsAlt, this.layout);




                // Copies the shared toggle labels into rows 1 and 2 of the in-game list.
                this.labelsAlt[1] = soundLabel;
                this.labelsAlt[2] = vibrationLabel;
                this.cursorIndex = 0;
                this.itemCount = this.labelsAlt.length;
                this.leftKeyIndex = 0;
                this.rightKeyIndex = -1;


                this.statusText = "";
                break;
            case 10:

                new StringBuffer("_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
                this.titleWidget = new MenuWidget(this.texts.get(43), (byte) 1, 240);

                // The title is centred at x = 120 - width / 2, y 45; the hint line goes at y 214.
                this.titleWidget.setPosition(120 - this.titleWidget.width / 2, 45);

                this.hintWidget = new MenuWidget(this.texts.get(44), (byte) 1, 240);
                this.hintWidget.setPosition(120 - this.titleWidget.width / 2, 214);

                // The name starts as six underscores, one per slot. submitScore turns any
                // remaining underscores into spaces and trims them.
                this.nameBuffer = new StringBuffer(6);
                this.nameBuffer.append("______");
                this.leftKeyIndex = 0;
                this.rightKeyIndex = -1;


                break;
            case 11:

                // Screen 11 shows a popup centred on the screen with only the left key; a select
                // mask returns to the menu.
                this.popup = new MenuWidget(this.texts.get(42), (byte) 1, 240);

                this.popup.setPosition((240 - this.popup.width) / 2, (320 - this.popup.height) / 2);

                this.leftKeyIndex = 0;
                this.rightKeyIndex = -1;








                break;
            default:
                break;
        }

    }

    /**
     * Draws the left soft key at x 2, 2 pixels above the bottom of the 320-pixel screen. It uses
     * the lit image while the canvas reports the left key held, and index -1 draws nothing.
     */
    private void drawLeftKey(Graphics g) {

        if (GameCanvas2.leftHeld) {
            switch (this.leftKeyIndex) {
                case -1:
                    break;

                case 0:


                    g.drawImage(this.softKeyBackLit, 2, 320 - this.softKeyBack.getHeight() - 2, 0);
                    break;
                case 1:


                    g.drawImage(this.softKeyMiddleLit, 2, 320 - this.softKeyMiddle.getHeight() - 2, 0);
                    break;
                case 2:


                    g.drawImage(this.softKeyNextLit, 2, 320 - this.softKeyNext.getHeight() - 2, 0);
                    break;
            }
        } else
            switch (this.leftKeyIndex) {
                case -1:
                    break;

                case 0:


                    g.drawImage(this.softKeyBack, 2, 320 - this.softKeyBack.getHeight() - 2, 0);
                    break;
                case 1:


                    g.drawImage(this.softKeyMiddle, 2, 320 - this.softKeyMiddle.getHeight() - 2, 0);
                    break;
                case 2:


                    g.drawImage(this.softKeyNext, 2, 320 - this.softKeyNext.getHeight() - 2, 0);
                    break;
            }
    }

    /**
     * Mirror of drawLeftKey for the right corner: x = 240 - image width - 2. The lit image is
     * drawn while rightHeld is set.
     */
    private void drawRightKey(Graphics g) {

        if (!GameCanvas2.rightHeld) {
            switch (this.rightKeyIndex) {
                case -1:
                    break;

                case 0:


                    g.drawImage(this.softKeyBack, 240 - this.softKeyBack.getWidth() - 2, 320 - this.softKeyBack.getHeight() - 2, 0);
                    break;
                case 1:
                    g.drawImage(this.softKeyMiddle, 240 - this.softKeyMiddle.getWidth() - 2, 320 - this.softKeyMiddle.getHeight() - 2, 0);
                    break;
                case 2:
                    g.drawImage(this.softKeyNext, 240 - this.softKeyNext.getWidth() - 2, 320 - this.softKeyNext.getHeight() - 2, 0);
                    break;
            }
        } else
            switch (this.rightKeyIndex) {
                case -1:
                    break;

                case 0:


                    g.drawImage(this.softKeyBackLit, 240 - this.softKeyBack.getWidth() - 2, 320 - this.softKeyBack.getHeight() - 2, 0);
                    break;
                case 1:
                    g.drawImage(this.softKeyMiddleLit, 240 - this.softKeyMiddle.getWidth() - 2, 320 - this.softKeyMiddle.getHeight() - 2, 0);
                    break;
                case 2:
                    g.drawImage(this.softKeyNextLit, 240 - this.softKeyNext.getWidth() - 2, 320 - this.softKeyNext.getHeight() - 2, 0);
                    break;
            }
    }

    /**
     * Draws a white name box 90 pixels wide at x 75, y 150, one font line plus 4 pixels high, with
     * a black border. Characters are 14 pixels apart, each centred in a cell as wide as decoImgA
     * and starting 3 pixels in.
     */
    private void drawNameEntry(Graphics g) {
        g.drawImage(this.background, 0, 0, 0);

        this.titleWidget.paint(g);
        this.hintWidget.paint(g);


        this.nameBoxX = 75;
        // The text y is 150 minus decoImgA's height minus 2, plus decoImgB's height plus 1, plus
        // 4. With two 20-pixel images that is 150 - 22 + 21 + 4 = 153.
        this.nameBoxY = 150 - this.decoImgA.getHeight() - 2;
        g.setColor(16777215);
        g.fillRect(this.nameBoxX, 150, 90, TextPainter.fontHeight(1) + 4);
        g.setColor(0);
        g.drawRect(this.nameBoxX, 150, 89, TextPainter.fontHeight(1) + 3);
        this.nameBoxY += this.decoImgB.getHeight() + 1;
        for (int i = 0; i < this.nameBuffer.length(); i++) {


            TextPainter.drawChar(this.nameBuffer.charAt(i), (byte) 1, this.nameBoxX + (this.decoImgA.getWidth() - TextPainter.charWidth(this.nameBuffer.charAt(i), (byte) 1)) / 2 + i * 14 + 3, this.nameBoxY + 4);


        }
    }

    /**
     * On a select mask, turns the name buffer into a name, merges the current total into the
     * stored table, saves it and shows the table. Without that mask it only clears the keys.
     */
    private void submitScore() {


        if (GameCanvas2.isPressed(32) || GameCanvas2.isPressed(16) || GameCanvas2.isPressed(4096)) {
            // Replacing one char with deleteCharAt plus insert keeps the length fixed, so the loop
            // index stays valid. Then trim runs, turning "_AB___" into " AB   " and then into
            // "AB".
            if (this.nameBuffer != null
                    && this.nameBuffer.capacity() > 0) {
                for (int i = 0; i < this.nameBuffer.length(); i++) {
                    if (this.nameBuffer.charAt(i) == '_') {
                        this.nameBuffer.deleteCharAt(i);
                        this.nameBuffer.insert(i, ' ');
                    }
                }
                playerName = this.nameBuffer.toString().trim();
            }
            // An empty or blank name falls back to a default name.
            if ((playerName == null) || (playerName.equals("")) || (playerName.equals(" ")))
                playerName = "PLAYER";

            // Reloads the stored table first; if that fails, the arrays keep their current
            // contents.
            loadScores();

            // Reorders the loaded table into descending score order with names swapped alongside.
            // Only indices 0..4 are touched (j+1 reaches at most 4), so the table is assumed to
            // hold exactly 5 entries.
            for (int i = 3; i >= 0; i--) {
                for (int j = 0; j <= i; j++) {
                    if (this.highScores[j] < this.highScores[(j + 1)]) {
                        int m = this.highScores[j];
                        this.highScores[j] = this.highScores[(j + 1)];
                        this.highScores[(j + 1)] = m;
                        String swap = this.highScoreNames[j];
                        this.highScoreNames[j] = this.highScoreNames[(j + 1)];
                        this.highScoreNames[(j + 1)] = swap;
                    }
                }
            }
            try {
                // Finds the first slot whose score is below the total, shifts that slot and the
                // ones after it down one place (the old fifth entry drops off), and writes the new
                // pair there. With scores 500, 400, 300, 200, 100 and a total of 350, k is 2 and
                // the result is 500, 400, 350, 300, 200. A tie ranks below the existing entry.
                for (int k = 0; k < 5; k++)
                    if (this.highScores[k] < GameScene.totalScore) {
                        for (int i = 3; i >= k; i--) {
                            this.highScores[(i + 1)] = this.highScores[i];
                            this.highScoreNames[(i + 1)] = this.highScoreNames[i];
                        }
                        this.highScores[k] = GameScene.totalScore;
                        this.highScoreNames[k] = playerName;

                        break;
                    }

                // The table is saved even when the total did not qualify.
                saveScores(this.highScoreNames, this.highScores);
            } catch (Exception localException) {
                localException.printStackTrace();
            }
            // The game screen's status text shows a label plus the final score. totalScore is then
            // zeroed, so a second submit records nothing new.
            this.game.gameScreen.statusText = null;
            this.game.gameScreen.statusText = (this.texts.get(17) + GameScene.totalScore);

            GameScene.totalScore = 0;
            this.setScreen(2);


        }


        GameCanvas2.clearAllKeys();
    }

    /**
     * Listener for the native name box. Exit puts the default name in the buffer. Submit copies
     * the typed text, and appends the default when getString returns null. Either command shows
     * the canvas again and drops the box; any other command is ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getLabel().equals("Exit")) {
            this.nameBuffer.delete(0, this.nameBuffer.length());
            this.nameBuffer.append("PLAYER");


        } else if (command.getLabel().equals("Submit")) {
            this.nameBuffer.delete(0, this.nameBuffer.length());

            if (this.nameTextBox.getString() != null) {

                this.nameBuffer.append(this.nameTextBox.getString());
            }
            if ((this.nameTextBox.getString() == null) || (this.nameTextBox.getString() == ""))
                this.nameBuffer.append("PLAYER");
        } else {
            return;
        }



        GameMIDlet.display.setCurrent(this.game);
        this.nameTextBox = null;
    }

    // unloadImages — release the screen's image fields and nudge GC
    public final void unloadImages() {
        // Drops the image fields, calls ImageLoader.clear and requests garbage collection.
        // loadImages must run again before the next paint that needs these images.
        this.background = null;
        this.softKeyNext = null;
        this.softKeyBackLit = null;
        this.softKeyNextLit = null;
        this.softKeyMiddle = null;
        this.softKeyMiddleLit = null;
        this.decoImgA = null;
        this.decoImgB = null;
        this.cursorNormal = null;
        this.cursorSelected = null;


        ImageLoader.clear();
        System.gc();
    }

    // releaseResources -- drop the main-menu labels and clear transient state.
    public final void releaseResources() {
        // Nulls each main-menu label and then the array, plus the title, layout and score text.
        // init must run again before the menu is used.
        if (this.labelsMain != null) {
            for (int i = 0; i < this.labelsMain.length; i++) {
                this.labelsMain[i] = null;
            }
            this.labelsMain = null;
        }
        this.statusText = null;
        this.layout = null;
        this.scoreText = null;
    }

    /**
     * Replaces both fields with new five-entry default arrays, which detaches them from
     * GameLayout's arrays, then saves them. A failure is printed, and the defaults stay in memory.
     */
    private void resetScores() {

        this.highScoreNames = new String[]{"Mara", "Tobin", "Quill", "Renzo", "Ellis"};
        this.highScores = new int[]{500000, 250000, 100000, 40000, 20000};
        try {


            saveScores(this.highScoreNames, this.highScores);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    // saveScores -- persist the high-score names + scores to the "score_rms"
    // RecordStore as a single serialized record (slot id 1), overwriting any old one.
    private static boolean saveScores(String[] names, int[] scores) {
        // Deletes the whole store first (a missing store is ignored) and recreates it, so exactly
        // one record remains. Because the store is new, setRecord(1) throws
        // InvalidRecordIDException and addRecord creates the record, which gets id 1 as the first
        // record of a fresh store.
        RecordStore rs = null;
        try {

            try {
                RecordStore.deleteRecordStore("score_rms");


            } catch (RecordStoreNotFoundException localRecordStoreNotFoundException) {
            }
            rs = RecordStore.openRecordStore("score_rms", true);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            DataOutputStream dataStream = new DataOutputStream(byteStream);
            // names and scores must have the same length. Each entry is writeUTF then writeInt: a
            // five-letter ASCII name takes 2 + 5 bytes, and the score 4 more, for 11 bytes in all.
            for (int i = 0; i < names.length; i++) {

                dataStream.writeUTF(names[i]);

                dataStream.writeInt(scores[i]);


            }
            dataStream.flush();

            byte[] data = byteStream.toByteArray();
            try {

                rs.setRecord(1, data, 0, data.length);

            } catch (InvalidRecordIDException localInvalidRecordIDException) {

                rs.addRecord(data, 0, data.length);
            }


            dataStream.close();
            byteStream.close();
        } catch (IOException ex) {
            // Returns false on an I/O or store error; the finally block still closes the store if
            // it was opened.
            return false;
        } catch (RecordStoreException ex) {
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();


                }
            } catch (RecordStoreNotOpenException localRecordStoreNotOpenException) {
            } catch (RecordStoreException localRecordStoreException) {
            }
        }
        return true;
    }

    // loadScores -- reopen the "score_rms" RecordStore (creating it if absent) and
    // repopulate the high-score name/score arrays from record id 1; false on I/O error.
    public final boolean loadScores() {
        // Opens the store, creating it if absent, and reads record 1 in the order saveScores wrote
        // it, filling as many entries as highScoreNames holds. In a new, empty store getRecord(1)
        // throws, and the method returns false with the arrays untouched.
        RecordStore rs = null;
        try {

            rs = RecordStore.openRecordStore("score_rms", true);

            ByteArrayInputStream byteStream = new ByteArrayInputStream(rs.getRecord(1));

            DataInputStream dataStream = new DataInputStream(byteStream);

            // Entries are overwritten in place one by one. A record shorter than the arrays ends
            // in EOFException, an IOException, after the earlier entries were already replaced.
            for (int i = 0; i < this.highScoreNames.length; i++) {

                this.highScoreNames[i] = dataStream.readUTF();
                this.highScores[i] = dataStream.readInt();


            }


            dataStream.close();


            byteStream.close();
        } catch (IOException ex) {
            return false;
        } catch (RecordStoreException ex) {
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();


                }
            } catch (RecordStoreNotOpenException localRecordStoreNotOpenException) {
            } catch (RecordStoreException localRecordStoreException) {
            }
        }
        return true;
    }

    /**
     * Stores the press point for drawScrollList to test on the next paint. touched is cleared and
     * is set again only if a drawn row contains the point.
     */
    protected final void pointerPressed(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
        this.touched = false;
    }

    /**
     * Turns a release into a synthetic key press on the canvas. List screens send -5 only when the
     * release lands in the rectangle the press selected, and panels map the left and right
     * soft-key areas to -6 and -7. The pointer is reset to -1, -1 afterwards, so later paints stop
     * matching the old press.
     */
    protected final void pointerReleased(int x, int y) {
        switch (this.screenState) {
            case 0:
                if (GameCanvas2.isInRect(x, y, this.hitX, this.hitY, this.hitWidth, this.hitHeight)) {
                    if (this.touched) {
                        this.game.pressKey(-5);
                    }
                }
                break;

            case 3:
            case 7:
                if (GameCanvas2.isInRect(x, y, this.hitX, this.hitY, this.hitWidth, this.hitHeight)) {
                    if (this.touched) {
                        this.game.pressKey(-5);
                    }
                } else if (this.game.isRightButton(x, y)) {
                    this.game.pressKey(-7);
                }
                break;


            case 4:
            case 1:
                if (this.popup != null) {
                    // Releasing on a text panel resets the popup's scroll offset and clears the
                    // keys before the soft-key test.
                    this.popup.scroll_offset = 0;
                    GameCanvas2.clearAllKeys();
                }
                if (this.game.isLeftButton(x, y)) {
                    this.game.pressKey(-6);

                } else if (this.game.isRightButton(x, y)) {
                    this.game.pressKey(-7);

                }
                break;
            case 2:
            case 6:
            case 8:
            case 9:
            case 11:
                if (this.game.isLeftButton(x, y)) {
                    this.game.pressKey(-6);

                } else if (this.game.isRightButton(x, y)) {
                    this.game.pressKey(-7);

                }
                break;
            case 12:
            case 13:
                if (this.popup != null) {
                    this.popup.scroll_offset = 0;
                    GameCanvas2.clearAllKeys();
                }
                if (this.game.isLeftButton(x, y)) {
                    this.game.pressKey(-6);

                }
                break;

            case 10:
                // Tapping the name box opens a native text box limited to 6 characters (constraint
                // 0, any input) with Exit and Submit commands. commandAction receives them and
                // switches the display back to the canvas.
                if (GameCanvas2.isInRect(x, y, this.nameBoxX, 150, 90, TextPainter.fontHeight(1) + 4)) {

                    this.nameTextBox = new TextBox("Player Name", "", 6, 0);

                    this.exitCommand = new Command("Exit", 2, 0);

                    this.submitCommand = new Command("Submit", 4, 1);
                    this.nameTextBox.addCommand(this.exitCommand);
                    this.nameTextBox.addCommand(this.submitCommand);

                    this.nameTextBox.setCommandListener(this);
                    GameMIDlet.display.setCurrent(this.nameTextBox);

                }
                // The left soft-key area sends -6, which update's case 10 passes to submitScore as
                // a key press.
                if (this.game.isLeftButton(x, y)) {
                    this.game.pressKey(-6);
                }
                break;
        }
        this.pointerX = -1;
        this.pointerY = -1;
        this.touched = false;
    }
}

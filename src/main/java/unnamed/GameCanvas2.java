package unnamed;

import com.manthanstudio.midlet.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one canvas for every screen: 0 menu, 1 loading, 2 splash, 3 hub, 4 game, 5–8 progress bar. A
 * worker thread updates, ticks and repaints, and everything is drawn into a 240×320 back buffer
 * first.
 */
public final class GameCanvas2 extends Canvas implements Runnable, GameLayout {
    private int fps;
    private long fpsStart = 0L;
    private long now, lastFrameTime, elapsed;
    private long stateStart = 0L;
    private Thread thread;
    private boolean running;
    private Graphics screenGraphics;
    private Image screenImage;  // back buffer for the whole screen
    private Image loadingImage;     // image shown during loading
    private Image splashImage;      // splash screen image
    private Image leftButtonImage;  // on-screen left arrow button (normal)
    private Image rightButtonImage; // right arrow button (normal)
    private Image leftButtonPressedImage;   // left arrow button (pressed)
    private Image rightButtonPressedImage;  // right arrow button (pressed)
    /**
     * Bit masks of toKeyFlag values. pressedKeys holds only the latest event, while heldKeys
     * gathers keys until they are released or cleared.
     */
    private static int pressedKeys;
    private static int heldKeys;
    private static int releasedKeys;
    private MenuWidget menu;
    public static int state = 0;
    private TextStore resources;
    SoundManager audio;             // background music player
    public static boolean soundOn;
    public static boolean vibrateOn = true;
    public static boolean leftHeld = false;
    public static boolean rightHeld = false;
    HighScoreScreen levelScreen;    // menu and score screen
    GameCanvas gameScreen;          // actual gameplay screen
    private long blinkTimer;        // timer for blinking text
    private boolean blinkOn;
    public static boolean pointerSupported;     // true if device supports touch events
    private boolean startReady;     // true when player can start game
    private boolean wasHidden;      // true if app was just minimized
    private int tileHeight;         // number of tile rows in loading image
    private int tileWidth;          // number of tile columns in loading image
    private int scrollOffset = 0;   // used for scrolling loading animation
    private int scrollSteps;        // fixed timestep count for scrolling
    private int scrollRemainder;    // leftover time from scrolling
    private long hideTime;          // time when app was last hidden
    private int prevX;              // last touch X position
    private int prevY;              // last touch Y position
    private int curX;               // current touch X position
    private int curY;               // current touch Y position
    private int horizontalKey;      // key pressed for horizontal movement (left/right)
    private int verticalKey;        // key pressed for vertical movement (up/down)

    public GameCanvas2() {
        setFullScreenMode(true); // canvas takes up the whole screen
        running = false;

        // create a backbuffer for drawing everything on
        screenImage = Image.createImage(240, 320);
        screenGraphics = screenImage.getGraphics();
        pointerSupported = hasPointerEvents();

        TextPainter.init(); // one-time initialisation

        resources = TextStore.getInstance();
        resources.load(); // load string resources

        audio = new SoundManager(); // initialize music manager

        // create main menu with a title string from resources
        menu = new MenuWidget(resources.get(3), (byte)1, 240);
        // Given the top-left point that centres the menu in the 240×320 buffer.
        menu.setPosition((240 - menu.width) / 2, (320 - menu.height) / 2); // center the menu

        gameScreen = new GameCanvas(this); // create the main gameplay screen

        // load on-screen button graphics for touch devices
        leftButtonImage = ImageLoader.load(ImageLoader.IMG_LEFT_BUTTON);
        rightButtonImage = ImageLoader.load(ImageLoader.IMG_RIGHT_BUTTON);
        leftButtonPressedImage = ImageLoader.load(ImageLoader.IMG_LEFT_BUTTON_PRESSED);
        rightButtonPressedImage = ImageLoader.load(ImageLoader.IMG_RIGHT_BUTTON_PRESSED);
    }

    /**
     * Called on showNotify. It resumes splash music, reloads hub images unless the hub is on
     * screen 7, and stops audio in game states 13, 14, 6 and 9.
     */
    public final void startThread() {
        repaint();
        if (state == 2) {
            if (soundOn && audio != null) {
                try {
                    audio.play((byte) 0, -1);
                } catch (Exception e) {}
            }
        } else if (state == 3) {
            if (levelScreen.screenState != 7) {
                levelScreen.loadImages();
            }
        } else if (state == 4 && (gameScreen.state == 13 || gameScreen.state == 14 || gameScreen.state == 6 || gameScreen.state == 9)) {
            audio.reset();
            audio.stop();
        }
        if (thread == null) {
            thread = new Thread(this);
            // Resetting this stops the first elapsed value from including the whole time the app
            // was hidden.
            lastFrameTime = System.currentTimeMillis();
            fpsStart = 0L;
            thread.start();
        }
    }

    /**
     * Leaving the game in any state except 10, 13, 14, 9 or 6 sends the player to hub screen 7.
     */
    public final void stopThread() {
        if (state == 4 && gameScreen.state != 10 && gameScreen.state != 13 && gameScreen.state != 14) {
            if (gameScreen.state != 9 && gameScreen.state != 6) {
                levelScreen.loadImages();
                levelScreen.setScreen(7);
                state = 3;
            }
        } else if (state == 2) {
            if (soundOn && audio != null) {
                try {
                    audio.pause(); // pause background music
                } catch (Exception e) {}
            }
        } else if (state == 4) {
            audio.stop(); // stop game audio
        }
        // Nulling the field ends run at its next loop check. The thread is not joined.
        thread = null; // stop the game thread
    }

    public final void openMenu() {
        if (soundOn) {
            audio.stop();
        }
        gameScreen.releaseImages();
        levelScreen.loadImages();
        levelScreen.setScreen(7);
        state = 3;
    }

    /**
     * Hub resources are released and gc is requested before the game loads its own.
     */
    public final void startGame() {
        levelScreen.unloadImages();
        levelScreen.releaseResources();
        gameScreen.releaseImages();
        System.gc();
        gameScreen.enterStage();
        state = 4;
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();
        // Stops once stopThread clears thread or startThread installs a different one.
        while (currentThread == thread) {
            try {
                now = System.currentTimeMillis();
                // Measured from the end of the last iteration, so it includes the 10 ms sleep.
                elapsed = System.currentTimeMillis() - lastFrameTime; // time since last frame

                // stop audio once after the app was hidden
                if (System.currentTimeMillis() - hideTime > 5L && wasHidden) {
                    wasHidden = false;
                    audio.stop();
                    hideTime = System.currentTimeMillis();
                }
                if (!isShown()) {
                    if (state == 2 && (soundOn || audio.isPlaying()) && audio != null) {
                        audio.stop();
                    }
                    if (state == 4 && gameScreen.state != 13 && gameScreen.state != 14 &&
                        gameScreen.state != 9 && gameScreen.state != 6) {
                        openMenu();
                    }
                }
                // update the state machine (digital input / game state logic)
                switch (state) {
                case 0: // main menu
                    // Flags 32, 16 and 4096 (key codes -6, -5 and '5') start with sound. Flag 64
                    // (code -7) starts with sound off.
                    if (isPressed(32)) {
                        soundOn = true;
                        loadingImage = ImageLoader.load(ImageLoader.IMG_LOADING);
                        state = 1;
                        stateStart = System.currentTimeMillis();
                        menu = null;
                    } else if (isPressed(16)) {
                        soundOn = true;
                        loadingImage = ImageLoader.load(ImageLoader.IMG_LOADING);
                        state = 1;
                        stateStart = System.currentTimeMillis();
                        menu = null;
                    } else if (isPressed(4096)) {
                        soundOn = true;
                        loadingImage = ImageLoader.load(ImageLoader.IMG_LOADING);
                        state = 1;
                        stateStart = System.currentTimeMillis();
                        menu = null;
                    } else if (isPressed(64)) {
                        soundOn = false;
                        loadingImage = ImageLoader.load(ImageLoader.IMG_LOADING); // enter loading with audio off
                        state = 1;
                        stateStart = System.currentTimeMillis();
                        menu = null;
                    }
                    // Clearing every tick means each press is handled at most once, and held keys
                    // are dropped too.
                    clearAllKeys(); // consume input
                    break;
                case 1: // loading screen, ignore input
                    clearAllKeys();
                    break;
                case 2: // splash screen
                    // toKeyFlag always sets the high bit, so any key passes here, even an unmapped
                    // one.
                    if (isPressed(Integer.MIN_VALUE)) {
                        audio.pause(); // stop splash music
                        audio.reset(); // reset the player
                        // switch to hub screen
                        state = 3;
                        levelScreen = new HighScoreScreen(this);
                        levelScreen.init(); // initialize screen resources
                    }
                    clearAllKeys();
                    break;
                case 3: // hub screen
                    levelScreen.update();
                    break;
                case 4: // game screen
                    gameScreen.handleKeys();
                    break;
                case 5: // placeholder
                    clearAllKeys();
                    break;
                case 6: // placeholder
                    clearAllKeys();
                    break;
                case 7: // placeholder
                    clearAllKeys();
                    break;
                case 8: // placeholder
                    clearAllKeys();
                }

                // tick / animation updates
                switch (state) {
                case 1: // loading screen animation
                    // Steps of 200 ms, with leftover time carried: 150 ms with 100 carried gives 1
                    // step and 50 carried. The offset stops at 5.
                    scrollSteps = (int)(elapsed + scrollRemainder) / 200; // 200ms per scroll step
                    scrollRemainder += (int)(elapsed - scrollSteps * 200L);
                    if (scrollSteps > 0 && scrollOffset < 5) ++scrollOffset;
                    splashImage = ImageLoader.load(ImageLoader.IMG_SPLASH); // load splash while loading
                    // Leaves loading 2.5 s after entering it and frees the loading image before
                    // the splash starts.
                    if (System.currentTimeMillis() - stateStart > 2500L) { // show loading for 2.5s
                        loadingImage = null;
                        ImageLoader.releaseImage(ImageLoader.IMG_LOADING);
                        System.gc();
                        state = 2;
                        startReady = false;
                        if (soundOn) {
                            try {
                                audio.start((byte) 0); // start splash audio
                                audio.play((byte) 0, -1);
                            } catch (Exception e) {}
                        }
                    }
                    break;
                case 2: // splash screen
                    if (soundOn && !audio.isPlaying()) {
                        try {
                            audio.start((byte) 0); // start splash audio
                            audio.play((byte) 0, -1);
                        } catch (Exception e) {}
                    }
                    // Same carry scheme at 300 ms per blink. startReady is only set after the
                    // first blink, so a tap cannot skip the splash before that.
                    long blinkSteps = (elapsed + blinkTimer) / 300L; // blinking text speed
                    blinkTimer += elapsed - blinkSteps * 300L;
                    if (blinkSteps > 0L) {
                        if (!startReady) {
                            startReady = true; // starting is allowed after the first blink
                        }
                        if (blinkOn) blinkOn = false;
                        else blinkOn = true;
                    }
                    break;
                case 3: // hub ticking
                    levelScreen.tick(elapsed);
                    break;
                case 4: // game ticking
                    gameScreen.update(elapsed);
                }
                // draw frame
                repaint(); // queue paint() call

                // fallback: return to the menu or pause audio if app loses focus
                if (!isShown() && state == 4 && gameScreen.state != 13 && gameScreen.state != 14 &&
                    gameScreen.state != 9 && gameScreen.state != 6) {
                    openMenu();
                }
                if (!isShown() && state == 2) { // splash screen
                    audio.pause();
                }
                // count fps
                if (System.currentTimeMillis() - fpsStart > 1000L) {
                    fpsStart = System.currentTimeMillis();
                    fps = 0;
                } else {
                    ++fps;
                }
                lastFrameTime = System.currentTimeMillis();
                System.currentTimeMillis();
                // Yields to the paint and input threads.
                Thread.sleep(10L); // small pause to throttle the loop
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // draws current game state to the backbuffer with area clears and sprites
    public final void paint(Graphics g) {
        Graphics g1 = screenGraphics;
        g1.setColor(0);
        g1.fillRect(0, 0, 240, 320);
        try {
            switch (state) {
            case 0: // main menu
                menu.paint(g1); // draw menu widget
                if (!leftHeld) {
                    g1.drawImage(leftButtonImage, 2, 320 - leftButtonImage.getHeight(), 0);
                } else {
                    // Pressed variants are placed using the normal image's size.
                    g1.drawImage(leftButtonPressedImage, 2, 320 - leftButtonImage.getHeight(), 0);
                }
                if (!rightHeld) {
                    g1.drawImage(rightButtonImage, 240 - rightButtonImage.getWidth() - 2, 320 - rightButtonImage.getHeight(), 0);
                } else {
                    g1.drawImage(rightButtonPressedImage, 240 - rightButtonImage.getWidth() - 2, 320 - rightButtonImage.getHeight(), 0);
                }
                break;
            case 1: // loading screen, draw scrolling tiles
                g1.setColor(16777215);
                g1.fillRect(0, 0, 240, 320);
                // The loading image is a grid of 209×94 tiles, stepped through row by row. With 2
                // columns, offset 3 is column 1, row 1, drawn at (16−209, 113−94).
                tileHeight = loadingImage.getHeight() / 94;
                tileWidth = loadingImage.getWidth() / 209;
                g1.setClip(16, 113, 209, 94);
                g1.drawImage(loadingImage, 16 - scrollOffset % tileWidth * 209, 113 - scrollOffset / tileWidth % tileHeight * 94, 0);
                g1.setClip(0, 0, 240, 320);
                break;
            case 2: // splash screen with blinking text
                g1.drawImage(splashImage, 0, 0, 0);
                if (blinkOn) {
                    TextPainter.drawString(g1, resources.get(6),
                        (240 - TextPainter.stringWidth(resources.get(6), (byte) 1)) / 2,
                        320 - TextPainter.fontHeight(1) - 10, 1);
                }
                break;
            case 3: // hub paint
                levelScreen.paint(g1);
                break;
            case 4: // game paint
                gameScreen.paint(g1);
                break;
            case 5: // placeholder screens (progress bar)
            case 6:
            case 7:
            case 8: {
                g1.setColor(0);
                g1.fillRect(82, 250, 80, 10);
                TextPainter.drawString(g1, TextStore.getInstance().get(36), 87, 250 - 2 * TextPainter.fontHeight(0), 0);
                g1.setColor(16711680);
                g1.fillRoundRect(82, 250, 80, 10, 15, 15);
                g1.setColor(0);
                g1.fillRoundRect(84, 252, 76, 6, 13, 13);
                g1.setColor(16711680);
                g1.fillRoundRect(86, 253, -8, 4, 7, 7);
            }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.drawImage(screenImage, 0, 0, 0); // blit backbuffer to screen
    }

    // called when the midlet moves to background
    protected final void hideNotify() {
        // Records hide time so run stops audio once, more than 5 ms after hiding.
        wasHidden = true;              // mark that we were hidden
        hideTime = System.currentTimeMillis(); // record hide time
        stopThread();                  // pause gameplay and audio
    }

    // called when the midlet returns to foreground
    protected final void showNotify() {
        startThread();                 // resume gameplay and audio
    }

    // called when screen size changes (can be used for layout)
    public final void sizeChanged(int w, int h) {
        // empty implementation, can adjust UI here if needed
    }

    // translates a key code to an internal key flag
    private static int toKeyFlag(int keyCode) {
        int flag = 0;
        switch (keyCode) {
        case -2: flag = 2; break;
        case -1: flag = 1; break;
        case -3: flag = 8; break;
        case -6: flag = 32; break;
        case -7: flag = 64; break;
        case -4: flag = 4; break;
        case -5: flag = 16; break;
        case 48: flag = 128; break;     // number 0
        case 49: flag = 256; break;     // number 1
        case 50: flag = 512; break;     // number 2
        case 51: flag = 1024; break;    // number 3
        case 52: flag = 2048; break;    // number 4
        case 53: flag = 4096; break;    // number 5
        case 54: flag = 8192; break;    // number 6
        case 55: flag = 16384; break;   // number 7
        case 56: flag = 32768; break;   // number 8
        case 57: flag = 65536; break;   // number 9
        case 35: flag = 262144; break;  // hash '#'
        case 42: flag = 131072; break;  // asterisk '*'
        }

        // the high bit marks that any key was pressed
        return -2147483648 | flag;
    }

    // checks if a key is currently held down
    public static boolean isHeld(int keyFlag) {
        return (heldKeys & keyFlag) != 0;
    }

    // checks if a key was just pressed
    public static boolean isPressed(int keyFlag) {
        return (pressedKeys & keyFlag) != 0;
    }

    // clears a specific pressed key
    public static void clearPressed(int keyCode) {
        pressedKeys &= ~keyCode;
    }

    // resets all key states
    public static void clearAllKeys() {
        pressedKeys = heldKeys = releasedKeys = 0;
    }

    // called when a key is pressed
    public final void pressKey(int keyCode) {
        // Replaces the pressed mask, so only the newest key counts as pressed.
        pressedKeys = toKeyFlag(keyCode);
        heldKeys |= pressedKeys;
    }

    // called when a key is released
    private static void releaseKey(int keyCode) {
        releasedKeys = toKeyFlag(keyCode);
        heldKeys &= ~releasedKeys;
    }

    // hardware keys from the device
    protected final void keyPressed(int keyCode) {
        pressKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        releaseKey(keyCode);
    }

    // stops the game loop and its sound when the MIDlet ends
    public final void shutdown() {
        thread = null;
        audio.stop();
    }

    // called when finger/mouse is dragged on the screen (touch devices)
    protected final void pointerDragged(int x, int y) {
        // Releases the keys faked by the last drag before faking new ones, so they never stack up
        // in heldKeys.
        releaseKey(horizontalKey);
        releaseKey(verticalKey);
        prevX = curX;
        prevY = curY;
        curX = x;
        curY = y;

        // horizontal swipe handling
        if (dragDeltaX() < 0) { // dragging left
            horizontalKey = -4;
            pressKey(-4);
        } else if (dragDeltaX() > 0) { // dragging right
            horizontalKey = -3;
            pressKey(-3);
        }

        // vertical swipe handling
        if (dragDeltaY() < 0) { // dragging down
            verticalKey = -1;
            pressKey(-1);
        } else if (dragDeltaY() > 0) { // dragging up
            verticalKey = -2;
            pressKey(-2);
        }

        leftHeld = isLeftButton(x, y);   // check if left button is pressed
        rightHeld = isRightButton(x, y); // check if right button is pressed

        switch (state) {
        case 0: break; // main menu
        case 1: break; // loading screen
        case 2: break; // splash
        case 3: break; // level/menu
        case 4: // gameplay
            // Ball is moved only in game state 4, strictly inside x 60–175 and y 85–185.
            if (gameScreen.state == 4 && isInRect(x, y, 60, 85, 115, 100)) {
                gameScreen.ball.setPosition(x, y);
            }
            break;
        }
    }

    // called when touching (finger/mouse) starts
    protected final void pointerPressed(int x, int y) {
        prevX = x;
        prevY = y;
        curX = x;
        curY = y;

        leftHeld = isLeftButton(x, y);
        rightHeld = isRightButton(x, y);

        switch (state) {
        case 0: break;
        case 1: break;
        case 2: break;
        case 3: levelScreen.pointerPressed(x, y); break; // forward click to level/menu
        case 4:
            // gameplay pointer handling
            if (gameScreen.state == 4 && isInRect(x, y, 60, 85, 115, 100)) {
                gameScreen.ball.setPosition(x, y);
            }
            break;
        }
    }

    // returns true if touch point is over the left button
    public final boolean isLeftButton(int x, int y) {
        return leftButtonImage != null &&
               0 < x &&
               leftButtonImage.getWidth() + 4 > x &&
               320 - leftButtonImage.getHeight() - 4 < y &&
               320 > y;
    }

    // returns true if touch point is over the right button
    public final boolean isRightButton(int x, int y) {
        return leftButtonImage != null &&
               240 - (leftButtonImage.getWidth() + 4) < x &&
               240 > x &&
               320 - leftButtonImage.getHeight() - 4 < y &&
               320 > y;
    }

    // utility function to check if (x,y) is inside a rectangle
    public static boolean isInRect(int x, int y, int rx, int ry, int rw, int rh) {
        // Strict comparisons, so points on the edge are outside. GameUtil.isInside includes
        // edges.
        return rx < x && rx + rw > x && ry < y && ry + rh > y;
    }

    // returns horizontal drag delta
    private int dragDeltaX() {
        return curX - prevX;
    }

    // returns vertical drag delta
    private int dragDeltaY() {
        return prevY - curY;
    }

    // called when touching ends
    protected final void pointerReleased(int x, int y) {
        leftHeld = rightHeld = false;

        // touching the top-left corner exits the app
        if (isInRect(x, y, 0, 0, 50, 50)) {
            // Works in every state, and the switch below still runs after the call.
            GameMIDlet.instance.destroyApp(true);
        }

        switch (state) {
        case 0:
            // simulate key press if left/right buttons are pressed
            if (isLeftButton(x, y)) {
                pressKey(-6);
            } else if (isRightButton(x, y)) {
                pressKey(-7);
            }
            break;

        case 1: break; // loading screen

        case 2: // splash
            // Needs startReady so the splash cannot be dismissed before its first blink.
            if (isInRect(x, y, 0, 0, 240, 320) && startReady) {
                audio.stop();
                state = 3; // move to main level/menu
                levelScreen = new HighScoreScreen(this);
                levelScreen.init();
                levelScreen.cursorIndex = 0;
                clearAllKeys();
            }
            break;

        case 3: // level/menu
            levelScreen.pointerReleased(x, y);
            break;

        case 4: // gameplay
            GameCanvas mainCanvas = gameScreen;
            // posX holds y and posY holds x, so the calls below pass (posY, posX) in (x, y) order.
            int posX = y;
            int posY = x;

            // if pressed on right button, simulate key -7
            if (mainCanvas.owner.isRightButton(posY, posX) &&
                mainCanvas.state != 10 && mainCanvas.state != 6 && mainCanvas.state != 9) {
                if (mainCanvas.scene.scoring) {
                    mainCanvas.owner.openMenu();
                }
                mainCanvas.owner.pressKey(-7);
            } else if (mainCanvas.owner.isLeftButton(posY, posX)) {
                mainCanvas.owner.pressKey(-6);
            }

            // state 13: clear input if a dialog is pending, then map the buttons
            if (mainCanvas.state == 13) {
                if (mainCanvas.messageTrack != null) {
                    clearAllKeys();
                }
                if (mainCanvas.owner.isLeftButton(posY, posX)) {
                    mainCanvas.owner.pressKey(-6);
                } else if (mainCanvas.owner.isRightButton(posY, posX)) {
                    mainCanvas.owner.pressKey(-7);
                }
            }

            // state 16: a tap outside the right button acts as key -5
            if (mainCanvas.state == 16 &&
                !mainCanvas.owner.isRightButton(posY, posX) &&
                isInRect(posY, posX, 0, 0, 240, 320)) {
                mainCanvas.owner.pressKey(-5);
            }

            // state 4: a tap outside the right button acts as key -5
            if (mainCanvas.state == 4 &&
                !mainCanvas.owner.isRightButton(posY, posX) &&
                isInRect(posY, posX, 0, 0, 240, 320)) {
                mainCanvas.owner.pressKey(-5);
            }
            break;
        }
    }
}

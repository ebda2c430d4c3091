package unnamed;

import com.manthanstudio.midlet.GameMIDlet;

import org.microemu.app.Headless;

/**
 * Starts the game once per test run in MicroEmulator's headless host on the 240x320 device, as a
 * phone would, and drives it with key and pointer events.
 */
final class Emulator {
    static GameCanvas2 canvas;

    static synchronized GameCanvas2 start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", "src/main/jad/game.jad", "--appclassloader", "system",
                GameMIDlet.class.getName()});
            waitFor(() -> GameMIDlet.display != null && GameMIDlet.display.getCurrent() != null);
            canvas = (GameCanvas2) GameMIDlet.display.getCurrent();
        }
        return canvas;
    }

    /** Starts the game and goes past the sound prompt (without sound) and the splash to the hub. */
    static HighScoreScreen toHub() throws Exception {
        if (canvas != null && GameCanvas2.state == 3) {     // back to the main menu, as init leaves it
            canvas.levelScreen.setScreen(0);
            canvas.levelScreen.cursorIndex = 0;
            return canvas.levelScreen;
        }
        start();
        press(-7);
        waitForState(2);
        press(53);
        waitForState(3);
        return canvas.levelScreen;
    }

    /**
     * A key press and release as the device sends them, a moment after the screen came up: a press
     * in the very frame that enters a state is cleared by that state's set-up.
     */
    static void press(int keyCode) throws InterruptedException {
        Thread.sleep(60);
        canvas.keyPressed(keyCode);
        Thread.sleep(40);
        canvas.keyReleased(keyCode);
        Thread.sleep(40);
    }

    static void tap(int x, int y) throws InterruptedException {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        Thread.sleep(40);
    }

    /** A private field of the program, read as the screen shows it. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 20000L;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + GameCanvas2.state + "/" + (canvas == null || canvas.gameScreen == null ? -9 : canvas.gameScreen.state));
            }
            Thread.sleep(20);
        }
    }

    static void waitForState(final int state) throws Exception {
        waitFor(() -> GameCanvas2.state == state);
    }
}

/*
 * Starts the MIDlet in the emulator and follows its first screens: the declined sound prompt,
 * loading, the splash, then the hub's main menu. The second test restarts it and ends it with a
 * corner tap. Name order runs the start-up test first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.manthanstudio.midlet.GameMIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void soundPromptLoadingSplashThenMainMenu() throws Exception {
        GameCanvas2 canvas = Emulator.start();
        assertSame(canvas, GameMIDlet.display.getCurrent());
        assertEquals(0, GameCanvas2.state);       // the sound prompt
        Emulator.press(-7);                       // right soft key: without sound
        Emulator.waitForState(1);
        assertFalse(GameCanvas2.soundOn);
        long loading = System.currentTimeMillis();
        Emulator.waitForState(2);                 // the splash after 2.5 s of loading
        // The clock starts only once loading is seen, so part of the 2.5 s may already be gone;
        // 2000 ms leaves that margin.
        assertTrue(System.currentTimeMillis() - loading >= 2000L);
        // Key code 50, the digit 2, leaves the splash.
        Emulator.press(50);
        Emulator.waitForState(3);
        assertEquals(0, canvas.levelScreen.screenState);
    }

    @Test
    public void tapInTheTopLeftCornerEndsTheMidlet() throws Exception {
        Emulator.start();
        Emulator.tap(20, 20);
        Emulator.waitFor(() -> MIDletBridge.getMIDletContext(GameMIDlet.instance) == null);
    }
}

/*
 * Checks the main menu's sixth row from start to finish. Choosing it opens screen 6. The left soft
 * key (-6) then moves to screen 12, whose popup text must carry the version. A second press ends
 * the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import com.manthanstudio.midlet.GameMIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksThenSaysFarewellThenEndsTheMidlet() throws Exception {
        HighScoreScreen hub = Emulator.toHub();
        HubTest.choose(hub, 5);
        Emulator.waitFor(() -> hub.screenState == 6);
        Emulator.press(-6);
        Emulator.waitFor(() -> hub.screenState == 12);
        String farewell = (String) Emulator.field(Emulator.field(hub, "popup"), "text");
        assertTrue(farewell, farewell.indexOf("v1.0.0") >= 0);
        Emulator.press(-6);
        // A null context means the emulator no longer holds the MIDlet, so waitFor polls until it
        // has gone.
        Emulator.waitFor(() -> MIDletBridge.getMIDletContext(GameMIDlet.instance) == null);
    }
}

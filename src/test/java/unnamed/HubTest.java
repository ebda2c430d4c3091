/*
 * Runs the hub's menu, help, about, options and high-score jobs through the emulator, each from
 * the main menu reached by Emulator.toHub. Screen changes are read from screenState and from
 * private fields through Emulator.field, so each wait polls state that the hub's own loop updates.
 * The methods run in name order because the saved table carries over: highScores... leaves 120000
 * in third place, nameEntry... then inserts 450000 second, and options... resets the five
 * defaults.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.manthanstudio.midlet.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hub's jobs, each from the main menu; the high-score table carries over between them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubTest {
    /**
     * Negative values are the emulator's soft and arrow key codes. Digit keys are pressed by their
     * character codes, so 56, 50 and 53 are the keys 8, 2 and 5.
     */
    private static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Moves only downward, relying on the menu wrapping from its last row to its first, then
     * fires. The row must be one of the six rows, 0 to 5, or the loop never stops.
     */
    static void choose(HighScoreScreen hub, int row) throws Exception {
        while (hub.cursorIndex != row) {
            Emulator.press(DOWN);
        }
        Emulator.press(FIRE);
    }

    @Test
    public void mainMenuMovesWrapsAndChooses() throws Exception {
        HighScoreScreen hub = Emulator.toHub();
        Emulator.press(UP);                        // wraps to Exit
        Emulator.waitFor(() -> hub.cursorIndex == 5);
        Emulator.press(56);                        // 8 moves down: wraps to Play
        Emulator.waitFor(() -> hub.cursorIndex == 0);
        Emulator.press(50);                        // 2 moves up
        Emulator.waitFor(() -> hub.cursorIndex == 5);
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.waitFor(() -> hub.cursorIndex == 1);
        Emulator.press(53);                        // 5 chooses Help
        Emulator.waitFor(() -> hub.screenState == 1);
        Emulator.press(RIGHT_SOFT);
        Emulator.waitFor(() -> hub.screenState == 0);
        Emulator.canvas.pointerPressed(120, 110);  // a finger on a row marks it on the next paint
        Emulator.canvas.pointerDragged(120, 110);  // and, resting there, fakes no arrow key
        assertFalse(GameCanvas2.isHeld(1 | 2 | 4 | 8));
        Emulator.waitFor(() -> (Boolean) Emulator.field(hub, "touched"));
        // The row is read once the touch has marked it, so the expected screen comes from the row
        // the finger chose: row 0 leads to 13 and row 5 to 6.
        int row = hub.cursorIndex;
        Emulator.canvas.pointerReleased(120, 110);
        int[] screens = {13, 1, 2, 3, 4, 6};       // Play, Help, High Scores, Options, About, Exit
        Emulator.waitFor(() -> hub.screenState == screens[row]);
    }

    @Test
    public void helpScrollsAndAboutShowsTheVersion() throws Exception {
        HighScoreScreen hub = Emulator.toHub();
        choose(hub, 1);
        Emulator.waitFor(() -> hub.screenState == 1);
        MenuWidget help = (MenuWidget) Emulator.field(hub, "popup");
        // Pressing without releasing holds the key, so the help text scrolls over frames until the
        // offset moves. The release comes before leaving so that no key stays held for later
        // steps.
        Emulator.canvas.keyPressed(DOWN);
        Emulator.waitFor(() -> help.scroll_offset > 0);
        Emulator.canvas.keyReleased(DOWN);
        Emulator.press(RIGHT_SOFT);
        Emulator.waitFor(() -> hub.screenState == 0);
        choose(hub, 4);
        Emulator.waitFor(() -> hub.screenState == 4);
        String about = (String) Emulator.field(Emulator.field(hub, "popup"), "text");
        assertTrue(about, about.indexOf("v1.0.0") >= 0);
    }

    @Test
    public void optionsToggleSoundVibrationAndResetScores() throws Exception {
        HighScoreScreen hub = Emulator.toHub();
        choose(hub, 3);
        Emulator.waitFor(() -> hub.screenState == 3);
        assertFalse(GameCanvas2.soundOn);
        Emulator.press(FIRE);
        Emulator.waitFor(() -> GameCanvas2.soundOn);
        // Toggling rewrites the option labels. Sound on shows string 45 in row 0. Vibration starts
        // on, and once off it shows string 48 in row 1.
        assertEquals(TextStore.getInstance().get(45), ((String[]) Emulator.field(hub, "labelsOptions"))[0]);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.waitFor(() -> !GameCanvas2.vibrateOn);
        assertEquals(TextStore.getInstance().get(48), ((String[]) Emulator.field(hub, "labelsOptions"))[1]);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.waitFor(() -> hub.screenState == 8);   // the yes/no question
        // The left soft key answers yes, which resets the table to the defaults and opens screen
        // 2.
        Emulator.press(LEFT_SOFT);
        Emulator.waitFor(() -> hub.screenState == 2);   // reset, then the table
        assertArrayEquals(new int[]{500000, 250000, 100000, 40000, 20000}, hub.highScores);
    }

    @Test
    public void highScoresStartFromDefaultsThenKeepANamedTotal() throws Exception {
        HighScoreScreen hub = Emulator.toHub();
        choose(hub, 2);
        Emulator.waitFor(() -> hub.screenState == 2);
        assertArrayEquals(new String[]{"Oskar", "Nell", "Petra", "Kaito", "Simon"},
            (String[]) Emulator.field(hub, "highScoreNames"));
        assertArrayEquals(new int[]{500000, 250000, 100000, 40000, 20000}, hub.highScores);
        // 120000 falls between 250000 and 100000, so it takes index 2 and pushes 20000 off the
        // end.
        GameScene.totalScore = 120000;
        hub.setScreen(10);                         // as GameCanvas opens it after a game
        // Waiting for a positive nameBoxX keeps the tap from coming before the box has a position.
        Emulator.waitFor(() -> ((Integer) Emulator.field(hub, "nameBoxX")) > 0);
        Emulator.tap(120, 155);                    // the name box
        Emulator.waitFor(() -> GameMIDlet.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) GameMIDlet.display.getCurrent();
        box.setString("ANNA");
        // The submit goes straight to the hub's command listener, with the box holding the typed
        // name.
        hub.commandAction(new Command("Submit", Command.OK, 1), box);
        Emulator.waitFor(() -> GameMIDlet.display.getCurrent() == Emulator.canvas);
        Emulator.press(FIRE);
        Emulator.waitFor(() -> hub.screenState == 2);
        // The store's first record is read back as five UTF name and int score pairs in rank
        // order, which shows the new row was written and not only held in memory.
        RecordStore rs = RecordStore.openRecordStore("score_rms", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        String[] names = new String[5];
        int[] scores = new int[5];
        for (int i = 0; i < 5; i++) {
            names[i] = in.readUTF();
            scores[i] = in.readInt();
        }
        assertArrayEquals(new String[]{"Oskar", "Nell", "ANNA", "Petra", "Kaito"}, names);
        assertArrayEquals(new int[]{500000, 250000, 120000, 100000, 40000}, scores);
        HighScoreScreen again = new HighScoreScreen(Emulator.canvas);
        again.init();
        assertTrue(again.loadScores());
        assertEquals(120000, again.highScores[2]);
    }

    @Test
    public void nameEntryLeftByExitSavesPlayer() throws Exception {
        HighScoreScreen hub = Emulator.toHub();
        // Against the table the earlier test left, 450000 ranks below 500000 only, so it lands at
        // index 1.
        GameScene.totalScore = 450000;
        hub.setScreen(10);
        Emulator.waitFor(() -> ((Integer) Emulator.field(hub, "nameBoxX")) > 0);
        Emulator.tap(120, 250);                    // below the name box: no text box
        assertNull(Emulator.field(hub, "nameTextBox"));
        Emulator.tap(120, 155);
        Emulator.waitFor(() -> GameMIDlet.display.getCurrent() instanceof TextBox);
        // Leaving the text box by Exit gives no typed name, so the entry is saved under PLAYER.
        hub.commandAction(new Command("Exit", Command.EXIT, 0), GameMIDlet.display.getCurrent());
        Emulator.press(FIRE);
        Emulator.waitFor(() -> hub.screenState == 2);
        assertEquals("PLAYER", ((String[]) Emulator.field(hub, "highScoreNames"))[1]);
        assertEquals(450000, hub.highScores[1]);
    }
}

package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stages, played from Play in the main menu; each test goes on from where the last left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    private static final int FIRE = -5, RIGHT_SOFT = -7;

    /** Play, then the new-game panel: the first stage's intro. */
    private static GameCanvas newGame() throws Exception {
        HighScoreScreen hub = Emulator.toHub();
        HubTest.choose(hub, 0);
        Emulator.waitFor(() -> hub.screenState == 13);
        Emulator.press(FIRE);
        Emulator.waitForState(4);
        GameCanvas game = Emulator.canvas.gameScreen;
        Emulator.waitFor(() -> game.state == 13);
        return game;
    }

    private static void toAim(GameCanvas game) throws Exception {
        Emulator.waitFor(() -> game.state == 4);
    }

    @Test
    public void t1IntroTitleAimMeterThrowThenTheOtherSidePours() throws Exception {
        GameCanvas game = newGame();
        assertEquals(1, game.stage);
        Emulator.press(FIRE);                          // past the intro to the title card
        Emulator.waitFor(() -> game.state == 14);
        toAim(game);
        Emulator.press(FIRE);                          // the aim is set: the height meter
        Emulator.waitFor(() -> game.state == 16);
        Emulator.press(FIRE);                          // the throw
        Emulator.waitFor(() -> game.state == 2 && game.scene.pourer.running);
        Emulator.waitFor(() -> game.state == 3 || game.state == 11);
        toAim(game);                                   // after the result the player aims again
    }

    /** The first open cup of the given type on the other side. */
    private static Bubble cupOfType(GameCanvas game, int type) {
        for (int i = 0; i < game.cups.bubbles.length; i++) {
            if (!game.cups.bubbles[i].hit && game.cups.bubbles[i].type == type) {
                return game.cups.bubbles[i];
            }
        }
        return null;
    }

    /** From the aim: sets the slider and the meter on the cup, throws, and waits for the hit. */
    private static void throwAt(GameCanvas game, Bubble cup) throws Exception {
        Emulator.press(FIRE);
        Emulator.waitFor(() -> game.state == 16);
        Emulator.set(game, "flowActive", Boolean.FALSE);
        // The ball comes down at (123 + 2 * (sliderX - 120), 226 - (250 - flowY)): aim at the cup's middle.
        game.sliderX = 120 + (cup.x + cup.image.getWidth() / 2 - 123) / 2;
        Emulator.set(game, "flowY", Integer.valueOf(24 + cup.y + cup.image.getHeight() / 2));
        Emulator.press(FIRE);
        Emulator.waitFor(() -> cup.hit);
    }

    @Test
    public void t2AHitFillsACupAndScores() throws Exception {
        GameCanvas game = Emulator.canvas.gameScreen;
        toAim(game);
        int score = GameScene.totalScore;
        int meter = game.fillMeter;
        int filled = game.scene.filledCount;
        throwAt(game, cupOfType(game, -1));
        assertEquals(filled + 1, game.scene.filledCount);
        assertEquals(score + GameScene.scoreStep, GameScene.totalScore);
        assertEquals(meter + game.meterStep, game.fillMeter);
    }

    @Test
    public void t2TheGiveBackCupEmptiesTheOtherSidesLastHit() throws Exception {
        GameCanvas game = Emulator.canvas.gameScreen;
        toAim(game);
        game.cups.hitCount = 1;                        // as after the other side filled the player's cup 0
        game.cups.last_hit_index = 0;
        game.scene.bubbles[0].hit = true;
        int meter = game.pourMeter;
        throwAt(game, cupOfType(game, 0));
        assertFalse(game.scene.bubbles[0].hit);
        assertEquals(meter - game.meterStep, game.pourMeter);
    }

    @Test
    public void t3PauseResumesTheSameStageAndQuitReturnsToTheMenu() throws Exception {
        GameCanvas game = Emulator.canvas.gameScreen;
        toAim(game);
        Emulator.press(RIGHT_SOFT);
        Emulator.waitForState(3);
        HighScoreScreen hub = Emulator.canvas.levelScreen;
        Emulator.waitFor(() -> hub.screenState == 7);
        Emulator.press(FIRE);                          // Resume
        Emulator.waitForState(4);
        assertEquals(1, game.stage);
        assertNotNull(Emulator.field(game, "hudCorner"));
        Emulator.canvas.hideNotify();                  // a call comes in: the in-game menu
        assertEquals(3, GameCanvas2.state);
        assertEquals(7, hub.screenState);
        Emulator.canvas.showNotify();                  // back: the loop runs again
        Emulator.waitFor(() -> Emulator.field(Emulator.canvas, "thread") != null);
        HubTest.choose(hub, 3);                        // Quit
        Emulator.waitFor(() -> hub.screenState == 9);
        Emulator.press(FIRE);
        Emulator.waitFor(() -> hub.screenState == 0);
        assertEquals(3, GameCanvas2.state);
    }

    @Test
    public void t4AFullMeterWinsTheStageWithATimeBonus() throws Exception {
        GameCanvas game = newGame();
        Emulator.press(FIRE);
        toAim(game);
        int before = GameScene.totalScore;
        game.fillMeter = 100;
        Emulator.waitFor(() -> game.state == 12);      // the summary
        int left = (Integer) Emulator.field(game, "timeLeft");
        assertEquals(before + left * 100, GameScene.totalScore);
        Emulator.waitFor(() -> game.stage == 2);       // then the next stage
        Emulator.waitFor(() -> game.state == 14 || game.state == 4);
    }

    @Test
    public void t5TheCountdownEndsTheGameThenGameOver() throws Exception {
        GameCanvas game = Emulator.canvas.gameScreen;
        toAim(game);
        Emulator.set(game, "timeLeft", Integer.valueOf(1));
        Emulator.waitFor(() -> game.state == 6);       // the failure banner
        Emulator.press(FIRE);
        Emulator.waitForState(3);
        int expected = GameScene.totalScore > Emulator.canvas.levelScreen.highScores[4] ? 10 : 11;
        assertEquals(expected, Emulator.canvas.levelScreen.screenState);
    }

    @Test
    public void t6AfterStageNineTheEndingPicture() throws Exception {
        GameCanvas game = newGame();
        GameCanvas2.state = 5;                         // the loading bar while stage 9 is built
        game.stage = 9;
        game.queueC.removeAllElements();               // as two earlier visits to the group leave it
        game.queueC.addElement(new Integer(2));
        Emulator.canvas.startGame();
        Emulator.waitFor(() -> game.state == 13);
        int[] offsets = new int[15];                   // the other side aims by the layout built
        for (int i = 0; i < 15; i++) {
            offsets[i] = game.scene.getOffset(i);
        }
        assertArrayEquals((int[]) Emulator.field(game.scene, "rowShiftsI"), offsets);
        Emulator.press(FIRE);
        toAim(game);
        game.fillMeter = 100;
        Emulator.waitFor(() -> game.state == 9);       // the ending picture
        assertNotNull(Emulator.field(game, "endingImage"));
        Emulator.waitForState(3);                      // then the scores
        int screen = Emulator.canvas.levelScreen.screenState;
        assertTrue(screen == 10 || screen == 11);
    }
}

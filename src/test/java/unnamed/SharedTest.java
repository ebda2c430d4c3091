/*
 * Calls TextWrapper, MathUtil and TextStore directly, with no screen involved. The emulator is
 * started once before these tests, which depend on no order among themselves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pieces every screen rests on: wrapping, fixed-point stepping and the string table. */
public class SharedTest {
    @BeforeClass
    public static void startTheGame() throws Exception {
        Emulator.start();   // fonts and resources need the device
    }

    @Test
    public void wrapBreaksAtBarsAndFitsTheWidth() {
        // The text before the first bar stays a line of its own. The rest is broken at spaces into
        // lines of at most 80 pixels in font 2. Rejoining them with single spaces must give the
        // words back unchanged, so no word is split or dropped.
        Vector lines = TextWrapper.wrap("~Title|one two three four five six seven eight nine ten", (byte) 2, 80);
        assertEquals("~Title", lines.elementAt(0));
        assertTrue(lines.size() > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 1; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(line, TextPainter.stringWidth(line, 2) <= 80);
            joined.append(i > 1 ? " " : "").append(line);
        }
        assertEquals("one two three four five six seven eight nine ten", joined.toString());
        assertEquals(3, TextWrapper.wrap("a||b", (byte) 2, 80).size());   // an empty line between
    }

    @Test
    public void fixedPointSteppingCarriesTheFraction() {
        int speed = MathUtil.div(15, 1000);            // 0.015 pixels a millisecond
        // One step over 1000 ms gives the reference. The loop then moves 100 ms at a time, about
        // 1.5 px per step, keeping whole pixels and carrying the fraction: 1 pixel, then 2, and so
        // on, adding up to the same total. The range of 14 to 15 allows for the fixed-point form
        // of 0.015 being slightly under or over.
        int once = MathUtil.toInt(MathUtil.mul(speed, MathUtil.toFixed(1000)));
        int carried = 0;
        int moved = 0;
        for (int i = 0; i < 10; i++) {                 // the same second in ten frames, as Ball steps
            carried += MathUtil.mul(speed, MathUtil.toFixed(100));
            int step = MathUtil.toInt(carried);
            moved += step;
            carried = MathUtil.sub(carried, MathUtil.toFixed(step));
        }
        assertEquals(once, moved);
        assertTrue(once >= 14 && once <= 15);
    }

    @Test
    public void stringTableLoadsOnceAndHoldsEveryIdTheGameReads() {
        TextStore texts = TextStore.getInstance();
        String play = texts.get(11);
        texts.load();                                  // every hub init loads again
        // Loading again must not rebuild the table, so the same string object comes back.
        assertSame(play, texts.get(11));
        assertEquals("Score: ", texts.get(17));        // a prefix keeps its trailing space
        // These are the ids the game reads, and each must be present after loading.
        int[] used = {2, 3, 6, 7, 9, 10, 11, 12, 13, 14, 17, 20, 21, 22, 23, 24, 25, 26, 27, 33, 34, 35,
            36, 37, 38, 39, 41, 42, 43, 44, 45, 46, 47, 48, 50, 51, 55, 68, 69, 70};
        for (int i = 0; i < used.length; i++) {
            assertNotNull("string " + used[i], texts.get(used[i]));
        }
    }
}

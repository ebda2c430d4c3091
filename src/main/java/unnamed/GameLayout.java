/*
 * Shared constants: six Bounds rectangles, the last one built by createBottomBox, and two
 * five-entry tables that pair each name with the score at the same position, highest first.
 */
package unnamed;

public interface GameLayout {
    Bounds hitBox = new Bounds(10, 60, 240, 300);
    Bounds lowBox = new Bounds(24, 115, 210, 260);
    Bounds midBox = new Bounds(24, 85, 210, 260);
    Bounds topBox = new Bounds(0, 50, 240, 222);
    Bounds wideBox = new Bounds(-10, 60, 260, 204);
    Bounds bottomBox = createBottomBox();

    public static final String[] playerNames = new String[]{
        "Oskar", "Nell", "Petra", "Kaito", "Simon"
    };

    public static final int[] playerScores = new int[]{
        500000, 250000, 100000, 40000, 20000
    };

    static Bounds createBottomBox() {
        return new Bounds(0, 175, 240, 94);
    }
}

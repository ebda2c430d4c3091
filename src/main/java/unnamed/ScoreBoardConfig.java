package unnamed;

/**
 * Interface fields are implicitly public static final and shared by every implementer. The two
 * arrays below pair names and scores by index, highest first.
 */
public interface ScoreBoardConfig {
    // =========================================================
    // UI areas / positions
    // =========================================================

    Rect gameArea = new Rect(5, 45, 320, 210);

    Rect menuArea  = new Rect(24, 70, 290, 180);

    Rect hudArea = new Rect(24, 70, 290, 180);

    Rect bannerArea = new Rect(0, 50, 320, 135);

    Rect bannerAreaWide = new Rect(-10, 60, 340, 115);

    Rect summaryArea = createSummaryArea();
    
    /**
     * Only the returned rectangle reaches summaryArea.
     */
    static Rect createSummaryArea() {
        new Rect(0, 60, 320, 115);
        return new Rect(0, 140, 320, 56);
    }

    // =========================================================
    // Default high-score table
    // =========================================================

    // Names paired with the scores below.
    String[] playerNames = {
        "Corvin",
        "Maelle",
        "Tamsin",
        "Oskar",
        "Delphine"
    };

    // Numeric scores paired with the names above.
    int[] highScores = {
         500000,
         250000,
         100000,
          40000,
          20000
    };
}

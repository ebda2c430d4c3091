/*
 * Holds shared constants: fixed Bounds for screen areas and a default high-score table of five
 * names paired by index with five descending scores. Interface fields are implicitly public static
 * final, so implementing classes read them without qualification.
 */
package unnamed;

public interface ScoreBoardConfig {
    // =========================================================
    // UI areas / positions
    // =========================================================

    Bounds gameArea = new Bounds(5, 45, 320, 210);

    Bounds menuArea  = new Bounds(24, 70, 290, 180);

    Bounds hudArea = new Bounds(24, 70, 290, 180);

    Bounds bannerArea = new Bounds(0, 50, 320, 135);

    Bounds bannerAreaWide = new Bounds(-10, 60, 340, 115);

    /**
     * Computed once by createSummaryArea when the interface is initialized; the area it returns
     * starts at y 140.
     */
    Bounds summaryArea = createSummaryArea();
    
    static Bounds createSummaryArea() {
        new Bounds(0, 60, 320, 115);
        return new Bounds(0, 140, 320, 56);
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

/*
 * Caches images by numeric id in a fixed 75-slot array and reads /img/<id>.png the first time an
 * id is asked for. The ids are the constants below, grouped by the screen that uses them. Any id
 * outside 0..74 makes the array index throw. releaseImage and clear only drop the cached
 * reference, so the next load for that id reads the file again.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads images from the jar by id and keeps each one until it is released. Image id n is read
 * from /img/n.png.
 */
public final class ImageLoader {
    // loading, splash and the menu arrows (GameCanvas2)
    public static final int IMG_LOADING = 0;
    /**
     * Each constant's value is also the number in its file name, so IMG_SPLASH is read from
     * /img/1.png.
     */
    public static final int IMG_SPLASH = 1;
    public static final int IMG_LEFT_BUTTON = 2;
    public static final int IMG_RIGHT_BUTTON = 3;
    public static final int IMG_LEFT_BUTTON_PRESSED = 4;
    public static final int IMG_RIGHT_BUTTON_PRESSED = 5;
    // menu screens (HighScoreScreen)
    public static final int IMG_MENU_BACKGROUND = 6;
    /**
     * This is a different file from BACKGROUND (63), which is the image the cups are drawn with.
     */
    public static final int IMG_BACKGROUND = 7;
    public static final int IMG_MENU_FRAME = 8;
    public static final int IMG_MENU_HEADER = 9;
    public static final int IMG_MENU_ICON = 10;
    public static final int IMG_MENU_BADGE = 11;
    public static final int IMG_NAME_SLOT = 12;
    public static final int IMG_NAME_FRAME = 13;
    public static final int IMG_CURSOR = 14;
    public static final int IMG_CURSOR_OPTIONS = 15;
    public static final int IMG_SOFTKEY_BACK = 16;
    public static final int IMG_SOFTKEY_MIDDLE = 17;
    public static final int IMG_SOFTKEY_NEXT = 18;
    public static final int IMG_SOFTKEY_BACK_LIT = 19;
    public static final int IMG_SOFTKEY_MIDDLE_LIT = 20;
    public static final int IMG_SOFTKEY_NEXT_LIT = 21;
    // HUD, meters and messages (GameCanvas)
    public static final int HUD_CORNER = 22;
    public static final int HUD_CORNER_PAUSED = 23;
    public static final int SOUND_ICON = 24;
    public static final int SOUND_ICON_OFF = 25;
    public static final int HUD_SPARE = 26;
    public static final int HUD_BAR = 27;
    public static final int PIPE = 28;
    public static final int PIPE_FILL = 29;
    public static final int FLOW = 30;
    public static final int FLOW_FILL = 31;
    public static final int EXTRA_OVERLAY = 32;
    public static final int LEVEL_BACKDROP_A = 33;
    public static final int LEVEL_BACKDROP_B = 34;
    public static final int WARN = 35;
    public static final int WIN = 36;
    public static final int ENDING = 37;
    // stage backgrounds and their animation strips (GameCanvas)
    public static final int BG_TOP = 38;
    public static final int BG_MIDDLE = 39;
    public static final int BG_BOTTOM = 40;
    public static final int LEFT_TRACK = 41;
    public static final int TRACK_ONE = 42;
    public static final int PIPE_TRACK = 43;
    public static final int MID_TRACK = 44;
    public static final int RIGHT_TRACK = 45;
    public static final int LADLE_TRACK = 46;
    public static final int SIDE_TRACK = 47;
    public static final int SIDE_ART = 48;
    public static final int SHELF_TRACK_B = 49;
    public static final int CUP_TRACK_A = 50;
    public static final int CUP_TRACK_B = 51;
    // failure banners, intro art and title card (GameCanvas)
    public static final int BANNER_ART = 52;
    public static final int WARN_BANNER = 53;
    public static final int COIN = 54;
    public static final int STAGE_ART_A = 55;
    public static final int STAGE_ART_B = 56;
    public static final int STAGE_ART_C = 57;
    public static final int ART_A = 58;
    public static final int ART_B = 59;
    public static final int ART_C = 60;
    public static final int MENU_LOGO = 61;
    public static final int TITLE_TRACK = 62;
    // cups and pourer (GameScene)
    public static final int BACKGROUND = 63;
    public static final int BANNER = 64;
    public static final int KEY = 65;
    // cup controller (PlayScreen)
    public static final int TILES_A = 66;
    public static final int TILES_B = 67;
    public static final int TILES_C = 68;
    public static final int TILE_BASE = 69;
    public static final int ICON_ONE = 70;
    public static final int ICON_TWO = 71;
    public static final int ICON_THREE = 72;
    // scroll arrows (MenuWidget)
    public static final int ARROW_UP = 73;
    /**
     * This is the highest id. The cache array below is sized one past it, so any new id needs that
     * size raised too.
     */
    public static final int ARROW_DOWN = 74;

    /**
     * A slot holds null until its image loads, after a release or clear, and after a failed read.
     */
    private static final Image[] images = new Image[75];

    /**
     * Returns the cached image, reading it on first use. A failed read is printed and gives null,
     * so the next call tries again.
     */
    public static Image load(int id) {
        // A null slot means the image was never loaded, was released, or failed to load. All three
        // cases lead to a fresh read here.
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/img/" + id + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return images[id];
    }

    public static void releaseImage(int id) {
        // Only the cache slot is cleared. Callers that still hold the Image keep it, and the next
        // load for this id reads the file again.
        images[id] = null;
    }

    public static void clear() {
        // Every slot is emptied, so each id is read from the jar again on its next use.
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }
}

/*
 * Shows the game's single canvas. The canvas is created on the first startApp. destroyApp, which
 * exit also reaches, shuts the canvas down before reporting the MIDlet destroyed.
 */
package com.manthanstudio.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas2;

/**
 * The MIDlet the phone starts: it shows the game's one canvas.
 */
public class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public static Display display;
    private GameCanvas2 canvas;

    protected void startApp() {
        // Only the first start builds the canvas and fills the static fields. A later start after
        // a pause shows the same canvas again.
        if (canvas == null) {
            instance = this;
            display = Display.getDisplay(this);
            canvas = new GameCanvas2();
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        canvas.shutdown();
        notifyDestroyed();
    }

    public void exit() {
        destroyApp(true);
    }
}

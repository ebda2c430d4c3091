/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.DeviceControl), which no package registry serves:
 * the phone's vibrator. Off a Nokia phone there is none to start, so the call does nothing; the game
 * vibrates through Display.vibrate as well.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}

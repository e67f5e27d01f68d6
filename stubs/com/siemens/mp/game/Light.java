// Stand-in for the Siemens phone backlight API (com.siemens.mp.game.Light), which only Siemens
// handsets provide. This is not the vendor's class: it is written here from the game's calls
// (Light.setLightOn() / Light.setLightOff()) so the MIDlet builds and runs elsewhere.
// It switches no light; it only keeps the last request in `on`, where a test can read it.
package com.siemens.mp.game;

public class Light {
    public static boolean on;

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}

/*
 * Stand-in for the handset maker's UI extension API (com.nokia.mid.ui), which no package
 * registry serves: only the members this game calls, running on MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that takes the whole screen. */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP 2.0 Canvas in
 * full-screen mode, so the game has the whole screen of the emulated phone. MicroEmulator already
 * sends Nokia's key codes (-1..-4 arrows, -5 centre, -6/-7 soft keys, '0'..'9').
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

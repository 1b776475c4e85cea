/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the members the game
 * calls. DirectUtils.getDirectGraphics returns the implementation, which draws through MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;
    int TYPE_USHORT_4444_ARGB = 4444;

    /** Draws img with the sum of a flip and a counter-clockwise rotation of 0, 90, 180 or 270. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Draws 4444 ARGB pixels; their alpha is honoured only when transparency is true. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
            int manipulation, int format);

    /** Fills the polygon, blended by the alpha of argbColor. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    /** MIDP 2.0 cannot read pixels back from a Graphics, so this throws. */
    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}

/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves, with the DirectGraphics
 * it hands out, both drawing through MIDP 2.0 as MicroEmulator provides it. MIDP 2.0 mutable images
 * hold no alpha: createImage fills the image with the colour and drops its alpha, so an image made
 * "transparent" (colour 0) is black, and pixels drawn into it replace or blend over that black.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Maps the Nokia calls onto MIDP 2.0. drawImage goes through drawRegion, drawPixels widens each
 * 4444 pixel to 8-bit channels in an RGB image, and fillPolygon is filled pixel by pixel in
 * software over the polygon's bounding box. A Nokia flip plus rotation becomes one of the eight
 * MIDP transforms. A polygon with no width or height draws nothing in this stub.
 */
public class DirectUtils {

    /** MIDP 2.0 transforms, indexed by mirrored * 4 + clockwise rotation / 90. */
    private static final int[] TRANSFORMS = {0, 5, 3, 6, 2, 7, 1, 4};

    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xffffff);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {

            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int alpha = transparency ? (p >> 12 & 0xf) * 0x11 : 0xff;
                        argb[row * width + col] = alpha << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100
                                | (p & 0xf) * 0x11;
                    }
                }
                g.drawRegion(Image.createRGBImage(argb, width, height, true), 0, 0, width, height,
                        transform(manipulation), x, y, Graphics.TOP | Graphics.LEFT);
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    left = Math.min(left, xPoints[xOffset + i]);
                    right = Math.max(right, xPoints[xOffset + i]);
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                int width = right - left;
                int height = bottom - top;
                if (width <= 0 || height <= 0) {
                    return;
                }
                // Even-odd scanline fill through the centre of each pixel row.
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    double y = top + row + 0.5;
                    for (int col = 0; col < width; col++) {
                        double x = left + col + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                            int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                            int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                            if ((yi > y) != (yj > y) && x < xi + (y - yi) * (xj - xi) / (yj - yi)) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            argb[row * width + col] = argbColor;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(argb, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
            }

            public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                    int format) {
                throw new IllegalStateException("MIDP 2.0 cannot read pixels back from a Graphics");
            }
        };
    }

    /** A flip first, then the counter-clockwise rotation, as one MIDP 2.0 transform. */
    private static int transform(int manipulation) {
        boolean mirrored = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        int clockwise = (360 - (manipulation & 0x1ff) % 360) % 360;
        if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
            mirrored = !mirrored;
            clockwise = (clockwise + 180) % 360;
        }
        return TRANSFORMS[(mirrored ? 4 : 0) + clockwise / 90];
    }
}

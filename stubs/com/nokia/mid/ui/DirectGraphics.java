/*
 * Stand-in for com.nokia.mid.ui.DirectGraphics, which no registry here serves: only the members
 * that GameCanvas calls. Colours are ARGB; the alpha byte is dropped, as MIDP 2.0 fills are opaque.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Mirror about the vertical axis. */
    int FLIP_HORIZONTAL = 0x2000;

    /** A quarter turn counter-clockwise. */
    int ROTATE_90 = 90;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor);
}

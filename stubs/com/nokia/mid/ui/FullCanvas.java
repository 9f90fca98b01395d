/*
 * Stand-in for com.nokia.mid.ui.FullCanvas, which no registry here serves: a MIDP 2.0 Canvas in
 * full-screen mode, with nothing beyond what GameCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

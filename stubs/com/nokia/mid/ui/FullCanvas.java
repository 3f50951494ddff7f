/*
 * Replacement for the Nokia UI API's FullCanvas, which MicroEmulator serves only in its
 * microemu-nokiaui module (not on Maven Central): a MIDP Canvas in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

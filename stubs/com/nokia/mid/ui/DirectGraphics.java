/*
 * Replacement for the Nokia UI API's DirectGraphics: the one call the game makes, drawing an
 * image flipped or rotated. DirectUtils hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    /**
     * manipulation is 0, FLIP_HORIZONTAL, or 90, 180 or 270 degrees counter-clockwise.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}

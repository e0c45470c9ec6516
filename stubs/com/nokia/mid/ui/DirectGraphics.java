// Stands in for the Nokia UI API (com.nokia.mid.ui), a device API that no package registry
// serves. Written from this game's calls (Main.drawRotated).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * Draws img with its anchor at (x, y), turned and flipped as manipulation says: 90, 180 or 270
     * degrees counter-clockwise, plus 8192 for a horizontal and 16384 for a vertical flip.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /**
     * Draws a w by h block of ARGB4444 pixels (format 4444) with its top-left corner at (x, y).
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);
}

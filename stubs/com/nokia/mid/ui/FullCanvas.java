// Stands in for the Nokia UI API (com.nokia.mid.ui), a device API that no package registry
// serves. Written from this game's calls: a Canvas that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

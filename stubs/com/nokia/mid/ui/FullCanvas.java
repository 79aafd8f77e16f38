/*
 * Stand-in for the device maker's UI extension (com.nokia.mid.ui), which no registry serves:
 * a full-screen canvas over MIDP 2.0. The four pointer methods are the vendor's multi-touch
 * extension that CGame overrides; this host never calls them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    protected void getCurrentPointer(int count, int[] xs, int[] ys) {
    }

    protected void pointer2Pressed(int x, int y) {
    }

    protected void pointer2Released(int x, int y) {
    }

    protected void pointerNotInRect(int x, int y) {
    }
}

/*
 * Stand-in for the device maker's UI extension (com.nokia.mid.ui), which no registry serves:
 * the one drawing call the game makes, a polygon filled with an ARGB colour.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}

/*
 * Draws a clipped region of an image with a transform picked by index through an eight-entry table
 * of drawRegion transform values. The singleton holds no state of its own; drawTransformed is
 * static.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.TileRenderer;

public final class RegionDrawer {
    private static RegionDrawer instance;
    private static int[] transformTable;

    static {
        int[] t = new int[8];
        t[0] = 0;
        t[1] = 6;
        t[2] = 3;
        t[3] = 5;
        t[4] = 2;
        t[5] = 1;
        t[6] = 7;
        t[7] = 4;
        transformTable = t;
    }

    private RegionDrawer() {
    }

    public static RegionDrawer getInstance() {
        if (instance == null) {
            instance = new RegionDrawer();
        }
        return instance;
    }

    public static void drawTransformed(Graphics g, Image img, int srcX, int srcY, int w, int h,
                                       int x, int y, int anchor, int ti) {
        // ti must be 0 to 7.
        int transform = transformTable[ti];
        // Trimming shrinks the size but leaves x and y: srcX -4 with width 20 becomes srcX 0 with
        // width 16.
        if (srcX < 0) {
            w += srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            h += srcY;
            srcY = 0;
        }
        if (srcX + w > img.getWidth()) {
            w -= srcX + w - img.getWidth();
        }
        if (srcY + h > img.getHeight()) {
            h -= srcY + h - img.getHeight();
        }
        // A region wholly outside the image leaves nothing to draw.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Replaces any clip the caller set with the full TileRenderer cache area.
        g.setClip(0, 0, TileRenderer.cacheWidth, TileRenderer.cacheHeight);
        g.drawRegion(img, srcX, srcY, w, h, transform, x, y, anchor);
    }
}

/*
 * Stand-in for the device maker's UI extension (com.nokia.mid.ui), which no registry serves:
 * wraps a MIDP 2.0 Graphics in a DirectGraphics whose fillPolygon fills each scanline with
 * drawRGB, so the colour's alpha is honoured and the clip is kept.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
                int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < n; i++) {
                    top = Math.min(top, ys[yOffset + i]);
                    bottom = Math.max(bottom, ys[yOffset + i]);
                }
                top = Math.max(top, g.getClipY());
                bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
                int clipLeft = g.getClipX(), clipRight = g.getClipX() + g.getClipWidth();
                int[] row = new int[0];
                for (int y = top; y < bottom; y++) {
                    int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE;
                    float cy = y + 0.5f;
                    for (int i = 0; i < n; i++) {
                        int x1 = xs[xOffset + i], y1 = ys[yOffset + i];
                        int x2 = xs[xOffset + (i + 1) % n], y2 = ys[yOffset + (i + 1) % n];
                        if ((y1 <= cy && y2 > cy) || (y2 <= cy && y1 > cy)) {
                            int x = Math.round(x1 + (cy - y1) * (x2 - x1) / (float) (y2 - y1));
                            left = Math.min(left, x);
                            right = Math.max(right, x);
                        }
                    }
                    left = Math.max(left, clipLeft);
                    right = Math.min(right, clipRight);
                    if (right <= left) {
                        continue;
                    }
                    if (row.length < right - left) {
                        row = new int[right - left];
                        java.util.Arrays.fill(row, argb);
                    }
                    g.drawRGB(row, 0, right - left, left, y, right - left, 1, true);
                }
            }
        };
    }
}

package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.FontMetrics;
import unnamed.TileMap;
import unnamed.TileRenderer;

/**
 * Shared helpers: resources, random numbers, rectangles in corner form {left, top, right, bottom},
 * angles (256 steps per turn, y pointing down) and text drawing.
 */
public final class IoUtil {
    private static final Random rnd = new Random();

    /**
     * Sine of 256 steps per turn, scaled by 16384.
     */
    private static final int[] SIN = new int[256];

    /**
     * Digit strip glyph order for drawNumber; a strip of n cells holds the first n of these.
     */
    private static final String GLYPHS = "0123456789/+-:%.";

    static {
        for (int i = 0; i < 256; i++) {
            // Rounds half away from zero: +0.5 while the sine is positive, -0.5 for the second
            // half turn where it is negative, so the truncating cast rounds to nearest. i = 64
            // gives 16384 and i = 192 gives -16384.
            SIN[i] = (int) (Math.sin(i * Math.PI / 128.0) * 16384.0 + (i < 128 ? 0.5 : -0.5));
        }
    }

    private IoUtil() {
    }

    /**
     * Opens a resource of the jar; a missing resource throws IOException.
     */
    public static InputStream openResource(String path) throws IOException {
        // getResourceAsStream returns null rather than throwing, so a missing resource is turned
        // into the one IOException path callers already handle.
        InputStream in = IoUtil.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        return in;
    }

    /**
     * Loads the image "/<name>.png"; null when it is missing or unreadable.
     */
    public static Image loadImage(String name) {
        try {
            // Catches every exception, so callers must check for null.
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A random number from lo to hi, both included.
     */
    public static int random(int lo, int hi) {
        // Also covers hi < lo, and keeps nextInt from getting a zero bound. random(3, 5) is 3 +
        // nextInt(3), so 3..5.
        if (hi <= lo) {
            return lo;
        }
        return lo + rnd.nextInt(hi - lo + 1);
    }

    /**
     * The big-endian signed short of two bytes.
     */
    public static short readShort(int hi, int lo) {
        // Only lo is masked; hi's sign reaches the upper bits, and the cast keeps the low 16.
        // readShort(0xFF, 0x80) is 0xFF80, which is -128.
        return (short) ((hi << 8) | (lo & 0xFF));
    }

    /**
     * Reads a short array written by writeShorts (length, then values; length -1 is null).
     */
    public static short[] readShorts(DataInputStream in) throws IOException {
        // readShort is signed, so any negative length gives null, not only -1.
        int length = in.readShort();
        if (length < 0) {
            return null;
        }
        short[] values = new short[length];
        for (int i = 0; i < length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * Writes the length, then the values; null is written as length -1.
     */
    public static void writeShorts(short[] values, DataOutputStream out) throws IOException {
        if (values == null) {
            out.writeShort(-1);
            return;
        }
        // The array must hold at most 32767 values for readShorts to read it back.
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    /**
     * Whether two corner rectangles overlap (edges included); either corner order is accepted.
     */
    public static boolean intersects(short[] a, short[] b) {
        // Overlap is tested on each axis separately; with <= a shared edge counts. {0,0,10,10} and
        // {10,5,20,8} overlap on x = 10.
        return Math.min(a[0], a[2]) <= Math.max(b[0], b[2]) && Math.min(b[0], b[2]) <= Math.max(a[0], a[2])
                && Math.min(a[1], a[3]) <= Math.max(b[1], b[3]) && Math.min(b[1], b[3]) <= Math.max(a[1], a[3]);
    }

    /**
     * Whether the point lies inside the corner rectangle (edges included).
     */
    public static boolean contains(int x, int y, short[] r) {
        return x >= Math.min(r[0], r[2]) && x <= Math.max(r[0], r[2])
                && y >= Math.min(r[1], r[3]) && y <= Math.max(r[1], r[3]);
    }

    public static void offsetRect(short[] r, int dx, int dy) {
        // The array is changed in place. Compound assignment narrows back to short, so a result
        // outside -32768..32767 wraps.
        r[0] += dx;
        r[1] += dy;
        r[2] += dx;
        r[3] += dy;
    }

    /**
     * Line of sight in pixels: false when a solid map cell (collision code 10 and up, but not the
     * drop-through 17) lies on the line. Checked every 8 pixels.
     */
    public static boolean isLineClear(int x0, int y0, int x1, int y1) {
        TileMap map = TileRenderer.tileMap;
        // With no map loaded, nothing can block the line.
        if (map == null) {
            return true;
        }
        int dx = x1 - x0;
        int dy = y1 - y0;
        // One sample per 8 pixels along the longer axis, both ends included. From (0,0) to (40,10)
        // steps is 5, sampling x = 0, 8, ... 40.
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) >> 3;
        for (int i = 0; i <= steps; i++) {
            // A line under 8 pixels gives steps 0 and tests only the start point; the check avoids
            // dividing by zero.
            int x = steps == 0 ? x0 : x0 + dx * i / steps;
            int y = steps == 0 ? y0 : y0 + dy * i / steps;
            // >> 4 turns pixels into 16-pixel cells and floors negative values too, so -1 gives
            // cell -1.
            int code = map.tileAt(x >> 4, y >> 4);
            if (code >= 10 && code != 17) {
                return false;
            }
        }
        return true;
    }

    /**
     * The direction of (dx, dy), 0..255 for one turn; 64 points down (+y).
     */
    public static int angle(int dx, int dy) {
        // Picks the step whose (cos, sin) gives the largest dot product with (dx, dy). Only a
        // strictly greater dot replaces best, so (0,0) gives 0. (0,5) gives 64 and (-3,0) gives
        // 128.
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 256; a++) {
            // A quarter-turn shift of the sine table gives the cosine.
            long dot = (long) dx * SIN[(a + 64) & 255] + (long) dy * SIN[a];
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    /**
     * The length of (dx, dy); computed in long, so 8.8 fixed-point values do not overflow.
     */
    public static int distance(int dx, int dy) {
        // Truncates toward zero: distance(3, 4) is 5 and distance(1, 1) is 1. In int, dx * dx
        // overflows from 46341 up.
        long sq = (long) dx * dx + (long) dy * dy;
        return (int) Math.sqrt(sq);
    }

    /**
     * r * cos(ang), ang in 256 steps per turn.
     */
    public static int cosine(int r, int ang) {
        // The table is scaled by 2^14; adding half of that before the shift rounds. cosine(100, 0)
        // is 100; sine(100, 32) is (100 * 11585 + 8192) >> 14 = 71.
        return (int) (((long) r * SIN[(ang + 64) & 255] + 8192) >> 14);
    }

    /**
     * r * sin(ang), ang in 256 steps per turn.
     */
    public static int sine(int r, int ang) {
        // & 255 wraps any angle into the table, negative ones included: -64 reads entry 192.
        return (int) (((long) r * SIN[ang & 255] + 8192) >> 14);
    }

    /**
     * Draws text with a one-pixel outline in colour outline; a negative outline draws none.
     */
    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
        // The four offset copies go first so the main text is drawn over them.
        if (outline >= 0) {
            g.setColor(outline);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.drawString(s, x, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * A message box in the middle of the screen with soft-key labels in the bottom corners (left
     * confirms, right goes back); a null label is not drawn.
     */
    public static void drawConfirm(Graphics g, String text, String leftLabel, String rightLabel, int color,
            int outline) {
        g.setFont(FontMetrics.defaultFont);
        int lineHeight = FontMetrics.lineHeight;
        // 340 is the 360-wide box less 10 pixels on each side.
        String[] lines = wrapText(text == null ? "" : text, FontMetrics.defaultFont, 340);
        int height = lines.length * lineHeight + 20;
        // Centred on the 240-pixel screen height. Three lines of 16 pixels give height 68 and top
        // 86.
        int top = 120 - (height >> 1);
        fillAlpha(g, 20, top, 360, height, 0x90000000);
        for (int i = 0; i < lines.length; i++) {
            // 200 is the middle of the 400-wide screen; anchor 17 is TOP | HCENTER, 20 is TOP |
            // LEFT and 24 is TOP | RIGHT.
            drawText(g, lines[i], 200, top + 10 + i * lineHeight, 17, color, outline);
        }
        if (leftLabel != null) {
            drawText(g, leftLabel, 0, 240 - lineHeight, 20, color, outline);
        }
        if (rightLabel != null) {
            drawText(g, rightLabel, 400, 240 - lineHeight, 24, color, outline);
        }
    }

    /**
     * Draws the lines on CGame.screen, line i at y + i * FontMetrics.lineHeight.
     */
    public static void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
        Graphics g = CGame.screen;
        if (lines == null || g == null) {
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], x, y + i * FontMetrics.lineHeight, anchor, color, outline);
        }
    }

    /**
     * Draws s with the bitmap glyphs of a horizontal strip of n equal cells (glyph order
     * "0123456789/+-:%."); characters without a cell are skipped.
     */
    public static void drawNumber(Graphics g, Image strip, String s, int x, int y, int anchor, int n) {
        if (strip == null || s == null || n <= 0) {
            return;
        }
        // Integer division: a 160-pixel strip with n = 16 has 10-pixel cells, and leftover pixels
        // are never drawn.
        int w = strip.getWidth() / n;
        int h = strip.getHeight();
        int total = s.length() * w;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= total >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= total;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int i = 0; i < s.length(); i++) {
            // Skipped characters still take a cell width, so spacing stays fixed. With n = 10 only
            // the digits are drawn.
            int cell = GLYPHS.indexOf(s.charAt(i));
            if (cell >= 0 && cell < n) {
                g.drawRegion(strip, cell * w, 0, w, h, 0, x + i * w, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * One line of text centred in the box (x, y, w, h).
     */
    public static void drawTextInBox(Graphics g, String s, int x, int y, int w, int h, int color, int outline) {
        if (s == null) {
            return;
        }
        // The height comes from the font set on g, so the caller must set the font first.
        drawText(g, s, x + (w >> 1), y + ((h - g.getFont().getHeight()) >> 1), Graphics.TOP | Graphics.HCENTER,
                color, outline);
    }

    /**
     * Greedy wrap by character width; '|', '&' and '\n' force a break.
     */
    public static String[] wrapText(String s, Font font, int maxW) {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The break character itself is dropped; two breaks in a row give an empty line.
            if (c == '|' || c == '&' || c == '\n') {
                lines.addElement(s.substring(start, i));
                start = i + 1;
                width = 0;
                continue;
            }
            int cw = font.charWidth(c);
            // i > start keeps at least one character per line, so a glyph wider than maxW still
            // moves on.
            if (width + cw > maxW && i > start) {
                lines.addElement(s.substring(start, i));
                start = i;
                width = 0;
            }
            width += cw;
        }
        // A trailing break adds no empty last line, and an empty string gives no lines at all.
        if (start < s.length()) {
            lines.addElement(s.substring(start));
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * Fills a rectangle with an ARGB colour; alpha 0 draws nothing.
     */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        int alpha = argb >>> 24;
        // Kept inside the 400 x 240 screen: drawRGB may refuse pixels off it.
        w = Math.min(x + w, 400) - Math.max(x, 0);
        h = Math.min(y + h, 240) - Math.max(y, 0);
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        // Clipping is done before this test, so w and h are the visible part.
        if (alpha == 0 || w <= 0 || h <= 0) {
            return;
        }
        // An opaque colour uses fillRect and needs no row buffer.
        if (alpha == 255) {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        // One row buffer serves every line; the last drawRGB argument true makes it blend by
        // alpha.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int i = 0; i < h; i++) {
            g.drawRGB(row, 0, w, x, y + i, w, 1, true);
        }
    }

    /**
     * Fills the screen band from (x, y), height h, with black (shown once the wipe has closed).
     */
    public static void drawBackdrop(Graphics g, int x, int y, int h) {
        if (g == null) {
            return;
        }
        g.setColor(0);
        // The width is always 400, the full screen width.
        g.fillRect(x, y, 400, h);
    }
}

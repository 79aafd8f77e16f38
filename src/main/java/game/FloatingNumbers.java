/*
 * Shows a number as a row of digit sprites drifting up the screen, one object per decimal digit,
 * kept in a shared static list. spawnNumbers splits the value and queues the digits; updateAll,
 * called with the target Graphics, moves, draws and animates each entry and drops it once its
 * sprite reports flag 4; clearAll empties the list.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.GameDataLoader;
import unnamed.ImageSprite;
import unnamed.ResourceLoader;

public final class FloatingNumbers {
    private static Vector instances = new Vector();
    private ImageSprite sprite = null;
    private int delayFrames = 0;
    private int pauseFrames = 0;
    private int posX = 0;
    private int posY = 0;
    private int velX = 0;
    private int velY = 0;
    private int extra = 0;
    private int spare = 0;

    public static final void clearAll() {
        instances.removeAllElements();
    }

    /**
     * baseX is not read. A value of 0 or below counts zero digits and spawns nothing.
     */
    public static void spawnNumbers(int baseX, int value, int startX, int startY, int mode) {
        int digits = 0;
        for (int n = value; n > 0; n /= 10) {
            digits++;
        }
        int divisor = 1;
        for (int i = 0; i < digits - 1; i++) {
            divisor *= 10;
        }
        // Peels digits from the left: 305 gives divisor 100, then digits 3, 0 and 5 at startX,
        // startX + 15 and startX + 30.
        int remainder = value;
        for (int i = 0; i < digits; i++) {
            int digit = remainder / divisor;
            remainder %= divisor;
            divisor /= 10;

            FloatingNumbers num = new FloatingNumbers();
            num.posX = i * 15 + startX;
            num.posY = startY;
            num.velX = 0;
            num.velY = -1;
            num.extra = 0;
            num.spare = 0;
            num.delayFrames = 0;
            num.pauseFrames = 0;
            if (num.sprite == null) {
                num.sprite = new ImageSprite(GameDataLoader.slots[7]);
                ResourceLoader.frames = GameDataLoader.items;
                num.sprite.setPosition(num.posX, num.posY);
            }
            // Mode 0 uses actions 0 to 9; any other mode uses 10 to 19.
            if (mode == 0) {
                num.sprite.action = digit;
            } else {
                num.sprite.action = 10 + digit;
            }
            num.sprite.timer = 0;
            num.sprite.loops = 0;
            instances.addElement(num);
        }
    }

    public static void updateAll(Graphics g) {
        int i = 0;
        while (i < instances.size()) {
            FloatingNumbers num = (FloatingNumbers) instances.elementAt(i);
            num.posX += num.velX;
            num.posY += num.velY;
            num.velX = num.velX;
            num.velY = num.velY;
            num.sprite.setPosition(num.posX, num.posY);
            if (num.sprite.hasFlag(4)) {
                instances.removeElementAt(i);
                // Removal shifts later entries down, so i steps back to avoid skipping the next
                // one.
                i--;
            } else if (num.delayFrames > 0) {
                num.delayFrames--;
            } else {
                num.sprite.draw(g);
                if (num.pauseFrames > 0) {
                    num.pauseFrames--;
                } else {
                    num.sprite.update();
                }
            }
            i++;
        }
    }
}

/*
 * Keeps static state for full-screen effects and up to six animated frame windows, all advanced
 * one frame per draw call. setStripeDirection, startFade and startTransition set a step counter
 * and raise an entry in flags; drawEffects advances and paints each raised entry and lowers some
 * of them when they finish. startShake and updateShake offset Camera and then restore it.
 * addWindow claims a slot in windowData, drawWindows steps that slot's open, hold, close or pulse
 * animation, and restoreWindow or clearWindow closes or frees it. The particle and star effects
 * share one set of position, speed and kind arrays and the starTimer countdown.
 */
package unnamed;

import game.CGame;
import game.DebugFlags;
import game.IoUtil;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenEffects {
    /**
     * Twenty entries shared by the red particle effect (flag 5) and the star effect (flag 6); each
     * effect has its own init flag, so whichever one initialises second overwrites the other's
     * positions.
     */
    private static int particleCount = 20;
    private static int[] particleX = new int[20];
    private static int[] particleY = new int[particleCount];
    private static int[] starSize = new int[particleCount];
    private static int[] starSpeed = new int[particleCount];
    private static byte[] starKind = new byte[particleCount];
    private static boolean particlesInit = false;
    private static boolean starsInit = false;
    private static boolean animating = true;
    private static int starBaseSize = 10;
    private static int starBaseSpeed = 3;
    private static int starBaseDelay = 20;
    private static int starCount = 20;
    /**
     * Countdown in frames; only the particle branch of drawEffects decrements it, and both effects
     * reload it once it is 1 or below.
     */
    private static int starTimer;
    private static int starDrift;
    private static int shakeAmount;
    /**
     * Frames of camera shake left; zero means no shake is running.
     */
    private static int shakeTicks;
    /**
     * Camera position saved when a shake starts and written back when it ends.
     */
    private static int savedX = 0;
    private static int savedY = 0;
    private static byte stripeDirection;
    /**
     * Starts at -1 so the first increment in drawEffects gives step 0.
     */
    private static int stripeStep = -1;
    private static byte fadeDirection;
    private static int fadeStep;
    /**
     * Opacity of the black fade overlay, from 0 to 255.
     */
    private static int fadeLevel;
    /**
     * Frames spent by windows in the open state since any window last opened or closed; one
     * counter shared by all slots.
     */
    private static int holdCounter;
    /**
     * Corners of the 400×240 screen rectangle that the fade fills.
     */
    private static final int[] fadeXPoints = {0, 400, 400, 0};
    private static final int[] fadeYPoints = {0, 0, 240, 240};
    private static int blinkFrame = 0;
    public static boolean active;
    public static boolean flashBlackWhite;
    public static boolean flashWhiteRed;
    public static boolean flashBlackRed;
    public static int transitionMode;
    public static int transitionStep;
    /**
     * Bar heights in pixels that transition modes 0, 1 and 2 start from. Modes 0, 3, 4 and 5 set
     * them, but modes 1 and 2 do not, so those two reuse whatever the previous mode left.
     */
    private static int wipeTopStart;
    private static int wipeBottomStart;
    /**
     * One int per effect, nonzero while running: index 2 is stripes, 5 red particles, 6 stars, 8
     * the bar transition and 10 the fade.
     */
    private static int[] flags = new int[19];
    public static int magicSeed = -2060901335;
    public static int[] effectFlags = flags;
    /**
     * Steps each animating window advances per frame. It starts at 1 and is set to 3 the first
     * time a pulsing (state 4) window is drawn, and stays 3 for every window after that.
     */
    private static int repeatCount = 1;
    private static boolean spareFlag = false;
    public static int pendingEffect = -1;
    public static int lastEffect = -1;
    private static boolean pendingReset;
    public static int queuedEffect = -1;
    /**
     * Becomes true once open windows have been drawn in state 1 for more than three frames in
     * total; any opening or closing window, and clearWindows, set it false again.
     */
    public static boolean effectDone = false;
    // Per window: [0] state, [1..4] x, y, width, height, [5] effect id,
    // [6]/[7] inset steps, [8] pulse direction, [9] opening state for closing.
    private static int[][] windowData = new int[6][10];
    private static Image fireflyImage = null;
    private static int frameCounter = 0;
    private static int[][] fireflyPos = new int[10][2];
    private static int[][] fireflyVel = new int[10][2];
    private static int[][] fireflyAux = new int[10][2];
    private static boolean fireflyInit = false;
    // Window slot ids of the open panels (-1 = none).
    public static int mainPanel = -1;
    public static int subPanel = -1;
    public static int popupPanel = -1;
    public static int defaultColor = 0x90000000;
    // Set by scripts: the script step then advances every third tick.
    public static boolean slowMode = false;
    public static int offsetX;
    public static int offsetY;
    public static long tick;

    public static long currentTick() {
        return System.currentTimeMillis();
    }

    public static void drawForeground(Graphics graphics) {
    }

    // Draws the title-menu form (UiForm form 24).
    public static void drawMenuPanels(Graphics graphics) {
        for (int c = 0; c < UiForm.cellData[24].length; c++) {
            UiForm.drawSprite(graphics, 24, c);
        }
    }


    /**
     * Claims the first free slot (state 0) and returns its index, or -1 when all six slots are
     * busy. The type becomes the starting state and is also copied to slot 9 for restoreWindow.
     */
    public static int addWindow(int x, int y, int width, int height, int type, int effectId, int delay) {
        int result = -1;
        for (int i = 0; i < 6; i++) {
            if (windowData[i][0] == 0) {
                windowData[i][0] = type;
                windowData[i][1] = x;
                windowData[i][2] = y;
                windowData[i][3] = width;
                windowData[i][4] = height;
                windowData[i][5] = effectId;
                windowData[i][6] = windowData[i][7] = 0;
                windowData[i][9] = type;
                // Starting insets. Type 4 uses pixels: a quarter of each side less one. Types 2, 5
                // and 6 use 6-pixel steps: half the side over 6, less one. For example, width 120
                // with type 2 gives 9 steps, so the frame first appears 54 px in from each side
                // and widens as drawWindows counts down. Type 5 opens only horizontally and type 6
                // only vertically.
                if (windowData[i][0] == 4) {
                    windowData[i][6] = width / 4 - 1;
                    windowData[i][7] = height / 4 - 1;
                } else if (windowData[i][0] == 2) {
                    windowData[i][6] = width / 2 / 6 - 1;
                    windowData[i][7] = height / 2 / 6 - 1;
                } else if (windowData[i][0] == 6) {
                    windowData[i][7] = height / 2 / 6 - 1;
                } else if (windowData[i][0] == 5) {
                    windowData[i][6] = width / 2 / 6 - 1;
                }
                // A nonzero pulse direction makes a type 4 window start by shrinking its insets
                // toward 0.
                windowData[i][8] = 3;
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Called once per frame. Both camera axes move together, by +amount on even tick counts and
     * -amount on odd ones. On the last tick the saved position is written back, so an odd tick
     * count or a changed amount leaves no offset.
     */
    public static void updateShake() {
        if (shakeTicks > 0) {
            if ((shakeTicks & 1) == 0) {
                Camera.cameraX += shakeAmount;
                Camera.cameraY += shakeAmount;
            } else {
                Camera.cameraX -= shakeAmount;
                Camera.cameraY -= shakeAmount;
            }
            shakeTicks--;
            if (shakeTicks == 0) {
                Camera.cameraX = savedX;
                Camera.cameraY = savedY;
            }
        }
    }

    /**
     * Direction 0 makes the stripes shrink and any other value makes them grow; drawEffects does
     * the stepping.
     */
    public static void setStripeDirection(byte direction) {
        stripeDirection = direction;
        stripeStep = -1;
        setFlag(1, 2);
    }

    /**
     * Direction 1 fades from clear to black, and any other value fades from black to clear. 12750
     * is 255 × 50, so the step covers the full range in about duration/50 frames: a duration of
     * 1000 gives a step of 12 and takes 22 frames. A duration of 0 throws ArithmeticException.
     */
    public static void startFade(byte direction, int unused, int duration) {
        if (direction == 1) {
            fadeLevel = 0;
        } else {
            fadeLevel = 255;
        }
        fadeDirection = direction;
        fadeStep = 12750 / duration;
        setFlag(1, 10);
    }

    /**
     * Modes form a chain that drawEffects drives. Mode 1 opens the bars from full cover and then
     * calls mode 3; mode 2 closes them to full cover and then calls mode 6. Mode 4 grows a 48/24
     * px letterbox and then holds it in mode 0; mode 5 shrinks the letterbox and then calls mode
     * 3. Mode 3 lowers flag 8, which ends the effect. Mode 6 paints the backdrop and leaves flag 8
     * as it was, and other mode values change nothing.
     */
    public static void startTransition(int mode) {
        if (mode == 1) {
            transitionMode = 1;
            transitionStep = 15;
            setFlag(1, 8);
        } else if (mode == 2) {
            transitionMode = 2;
            transitionStep = 0;
            setFlag(1, 8);
        } else if (mode == 4) {
            wipeTopStart = 0;
            wipeBottomStart = 0;
            transitionMode = 4;
            transitionStep = 0;
            setFlag(1, 8);
        } else if (mode == 5) {
            wipeTopStart = 48;
            wipeBottomStart = 24;
            transitionMode = 5;
            transitionStep = 15;
            setFlag(1, 8);
        } else if (mode == 0) {
            transitionStep = 0;
            wipeTopStart = 48;
            wipeBottomStart = 24;
            transitionMode = 0;
            setFlag(1, 8);
        } else if (mode == 3) {
            transitionMode = 3;
            wipeTopStart = 0;
            wipeBottomStart = 0;
            transitionStep = 0;
            setFlag(0, 8);
        } else if (mode == 6) {
            IoUtil.drawBackdrop(CGame.screen, 0, 0, 240);
            transitionMode = 6;
        }
    }

    /**
     * An amount of 0 keeps the previous amount, and a duration of 0 leaves any running shake
     * alone. The camera is saved only when no shake is running, so restarting mid-shake still
     * restores the pre-shake position. A duration of 500 gives 10 ticks.
     */
    public static void startShake(int amount, int duration) {
        if (amount != 0) {
            shakeAmount = amount;
        }
        if (duration != 0) {
            boolean shaking = shakeTicks > 0;
            if (!shaking) {
                savedX = Camera.cameraX;
                savedY = Camera.cameraY;
            }
            shakeTicks = duration / 50;
        }
    }

    /**
     * The counter runs from 1 to 102 and then wraps to 1, so its parity keeps alternating across
     * the wrap and each call swaps the two colours. When several flags are set, each clears the
     * screen in turn and the last one painted stays visible.
     */
    public static void drawBlink(Graphics graphics) {
        if (blinkFrame > 101) {
            blinkFrame = 0;
        }
        blinkFrame++;
        if (flashBlackWhite) {
            if (blinkFrame % 2 == 0) {
                CGame.clearScreen(graphics, 0);
            } else {
                CGame.clearScreen(graphics, 0xFFFFFF);
            }
        }
        if (flashWhiteRed) {
            if (blinkFrame % 2 == 0) {
                CGame.clearScreen(graphics, 0xFFFFFF);
            } else {
                CGame.clearScreen(graphics, 0xFF0000);
            }
        }
        if (flashBlackRed) {
            if (blinkFrame % 2 == 0) {
                CGame.clearScreen(graphics, 0);
            } else {
                CGame.clearScreen(graphics, 0xFF0000);
            }
        }
    }

    /**
     * The first call only seeds the stars, 8 px apart horizontally, and draws nothing; later calls
     * move and draw them.
     */
    private static void drawStars(Graphics graphics, int cameraX, int cameraY, int width, int height) {
        Random random = new Random();
        if (!starsInit) {
            int i = 0;
            while (true) {
                if (i >= starCount) {
                    starsInit = true;
                    break;
                }
                particleX[i] = i << 3;
                // nextInt() % 100 can be negative, so seeded offsets span roughly -237 to 237 px
                // from cameraY. The wrap on the first animated frame folds them back onto the
                // screen.
                particleY[i] = random.nextInt() % 100 * 240 / 100 + cameraY;
                starSize[i] = starBaseSize + random.nextInt() % 6;
                starSpeed[i] = Math.abs(starBaseSpeed + random.nextInt() % 5);
                // Kind ranges from -5 to 5; only 0 draws the short dot, and every other value
                // draws the long streak.
                starKind[i] = (byte) (random.nextInt() % 6);
                i++;
            }
            return;
        }
        graphics.setColor(167, 167, 167);
        // Only the particle branch of drawEffects counts starTimer down; this branch only reloads
        // it.
        if (animating && starTimer <= 1) {
            starTimer = starBaseDelay + random.nextInt() % 80;
            starDrift = Math.abs(random.nextInt() % 5);
        }
        for (int i = 0; i < starCount; i++) {
            int roll;
            if (animating) {
                if (starKind[i] == 0) {
                    particleY[i] += 50;
                    particleX[i] -= 3;
                } else {
                    particleY[i] += 70;
                    particleX[i] -= 5;
                }

                // Wraps world positions into the screen-sized window at the camera. With cameraY
                // 0, a y of 250 becomes 10; adding 240 keeps the left operand of % non-negative
                // for any offset above -240.
                particleY[i] = (particleY[i] - cameraY + 240) % 240 + cameraY;
                particleX[i] = (particleX[i] - cameraX + 400) % 400 + cameraX;

                roll = random.nextInt() % 10;
                if (roll > 8) {
                    starSpeed[i]++;
                }
                if (roll < 2) {
                    starSpeed[i]--;
                }
                if (starSpeed[i] < 0) {
                    starSpeed[i] = 0;
                }
                if (starSpeed[i] > 5) {
                    starSpeed[i] = 4;
                }
            }
            if (starKind[i] == 0) {
                // Kind 0 is a one-pixel diagonal step, and other kinds are a streak 7 px left and
                // 13 px down, both drawn in screen coordinates.
                graphics.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i] - cameraX - 1, particleY[i] - cameraY + 1);
            } else {
                graphics.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i] - cameraX - 7, particleY[i] - cameraY + 13);
            }
        }
    }

    /**
     * Draws a green outline 2 px outside the given area, between black outlines 3 px and 1 px
     * outside it. borderColor is passed to IoUtil.fillAlpha as the fill for the area inside the
     * green line. effectId 4, which pulsing windows pass, skips that fill and leaves only the
     * outlines.
     */
    public static void drawWindowFrame(Graphics graphics, int x, int y, int width, int height, int borderColor, int effectId) {
        if (effectId != 4) {
            IoUtil.fillAlpha(graphics, x - 2, y - 2, width + 4, height + 4, borderColor);
        }
        graphics.setColor(0xABE53C);
        graphics.drawRect(x - 2, y - 2, width + 4, height + 4);
        graphics.setColor(0);
        graphics.drawRect(x - 3, y - 3, width + 6, height + 6);
        graphics.drawRect(x - 1, y - 1, width + 2, height + 2);
    }

    public static void setActive(boolean value) {
        if (active != value) {
            active = value;
        }
    }

    /**
     * Returns the live array, the same one effectFlags points to, so writing through it starts or
     * stops effects.
     */
    public static final int[] getFlags() {
        return flags;
    }

    /**
     * Turns off the three blink modes and active; effect flags and windows are left as they are.
     */
    public static void reset() {
        pendingReset = false;
        flashBlackWhite = false;
        flashWhiteRed = false;
        flashBlackRed = false;
        setActive(false);
    }

    /**
     * Frees the slot at once, with no closing animation. Negative ids are ignored, and ids above 5
     * throw.
     */
    public static void clearWindow(int id) {
        if (windowData != null && id >= 0) {
            windowData[id][0] = 0;
        }
    }

    /**
     * Indexes outside 0 to 18 are ignored without error.
     */
    public static void setFlag(int value, int index) {
        if (index >= 0 && index < 19) {
            flags[index] = value;
        }
    }

    /**
     * effectFlags is the flags array that setFlag writes. Effects are painted in
     * a fixed order: fireflies, stripes, particles, stars, wipe bars, then the fade on top.
     */
    public static void drawEffects(Graphics graphics) {
        int i;
        int k;
        int camX;
        int baseY;
        int progress;
        // Fireflies follow CGame.tutorialScene rather than a flag.
        if (CGame.tutorialScene) {
            drawFireflies(graphics);
        }
        if (effectFlags[2] > 0) {
            // stripeStep runs from 0 to 10 while drawing; reaching 11 lowers flag 2 and resets the
            // direction, so the stripes last 11 frames.
            if (++ScreenEffects.stripeStep < 0 || ScreenEffects.stripeStep >= 11) {
                ScreenEffects.setFlag(0, 2);
                ScreenEffects.stripeDirection = -1;
            } else {
                graphics.setClip(0, 0, 400, 240);
                graphics.setColor(0);
                // Each of the 20 columns, 20 px apart, gets a bar twice i wide. With direction 0,
                // step 0 gives 22 px, covering each column fully, and the bars thin to 2 px at
                // step 10. Other directions start empty and widen to 20 px.
                i = ScreenEffects.stripeDirection == 0 ? 11 - ScreenEffects.stripeStep : ScreenEffects.stripeStep;
                k = 0;
                while (k < 20) {
                    graphics.fillRect(k * 20, 0, i << 1, 240);
                    ++k;
                }
            }
        }

        // Red specks fall 1 px per frame and drift sideways together. The first frame with the
        // flag raised only seeds their positions and draws nothing.
        if (effectFlags[5] > 0) {
            camX = Camera.cameraX;
            baseY = Camera.cameraY;
            Random random = new Random();
            if (!particlesInit) {
                k = 0;
                while (k < particleCount) {
                    particleX[k] = random.nextInt() % 100 * 400 / 100 + camX;
                    particleY[k] = random.nextInt() % 100 * 240 / 100 + baseY;
                    // Seeded speed and kind are each -1, 0 or 1.
                    starSpeed[k] = random.nextInt() % 2;
                    starKind[k] = (byte) (random.nextInt() % 2);
                    ++k;
                }
                particlesInit = true;
            } else {
                graphics.setColor(255, 0, 0);
                if (animating) {
                    // When the countdown runs out, it reloads to starBaseDelay plus -7 to 7 frames
                    // and picks a new shared drift of -1 or +1; the loop rejects 0.
                    if (starTimer > 1) {
                        starTimer--;
                    } else {
                        starTimer = starBaseDelay + random.nextInt() % 8;
                        starDrift = random.nextInt() % 2;
                        while (starDrift == 0) {
                            starDrift = random.nextInt() % 2;
                        }
                    }
                }
                for (i = 0; i < particleCount; i++) {
                    if (animating) {
                        particleX[i] += starSpeed[i];
                        particleY[i]++;
                        particleX[i] = (particleX[i] - camX + 400) % 400 + camX;
                        particleY[i] = (particleY[i] - baseY + 240) % 240 + baseY;
                        // Speeds change on the frame the countdown reaches 1, and the next frame
                        // reloads it. A roll of -9 to -7 gives the particle its own random ±1; any
                        // other roll gives it the shared drift.
                        if (starTimer <= 1) {
                            if (random.nextInt() % 10 < -6) {
                                starSpeed[i] = random.nextInt() % 2;
                                while (starSpeed[i] == 0) {
                                    starSpeed[i] = random.nextInt() % 2;
                                }
                            } else {
                                starSpeed[i] = starDrift;
                            }
                        }
                    }

                    // Kind 0 draws a 1×1 drawRect, which covers 2×2 pixels; other kinds draw a
                    // single-pixel line.
                    if (starKind[i] != 0) {
                        graphics.drawLine(particleX[i] - camX, particleY[i] - baseY, particleX[i] - camX, particleY[i] - baseY);
                    } else {
                        graphics.drawRect(particleX[i] - camX, particleY[i] - baseY, 1, 1);
                    }
                }
            }

        }

        if (effectFlags[6] > 0) {
            drawStars(graphics, Camera.cameraX, Camera.cameraY, 400, 240);
        }

        // Moves the transition one step per frame and hands over to the next mode at either end,
        // following the chain set out in startTransition.
        if (effectFlags[8] > 0) {
            if (transitionMode == 1) {
                if (--transitionStep < 0) {
                    transitionStep = 0;
                    startTransition(3);
                }
            } else if (transitionMode == 2) {
                if (++transitionStep > 15) {
                    transitionStep = 15;
                    startTransition(6);
                }
            } else if (transitionMode == 4) {
                if (++transitionStep > 15) {
                    transitionStep = 15;
                    startTransition(0);
                }
            } else if (transitionMode == 5) {
                if (--transitionStep < 0) {
                    transitionStep = 0;
                    startTransition(3);
                }
            } else if (transitionMode == 0) {
                transitionStep = 0;
            }
            // Mode 6 repaints the backdrop every frame while flag 8 stays raised; its bars have
            // zero height.
            if (transitionMode == 6) {
                IoUtil.drawBackdrop(CGame.screen, 0, 0, 240);
            }
            // Modes 0, 1 and 2 take each bar from its start height toward 121 px, so at step 15
            // both bars meet and cover the 240 px screen. With start heights of 0, step 8 gives
            // 121 × 8 / 15 = 64 px per bar. In mode 0 the step is 0, so the bars stay at 48 and 24
            // px.
            if (transitionMode == 2 || transitionMode == 1 || transitionMode == 0) {
                progress = transitionStep > 15 ? 15 : transitionStep;
                baseY = wipeTopStart + (120 - wipeTopStart + 1) * progress / 15;
                k = wipeBottomStart + (120 - wipeBottomStart + 1) * progress / 15;
            } else if (transitionMode == 4 || transitionMode == 5) {
                // Modes 4 and 5 scale the bars linearly up to 48 px on top and 24 px at the bottom
                // at step 15.
                progress = transitionStep;
                baseY = progress * 48 / 15;
                k = progress * 24 / 15;
            } else {
                progress = 0;
                k = 0;
                baseY = 0;
            }
            graphics.setClip(0, 0, 400, 240);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 400, baseY);
            graphics.fillRect(0, 240 - k, 400, k);
            // The grey edge lines are drawn only while the bars are short of step 15.
            if (progress != 15) {
                graphics.setColor(0x414141);
                graphics.drawLine(0, baseY, 400, baseY);
                graphics.drawLine(0, 240 - k - 1, 400, 240 - k - 1);
                graphics.setColor(0x6A6A6A);
                graphics.drawLine(0, baseY + 1, 400, baseY + 1);
                graphics.drawLine(0, 240 - k - 2, 400, 240 - k - 2);
            }
        }

        if (effectFlags[10] > 0) {
            // Fading in stops at 255 with flag 10 still raised, so the overlay stays black until
            // the flag is lowered by other code. Fading out lowers the flag itself when the level
            // reaches 0.
            if (fadeDirection == 1) {
                fadeLevel += fadeStep;
                if (fadeLevel >= 255) {
                    fadeLevel = 255;
                }
            } else {
                fadeLevel -= fadeStep;
                if (fadeLevel <= 0) {
                    fadeLevel = 0;
                    ScreenEffects.setFlag(0, 10);
                }
            }
            // Alpha in the top byte of an ARGB black
            k = fadeLevel << 24;
            graphics.setClip(0, 0, 400, 240);
            // Fills the whole screen through CGame.directGraphics with that ARGB colour; a level
            // of 255 gives 0xFF000000, opaque black.
            CGame.directGraphics.fillPolygon(fadeXPoints, 0, fadeYPoints, 0, 4, k);
        }

    }

    /**
     * Stops every effect, but step counters, init flags and the fade level keep their values for
     * the next start.
     */
    public static void clearFlags() {
        for (int i = 0; i < flags.length; ++i) {
            ScreenEffects.flags[i] = 0;
        }
    }

    /**
     * Reopens a window that closed by setting state 1. It picks the closing state that matches the
     * opening type recorded in slot 9: 1 or 2→3, 5→7, 6→8.
     */
    public static void restoreWindow(int id) {
        // Only slot 9 decides the closing state. A pulsing (type 4) window or a freed slot keeps
        // its state, and ids outside 0 to 5 throw.
        if (windowData != null) {
            if (windowData[id][9] == 1 || windowData[id][9] == 2) {
                windowData[id][0] = 3;
            } else if (windowData[id][9] == 5) {
                windowData[id][0] = 7;
            } else if (windowData[id][9] == 6) {
                windowData[id][0] = 8;
            }
        }
    }

    /**
     * Steps every slot by repeatCount and draws it once, in slot order, so later slots paint over
     * earlier ones. Slots in state 0 are skipped.
     */
    public static void drawWindows(Graphics graphics) {
        graphics.setClip(0, 0, 400, 240);
        if (windowData != null) {
            for (int i = 0; i < 6; i++) {
                if (i < 0) {
                    DebugFlags.check(false, "windowID 不正确");
                    continue;
                }
                switch (windowData[i][0]) {
                    case 1:
                        drawWindowFrame(graphics, windowData[i][1], windowData[i][2], windowData[i][3], windowData[i][4], windowData[i][5], 0);
                        // holdCounter gains one per open window per frame, so with two open
                        // windows effectDone turns true after two frames.
                        holdCounter++;
                        if (holdCounter > 3) {
                            effectDone = true;
                        }
                        break;
                    // Opening states: insets shrink one step per repeat until both are 0, and then
                    // the state becomes 1. Types 5 and 6 start with one inset already at 0.
                    case 2:
                    case 5:
                    case 6:
                        holdCounter = 0;
                        effectDone = false;
                        for (int rep = 0; rep < repeatCount; rep++) {
                            int offsetX = windowData[i][6] * 6;
                            int offsetY = windowData[i][7] * 6;
                            if (rep == repeatCount - 1) {
                                drawWindowFrame(graphics, windowData[i][1] + offsetX, windowData[i][2] + offsetY, windowData[i][3] - offsetX * 2, windowData[i][4] - offsetY * 2, windowData[i][5], 0);
                            }
                            if (windowData[i][0] == 2) {
                                if (windowData[i][6] > 0) {
                                    windowData[i][6]--;
                                }
                                if (windowData[i][7] > 0) {
                                    windowData[i][7]--;
                                }
                            } else if (windowData[i][0] == 5) {
                                if (windowData[i][6] > 0) {
                                    windowData[i][6]--;
                                }
                            } else if (windowData[i][0] == 6) {
                                if (windowData[i][7] > 0) {
                                    windowData[i][7]--;
                                }
                            }
                            // Slot 9 records the opening type so restoreWindow can choose the
                            // matching close.
                            if (windowData[i][6] == 0 && windowData[i][7] == 0) {
                                windowData[i][9] = windowData[i][0];
                                windowData[i][0] = 1;
                            }
                        }
                        break;

                    // Closing states grow the insets back toward the type-2 starting values. State
                    // 7 moves only x and state 8 only y, and the slot is freed (state 0) once the
                    // moving axes reach their limits.
                    case 3:
                    case 7:
                    case 8:
                        holdCounter = 0;
                        effectDone = false;
                        for (int rep = 0; rep < repeatCount; rep++) {
                            int offsetX = windowData[i][6] * 6;
                            int offsetY = windowData[i][7] * 6;
                            // With a width of 120 the limit is 9 steps, which is 54 px in from
                            // each side.
                            int maxOffX = windowData[i][3] / 2 / 6 - 1;
                            int maxOffY = windowData[i][4] / 2 / 6 - 1;
                            if (rep == repeatCount - 1) {
                                drawWindowFrame(graphics, windowData[i][1] + offsetX, windowData[i][2] + offsetY, windowData[i][3] - offsetX * 2, windowData[i][4] - offsetY * 2, windowData[i][5], 0);
                            }
                            if (windowData[i][0] == 3) {
                                if (windowData[i][6] < maxOffX) {
                                    windowData[i][6]++;
                                }
                                if (windowData[i][7] < maxOffY) {
                                    windowData[i][7]++;
                                }
                            } else if (windowData[i][0] == 7) {
                                if (windowData[i][6] < maxOffX) {
                                    windowData[i][6]++;
                                }
                            } else if (windowData[i][0] == 8) {
                                if (windowData[i][7] < maxOffY) {
                                    windowData[i][7]++;
                                }
                            }
                            if (windowData[i][0] == 3) {
                                if (windowData[i][6] == maxOffX && windowData[i][7] == maxOffY) {
                                    windowData[i][0] = 0;
                                }
                            } else if (windowData[i][0] == 7) {
                                if (windowData[i][6] == maxOffX) {
                                    windowData[i][0] = 0;
                                }
                            } else if (windowData[i][0] == 8) {
                                if (windowData[i][7] == maxOffY) {
                                    windowData[i][0] = 0;
                                }
                            }
                        }
                        break;

                    // Pulsing state: insets in single pixels swing between 0 and a quarter of each
                    // side less one, and slot 8 holds the direction (0 growing, nonzero
                    // shrinking). Passing the state 4 as effectId makes drawWindowFrame skip the
                    // fill.
                    case 4:
                        holdCounter = 0;
                        // With three repeats the pulse moves 3 px per frame.
                        repeatCount = 3;
                        if (windowData[i][8] == 0) {
                            for (int rep = 0; rep < repeatCount; rep++) {
                                int offsetX = windowData[i][6];
                                int offsetY = windowData[i][7];
                                if (rep == repeatCount - 1) {
                                    drawWindowFrame(graphics, windowData[i][1] + offsetX, windowData[i][2] + offsetY, windowData[i][3] - offsetX * 2, windowData[i][4] - offsetY * 2, windowData[i][5], windowData[i][0]);
                                }
                                if (windowData[i][6] < windowData[i][3] / 4 - 1) {
                                    windowData[i][6]++;
                                }
                                if (windowData[i][7] < windowData[i][4] / 4 - 1) {
                                    windowData[i][7]++;
                                }
                                if (windowData[i][6] == windowData[i][3] / 4 - 1 && windowData[i][7] == windowData[i][4] / 4 - 1) {
                                    // The direction flips only when both insets are at their
                                    // limits; an axis that reaches its limit first waits there for
                                    // the other.
                                    windowData[i][8] = 1;
                                }
                            }
                        } else {
                            for (int rep = 0; rep < repeatCount; rep++) {
                                int offsetX = windowData[i][6];
                                int offsetY = windowData[i][7];
                                if (rep == repeatCount - 1) {
                                    drawWindowFrame(graphics, windowData[i][1] + offsetX, windowData[i][2] + offsetY, windowData[i][3] - offsetX * 2, windowData[i][4] - offsetY * 2, windowData[i][5], windowData[i][0]);
                                }
                                if (windowData[i][6] > 0) {
                                    windowData[i][6]--;
                                }
                                if (windowData[i][7] > 0) {
                                    windowData[i][7]--;
                                }
                                if (windowData[i][6] == 0 && windowData[i][7] == 0) {
                                    windowData[i][8] = 0;
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Frees all six slots at once, without closing animations, and clears effectDone; holdCounter
     * and repeatCount keep their values.
     */
    public static void clearWindows() {
        if (windowData != null) {
            for (int i = 0; i < 6; i += 1) {
                windowData[i][0] = 0;
            }
            effectDone = false;
        }
    }


    // Positions and velocities are fixed-point with 8 fractional bits
    private static void resetFirefly(int i) {
        // Half the fireflies start on the bottom edge at a random x, the rest on the right edge at
        // a random y; in this format 60 << 10 is 240 px and 100 << 10 is 400 px.
        if (IoUtil.random(1, 2) % 2 == 0) {
            fireflyPos[i][0] = IoUtil.random(0, 400) << 8;
            fireflyPos[i][1] = 60 << 10;
            // Both velocity parts are negative, so fireflies move up and to the left; the bounds
            // 0x200 and 0x800 are 2 and 8 px per frame.
            fireflyVel[i][0] = -IoUtil.random(0x200, 0x800);
            fireflyVel[i][1] = -IoUtil.random(0x200, 0x800);
        } else {
            fireflyPos[i][0] = 100 << 10;
            fireflyPos[i][1] = IoUtil.random(0, 240) << 8;
            fireflyVel[i][0] = -IoUtil.random(0x200, 0x800);
            fireflyVel[i][1] = -IoUtil.random(0x200, 0x800);
        }
    }

    /**
     * The first call loads the image once and seeds all ten fireflies. Every call then draws each
     * firefly at its pixel position, alternating two 12×13 frames at x 0 and 12 of the image, and
     * then moves it. A firefly that passes the top or left edge is reseeded on an edge.
     */
    public static void drawFireflies(Graphics graphics) {
        if (!fireflyInit) {
            fireflyInit = true;
            if (fireflyImage == null) {
                fireflyImage = IoUtil.loadImage("firefly");
            }
            for (int i = 0; i < 10; i++) {
                fireflyVel[i][1] = 0;
                fireflyVel[i][0] = 0;
                fireflyAux[i][1] = 0;
                fireflyAux[i][0] = 0;
                fireflyPos[i][1] = 0;
                fireflyPos[i][0] = 0;
            }
            for (int i = 0; i < 10; i++) {
                resetFirefly(i);
            }
        }
        for (int i = 0; i < 10; i++) {
            // The >> 8 turns fixed-point positions into pixels; because drawing comes before
            // moving, a reseeded firefly first appears at its starting edge.
            graphics.drawRegion(fireflyImage, (frameCounter % 2) * 12, 0, 12, 13, 0, fireflyPos[i][0] >> 8, fireflyPos[i][1] >> 8, 0);
            fireflyPos[i][0] += fireflyVel[i][0];
            fireflyPos[i][1] += fireflyVel[i][1];
            if (fireflyPos[i][0] < 0 || fireflyPos[i][1] < 0) {
                resetFirefly(i);
            }
        }
        frameCounter++;
    }

}

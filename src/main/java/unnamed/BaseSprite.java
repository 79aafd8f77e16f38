package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the actions of one animation definition (ResourceLoader): the current action, the frame
 * inside it, its timer and the current frame's boxes. Flag 4 is set when the action has played its
 * last frame; with flag 8 set the action then holds its last frame instead of starting again.
 */
public class BaseSprite {
	public static boolean halfSpeed;
	public static boolean visible;
	// Sprite.TRANS_* code of a part once the sprite is mirrored horizontally.
	private static final int[] MIRRORED = { 2, 3, 0, 1, 5, 4, 7, 6 };

	public ResourceLoader animRef;
	public int action;			// current action
	public int frameIndex;		// frame inside the action
	public int timer;			// ticks spent in the current frame
	public int loops;
	public int flags;
	public int flipState = 1;	// 1 facing right, -1 facing left
	public short[] coords = new short[10];
	public int dirIndex;
	public int mode;

	protected BaseSprite(ResourceLoader r) {
		animRef = r;
		loadCoords();
	}

	private boolean hasFrame(int action, int frameNo) {
		// Guards every table read, so a released sprite or an out-of-range action neither plays
		// nor draws.
		return animRef != null && animRef.durations != null && action >= 0 && action < animRef.durations.length
				&& frameNo >= 0 && frameNo < animRef.durations[action].length;
	}

	// Copies the current frame's boxes, mirrored when facing left.
	private void loadCoords() {
		if (!hasFrame(action, frameIndex)) {
			return;
		}
		short[] b = animRef.boxes[action][frameIndex];
		System.arraycopy(b, 0, coords, 0, 10);
		// 0/2 and 4/6 are swapped as well as negated so the smaller x stays first; 8 and 9 are
		// only negated. An x range of -5..10 becomes -10..5.
		if (flipState == -1) {
			coords[0] = (short) -b[2];
			coords[2] = (short) -b[0];
			coords[4] = (short) -b[6];
			coords[6] = (short) -b[4];
			coords[8] = (short) -b[8];
			coords[9] = (short) -b[9];
		}
	}

	/**
	 * Starts action {@code a} from its first frame; an action the animation does not have is
	 * ignored.
	 */
	public void setAnimIndex(int a) {
		// Flags are cleared too, so any bit set before is lost; setAction adds its bits back
		// afterwards.
		if (!hasFrame(a, 0)) {
			return;
		}
		action = a;
		frameIndex = 0;
		timer = 0;
		loops = 0;
		flags = 0;
		loadCoords();
	}

	public void setAction(int a, int f) {
		setAnimIndex(a);
		// ORed after setAnimIndex has zeroed the flags; passing 8 holds the last frame.
		flags |= f;
	}

	/**
	 * One game tick: once the frame has been shown for its duration, moves to the next frame. Past
	 * the last frame it sets flag 4, counts a loop and starts again, or holds the last frame when
	 * flag 8 is set.
	 */
	public void update() {
		if (!hasFrame(action, frameIndex)) {
			return;
		}
		byte[] durations = animRef.durations[action];
		// Durations are unsigned bytes of 0..255 ticks; a 0 or 1 moves on every tick.
		if (++timer >= (durations[frameIndex] & 0xFF)) {
			timer = 0;
			if (++frameIndex >= durations.length) {
				flags |= 4;
				loops++;
				// With flag 8 the index stays on the last frame, so loops rises again each time
				// that frame's duration runs out.
				frameIndex = (flags & 8) != 0 ? durations.length - 1 : 0;
			}
			loadCoords();
		}
	}

	public boolean hasFlag(int m) {
		return (flags & m) != 0;
	}

	public void setFlag(int m) {
		flags |= m;
	}

	public void clearFlag(int m) {
		flags &= ~m;
	}

	public int getFlip() {
		return flipState;
	}

	public void setDirection(int d) {
		// Boxes are rebuilt only on an actual change, always from the source boxes.
		if (flipState != d) {
			flipState = d;
			loadCoords();
		}
	}

	public void release() {
		// After this hasFrame fails, so update, drawing and attack queries do nothing.
		animRef = null;
	}

	public void setMode(int m) {
		mode = m;
	}

	public int getMode() {
		return mode;
	}

	public void setCoord(int i, int v) {
		coords[i] = (short) v;
	}

	/**
	 * Speed and acceleration of the current action in pixels: vx, vy, ax, ay.
	 */
	public byte[] getMotion() {
		if (!hasFrame(action, 0)) {
			// A fresh zero array here; otherwise the table row itself is returned, so writing to
			// it changes every sprite using this ResourceLoader.
			return new byte[4];
		}
		return animRef.motion[action];
	}

	private int attackValue(int a, int f, int k) {
		// Without attack data every field reads 0, so isReady is false.
		if (!hasFrame(a, f) || animRef.attacks == null) {
			return 0;
		}
		return animRef.attacks[a][f][k];
	}

	public boolean isReady(int a, int f) {
		return attackValue(a, f, 0) != 0;
	}

	public int getAttackSkill(int a, int f) {
		return attackValue(a, f, 1);
	}

	public int getHitAnim(int a, int f) {
		return attackValue(a, f, 2);
	}

	public int getHitBox(int a, int f) {
		return attackValue(a, f, 3);
	}

	public int getPower(int a, int f) {
		return attackValue(a, f, 4);
	}

	/**
	 * Draws the parts of frame {@code frameNo} of {@code action} with the anchor at x, y, taking
	 * the images from ResourceLoader.frames. The caller's clip is kept.
	 */
	protected void drawAt(Graphics g, int action, int frameNo, int x, int y, boolean flipX, short[] suit) {
		Frame[] table = ResourceLoader.frames;
		if (table == null || !hasFrame(action, frameNo) || animRef.parts == null) {
			return;
		}
		short[] p = animRef.parts[action][frameNo];
		// Each part takes 8 shorts: image index, source x, y, width, height, offset x, offset y,
		// transform.
		for (int k = 0; k < p.length; k += 8) {
			int img = p[k];
			// A part whose image is not loaded is skipped; the other parts are still drawn.
			if (img < 0 || img >= table.length || table[img] == null || table[img].image == null) {
				continue;
			}
			Image image = table[img].image;
			int w = p[k + 3];
			int h = p[k + 4];
			int dx = p[k + 5];
			int trans = p[k + 7];
			if (flipX) {
				// Rotations by 90 or 270 degrees (codes 4-7) swap the drawn width and height.
				dx = -(dx + (trans >= 4 ? h : w));
				// trans is used as an index and must be 0..7.
				trans = MIRRORED[trans];
			}
			g.drawRegion(image, p[k + 1], p[k + 2], w, h, trans, x + dx, y + p[k + 6], Graphics.TOP | Graphics.LEFT);
		}
	}
}

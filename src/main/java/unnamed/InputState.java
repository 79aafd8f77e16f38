package unnamed;

/**
 * Key state. Bits: 1 up, 2 down, 4 left, 8 right, 16 map, 32/64 diagonal jump, 256/512 skills,
 * 1024/2048 potions, 4096 left soft key, 8192 right soft key, 16384 fire.
 * keyBits is the held mask; a press is recorded as a down-edge and becomes "pressed" at the next
 * latchPressed, so a tap shorter than a frame is not lost. A latched press stays until it has been
 * read once and another latch comes.
 */
public final class InputState {
	/** Frames between two presses that make a double tap. */
	private static final int TAP_FRAMES = 6;

	public static int keyBits;
	/** The held mask as last recorded by setState or latchPressed. */
	private static int held;
	/** Down-edges since the last latch. */
	private static int pending;
	/** Pressed this frame. */
	private static int pressed;
	/** Whether pressed has been read since the last latch. */
	private static boolean polled;
	private static int frame;
	private static final int[] lastDown = new int[15];
	private static final int[] prevDown = new int[15];

	static {
		for (int i = 0; i < 15; i++) {
			// -1000 keeps the first press from looking like a double tap, as lastDown - prevDown
			// is then far above TAP_FRAMES.
			lastDown[i] = prevDown[i] = -1000;
		}
	}

	private InputState() {
	}

	/**
	 * The key bit of a device key code, or of the codes 1..7 that the touch code sends; 0 if none.
	 */
	public static int mapKey(int keyCode) {
		switch (keyCode) {
		case -1: case 1: case 50:
			return 1;
		case -2: case 2: case 56:
			return 2;
		case -3: case 3: case 52:
			return 4;
		case -4: case 4: case 54:
			return 8;
		case 48:
			return 16;
		case 49:
			return 32;
		case 51:
			return 64;
		case 55:
			return 256;
		case 57:
			return 512;
		case 42:
			return 1024;
		case 35:
			return 2048;
		case -6: case 6:
			return 4096;
		case -7: case 7:
			return 8192;
		case -5: case 5: case 53:
			return 16384;
		default:
			return 0;
		}
	}

	/**
	 * Records the new held mask and remembers its new down-edges.
	 */
	public static void setState(int bits) {
		// Only bits not already held count, so a key held over several calls gives one edge.
		pending |= bits & ~held;
		held = bits;
	}

	/**
	 * Makes the down-edges since the last latch this frame's presses. Bits set in keyBits directly
	 * (not through setState) count as a tap and are dropped from keyBits. A press latched but not
	 * yet read is kept.
	 */
	public static void latchPressed() {
		// Bits in keyBits but not in held were set without setState.
		int direct = keyBits & ~held;
		int edges = pending | direct;
		// Such bits are cleared here, so they last as a one-frame tap.
		keyBits &= ~direct;
		held = keyBits;
		pending = 0;
		frame++;
		// If pressed was not read since the last latch, new edges are added to it; once read, it
		// is replaced.
		pressed = polled ? edges : pressed | edges;
		polled = false;
		if (edges != 0) {
			for (int b = 0; b < 15; b++) {
				if ((edges & (1 << b)) != 0) {
					// History moves only for keys with an edge this latch; frame counts latch
					// calls.
					prevDown[b] = lastDown[b];
					lastDown[b] = frame;
				}
			}
		}
	}

	/** Whether any bit of mask was pressed this frame. */
	public static boolean isPressed(int mask) {
		polled = true;
		return (pressed & mask) != 0;
	}

	/** Whether any bit of mask is held. */
	public static boolean isHeld(int mask) {
		return (keyBits & mask) != 0;
	}

	public static void clear() {
		// polled and the tap history are kept, so a press right after clear can still be a double
		// tap.
		keyBits = 0;
		held = 0;
		pending = 0;
		pressed = 0;
	}

	/** Drops this frame's presses so the same press is not handled twice. */
	public static void consume() {
		pressed = 0;
	}

	public static boolean anyPressed() {
		polled = true;
		return pressed != 0;
	}

	/**
	 * Double tap: a bit of mask pressed this frame that was also pressed a few frames before.
	 */
	public static boolean wasTapped(int mask) {
		polled = true;
		for (int b = 0; b < 15; b++) {
			// The two presses must be at most 6 latch calls apart.
			if ((pressed & mask & (1 << b)) != 0 && lastDown[b] - prevDown[b] <= TAP_FRAMES) {
				return true;
			}
		}
		return false;
	}
}

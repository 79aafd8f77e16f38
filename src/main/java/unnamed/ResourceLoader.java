package unnamed;

/*
 * Animation packs: /bin/res.bin, /bin/uires.bin and /bin/animation.mp3 share one layout. All
 * numbers are big-endian as written by java.io.DataOutputStream (short = 2 bytes, int = 4 bytes,
 * byte signed unless noted); UTF is DataOutputStream.writeUTF (2-byte length, modified UTF-8).
 *
 *   short A                      number of animation ids in the pack (ids 0..A-1)
 *   int   animOff[A + 1]         start of animation i, counted from the first byte after this
 *                                table; animOff[A] = length of the whole animation block. An id
 *                                with animOff[i] == animOff[i + 1] is absent (never loaded).
 *   byte  block[animOff[A]]      the ANIM records, one after another
 *   short I                      number of images in the pack (image ids 0..I-1)
 *   UTF   name[I]                image id j is IoUtil.loadImage(name[j]), i.e. "/<name>.png";
 *                                it goes into slot j of the Frame[] table passed to load, but
 *                                only if a loaded animation uses it; a missing PNG leaves a
 *                                Frame with a null image, whose parts are not drawn
 *
 * ANIM (one animation id):
 *   short nSuit, short suit[nSuit]          getSuitInfo(); may be 0 long
 *   short nAct                              number of actions (setAnimIndex ids 0..nAct-1)
 *   per action:
 *     byte  vx, vy, ax, ay                  getMotion(): speed and acceleration in pixels
 *     short nFrm                            number of frames, >= 1
 *     per frame:
 *       byte  duration                      ticks (50 ms) the frame is shown, unsigned; 0 counts as 1
 *       short box[10]                       coords for a sprite facing right, relative to the
 *                                           anchor (feet): [0..3] body l,t,r,b, [4..7] attack
 *                                           l,t,r,b, [8],[9] two x values
 *       byte  ready, skill, hitAnim, hitBox, power
 *                                           isReady (!= 0), getAttackSkill, getHitAnim,
 *                                           getHitBox, getPower
 *       byte  nPart                         parts drawn in order, unsigned
 *       per part:
 *         short img                         image id (index into the pack's image table)
 *         short sx, sy, w, h                source rectangle in that image; it must lie inside
 *                                           the image (drawRegion throws otherwise)
 *         short dx, dy                      top-left of the drawn part relative to the anchor
 *         byte  trans                       javax.microedition.lcdui.game.Sprite TRANS_* (0..7)
 *   A sprite facing left mirrors every part around the anchor (x becomes -(dx + drawn width),
 *   the transform gets TRANS_MIRROR added) and uses the mirrored boxes.
 *
 * Sizes: an ANIM is 2 + 2*nSuit + 2 + per action (6 + per frame (1 + 20 + 5 + 1 + 15*nPart)).
 * Example: one action of one frame with one part: 2 + 0 + 2 + 6 + 42 = 52 bytes (nSuit = 0).
 * Limits given by the tables passed in: res.bin ids < 100, images < 100; uires.bin ids < 120,
 * images < 120; animation.mp3 ids < config slotCount, images < config mapCount.
 */

import game.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One animation definition, and the static loader of the packs. {@link #frames} is the current
 * image table that sprites resolve their image ids against.
 */
public final class ResourceLoader {
	public static Frame[] frames;

	short[] suit;
	byte[][] motion;			// [action][4]
	byte[][] durations;			// [action][frame]
	short[][][] boxes;			// [action][frame][10]
	byte[][][] attacks;			// [action][frame][5]
	short[][][] parts;			// [action][frame][8 per part: img, sx, sy, w, h, dx, dy, trans]

	public ResourceLoader() {
	}

	public void release() {
		suit = null;
		motion = null;
		durations = null;
		boxes = null;
		attacks = null;
		parts = null;
	}

	public short[] getSuitInfo() {
		return suit;
	}

	private void read(DataInputStream in) throws IOException {
		suit = new short[in.readShort()];
		for (int i = 0; i < suit.length; i++) {
			suit[i] = in.readShort();
		}
		int nAct = in.readShort();
		motion = new byte[nAct][4];
		durations = new byte[nAct][];
		boxes = new short[nAct][][];
		attacks = new byte[nAct][][];
		parts = new short[nAct][][];
		for (int a = 0; a < nAct; a++) {
			in.readFully(motion[a]);
			int nFrm = in.readShort();
			durations[a] = new byte[nFrm];
			boxes[a] = new short[nFrm][10];
			attacks[a] = new byte[nFrm][5];
			parts[a] = new short[nFrm][];
			for (int f = 0; f < nFrm; f++) {
				// Kept signed, as read. A duration of 200 comes back as -56; the unsigned value is
				// durations[a][f] & 0xFF.
				durations[a][f] = in.readByte();
				for (int k = 0; k < 10; k++) {
					boxes[a][f][k] = in.readShort();
				}
				in.readFully(attacks[a][f]);
				int nPart = in.readUnsignedByte();
				// Eight shorts per part, against 15 bytes in the file. nPart 0 gives an empty
				// array, and nothing is drawn for that frame.
				short[] p = new short[nPart * 8];
				for (int k = 0; k < p.length; k += 8) {
					for (int j = 0; j < 7; j++) {
						p[k + j] = in.readShort();
					}
					// trans is the only byte field of a part. It is widened into slot 7.
					p[k + 7] = in.readByte();
				}
				parts[a][f] = p;
			}
		}
	}

	/**
	 * Reads the animations {@code ids} that are not loaded yet into {@code anims}, and the images
	 * they use that are not loaded yet into {@code imgs}.
	 */
	public static void load(String path, int[] ids, ResourceLoader[] anims, Frame[] imgs) {
		if (ids == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(IoUtil.openResource(path));
			int count = in.readShort();
			// count + 1 entries, because the last one is the length of the block.
			int[] offsets = new int[count + 1];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = in.readInt();
			}
			// The whole animation block is read in one go because the image names follow it in the
			// stream. Each animation is then parsed from its own slice.
			byte[] block = new byte[offsets[count]];
			in.readFully(block);
			String[] names = new String[in.readShort()];
			for (int i = 0; i < names.length; i++) {
				names[i] = in.readUTF();
			}
			in.close();
			for (int i = 0; i < ids.length; i++) {
				int id = ids[i];
				// Skips ids outside the pack or the table, absent ids, and ids already loaded, so
				// a repeated id or a second load of the same id costs nothing.
				if (id < 0 || id >= count || id >= anims.length || anims[id] != null || offsets[id] == offsets[id + 1]) {
					continue;
				}
				ResourceLoader anim = new ResourceLoader();
				// The slice is offsets[id] up to offsets[id + 1]; offsets 52 and 104 give bytes
				// 52..103. A record shorter than read expects throws EOFException, which is caught
				// below and ends the whole load, so no later id in ids is loaded.
				anim.read(new DataInputStream(new ByteArrayInputStream(block, offsets[id], offsets[id + 1] - offsets[id])));
				anims[id] = anim;
				// Images are loaded only for the parts of animations loaded in this call. Each
				// goes into the slot equal to its image id.
				for (int a = 0; a < anim.parts.length; a++) {
					for (int f = 0; f < anim.parts[a].length; f++) {
						short[] p = anim.parts[a][f];
						for (int k = 0; k < p.length; k += 8) {
							int img = p[k];
							// A slot already filled is kept as it is. Image ids outside the name
							// list or the table are not loaded.
							if (img >= 0 && img < names.length && img < imgs.length && imgs[img] == null) {
								imgs[img] = new Frame(IoUtil.loadImage(names[img]));
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// Animations and images loaded before the failure stay in their tables.
			e.printStackTrace();
		}
	}

	/**
	 * Unloads the animations {@code ids}; their images stay in the table.
	 */
	public static void unloadResources(int[] ids, ResourceLoader[] anims, Frame[] imgs) {
		if (ids == null) {
			return;
		}
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			if (id >= 0 && id < anims.length && anims[id] != null) {
				// The slot is cleared, so a later load of this id reads it from the pack again.
				anims[id].release();
				anims[id] = null;
			}
		}
	}

	/**
	 * The animation ids of scene {@code scene}, sorted and without repeats. Callers pass -1 as
	 * {@code other}, which is not used.
	 */
	public static int[] resolveIndices(int scene, int other) {
		// Every listed id must be in 0..slotCount-1, or an ArrayIndexOutOfBoundsException is
		// thrown. The flag table sorts the list and removes repeats: {5, 2, 5} gives {2, 5}.
		boolean[] used = new boolean[GameDataLoader.slotCount];
		short[] list = GameDataLoader.sceneLists[scene];
		for (int i = 0; i < list.length; i++) {
			used[list[i]] = true;
		}
		int[] found = new int[used.length];
		int count = 0;
		for (int id = 0; id < used.length; id++) {
			if (used[id]) {
				found[count++] = id;
			}
		}
		int[] ids = new int[count];
		System.arraycopy(found, 0, ids, 0, count);
		return ids;
	}
}

/*
 * Reads a packed binary resource made of five consecutive tables. Each table is a short count
 * followed by entries of big-endian shorts or bytes. load opens the resource and calls the section
 * readers in a fixed order, because the stream has no section markers and each reader starts
 * exactly where the previous one stopped. Any failure to open or read is caught in load and only
 * printed.
 */
package unnamed;

import game.IoUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FlyerLoader {
	public static void load() {
		try {
			InputStream input = IoUtil.openResource("/bin/flyer.bin");
			DataInputStream stream = new DataInputStream(input);
			// Reordering these calls would misread every later section, because each reader takes
			// its count and entries from the current stream position.
			readPoints(stream);
			readSprites(stream);
			readQuads(stream);
			readBytes(stream);
			readTriples(stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("resource")
	private static short[][] readBytes(DataInputStream stream) throws IOException {
		short count = stream.readShort();
		short res[][] = new short[count][];
		for (int i = 0; i < count; i++) {
			// The stored length counts pairs, so it is doubled: a stored 3 reads 6 bytes. Each
			// byte is sign-extended into a short, so a stored 0xFF becomes -1.
			int len = stream.readShort() << 1;
			short[] row = new short[len];
			for (int j = 0; j < len; j++) {
				row[j] = stream.readByte();
				res[i] = row;
			}
		}
		return res;
	}

	@SuppressWarnings("resource")
	private static short[][][] readPoints(DataInputStream stream) throws IOException {
		short count = stream.readShort();
		short res[][][] = new short[count][][];
		for (int i = 0; i < count; i++) {
			short rowCount = stream.readShort();
			short[][] rows = new short[rowCount][];
			for (int j = 0; j < rowCount; j++) {
				// Each entry here is exactly four shorts. A negative count makes the array
				// allocation throw, which load catches.
				rows[j] = new short[] { stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort() };
			}
			res[i] = rows;
		}
		return res;
	}

	@SuppressWarnings("resource")
	private static short[][][] readSprites(DataInputStream stream) throws IOException {
		short count = stream.readShort();
		short res[][][] = new short[count][][];
		for (int i = 0; i < count; i++) {
			short rowCount = stream.readShort();
			short[][] rows = new short[rowCount][];
			for (int j = 0; j < rowCount; j++) {
				// Every entry holds fourteen shorts read in file order, and only index 4 is
				// transformed after reading.
				short[] entry = new short[14];
				entry[0] = stream.readShort();
				entry[1] = stream.readShort();
				entry[2] = stream.readShort();
				entry[3] = stream.readShort();
				entry[4] = stream.readShort();
				// Negative values are folded up by 360 and then mapped onto a reversed 0..256
				// scale: 90 gives 256 - 23040/360 = 192, -90 becomes 270 and gives 64, and 0 gives
				// 256.
				if (entry[4] < 0) {
					entry[4] += 360;
				}
				entry[4] = (short) (256 - (entry[4] << 8) / 360);
				entry[5] = stream.readShort();
				entry[6] = stream.readShort();
				entry[7] = stream.readShort();
				entry[8] = stream.readShort();
				entry[9] = stream.readShort();
				entry[10] = stream.readShort();
				entry[11] = stream.readShort();
				entry[12] = stream.readShort();
				entry[13] = stream.readShort();
				rows[j] = entry;
			}
			res[i] = rows;
		}
		return res;
	}

	@SuppressWarnings("resource")
	private static short[][][] readQuads(DataInputStream stream) throws IOException {
		short count = stream.readShort();
		short res[][][] = new short[count][][];
		for (int i = 0; i < count; i++) {
			short rowCount = stream.readShort();
			short[][] rows = new short[rowCount][];
			for (int j = 0; j < rowCount; j++) {
				// Entries here are five shorts each, unlike the four-short entries of readPoints.
				rows[j] = new short[] { stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(),
						stream.readShort() };
			}
			res[i] = rows;
		}
		return res;
	}

	@SuppressWarnings("resource")
	private static short[][][] readTriples(DataInputStream stream) throws IOException {
		short count = stream.readShort();
		short res[][][] = new short[count][][];
		for (int i = 0; i < count; i++) {
			short rowCount = stream.readShort();
			short[][] rows = new short[rowCount][];
			for (int j = 0; j < rowCount; j++) {
				System.out.println("");
				// Each entry is three shorts.
				rows[j] = new short[] { stream.readShort(), stream.readShort(), stream.readShort() };
			}
			res[i] = rows;
		}
		return res;
	}
}

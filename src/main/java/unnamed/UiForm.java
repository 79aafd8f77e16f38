/*
 * Lays out and draws a UI form from a binary layout table, where each cell is eighteen shorts and
 * cells are grouped. The constructor must run before any static method, because it parses the
 * resource into cellNames, cellValues and cellData, loads the shared sprite resources once, and
 * sets the screen offsets. Drawing and hit-testing take a cell's bounds from fields 9 to 12 and
 * shift them by subtracting offsetX and offsetY. Scrolling text keeps its progress in static
 * fields, so all callers share it.
 */
package unnamed;

import game.CGame;
import game.IoUtil;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class UiForm {
	private static long lastTickTime;
	private static ResourceLoader resourceLoader;
	private static ImageSprite mainSprite;
	private static short currentFrame;
	private static String[] cellNames;
	private static short[][] cellValues;
	public static short[][][] cellData;
	private static long lastStateChangeTime;
	private static ImageSprite secondarySprite;
	private static int currentState;
	private static int scrollOffset;
	public static int offsetX;
	public static int offsetY;
	public static ResourceLoader[] sprites = new ResourceLoader[120];
	public static Frame[] frames = new Frame[120];
	public static int textScrollY = 0;
	public static int textKey = 0;
	private static int scrollDelay = 1500;
	private static long scrollDelayMillis = scrollDelay;

	public UiForm() {
		try {
			DataInputStream stream = new DataInputStream(IoUtil.openResource("/bin/uiform.bin"));
			readNames(stream);
			readCells(stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Guards the resource load, so building another form reuses the sprites already held in
		// the static arrays.
		if (sprites[0] == null) {
			resourceLoader = new ResourceLoader();
			ResourceLoader.load("/bin/uires.bin", new int[] { 0 }, sprites, frames);
			mainSprite = new ImageSprite(sprites[0], 0, 0, 0);
			secondarySprite = new ImageSprite(sprites[0], 0, 0, 0);
			new ImageSprite(sprites[0], 0, 0, 0);
		}
		// Offsets are subtracted from cell coordinates, so these negative values move everything
		// 112 right and 16 down: a cell x of 10 draws at 122.
		offsetX = -112;
		offsetY = -16;
	}

	public static short queryValue(int group, int cell) {
		return (short) CGame.getCellAnchor(cellData[6][8][13]);
	}

	public static void setState(int state) {
		// Scroll progress and its delay restart only on an actual change. Repeating the current
		// state keeps scrolling where it is.
		if (currentState != state) {
			currentState = state;
			scrollOffset = 0;
			lastStateChangeTime = System.currentTimeMillis();
		}
	}

	public static void setVisibility(int group, int cell, short visible) {
		cellData[group][cell][2] = visible;
	}

	private static void readNames(DataInputStream stream) throws IOException {
		short count = stream.readShort();
		cellNames = new String[count];
		cellValues = new short[count][];
		for (int i = 0; i < count; i++) {
			short len = stream.readShort();
			cellValues[i] = new short[len];
			for (int j = 0; j < len; j++) {
				cellValues[i][j] = stream.readShort();
			}
			cellNames[i] = stream.readUTF();
		}
	}

	public static void drawSprite(Graphics graphics, int group, int cell) {
		if (cell == -1) {
			System.out.println("ui数据已经被逻辑删除");
		} else if (cellData[group][cell][2] >= 0) {
			currentFrame = cellData[group][cell][3];
			short[] bounds = getCellBounds(group, cell);
			// Sprites are centred in the cell: bounds (10, 20, 40, 30) give centerX 10 + 20 + 112
			// = 142 and centerY 15 + 20 + 16 = 51.
			int centerX = bounds[0] + bounds[2] / 2 - offsetX;
			int centerY = bounds[3] / 2 + bounds[1] - offsetY;
			mainSprite.setX(centerX);
			mainSprite.setY(centerY);
			mainSprite.setAnimIndex(currentFrame);
			ResourceLoader.frames = frames;
			mainSprite.update();
			mainSprite.draw(graphics);
		}
	}

	public static final void drawText(Graphics graphics, String text, int group, int cell, int anchor, int color,
			int shadowColor, int key) {
		short[] bounds = getCellBounds(group, cell);
		// Field 14 picks the text mode: 0 is single-line scrolling, 1 is wrapped text scrolling
		// up, and any other value is plain text with an optional outline.
		short mode = cellData[group][cell][14];
		switch (mode) {
		case 0:
			Rect scrollRect = new Rect(bounds[0] - offsetX, bounds[1] - offsetY - 8, bounds[2], bounds[3] + 10);
			TextRenderer.drawScrollingText(graphics, text, scrollRect, color, shadowColor);
			break;
		case 1:
			// A new key restarts wrapped scrolling from the top and restarts the delay.
			if (textKey != key) {
				textScrollY = 0;
				textKey = key;
				lastTickTime = System.currentTimeMillis();
			}
			int usedHeight = TextRenderer.drawWrappedText(graphics, text, textScrollY, bounds[0] - offsetX,
					bounds[1] - offsetY, bounds[2], bounds[3], anchor, color, shadowColor);
			// After the delay, text taller than the box moves up one pixel per call. Once it has
			// scrolled past its full height, it restarts from the bottom edge of the box without a
			// fresh delay.
			if (System.currentTimeMillis() - lastTickTime >= scrollDelay && usedHeight > bounds[3]) {
				textScrollY--;
			}
			if (-textScrollY > usedHeight) {
				textScrollY = bounds[3];
			}
			break;
		default:
			short[] cellBounds = getCellBounds(group, cell);
			int drawX;
			int drawY;
			// Anchor 17 is HCENTER | TOP in MIDP Graphics, so x is the cell's horizontal middle.
			// Other anchors draw 2 pixels in from the top-left corner.
			if (anchor == 17) {
				drawX = cellBounds[0] + cellBounds[2] / 2 - offsetX;
				drawY = cellBounds[1] - offsetY + 1;
			} else {
				drawX = cellBounds[0] + 2 - offsetX;
				drawY = cellBounds[1] + 2 - offsetY;
			}
			// A non-negative shadow color draws four copies, each shifted by one pixel in one
			// direction, giving an outline under the main text.
			if (shadowColor >= 0) {
				graphics.setColor(shadowColor);
				graphics.drawString(text, drawX + 1, drawY, anchor);
				graphics.drawString(text, drawX - 1, drawY, anchor);
				graphics.drawString(text, drawX, drawY + 1, anchor);
				graphics.drawString(text, drawX, drawY - 1, anchor);
			}
			graphics.setColor(color);
			graphics.drawString(text, drawX, drawY, anchor);
		}
	}

	public static void drawScrollingText(Graphics graphics, String text, Rect rect, int color, int shadowColor, int state) {
		if (text != null && text != "") {
			// scroll only for the current state, after the delay, when the text is wider than the box
			boolean scrolling = state == currentState
					&& System.currentTimeMillis() - lastStateChangeTime >= scrollDelayMillis
					&& text.length() * graphics.getFont().stringWidth("宽") > rect.width;
			int drawOffset = scrolling ? scrollOffset : 0;
			// The caller's clip is saved and restored, so the narrower text clip does not leak.
			int clipX = graphics.getClipX(), clipY = graphics.getClipY(), clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();
			graphics.setClip(rect.x, rect.y, rect.width - 3, rect.height);
			graphics.setColor(14089984);
			graphics.drawString(text, rect.x - drawOffset, rect.y, 20);
			graphics.setClip(clipX, clipY, clipW, clipH);
			// The offset grows by 3 pixels per scrolling call. Past the text width minus 8, it
			// jumps to minus the box width, so the text re-enters from the right edge.
			if (scrolling && (scrollOffset += 3) > graphics.getFont().stringWidth(text) - 8) {
				scrollOffset = (short) (-rect.width);
			}
		}
	}

	public static void drawSpriteAt(Graphics graphics, ImageSprite sprite, short group, short cell) {
		currentFrame = getCellExtra(group, cell);
		short[] bounds = getCellBounds(group, cell);
		int centerX = bounds[0] + bounds[2] / 2 - offsetX;
		int centerY = bounds[3] / 2 + bounds[1] - offsetY;
		sprite.setX(centerX);
		sprite.setY(centerY);
		if (sprite.action != currentFrame) {
			sprite.setAnimIndex(currentFrame);
		}
		ResourceLoader.frames = frames;
		sprite.update();
		sprite.draw(graphics);
	}

	public static boolean contains(int group, int cell, int x, int y) {
		short[] bounds = getCellBounds(group, cell);
		int x1 = bounds[0] - offsetX;
		int y1 = bounds[1] - offsetY;
		int x2 = bounds[2] + bounds[0] - offsetX;
		int y2 = bounds[1] + bounds[3] - offsetY;
		// Each axis accepts either order of its two edges, so negative widths or heights still
		// work, and points on an edge count as inside.
		return (x1 > x2 ? x <= x1 && x >= x2 : x >= x1 && x <= x2)
				&& (y1 > y2 ? y <= y1 && y >= y2 : y >= y1 && y <= y2);
	}

	public static short[] getCellBounds(int group, int cell) {
		short[] bounds = new short[4];
		// Returns a copy of fields 9 to 12 (x, y, width, height), so callers may change it without
		// touching cellData.
		System.arraycopy(cellData[group][cell], 9, bounds, 0, 4);
		return bounds;
	}

	public static short getCellType(int group, int cell) {
		return cellData[group][cell][15];
	}

	public static void setCellFrame(int group, int cell, short frame) {
		cellData[group][cell][3] = frame;
	}

	private static void readCells(DataInputStream stream) throws IOException {
		short groupCount = stream.readShort();
		cellData = new short[groupCount][][];
		for (int group = 0; group < groupCount; group++) {
			short cellCount = stream.readShort();
			cellData[group] = new short[cellCount][];
			for (int cell = 0; cell < cellCount; cell++) {
				// Each cell is read as exactly eighteen shorts. A shorter file throws, and the
				// constructor only prints the error.
				cellData[group][cell] = new short[18];
				for (int field = 0; field < 18; field++) {
					cellData[group][cell][field] = stream.readShort();
				}
			}
		}
	}

	public static void drawSecondarySprite(Graphics graphics, int group, int cell) {
		// Draws only when field 16 is non-negative, and uses that value as the animation index.
		if ((currentFrame = getCellExtra(group, cell)) >= 0) {
			short[] bounds = getCellBounds(group, cell);
			int centerX = bounds[0] + bounds[2] / 2 - offsetX;
			int centerY = bounds[3] / 2 + bounds[1] - offsetY;
			secondarySprite.setX(centerX);
			secondarySprite.setY(centerY);
			if (secondarySprite.action != currentFrame) {
				secondarySprite.setAnimIndex(currentFrame);
			}
			ResourceLoader.frames = frames;
			secondarySprite.update();
			secondarySprite.draw(graphics);
		}
	}

	public static short getCellExtra(int group, int cell) {
		return cellData[group][cell][16];
	}
}

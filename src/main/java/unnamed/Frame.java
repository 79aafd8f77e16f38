package unnamed;

import game.RegionDrawer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One loaded image. Sprites read {@link #image} and cut their parts from it themselves; a tile
 * sheet also sets {@link #modules} and draws one module with {@link #draw}.
 */
public final class Frame {
	public Image image;
	// x, y, w, h of each module in the image, 4 shorts per module.
	public short[] modules;

	public Frame(Image image) {
		this.image = image;
	}

	/**
	 * Draws module {@code module} at x, y. The transform is RegionDrawer's code 0-7 (none, rot90,
	 * rot180, rot270, flipH, flipV, flipH+90, flipH+270).
	 */
	public void draw(Graphics g, int module, int x, int y, int anchor, int transform) {
		if (image == null || modules == null) {
			return;
		}
		// Module m starts at 4 * m; an index past the table throws ArrayIndexOutOfBoundsException.
		int i = module * 4;
		RegionDrawer.drawTransformed(g, image, modules[i], modules[i + 1], modules[i + 2], modules[i + 3], x, y,
				anchor, transform);
	}

	public void release() {
		// Draw does nothing once both references are dropped.
		image = null;
		modules = null;
	}
}

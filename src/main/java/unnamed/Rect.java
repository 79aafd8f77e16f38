/*
 * Stores a rectangle's x, y, width and height, each narrowed from int to short.
 */
package unnamed;

public final class Rect {
	short x;
	short y;
	short width;
	short height;

	public Rect(int px, int py, int pw, int ph) {
		this.x = (short) px;
		this.y = (short) py;
		this.width = (short) pw;
		this.height = (short) ph;
	}
}

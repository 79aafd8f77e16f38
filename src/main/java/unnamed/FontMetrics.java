package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts and text measures the game draws with.
 */
public final class FontMetrics {
	public static Font defaultFont;
	/** Fonts of the dialog text styles 1 and 2. */
	public static Font styleFont1;
	public static Font styleFont2;
	public static short lineHeight;
	/** Width of one CJK glyph. */
	public static int charWidth;
	/** Text style colours; index 0 is replaced by white where it is read. */
	public static int[] colors = { 0xFFFFFF, 0xFFFF00, 0x00FF00, 0xFF4040, 0x00FFFF, 0xFF80FF, 0xFFA000, 0xA0A0A0 };
	/** Anchors of UI text cells; index 0 is replaced by 20 where it is read. */
	public static int[] cellAnchors = { 20, 17, 24 };

	static {
		// Set in the static block, so the fonts exist before any draw reads them.
		defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		styleFont1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		styleFont2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		// Measures the default font only; text in the bold or large style fonts cannot rely on
		// this spacing.
		lineHeight = (short) defaultFont.getHeight();
		// Measured once from one glyph and used for every CJK glyph.
		charWidth = defaultFont.stringWidth("\u5bbd");
	}

	private FontMetrics() {
	}
}

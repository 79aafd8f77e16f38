/*
 * Holds shared UI strings: music on and off labels, confirm and cancel labels taken from
 * GameTexts, and filler text.
 */
package unnamed;

import game.GameTexts;

public final class TextConstants {
	public static final String[] musicLabels = { "音乐开", "音乐关" };
	public static final String confirmLabel = GameTexts.confirmLabel;
	public static final String cancelLabel = GameTexts.cancelLabel;
	public static String fillerText = "gggggg";
}

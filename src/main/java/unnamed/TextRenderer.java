/*
 * Draws text with an optional one-pixel outline in a second color: wrapped into lines inside a
 * box, or scrolled sideways through a rectangle; it also fills and frames boxes. Each text draw
 * saves the Graphics clip, clips to its area, draws, then restores the clip through one set of
 * static fields, so such calls cannot nest. The scrolling position is also static and restarts
 * whenever a different string is passed.
 */
package unnamed;

import game.IoUtil;

import javax.microedition.lcdui.Graphics;

// 文本渲染器
public final class TextRenderer {

	private static int clipX, clipY, clipWidth, clipHeight;

	private static short scrollOffset = 0;
	
	private static String lastText = "";
	
	// 画换行文本，'&' 为强制换行
		public static int drawWrappedText(Graphics g, String s, int scrollY, int x,
				int y, int w, int h, int anchor, int textColor,
				int shadowColor) {
			// Measures character by character and emits a line on '&', on overflow or at the last
			// character; each line moves down by font height + 1, and the return is the total
			// height, so three lines in a 12-pixel font give 39. An empty string draws nothing and
			// returns 0.
			int lineWidth = 0;
			String line =null;
			int lineStart=0;
			int drawX = x;
			int endY=0;
			int drawY = y;
			for (int i = 0; i < s.length(); i++) {
				lineWidth+=g.getFont().charWidth(s.charAt(i));
				if(s.charAt(i)=='&'){
					// The '&' itself is left out of the line, and its width has already been added
					// to lineWidth before lineWidth is reset.
					line = s.substring(lineStart, i);
					lineWidth=0;
					lineStart=i+1;
				}else if(lineWidth>w && i>lineStart){
					// 超宽时回退一个字符，留到下一行
					i--;
					line = s.substring(lineStart, i+1);
					lineWidth=0;
					lineStart=i+1;
				}else if(i==s.length()-1){
					line = s.substring(lineStart, i+1);
					lineWidth=0;
				}
				
				if(line!=null){
					saveClip(g);
					g.setClip(x, y, w, h);					
					switch (anchor) {
					// 17 is HCENTER plus TOP, drawn from the box's middle; 20 is LEFT plus TOP,
					// drawn from x. Any other anchor draws nothing but still advances a line.
					case 17:
						drawX = (w >> 1) + x;
						// A negative shadow color skips the four offset copies that form the
						// outline.
						if (shadowColor >= 0) {
							g.setColor(shadowColor);
							g.drawString(line, drawX + 1, drawY + scrollY, anchor);
							g.drawString(line, drawX - 1, drawY + scrollY, anchor);
							g.drawString(line, drawX, drawY + 1 + scrollY, anchor);
							g.drawString(line, drawX, drawY - 1 + scrollY, anchor);
						}
						g.setColor(textColor);
						g.drawString(line, drawX, drawY + scrollY, anchor);
						break;

					case 20:
						if (shadowColor >= 0) {
							g.setColor(shadowColor);
							g.drawString(line, drawX + 1, drawY + scrollY, anchor);
							g.drawString(line, drawX - 1, drawY + scrollY, anchor);
							g.drawString(line, drawX, drawY + 1 + scrollY, anchor);
							g.drawString(line, drawX, drawY - 1 + scrollY, anchor);
						}
						g.setColor(textColor);
						g.drawString(line, drawX, drawY + scrollY, anchor);
						break;

					}
					
					
					drawY+=g.getFont().getHeight()+1;
					restoreClip(g);
					line = null;
					endY = drawY;
				}
				
			}
			return endY - y;
		}

	// 保存Graphics的当前裁剪区域
	private static void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}
	
	// 绘制滚动文本
	public static final void drawScrollingText(Graphics g, String text,
			Rect rect, int topColor, int bottomColor) {
		if (text != null && text != "") {
			// A new string starts at offset -width, so it enters from the right edge of the
			// rectangle.
			if (!lastText.equals(text)) {
				scrollOffset = (short)-rect.width;
				lastText = text;
			}
			saveClip(g);
			// The clip is 3 pixels narrower than the rectangle.
			g.setClip(rect.x, rect.y, rect.width - 3, rect.height);

			if (bottomColor >= 0) {
				g.setColor(bottomColor);						
				g.drawString(text, rect.x - scrollOffset + 1, rect.y + (rect.height>>1), 
						20);
				g.drawString(text, rect.x - scrollOffset - 1, rect.y + (rect.height>>1), 
						20);
				g.drawString(text, rect.x - scrollOffset, rect.y+(rect.height>>1)+1, 
						20);
				g.drawString(text, rect.x - scrollOffset, rect.y+(rect.height>>1)-1, 
						20);
			}

			g.setColor(topColor);
			g.drawString(text, rect.x - scrollOffset, rect.y+(rect.height>>1), 
					20);

			// Moves 5 pixels per call and restarts once the text has fully passed the left edge; a
			// width of 100 and a 60-pixel string restart after 33 calls.
			if ((scrollOffset += 5) > g.getFont().stringWidth(text)) {
				scrollOffset = (short) -rect.width ;
			}
			restoreClip(g);
		}

	}

	public static void drawBox(Graphics g, short[] param, int backgroundColor,
			int frameColor) {
		// param holds x, y, width and height; -1 for either color skips that part.
		if (backgroundColor != -1) {
			IoUtil.fillAlpha(g, param[0], param[1], param[2], param[3], backgroundColor);
		}
		if (frameColor != -1) {
			g.setColor(frameColor);
			g.drawRect(param[0], param[1], param[2], param[3]);
		}
	}
	
	private static void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}


}

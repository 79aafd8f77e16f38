package unnamed;

import game.IoUtil;

import javax.microedition.lcdui.Graphics;

// 文本渲染器
public final class TextRenderer {

	private static int clipX, clipY, clipWidth, clipHeight;

	private static short scrollOffset = 0;
	
	private static String lastText = "";
	
	// 画换行文本，'&' 为强制换行
		public static int drawWrappedText(Graphics g, String s, int h, int x,
				int y, int w, int _paramh, int _paramanchor, int textColor,
				int _shadows) {
			int ww = 0;
			String ss =null;
			int sIdx=0;
			int drawX = x;
			int prey=0;
			int drawY = y;
			for (int i = 0; i < s.length(); i++) {
				ww+=g.getFont().charWidth(s.charAt(i));
				if(s.charAt(i)=='&'){
					// The '&' itself is left out of the line, and its width has already been added
					// to ww before ww is reset.
					ss = s.substring(sIdx, i-1+1);
					ww=0;
					sIdx=i+1;
				}else if(ww>w && i>sIdx){
					// 超宽时回退一个字符，留到下一行
					i--;
					ss = s.substring(sIdx, i+1);
					ww=0;
					sIdx=i+1;
				}else if(i==s.length()-1){
					ss = s.substring(sIdx, i+1);
					ww=0;
				}
				
				if(ss!=null){
					saveClip(g);
					g.setClip(x, y, w, _paramh);					
					// Only anchors 17 and 20 draw anything; lines with any other anchor are
					// skipped but still advance drawY.
					switch (_paramanchor) {
					case 17:
						drawX = (w >> 1) + x;
						// A negative shadow colour turns the four one-pixel offset copies off.
						if (_shadows >= 0) {
							g.setColor(_shadows);
							g.drawString(ss, drawX + 1, drawY + h, _paramanchor);
							g.drawString(ss, drawX - 1, drawY + h, _paramanchor);
							g.drawString(ss, drawX, drawY + 1 + h, _paramanchor);
							g.drawString(ss, drawX, drawY - 1 + h, _paramanchor);
						}
						g.setColor(textColor);
						g.drawString(ss, drawX, drawY + h, _paramanchor);
						break;

					case 20:
						if (_shadows >= 0) {
							g.setColor(_shadows);
							g.drawString(ss, drawX + 1, drawY + h, _paramanchor);
							g.drawString(ss, drawX - 1, drawY + h, _paramanchor);
							g.drawString(ss, drawX, drawY + 1 + h, _paramanchor);
							g.drawString(ss, drawX, drawY - 1 + h, _paramanchor);
						}
						g.setColor(textColor);
						g.drawString(ss, drawX, drawY + h, _paramanchor);
						break;

					}
					
					
					drawY+=g.getFont().getHeight()+1;
					restoreClip(g);
					ss = null;
					prey = drawY;
				}
				
			}
			return prey - y;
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
		// The != "" test compares references, so an empty string built at runtime still gets
		// through.
		if (text != null && text != "") {
			if (!lastText.equals(text)) {
				// Scrolling starts one box width to the right, so the text slides in from the
				// right edge.
				scrollOffset = (short)-rect.width;
				lastText = text;
			}
			saveClip(g);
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

			// The text moves 5 pixels per call and wraps once it has fully left the left edge.
			if ((scrollOffset += 5) > g.getFont().stringWidth(text)) {
				scrollOffset = (short) -rect.width ;
			}
			restoreClip(g);
		}

	}

	public static void drawBox(Graphics g, short[] param, int backgroundColor,
			int frameColor) {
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

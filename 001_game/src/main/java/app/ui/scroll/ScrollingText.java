/*
 * Draws a string one glyph at a time at the offsets a ScrollTimer holds, so the text moves as the
 * timer ticks. setText must run before draw, which clips to the text box plus a 2-pixel margin so
 * glyphs outside it stay hidden.
 */
package app.ui.scroll;

import app.ui.RenderUtil;
import a.a.c.b.GraphicsUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollingText {
	private ScrollTimer timer;
	private String text;
	
	public ScrollingText(ScrollTimer timer) {
		this.timer = timer;
	}
	
	public void setText(String str, Font font) {
		this.text = str;
		
		int w = font.stringWidth(str);
		int h = font.getHeight();
		timer.setSize(w, h);
		
		int len = str.length();
		int[] widths = new int[len];
		for ( int i = 0; i < len; i++ ) {
			char ch = str.charAt(i);
			widths[i] = font.charWidth(ch);
		}
		// The font height is passed as padding, so sliding out goes on a further line height past
		// the box height.
		timer.setCharWidths(widths, h, 0);
	}
	
	public void draw(Graphics gfx, int x, int y, int align) {
		int w = timer.getWidth();
		int h = timer.getHeight();
		int len = timer.getLength();
		
		x = RenderUtil.alignX(x, w, align);
		y = RenderUtil.alignY(y, h, align, gfx.getFont());
		
		final int margin = 2;
		final int anchor = Graphics.LEFT | Graphics.BOTTOM;
		
		GraphicsUtil.pushClip(gfx);
		gfx.setClip(x - margin, y - margin, w + margin * 2, h + margin * 2);
		
		for ( int i = 0; i < len; i++ ) {
			int dx = x + timer.getOffsetX(i);
			int dy = y + timer.getOffsetY(i);
			char ch = this.text.charAt(i);
			
			GraphicsUtil.drawChar(gfx, ch, dx, dy, anchor);
		}
		
		GraphicsUtil.popClip(gfx);
	}
}

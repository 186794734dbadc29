/*
 * Lays out and draws text in a J2ME Font with extra spacing between characters and between lines,
 * and reveals it one character per draw call. A style block made by create holds the font and
 * spacing. Blocks made from it by appendText or createFrom wrap and measure lines, reading those
 * settings through source, and splitPages cuts such a block into page blocks by height. A display
 * block from createEmpty holds bounds, a scroll offset and a base colour; it is given a page
 * through setNext and then reveals and paints it in draw. An inline colour change is a backslash
 * followed by a two-character key, looked up in the static table that registerColors must fill
 * before such text is measured, wrapped or drawn.
 */
package app.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBlock
{
	private Font font;
	private int charSpacing;
	private int lineSpacing;
	private Rect bounds;
	private TextBlock container;
	private int offset;
	private int color;
	/**
	 * Index of the last character that may be drawn; the count skips backslashes, as charIndex
	 * does in drawPage.
	 */
	private int visibleLimit;
	/**
	 * Number of characters in the page set by setNext, as counted by measure.
	 */
	private int pageCharCount;
	private boolean finished;
	private byte visibleLines;
	public TextBlock next;
	private TextBlock drawnPage;
	private int currentColor;
	/**
	 * Block whose font and spacing this block measures and draws with.
	 */
	private TextBlock source;
	private String[] lines;
	private short[] lineWidths;
	private short[] lineHeights;
	private short[] charCounts;
	private short maxLineWidth;
	private short totalHeight;
	private short totalChars;
	private short lineCount;
	/**
	 * Maps two-character keys to the colour values that are passed to Graphics.setColor.
	 */
	private static Hashtable colorTable;
	
	private TextBlock() {}

	public static TextBlock create(Font fontObj, int charSpacingPx, int lineSpacingPx)
	{
		TextBlock textBlock = new TextBlock();
		textBlock.font = fontObj;
		textBlock.charSpacing = charSpacingPx;
		textBlock.lineSpacing = lineSpacingPx;
		return textBlock;
	}
	
	public TextBlock appendText(String text, int maxLineWidth)
	{
		// Returns a new block that uses this block as its source; this block's own lines are left
		// alone.
		TextBlock newBlock = createFrom(this);
		newBlock.setLines(wrapText(text, maxLineWidth, font, charSpacing));
		return newBlock;
	}
	
	/**
	 * Packs lines greedily into pages of at most maxHeight. A line taller than maxHeight gets a
	 * page of its own.
	 */
	public TextBlock[] splitPages(TextBlock textBlock, int maxHeight)
	{
		Vector pages = new Vector();
		int usedHeight = 0;
		int lineIndex = 0;
		// textBlock must have a source, and the spacing between lines comes from that source.
		TextBlock source = textBlock.source;
		int lineSpacing = source.lineSpacing;
		int totalLines = textBlock.lineCount;
		
		while (lineIndex < totalLines)
		{
			Vector pageLines = new Vector();
			while (lineIndex < totalLines)
			{
				int h = textBlock.getLineHeight(lineIndex);
				// usedHeight includes the spacing after each line already taken. With heights 10,
				// spacing 2 and maxHeight 25, two lines bring it to 24 and a third would reach 34,
				// so each page holds two lines.
				if (usedHeight > 0 && usedHeight + h > maxHeight) {
					break;
				}
				pageLines.addElement(textBlock.getLine(lineIndex));
				usedHeight += h + lineSpacing;
				lineIndex++;
			}
			pages.addElement(pageLines);
			usedHeight = 0;
		}
		
		int pageCount = pages.size();
		TextBlock[] result = new TextBlock[pageCount];
		for (int i = 0; i < pageCount; i++)
		{
			Vector v = (Vector) pages.elementAt(i);
			int lineCount = v.size();
			String[] stringLines = new String[lineCount];
			for (int j = 0; j < lineCount; j++) {
				stringLines[j] = (String) v.elementAt(j);
			}
			// Every page uses the original style block as its source, so all pages keep the same
			// font and spacing.
			result[i] = createFrom(source);
			result[i].setLines(stringLines);
		}
		
		return result;
	}
	
	public static TextBlock createEmpty()
	{
		TextBlock textBlock = new TextBlock();
		textBlock.bounds = new Rect();
		return textBlock;
	}
	
	public void setBounds(int x, int y, int w, int h)
	{
		bounds.set(x, y, w, h);
	}
	
	public Rect getBounds() {
		return bounds;
	}
	
	public void setContainer(TextBlock container) {
		this.container = container;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public void resetOffsetToBottom()
	{
		offset = bounds.y + bounds.height;
	}
	
	public void centerOffset()
	{
		offset = (bounds.y + bounds.height / 2);
	}
	
	public void addOffset(int delta) {
		offset += delta;
	}
	
	public boolean isScrolledOut()
	{
		// container must be set; its totalHeight is the height of the text. Once offset plus that
		// height is above bounds.y, the text lies wholly above the box.
		TextBlock c = container;
		int h = c.totalHeight;
		if (offset + h < bounds.y) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static TextBlock createBlank() {
		return new TextBlock();
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	/**
	 * Restarts the reveal: visibleLimit -1 hides every character until draw advances it. pageCharCount
	 * gets the next page's character count.
	 */
	public void setNext(TextBlock next)
	{
		this.next = next;
		visibleLimit = -1;
		pageCharCount = this.next.totalChars;
		finished = false;
	}
	
	public void markFinished()
	{
		// Puts the limit past every character index, so the whole page draws from then on.
		visibleLimit = pageCharCount + visibleLines + 1;
		finished = true;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	/**
	 * Each call reveals one more character until the limit passes pageCharCount + visibleLines - 1.
	 */
	public void draw(Graphics graphics, int x, int y, int anchor, Rect clipRect)
	{
		if (finished != true)
		{
			visibleLimit++;
			// With pageCharCount 5 and visibleLines 0, calls one to five raise the limit from 0 to
			// 4 and show one to five characters. The sixth call reaches 5 and finishes the reveal.
			if (visibleLimit > pageCharCount - 1 + visibleLines) {
				markFinished();
			}
		}
		// Draws the page given to setNext, not this block's own lines.
		drawPage(graphics, next, x, y, anchor, clipRect);
	}
	
	private void drawPage(Graphics graphics, TextBlock page, int x, int y, int anchor, Rect clip)
	{
		// Only a newly drawn page restarts from the base colour.
		if ((drawnPage == null) || (drawnPage != page))
		{
			currentColor = color;
			drawnPage = page;
		}
		
		// characters are drawn anchored at bottom-left
		int charAnchor = 36;
		graphics.setColor(currentColor);
		
		TextBlock src = page.source;
		Font f = src.font;
		int charSpacing = src.charSpacing;
		int lineSpacing = src.lineSpacing;
		int lineCount = page.lineCount;
		
		y = RenderUtil.alignY(y, page.totalHeight, anchor, f);
		
		// Counts characters across all lines of the page and skips backslashes, so the count lines
		// up with visibleLimit.
		int charIndex = -1;
		int clipTop = Integer.MIN_VALUE;
		int clipBottom = Integer.MAX_VALUE;
		if (clip != null)
		{
			clipTop = clip.y;
			clipBottom = clip.y + clip.height;
		}
		
		for (int line = 0; line < lineCount; line++)
		{
			String lineText = page.getLine(line);
			int lineWidth = page.getLineWidth(line);
			int lineHeight = page.getLineHeight(line);
			
			boolean visible = true;
			// A line wholly outside the clip is still walked, which keeps charIndex in step, but
			// none of its characters are painted.
			if (y > clipBottom) {
				visible = false;
			}
			
			int x2 = RenderUtil.alignX(x, lineWidth, anchor);
			
			int lineBottom = y + lineHeight;
			if (lineBottom < clipTop) {
				visible = false;
			}
			
			int cx = x2;
			int cy = lineBottom;
			
			for (int i = 0; i < lineText.length(); i++)
			{
				char ch = lineText.charAt(i);
				Integer parsedColor = null;
				
				if (ch != '\\')
				{
					charIndex++;
				}
				else
				{
					parsedColor = parseColorCode(lineText, i + 1);
				}
				
				// Returning here stops the whole page at the first unrevealed character, so no
				// later line is drawn either.
				if (charIndex > visibleLimit) {
					return;
				}
				
				int advance = 0;
				int skip = 0;
				int drawX = cx;
				int drawY = cy;
				
				if (parsedColor != null)
				{
					// This writes to currentColor, so the colour stays in effect until drawPage
					// is called with a different page, which starts again from color.
					currentColor = parsedColor.intValue();
					graphics.setColor(currentColor);
					// A skip of 2 plus the loop's own increment passes over the backslash and its
					// two-character key.
					skip = 2;
				}
				else if (visible)
				{
					advance = f.charWidth(ch);
					graphics.drawChar(ch, drawX, drawY, charAnchor);
				}
				
				i += skip;
				cx += advance + charSpacing;
			}
			
			y = lineBottom + lineSpacing;
		}
	}
	
	public int[] getSize()
	{
		int[] result = new int[2];
		// Holds the widest line and the total height, with line spacing included.
		result[0] = maxLineWidth;
		result[1] = totalHeight;
		return result;
	}
	
	public int getLineWidth(int index) {
		return lineWidths[index];
	}
	
	public int getLineCount() {
		return lineCount;
	}
	
	public int getLineHeight(int index) {
		return lineHeights[index];
	}
	
	public String getLine(int index) {
		return lines[index];
	}
	
	public static TextBlock createFrom(TextBlock sourceBlock)
	{
		TextBlock textBlock = new TextBlock();
		textBlock.source = sourceBlock;
		return textBlock;
	}
	
	public void setLines(String[] lineArray)
	{
		lineCount = (short) lineArray.length;
		lines = lineArray;
		lineWidths = new short[lineCount];
		lineHeights = new short[lineCount];
		charCounts = new short[lineCount];
		maxLineWidth = 0;
		totalHeight = 0;
		
		Font f = source.font;
		int charSpacing = source.charSpacing;
		
		for (int i = 0; i < lineCount; i++)
		{
			// measure returns the width, the font height and the character count for the line.
			int[] measured = measure(lines[i], f, charSpacing);
			short width = (short) measured[0];
			short height = (short) measured[1];
			short chars = (short) measured[2];
			
			lineWidths[i] = width;
			lineHeights[i] = height;
			charCounts[i] = chars;
			
			if (width > maxLineWidth) {
				maxLineWidth = width;
			}
			
			totalHeight += height;
			totalChars += chars;
		}
		
		int lineSpacing = source.lineSpacing;
		// Spacing goes only between lines, so n lines add n - 1 spacings; an empty array leaves
		// totalHeight at minus one spacing.
		totalHeight += (lineCount - 1) * lineSpacing;
	}
	
	/**
	 * Adds charSpacing after each character and after each colour code, then removes one at the
	 * end: "ab" with widths 5 and 6 and spacing 1 gives 5+1+6+1-1 = 12. A colour code adds no
	 * width and is not counted as a character.
	 */
	public int[] measure(String text, Font f, int charSpacing)
	{
		int textLength = text.length();
		int widthAccum = 0;
		int height = f.getHeight();
		int charCount = 0;
		
		for (int i = 0; i < textLength; i++)
		{
			char ch = text.charAt(i);
			int charWidth = 0;
			int skip = 0;
			Integer color = null;
			
			// a backslash followed by a registered two-character key switches the color
			if (ch == '\\') {
				color = parseColorCode(text, i + 1);
			}
			
			if (color != null)
			{
				skip = 2;
			}
			else
			{
				charWidth = f.charWidth(ch);
				charCount++;
			}
			
			i += skip;
			widthAccum += charWidth + charSpacing;
		}
		
		widthAccum -= charSpacing;
		
		int[] result = new int[3];
		result[0] = widthAccum;
		result[1] = height;
		result[2] = charCount;
		return result;
	}
	
	public String[] wrapText(String text, int maxWidth, Font f, int charSpacing)
	{
		int textLength = text.length();
		int lineStart = 0;
		int i = 0;
		
		// The initial capacity is a rough line-count estimate; maxWidth must be non-zero for the
		// division.
		Vector lines = new Vector(f.stringWidth(text) / maxWidth, 4);
		
		while (i < textLength)
		{
			int lineWidth = 0;
			
			while (i < textLength)
			{
				char ch = text.charAt(i);
				
				if (ch == '\n') {
					break;
				}
				
				int charWidth = 0;
				Integer color = null;
				
				if (ch == '\\') {
					color = parseColorCode(text, i + 1);
				}
				
				int skip = 0;
				if (color != null)
				{
					skip = 2;
				}
				else
				{
					charWidth = f.charWidth(ch);
				}
				
				// Spacing is added only after a character fits, so the test covers the character's
				// own width: with maxWidth 10, widths 4 and spacing 1, the line grows to 4 and
				// then 9, and the third character, at 14, starts a new line.
				int newWidth = lineWidth + charWidth;
				if (newWidth > maxWidth) {
					break;
				}
				
				lineWidth = newWidth + charSpacing;
				i += skip;
				i++;
			}
			
			// a line cut by width (not by '\n') continues with the character that did not fit
			boolean softWrap = false;
			if (i < textLength)
			{
				char lastChar = text.charAt(i);
				
				switch (lastChar)
				{
				case '\n':
					break;
				default:
					softWrap = true;
					break;
				}
			}
			
			String lineStr;
			// A '\n' directly after the previous break gives an empty line.
			if (i > lineStart) {
				lineStr = text.substring(lineStart, i);
			} else {
				lineStr = "";
			}
			
			lines.addElement(lineStr);
			// Steps over the '\n' that ended the line; a '\n' at the very end of the text
			// therefore adds no empty line after it.
			i++;
			lineStart = i;
			if (softWrap)
			{
				lineStart--;
				i--;
			}
		}
		
		int resultSize = lines.size();
		String[] resultArr = new String[resultSize];
		for (int j = 0; j < resultSize; j++) {
			resultArr[j] = (String) lines.elementAt(j);
		}
		
		return resultArr;
	}
	
	public static void registerColors(String[] colorKeys, int[] colorValues)
	{
		// Replaces any earlier table. The loop runs over colorValues, so colorKeys must be at
		// least as long.
		colorTable = new Hashtable();
		for (int i = 0; i < colorValues.length; i++) {
			colorTable.put(colorKeys[i], new Integer(colorValues[i]));
		}
	}
	
	private static final Integer parseColorCode(String text, int offset)
	{
		// The key is exactly the two characters after the backslash, so a backslash must have two
		// more characters after it in the string.
		String hex = text.substring(offset, offset + 2);
		return (Integer) colorTable.get(hex);
	}
}

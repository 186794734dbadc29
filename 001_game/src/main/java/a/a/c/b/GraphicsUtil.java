/*
 * Static drawing helpers that share one set of text colours, text style, fill colour, current font
 * and a stack of saved clip rectangles. Callers set colour and style first, then drawString or
 * drawChar pick plain, shadowed or outlined output from textStyle. Rectangle fills go through the
 * Nokia DirectGraphics polygon call, while fillScreen and the line helpers use plain MIDP
 * Graphics. pushClip and popClip save and restore the clip in last-in, first-out order.
 */
package a.a.c.b;

import app.ui.Rect;
import a.a.c.g.SpriteImage;

import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil
{
  private static int foregroundColor;
  private static int shadowColor;
  private static int textStyle;
  private static int fillColor;
  public static Font smallFont;
  public static Font mediumFont;
  public static Font largeFont;
  private static Font currentFont;
  public static int referenceCharWidth;
  public static int fontHeight;
  private static Vector clipStack;

  static
  {
    // Fonts exist as soon as the class loads; GameCanvas calls initFonts again in its constructor.
    initFonts();
    clipStack = new Vector();
  }

  private GraphicsUtil()
  {
  }

  public static void setForegroundColor(int color)
  {
    foregroundColor = color;
  }

  public static void setShadowColor(int color)
  {
    shadowColor = color;
  }

  public static void setTextStyle(int style)
  {
    textStyle = style;
  }

  // Style 0: plain, 1: drop shadow, 2: outline
  public static void drawString(Graphics g, String str, int x, int y, int anchor)
  {
    // Any textStyle other than 0, 1 or 2 draws nothing; plain style leaves the Graphics colour set
    // to foregroundColor, unlike the other two, which restore the old colour.
    switch (textStyle)
    {
    case 0:
      g.setColor(foregroundColor);
      g.drawString(str, x, y, anchor);
      break;
    case 1:
      drawStringShadow(g, str, x, y, foregroundColor, shadowColor, anchor);
      break;
    case 2:
      drawStringOutline(g, str, x, y, foregroundColor, shadowColor, anchor);
    }
  }

  public static void drawChar(Graphics g, char ch, int x, int y, int anchor)
  {
    switch (textStyle)
    {
    case 0:
      g.setColor(foregroundColor);
      g.drawChar(ch, x, y, anchor);
      break;
    case 1:
      drawCharShadow(g, ch, x, y, foregroundColor, shadowColor, anchor);
      break;
    case 2:
      drawCharOutline(g, ch, x, y, foregroundColor, shadowColor, anchor);
    }
  }

  public static void drawSprite(Graphics g, SpriteImage sprite, int x, int y, int anchor)
  {
    g.drawImage(sprite.getImage(), x, y, anchor);
  }

  public static void drawImageRegion(Graphics g, Image img, int xSrc, int ySrc, int width, int height, int transform, int xDst, int yDst, int anchor)
  {
    g.drawRegion(img, xSrc, ySrc, width, height, transform, xDst, yDst, anchor);
  }

  public static void fillRect(Graphics g, int x, int y, int width, int height, int color)
  {
    fillRectPolygon(g, x, y, width, height, color);
  }

  public static void setFillColor(int color)
  {
    fillColor = color;
  }

  public static void fillRectDefault(Graphics g, int x, int y, int width, int height)
  {
    fillRect(g, x, y, width, height, fillColor);
  }

  // Color is passed as ARGB to the Nokia polygon fill
  private static void fillRectPolygon(Graphics g, int x, int y, int width, int height, int color)
  {
    // Corners go clockwise from top-left; e.g. x=10, y=20, width=5, height=3 gives (10,20),
    // (15,20), (15,23), (10,23).
    int x1 = x; int y1 = y; int x2 = x + width; int y2 = y + height;

    DirectUtils.getDirectGraphics(g).fillPolygon(
      new int[] { x1, x2, x2, x1 }, 0, 
      new int[] { y1, y1, y2, y2 }, 0, 
      4, color);
  }

  public static void drawHorizontalLine(Graphics g, int x1, int x2, int y, int color) {
    fillRect(g, x1, y, x2 - x1, 0, color);
  }

  public static void drawVerticalLine(Graphics g, int x, int y1, int y2, int color) {
    fillRect(g, x, y1, 0, y2 - y1, color);
  }

  public static void fillScreen(Graphics g, int color)
  {
    // The clip is reset to the full screen and left that way, so a clip set before this call is
    // lost unless it was saved with pushClip.
    g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    g.setColor(color);
    g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
  }

  public static void clearScreen(Graphics g)
  {
    // Colour 0 is black in the 0xRRGGBB form that Graphics.setColor takes.
    fillScreen(g, 0);
  }

  public static void drawCharShadow(Graphics g, char ch, int x, int y, int textColor, int shadowColor, int anchor)
  {
    int oldColor = g.getColor();

    // The shadow is drawn first, one pixel right and down, so the text drawn next covers it where
    // they overlap.
    g.setColor(shadowColor);
    g.drawChar(ch, x + 1, y + 1, anchor);

    g.setColor(textColor);
    g.drawChar(ch, x, y, anchor);

    g.setColor(oldColor);
  }

  public static void drawCharOutline(Graphics g, char ch, int x, int y, int textColor, int outlineColor, int anchor)
  {
    int oldColor = g.getColor();

    // The outline is eight copies at every one-pixel offset around the origin, drawn before the
    // text so the text stays on top; each call costs nine drawChar calls.
    g.setColor(outlineColor);
    g.drawChar(ch, x - 1, y - 1, anchor);
    g.drawChar(ch, x, y - 1, anchor);
    g.drawChar(ch, x + 1, y - 1, anchor);
    g.drawChar(ch, x - 1, y, anchor);
    g.drawChar(ch, x + 1, y, anchor);
    g.drawChar(ch, x - 1, y + 1, anchor);
    g.drawChar(ch, x, y + 1, anchor);
    g.drawChar(ch, x + 1, y + 1, anchor);

    g.setColor(textColor);
    g.drawChar(ch, x, y, anchor);

    g.setColor(oldColor);
  }

  public static void drawStringShadow(Graphics g, String str, int x, int y, int textColor, int shadowColor, int anchor)
  {
    int oldColor = g.getColor();

    g.setColor(shadowColor);
    g.drawString(str, x + 1, y + 1, anchor);

    g.setColor(textColor);
    g.drawString(str, x, y, anchor);

    g.setColor(oldColor);
  }

  public static void drawStringOutline(Graphics g, String str, int x, int y, int textColor, int outlineColor, int anchor)
  {
    int oldColor = g.getColor();

    // Same nine-pass scheme as drawCharOutline, so a long string costs nine full drawString calls.
    g.setColor(outlineColor);
    g.drawString(str, x - 1, y - 1, anchor);
    g.drawString(str, x, y - 1, anchor);
    g.drawString(str, x + 1, y - 1, anchor);
    g.drawString(str, x - 1, y, anchor);
    g.drawString(str, x + 1, y, anchor);
    g.drawString(str, x - 1, y + 1, anchor);
    g.drawString(str, x, y + 1, anchor);
    g.drawString(str, x + 1, y + 1, anchor);

    g.setColor(textColor);
    g.drawString(str, x, y, anchor);

    g.setColor(oldColor);
  }

  public static void initFonts()
  {
    // Arguments are MIDP constants: face 0 is SYSTEM, style 0 is PLAIN, and sizes 8, 0 and 16 are
    // SMALL, MEDIUM and LARGE.
    smallFont = Font.getFont(0, 0, 8);
    mediumFont = Font.getFont(0, 0, 0);
    largeFont = Font.getFont(0, 0, 16);
  }

  public static void setFont(Font font)
  {
    // currentFont stays null until this is first called, so getFont returns null before then; font
    // must not be null here because charWidth is called on it.
    currentFont = font;
    // Width of a full-width CJK character
    referenceCharWidth = currentFont.charWidth('路');
    fontHeight = currentFont.getHeight();
  }

  public static Font getFont()
  {
    return currentFont;
  }

  public static void setClipRect(Graphics g, Rect rect)
  {
    g.setClip(rect.x, rect.y, rect.width, rect.height);
  }

  public static void setClip(Graphics g, int x, int y, int width, int height)
  {
    g.setClip(x, y, width, height);
  }

  public static void pushClip(Graphics g)
  {
    // A new Rect is stored on each push, so the stack grows until a matching popClip.
    Rect rect = new Rect(g.getClipX(), g.getClipY(), 
      g.getClipWidth(), g.getClipHeight());
    clipStack.addElement(rect);
  }

  public static void popClip(Graphics g)
  {
    int size = clipStack.size();
    // Popping an empty stack leaves the clip unchanged, so unmatched pops do nothing and unmatched
    // pushes stay in the shared stack.
    if (size > 0)
    {
      int last = size - 1;
      Rect rect = (Rect)clipStack.elementAt(last);

      g.setClip(rect.x, rect.y, rect.width, rect.height);
      clipStack.removeElementAt(last);
    }
  }

  public static void fillClipRect(Graphics g, Rect rect)
  {
    g.fillRect(rect.x, rect.y, rect.width, rect.height);
  }

  public static void drawFullHorizontalLine(Graphics g, int y)
  {
    // Uses the Graphics' current colour; the end point screenWidth - 1 is the last pixel column,
    // e.g. 239 on a 240-wide screen.
    g.drawLine(0, y, ScreenConfig.screenWidth - 1, y);
  }

  public static void drawFullVerticalLine(Graphics g, int x)
  {
    g.drawLine(x, 0, x, ScreenConfig.screenHeight - 1);
  }
}

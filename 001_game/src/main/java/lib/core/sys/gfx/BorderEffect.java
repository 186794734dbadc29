package lib.core.sys.gfx;

import javax.microedition.lcdui.Graphics;

/**
 * A band of lines along a screen edge, shading from one colour to another.
 */
public class BorderEffect
{
  private final int size;

  private final int[] colors;

  public BorderEffect(int size, boolean smooth)
  {
    this.size = size;
    colors = new int[size];
  }

  // line 0 gets from, the last line gets to
  public void setColors(int from, int to)
  {
    for (int i = 0; i < size; i++)
    {
      // k runs from 0 to 256 over the lines, so the last line is exactly to. With size 3, k is 0,
      // 128, 256, and a channel from 0 to 255 gives 0, 127, 255.
      int k = size > 1 ? i * 256 / (size - 1) : 0;
      int c = 0;
      // Only the three low bytes are mixed, so the result has no alpha byte.
      for (int shift = 0; shift < 24; shift += 8)
      {
        int a = from >> shift & 0xff;
        int b = to >> shift & 0xff;
        c |= (a + (b - a) * k / 256) << shift;
      }
      colors[i] = c;
    }
  }

  public int getSize()
  {
    return size;
  }

  // flip puts the last colour at the top
  public void drawHorizontal(Graphics g, int x, int y, int length, boolean flip)
  {
    for (int i = 0; i < size; i++)
    {
      g.setColor(colors[flip ? size - 1 - i : i]);
      g.drawLine(x, y + i, x + length - 1, y + i);
    }
  }

  // flip puts the last colour at the left
  public void drawVertical(Graphics g, int x, int y, int length, boolean flip)
  {
    for (int i = 0; i < size; i++)
    {
      g.setColor(colors[flip ? size - 1 - i : i]);
      g.drawLine(x + i, y, x + i, y + length - 1);
    }
  }
}

package engine.core.lib.text;

import app.ui.Rect;

/**
 * Where a layout stands in its viewport. Modes: 1 scrolls with the keys from the top, 2 is
 * centred, 3 scrolls on its own, 5 fits and stays at the top.
 */
public class StyleData
{
  private TextLayout layout;

  private Rect bounds = new Rect();

  private byte mode;

  private int offset;

  public void attach(TextLayout layout)
  {
    this.layout = layout;
  }

  public TextLayout getPanel()
  {
    return layout;
  }

  public void setBounds(Rect bounds)
  {
    this.bounds = bounds;
  }

  public Rect getBounds()
  {
    return bounds;
  }

  public void setMode(byte mode)
  {
    this.mode = mode;
    // This only reads the layout in mode 2. Set bounds first. Bounds 100 and text 60 give 20; text
    // taller than the bounds gives a negative offset.
    offset = mode == 2 ? (bounds.height - layout.getTextHeight()) / 2 : 0;
  }

  // moves the text up by delta, kept between the top and the last line; centred text stays
  public void scroll(int delta, boolean center)
  {
    if (mode == 2 || mode == 5)
      return;
    offset -= delta;
    // The lower bound is applied first, so text shorter than the viewport ends at 0, at the top.
    // Bounds 100 and text 300 allow -200..0.
    int min = bounds.height - layout.getTextHeight();
    if (offset < min)
      offset = min;
    if (offset > 0)
      offset = 0;
  }

  public int getOffset()
  {
    return offset;
  }

  // the text does not move by itself
  public boolean isSettled()
  {
    return mode != 3;
  }

  // text lies above the viewport
  public boolean hasTextAbove()
  {
    return offset < 0;
  }

  // text lies below the viewport
  public boolean hasTextBelow()
  {
    return offset + layout.getTextHeight() > bounds.height;
  }
}

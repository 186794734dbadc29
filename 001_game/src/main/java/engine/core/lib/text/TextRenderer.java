package engine.core.lib.text;

import app.ui.Rect;
import app.ui.TextBlock;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a TextLayout, revealing one more character with each draw until the text is whole.
 */
public class TextRenderer
{
  private final TextBlock block = TextBlock.createBlank();

  private TextLayout layout;

  private byte[] separators;

  public void setPanel(TextLayout layout)
  {
    this.layout = layout;
    // Setting a layout always starts the reveal again.
    restart();
  }

  // the reveal starts again from the first character
  public void restart()
  {
    // Nothing happens before a layout is set.
    if (layout != null)
      block.setNext(layout.block);
  }

  public void show(TextLayout layout)
  {
    setPanel(layout);
  }

  // the whole text is shown
  public boolean isReady()
  {
    return block.isFinished();
  }

  // skips the reveal to the whole text
  public void stop()
  {
    if (layout != null)
      block.markFinished();
  }

  public void setColor(int rgb)
  {
    block.setColor(rgb);
  }

  public void setSeparators(byte[] separators)
  {
    this.separators = separators;
  }

  public void draw(Graphics g, int x, int y, int anchor, Rect clip)
  {
    // Nothing is drawn before a layout is set.
    if (layout != null)
      block.draw(g, x, y, anchor, clip);
  }
}

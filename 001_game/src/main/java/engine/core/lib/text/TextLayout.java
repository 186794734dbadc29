package engine.core.lib.text;

import app.geometry.Point;
import app.ui.TextBlock;

/**
 * Text laid out in lines by a Typesetter.
 */
public class TextLayout
{
  final TextBlock block;

  // an empty layout
  public TextLayout(Typesetter typesetter)
  {
    // This appends an empty text with width 1 to the typesetter's block.
    this(typesetter.block.appendText("", 1));
  }

  TextLayout(TextBlock block)
  {
    this.block = block;
  }

  // (width, height) of the text
  public Point getSize()
  {
    // [0] is the width and [1] the height.
    int[] size = block.getSize();
    return new Point(size[0], size[1]);
  }

  public int getTextHeight()
  {
    return block.getSize()[1];
  }

  public int getLineCount()
  {
    return block.getLineCount();
  }

  public int lineHeight(int i)
  {
    return block.getLineHeight(i);
  }
}

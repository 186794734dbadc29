package engine.core.lib.text;

import app.ui.TextBlock;
import app.ui.engine.menu.Listener;

import javax.microedition.lcdui.Font;

import lib.engine.core.text.TextSettings;

/**
 * Lays text out in lines of a font; the lines are wrapped to a width.
 */
public class Typesetter implements Listener
{
  final StringTable table;

  final TextBlock block;

  private final int lineSpacing;

  public Typesetter(StringTable table, Font font, int charSpacing, int lineSpacing)
  {
    this.table = table;
    this.lineSpacing = lineSpacing;
    // TextSettings.spacing is added to every character gap.
    block = TextBlock.create(font, charSpacing + TextSettings.spacing, lineSpacing);
  }

  // the text wrapped to maxWidth
  public TextLayout layout(String text, int maxWidth)
  {
    // Every layout uses the one block made in the constructor.
    return new TextLayout(block.appendText(text, maxWidth));
  }

  public int getLineGap()
  {
    return lineSpacing;
  }
}

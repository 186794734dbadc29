package app.ui.engine.menu;

import a.a.c.b.GraphicsUtil;
import a.a.c.b.ScreenConfig;
import engine.core.lib.text.TextLayout;
import engine.core.lib.text.Typesetter;

import java.util.Hashtable;

/**
 * Dialogues by id, each a list of lines; one is played line by line.
 */
public class MenuModel
{
  private final Hashtable dialogues = new Hashtable();

  private Listener listener;

  private int x;

  private String[] lines;

  private int line;

  public void setNames(short id, String[] names)
  {
    // The key is the Integer value, so select(int) finds what was stored with a short id.
    dialogues.put(new Integer(id), names);
  }

  public void setup(Listener listener, int x, int y)
  {
    this.listener = listener;
    // y is not kept.
    this.x = x;
  }

  // plays dialogue id from its first line
  public void select(int id)
  {
    // An unknown id leaves lines null. hasNextLine is then false, and layoutLine throws.
    lines = (String[])dialogues.get(new Integer(id));
    line = 0;
  }

  // the index of the line played
  public int getSelected()
  {
    return line;
  }

  // the line played in the current font, laid out between margins of x on both sides
  public TextLayout layoutLine()
  {
    // A new Typesetter is made on each call, without a string table. With a 240-pixel screen and x
    // = 10, the width is 220.
    return new Typesetter(null, GraphicsUtil.getFont(), 0, 2).layout(lines[line], ScreenConfig.screenWidth - 2 * x);
  }

  // another line follows
  public boolean hasNextLine()
  {
    return lines != null && line + 1 < lines.length;
  }

  public void advance()
  {
    // This has no bound, so check hasNextLine first.
    line++;
  }

  public void reset()
  {
    lines = null;
    line = 0;
  }
}

package engine.core.lib.text;

import java.util.Hashtable;

/**
 * The text tables loaded for the layouts: pages by id and single texts by key.
 */
public class StringTable
{
  private final Hashtable pages = new Hashtable();

  private final Hashtable texts = new Hashtable();

  public void addPage(String data, int pageId)
  {
    // Adding a page id again replaces the earlier page.
    pages.put(new Integer(pageId), data);
  }

  public void addText(String key, String value)
  {
    texts.put(key, value);
  }

  // the lines of a page, split at '\n'; an unknown page has none
  public String[] getLines(int pageId)
  {
    String data = (String) pages.get(new Integer(pageId));
    if (data == null)
    {
      return new String[0];
    }
    java.util.Vector lines = new java.util.Vector();
    int start = 0;
    // "a\n" gives {"a", ""}, and an empty page gives one empty line.
    for (int end = data.indexOf('\n'); end >= 0; end = data.indexOf('\n', start))
    {
      lines.addElement(data.substring(start, end));
      start = end + 1;
    }
    lines.addElement(data.substring(start));
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
}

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
    pages.put(new Integer(pageId), data);
  }

  public void addText(String key, String value)
  {
    texts.put(key, value);
  }
}

package lib.engine.core.io;

import app.ui.RenderUtil;

import java.util.Hashtable;

/**
 * A pack "/rN" is a folder of jar resources: entry "x.std" of pack "/r15" is the resource
 * "/r15/x.std".
 */
public class PackFile
{
  /**
   * Shared by every PackFile and keyed by path plus name, so entries of different packs stay
   * apart.
   */
  private static Hashtable cache;

  private final String path;

  public PackFile(String path)
  {
    this.path = path;
  }

  // keeps every entry read from then on, so it is read from the jar only once
  public static void setCacheEnabled(boolean enabled)
  {
    // Disabling drops every kept entry, and enabling again starts from an empty cache.
    cache = enabled ? new Hashtable() : null;
  }

  // the named entry, or null when the pack has none
  public PackEntry getEntry(String name)
  {
    String key = path + "/" + name;
    PackEntry entry = cache == null ? null : (PackEntry)cache.get(key);
    if (entry == null)
    {
      byte[] data = RenderUtil.openPack(path, false).readEntry(name);
      // Absent entries are not cached, so every request for one reads the pack again.
      if (data == null)
        return null;
      entry = new PackEntry(data);
      if (cache != null)
        cache.put(key, entry);
    }
    return entry;
  }

  // the entries in the order of the names, null where one is absent
  public PackEntry[] getEntries(String[] names)
  {
    PackEntry[] entries = new PackEntry[names.length];
    for (int i = 0; i < names.length; i++)
      entries[i] = getEntry(names[i]);
    return entries;
  }
}

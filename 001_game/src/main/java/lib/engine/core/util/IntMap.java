package lib.engine.core.util;

import java.util.Hashtable;

/**
 * A Hashtable keyed by int values; the keys are stored as Integer.
 */
public class IntMap extends Hashtable
{
  /**
   * Integer keys compare by value, so a new Integer finds the entries put earlier.
   */
  public Object put(int key, Object value)
  {
    return put(new Integer(key), value);
  }

  public Object get(int key)
  {
    return get(new Integer(key));
  }

  public Object remove(int key)
  {
    return remove(new Integer(key));
  }
}

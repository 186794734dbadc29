package lib.engine.core.stat;

/**
 * A value kept between 0 and its maximum, such as health or mana.
 */
public class Resource
{
  private int value;

  private int max;

  public int getValue()
  {
    return value;
  }

  public void setValue(int v)
  {
    // setValue and setMax accept any number; only add and subtract clamp.
    value = v;
  }

  public int getMax()
  {
    return max;
  }

  public void setMax(int m)
  {
    max = m;
  }

  // raises the value, no higher than the maximum
  public void add(int n)
  {
    value = value + n > max ? max : value + n;
  }

  // lowers the value, no lower than 0
  public void subtract(int n)
  {
    value = value - n < 0 ? 0 : value - n;
  }

  public void fill()
  {
    value = max;
  }

  public boolean isFull()
  {
    // Uses >=, so a value set above the maximum still counts as full.
    return value >= max;
  }
}

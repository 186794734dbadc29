package app.shape;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GeometryTest
{
  // digit strips are drawn from the last element, so digits come least significant first
  @Test
  public void digitsComeLeastSignificantFirst()
  {
    assertArrayEquals(new int[] { 7, 0, 3 }, Geometry.pack(307));
    assertArrayEquals(new int[] { 0 }, Geometry.pack(0));
  }
}

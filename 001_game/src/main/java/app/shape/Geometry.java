package app.shape;

import java.util.Random;
import java.util.Vector;

/**
 * Static helpers shared by the screens: number digits, random values, Integer vectors, row
 * sorting and rectangle overlap.
 */
public final class Geometry
{
  private static final Random random = new Random();

  private Geometry()
  {
  }

  // decimal digits of n, least significant first; 0 gives {0}
  public static int[] pack(int n)
  {
    int count = 1;
    // Java's % keeps the sign, so a negative n gives negative digits: -12 gives {-2, -1}.
    for (int v = n / 10; v != 0; v /= 10)
      count++;
    int[] digits = new int[count];
    for (int i = 0; i < count; i++)
    {
      digits[i] = n % 10;
      n /= 10;
    }
    return digits;
  }

  // a number from min up to but not including max
  public static int randomInt(int min, int max)
  {
    if (max <= min)
      return min;
    // >>> 1 clears the sign bit, so the remainder lies in 0..max-min-1. For example, min 3 and max
    // 7 give 3..6.
    return min + (random.nextInt() >>> 1) % (max - min);
  }

  // appends x as an Integer unless the vector already holds it
  public static void addValue(Vector v, int x)
  {
    Integer item = new Integer(x);
    if (!v.contains(item))
      v.addElement(item);
  }

  public static int[] toIntArray(Vector v)
  {
    int[] out = new int[v.size()];
    for (int i = 0; i < out.length; i++)
      out[i] = ((Integer)v.elementAt(i)).intValue();
    return out;
  }

  // stable insertion sort of the rows by the value in column col
  public static void sortRows(int[][] rows, int col, boolean ascending)
  {
    for (int i = 1; i < rows.length; i++)
    {
      int[] row = rows[i];
      int j = i - 1;
      // The strict comparison never moves a row past an equal one, which keeps the sort stable.
      while (j >= 0 && (ascending ? rows[j][col] > row[col] : rows[j][col] < row[col]))
      {
        rows[j + 1] = rows[j];
        j--;
      }
      rows[j + 1] = row;
    }
  }

  public static void fill(int[] a, int v)
  {
    for (int i = 0; i < a.length; i++)
      a[i] = v;
  }

  // count cells of size with a gap between each two
  public static int totalSpan(int size, int gap, int count)
  {
    // Size 10, gap 2 and count 3 give 3 * 12 - 2 = 34. A count of 0 gives -gap.
    return count * (size + gap) - gap;
  }

  // inclusive edges: rectangles that only touch overlap
  public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    return !(y2 + h2 < y1 || y2 > y1 + h1 || x2 + w2 < x1 || x2 > x1 + w1);
  }
}

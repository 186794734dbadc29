package app.evtanex;

public final class TileMath {
  private TileMath() {}

  /**
   * Integer floor division. Basically like '/' but truncates to negative
   * infinity, not zero.
   */
  public static int floorDiv(int dividend, int divisor) {
    // Gives the floor only for a positive divisor: floorDiv(-7,2) is (-6)/2-1 = -4.
    return dividend < 0 ? (dividend+1)/divisor-1 : dividend/divisor;
  }

  /**
   * Integer floor modulus. Basically like '%' but the sign always matches
   * the divisor.
   */
  public static int floorMod(int dividend, int divisor) {
    // floorMod(-7,2) is 2-1+(-6)%2 = 1.
    return dividend < 0 ? divisor-1+(dividend+1)%divisor : dividend%divisor;
  }

  /**
   * Integer square root, rounded down.
   */
  public static long isqrt(long x) {
    // Bit-by-bit root starting from 2^62. Negative x never passes the test and yields 0.
    long res=0, place=0x4000000000000000L;
    while (place > 0) {
      if (x>=res+place) { x-=res+place; res=(res>>1)+place; }
      else res>>=1;
      place>>=2;
    }
    return res;
  }

  /**
   * Returns floor(log₂(x)).
   */
  public static int floorLog2(long x) {
    if (x<=0) throw new IllegalArgumentException();     
    int res = 0;
    while ((x>>=1) != 0) res++;
    return res;
  }

  public static int max(int a, int b) { return a>b?a:b; }
  public static int min(int a, int b) { return a<b?a:b; }
  public static int abs(int a) { return a<0?-a:a; }
  // action data is given in pixels of this screen, so it keeps its scale
  public static int scale(int v) { return v; }
}

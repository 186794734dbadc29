/*
 * Two-dimensional vector whose components are raw FixedPoint values; normalize divides by the
 * length, treating lengths at or below EPSILON as 1 and snapping components under EPSILON to zero.
 */
package app.evtanex;

public final class FixedVector {
  /**
   * Fixed at the precision active when this class loads; at the default 16 bits it is 7 raw units.
   */
  private static final long EPSILON = FixedPoint.parse("0.0001");
  public long x = 0L, y = 0L;
  public void set(long setX, long setY) { x = setX; y = setY; }
  public long length() { return FixedPoint.sqrt(lengthSquared()); }
  public long lengthSquared() { 
    return FixedPoint.multiply(x,x)+FixedPoint.multiply(y,y);
  }
  public void normalize() {
    long len = length();
    if (len <= EPSILON) len = FixedPoint.toFixed(1);
    x = FixedPoint.divide(x,len);
    y = FixedPoint.divide(y,len);
    if (FixedPoint.abs(x)<EPSILON) x=0;    
    if (FixedPoint.abs(y)<EPSILON) y=0;
  }
}

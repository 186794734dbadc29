/*
 * Mutable integer point with value equality on x and y, requiring the exact same class, plus
 * static helpers for squared and floored Euclidean distance.
 */
package app.geometry;

import app.evtanex.TileMath;

public class Point2 {
 public int x,y;

 public Point2() { this(0,0); }
 public Point2(int x,int y) { set(x,y); }

 public void set(int nx,int ny) { x=nx; y=ny;  } 
 public void copyFrom(Point2 other) { x=other.x; y=other.y;  } 

 static public int squaredDistance(int x1,int y1,int x2,int y2) {
  int dx=x1-x2,dy=y1-y2;
  return dx*dx+dy*dy;
 }
 /**
  * Floors through the integer square root: (0,0) to (3,5) is 34 squared, giving 5.
  */
 static public int distance(int x1,int y1,int x2,int y2) {
  return (int)TileMath.isqrt(squaredDistance(x1,y1,x2,y2));
 }

 public boolean equals(Object obj) {
  if (this==obj) return true;
  if (obj==null) return false;
  if (getClass()!=obj.getClass()) return false;
  Point2 temp=(Point2)obj;
  return x==temp.x && y==temp.y;
 }

 public String toString() {
  return new StringBuffer("(").append(x).append(",").append(y)
   .append(")").toString();
 }
}

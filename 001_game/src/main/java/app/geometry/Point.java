/*
 * Mutable integer point with public fields; toString prints it as "x x y".
 */
package app.geometry;

public class Point {
	public int x,y;

	public Point() {}
	public Point(int x,int y) { set(x,y); }

	public void set(int x,int y) {
		this.x=x;
		this.y=y;
	}

	public String toString() {
		return new StringBuffer().append(x).append(" x ").append(y).toString();
	}
}

/*
 * Mutable integer rectangle with public fields, offering containment, overlap, eight flip and
 * axis-swap mappings, and zero-thickness edge strips; results go into a Rect the caller passes in.
 */
package app.geometry;

import app.shape.Geometry;
import app.evtanex.TileMath;

public class Rect {
	public int x,y,width,height;

	public Rect() { this(0,0,0,0); }
	public Rect(int x,int y,int width,int height) { set(x,y,width,height); }
	public Rect(Rect rect) { this(rect.x,rect.y,rect.width,rect.height); }

	public void setPosition(int x,int y) { this.x=x;this.y=y; }
	public void setSize(int width,int height) { this.width=width;this.height=height;  }
	public void set(int x,int y,int width,int height) {
		this.x=x;
		this.y=y;
		this.width=width;
		this.height=height;
	}
	public void copyFrom(Rect other) {
		set(other.x,other.y,other.width,other.height);
	}
	public int getX() { return x; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }

	public void translate(int dx,int dy) {
	 x+=dx;y+=dy;
	}

	public boolean contains(int px,int py) {
		return containsPoint(px,py,x,y,width,height);
	}
	/**
	 * Both edges are inclusive, so x=0, width=10 accepts px from 0 to 10.
	 */
	static public boolean containsPoint(int px,int py,int x,int y,int width,int height) {
		return px>=x && px<=x+width && py>=y && py<=y+height;
	}
	public boolean intersects(Rect other) {
		return Geometry.intersects(x,y,width,height,other.x,other.y,other.width,other.height);
	}

	/**
	 * Writes the overlap into rect; without overlap width or height comes out negative, which
	 * isInvalid detects. (0,0,10,10) with (5,5,10,10) gives (5,5,5,5).
	 */
	public void intersection(Rect arg,Rect rect) {
		int nx=TileMath.max(x,arg.x),ny=TileMath.max(y,arg.y);
		rect.set(nx,ny,TileMath.min(x+width,arg.x+arg.width)-nx,TileMath.min(y+height,arg.y+arg.height)-ny);
	}

	/**
	 * r8 picks one of eight mappings: 1 negates y, 2 negates x, 3 both, 4 swaps axes and size, and
	 * 5 to 7 add negation to the swap; other values leave the rect unchanged.
	 */
	public void transform(int r8) {
		int nx,ny,nw,nh;
		switch(r8) {
		case 0: return;
		// Negating uses the far edge so the box spans the mirrored range: y=2, height=3 becomes
		// y=-5, covering -5 to -2.
		case 1: nx=x; ny=-(y+height); nw=width; nh=height; break;
		case 2: nx=-(x+width); ny=y; nw=width; nh=height; break;
		case 3: nx=-(x+width); ny=-(y+height); nw=width; nh=height; break;
		case 4: nx=y; ny=x; nw=height; nh=width; break;
		case 5: nx=-(y+height); ny=x; nw=height; nh=width; break;
		case 6: nx=y; ny=-(x+width); nw=height; nh=width; break;
		case 7: nx=-(y+height); ny=-(x+width); nw=height; nh=width; break;
		default: return;
		}
		set(nx,ny,nw,nh);
	}

	public boolean isInvalid() { return width<0 || height<0; }

	public boolean equals(Object obj) {
		if (this==obj) return true;
		if (obj==null) return false;
		if (getClass()!=obj.getClass()) return false;
		Rect temp=(Rect)obj;
		return x==temp.x && y==temp.y && width==temp.width && height==temp.height;
	}

	/**
	 * The shift floors the half-size, so width 5 gives x+2.
	 */
	public int centerX() { return x+(width>>1); }
	public int centerY() { return y+(height>>1); }

	public String toString() {
		return new StringBuffer("(").append(x).append(",").append(y)
			.append(",").append(width).append(",").append(height)
			.append(")").toString();
	}

  /**
   * Each edge method writes a zero-thickness strip into edge; above and leftOf sit one unit before
   * the near side, below and rightOf one unit past the far side, so x=0, width=10 gives rightEdge
   * at 10 and rightOf at 11.
   */
  public void topEdge(Rect edge) {
    edge.set(x,y,width,0);
  }
  public void bottomEdge(Rect edge) {
    edge.set(x,y+height,width,0);
  }
  public void leftEdge(Rect edge) {
    edge.set(x,y,0,height);
  }
  public void rightEdge(Rect edge) {
    edge.set(x+width,y,0,height);
  }
  public void above(Rect edge) {
    edge.set(x,y-1,width,0);
  }
  public void below(Rect edge) {
    edge.set(x,y+height+1,width,0);
  }
  public void leftOf(Rect edge) {
    edge.set(x-1,y,0,height);
  }
  public void rightOf(Rect edge) {
    edge.set(x+width+1,y,0,height);
  }
}

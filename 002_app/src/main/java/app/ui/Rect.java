/*
 * Mutable integer rectangle with in-place operations: copying, moving, an overlap test, the
 * overlap itself, zero-thickness edges, centres, and eight mirror or axis-swap transforms. Methods
 * that produce another rectangle write it into a Rect the caller passes in.
 */
package app.ui;

public final class Rect
{
	public int x;
	public int y;
	public int width;
	public int height;
	
	public Rect() {}
	
	public Rect(int x, int y, int width, int height)
	{
		this.set(x, y, width, height);
	}
	
	public Rect(Rect source) {
		this(source.x, source.y, source.width, source.height);
	}
	
	public void set(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void copyFrom(Rect other) {
		this.set(other.x, other.y, other.width, other.height);
	}
	
	public void translate(int dx, int dy)
	{
		x += dx;
		y += dy;
	}
	
	public boolean intersects(Rect other)
	{
		// The comparisons are strict, so rectangles that only share a border, or a zero-size edge
		// lying on the border, still count as intersecting.
		if ((other.y + other.height < y) || (other.y > y + height) || (other.x + other.width < x) || (other.x > x + width))
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	// mirrors and/or swaps axes according to the transform code 0..7
	public void transform(int op)
	{
		int newX = x;
		int newY = y;
		int newW = width;
		int newH = height;
		
		switch (op)
		{
		case 0: 
			break;
		case 1: 
			// Mirrors across the x axis, where the far edge becomes the new near edge: y 2 and
			// height 3 become y -5 with height 3.
			newY = -(height + y);
			break;
		case 2:
			newX = -(width + x);
			break;
		case 3: 
			newX = -(width + x);
			newY = -(height + y);
			break;
		case 4: 
			// Codes 4 to 7 swap the axes, so width and height swap as well. Codes 5, 6 and 7 also
			// mirror the new x, the new y, or both.
			newX = y;
			newY = x;
			newW = height;
			newH = width;
			break;
		case 5: 
			newX = -(height + y);
			newY = x;
			newW = height;
			newH = width;
			break;
		case 6: 
			newX = y;
			newY = -(width + x);
			newW = height;
			newH = width;
			break;
		case 7: 
			newX = -(height + y);
			newY = -(width + x);
			newW = height;
			newH = width;
			break;
		default: 
			// Unknown codes leave the rectangle unchanged.
			return;
		}
		
		this.set(newX, newY, newW, newH);
	}
	
	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	
	// out becomes the overlap of this and other; without overlap its width or height is zero or negative
	public void intersection(Rect other, Rect out)
	{
		int nx = Math.max(x, other.x);
		int ny = Math.max(y, other.y);
		// Example: this (0,0,10,10) and other (5,5,10,10) give (5,5,5,5). Disjoint rectangles give
		// a non-positive size, which isEmpty reports as empty.
		out.set(nx, ny, Math.min(x + width, other.x + other.width) - nx, Math.min(y + height, other.y + other.height) - ny);
	}
	
	public boolean isEmpty()
	{
		return width <= 0 || height <= 0;
	}
	
	// the edges as zero-thickness rectangles
	public void topEdge(Rect edge)
	{
		edge.set(x, y, width, 0);
	}
	
	public void bottomEdge(Rect edge)
	{
		edge.set(x, y + height, width, 0);
	}
	
	public void leftEdge(Rect edge)
	{
		edge.set(x, y, 0, height);
	}
	
	public void rightEdge(Rect edge)
	{
		edge.set(x + width, y, 0, height);
	}
	
	public int centerX() {
		// The shift halves the size, rounding down.
		return x + (width >> 1);
	}
	
	public int centerY() {
		return y + (height >> 1);
	}
}

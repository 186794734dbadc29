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
		// Edges count as inclusive, so rectangles that only touch return true.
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
			// Mirroring keeps the rectangle's size and flips its far edge about the origin. With
			// y=2 and height=3, newY is -5.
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
			// Codes 4 to 7 swap the axes, so width and height trade places as well.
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
		// An unknown code leaves the rectangle unchanged.
		default: 
			return;
		}
		
		this.set(newX, newY, newW, newH);
	}
	
	public int centerX() {
		return x + (width >> 1);
	}
	
	public int centerY() {
		return y + (height >> 1);
	}
}

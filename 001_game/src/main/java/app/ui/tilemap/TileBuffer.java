/*
 * Keeps an off-screen image one or two cells larger than the view in each axis and uses it as a
 * ring buffer of the tiles around the view. On each draw, scrollTo counts the whole cells the view
 * crossed. It redraws the full image when the buffer is invalid or the jump spans the buffer;
 * otherwise it moves the wrap point scrollX/scrollY and renders only the strips of cells that came
 * into view. drawWrapped then blits the image in up to four pieces, placed on screen through the
 * layer's tracker, so the wrap point lands at the view's edge.
 */
package app.ui.tilemap;

import a.a.c.b.GraphicsUtil;
import app.geometry.Point2;
import app.ui.Rect;
import app.evtanex.TileMath;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileBuffer {
	private Image image;
	private Graphics graphics;
	
	private int fillColor;
	
 	private int viewX, viewY;
 	private int cellOffsetX, cellOffsetY; // offsets are the difference between the position and the cell we are currently in.
	private int cellWidth, cellHeight;
	
	/**
	 * Wrap point in the image: the pixel at scrollX, scrollY holds the view's top-left cell. It
	 * only changes by whole cells or resets to 0, so it stays a multiple of the cell size.
	 */
	private int scrollY;
	private int scrollX;
	
	private int rows;
	private int columns;
	
	private int bufferWidth;
	private int bufferHeight;
	
	private boolean invalid;
	private static boolean debug;
	
	private Rect viewRect = new Rect();
	private Rect lastRect = new Rect();
	private Rect tempRect = new Rect();
	
	public TileBuffer(int width, int height, int cellWidth, int cellHeight) {
		allocate(width, height, cellWidth, cellHeight);
		invalidate();
	}
	
	public TileBuffer(int width, int height) {
		this(width, height, 16, 16);
	}
	
	private void allocate(int width, int height, int cellWidth, int cellHeight) {
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		
		// One cell more than the area needs plus one for a partial cell. Height 100 with cell 16
		// gives 8.
		this.rows = ((height - 1) / this.cellHeight) + 2;
		this.columns = ((width - 1) / this.cellWidth) + 2;
		
		this.bufferWidth = this.columns * cellWidth;
		this.bufferHeight = this.rows * cellHeight;
		
		this.image = Image.createImage(this.bufferWidth, this.bufferHeight);
		this.graphics = this.image.getGraphics();
	}
	
	// Moves a scroll position by delta, wrapping around the buffer size; invalidates when it can't wrap exactly.
	private int wrap(int position, int delta, int modulus) {
		position += delta;
		
		// A move past the end wraps only when the old position was exactly at the end; bufferWidth
		// 96 with position 96 and delta 16 gives 16. Any other overshoot marks the buffer for a
		// full redraw.
		if ( position > modulus ) {
			if ( position - delta == modulus ) {
				position -= modulus;
			} else {
				invalidate();
			}
		} else if ( position < 0 ) {
			if ( position - delta == 0 ) {
				position += modulus;
			} else {
				invalidate();
			}
		}
		
		return position;
	}
	
	private void scrollTo(TileLayer layer, int px, int py) {
		// After invalidate, the first draw takes the view as given and rebuilds everything instead
		// of scrolling.
		if ( this.invalid ) {
			this.viewX = px;
			this.viewY = py;
			this.cellOffsetX = TileMath.floorMod(this.viewX, this.cellWidth);
			this.cellOffsetY = TileMath.floorMod(this.viewY, this.cellHeight);
			
			redrawAll(layer);
			return;
		} else if ( this.viewX == px && this.viewY == py ) {
			return;
		}
		
		// Whole cells crossed; movement inside a cell only updates the cell offsets used by
		// normalize and needs no rendering.
		int dcellX = TileMath.floorDiv(px, this.cellWidth) - TileMath.floorDiv(this.viewX, this.cellWidth);
		int dcellY = TileMath.floorDiv(py, this.cellHeight) - TileMath.floorDiv(this.viewY, this.cellHeight);
		
		this.viewX = px;
		this.viewY = py;
		this.cellOffsetX = TileMath.floorMod(this.viewX, this.cellWidth);
		this.cellOffsetY = TileMath.floorMod(this.viewY, this.cellHeight);
		
		// A jump of at least the buffer's columns or rows shares no cells with the old contents,
		// so everything is redrawn.
		if ( dcellX == 0 && dcellY == 0 ) {
			return;
		} else if ( TileMath.abs(dcellX) >= this.columns ||
				TileMath.abs(dcellY) >= this.rows ) {
			redrawAll(layer);
			return;
		}
		
		int dx = dcellX * this.cellWidth;
		int dy = dcellY * this.cellHeight;
		
		this.scrollX = wrap(this.scrollX, dx, this.bufferWidth);
		this.scrollY = wrap(this.scrollY, dy, this.bufferHeight);
		
		if ( this.invalid ) {
			redrawAll(layer);
			return;
		}
		
		// Moving right brings in a dx-wide column of world at the view's right edge. It is written
		// at the old wrap point, whose cells just scrolled off the left, and split at scrollY
		// because the image also wraps vertically.
		if ( dx > 0 ) {
			Point2 start = normalize(new Point2(this.bufferWidth - dx, 0));
			int x = start.x;
			int y = start.y;
			
			int w = dx;
			int h = this.bufferHeight - this.scrollY;
			int x1 = this.scrollX - dx;
			int y1 = this.scrollY;
			
			renderSection(layer, x, y, w, h, x1, y1);
			renderSection(layer, x, y + h, w, this.bufferHeight - h, x1, 0);
		} else if ( dx < 0 ) {
			Point2 start = normalize(new Point2(0, 0));
			int x = start.x;
			int y = start.y;
			
			int w = -dx;
			int h = this.bufferHeight - this.scrollY;
			int x1 = this.scrollX;
			int y1 = this.scrollY;
			
			renderSection(layer, x, y, w, h, x1, y1);
			renderSection(layer, x, y + h, w, this.bufferHeight - h, x1, 0);
		}
		
		// Rows follow the same rule as columns, split at scrollX instead of scrollY.
		if ( dy > 0 ) {
			Point2 start = normalize(new Point2(0, this.bufferHeight - dy));
			int x = start.x;
			int y = start.y;
			
			int w = this.bufferWidth - this.scrollX;
			int h = dy;
			int x1 = this.scrollX;
			int y1 = this.scrollY - dy;
			
			renderSection(layer, x, y, w, h, x1, y1);
			renderSection(layer, x + w, y, this.bufferWidth - w, h, 0, y1);
		} else if ( dy < 0 ) {
			Point2 start = normalize(new Point2(0, 0));
			int x = start.x;
			int y = start.y;
			
			int w = this.bufferWidth - this.scrollX;
			int h = -dy;
			int x1 = this.scrollX;
			int y1 = this.scrollY;
			
			renderSection(layer, x, y, w, h, x1, y1);
			renderSection(layer, x + w, y, this.bufferWidth - w, h, 0, y1);
		}
	}
	
	public void draw(Graphics gfx, TileLayer layer, int px, int py) {
		PositionTracker tracker = layer.getTracker();
		scrollTo(layer, px, py);
		
		// The debug flag is never set here, so the wrapped drawing is the normal path; drawDebug
		// shows the raw buffer with the wrap lines in red.
		if ( !isDebug() ) {
			drawWrapped(gfx, tracker);
		} else {
			drawDebug(gfx, tracker);
		}
	}
	
	private void redrawAll(TileLayer layer) {
		Point2 p = normalize(new Point2(0, 0));
		
		renderSection(layer, p.x, p.y,
				this.bufferWidth, this.bufferHeight,
				0, 0);
		
		this.scrollX = 0;
		this.scrollY = 0;
		
		this.invalid = false;
	}
	
	/**
	 * Clears the image rectangle dx, dy, w, h to fillColor, then has the layer draw world area x,
	 * y, w, h there; the clip keeps the layer off the rest of the image.
	 */
	private void renderSection(TileLayer layer, int x, int y, int w, int h, int dx, int dy) {
		if ( w <= 0 || h <= 0 ) {
			return;
		}
		
		GraphicsUtil.pushClip(this.graphics);
		this.graphics.setClip(dx, dy, w, h);
		this.graphics.setColor(this.fillColor);
		this.graphics.fillRect(dx, dy, w, h);
		layer.drawClipped(this.graphics, x, y, w, h, dx, dy);
		GraphicsUtil.popClip(this.graphics);
	}
	
	private void drawWrapped(Graphics gfx, PositionTracker tracker) {
		// Image parts from the wrap point onward come first on screen; with bufferWidth 96 and
		// scrollX 32, image 32..96 lands at 0..64 and image 0..32 at 64..96.
		int w = this.bufferWidth - this.scrollX;
		int h = this.bufferHeight - this.scrollY;
		
		if ( h > 0 ) {
			if ( w > 0 ) {
				drawSegment(gfx, this.scrollX, this.scrollY, w, h,
						0, 0, tracker);
			}
			
			if ( this.scrollX > 0 ) {
				drawSegment(gfx, 0, this.scrollY, this.scrollX, h,
						w, 0, tracker);
			}
		}
		
		if ( this.scrollY > 0 ) {
			if ( w > 0 ) {
				drawSegment(gfx, this.scrollX, 0, w, this.scrollY,
						0, h, tracker);
			}
			
			if ( this.scrollX > 0 ) {
				drawSegment(gfx, 0, 0, this.scrollX, this.scrollY,
						w, h, tracker);
			}
		}
	}
	
	private void drawSegment(Graphics gfx, int x, int y, int w, int h, int dx, int dy, PositionTracker tracker) {
		Point2 dp = mapThrough(new Point2(dx, dy), tracker);
	
		GraphicsUtil.drawImageRegion(gfx,
				this.image,
				x, y, w, h, 0,
				dp.x, dp.y,
				Graphics.TOP | Graphics.LEFT);
	}
	
	public void invalidate() {
		this.invalid = true;
	}
	
	private Point2 offset(Point2 p) {
		int px = p.x + this.viewX;
		int py = p.y + this.viewY;
		
		return new Point2(px, py);
	}
	
	private Point2 unoffset(Point2 p) {
		int px = p.x - cellOffsetX;
		int py = p.y - cellOffsetY;
		
		return new Point2(px, py);
	}
	
	/**
	 * Maps a buffer point to world coordinates, with buffer pixel 0 at the start of the cell
	 * holding viewX; with cell 16 and viewX 40 (cell offset 8), 0 maps to 32.
	 */
	private Point2 normalize(Point2 p) {
		return offset(unoffset(p));
	}
	
	private Point2 mapThrough(Point2 p, PositionTracker tracker) {
		p = normalize(p);
		
		int x = tracker.toScreenX(p.x);
		int y = tracker.toScreenY(p.y);
		
		return new Point2(x, y);
	}
	
	public static boolean isDebug() {
		return TileBuffer.debug;
	}
	
	private void drawDebug(Graphics gfx, PositionTracker tracker) {
		/* Dump as much of the drawing buffer as we can. */
		
		drawSegment(gfx,
				0, 0, this.bufferWidth, this.bufferHeight,
				0, 0, tracker);
		
		gfx.setColor(0xff0000);
		
		Point2 ph = mapThrough(new Point2(0, this.scrollY), tracker);
		Point2 qh = mapThrough(new Point2(this.bufferWidth, this.scrollY), tracker);
		
		Point2 pv = mapThrough(new Point2(this.scrollX, 0), tracker);
		Point2 qv = mapThrough(new Point2(this.scrollX, this.bufferHeight), tracker);
		
		gfx.drawLine(ph.x, ph.y, qh.x, qh.y);
		gfx.drawLine(pv.x, pv.y, qv.x, qv.y);
	}
}

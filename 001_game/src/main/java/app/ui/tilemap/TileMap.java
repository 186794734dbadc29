/*
 * Implements a TileLayer whose cells can differ in size. setTiles turns a row-major matrix of
 * 1-based tile numbers into a column-major grid, takes each column's width from its top cell and
 * each row's height from its leftmost cell, and builds running-sum offset tables from them. The
 * final offsets give the map's pixel size. drawClipped splits any request running past that size
 * into pieces that restart at 0, so the map repeats.
 */
package app.ui.tilemap;

import app.ui.Rect;
import app.ui.AnimatedSprite;

import javax.microedition.lcdui.Graphics;

public class TileMap extends TileLayer {
	private AnimatedSprite[] tiles;
	private short[][] grid;
	
	private int[] columnOffsets;
	private int[] rowOffsets;
	
	private short defaultColumnWidth;
	private short defaultRowHeight;
	
	public void setDefaultColumnWidth(int width) {
		this.defaultColumnWidth = (short) width;
	}
	
	public void setDefaultRowHeight(int height) {
		this.defaultRowHeight = (short) height;
	}
	
	/**
	 * Swaps the two indices, taking every inner array to be as long as matrix[0]; a 2x3 input
	 * gives a 3x2 output.
	 */
	public static short[][] transpose(short[][] matrix) {
		int w = matrix.length;
		int h = matrix[0].length;
		
		short[][] output = new short[h][w];
		
		for ( int y = 0; y < w; y++ ) {
			for ( int x = 0; x < h; x++ ) {
				output[x][y] = matrix[y][x];
			}
		}

		return output;
	}
	
	public void setTiles(AnimatedSprite[] tiles, short[][] matrix) {
		
		/* The matrix is given as [row][column]; transpose it to [column][row]. */
		short[][] transposed = transpose(matrix);
		
		this.tiles = tiles;
		this.grid = transposed;
		
		setGridSize(this.grid.length, this.grid[0].length);
		
		int[] columnWidths = new int[this.columnCount];
		int[] rowHeights = new int[this.rowCount];
		
		for ( int i = 0; i < columnWidths.length; i++ ) {
			// Width comes from frame 0 of the tile in this column's first row; if that cell is 0,
			// defaultColumnWidth is used, so it must be set before setTiles.
			int index = grid[i][0] - 1;
			
			if ( index < 0 ) {
				columnWidths[i] = this.defaultColumnWidth;
			} else {
				Rect bounds = this.tiles[index].data.getFrameBox(0);
				columnWidths[i] = bounds.width;
			}
		}
		
		for ( int i = 0; i < rowHeights.length; i++ ) {
			int index = grid[0][i] - 1;
			
			if ( index < 0 ) {
				rowHeights[i] = this.defaultRowHeight;
			} else {
				Rect bounds = this.tiles[index].data.getFrameBox(0);
				rowHeights[i] = bounds.height;
			}
		}
		
		this.columnOffsets = new int[this.columnCount + 1];
		this.rowOffsets = new int[this.rowCount + 1];
		
		this.columnOffsets[0] = 0;
		// Entry i is where column i starts; widths {16,16,24} give {0,16,32,56}, and the extra
		// last entry is the map width.
		for ( int i = 1; i < this.columnOffsets.length; i++ ) {
			this.columnOffsets[i] = this.columnOffsets[i - 1] + columnWidths[i - 1];
		}
		
		this.rowOffsets[0] = 0;
		for ( int i = 1; i < this.rowOffsets.length; i++ ) {
			this.rowOffsets[i] = this.rowOffsets[i - 1] + rowHeights[i - 1];
		}
		
		int maxX = this.columnOffsets[this.columnOffsets.length - 1];	//get end of the last column
		int maxY = this.rowOffsets[this.rowOffsets.length - 1];			//get end of the last row
		
		setPixelSize(maxX, maxY);
	}
	
	protected void drawTile(Graphics g, int blockX, int blockY, int screenX, int screenY) {
		int index = getTileIndex(blockX, blockY);
		// Stored numbers are 1-based so 0 can mean empty; getTileIndex also returns 0 outside the
		// grid.
		index--;
		
		if ( index >= 0 ) {
			this.tiles[index].draw(g, screenX, screenY);
		}
	}

	
	protected void drawClipped(Graphics g, int x, int y, int w, int h, int dx, int dy) {
		boolean outsideX = false;
		boolean outsideY = false;
		
		int ox = x;
		int oy = y;
		int ow = x + w;
		int oh = y + h;
		
		if ( ow > this.pixelWidth ) {
			outsideX = true;
		}
		
		if ( oh > this.pixelHeight ) {
			outsideY = true;
		}
		
		if ( !(outsideX || outsideY) ) {
			super.drawClipped(g, x, y, w, h, dx, dy);
			
		} else if ( !outsideX ) {
			// Only y overflows here: the part up to pixelHeight draws in place and the rest draws
			// from row 0 just below it; pixelHeight 100, y 90 and h 20 give 90..100 then 0..10.
			int wy = this.pixelHeight - y;
			int wh = h - wy;
			
			super.drawClipped(g, ox, oy, w, wy, dx, dy);
			super.drawClipped(g, ox, 0, w, wh, dx, dy + wy);
			
		} else if ( !outsideY ) {
			int wx = this.pixelWidth - x;
			int ww = w - wx;
			
			super.drawClipped(g, ox, oy, wx, h, dx, dy);
			super.drawClipped(g, 0, oy, ww, h, dx + wx, dy);
			
		} else {
			int wx = this.pixelWidth - x;
			int wy = this.pixelHeight - y;
			int ww = w - wx;
			int wh = h - wy;
			
			super.drawClipped(g, ox, oy, wx, wy, dx, dy);
			super.drawClipped(g, 0, oy, ww, wy, dx + wx, dy);
			super.drawClipped(g, ox, 0, wx, wh, dx, dy + wy);
			super.drawClipped(g, 0, 0, ww, wh, dx + wx, dy + wy);
		}
	}
	
	public int getTileIndex(int column, int row) {
		if ( inBounds(column, row) ) {
			return this.grid[column][row];
		} else {
			return 0;
		}
	}
	
	public int getColumnOffset(int column) {
		return this.columnOffsets[column];
	}
	
	public int getRowOffset(int row) {
		return this.rowOffsets[row];
	}
	
	/**
	 * Linear scan over the offsets; returns -1 for x below 0 or at or past the map width.
	 */
	public int getColumnAt(int x) {
		for ( int i = 0; i < this.columnOffsets.length - 1; i++ ) {
			if ( x < this.columnOffsets[i] || x >= this.columnOffsets[i + 1] ) {
				continue;
			}
			
			return i;
		}
		
		return -1;
	}
	
	public int getRowAt(int y) {
		for ( int i = 0; i < this.rowOffsets.length - 1; i++ ) {
			if ( y < this.rowOffsets[i] || y >= this.rowOffsets[i + 1] ) {
				continue;
			}
			
			return i;
		}
		
		return -1;
	}
}

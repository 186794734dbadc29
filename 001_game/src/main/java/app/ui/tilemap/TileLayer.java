package app.ui.tilemap;

import app.ui.TileSheet;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of tiles seen through a viewport. Subclasses draw one cell in drawTile.
 */
public abstract class TileLayer
{
  protected int cellWidth;

  protected int cellHeight;

  protected int columnCount;

  protected int rowCount;

  protected int pixelWidth;

  protected int pixelHeight;

  // tile values by [column][row]
  protected short[][] grid;

  protected PositionTracker viewport = new PositionTracker();

  // the cells drawn for the tiles, when set through setTiles
  protected TileSheet sheet;

  public TileLayer()
  {
  }

  public TileLayer(int cellWidth, int cellHeight)
  {
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
  }

  public void setGridSize(int columns, int rows)
  {
    columnCount = columns;
    rowCount = rows;
  }

  public void setPixelSize(int width, int height)
  {
    pixelWidth = width;
    pixelHeight = height;
  }

  public int getColumns()
  {
    return columnCount;
  }

  public int getRows()
  {
    return rowCount;
  }

  public int getTileWidth()
  {
    return cellWidth;
  }

  public int getTileHeight()
  {
    return cellHeight;
  }

  // the width in pixels
  public int getPixelWidth()
  {
    return pixelWidth;
  }

  // the height in pixels
  public int getPixelHeight()
  {
    return pixelHeight;
  }

  public PositionTracker getTracker()
  {
    return viewport;
  }

  public void setViewport(PositionTracker viewport)
  {
    // From now on paintLayer reads the new tracker instead of the old one.
    this.viewport = viewport;
  }

  // tiles by [column][row]: the high byte is the cell of the sheet plus one (0 draws nothing),
  // bits 5-7 the transform, the low five bits the tile kind
  public void setTiles(TileSheet sheet, short[][] tiles)
  {
    this.sheet = sheet;
    grid = tiles;
    // The row count comes from column 0, so every column is taken to have that length. An empty
    // array throws here.
    setGridSize(tiles.length, tiles[0].length);
    // The size uses the cell size already set, so set the cell size before the tiles.
    setPixelSize(columnCount * cellWidth, rowCount * cellHeight);
  }

  // draws the part of the map under the viewport at the viewport's origin
  public void paintLayer(Graphics g)
  {
    drawClipped(g, viewport.getX(), viewport.getY(), viewport.getWidth(), viewport.getHeight(), viewport.getOriginX(), viewport.getOriginY());
  }

  public void reset()
  {
    // Only the viewport moves; the tiles stay.
    viewport.setPosition(0, 0);
  }

  // sets the cell size; the map keeps its cells and its size in pixels follows
  public void resize(int width, int height)
  {
    cellWidth = width;
    cellHeight = height;
    setPixelSize(columnCount * width, rowCount * height);
  }

  public boolean inBounds(int column, int row)
  {
    return column >= 0 && row >= 0 && column < columnCount && row < rowCount;
  }

  // outside the grid is open air (0), so an actor thrown in from above the map falls into it
  public int tileAt(int column, int row)
  {
    if (!inBounds(column, row))
      return 0;
    // Only the low five bits, the tile kind, are returned.
    return grid[column][row] & 31;
  }

  public int toTileX(int x)
  {
    return getColumnAt(x);
  }

  public int toTileY(int y)
  {
    return getRowAt(y);
  }

  public int toPixelX(int column)
  {
    return getColumnOffset(column);
  }

  public int toPixelY(int row)
  {
    return getRowOffset(row);
  }

  public int getColumnAt(int x)
  {
    // Division truncates toward zero, so x = -5 with 16-pixel cells gives column 0.
    return x / cellWidth;
  }

  public int getRowAt(int y)
  {
    return y / cellHeight;
  }

  public int getColumnOffset(int column)
  {
    return column * cellWidth;
  }

  public int getRowOffset(int row)
  {
    return row * cellHeight;
  }

  // draws the world area (x, y, w, h) with its top left corner at (dx, dy)
  protected void drawClipped(Graphics g, int x, int y, int w, int h, int dx, int dy)
  {
    // The last pixel inside the area is x + w - 1. With x = 0, w = 32 and 16-pixel cells, that
    // gives columns 0 to 1.
    int lastColumn = getColumnAt(x + w - 1);
    int lastRow = getRowAt(y + h - 1);
    for (int column = getColumnAt(x); column <= lastColumn; column++)
      for (int row = getRowAt(y); row <= lastRow; row++)
        if (inBounds(column, row))
          drawTile(g, column, row, dx + getColumnOffset(column) - x, dy + getRowOffset(row) - y);
  }

  protected void drawTile(Graphics g, int column, int row, int screenX, int screenY)
  {
    // A value of 0x0305 gives cell 2, transform 0 and kind 5. A high byte of 0 gives -1, so
    // nothing is drawn.
    int cell = (grid[column][row] >> 8 & 255) - 1;
    if (sheet != null && cell >= 0)
      sheet.drawCell(g, cell, grid[column][row] >> 5 & 7, screenX, screenY, 20);
  }
}

package app.ui.tilemap;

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
  public int getZoom()
  {
    return pixelWidth;
  }

  // the height in pixels
  public int getMaxZoom()
  {
    return pixelHeight;
  }

  public PositionTracker getTracker()
  {
    return viewport;
  }

  public void reset()
  {
    viewport.setPosition(0, 0);
  }

  public void resize(int width, int height)
  {
    viewport.setSize(width, height);
  }

  public boolean inBounds(int column, int row)
  {
    return column >= 0 && row >= 0 && column < columnCount && row < rowCount;
  }

  public int tileAt(int column, int row)
  {
    return grid[column][row];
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
    int lastColumn = getColumnAt(x + w - 1);
    int lastRow = getRowAt(y + h - 1);
    for (int column = getColumnAt(x); column <= lastColumn; column++)
      for (int row = getRowAt(y); row <= lastRow; row++)
        if (inBounds(column, row))
          drawTile(g, column, row, dx + getColumnOffset(column) - x, dy + getRowOffset(row) - y);
  }

  protected void drawTile(Graphics g, int column, int row, int screenX, int screenY)
  {
  }
}

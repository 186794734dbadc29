/*
 * Cuts one image into a grid of equal cells and draws cells by index in row-major order. The grid
 * comes either from a cell size or from a row and column count. Source positions are computed
 * lazily in getCellPosition, which rebuilds its table after setCellSize marks it dirty.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet {
  private Image image;
  private int[][] cellCoords;
  public int rows;
  public int cols;
  public int cellWidth;
  public int cellHeight;
  public int spacingY;
  public int spacingX;
  private int offsetX;
  private int offsetY;
  private boolean dirty = true;

  public static TileSheet fromCellSize(Image image, int cellW, int cellH) {
    TileSheet sheet = new TileSheet();
    sheet.image = image;
    sheet.initFromCellSize(cellW, cellH);
    return sheet;
  }

  public static TileSheet fromGridSize(Image image, int rows, int cols) {
    TileSheet sheet = new TileSheet();
    sheet.image = image;
    sheet.initFromGridSize(rows, cols);
    return sheet;
  }

  private TileSheet() {}

  private void initFromCellSize(int cellW, int cellH) {
    // Integer division drops partial cells: a 100-pixel-wide image with 16-pixel cells gives 6
    // columns.
    int cols = image.getWidth() / cellW;
    allocateCells(image.getHeight() / cellH, cols);
    setCellSize(cellW, cellH);
  }

  private void initFromGridSize(int rows, int cols) {
    int cellW = image.getWidth() / cols;
    int cellH = image.getHeight() / rows;
    allocateCells(rows, cols);
    setCellSize(cellW, cellH);
  }

  public void drawCell(Graphics graphics, int index, int transform, int x, int y, int anchor) {
    // Row-major: with 8 columns, index 19 is row 2, column 3.
    int[] coords = getCellPosition(index / cols, index % cols);
    RenderUtil.drawRegion(graphics, image, coords[0], coords[1], cellWidth, cellHeight, transform, x, y, anchor);
  }

  public void drawCells(Graphics graphics, int[] cells, int x, int y, int gap, int anchor) {
    int length = cells.length;
    int cellW = cellWidth;
    int cellH = cellHeight;
    // n cells have n - 1 gaps: three 16-pixel cells with gap 2 span 52, and HCENTER then moves x
    // left by 26.
    int totalW = (cellW + gap) * length - gap;
    int totalH = cellH;

    // These are Graphics anchor bits: LEFT 4 and TOP 16 leave the block in place, HCENTER 1 and
    // VCENTER 2 center it, and RIGHT 8 and BOTTOM 32 shift it by its full size.
    if ((anchor & 4) == 0) {
      if ((anchor & 1) != 0) {
        x -= totalW >> 1;
      } else if ((anchor & 8) != 0) {
        x -= totalW;
      }
    }
    if ((anchor & 16) == 0) {
      if ((anchor & 2) != 0) {
        y -= totalH >> 1;
      } else if ((anchor & 32) != 0) {
        y -= totalH;
      }
    }

    // cells are laid out from the last element to the first
    for (int k = length - 1; k >= 0; k--) {
      drawCell(graphics, cells[k], 0, x, y, 20);
      x += cellW + gap;
    }
  }

  private void allocateCells(int rows, int cols) {
    this.rows = rows;
    this.cols = cols;
    cellCoords = new int[rows * cols][2];
  }

  public void setCellSize(int cellW, int cellH) {
    this.cellWidth = cellW;
    this.cellHeight = cellH;
    dirty = true;
  }

  public int[] getCellPosition(int row, int col) {
    if (dirty) {
      // The spacing and offset fields are read only during this rebuild.
      int stepX = cellWidth + spacingX;
      int stepY = cellHeight + spacingY;
      int idx = 0;
      for (int r = 0; r < rows; r++) {
        for (int c = 0; c < cols; c++) {
          cellCoords[idx][0] = stepX * c + offsetX;
          cellCoords[idx][1] = stepY * r + offsetY;
          idx++;
        }
      }
      dirty = false;
    }
    int index = row * cols + col;
    // Returns the cached pair itself, so writing to it would change later draws of that cell.
    return cellCoords[index];
  }
}

/*
 * Holds one layer of tile ids indexed [x][y] and draws the part of it that falls inside a view
 * window. viewX and viewY pick the map pixel shown at screenX, screenY, and viewWidth and
 * viewHeight size the window. clampView keeps the window inside minX..maxX and minY..maxY.
 * setLayer must run before drawing, since it fixes cols, rows and the pixel size and resets the
 * bounds to the whole map.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
  public int cols;
  public int rows;
  public int pixelWidth;
  public int pixelHeight;
  public int minX;
  public int maxX;
  public int minY;
  public int maxY;
  protected int tileWidth;
  protected int tileHeight;
  protected TileSheet tileSheet;
  protected short[][] tiles;
  public int viewX;
  public int viewY;
  public int viewWidth;
  public int viewHeight;
  public int screenX;
  public int screenY;

  public TileMap(int tileWidth, int tileHeight) {
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
  }

  public void setBounds(int minX, int minY, int maxX, int maxY) {
    this.minX = minX;
    this.maxX = maxX;
    this.minY = minY;
    this.maxY = maxY;
  }

  public void resetBounds() {
    setBounds(0, 0, pixelWidth, pixelHeight);
  }

  public void clampView() {
    int viewWidth = this.viewWidth;
    if (viewX < minX) {
      viewX = minX;
    } else if (viewX + viewWidth > maxX) {
      viewX = maxX - viewWidth;
    }

    int viewHeight = this.viewHeight;
    if (viewY < minY) {
      viewY = minY;
    } else if (viewHeight <= maxY && viewY + viewHeight > maxY) {
      viewY = maxY - viewHeight;
    }
  }

  public int getTileWidth() {
    return tileWidth;
  }

  public int getTileHeight() {
    return tileHeight;
  }

  public static final int tileToPixelX(int tileX) {
    // Fixed 16-pixel grid: tile 3 starts at pixel 48.
    return tileX << 4;
  }

  public static final int tileToPixelY(int tileY) {
    return tileY << 4;
  }

  public static final int pixelToTileX(int pixelX) {
    // The arithmetic shift rounds down, so pixel 47 is tile 2 and pixel -1 is tile -1.
    return pixelX >> 4;
  }

  public static final int pixelToTileY(int pixelY) {
    return pixelY >> 4;
  }

  public void setLayer(TileSheet tileSheet, short[][] tiles) {
    this.tileSheet = tileSheet;
    this.tiles = tiles;
    // The first array index is treated as x and the second as y, so cols spans the horizontal axis
    // and rows the vertical one.
    cols = this.tiles.length;
    rows = this.tiles[0].length;
    pixelWidth = cols * tileWidth;
    pixelHeight = rows * tileHeight;
    resetBounds();
  }

  public void clear() {
    tileSheet = null;
    tiles = null;
  }

  protected void drawTile(Graphics graphics, int tx, int ty, int x, int y) {
    if (!isInBounds(tx, ty)) {
      return;
    }
    // high byte holds the tile id plus one (0 means empty), bits 5-7 the transform
    short s = tiles[tx][ty];
    // The short sign-extends first, so the high byte is masked to keep ids above 127.
    int tileId = s >>> 8 & 255;
    if (tileId == 0) {
      return;
    }
    tileId--;
    // Example: 0x0560 gives id 5 - 1 = 4 and transform 3; anchor 20 places the tile by its
    // top-left corner.
    tileSheet.drawCell(graphics, tileId, s >>> 5 & 7, x, y, 20);
  }

  private boolean isInBounds(int tx, int ty) {
    return tx >= 0 && ty >= 0 && tx < cols && ty < rows;
  }

  public static short[][][] parseTileData(byte[] data) {
    short[][][] result = null;
    try {
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
      stream.readUTF();
      int width = stream.readInt();
      int height = stream.readInt();
      int count = stream.readInt();
      // Layers are read column by column into the [x][y] order drawTile indexes.
      result = new short[count][width][height];
      for (int layer = 0; layer < count; layer++) {
        for (int x = 0; x < width; x++) {
          for (int y = 0; y < height; y++) {
            result[layer][x][y] = stream.readShort();
          }
        }
      }
      stream.close();
      stream = null;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return result;
  }

  public void drawLayer(Graphics graphics) {
    int startTx = pixelToTileX(viewX);
    int startTy = pixelToTileY(viewY);
    // The -1 keeps a view that ends exactly on a tile edge from taking in the next tile: viewX 0
    // with width 176 covers tiles 0 to 10.
    int endTx = pixelToTileX(viewX + viewWidth - 1);
    int endTy = pixelToTileY(viewY + viewHeight - 1);

    if (startTx < 0) {
      startTx = 0;
    }
    if (startTy < 0) {
      startTy = 0;
    }
    if (endTx > cols - 1) {
      endTx = cols - 1;
    }
    if (endTy > rows - 1) {
      endTy = rows - 1;
    }

    // The same map-to-screen shift as toScreenX and toScreenY.
    int offY = -viewY + screenY;
    int offX = -viewX + screenX;
    for (int ty = startTy; ty <= endTy; ty++) {
      int y = tileToPixelY(ty) + offY;
      for (int tx = startTx; tx <= endTx; tx++) {
        drawTile(graphics, tx, ty, tileToPixelX(tx) + offX, y);
      }
    }
  }

  public Rect getViewRect() {
    return new Rect(viewX, viewY, viewWidth, viewHeight);
  }

  public void setScreenRect(int screenX, int screenY, int viewWidth, int viewHeight) {
    this.screenX = screenX;
    this.screenY = screenY;
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;
  }

  public Rect getScreenRect() {
    return new Rect(screenX, screenY, viewWidth, viewHeight);
  }

  public int toScreenX(int x) {
    return x - viewX + screenX;
  }

  public int toScreenY(int y) {
    return y - viewY + screenY;
  }
}

/*
 * Builds a two-cell tile layer from bytes written here, and a sheet where only tile 129 is red. It
 * then draws the layer and reads back one pixel, checking both the layer's pixel size and that a
 * tile byte over 127 is read unsigned.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** A level's tile layer, as both games read and draw it. */
public class TileMapTest {
  @Test
  public void aLayerKeepsItsWidthAndDrawsTileIdsPast127() throws Exception {
    Player.start("game.MainMidlet");
    // a map 2 tiles wide and 1 high; its first cell shows tile 129 (stored plus one, 130)
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeUTF("map");
    out.writeInt(2);
    out.writeInt(1);
    out.writeInt(1);
    // The first byte written is 130, which would be negative as a signed byte.
    out.writeShort(130 << 8);
    out.writeShort(0);
    Image tiles = Image.createImage(16 * 130, 16);
    Graphics g = tiles.getGraphics();
    g.setColor(0xFF0000);
    // Only the column at x = 16*129, which is tile 129, is painted red.
    g.fillRect(16 * 129, 0, 16, 16);
    TileMap map = new TileMap(16, 16);
    map.setLayer(TileSheet.fromCellSize(tiles, 16, 16), TileMap.parseTileData(bytes.toByteArray())[0]);
    assertEquals(32, map.pixelWidth);
    assertEquals(16, map.pixelHeight);
    map.setScreenRect(0, 0, 32, 16);
    Image screen = Image.createImage(32, 16);
    map.drawLayer(screen.getGraphics());
    int[] pixel = new int[1];
    // Point (8,8) is the middle of the first 16x16 cell.
    screen.getRGB(pixel, 0, 1, 8, 8, 1, 1);
    assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
  }
}

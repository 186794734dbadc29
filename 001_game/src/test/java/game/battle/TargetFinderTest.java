package game.battle;

import static org.junit.Assert.assertEquals;

import game.PathLayer;

import org.junit.Test;

/** The motion box the battle actors move and land with. */
public class TargetFinderTest {
  // 5 columns x 20 rows of 16 px; rows 16..19 are floor (kind 1), the rest open air
  private static PathLayer stage() {
    // Tiles are indexed [column][row].
    final short[][] tiles = new short[5][20];
    for (int x = 0; x < 5; x++) {
      for (int y = 16; y < 20; y++) {
        tiles[x][y] = 1;
      }
    }
    return new PathLayer(16, 16) {
      {
        grid = tiles;
        setGridSize(5, 20);
      }
    };
  }

  private static TargetFinder box(int x, int y) {
    TargetFinder box = new TargetFinder();
    // The box spans 8 px either side of x and ends one pixel above y: at y 251 its foot edge is
    // 251 - 48 + 47 = 250.
    box.setRect(-8, -48, 16, 47);
    box.setOffset(x, y);
    return box;
  }

  @Test
  public void facingLeftMirrorsTheBoxAboutTheActor() {
    TargetFinder box = new TargetFinder();
    box.setRect(-10, -48, 30, 47);
    box.setOffset(100, 257);
    // 100 - 10 = 90; mirrored, the box runs from -20 to +10 about the actor, so x is 80 and the
    // width stays 30.
    assertEquals(90, box.getEffectiveRect().x);
    box.setTransform(2);
    assertEquals(80, box.getEffectiveRect().x);
    assertEquals(30, box.getEffectiveRect().width);
  }

  @Test
  public void aFallStopsOnTheFloorAndAFootSunkInItStepsBackUp() {
    PathLayer stage = stage();
    // The same mask is used for every scan of this stage.
    int mask = 70 | 0x20;
    // foot edge at 250: a fall of 12 stops on the floor's top (256)
    assertEquals(6, box(40, 251).searchBottom(12, stage, mask));
    // foot edge one pixel into the floor (after the one-pixel nudge down): back up onto it
    assertEquals(-1, box(40, 258).searchBottom(2, stage, mask));
    // thrown in from above the map: open air all the way
    assertEquals(12, box(40, -50).searchBottom(12, stage, mask));
  }

  @Test
  public void withCellsWiderThanTallAFallAndAJumpScanTheBoxsOwnColumnsAndRows() {
    // 10 columns of 16 px x 40 rows of 8 px: floor rows 32..39, a wall at column 5 two columns
    // right of the box, one ceiling tile over it at column 2, row 23 (184..192)
    final short[][] tiles = new short[10][40];
    for (int x = 0; x < 10; x++) {
      for (int y = 20; y < 40; y++) {
        tiles[x][y] = (short) (y >= 32 || x == 5 ? 1 : 0);
      }
    }
    tiles[2][23] = 1;
    PathLayer stage = new PathLayer(16, 8) {
      {
        grid = tiles;
        setGridSize(10, 40);
      }
    };
    int mask = 70 | 0x20;
    // Row 32 of 8-px rows starts at 256, so the fall still stops after 6.
    assertEquals(6, box(40, 251).searchBottom(12, stage, mask));
    // The box top is 251 - 48 = 203 and the ceiling tile ends at 192, so the jump of 16 is cut to
    // 11.
    assertEquals(-11, box(40, 251).searchTop(-16, stage, mask));
  }
}

/*
 * Checks PathLayer's path search on a small hand-built grid: a route from one side of a wall to
 * the other goes through its single gap in unit steps, and a goal on a wall tile gives no route.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.actor.PathNode;

import java.util.Vector;

import org.junit.Test;

public class PathLayerTest {
    // 5 columns x 3 rows; kind 1 is a wall, 0 is floor. Column 2 is walled except in row 2.
    private static PathLayer map() {
        // The grid is indexed [column][row], so tiles[2][0] and tiles[2][1] wall off column 2 in
        // rows 0 and 1.
        final short[][] tiles = new short[5][3];
        tiles[2][0] = 1;
        tiles[2][1] = 1;
        return new PathLayer(16, 16) {
            {
                // The instance initializer of the anonymous subclass fills grid and sets its size
                // before any search runs.
                grid = tiles;
                setGridSize(5, 3);
            }
        };
    }

    @Test
    public void pathGoesAroundTheWallInOrthogonalSteps() {
        // The returned path runs from the goal back to the start, so firstElement is (4,0) and
        // lastElement is (0,0).
        Vector path = map().findPath(0, 0, 4, 0, false, false);
        PathNode goal = (PathNode) path.firstElement();
        PathNode start = (PathNode) path.lastElement();
        assertEquals(4, goal.x);
        assertEquals(0, goal.y);
        assertEquals(0, start.x);
        assertEquals(0, start.y);
        boolean throughGap = false;
        for (int i = 1; i < path.size(); i++) {
            PathNode a = (PathNode) path.elementAt(i - 1);
            PathNode b = (PathNode) path.elementAt(i);
            // Each pair of neighbours differs by exactly one tile on one axis, so no step is
            // diagonal.
            assertEquals(1, Math.abs(a.x - b.x) + Math.abs(a.y - b.y));
            // (2,2) is the only floor tile in column 2, so any route from x 0 to x 4 has to pass
            // it.
            throughGap |= b.x == 2 && b.y == 2;
        }
        assertTrue(throughGap);
    }

    @Test
    public void walledGoalGivesNoPath() {
        // The goal (2,0) is a wall tile, so the result is an empty Vector rather than null.
        assertEquals(0, map().findPath(0, 0, 2, 0, false, false).size());
    }
}

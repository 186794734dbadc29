/*
 * Paints a tile layer in three horizontal bands and runs A* path searches over its tile grid. When
 * a TileBuffer listener is set, paintLayer draws the rows above and below the setRows range itself
 * and hands the rows inside that range to the listener under a clip. setRows must be called first,
 * because paintLayer reads the minY and maxY it sets. Walkability comes from directionMask, which
 * maps tile kinds to single-bit flags; isPassable tests three of those flags, and findPath calls
 * it for the goal and for every neighbour it expands.
 */
package game;

import game.actor.PathNode;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import a.a.c.b.GraphicsUtil;
import app.ui.Rect;
import app.ui.tilemap.TileBuffer;
import app.ui.tilemap.TileLayer;

public class PathLayer extends TileLayer {
    /**
     * While non-null, paintLayer splits the view into bands and draws the middle band through this
     * buffer; reset sets it back to null.
     */
    private TileBuffer listener;

    // vertical range
    private int minY;
    private int maxY;

    // visible layers
    public boolean showTop;
    public boolean showMiddle;
    public boolean showBottom;

    public PathLayer(int tileW, int tileH) {
        super(tileW, tileH);
        showAll();
    }

    public void setListener(TileBuffer l) {
        listener = l;
    }

    public void setRows(int top, int bottom) {
        // Row numbers become pixel bounds, with maxY the exclusive edge below the bottom row: rows
        // 2 to 4 with cellHeight 16 give minY 32 and maxY 80.
        minY = top * cellHeight;
        maxY = (bottom + 1) * cellHeight;
    }

    private void showAll() {
        showTop = true;
        showMiddle = true;
        showBottom = true;
    }

    public void notifyListener() {
        if (listener != null) {
            listener.invalidate();
        }
    }

    public void paintLayer(Graphics g) {
        int boundX = viewport.getX();
        int boundY = viewport.getY();
        int boundW = viewport.getWidth();
        int boundH = viewport.getHeight();
        int clipX = viewport.getOriginX();
        int clipY = viewport.getOriginY();

        if (listener != null) {
            // topH is the number of view pixels above minY; it is zero or negative when the view
            // starts at or below minY, and then the top band is skipped. Example: boundY 20, minY
            // 32 gives topH 12.
            int topH = minY - boundY;
            int centerY = Math.max(boundY, minY);
            // bottomY works out to maxY, and bottomH is whatever height remains below maxY: boundY
            // 20, boundH 100 and maxY 80 give bottomY 80 and bottomH 40.
            int bottomY = boundY + (maxY - boundY);
            int bottomH = boundH - (maxY - boundY);

            int off = topH;

            // top region
            if (showTop && topH > 0) {
                drawClipped(g, boundX, boundY, boundW, topH, clipX, clipY);
            }

            // center region (delegated to listener)
            int centerH = maxY - minY;
            // The middle band is clipped on screen from topH pixels below the origin, for maxY -
            // minY pixels, so the listener cannot draw over the top or bottom band.
            int centerClipY = clipY + off;

            if (showMiddle) {
                // clipRect can only narrow the current clip, so the narrowing is bracketed by
                // pushClip and popClip before the bottom band is drawn.
                GraphicsUtil.pushClip(g);
                g.clipRect(clipX, centerClipY, boundW, centerH);
                listener.draw(g, this, boundX, centerY);
                GraphicsUtil.popClip(g);
            }

            // bottom region
            if (showBottom && bottomH > 0) {
                // The bottom band's screen y is the origin plus the distance from the view's top
                // edge down to maxY.
                drawClipped(g, boundX, bottomY, boundW, bottomH, clipX, clipY + (maxY - boundY));
            }

        } else {
            // Without a listener the whole viewport is drawn in one call, and the three show flags
            // have no effect.
            drawClipped(g, boundX, boundY, boundW, boundH, clipX, clipY);
        }
    }

    public void reset() {
        super.reset();
        listener = null;
    }

    // the X alignment of the camera only runs when the map is wider than the view
    public boolean isWiderThanView() {
        return pixelWidth > viewport.getWidth();
    }

    public int getLeft() {
        return 0;
    }

    public int getRight() {
        return pixelWidth;
    }

    public int getTop() {
        return 0;
    }

    public int getBottom() {
        return pixelHeight;
    }

    // the whole map in pixels
    public Rect getArea() {
        return new Rect(0, 0, pixelWidth, pixelHeight);
    }

    // the buffered rows are drawn again from the tiles
    public void refresh() {
        notifyListener();
    }

    // the column under pixel x, kept inside the map
    public int clampX(int px) {
        // toTileX's result is limited to 0..columnCount-1, so pixels outside the map give the edge
        // column: with 20 columns, any x past the right edge gives 19.
        return Math.max(0, Math.min(columnCount - 1, toTileX(px)));
    }

    public int clampY(int py) {
        return Math.max(0, Math.min(rowCount - 1, toTileY(py)));
    }

    public boolean isPassable(int tx, int ty) {
        // tile kinds 0, 3 and 4 can be walked on
        int mask = 25;
        return directionMask(tx, ty, mask) != 0;
    }

    // returns the flag of the requested tile kind found at (tx, ty), or 0
    public int directionMask(int tx, int ty, int checks) {
        // A tile has a single kind, so at most one test matches and the result is either 0 or a
        // single flag, never a combination. Example: kind 3 checked with 25 returns 8.
        int t = tileAt(tx, ty);

        if ((checks & 1) != 0 && t == 0) {
            return 1;
        }
        if ((checks & 4) != 0 && t == 2) {
            return 4;
        }
        if ((checks & 2) != 0 && t == 1) {
            return 2;
        }
        if ((checks & 0x20) != 0 && t == 5) {
            return 32;
        }
        if ((checks & 0x10) != 0 && t == 4) {
            return 16;
        }
        if ((checks & 8) != 0 && t == 3) {
            return 8;
        }
        if ((checks & 0x40) != 0 && t == 7) {
            return 64;
        }
        if ((checks & 0x80) != 0 && t == 6) {
            return 128;
        }
        return 0;
    }

    /**
     * A* search over the tile grid. Returns the nodes from the goal back to
     * the start, or an empty vector when no path exists.
     */
    public Vector findPath(int fromX, int fromY, int toX, int toY, boolean diagonal, boolean useTiles) {
        Vector openList = new Vector();
        Vector closedList = new Vector();
        Vector resultPath = new Vector();

        // With useTiles the four inputs are pixel coordinates and are turned into tile
        // coordinates; otherwise they are used as tile coordinates directly.
        if (useTiles) {
            fromX = toTileX(fromX);
            fromY = toTileY(fromY);
            toX = toTileX(toX);
            toY = toTileY(toY);
        }

        // Out-of-bounds ends, an impassable goal and a start equal to the goal all return the same
        // empty vector as "no path". The start tile's own passability is never tested.
        if (!inBounds(fromX, fromY) || !inBounds(toX, toY)) {
            return resultPath;
        }

        if (!isPassable(toX, toY)) {
            return resultPath;
        }

        if (fromX == toX && fromY == toY) {
            return resultPath;
        }

        PathNode startNode = new PathNode(fromX, fromY);
        startNode.setGrid(grid);
        startNode.parent = null;
        startNode.computeCost();
        startNode.setGoal(toX, toY);
        startNode.computeScore();
        openList.addElement(startNode);

        PathNode destNode = new PathNode(toX, toY);
        destNode.setGrid(grid);
        // destKey is the grid key used at the end of each pass to see whether the goal has entered
        // the open list; nodes are matched by key, not by identity.
        int destKey = destNode.key;

        boolean found = false;
        boolean finished = false;
        PathNode curr;

        // Each pass moves the lowest-score open node into the closed list and looks at the
        // up-to-eight cells around it.
        while ((openList.size() > 0) && (!finished)) {
            curr = findLowestNode(openList);
            openList.removeElement(curr);
            closedList.addElement(curr);

            for (int y = curr.y - 1; y <= curr.y + 1; y++) {
                for (int x = curr.x - 1; x <= curr.x + 1; x++) {
                    // Without diagonal, only cells sharing curr's row or column pass: in the outer
                    // columns only y == curr.y is admitted, and in the middle column any y is. The
                    // centre cell also passes here, but it is already in the closed list.
                    if (diagonal || (x == curr.x - 1 ? (y != curr.y - 1 && y != curr.y + 1) : (x != curr.x + 1 || (y != curr.y - 1 && y != curr.y + 1)))) {
                        if (inBounds(x, y) && isPassable(x, y)) {
                            PathNode adjNode = new PathNode(x, y);
                            adjNode.setGrid(grid);

                            if (findNode(closedList, adjNode.key) == null) {
                                boolean allowDiagonal = true;

                                // A diagonal step is allowed only when both orthogonal cells it
                                // cuts past are passable; straight steps leave allowDiagonal true.
                                if (x == curr.x - 1) {
                                    if (y == curr.y - 1) {
                                        allowDiagonal = isPassable(curr.x - 1, curr.y) && isPassable(curr.x, curr.y - 1);
                                    } else if (y == curr.y + 1) {
                                        allowDiagonal = isPassable(curr.x - 1, curr.y) && isPassable(curr.x, curr.y + 1);
                                    }
                                } else if (x == curr.x + 1) {
                                    if (y == curr.y - 1) {
                                        allowDiagonal = isPassable(curr.x + 1, curr.y) && isPassable(curr.x, curr.y - 1);
                                    } else if (y == curr.y + 1) {
                                        allowDiagonal = isPassable(curr.x + 1, curr.y) && isPassable(curr.x, curr.y + 1);
                                    }
                                }

                                if (allowDiagonal) {
                                    if (findOpenNode(openList, adjNode.key) == null) {
                                        openList.addElement(adjNode);
                                        // parent is set before computeCost and setGoal before
                                        // computeScore, the same order used for the start node.
                                        adjNode.parent = curr;
                                        adjNode.computeCost();
                                        adjNode.setGoal(toX, toY);
                                        adjNode.computeScore();
                                    } else {
                                        // temp, the route through curr, is compared against the
                                        // node already open, which takes curr as parent if cheaper.
                                        adjNode = findOpenNode(openList, adjNode.key);
                                        PathNode temp = new PathNode(x, y);
                                        temp.parent = curr;
                                        temp.computeCost();

                                        // Only the cost of the route through curr is compared; if
                                        // it is lower, the open node is re-parented and its cost
                                        // and score recomputed.
                                        if (temp.cost < adjNode.cost) {
                                            adjNode.parent = curr;
                                            adjNode.computeCost();
                                            adjNode.computeScore();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The search stops as soon as the goal appears in the open list rather than when it is
            // taken out of it.
            PathNode destItem = findOpenNode(openList, destKey);
            if (destItem != null) {
                destNode = destItem;
                finished = true;
                found = true;
            }
        }

        if (found) {
            PathNode p = destNode;

            // Following parent links from the goal gives element 0 the goal and the last element
            // the start node, which has a null parent.
            do {
                resultPath.addElement(p);
                p = p.parent;
            } while (p != null);
        }

        return resultPath;
    }

    /**
     * Linear scan by key; returns null when no node in the list has that key.
     */
    private PathNode findOpenNode(Vector list, int key) {
        PathNode node = null;
        int iter = 0;
        int stop = list.size();

        while ((iter < stop)) {
            node = (PathNode) list.elementAt(iter);

            if (node.key == key) {
                return node;
            }

            iter++;
        }

        return null;
    }

    private PathNode findNode(Vector list, int key) {
        PathNode node = null;
        int iter = 0;
        int stop = list.size();

        while ((iter < stop)) {
            node = (PathNode) list.elementAt(iter);

            if (node.key == key) {
                return node;
            }

            iter++;
        }

        return null;   
    }

    private PathNode findLowestNode(Vector list) {
        // The caller's loop guarantees a non-empty list here; because the comparison is strict,
        // ties keep the earliest node.
        PathNode node = (PathNode) list.elementAt(0);
        int stop = list.size();

        for (int iter = 1; iter < stop; iter++) {
            PathNode curr = (PathNode) list.elementAt(iter);

            if (curr.score < node.score) {
                node = curr;
            }
        }

        return node;
    }
}

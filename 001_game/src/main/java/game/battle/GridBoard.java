/*
 * Builds and paints a framed board of tiles from one shared sprite sheet, where frames 0–3 are
 * corners, 4–7 are edge pieces and frame 9 or 10 is the cell. It has two factories: create sizes
 * the board from a rows-by-columns cell grid, and createSized takes a fixed outer size and draws
 * no cells. Three rectangles are nested: cursor is the outer box including corner overhang, bounds
 * is the frame area relative to it, and innerBounds is bounds minus padding. The layout helpers
 * fill the margin, line and offset tables that the paint methods read, and moveCursor shifts
 * everything drawn.
 */
package game.battle;

import a.a.c.b.GraphicsUtil;
import a.a.c.b.ScreenConfig;
import app.ui.Rect;
import app.ui.AnimatedSprite;
import game.hud.TextPanel;

import javax.microedition.lcdui.Graphics;

public class GridBoard {
    public AnimatedSprite tileSet;

    /**
     * Only cursor holds a screen position; bounds and innerBounds are offsets from cursor's
     * origin, which is why every getter and paint method adds cursor.x and cursor.y.
     */
    private Rect cursor;
    private Rect bounds;
    private Rect innerBounds;

    private int rows;
    private int columns;
    private int tileIndex;
    private int cellWidth;
    private int cellHeight;
    private int rowGap;
    private int colGap;
    private int top;
    private int bottom;
    private int left;
    private int right;
    /**
     * How far the corner frames stick out past the frame area on each side; computeMargins sets
     * these and both layout paths need them.
     */
    private int minLeft;
    private int maxRight;
    private int minTop;
    private int maxBottom;
    /**
     * columnOffsets holds the y step of each row and rowOffsets the x step of each column, despite
     * their names; paintCells and the getters rely on that indexing.
     */
    private int[] columnOffsets;
    private int[] rowOffsets;
    /**
     * rowLines are y steps for the left and right edge pieces, and columnLines are x steps for the
     * top and bottom pieces.
     */
    private int[] rowLines;
    private int[] columnLines;

    private GridBoard() {
    }

    public static GridBoard create(AnimatedSprite tileSet, int rows, int columns,
            int rowGap, int colGap, int top, int bottom, int left, int right,
            boolean flag) {
        GridBoard board = new GridBoard();
        board.rows = rows;
        board.columns = columns;
        board.tileSet = tileSet;
        board.top = top;
        board.bottom = bottom;
        board.left = left;
        board.right = right;
        board.rowGap = rowGap;
        board.colGap = colGap;
        // The cell frame is 10 when flag is set and 9 otherwise; layoutBoard takes the cell size
        // from that frame.
        board.tileIndex = flag ? 10 : 9;
        board.layoutBoard();
        return board;
    }

    /**
     * A board made this way keeps rows and columns at zero, so paintCells draws nothing and the
     * offset arrays stay null. The width and height given here are the outer cursor size.
     */
    public static GridBoard createSized(AnimatedSprite tileSet, int width, int height,
            int top, int bottom, int left, int right) {
    	GridBoard board = new GridBoard();
        board.tileSet = tileSet;
        board.top = top;
        board.bottom = bottom;
        board.left = left;
        board.right = right;
        board.cursor = new Rect(0, 0, width, height);
        board.computeInnerBounds();
        return board;
    }

    public Rect getBoundsRect() {
        return new Rect(cursor.x + bounds.x, cursor.y + bounds.y,
                bounds.width, bounds.height);
    }

    public Rect getInnerRect() {
        return new Rect(cursor.x + innerBounds.x, cursor.y + innerBounds.y,
                innerBounds.width, innerBounds.height);
    }

    public Rect getCursorRect() {
        return new Rect(cursor);
    }

    public int getCursorWidth() {
        return cursor.width;
    }

    public int getCursorHeight() {
        return cursor.height;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    /**
     * Works inward from a fixed outer size: bounds is the cursor minus the corner margins, and
     * innerBounds is bounds minus the padding.
     */
    private void computeInnerBounds() {
        computeMargins();
        bounds = new Rect();
        bounds.x = minLeft;
        bounds.y = minTop;
        bounds.width = cursor.width - minLeft - maxRight;
        bounds.height = cursor.height - minTop - maxBottom;
        innerBounds = new Rect();
        innerBounds.x = minLeft + left;
        innerBounds.y = minTop + top;
        innerBounds.width = bounds.width - left - right;
        innerBounds.height = bounds.height - top - bottom;
        computeLines();
    }

    /**
     * Works outward from the cells. For example, 3 columns of 20-wide cells with colGap 2 and left
     * and right padding of 4 give a width of 4 + 4 + 60 + 2 × 2 = 72. computeCursorBounds then
     * adds the corner margins on top of that.
     */
    private void layoutBoard() {
        Rect tile = tileSet.data.getFrameBox(tileIndex);
        cellWidth = tile.width;
        cellHeight = tile.height;
        int width = left + right + cellWidth * columns + colGap * (columns - 1);
        int height = top + bottom + cellHeight * rows + rowGap * (rows - 1);
        bounds = new Rect(0, 0, width, height);
        computeCursorBounds();
        computeLines();
        computeOffsets();
    }

    private void computeCursorBounds() {
        computeMargins();
        cursor = new Rect();
        cursor.width = bounds.width + minLeft + maxRight;
        cursor.height = bounds.height + minTop + maxBottom;
        cursor.x = 0;
        cursor.y = 0;
        bounds.x = minLeft;
        bounds.y = minTop;
        innerBounds = new Rect();
        innerBounds.x = minLeft + left;
        innerBounds.y = minTop + top;
        innerBounds.width = bounds.width - left - right;
        innerBounds.height = bounds.height - top - bottom;
    }

    /**
     * Each corner box is relative to the point where the corner is drawn, so a left corner box at
     * x = -4 makes minLeft 4. The right margin is the farthest right edge of frames 1 and 2, and
     * the bottom margin is the farthest bottom edge of frames 2 and 3.
     */
    private void computeMargins() {
        Rect r0 = tileSet.data.getFrameBox(0);
        int t0x = r0.x;
        int t0y = r0.y;
        Rect r1 = tileSet.data.getFrameBox(1);
        int t1r = r1.x + r1.width;
        int t1y = r1.y;
        Rect r2 = tileSet.data.getFrameBox(2);
        int t2r = r2.x + r2.width;
        int t2b = r2.y + r2.height;
        Rect r3 = tileSet.data.getFrameBox(3);
        int t3x = r3.x;
        int t3b = r3.y + r3.height;

        minLeft = -Math.min(t0x, t3x);
        maxRight = Math.max(t1r, t2r);
        minTop = -Math.min(t0y, t1y);
        maxBottom = Math.max(t3b, t2b);
    }

    /**
     * The edge pieces are repeated at steps of one piece size, with one extra so the span is
     * covered. For example, a height of 50 with 16-high pieces gives steps 0, 16, 32 and 48; the
     * last piece runs past the bottom and is cut off by the clip in paintGrid.
     */
    private void computeLines() {
        Rect r = tileSet.data.getFrameBox(7);
        int horizH = r.height;
        int rn = bounds.height / horizH + 1;
        rowLines = new int[rn];
        for (int i = 0; i < rn; ++i) rowLines[i] = horizH * i;

        r = tileSet.data.getFrameBox(6);
        int vertH = r.width;
        int cn = bounds.width / vertH + 1;
        columnLines = new int[cn];
        for (int i = 0; i < cn; ++i) columnLines[i] = vertH * i;
    }

    /**
     * The step is cell size plus gap, so 20-wide cells with colGap 2 start at x offsets 0, 22 and
     * 44.
     */
    private void computeOffsets() {
        columnOffsets = new int[rows];
        for (int i = 0; i < rows; ++i) {
            columnOffsets[i] = (rowGap + cellHeight) * i;
        }
        rowOffsets = new int[columns];
        for (int i = 0; i < columns; ++i) {
            rowOffsets[i] = (colGap + cellWidth) * i;
        }
    }

    public int[] getRowOffsets() {
        return rowOffsets;
    }

    public int[] getColumnOffsets() {
        return columnOffsets;
    }

    /**
     * The sprite's own position is moved along with the cursor origin, so both stay in step.
     */
    public void moveCursor(int x, int y) {
        tileSet.setPosition(x, y);
        cursor.x = x;
        cursor.y = y;
    }

    public int getCursorX() {
        return cursor.x;
    }

    public int getCursorY() {
        return cursor.y;
    }

    /**
     * The fill and the frame are drawn first so the cells, inside the frame, paint over the fill.
     */
    public void paintWithCursor(Graphics g, boolean show, int color) {
        paintCursor(g, show, color);
        paintCells(g);
    }

    /**
     * Fills the bounds area through TextPanel, shifted by dx and dy, then draws the frame on top
     * of it.
     */
    public void paintTiles(Graphics g, int dx, int dy) {
        Rect r = getBoundsRect();
        TextPanel.drawArea(g, r, dx, dy, true);
        paintGrid(g);
    }

    public void paintCursor(Graphics g, boolean show, int color) {
        if (show) {
            fillBounds(g, color);
        }
        paintGrid(g);
    }

    private void fillBounds(Graphics g, int color) {
        int x = cursor.x + bounds.x;
        int y = cursor.y + bounds.y;
        int width = bounds.width;
        int height = bounds.height;
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    private void paintGrid(Graphics g) {
        int x = cursor.x + bounds.x;
        int y = cursor.y + bounds.y;
        GraphicsUtil.pushClip(g);
        // The first clip is a full-width strip exactly bounds.height tall, so the stacked side
        // pieces cannot spill above or below the frame. The second clip limits the top and bottom
        // pieces to the frame width in the same way.
        g.setClip(0, y, ScreenConfig.screenWidth, bounds.height);
        int i;
        for (i = 0; i < rowLines.length; ++i) {
            tileSet.drawFrame(g, 7, 0, x, y + rowLines[i]);
            tileSet.drawFrame(g, 5, 0, x + bounds.width, y + rowLines[i]);
        }
        g.setClip(x, 0, bounds.width, ScreenConfig.screenHeight);
        for (i = 0; i < columnLines.length; ++i) {
            tileSet.drawFrame(g, 4, 0, x + columnLines[i], y);
            tileSet.drawFrame(g, 6, 0, x + columnLines[i], y + bounds.height);
        }
        GraphicsUtil.popClip(g);
        // The corners are drawn after the clip is popped, so they are not clipped and cover the
        // ends of the edge runs.
        tileSet.drawFrame(g, 0, 0, x, y);
        tileSet.drawFrame(g, 1, 0, x + bounds.width, y);
        tileSet.drawFrame(g, 2, 0, x + bounds.width, y + bounds.height);
        tileSet.drawFrame(g, 3, 0, x, y + bounds.height);
    }

    /**
     * Every cell uses the same frame and is placed at the inner origin plus its row and column
     * steps.
     */
    private void paintCells(Graphics g) {
        int startX = cursor.x + innerBounds.x;
        int startY = cursor.y + innerBounds.y;
        for (int row = 0; row < rows; ++row) {
            int y = columnOffsets[row] + startY;
            for (int col = 0; col < columns; ++col) {
                int x = rowOffsets[col] + startX;
                tileSet.drawFrame(g, tileIndex, 0, x, y);
            }
        }
    }
}

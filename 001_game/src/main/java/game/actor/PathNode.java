package game.actor;

/**
 * One tile of an A* search: tile position, the parent it was reached from, the cost from the
 * start and the score (cost plus the estimate to the goal).
 */
public class PathNode {
    public int x;
    public int y;
    // unique per tile once the grid is known
    public int key;
    public PathNode parent;
    public int cost;
    public int score;
    private int goalX;
    private int goalY;

    public PathNode(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // the grid is indexed [column][row]
    public void setGrid(short[][] grid) {
        // With 10 columns, tile (3, 2) has key 2 * 10 + 3 = 23.
        key = y * grid.length + x;
    }

    public void computeCost() {
        // Set the parent first. Each step costs one.
        cost = parent == null ? 0 : parent.cost + 1;
    }

    public void setGoal(int gx, int gy) {
        goalX = gx;
        goalY = gy;
    }

    public void computeScore() {
        // The estimate is the Manhattan distance. Call setGoal and computeCost first.
        score = cost + Math.abs(x - goalX) + Math.abs(y - goalY);
    }
}

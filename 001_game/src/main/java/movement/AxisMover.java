/*
 * Moves a point from a start to a target along a StepPath in fixed-point units. moveTo sets the
 * path and picks one of four directions from the longer axis; advance then steps the path once per
 * call and refreshes the integer position. Arrival is judged only along that axis, and the
 * position then snaps to the target.
 */
package movement;

import engine.core.motion.StepPath;
import app.evtanex.FixedPoint;
import app.evtanex.TileMath;

public class AxisMover {
    private int targetX;
    private int targetY;
    private int startX;
    private int startY;
    private StepPath path;
    private boolean arrived;
    private int currentX;
    private int currentY;
    private byte direction;

    public AxisMover() {
        path = new StepPath();
    }

    // -------------------------------------------------------------------------
    // path input
    // -------------------------------------------------------------------------

    public void setSpeed(int speed, int acceleration) {
        // The first argument is the path's speed and the second its acceleration.
        path.setAcceleration(FixedPoint.toFixed(acceleration));
        path.setSpeed(FixedPoint.toFixed(speed));
    }

    public void jumpTo(int sX, int sY) {
        // Only the path start is changed; arrived, the target and direction keep their previous
        // values.
        path.setStart(FixedPoint.toFixed(sX), FixedPoint.toFixed(sY));
        refreshPosition();
    }

    public void moveTo(int fromX, int fromY, int toX, int toY) {
        // A zero-length move is marked arrived at once, so the path, start and direction are left
        // untouched.
        if (fromX == toX && fromY == toY) {
            arrived = true;
            return;
        }

        startX = fromX;
        startY = fromY;
        targetX = toX;
        targetY = toY;

        jumpTo(fromX, fromY);
        path.setTarget(FixedPoint.toFixed(toX), FixedPoint.toFixed(toY));
        path.build();
        refreshPosition();
        arrived = false;

        // movement direction
        if (TileMath.abs(targetY - startY) > TileMath.abs(targetX - startX)) {
            direction = (startY > targetY) ? (byte) 2 : (byte) 1; // up/down
        } else {
            direction = (startX > targetX) ? (byte) 4 : (byte) 3; // left/right
        }
    }

    // -------------------------------------------------------------------------
    // movement update
    // -------------------------------------------------------------------------

    public boolean advance() {
        // Once arrived, further calls return true without stepping the path.
        if (arrived) {
            return arrived;
        }

        path.step();
        refreshPosition();

        // check arrival
        switch (direction) {
            case 1: // down
                arrived = currentY >= targetY;
                break;
            case 2: // up
                arrived = currentY <= targetY;
                break;
            case 3: // right
                arrived = currentX >= targetX;
                break;
            case 4: // left
                arrived = currentX <= targetX;
                break;
        }

        if (arrived) {
            // Snapping to the target removes any overshoot from the last step on both axes.
            currentX = targetX;
            currentY = targetY;
        }
        return arrived;
    }

    // -------------------------------------------------------------------------
    // position access
    // -------------------------------------------------------------------------

    private void refreshPosition() {
        // The fixed-point path position is converted back to whole units for the getters.
        currentX = (int) FixedPoint.toInt(path.getX());
        currentY = (int) FixedPoint.toInt(path.getY());
    }

    public int getCurrentX() {
        return currentX;
    }

    public int getCurrentY() {
        return currentY;
    }
}

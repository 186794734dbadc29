package movement;

import app.geometry.Point2;

import java.util.Vector;

/**
 * Walks through a list of waypoints, waiting at each one before moving
 * on to the next.
 */
public class PathWalker {
    /**
     * Point2 waypoints; segmentSteps holds a parallel int[3] per waypoint at the same index, so
     * both vectors must always grow together.
     */
    private Vector segments = new Vector();
    private Vector segmentSteps = new Vector();
    private int segmentIndex;
    private int stepsLeft;
    private AxisMover stepper;
    private byte phase; // 1=idle, 2=walking
    private static final byte IDLE = 1;
    private static final byte WALK = 2;
    private boolean finished;

    public PathWalker() {
        stepper = new AxisMover();
    }

    /**
     * Adds a waypoint at (x, y). stepCount is the number of updates to wait
     * there; the other two values are handed to the mover for the leg that
     * ends at this waypoint.
     */
    public void addSegment(int x, int y, int stepCount, int direction, int moveTicks) {
        segments.addElement(new Point2(x, y));
        int[] vals = new int[3];
        vals[0] = stepCount;
        vals[1] = direction;
        vals[2] = moveTicks;
        segmentSteps.addElement(vals);
    }

    /** Starts the walker from the first segment */
    public void start() {
        segmentIndex = 0;
        finished = false;
        // With zero or one waypoint there is no leg to walk, so the walker is done at once and
        // update() returns true.
        if (segments.size() <= 1) {
            finished = true;
            return;
        }
        enterPhase(IDLE);
    }

    private void enterPhase(byte newPhase) {
        phase = newPhase;
        int[] steps;
        Point2 from, to;
        switch (phase) {
            case IDLE:
                // Reaching the last waypoint marks the walk finished, but its wait values are
                // still read and the mover is snapped there first.
                if (segmentIndex >= segments.size() - 1) {
                    finished = true;
                }
                steps = (int[]) segmentSteps.elementAt(segmentIndex);
                from = (Point2) segments.elementAt(segmentIndex);
                stepper.jumpTo(from.x, from.y);
                // A stepCount of 0 or less still waits one update, because update() decrements
                // before testing.
                stepsLeft = steps[0];
                break;

            case WALK:
                // segmentIndex moves to the leg's end, so the direction and ticks of the waypoint
                // being walked to are used, not those of the start.
                from = (Point2) segments.elementAt(segmentIndex);
                segmentIndex++;
                to = (Point2) segments.elementAt(segmentIndex);
                steps = (int[]) segmentSteps.elementAt(segmentIndex);
                stepper.moveTo(from.x, from.y, to.x, to.y);
                // Passed as (direction, moveTicks), which AxisMover.setSpeed receives as (speed,
                // acceleration).
                stepper.setSpeed(steps[1], steps[2]);
                break;
        }
    }

    /** Advances walker. Returns true when all segments done. */
    public boolean update() {
        if (finished) {
            return true;
        }
        switch (phase) {
            case IDLE:
                stepsLeft--;
                if (stepsLeft <= 0) {
                    enterPhase(WALK);
                }
                break;
            case WALK:
                if (stepper.advance()) {
                    enterPhase(IDLE);
                }
                break;
        }
        return finished;
    }

    /**
     * Only the horizontal coordinate is reported.
     */
    public int getPosition() {
        return stepper.getCurrentX();
    }
}

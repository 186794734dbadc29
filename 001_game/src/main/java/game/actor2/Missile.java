/*
 * Plays a sprite animation as a short-lived actor, optionally pinned beside another actor. Both
 * create paths build through the private constructor, which leaves the sprite on its first frame.
 * The source-based path then re-aligns the missile to that actor on every update. Each update
 * advances one frame, except the first update after construction or reset, and counts finished
 * loops in lifeTicks; at zero the active flag is set and later updates do nothing.
 */
package game.actor2;

import app.ui.Rect;

public class Missile
        extends Actor {
    private byte tier;
    /**
     * Loops left before the missile sets its active flag; it starts at 1, so by default one pass
     * ends it.
     */
    private short lifeTicks = 1;
    private Actor sourceTarget;
    private boolean started;
    private int slot;

    /**
     * The slot is the sprite id. The sprite is left on its first frame, and started is cleared so
     * that the first update does not advance it.
     */
    private Missile(int slot, int tierValue) {
        this.slot = slot;
        data.setAll(slot);
        this.tier = ((byte) tierValue);
        createView();
        changeState((byte) 1, getFacing());
        syncMotion();
        this.started = false;
    }

    public static Missile create(int slot, int tierValue, byte facing, int x, int y) {
        Missile missile = new Missile(slot, tierValue);
        missile.setFacing(facing);
        missile.setPosition(x, y);
        return missile;
    }

    public void reset(byte facing, int x, int y) {
        setPosition(x, y);
        changeState((byte) 1, facing);
        started = false;
        // Clearing the active flag lets update run again; lifeTicks is not restored here, so a
        // missile that already finished ends at its next last frame.
        setActive(false);
    }

    public static Missile create(int slot, int tierValue, byte facing, Actor sourceTarget) {
        Missile missile = new Missile(slot, tierValue);
        missile.setFacing(facing);
        missile.sourceTarget = sourceTarget;
        missile.alignToSource();
        return missile;
    }

    private void alignToSource() {
        if (this.sourceTarget != null) {
            Rect bounds = this.sourceTarget.getBounds();
            // Facing 3 puts the missile 15 pixels on the +x side of the source, and any other
            // facing puts it 15 on the -x side; y is 3 past the source bounds' y.
            if (this.sourceTarget.getFacing() == 3) {
                setPosition(this.sourceTarget.getX() + 15, bounds.y + 3);
            } else {
                setPosition(this.sourceTarget.getX() - 15, bounds.y + 3);
            }
        }
    }

    public void setLoopCount(int loops) {
        if (loops == 0) {
            throw new IllegalArgumentException();
        }
        // The count is narrowed to a byte; a negative count never reaches zero, so the missile
        // then loops without ending.
        this.lifeTicks = (byte) loops;
    }

    protected void applyState(byte state, byte animation) {
        this.view.setFrame(this.tier);
        setAnimationAlt(animation);
    }

    public void update() {
        if (isActive()) {
            return;
        }
        // Cleared first, so that only a state change made during this update keeps the frame from
        // advancing.
        setStateChanged(false);
        alignToSource();
        if (this.view.isLastFrame()) {
            if (this.lifeTicks > 0) {
                this.lifeTicks -= 1;
            }
            if (this.lifeTicks == 0) {
                setActive(true);
            }
        }
        if (this.started) {
            if (!isStateChanged()) {
                this.view.nextFrame();
            }
        } else {
            this.started = true;
        }
    }
}

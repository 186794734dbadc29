/*
 * Region that reports whether an actor is inside it, loaded from a binary record, with an optional
 * edge-crossing mode and a suspend switch. The region is the base rect, or the tile map's area
 * when followOwner is set. overlaps answers only while the zone is active, and
 * missesWhileSuspended answers only while it is suspended.
 */
package game.hitbox;

import app.ui.Rect;
import game.actor2.Actor;

import java.io.DataInputStream;

public class HitZone {
	public short level = (short)0;
	public boolean clipEnabled;
	public boolean checkLeft;
	public boolean checkRight;
	public boolean checkTop;
	public boolean checkBottom;
	public boolean followOwner;
	private boolean suspended;
	private Rect baseRect;

	public HitZone() {
		baseRect = new Rect();
		clipEnabled = false;
		checkLeft = true;
		checkRight = true;
		checkTop = true;
		checkBottom = true;
		followOwner = false;
	}

	/**
	 * Stream order: level as a short, then six booleans for clipEnabled, left, right, top, bottom
	 * and followOwner.
	 */
	public void load(DataInputStream is) throws Exception {
		level = is.readShort();
		clipEnabled = is.readBoolean();
		checkLeft = is.readBoolean();
		checkRight = is.readBoolean();
		checkTop = is.readBoolean();
		checkBottom = is.readBoolean();
		followOwner = is.readBoolean();
	}

	public void setBaseRect(Rect r) {
		baseRect.copyFrom(r);
	}

	private Rect buildRegion(Actor owner) {
		// Builds a fresh Rect on each call, so followOwner never overwrites the stored base rect.
		Rect r = new Rect(baseRect);
		if(followOwner) {
			r.copyFrom(Actor.tileMap.getArea());
		}

		return r;
	}

	public boolean overlaps(Actor target) {
		if(!suspended) {
			Rect r = buildRegion(target);
			if(target.isInside(r)) {
				if(!clipEnabled) {
					return true;
				} else {
					// With clipping on, a hit only counts when the target crossed an enabled edge since its previous position.
					int targetX = target.getX();
					int targetY = target.getY();
					short prevX = target.getPrevX();
					short prevY = target.getPrevY();
					int left = r.x;
					int right = r.x + r.width;
					int top = r.y;
					int bottom = r.y + r.height;
					// With the region at x 100, prevX 96 and x 102 counts as crossing the left
					// edge; prevX 104 does not.
					if(checkLeft && prevX < left && targetX >= left) {
						return true;
					}

					if(checkRight && prevX > right && targetX <= right) {
						return true;
					}

					if(checkTop && prevY < top && targetY >= top) {
						return true;
					}

					if(checkBottom && prevY > bottom && targetY <= bottom) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Suspension flips which test runs: overlaps always returns false then, and this reports the
	 * actor being outside the region.
	 */
	public boolean missesWhileSuspended(Actor target) {
		if(suspended) {
			Rect r = buildRegion(target);
			if(!target.isInside(r)) {
				return true;
			}
		}

		return false;
	}

	public void suspend() {
		suspended = true;
	}

	public void resume() {
		suspended = false;
	}
}

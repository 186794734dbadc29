/*
 * Places a box in the world by a transform and then an offset, caches the resulting rectangle, and
 * tests that rectangle against a tile layer. Setters only mark the cache stale; getEffectiveRect
 * rebuilds it on the first read, and the edge, centre and search methods all read through it. The
 * searches move one edge strip by a signed distance and return how far it can go before meeting a
 * tile with a nonzero direction mask, or the full distance if it meets none.
 */
package game.battle;

import app.ui.Rect;
import game.PathLayer;

public final class TargetFinder {
	private Rect sourceRect = new Rect();
	private Rect effectiveRect = new Rect();
	/**
	 * Set by every setter that changes an input; cleared only when getEffectiveRect rebuilds.
	 */
	private boolean dirty;
	private int offsetX;
	private int offsetY;
	private int transform;
	private Rect boundsRect = new Rect();
	private Rect scanRect = new Rect();
	private Rect mergedRect = new Rect();
	private Rect rightMostRect = new Rect();
	private Rect leftRect = new Rect();
	private Rect rightRect = new Rect();
	private Rect topRect = new Rect();
	private Rect bottomRect = new Rect();
	private Rect expandedRect = new Rect();
	/**
	 * Shared by every instance as scratch space for sweeps and clipping, so sweeps must run one at
	 * a time.
	 */
	private static Rect scratchRect = new Rect();
	private static Rect tempRect = new Rect();
	private static Rect markRect = new Rect();

	public TargetFinder() {
	}

	public void setOffsetX(int value) {
		// Skips invalidation when the offset is unchanged; setTransform and setRect always
		// invalidate.
		if(offsetX != value) {
			offsetX = value;
			markDirty();
		}
	}

	public void setOffsetY(int value) {
		if(offsetY != value) {
			offsetY = value;
			markDirty();
		}
	}

	public void setOffset(int x, int y) {
		setOffsetX(x);
		setOffsetY(y);
	}

	public void setTransform(int transform) {
		this.transform = transform;
		markDirty();
	}

	public void setRect(int x, int y, int w, int h) {
		sourceRect.set(x, y, w, h);
		markDirty();
	}

	public void setRectFrom(Rect src) {
		setRect(src.x, src.y, src.width, src.height);
	}

	private void markDirty() {
		dirty = true;
	}

	/**
	 * Transform (the facing's mirror) before translate, as the sprite's own boxes are, then the
	 * whole shifts.
	 */
	private void recompute() {
		effectiveRect.copyFrom(sourceRect);
		effectiveRect.transform(transform);
		effectiveRect.translate(offsetX, offsetY);
	}

	/**
	 * The halving shift rounds down: x 10 with width 5 gives 12.
	 */
	public int getCenterX() {
		Rect r = getEffectiveRect();
		return r.x + (r.width >> 1);
	}

	public int getCenterY() {
		Rect r = getEffectiveRect();
		return r.y + (r.height >> 1);
	}

	/**
	 * Returns the cached object itself, so a caller that changes it alters the cached box until
	 * the next rebuild.
	 */
	public Rect getEffectiveRect() {
		if(dirty) {
			recompute();
			dirty = false;
		}

		return effectiveRect;
	}

	/**
	 * Each edge getter refills its own per-instance rect, so a returned rect changes on the next
	 * call to the same getter.
	 */
	public Rect getLeftRect() {
		getEffectiveRect().leftEdge(leftRect);
		return leftRect;
	}

	public Rect getRightRect() {
		getEffectiveRect().rightEdge(rightRect);
		return rightRect;
	}

	public Rect getTopRect() {
		getEffectiveRect().topEdge(topRect);
		return topRect;
	}

	public Rect getBottomRect() {
		getEffectiveRect().bottomEdge(bottomRect);
		return bottomRect;
	}

	public static int firstValueOnBottomEdge(Rect r, PathLayer layer, int wrapMode) {
		Rect edge = new Rect();
		r.bottomEdge(edge);
		return firstValueIn(edge, layer, wrapMode);
	}

	public int searchLeft(int dx, PathLayer layer, int wrapMode) {
		Rect r = getLeftRect();
		return sweepHorizontal(r, dx, layer, wrapMode, false);
	}

	public int searchRight(int dx, PathLayer layer, int wrapMode) {
		Rect r = getRightRect();
		return sweepHorizontal(r, dx, layer, wrapMode, true);
	}

	public int searchTop(int dy, PathLayer layer, int wrapMode) {
		Rect r = getTopRect();
		return sweepVertical(r, dy, layer, wrapMode, false);
	}

	public int searchBottom(int dy, PathLayer layer, int wrapMode) {
		Rect r = getBottomRect();
		return sweepVertical(r, dy, layer, wrapMode, true);
	}

	/**
	 * Checks only the bottom edge strip, whereas firstValueAtEffective checks the whole box.
	 */
	public int firstValueInEffective(PathLayer layer, int wrapMode) {
		return firstValueOnBottomEdge(getEffectiveRect(), layer, wrapMode);
	}

	public int firstValueAtEffective(PathLayer layer, int wrapMode) {
		Rect r = getEffectiveRect();
		return firstValueIn(r, layer, wrapMode);
	}

	public boolean intersects(TargetFinder other) {
		return getEffectiveRect().intersects(other.getEffectiveRect());
	}

	/**
	 * Stretches r by dx in the direction of travel and scans the tiles it covers, nearest column
	 * first, so the first blocking tile found is the first one met; that tile's pixel box then
	 * sets the allowed move. A zero dx, or no blocking tile, returns dx unchanged.
	 */
	private static int sweepHorizontal(Rect r, int dx, PathLayer layer, int wrapMode, boolean expandRight) {
		int moved = dx;
		if(dx > 0) {
			scratchRect.set(r.x, r.y, r.width + dx, r.height);
			int left = layer.toTileX(scratchRect.x);
			int top = layer.toTileY(scratchRect.y);
			int right = layer.toTileX(scratchRect.x + scratchRect.width);
			int bottom = layer.toTileY(scratchRect.y + scratchRect.height);

			// The range runs to the tile holding the pixel one past the far edge.
			for(int x = left; x <= right; ++x) {
				for(int y = top; y <= bottom; ++y) {
					if(layer.directionMask(x, y, wrapMode) != 0) {
						if(expandRight) {
							tileRect(layer, x, y, markRect);
						} else {
							tileRect(layer, x, y, markRect);
						}

						return clipHorizontal(r, dx, markRect);
					}
				}
			}
		} else if(dx < 0) {
			scratchRect.set(r.x + dx, r.y, r.width - dx, r.height);
			int left = layer.toTileX(scratchRect.x);
			int top = layer.toTileY(scratchRect.y);
			int right = layer.toTileX(scratchRect.x + scratchRect.width);
			int bottom = layer.toTileY(scratchRect.y + scratchRect.height);

			// Moving left, columns are scanned from the right so that tiles nearer the start come
			// first.
			for(int x = right; x >= left; --x) {
				for(int y = top; y <= bottom; ++y) {
					if(layer.directionMask(x, y, wrapMode) != 0) {
						if(expandRight) {
							tileRect(layer, x, y, markRect);
						} else {
							tileRect(layer, x, y, markRect);
						}

						return clipHorizontal(r, dx, markRect);
					}
				}
			}
		}

		return moved;
	}

	/**
	 * Mirrors sweepHorizontal with rows and columns swapped: rows nearest the start are scanned
	 * first, each from left to right.
	 */
	private static int sweepVertical(Rect r, int dy, PathLayer layer, int wrapMode, boolean expandDown) {
		int moved = dy;
		if(dy > 0) {
			scratchRect.set(r.x, r.y, r.width, r.height + dy);
			int left = layer.toTileX(scratchRect.x);
			int top = layer.toTileY(scratchRect.y);
			int right = layer.toTileX(scratchRect.x + scratchRect.width);
			int bottom = layer.toTileY(scratchRect.y + scratchRect.height);

			for(int y = top; y <= bottom; ++y) {
				for(int x = left; x <= right; ++x) {
					if(layer.directionMask(x, y, wrapMode) != 0) {
						if(expandDown) {
							tileRect(layer, x, y, markRect);
						} else {
							tileRect(layer, x, y, markRect);
						}

						return clipVertical(r, dy, markRect);
					}
				}
			}
		} else if(dy < 0) {
			scratchRect.set(r.x, r.y + dy, r.width, r.height - dy);
			int left = layer.toTileX(scratchRect.x);
			int top = layer.toTileY(scratchRect.y);
			int right = layer.toTileX(scratchRect.x + scratchRect.width);
			int bottom = layer.toTileY(scratchRect.y + scratchRect.height);

			for(int y = bottom; y >= top; --y) {
				for(int x = left; x <= right; ++x) {
					if(layer.directionMask(x, y, wrapMode) != 0) {
						if(expandDown) {
							tileRect(layer, x, y, markRect);
						} else {
							tileRect(layer, x, y, markRect);
						}

						return clipVertical(r, dy, markRect);
					}
				}
			}
		}

		return moved;
	}

	// the pixel rect of tile (x, y)
	private static void tileRect(PathLayer layer, int x, int y, Rect out) {
		out.set(layer.toPixelX(x), layer.toPixelY(y), layer.getTileWidth(), layer.getTileHeight());
	}

	/**
	 * Scans tiles column by column, each top to bottom, including the tile at the far-edge pixel,
	 * and returns the first nonzero direction mask, or 0 when every covered tile is clear.
	 */
	public static int firstValueIn(Rect r, PathLayer layer, int wrapMode) {
		int left = layer.toTileX(r.x);
		int top = layer.toTileY(r.y);
		int right = layer.toTileX(r.x + r.width);
		int bottom = layer.toTileY(r.y + r.height);

		for(int x = left; x <= right; ++x) {
			for(int y = top; y <= bottom; ++y) {
				int value = layer.directionMask(x, y, wrapMode);
				if(value != 0) {
					return value;
				}
			}
		}

		return 0;
	}

	/**
	 * Distance from the strip's leading edge to the near side of the hit tile's overlap with the
	 * swept area: r at x 10 with width 4, dx 20 and a tile starting at x 24 give 24 - 14 = 10;
	 * moving left, r at x 50, dx -20 and a tile ending at x 32 give 32 - 50 = -18. A hit that does
	 * not overlap the swept area leaves dx.
	 */
	private static int clipHorizontal(Rect r, int dx, Rect hit) {
		int moved = dx;
		if(dx > 0) {
			scratchRect.set(r.x, r.y, r.width + dx, r.height);
			scratchRect.intersection(hit, tempRect);
			if(!tempRect.isEmpty()) {
				moved = tempRect.x - (scratchRect.x + r.width);
			}
		} else if(dx < 0) {
			scratchRect.set(r.x + dx, r.y, r.width - dx, r.height);
			scratchRect.intersection(hit, tempRect);
			if(!tempRect.isEmpty()) {
				moved = tempRect.x + tempRect.width - r.x;
			}
		}

		return moved;
	}

	/**
	 * Vertical form of clipHorizontal: downward, r at y 10 with height 4, dy 20 and a tile at y 24
	 * give 24 - 14 = 10; upward, the result is the overlap's bottom minus r.y.
	 */
	private static int clipVertical(Rect r, int dy, Rect hit) {
		int moved = dy;
		if(dy > 0) {
			scratchRect.set(r.x, r.y, r.width, r.height + dy);
			scratchRect.intersection(hit, tempRect);
			if(!tempRect.isEmpty()) {
				moved = hit.y - (scratchRect.y + r.height);
			}
		} else if(dy < 0) {
			scratchRect.set(r.x, r.y + dy, r.width, r.height - dy);
			scratchRect.intersection(hit, tempRect);
			if(!tempRect.isEmpty()) {
				moved = tempRect.y + tempRect.height - r.y;
			}
		}

		return moved;
	}
}

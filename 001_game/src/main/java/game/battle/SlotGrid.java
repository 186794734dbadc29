/*
 * Lays a RingSelector's visible slots out in a vertical column centred in a bounding rectangle,
 * and maps slot indexes to y positions that follow the selector's scrolling window.
 */
package game.battle;

import app.ui.Rect;
import app.shape.Geometry;

public class SlotGrid extends GridBase {
	private int centerX;

	public SlotGrid(Rect bounds, int count, int slotWidth, int slotHeight) {
		this.slotWidth = slotWidth;
		this.slotHeight = slotHeight;
		// As many slots as fit, with no trailing gap after the last one: height 100, slotWidth 20
		// and slotHeight 10 give (100 + 10) / 30 = 3.
		int slotsVisible = Math.min((bounds.height + this.slotHeight) /
				(this.slotWidth + this.slotHeight), count);
		int gridHeight = Geometry.totalSpan(this.slotWidth,
				this.slotHeight, slotsVisible);
		this.centerX = bounds.x + bounds.width / 2;
		this.originY = bounds.y + (bounds.height - gridHeight) / 2;
		this.slots = new RingSelector(count, slotsVisible);
	}

	public int getCenterX() {
		return this.centerX;
	}

	public int slotY(int index) {
		int scrollOffset = this.slots.getWindowStart();
		return this.originY + (index - scrollOffset) * (this.slotWidth + this.slotHeight);
	}

	public int slotCenterY(int index) {
		return this.slotY(index) + (this.slotWidth >> 1);
	}
}

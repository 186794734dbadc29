/*
 * Base state for slot grids: a RingSelector and slot sizes, with slotWidth plus slotHeight as the
 * vertical pitch.
 */
package game.battle;

abstract class GridBase {
	protected RingSelector slots;
	protected int slotWidth;
	protected int slotHeight;
	protected int originY;

	public int pitch() {
		return this.slotWidth + this.slotHeight;
	}

	public RingSelector getSlots() {
		return this.slots;
	}

	public int getOriginY() {
		return this.originY;
	}
}

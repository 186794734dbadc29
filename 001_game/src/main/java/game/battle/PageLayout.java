package game.battle;

import app.shape.Geometry;

/**
 * Centres a window of equally sized slots within a vertical span.
 */
public class PageLayout extends GridBase {
       private int rowY;

    /**
     * Stores itemSize as slotWidth and gap as slotHeight. The step between slots is always their
     * sum, and centring uses the span of the visible slots only.
     */
    public PageLayout(int top, int bottom, int y,
            int totalPages, int itemSize, int gap) {
        slotWidth = itemSize;
        slotHeight = gap;
        int viewHeight = bottom - top;
        // The count includes one extra gap because n slots need only n-1 gaps. With a view of 100,
        // size 20 and gap 5, (100+5)/25 gives 4 slots.
        int maxPages = (viewHeight + slotHeight) / (slotWidth + slotHeight);
        int pagesToShow = Math.min(maxPages, totalPages);
        int contentHeight = Geometry.totalSpan(slotWidth, slotHeight, pagesToShow);
        rowY = y;
        // The space left over is split evenly above and below. Integer division puts any odd pixel
        // below.
        originY = top + (viewHeight - contentHeight) / 2;
        slots = new RingSelector(totalPages, pagesToShow);
    }

    /** Returns the y of the row. */
    public int getRowY() {
        return rowY;
    }

    /** Absolute position of a slot given the current window start. */
    public int pageOffset(int slot) {
        int start = slots.getWindowStart();
        // Slots before the window start give positions above originY.
        return originY + (slot - start) * (slotWidth + slotHeight);
    }

    public int pageCenter(int slot) {
        int offset = pageOffset(slot);
        // The centre is taken along the slot size (itemSize), not the gap.
        return offset + (slotWidth >> 1);
    }
}

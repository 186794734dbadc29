/*
 * Tracks a cursor over a vertical list of items, and the window of rows topIndex through
 * bottomIndex that fits on screen. layout or setItemCount sizes that window and resets to the
 * first item. next and previous then move the cursor, wrapping at either end and shifting the
 * window so the cursor stays inside it. positionOf turns an index into a screen y.
 */
package app.ui;

public final class GridCursor
{
	public int itemSize;
	public int itemGap;
	public int centerX;
	public int startY;
	public int gridHeight;
	public int topIndex;
	public int bottomIndex;
	public int cursor;
	private int visibleCount;
	private int itemCount;
	
	public void setItemCount(int count, int maxVisible)
	{
		itemCount = count;
		visibleCount = Math.min(count, maxVisible);
		reset();
	}
	
	public void layout(Rect bounds, int count, int itemSize, int gap)
	{
		this.itemSize = itemSize;
		itemGap = gap;
		
		// Each item takes itemSize plus one gap, and the last item needs no trailing gap, hence
		// the extra gap in the numerator: height 100, size 20 and gap 4 give 104/24 = 4 items and
		// gridHeight 92, centred 4 px below bounds.y.
		int fitCount = Math.min((bounds.height + gap) / (itemSize + gap), count);
		gridHeight = (itemSize + gap) * fitCount - gap;
		centerX = bounds.x + bounds.width / 2;
		startY = bounds.y + (bounds.height - gridHeight) / 2;
		itemCount = count;
		visibleCount = Math.min(count, fitCount);
		reset();
	}
	
	public int positionOf(int index)
	{
		int base = topIndex;
		// The offset is measured from the first visible row, so the result is the item's vertical
		// centre on screen only for indices topIndex through bottomIndex.
		int offset = (itemSize + itemGap) * (index - base);
		int half = itemSize >> 1;
		return startY + offset + half;
	}
	
	public int currentPosition() {
		return positionOf(cursor);
	}
	
	public void reset()
	{
		setTopIndex(0);
		cursor = 0;
	}
	
	public void next()
	{
		if (itemCount == 1)
		{
			cursor = 0;
		}
		else
		{
			cursor++;
			if (cursor >= itemCount)
			{
				// Moving past the last item returns to index 0 and puts the window back at the
				// top.
				cursor %= itemCount;
				setTopIndex(cursor);
			}
			else if (cursor > bottomIndex)
			{
				setBottomIndex(cursor);
			}
		}
	}
	
	public void previous()
	{
		if (itemCount == 1)
		{
			cursor = 0;
			return;
		}
		
		// On the top row of a scrolled window, the window moves up one row together with the
		// cursor.
		if ((cursor == topIndex) && (topIndex != 0))
		{
			topIndex--;
			cursor = topIndex;
			bottomIndex--;
			return;
		}
		
		cursor--;
		if (cursor < 0)
		{
			// Moving below index 0 lands on the last item and puts the window at the bottom.
			cursor %= itemCount;
			cursor += itemCount;
			setBottomIndex(cursor);
		}
		else if (cursor < topIndex)
		{
			setTopIndex(cursor);
		}
	}
	
	private void setTopIndex(int index)
	{
		// Clamps the window to the list end: with 10 items and 4 visible, a top of 8 gives bottom
		// 9 and top 6.
		topIndex = index;
		bottomIndex = topIndex + visibleCount - 1;
		if (bottomIndex > itemCount - 1)
		{
			bottomIndex = itemCount - 1;
			topIndex = bottomIndex - visibleCount + 1;
		}
	}
	
	private void setBottomIndex(int index)
	{
		bottomIndex = index;
		topIndex = bottomIndex - visibleCount + 1;
		if (topIndex < 0)
		{
			topIndex = 0;
			bottomIndex = topIndex + visibleCount - 1;
		}
	}
}

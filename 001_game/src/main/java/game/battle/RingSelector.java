/*
 * Tracks a cursor over count entries and a window of at most windowSize consecutive entries that
 * scrolls to keep the cursor visible. Stepping wraps around both ends, and selectNext and
 * selectPrevious skip disabled entries; every entry starts enabled.
 */
package game.battle;

public class RingSelector {
	private int windowStart;
	private int windowEnd;
	private int cursor;
	private int windowSize;
	private int count;
	private boolean[] enabled;

	public RingSelector(int count, int windowSize) {
		this.count = count;
		this.windowSize = Math.min(count, windowSize);
		enabled = new boolean[this.count];

		for(int i = 0; i < enabled.length; ++i) {
			enabled[i] = true;
		}

		reset();
	}

	public RingSelector(int count) {
		this(count, count);
	}

	public void reset() {
		setWindowStart(0);
		cursor = 0;
	}

	public boolean isEnabled(int index) {
		return index >= 0 && index < count? enabled[index]:false;
	}

	/**
	 * Moves to the nearest enabled entry after the cursor, wrapping; the cursor stays put if no
	 * other entry is enabled.
	 */
	public void selectNext() {
		for(int i = 1; i < count; ++i) {
			if(isEnabled((cursor + i) % count)) {
				advance(i);
				break;
			}
		}

	}

	public void selectPrevious() {
		for(int i = 1; i < count; ++i) {
			// Java's % keeps the sign, so cursor 0, i 1, count 5 gives -1, which is corrected to
			// 4.
			int idx = (cursor - i) % count;
			if(idx < 0) {
				idx += count;
			}

			if(isEnabled(idx)) {
				retreat(i);
				break;
			}
		}

	}

	public void advance(int steps) {
		if(steps < 0) {
			throw new IllegalArgumentException();
		} else if(count != 1) {
			cursor += steps;
			// Wrapping past the end sends the window back to the start: with count 5 and window 3,
			// cursor 4 plus 1 becomes 0 with window 0..2.
			if(cursor >= count) {
				cursor %= count;
				setWindowStart(cursor);
			} else if(cursor > windowEnd) {
				setWindowEnd(cursor);
			}

		}
	}

	public void retreat(int steps) {
		if(steps < 0) {
			throw new IllegalArgumentException();
		} else if(count != 1) {
			cursor -= steps;
			if(cursor < 0) {
				cursor %= count;
				cursor += count;
				setWindowEnd(cursor);
			} else if(cursor < windowStart) {
				setWindowStart(cursor);
			}

		}
	}

	/**
	 * Clamps so the window never runs past the last entry: start 4 with count 5 and size 3 becomes
	 * 2..4.
	 */
	private void setWindowStart(int start) {
		windowStart = start;
		windowEnd = windowStart + windowSize - 1;
		if(windowEnd > count - 1) {
			windowEnd = count - 1;
			windowStart = windowEnd - windowSize + 1;
		}

	}

	public int getWindowStart() {
		return windowStart;
	}

	private void setWindowEnd(int end) {
		windowEnd = end;
		windowStart = windowEnd - windowSize + 1;
		if(windowStart < 0) {
			windowStart = 0;
			windowEnd = windowStart + windowSize - 1;
		}

	}

	public int getWindowEnd() {
		return windowEnd;
	}

	/**
	 * Replays single steps from 0 so the window ends where scrolling there would leave it; targets
	 * at or past count wrap.
	 */
	public void seek(int cursorTarget) {
		reset();

		for(int i = 0; i < cursorTarget; ++i) {
			advance(1);
		}

	}

	public int getCursor() {
		return cursor;
	}

	public int getCount() {
		return count;
	}

	public int getWindowSize() {
		return windowSize;
	}
}

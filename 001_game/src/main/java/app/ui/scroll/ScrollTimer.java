/*
 * Animates a row of glyphs in three phases driven by tick. Phase 1 releases one more glyph per
 * tick and moves each released glyph down by step until it rests at height. Phase 2 waits
 * idleLimit ticks. Phase 3 releases and moves the glyphs again until the last one passes height by
 * padding, which stops the timer. setCharWidths sizes the offset arrays, so it must run before
 * start and tick, and readers poll getOffsetX and getOffsetY between ticks.
 */
package app.ui.scroll;

public class ScrollTimer {
	
	private byte state;

	private int length;
	
	private int position;
	private int width;
	private int height;
	private int padding;
	
	private int[] offsetsX;
	private int[] offsetsY;
	private int idleLimit;
	private int idleCounter;
	private int step = 3;

	private boolean running;
	
	public ScrollTimer() {
		this.idleLimit = 15;
	}
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public void setCharWidths(int[] widths, int padding, int margin) {
		this.length = widths.length;
		this.offsetsX = new int[this.length];
		this.offsetsY = new int[this.length];
		
		// Offset i is the running sum of widths 0..i-1 plus margin, so offset 0 is always 0 and
		// the last width is never read. Widths {4,6,5} with margin 0 give offsets {0,4,10}.
		for ( int i = 1; i < this.length; i++ ) {
			int x = this.offsetsX[i - 1];
			int nextOffset = x + margin + widths[i - 1];
			
			this.offsetsX[i] = nextOffset;
		}
		
		this.padding = padding;
	}
	
	// states: 1 = sliding in, 2 = idle, 3 = sliding out
	private void setState(byte value) {
		switch ( value ) {
		case 1:
			this.position = 0;
			
			for ( int i = 0; i < this.length; i++ ) {
				this.offsetsY[i] = 0;
			}
			
			break;
			
		case 2:
			this.idleCounter = 0;
			
			break;
			
		case 3:
			this.position = 0;
			
			break;
		}
		
		this.state = value;
	}
	
	public void tick() {
		if ( !this.running ) {
			return;
		}
		
		switch ( this.state ) {
		case 1:
			// One glyph joins per tick, so glyph i first moves on tick i+1 and the text drops in
			// as a wave from the left.
			if ( this.position < this.length ) {
				this.position++;
			}
			
			for ( int i = 0; i < this.position; i++ ) {
				if ( this.offsetsY[i] < this.height ) {
					this.offsetsY[i] += this.step;
					// Clamped so each glyph stops exactly at height; with height 10 and step 3 its
					// offset runs 3, 6, 9, 10.
					if ( this.offsetsY[i] > this.height ) {
						this.offsetsY[i] = this.height;
					}
				}
			}
			
			if ( this.position == this.length ) {
				int lastY = this.offsetsY[this.position - 1];
				if ( lastY >= this.height ) {
					setState((byte) 2);
				}
			}
			
			break;
			
		case 2:
			this.idleCounter++;
			if ( this.idleCounter >= this.idleLimit ) {
				setState((byte) 3);
			}
			
			break;
			
		case 3:
			if ( this.position < this.length ) {
				this.position++;
			}
			
			for ( int i = 0; i < this.position; i++ ) {
				this.offsetsY[i] += this.step;
			}
			
			if ( this.position == this.length ) {
				int lastY = this.offsetsY[this.position - 1];
				// This phase has no clamp: with height 10 and padding 10 the timer stops once the
				// last glyph's offset reaches 20.
				if ( lastY - this.padding >= this.height) {
					stop();
				}
			}
			
			break;
		}
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public int getHeight() {
		return this.height;
	}
	
	public int getLength() {
		return this.length;
	}
	
	public int getOffsetX(int index) {
		return this.offsetsX[index];
	}
	
	public int getOffsetY(int index) {
		return this.offsetsY[index];
	}

	public void start() {
		this.running = true;
		setState((byte) 1);
	}
	
	public void stop() {
		this.running = false;
	}
	
	public boolean isRunning() {
		return this.running;
	}
}

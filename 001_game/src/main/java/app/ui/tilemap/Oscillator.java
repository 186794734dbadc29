/*
 * Moves a PositionTracker's y on each step call while running. setTarget must come first, and
 * restart begins a run from the first entry. In mode 1, which setSpeed selects, each step adds the
 * next steps entry times speed, and the run stops after the last entry. Mode 2 swings y by
 * amplitude and stops after limit steps when limit is positive.
 */
package app.ui.tilemap;

public class Oscillator {
	private PositionTracker tracker;
	
	// 1 = step table, 2 = alternating tilt
	private byte mode;
	
	private int amplitude;
	private int index;
	private int limit;
	
	private boolean running;
	
	private byte speed;
	
	private static final byte[] steps = new byte[] {
		-9,
		11,
		-7,
		7,
		-5,
		5,
		-6,
		4,
	};
	
	public void setTarget(PositionTracker tracker) {
		this.tracker = tracker;
	}
	
	public void setSpeed(int mult) {
		this.mode = 1;
		
		this.running = false;
		this.speed = (byte) mult;
	}
	
	public void restart() {
		this.index = 0;
		this.running = true;
	}
	
	public void stop() {
		this.index = 0;
		this.running = false;
	}
	
	public boolean isRunning() {
		return this.running;
	}
	
	public void step() {
		if ( !this.running ) {
			return;
		}
		
		int y = this.tracker.getY();
		
		if ( this.mode == 1 ) {
			int step = this.steps[this.index]; 
			y += step * this.speed;
			
			this.tracker.setY(y);
			
			this.index++;
			if ( this.index >= this.steps.length ) {
				stop();
			}
		} else if ( this.mode == 2 ) {
			// Amplitude 3 from y 0 gives y -3, 3, -3, because the first move is single and later
			// ones are doubled.
			int delta = ((this.index & 0x01) == 0) ? -this.amplitude : this.amplitude;
			if ( this.index > 0 ) {
				delta *= 2;
			}
			y += delta;
			
			this.tracker.setY(y);
			
			this.index++;
			if ( this.index >= Integer.MAX_VALUE - 10 ) {
				this.index = 0;
			}
			
			if ( this.limit > 0 && this.index >= this.limit ) {
				stop();
			}
		}
	}
	
	public static int tableLength() {
		return steps.length;
	}
}

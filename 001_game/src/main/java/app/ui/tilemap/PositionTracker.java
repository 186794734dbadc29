/*
 * Holds a scrolled position plus an on-screen origin and converts between local and screen
 * coordinates with them. Each setX or setY that changes the value records the previous one and
 * passes the change on to every listener tracker. A listener moves by that change times the
 * sender's scale divided by its own, so linked trackers follow at different rates. pushSample
 * smooths y by averaging the last eight samples before setting it.
 */
package app.ui.tilemap;

import app.ui.Rect;

import java.util.Vector;

public class PositionTracker {
	protected int x, y;
	protected int prevX, prevY;
	protected int width, height;
	protected int originX, originY;
	
	private int[] historyX = new int[8];
	private int[] historyY = new int[8];
	
	protected int scaleX = 1;
	protected int scaleY = 1;
	
	private boolean listenX = true;
	private boolean listenY = true;
	
	private Rect bounds = new Rect();		//used for returning
	private Rect previousBounds = new Rect();
	
	private Vector listeners = new Vector();
	
	public PositionTracker() {
	}
	
	public PositionTracker(int originX, int originY, int width, int height) {
		setOrigin(originX, originY);
		setSize(width, height);
		
		bounds.set(this.x, this.y, this.width, this.height);
	}
	
	/**
	 * Returns the same Rect instance each time, refreshed to the current position, so callers
	 * holding it see later moves only after calling again.
	 */
	public Rect getBounds() {
		this.bounds.x = this.x;
		this.bounds.y = this.y;
		return this.bounds;
	}
	
	/**
	 * Listeners hear only real changes; setting the same value leaves prevX and the listeners
	 * alone. A listener's own resulting move notifies its listeners in turn.
	 */
	public void setX(int x) {
		if ( this.x != x ) {
			this.prevX = this.x;
			this.x = x;
			
			notifyX();
		}
	}
	
	public void setY(int y) {
		if ( this.y != y ) {
			this.prevY = this.y;
			this.y = y;
			
			notifyY();
		}
	}
	
	public void setPosition(int x, int y) {
		setX(x);
		setY(y);
	}
	
	public void moveX(int x) {
		setX(this.x + x);
	}
	
	public void moveY(int y) {
		setY(this.y + y);
	}
	
	public int getX() {
		return this.x;
	}
	
	public int getY() {
		return this.y;
	}
	
	public int getPrevX() {
		return this.prevX;
	}
	
	public int getPrevY() {
		return this.prevY;
	}
	
	public void setOriginX(int originX) {
		this.originX = originX;
	}
	
	public void setOriginY(int originY) {
		this.originY = originY;
	}
	
	public void setOrigin(int originX, int originY) {
		setOriginX(originX);
		setOriginY(originY);
	}
	
	public int getOriginX() {
		return this.originX;
	}
	
	public int getOriginY() {
		return this.originY;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		
		this.bounds.setSize(width, height);
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public int getHeight() {
		return this.height;
	}
	
	/**
	 * Local to screen: with position 100 and origin 20, local 130 lands at screen 50; toLocalX is
	 * the inverse.
	 */
	public final int toScreenX(int x) {
		return x - this.x + this.originX;
	}
	
	public final int toScreenY(int y) {
		return y - this.y + this.originY;
	}
	
	public final int toLocalX(int x) {
		return x - this.originX + this.x;
	}
	
	public final int toLocalY(int y) {
		return y - this.originY + this.y;
	}
	
	public void pushSample(int y) {
		y = pushHistory(this.historyY, y);
		setY(y);
	}
	
	/**
	 * Shifts the window left, appends val and returns the integer mean, so the result lags new
	 * samples; seven zeros plus 80 give 10.
	 */
	private int pushHistory(int[] hist, int val) {
		int len = hist.length;
		
		for ( int i = 1; i < len; i++ ) {
			hist[i - 1] = hist[i];
		}
		
		hist[len - 1] = val;
		
		int sum = 0;
		for ( int i = 0; i < len; i++ ) {
			sum += hist[i];
		}
		
		return sum / len;
	}
	
	private void fillHistoryX(int x) {
		int len = this.historyX.length;
		
		for ( int i = 0; i < len; i++ ) {
			this.historyX[i] = x;
		}
	}
	
	private void fillHistoryY(int y) {
		int len = this.historyY.length;
		
		for ( int i = 0; i < len; i++ ) {
			this.historyY[i] = y;
		}
	}
	
	/**
	 * Fills the history with the new position so the next pushSample averages from there rather
	 * than from older samples.
	 */
	public void setPositionHistory(int x, int y) {
		setPosition(x, y);
		fillHistoryX(x);
		fillHistoryY(y);
	}
	
	public void addListener(PositionTracker tracker) {
		this.listeners.addElement(tracker);
	}
	
	public void removeListeners() {
		this.listeners.removeAllElements();
	}
	
	protected void notifyX() {
		int len = listenerCount();
		for ( int i = 0; i < len; i++ ) {
			PositionTracker tracker = (PositionTracker) this.listeners.elementAt(i);
			tracker.onXChanged(this);
		}
	}
	
	protected void notifyY() {
		int len = listenerCount();
		for ( int i = 0; i < len; i++ ) {
			PositionTracker tracker = (PositionTracker) this.listeners.elementAt(i);
			tracker.onYChanged(this);
		}
	}
	
	public int listenerCount() {
		return this.listeners.size();
	}
	
	public void setListenX(boolean value) {
		this.listenX = value;
	}
	
	public void setListenY(boolean value) {
		this.listenY = value;
	}
	
	/**
	 * Integer division truncates toward zero: a sender move of 5 at scale 1, with this scale at 2,
	 * moves this tracker by 2.
	 */
	protected void onXChanged(PositionTracker sender) {
		if ( this.listenX ) {
			moveX((sender.getX() - sender.getPrevX()) *
					sender.getScaleX() / scaleX);
		}
	}
	
	protected void onYChanged(PositionTracker sender) {
		if ( this.listenY ) {
			moveY((sender.getY() - sender.getPrevY()) *
					sender.getScaleY() / scaleY);
		}
	}
	
	public void setScaleX(int scale) {
		this.scaleX = scale;
	}
	
	public void setScaleY(int scale) {
		this.scaleY = scale;
	}
	
	public int getScaleX() {
		return this.scaleX;
	}
	
	public int getScaleY() {
		return this.scaleY;
	}	
}

package game;

import java.io.DataInputStream;

/**
 * A level flag of the map's lists file.
 */
public final class Switch {
	public int id;
	private boolean on;

	/** Record: short id, boolean on. */
	public void readFrom(DataInputStream in) throws Exception {
		id = in.readShort();
		on = in.readBoolean();
	}

	public boolean isOn() {
		return on;
	}

	/**
	 * A flag once set stays on until the next readFrom.
	 */
	public void setOn() {
		on = true;
	}
}

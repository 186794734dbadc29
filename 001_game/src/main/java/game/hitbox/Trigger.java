package game.hitbox;

import game.MainCanvas;

import java.io.DataInputStream;

/**
 * A map flag: its kind is the id the level looks it up by, and firing it runs its talk script
 * (/r29/<scriptId>.sse).
 */
public class Trigger {
	public short kind;
	private short scriptId;

	/**
	 * Stream layout: short kind, short script id.
	 */
	public void load(DataInputStream is) throws Exception {
		kind = is.readShort();
		scriptId = is.readShort();
	}

	/**
	 * True when the script was found and started.
	 */
	public boolean fireAll() {
		// A result of 0 counts as started.
		return MainCanvas.runTalkScript(scriptId) >= 0;
	}
}

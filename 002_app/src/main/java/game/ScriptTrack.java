package game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A boss stage record of bossType.std.
 */
public final class ScriptTrack {
	public int trackId;
	public int spriteIndex;
	public int startFacing;
	public int contactDelay;
	public int contactDamage;
	public int[] params;

	/**
	 * Record: short id, short boss sprite (1-based), short start facing, short contact hit delay,
	 * short contact damage, short n, n x int params (params[8] is the animation of action 27).
	 */
	public void readFrom(DataInputStream in) throws IOException {
		trackId = in.readShort();
		// The index is kept 1-based, as it is stored.
		spriteIndex = in.readShort();
		startFacing = in.readShort();
		contactDelay = in.readShort();
		contactDamage = in.readShort();
		// The count is a signed short, so there are at most 32767 params. A negative count throws
		// NegativeArraySizeException.
		params = new int[in.readShort()];
		for (int i = 0; i < params.length; i++) {
			params[i] = in.readInt();
		}
	}
}

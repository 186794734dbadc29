package game.hitbox;

import java.io.DataInputStream;

/**
 * A spawn line of the map: its id, the tile it places an actor on (tileX, tileY), the facing there
 * and the flag fired on arrival (flagId).
 */
public class Region {
	public int id;
	public int flagId;
	public int tileX;
	public int tileY;
	public byte facing;

	/**
	 * Field order must match the stream: four shorts, then one byte.
	 */
	public void load(DataInputStream is) throws Exception {
		// readShort is signed, so values above 32767 come back negative.
		id = is.readShort();
		flagId = is.readShort();
		tileX = is.readShort();
		tileY = is.readShort();
		facing = is.readByte();
	}
}

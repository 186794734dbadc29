package game.hitbox;

import java.io.DataInputStream;

/**
 * A spawn line of the map: x is its id, width and height the tile it places an actor on, kind the
 * facing there and y the flag fired on arrival.
 */
public class Region {
	public int x;
	public int y;
	public int width;
	public int height;
	public byte kind;

	/**
	 * Field order must match the stream: four shorts, then one byte.
	 */
	public void load(DataInputStream is) throws Exception {
		x = is.readShort();
		y = is.readShort();
		width = is.readShort();
		height = is.readShort();
		kind = is.readByte();
	}
}

package game.hitbox;

import java.io.DataInputStream;

/**
 * An entry point of a map: x is its id, width and height the tile column and row where an actor
 * is placed, kind the facing, and y the trigger fired on arrival.
 */
public class Region {
	public short x;
	public short y;
	public short width;
	public short height;
	public byte kind;

	/**
	 * Stream layout: short id, short trigger, short column, short row, byte facing.
	 */
	public void load(DataInputStream is) throws Exception {
		x = is.readShort();
		y = is.readShort();
		width = is.readShort();
		height = is.readShort();
		kind = is.readByte();
	}
}

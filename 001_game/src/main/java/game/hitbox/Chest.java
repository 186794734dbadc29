package game.hitbox;

import app.screen.InventoryMenu;
import game.Level;
import lib.engine.core.util.IntMap;

import java.io.DataInputStream;

/**
 * A treasure chest (type 9). Opening it puts its item into the bag and shows the next frame;
 * whether it was opened is kept per chest id while the game runs.
 */
public class Chest extends MapObject {
	/**
	 * This is static and shared by all chests, so it outlives a map until clearCache.
	 */
	private static IntMap openedStore = new IntMap();
	private short itemId;
	private short count;
	private boolean closed = true;

	/**
	 * After the common fields: short item id (propType), short count.
	 */
	public void load(DataInputStream is) throws Exception {
		super.load(is);
		itemId = is.readShort();
		count = is.readShort();
	}

	public boolean isClosed() {
		return closed;
	}

	// a full bag keeps the chest closed
	public void activate() {
		if (InventoryMenu.getInstance().tryAdd(Level.createEvent(itemId), count)) {
			closed = false;
			// The opened frame is the start frame plus one.
			sprite.setFrame(spriteId + 1);
		}
	}

	public void saveItem() {
		// TRUE means opened.
		openedStore.put(data.index, closed ? Boolean.FALSE : Boolean.TRUE);
	}

	public void restoreItem() {
		// The identity test holds because saveItem stores only the Boolean constants.
		if (openedStore.get(data.index) == Boolean.TRUE) {
			closed = false;
			sprite.setFrame(spriteId + 1);
		}
	}

	public static void clearCache() {
		openedStore = new IntMap();
	}
}

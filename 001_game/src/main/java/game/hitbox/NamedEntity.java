package game.hitbox;

import lib.engine.core.util.IntMap;

import java.io.DataInputStream;

/**
 * An exit of a map (type 14): it leads to entry point entry of map section section of chapter
 * chapter. Whether it is shown is kept per id while the game runs.
 */
public class NamedEntity extends MapObject {
	/**
	 * This is static and shared by all exits, so it outlives a map until clearCache.
	 */
	private static IntMap stateStore = new IntMap();
	private byte chapter;
	private byte section;
	private short entry;

	/**
	 * After the common fields: byte chapter, byte section, short entry point id.
	 */
	public void load(DataInputStream is) throws Exception {
		// The common fields come first in the stream.
		super.load(is);
		chapter = is.readByte();
		section = is.readByte();
		entry = is.readShort();
	}

	public byte getChapter() {
		return chapter;
	}

	public byte getSection() {
		return section;
	}

	public short getEntry() {
		return entry;
	}

	public void saveState() {
		stateStore.put(data.index, isVisible() ? Boolean.TRUE : Boolean.FALSE);
	}

	public void restoreState() {
		Boolean shown = (Boolean) stateStore.get(data.index);
		// With no stored value, visibility stays as it is.
		if (shown != null) {
			setVisible(shown.booleanValue());
		}
	}

	public static void clearCache() {
		stateStore = new IntMap();
	}
}

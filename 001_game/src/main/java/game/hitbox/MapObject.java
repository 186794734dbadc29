package game.hitbox;

import app.ui.AnimatedSprite;
import game.SpriteCache;
import game.actor2.Actor;

import java.io.DataInputStream;

/**
 * An object placed on a map by the level file. Its sprite comes from the level's /r9 ids, and
 * spriteId is the frame it starts on.
 */
public class MapObject extends Actor {
	public boolean visible2;
	public AnimatedSprite sprite;
	public int spriteId;
	private int imageId;
	private short startX;
	private short startY;

	/**
	 * Stream layout: short id, short x, short y (pixels), int sprite id, short start frame,
	 * boolean shown.
	 */
	public void load(DataInputStream is) throws Exception {
		// The read order must match the stream.
		data.index = is.readShort();
		startX = is.readShort();
		startY = is.readShort();
		imageId = is.readInt();
		spriteId = is.readShort();
		visible2 = is.readBoolean();
	}

	public void onEnd() {
		// The sprite is fetched only once; later calls keep it.
		if (sprite == null) {
			sprite = SpriteCache.getTile(imageId);
			view = sprite;
		}
		// Every call puts the object back at its start place.
		setPosition(startX, startY);
	}

	// back at its start place, shown
	public void restore() {
		setPosition(startX, startY);
		setVisible(true);
	}

	public void reset() {
		setVisible(false);
	}

	protected void applyState(byte newState, byte newFacing) {
		if (sprite != null) {
			// The state is used as the frame, and the facing is ignored.
			sprite.setFrame(newState);
		}
	}

	public void update() {
	}
}

package game;

import app.ui.AnimatedSprite;
import app.ui.Rect;
import app.ui.SpriteData;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays an actor's sprite sequences, one frame per update, and gives its boxes at the actor's
 * position.
 */
public final class AnimPlayer {
	private final Actor owner;
	private final AnimatedSprite sprite;

	public AnimPlayer(Actor owner, Image image, SpriteData data) {
		this.owner = owner;
		// Each player owns its own sprite, and the owner's position is written into it before each
		// box lookup.
		sprite = new AnimatedSprite(image, data);
	}

	public void playSequence(int sequence) {
		sprite.setSequence(sequence);
	}

	public void setFrame(int frame) {
		sprite.setFrame(frame);
	}

	// the sequence's transform: 2 mirrors it for actors that face left
	public void setMirror(boolean mirror) {
		sprite.setSequenceState(mirror ? 2 : 0);
	}

	public void update() {
		sprite.nextFrame();
	}

	public boolean isEnded() {
		// True while on the last frame, not only after it.
		return sprite.isLastFrame();
	}

	public int getCycleLength() {
		return sprite.getFrameCount();
	}

	public int getFrameId() {
		return sprite.getFrameId();
	}

	/** Box slot of the current frame at the actor's position, or null when the frame has none. */
	public Rect getRect(int slot) {
		// Set on every call because the actor moves between frames.
		sprite.offsetX = owner.posX;
		sprite.offsetY = owner.posY;
		return sprite.getFrameRect(slot);
	}

	public Rect getBounds() {
		sprite.offsetX = owner.posX;
		sprite.offsetY = owner.posY;
		return sprite.getCurrentRect();
	}

	public void draw(Graphics g, int x, int y) {
		sprite.draw(g, x, y);
	}
}

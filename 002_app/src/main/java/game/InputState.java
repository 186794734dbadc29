package game;

import app.ui.GameCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A thing on the map that is not a fighter: a pickup or prop from the enemyFactory table, a
 * short-lived effect, or a floating text.
 */
public final class InputState extends Actor {
	private static final byte OBJECT = 0;
	private static final byte EFFECT = 1;
	private static final byte TEXT = 2;

	private byte kind;
	public int imageIndex;
	private boolean pickup;
	private String text;
	private int color;
	private int life;

	private InputState(byte kind) {
		this.kind = kind;
		// Each kind starts with hp 1.
		hp = 1;
	}

	public static InputState create() {
		return new InputState(OBJECT);
	}

	/** An object of the enemyFactory table, by its id. */
	public static InputState createById(int id) {
		InputState object = create();
		object.id = id;
		// This index is negative when the id is not in the table.
		object.imageIndex = GameMain.getInstance().findEntryIndex(id);
		return object;
	}

	/** An effect played once at x,y with the sprite sequence variant of effect sprite type. */
	public static InputState createAt(byte type, byte variant, int x, int y) {
		InputState effect = new InputState(EFFECT);
		// Types are 1-based: type 1 uses slot 0 of both arrays, and type 0 would index -1.
		int slot = type - 1;
		effect.setSprites(GameMain.enemyImages[slot], GameMain.enemySprites[slot]);
		effect.input.playSequence(variant);
		effect.setPosition(x, y);
		return effect;
	}

	public static InputState createRaw(int type, int variant, int x, int y) {
		return createAt((byte) type, (byte) variant, x, y);
	}

	/** A text that rises for a second and goes. */
	public static InputState createText(String text, int x, int y, int color) {
		InputState label = new InputState(TEXT);
		label.text = text;
		label.color = color;
		// Life counts frames: targetFps frames is one second at the target rate.
		label.life = GameCanvas.targetFps;
		label.setPosition(x, y);
		return label;
	}

	/** Map object record: int id (enemyFactory), short x, short y, byte facing, boolean pickup. */
	public void readFrom(DataInputStream in) throws Exception {
		id = in.readInt();
		// Unlike the four-argument setPosition, this neither sets the facing flag nor restarts the
		// sequence.
		imageIndex = GameMain.getInstance().findEntryIndex(id);
		posX = in.readShort();
		posY = in.readShort();
		facing = in.readByte();
		pickup = in.readBoolean();
	}

	public void setPosition(int x, int y, byte facing, boolean pickup) {
		setPosition(x, y);
		this.facing = facing;
		this.pickup = pickup;
		refresh();
	}

	public void refresh() {
		// Objects with no sprites have no input, and then nothing is applied.
		if (input != null) {
			applyFlag(facing);
			input.playSequence(0);
		}
	}

	public void update() {
		if (dead) {
			return;
		}
		switch (kind) {
		case OBJECT:
			Skill player = GameMain.getInstance().player;
			// a pickup goes into the bag when the player walks over it
			if (pickup && player.isAlive() && getHitbox().intersects(player.getHitbox())) {
				// Marking it dead stops later updates, so each pickup goes into the bag only once.
				GameMenu.getInstance().add(id);
				dead = true;
			}
			break;
		case EFFECT:
			if (input.isEnded()) {
				dead = true;
			}
			break;
		case TEXT:
			// The text rises one pixel per frame.
			posY -= 1;
			if (--life <= 0) {
				dead = true;
			}
			// Text has no sprite, so the sequence update below is skipped.
			return;
		}
		if (input != null) {
			input.update();
		}
	}

	public void draw(Graphics g) {
		if (kind == TEXT) {
			g.setColor(color);
			g.drawString(text, getCenterX(), getTopY(), Graphics.HCENTER | Graphics.BOTTOM);
		} else {
			super.draw(g);
		}
	}
}

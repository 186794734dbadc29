package game;

import java.io.DataInputStream;

/**
 * A map entity from the level's lists file: npc (12), door (14), item (22), portal (23), trigger
 * (50) or spawn point (55). Every kind has the same record.
 */
public class Entity extends Actor {
	private int kind;
	public int subType;
	public int flag;
	public byte targetGroup;
	public byte targetIndex;
	public short targetId;
	public int spriteIndex;

	/**
	 * Kinds are made through the factories below.
	 */
	protected Entity(int kind) {
		this.kind = kind;
	}

	public static Entity createType55() {
		return new Entity(55);
	}

	public static Entity createType12() {
		return new Entity(12);
	}

	public static Entity createType14() {
		return new Entity(14);
	}

	public static Entity createType22() {
		return new Entity(22);
	}

	public static Entity createType23() {
		return new Entity(23);
	}

	public static Entity createType50() {
		return new Entity(50);
	}

	public int getType() {
		return kind;
	}

	/**
	 * Record: short id, short x, short y (pixels, feet), byte facing, short switch flag, byte
	 * target map group, byte target map index, short target spawn id, short sprite (1-based, 0 none).
	 */
	public void readFrom(DataInputStream in) throws Exception {
		// Field order must match the record: 2+2+2+1+2+1+1+2+2 = 15 bytes each.
		subType = in.readShort();
		posX = in.readShort();
		posY = in.readShort();
		facing = in.readByte();
		flag = in.readShort();
		targetGroup = in.readByte();
		targetIndex = in.readByte();
		targetId = in.readShort();
		spriteIndex = in.readShort();
	}

	/**
	 * Copies only the record fields; kind, hp and state stay as they are.
	 */
	protected void copyFrom(Entity template) {
		subType = template.subType;
		posX = template.posX;
		posY = template.posY;
		facing = template.facing;
		flag = template.flag;
		targetGroup = template.targetGroup;
		targetIndex = template.targetIndex;
		targetId = template.targetId;
		spriteIndex = template.spriteIndex;
	}

	/** Starts the entity's animation once its sprites are bound. */
	public void refresh() {
		if (input != null) {
			// Action 1 and sequence 0; without sprites nothing starts.
			startAction((byte) 1, facing);
			input.playSequence(0);
		}
	}

	/**
	 * Doors (14) lead to their level when the player walks in, portals (23) move the player to
	 * their spawn point, items (22) go into the bag and triggers (50) run their event block once.
	 */
	public void update() {
		// A dead entity neither acts nor animates.
		if (dead) {
			return;
		}
		GameMain game = GameMain.getInstance();
		Skill player = game.player;
		// Only a living player within 8 px horizontally counts; y is not compared.
		if (player != null && player.isAlive() && Math.abs(player.posX - posX) <= 8) {
			switch (kind) {
			// Doors and portals stay alive, so they fire on every frame the player stands in
			// range; items and triggers die so they fire once. Kinds 12 and 55 do nothing here.
			case 14:
				game.enterDoor((short) subType);
				break;
			case 23:
				player.spawn(targetId);
				break;
			case 22:
				// subType is the item id.
				GameMenu.getInstance().add(subType);
				dead = true;
				break;
			case 50:
				// subType is looked up among the block ids to find the list to run.
				game.runActionList(GameMain.indexOf(subType, game.blockIds));
				dead = true;
				break;
			}
		}
		if (input != null) {
			input.update();
		}
	}

	/** A fighter this entity spawned was beaten. */
	public void onDefeat() {
		dead = true;
	}
}

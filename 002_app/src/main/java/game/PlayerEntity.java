package game;

/**
 * Template entity (type 57) from the level's players file; new ones are copied from it.
 */
public class PlayerEntity extends Entity {
	public PlayerEntity() {
		super(57);
	}

	public PlayerEntity(PlayerEntity template) {
		// This runs the type 57 constructor first, then copies the template's values over it.
		this();
		copyFrom(template);
	}
}

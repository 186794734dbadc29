package game.hitbox;

/**
 * A door or wall object of a map (type 12).
 */
public class Gate extends MapObject {
}

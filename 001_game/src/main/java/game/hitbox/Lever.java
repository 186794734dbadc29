package game.hitbox;

/**
 * A switch object of a map (type 17).
 */
public class Lever extends MapObject {
}

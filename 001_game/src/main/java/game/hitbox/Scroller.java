package game.hitbox;

/**
 * A moving scenery object of a map (type 22).
 */
public class Scroller extends MapObject {
}

package game.hitbox;

/**
 * An area object of a map (type 45).
 */
public class TileArea extends MapObject {
}

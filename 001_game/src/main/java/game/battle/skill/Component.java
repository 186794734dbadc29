package game.battle.skill;

/**
 * Level is kept by progression. It calls recalculate and then onLevelUp after any level-up.
 */
public abstract class Component {
    public short level;

    public abstract void recalculate();

    public abstract void onLevelUp();
}

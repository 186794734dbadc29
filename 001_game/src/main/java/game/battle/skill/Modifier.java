package game.battle.skill;

/**
 * The hooks are applied to x, y, attack and maxAttack of a hit, in that order. See applyModifier.
 */
public interface Modifier {
    int applyThird(int value);

    int applyFourth(int value);

    int applySecond(int value);

    int applyFirst(int value);
}

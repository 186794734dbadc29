package game.actor2;

/**
 * The player's heads-up display, made with the player and handed out by BattleScene.getHud().
 */
public class Hud {
    private BattleScene owner;

    public Hud(BattleScene owner) {
        // This keeps the scene it belongs to.
        this.owner = owner;
    }
}

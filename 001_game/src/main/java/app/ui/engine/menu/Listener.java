package app.ui.engine.menu;

/**
 * Receives the dialogue a MenuModel plays.
 */
public interface Listener
{
}

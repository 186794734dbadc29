/*
 * Receives a numeric action code chosen from a menu.
 */
package app.screen;

public interface ActionHandler {
    public void handleAction(int action);
}

package a.a.c.c;

/**
 * On-screen buttons that turn touches into keys. No button is registered, so every touch goes
 * on to the menu and touch handlers.
 */
public class ButtonHandler
{
  /**
   * The key handler is not kept.
   */
  public ButtonHandler(KeyHandler keys)
  {
  }

  /**
   * These are always false, so every event passes on and the handle methods do nothing.
   */
  public boolean acceptsPress(int x, int y, int source)
  {
    return false;
  }

  public boolean acceptsRelease(int x, int y, int source)
  {
    return false;
  }

  public boolean acceptsDrag(int x, int y, int source)
  {
    return false;
  }

  public void handlePress(int x, int y, int source)
  {
  }

  public void handleRelease(int x, int y, int source)
  {
  }

  public void handleDrag(int x, int y, int source)
  {
  }
}

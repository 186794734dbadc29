package a.a.c.c;

/**
 * A touch menu over the keys. No menu area is registered, so it contains no point.
 */
public class MenuHandler
{
  /**
   * The key handler is not kept.
   */
  public MenuHandler(KeyHandler keys)
  {
  }

  /**
   * This is always false, so the menu takes no pointer event.
   */
  public boolean contains(int x, int y)
  {
    return false;
  }

  public void pointerPressed(int x, int y)
  {
  }

  public void pointerReleased(int x, int y)
  {
  }

  public void pointerDragged(int x, int y)
  {
  }
}

/*
 * Runs a fixed-budget game loop on its own thread and routes device input to shared static
 * handlers. The constructor fixes a 240x320 screen and builds the key handler first, because the
 * button and menu handlers are built from it. startThread launches run, which each frame calls
 * onTick, forces a synchronous repaint, then sleeps out the rest of frameBudgetMillis. paint
 * refreshes the key and touch handlers before renderContent draws.
 */
package a.a.c.b;

import a.a.c.c.ActionIds;
import a.a.c.c.ButtonHandler;
import a.a.c.c.KeyHandler;
import a.a.c.c.MenuHandler;
import a.a.c.c.TouchHandler;

import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends FullCanvas
  implements Runnable
{
  public static int frameBudgetMillis = 80;

  /**
   * Evaluated once at class load: with the 80 ms budget it is 1000 / 80 + 1 = 13, and later
   * changes to frameBudgetMillis do not update it.
   */
  public static final byte targetFps = (byte)(1000 / frameBudgetMillis + 1);

  protected volatile Thread renderThread;

  protected long lastFrameMillis;

  public static KeyHandler inputHandler;

  public static TouchHandler touchHandler;

  public static ButtonHandler buttonHandler;

  public static MenuHandler menuHandler;

  public static Graphics currentGraphics;

  public GameCanvas()
  {
    ScreenConfig.setResolution(240, 320);
    ScreenConfig.resetDeviceType();
    floatCreate();

    // Order matters: screen size and device type are set before any handler exists, and
    // inputHandler must be assigned before it is passed to the button and menu handlers.
    inputHandler = createInputHandler();
    touchHandler = createTouchHandler();
    buttonHandler = createButtonHandler(inputHandler);
    menuHandler = createMenuHandler(inputHandler);

    GraphicsUtil.initFonts();
  }

  protected KeyHandler createInputHandler()
  {
    // Left and right soft keys start as key codes -6 and -7 and are swapped when softKeysSwapped is set.
    int keyLeft = -6;
    int keyRight = -7;

    // Swap the soft keys
    if (ScreenConfig.softKeysSwapped)
    {
      int temp = keyLeft;
      keyLeft = keyRight;
      keyRight = temp;
    }

    ActionIds keyConfig = ActionIds.create(keyLeft, keyRight, 0);

    return KeyHandler.createKeyHandler(this, keyConfig);
  }

  protected TouchHandler createTouchHandler()
  {
    return KeyHandler.createTouchHandler(this, ActionIds.createDefault());
  }

  protected ButtonHandler createButtonHandler(KeyHandler input)
  {
    return new ButtonHandler(input);
  }

  protected MenuHandler createMenuHandler(KeyHandler input)
  {
    return new MenuHandler(input);
  }

  public void startThread()
  {
    // Any loop started earlier exits after its current frame, because run only continues while its
    // own thread is still the one stored in renderThread.
    renderThread = null;
    renderThread = new Thread(this);
    renderThread.start();
  }

  public void run()
  {
    Thread currentThread = Thread.currentThread();

    while (currentThread == renderThread)
      try
      {
        long frameStartTime = System.currentTimeMillis();

        onTick();

        repaint();
        serviceRepaints();

        // serviceRepaints blocks until paint has run, so the measured time covers both update and
        // drawing; e.g. a 30 ms frame then waits 50 ms, while a 95 ms frame only yields.
        lastFrameMillis = System.currentTimeMillis() - frameStartTime;

        if (lastFrameMillis < frameBudgetMillis)
          synchronized (this)
          {
            wait(frameBudgetMillis - lastFrameMillis);
          }
        else
          Thread.yield();
      }
      catch (Exception e)
      {
        // An exception ends only the current frame; the loop goes on with the next one.
        e.printStackTrace();
      }
  }

  protected void paint(Graphics g)
  {
    currentGraphics = g;

    inputHandler.update();
    touchHandler.update();

    renderContent(g);
  }

  protected void keyPressed(int keyCode)
  {
    inputHandler.keyPressed(keyCode);
  }

  protected void keyReleased(int keyCode)
  {
    inputHandler.keyReleased(keyCode);
  }

  protected void pointerPressed(int x, int y)
  {
    // Pointer events from the canvas always use source 0.
    handlePress(x, y, 0);
  }

  protected void pointerReleased(int x, int y)
  {
    handleRelease(x, y, 0);
  }

  protected void pointerDragged(int x, int y)
  {
    handleDrag(x, y, 0);
  }

  // Buttons take the pointer first, then the menu, then the touch handler
  protected void handlePress(int x, int y, int source)
  {
    if (buttonHandler.acceptsPress(x, y, source))
      buttonHandler.handlePress(x, y, source);
    else if (menuHandler.contains(x, y))
      menuHandler.pointerPressed(x, y);
    else
      touchHandler.pointerPressed(x, y);
  }

  protected void handleRelease(int x, int y, int source)
  {
    // Routing is decided per event from its own position, so a press and its release may reach
    // different handlers.
    if (buttonHandler.acceptsRelease(x, y, source))
      buttonHandler.handleRelease(x, y, source);
    else if (menuHandler.contains(x, y))
      menuHandler.pointerReleased(x, y);
    else
      touchHandler.pointerReleased(x, y);
  }

  protected void handleDrag(int x, int y, int source)
  {
    if (buttonHandler.acceptsDrag(x, y, source))
      buttonHandler.handleDrag(x, y, source);
    else if (menuHandler.contains(x, y))
      menuHandler.pointerDragged(x, y);
    else
      touchHandler.pointerDragged(x, y);
  }

  protected void onTick()
  {
  }

  public abstract void onUpdate();

  public abstract void onLateUpdate();

  protected abstract void renderContent(Graphics paramGraphics);

  private void floatCreate()
  {
  }

  public static InputStream openResource(String path)
  {
    // Resolves the path through the Class of Object and returns whatever getResourceAsStream
    // gives, which is null when the resource is absent.
    return new Object().getClass().getResourceAsStream(path);
  }
}

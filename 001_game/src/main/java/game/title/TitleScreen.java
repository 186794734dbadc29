package game.title;

import a.a.c.b.ScreenConfig;
import engine.core.ui.Screen;
import game.GameConfig;
import game.MainCanvas;

import javax.microedition.lcdui.Graphics;

public class TitleScreen
{
	private static TitleScreen instance;
    private Screen             screen;

    private TitleScreen()
    {
    }

    public static TitleScreen getInstance()
    {
        if (instance == null)
            instance = new TitleScreen();
        return instance;
    }

    public void init()
    {
        // A new Screen is built on every init(), taking the first-run flag as it stands at that
        // moment.
        this.screen = new Screen(GameConfig.isFirstRun);
        this.screen.setup(ScreenConfig.screenWidth, ScreenConfig.screenHeight,
                ScreenConfig.softKeysSwapped);
    }

    public void release()
    {
        this.screen.dispose();
    }

    /**
     * When the screen reports finished, a success turns the sound on and any other result turns it
     * off. The screen is then cleared, so init() must run again before the next paint() or
     * release().
     */
    public void paint(Graphics graphics)
    {
        this.screen.render(graphics);
        if (this.screen.isFinished())
        {
            if (this.screen.isSuccess())
            {
                MainCanvas.getInstance().enableSound();
            }
            else
            {
                MainCanvas.getInstance().disableSound();
            }
            this.screen = null;
        }
    }
}

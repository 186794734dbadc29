/*
 * Runs as the MIDlet entry point: the constructor records the single instance, takes the Display
 * and builds a MainCanvas as the root screen. startApp starts the canvas thread and makes it
 * current. pauseApp and destroyApp forward to the canvas hooks onUpdate and onLateUpdate, and exit
 * runs destroyApp before notifyDestroyed.
 */
package game;

import a.a.c.b.GameCanvas;
import a.a.c.b.ScreenConfig;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/* MIDP Application class */

public final class GameMidlet extends MIDlet {

    private static GameMidlet instance;

    protected Display display;

    protected GameCanvas root;

	public GameMidlet() {
        // getInstance returns this field, so it is null until the platform has built the MIDlet.
        instance = this;

        display = Display.getDisplay(this);

        root = new MainCanvas();
	}

	protected void startApp() {
		// initialize game

        try {

                root.startThread();
                showScreen( root );
		}
		catch ( Exception error )
		{
			// show error

			error.printStackTrace();
		}
	}

	protected void pauseApp() {

        root.onUpdate();
	}

    public void exit() {

        // destroyApp runs first so the canvas hook completes before notifyDestroyed tells the
        // platform the MIDlet is finished.
        destroyApp(true);
        notifyDestroyed();
    }

	protected void destroyApp( boolean unconditional ) {

        root.onLateUpdate();

    }
    
    // accessor
    
    public static GameMidlet getInstance() {
    	return instance;
    }

    // display methods

    public void showScreen( Displayable screen ) {
        display.setCurrent( screen );
    }
    
    public boolean vibrate( int duration ) {
    	// When the ScreenConfig flag is off this returns false without calling the Display;
    	// otherwise it returns Display.vibrate's own result.
    	return ScreenConfig.vibrationSupported ? display.vibrate( duration ) : false;
    }
}

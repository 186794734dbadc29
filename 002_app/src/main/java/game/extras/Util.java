package game.extras;

import app.ui.RenderUtil;
import game.GameScreen;

import javax.microedition.lcdui.Graphics;

/**
 * The first screen (GameScreen state 30): it hands on to the company logos at once.
 */
public final class Util {
	private static Util instance;

	public static Util getInstance() {
		if (instance == null) {
			instance = new Util();
		}
		return instance;
	}

	/**
	 * There is nothing to prepare: update leaves on the first frame.
	 */
	public void start() {
	}

	public void update() {
		// Every update moves to state 1, so this screen lasts a single frame.
		GameScreen.getInstance().setState((byte) 1);
	}

	public void render(Graphics g) {
		RenderUtil.fillBackground(g, 0);
	}
}

/*
 * Runs a modal prompt that shows an animated map sprite and a scrolling text marquee until the
 * player presses or holds the key named by an action code. A prompt is an ActionData of type 81
 * whose ten args hold the action code, a rectangle, flags, a draw position and a text id. newState
 * and newStateAt build that record, enter loads it into the static view state, resolve polls input
 * each frame and paint draws while active. setMapView must come before newStateAt, enter and
 * paint, and enter before resolve, because those read mapView and cursor.
 */
package game.battle;

import app.ui.Rect;
import app.ui.AnimatedSprite;
import a.a.c.c.ActionIds;
import a.a.c.b.GameCanvas;
import a.a.c.b.ScreenConfig;
import game.GameScreen;
import game.hud.TextPanel;

import javax.microedition.lcdui.Graphics;

public class BattleView {
	private static int scrollX;
	private static int scrollY;
	private static AnimatedSprite mapView;
	private static boolean active;
	private static Marquee cursor;
	private static String[] labels;

	public static void setMapView(AnimatedSprite view) {
		mapView = view;
	}

	/**
	 * Layout of args: 0 action code, 1-4 rect x/y/width/height, 5 ok flag, 6-7 draw position, 8
	 * text id, 9 hold flag; booleans are stored as 1 or 0.
	 */
	public static ActionData newState(int action, int x, int y, int width, int height,
			boolean ok, int scrollX, int scrollY, int textId, boolean b) {
		ActionData d = new ActionData(81);
		d.args = new int[10];
		d.args[0] = action;
		d.args[1] = x;
		d.args[2] = y;
		d.args[3] = width;
		d.args[4] = height;
		d.args[5] = ok ? 1 : 0;
		d.args[6] = scrollX;
		d.args[7] = scrollY;
		d.args[8] = textId;
		d.args[9] = b ? 1 : 0;
		return d;
	}

	public static ActionData newStateAt(int action, Rect rect, boolean ok,
			int textId, boolean b) {
		if(rect == null) {
			rect = new Rect();
		}

		// The map is centred horizontally and placed half its first frame's height below screen
		// centre; a 40-pixel-high frame on a 240x320 screen gives (120, 180).
		Rect mapRect = mapView.data.getFrameBox(0);
		int scrollX = ScreenConfig.halfScreenWidth;
		int scrollY = ScreenConfig.halfScreenHeight + mapRect.height / 2;
		return newState(action, rect.x, rect.y, rect.width, rect.height, ok,
				scrollX, scrollY, textId, b);
	}

	public static void enter(ActionData d) {
		scrollX = d.args[6];
		scrollY = d.args[7];
		mapView.setSequence(mapKind(d.args[0]));
		active = true;
		labels = TextPanel.fontCache.getLines(d.args[8]);
		int w = ScreenConfig.screenWidth - 40;
		int h = 60;
		cursor = new Marquee(w, h);
		cursor.setText(TextPanel.joinLines(labels));
	}

	public static boolean resolve(ActionData d) {
		boolean done = false;
		long idA = idOf(d.args[0]);
		// A zero args[9] waits for a press, or for the down action also a touch on slot 0; a
		// nonzero value waits for the key to be held.
		if(d.args[9] == 0) {
			if(GameCanvas.inputHandler.isPressed(idA)) {
				done = true;
			}

			if(idA == ActionIds.DOWN && GameScreen.getInstance().isSlotTouched(0)) {
				done = true;
			}
		} else if(GameCanvas.inputHandler.isHeld(idA)) {
			done = true;
		}

		cursor.update();
		active = !done;
		return done;
	}

	private static long idOf(int param) {
		switch(param) {
		case 0:
			return ActionIds.SOFT_LEFT;
		case 1:
			return ActionIds.SOFT_RIGHT;
		case 2:
			return ActionIds.STAR;
		case 3:
			return ActionIds.POUND;
		case 4:
			return ActionIds.UP;
		case 5:
			// Either fire or the 5 key completes action 5.
			return ActionIds.FIRE | ActionIds.NUM5;
		case 6:
			return ActionIds.LEFT;
		case 7:
			return ActionIds.DOWN;
		case 8:
			return ActionIds.RIGHT;
		case 9:
			return ActionIds.CLEAR;
		default:
			return 0L;
		}
	}

	private static int mapKind(int param) {
		switch(param) {
			case 4:
				return 1;
			case 5:
				return 0;
			case 6:
				return 2;
			case 7:
				return 4;
			case 8:
				return 3;
		}

		return 0;
	}

	public static void update(ActionData d) {
		switch(d.args[0]) {
		default:
			return;
		}
	}

	public static boolean isOpenAction(ActionData d) {
		boolean open = false;
		switch(d.args[0]) {
		case 1:
		case 2:
		case 3:
		case 4:
			break;
		default:
			open = true;
			break;
		}

		return open;
	}

	public static void paint(Graphics g) {
		if(active) {
			byte y = 60;
			TextPanel.drawFrame(g, 0, y);
			mapView.draw(g, scrollX, scrollY);
			mapView.nextFrame();
			Rect rect = mapView.data.getFrameBox(0);
			int cursorX = 20;
			// Puts the marquee above the map sprite, clearing the frame height, the 60-pixel panel
			// offset and 3 more pixels.
			int cursorY = scrollY - rect.height - y - 3;
			cursor.paint(g, cursorX, cursorY, 17);
		}
	}

	public static void hide() {
		active = false;
	}
}

/*
 * Keeps the player's bag as an ordered list of item ids, shared through one lazily made instance.
 * Pickups on the map call add, and open hands control to it. While GameMain is in state 14, tick
 * reads one key per frame and draw lists the names. Use looks each id up in GameMain's entry table
 * to credit stamina. readState and writeState carry the list through the save record, and
 * readState clears it before reading.
 */
package game;

import app.ui.GameCanvas;
import app.ui.RenderUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game bag (GameMain state 14): what the player has picked up. Up and down choose an item,
 * fire uses it: its first value goes to stamina and it leaves the bag. Its part of the save record
 * is: short count, count x int id.
 */
public final class GameMenu {
	private static GameMenu instance;
	/**
	 * Ids are kept in the order they were added, and a repeated id stays as a separate entry; they
	 * are boxed as Integer because a Vector holds objects.
	 */
	private Vector items = new Vector();
	/**
	 * Index of the chosen entry. While the bag has items it stays within 0..size-1, and it is 0
	 * when the bag is empty.
	 */
	private int cursor;

	public static GameMenu getInstance() {
		if (instance == null) {
			instance = new GameMenu();
		}
		return instance;
	}

	public void add(int id) {
		items.addElement(new Integer(id));
	}

	public void open() {
		cursor = 0;
		GameCanvas.resetKeys();
		GameMain.getInstance().setState((byte) 14);
	}

	public void tick() {
		// The else-if chain allows one action per tick, and a soft key wins over the rest. Either
		// soft key returns GameMain to state 2, the play state the tests wait for after loading.
		if (GameCanvas.isPressed(GameCanvas.softRightOrMidBits) || GameCanvas.isPressed(GameCanvas.softLeftBits)) {
			GameCanvas.resetKeys();
			GameMain.getInstance().setState((byte) 2);
		} else if (GameCanvas.isPressed(GameCanvas.upOrKey2Bits) && cursor > 0) {
			cursor--;
		} else if (GameCanvas.isPressed(GameCanvas.downOrKey8Bits) && cursor < items.size() - 1) {
			cursor++;
		} else if (GameCanvas.isPressed(GameCanvas.key5Bits | GameCanvas.fireBits) && cursor < items.size()) {
			use();
		}
	}

	private void use() {
		GameMain game = GameMain.getInstance();
		// A negative index means the id is not in the table. The item is still removed but gives
		// no stamina.
		int index = game.findEntryIndex(((Integer) items.elementAt(cursor)).intValue());
		if (index >= 0) {
			game.player.addStamina(game.getFirstValue(index));
		}
		items.removeElementAt(cursor);
		// This pulls the cursor back only when the last entry was removed. For example, with 3
		// items and cursor 2, the size drops to 2 and the cursor moves to 1. Removing from the
		// middle leaves the cursor on the item that slid into its place.
		if (cursor > 0 && cursor == items.size()) {
			cursor--;
		}
	}

	public void draw(Graphics g) {
		GameMain game = GameMain.getInstance();
		RenderUtil.fillBackground(g, 0);
		RenderUtil.applyFont(g);
		g.setColor(9483775);
		g.drawString("背包", GameCanvas.centerX, 2, Graphics.HCENTER | Graphics.TOP);
		int y = RenderUtil.fontHeight + 6;
		for (int i = 0; i < items.size(); i++) {
			int index = game.findEntryIndex(((Integer) items.elementAt(i)).intValue());
			// Unknown ids are skipped without moving y. The highlight still compares against the
			// Vector index, so it follows the cursor.
			if (index >= 0) {
				// the chosen item stands out
				g.setColor(i == cursor ? 15100779 : 14259797);
				g.drawString(game.getName(index), 10, y, Graphics.LEFT | Graphics.TOP);
				y += RenderUtil.fontHeight + 2;
			}
		}
		GameScreen.getInstance().drawSoftKeys(g, (byte) 2, (byte) 4);
	}

	public void readState(DataInputStream in) throws IOException {
		// Clearing first makes the loaded items replace the current bag rather than add to it.
		reset();
		// The count is read as a signed short, so a negative count gives an empty bag.
		int count = in.readShort();
		for (int i = 0; i < count; i++) {
			add(in.readInt());
		}
	}

	public void writeState(DataOutputStream out) throws IOException {
		out.writeShort(items.size());
		for (int i = 0; i < items.size(); i++) {
			out.writeInt(((Integer) items.elementAt(i)).intValue());
		}
	}

	public void reset() {
		items.removeAllElements();
	}
}

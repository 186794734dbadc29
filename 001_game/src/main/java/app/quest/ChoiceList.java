/*
 * Shows a horizontal row of reward item cells with their counts, highlights the selected cell, and
 * can show gold and experience figures; left and right input moves the selection. The owner must
 * call setItems before paint, getSelected or moveCursor, because each of them reads the items
 * array. setCounts turns the two totals into packed digit arrays for paint, and a total of zero
 * hides that figure. The two static images are shared by all instances and must be assigned before
 * the experience figure is painted.
 */
package app.quest;

import app.screen.GridCell;
import app.screen.InventoryMenu;
import a.a.c.b.ScreenConfig;
import app.ui.AnimatedSprite;
import app.ui.TileSheet;
import app.shape.Geometry;
import game.MainCanvas;
import game.actor2.EventObject;

import javax.microedition.lcdui.Graphics;

public class ChoiceList {
	private AnimatedSprite background;
	public static AnimatedSprite cursorImage;
	public static TileSheet numberFont;
	private GridCell[] items;
	private int selectedIndex;
	private int[] countsA, countsB;
	public int gold, experience;

	public ChoiceList(AnimatedSprite background) {
		this.background = background;
	}

	/**
	 * Returns null when there are no items, so callers can test for an empty reward row.
	 */
	public EventObject getSelected() {
		if (this.items.length == 0)
			return null;
		return this.items[this.selectedIndex].getItem();
	}

	public void paint(Graphics g, int cx, int cy) {
		if (this.background != null)
			this.background.draw(g, ScreenConfig.halfScreenWidth, cy + 18);
		// The first cell sits 27 px right of cx and 59 px below cy, and each later cell is 22 px
		// further right; for example, the third cell is at cx+71.
		int x = cx + 27;
		int y = cy + 59;
		for (int i = 0; i < this.items.length; i++) {
			this.items[i].setPosition(x, y);
			this.items[i].draw(g);
			// The count is drawn bottom-anchored 2 px above the cell's position.
			InventoryMenu.numberSprite.drawCells(g, Geometry.pack(this.items[i].getCount()), x, y - 2, 0,
					Graphics.HCENTER | Graphics.BOTTOM);
			if (this.selectedIndex == i)
				InventoryMenu.getInstance().drawPanel(g, x, y);
			x += 22;
		}
		int rewardY = cy + 32;
		if (this.countsA != null)
			InventoryMenu.drawCoin(g, this.countsA, cx + 15, rewardY);
		if (this.countsB != null) {
			int bonusX = cx + 107;
			cursorImage.drawFrame(g, 3, 0, bonusX, rewardY);
			numberFont.drawCells(g, this.countsB, bonusX, rewardY, 0, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	public void setItems(GridCell[] items) {
		this.items = items;
	}

	public void setCounts(int gold, int experience) {
		this.gold = gold;
		this.experience = experience;
		// Zero is stored as null, so paint skips that figure entirely.
		if (gold == 0) {
			this.countsA = null;
		} else {
			this.countsA = Geometry.pack(gold);
		}
		if (experience == 0) {
			this.countsB = null;
		} else {
			this.countsB = Geometry.pack(experience);
		}
	}

	public GridCell[] getItems() {
		return this.items;
	}

	public void reset() {
		this.selectedIndex = 0;
	}

	/**
	 * The cursor wraps: left on index 0 goes to the last item, and right on the last item goes to
	 * 0. Left wins when both are pressed.
	 */
	public void moveCursor() {
		if (this.items.length == 0)
			return;
		if (MainCanvas.isLeftPressed()) {
			this.selectedIndex--;
			if (this.selectedIndex < 0)
				this.selectedIndex = this.items.length - 1;
		} else if (MainCanvas.isRightPressed()) {
			this.selectedIndex++;
			if (this.selectedIndex >= this.items.length)
				this.selectedIndex = 0;
		}
	}
}

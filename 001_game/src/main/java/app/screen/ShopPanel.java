/*
 * Builds and draws a character status panel from the hero's numbers in BattleScene. The
 * constructor loads the frame, fonts, background and ten cursor boards once. init turns the hero's
 * values into label arrays: statLines for the left column, bottomIcons for the bar and statRows
 * for the right grid. paint draws the background, the two grids and the bar. init must run before
 * paint, because until then statLines entries and bottomIcons are null and experienceMax is zero.
 */
package app.screen;

import app.shape.Geometry;
import app.ui.AnimatedSprite;
import app.ui.TileSheet;
import game.actor2.BattleScene;
import game.battle.GridBoard;
import game.battle.skill.Creature;
import game.SpriteCache;

import javax.microedition.lcdui.Graphics;

class ShopPanel extends Widget {
	private AnimatedSprite frame;
	private TileSheet nameFont;
	public static TileSheet statFont;
	private TileSheet priceFont;
	private AnimatedSprite background;
	private int rowHeight;
	GridBoard[] buttons;
	/**
	 * Indexed in step with statRows; a -1 marks a cell drawGrid skips, so rows 1, 10 and 11 of the
	 * layout are built but never drawn.
	 */
	private static final int[] slotIcons = { 5, -1, 6, 11, 7, 10, 8, 12, 9, 13, -1, -1 };
	int[][] statRows = new int[12][];
	/**
	 * Only even indices carry an icon, so the left grid draws statLines 0, 2 and 4 and the {-1}
	 * entries are placeholders.
	 */
	int[] leftIcons = { 1, -1, 2, -1, 3, -1 };
	int[][] statLines = new int[6][];
	int[] bottomIcons;
	int experience;
	int experienceMax;

	ShopPanel() {
		loadSprites();
	}

	void enter() {
	}

	void loadSprites() {
		frame = SpriteCache.getTile(5004003);
		nameFont = TileSheet.fromGridSize(SpriteCache.getFirstFrame(5004005).getImage(), 1, 12);
		statFont = TileSheet.fromGridSize(SpriteCache.getFirstFrame(5004008).getImage(), 1, 11);
		priceFont = TileSheet.fromGridSize(SpriteCache.getFirstFrame(5004009).getImage(), 1, 13);
		background = SpriteCache.getTile(5004011);
		// Vertical step between grid rows: the width of the frame's first box plus 3 pixels.
		rowHeight = frame.data.getFrameBox(0).width + 3;
		AnimatedSprite icons = SpriteCache.getTile(5004010);
		buttons = new GridBoard[10];
		GridBoard wide = GridBoard.createSized(icons, 168, 17, 0, 0, 0, 0);
		GridBoard narrow = GridBoard.createSized(icons, 71, 17, 0, 0, 0, 0);
		GridBoard medium = GridBoard.createSized(icons, 96, 17, 0, 0, 0, 0);

		// Index 0 gets the 168-wide board, other even indices the 71-wide one and odd indices the
		// 96-wide one. The same board object is shared by every index of its kind.
		for (int i = 0; i < 10; i++) {
			if (i == 0) {
				buttons[0] = wide;
			} else {
				buttons[i] = i % 2 == 0 ? narrow : medium;
			}
		}
	}

	void update() {
	}

	public void init() {
		// Stats are recalculated first so that getStat and getStats below read current values.
		BattleScene.getInstance().world.recalculate();
		Creature hero = BattleScene.getInstance().world;
		statLines[0] = concat(Geometry.pack(hero.level), null, null);
		statLines[1] = new int[] { -1 };
		statLines[2] = concat(Geometry.pack(BattleScene.getInstance().health.getValue()), new int[] { 11 },
				Geometry.pack(hero.getStat(8)));
		statLines[3] = new int[] { -1 };
		statLines[4] = concat(Geometry.pack(BattleScene.getInstance().energy.getValue()), new int[] { 11 },
				Geometry.pack(hero.getStat(9)));
		statLines[5] = new int[] { -1 };
		// experience takes the meter's current value and experienceMax its maximum; drawBar uses them as
		// used and total.
		experience = BattleScene.getInstance().damageMeter.getCurrentCount();
		experienceMax = BattleScene.getInstance().damageMeter.getThreshold();
		// concat puts its third argument first, so the bar label reads experienceMax, separator
		// 10, then experience.
		bottomIcons = concat(Geometry.pack(experience), new int[] { 10 }, Geometry.pack(experienceMax));
		statRows = buildLayout(hero.getStats());
	}

	/**
	 * Each row holds the Geometry.pack array for a stat, optionally joined by separator 11 to a
	 * second stat or preceded by separator 10. Because of concat's order, row 0 is stats[3], 11,
	 * stats[4], and row 3 is 10 followed by the damage reduction for stats[5].
	 */
	public static int[][] buildLayout(int[] stats) {
		int[][] layout = new int[12][];
		layout[0] = concat(Geometry.pack(stats[4]), new int[] { 11 }, Geometry.pack(stats[3]));
		layout[1] = new int[] { -1 };
		layout[2] = concat(Geometry.pack(stats[5]), null, null);
		layout[3] = concat(Geometry.pack(Creature.damageReduction(stats[5])), new int[] { 10 }, null);
		layout[4] = concat(Geometry.pack(stats[6]), new int[] { 10 }, null);
		layout[5] = concat(Geometry.pack(stats[12]), null, null);
		layout[6] = concat(Geometry.pack(stats[11]), new int[] { 10 }, null);
		layout[7] = concat(Geometry.pack(stats[13]), new int[] { 10 }, null);
		layout[8] = concat(Geometry.pack(stats[10]), new int[] { 10 }, null);
		layout[9] = concat(Geometry.pack(stats[7]), new int[] { 10 }, null);
		layout[10] = concat(Geometry.pack(stats[8]), null, null);
		layout[11] = concat(Geometry.pack(stats[9]), null, null);
		return layout;
	}

	// Joins the arrays in reverse order: first, then middle, then last.
	public static int[] concat(int[] last, int[] middle, int[] first) {
		int lastLength = last == null ? 0 : last.length;
		int middleLength = middle == null ? 0 : middle.length;
		int firstLength = first == null ? 0 : first.length;
		// A null argument adds no length. For example, concat({1,2},{11},{3}) gives {3,11,1,2},
		// and concat({4},null,null) gives {4}.
		int[] result = new int[lastLength + middleLength + firstLength];
		if (first != null) {
			System.arraycopy(first, 0, result, 0, firstLength);
		}

		if (middle != null) {
			System.arraycopy(middle, 0, result, firstLength, middleLength);
		}

		if (last != null) {
			System.arraycopy(last, 0, result, firstLength + middleLength, lastLength);
		}

		return result;
	}

	boolean isVisible() {
		return false;
	}

	void paint(Graphics g, int x, int y) {
		background.drawFrame(g, 0, 0, x + 5, y - 1);
		drawGrid(g, x + 90, y + 17, leftIcons, statLines, frame, nameFont, 0, rowHeight, false);
		drawBar(g, x + 35, y + 68, bottomIcons, experience, experienceMax);
		drawGrid(g, x + 35, y + 84, slotIcons, statRows, frame, priceFont, 97, rowHeight, true);
	}

	void drawBar(Graphics g, int x, int y, int[] labels, int used, int total) {
		int barWidth = 130;
		// Integer division truncates the fill. For example, used 45 of total 90 gives 45*130/90 =
		// 65 pixels.
		int fillWidth = used * barWidth / total;
		frame.drawFrame(g, 3, 0, x, y);
		g.setColor(0);
		g.fillRect(x + 2, y - 3, barWidth, 3);
		g.setColor(16745728);
		g.fillRect(x + 2, y - 3, fillWidth, 3);
		statFont.drawCells(g, labels, x + barWidth / 2, y - 3, 0, 33);
	}

	void drawGrid(Graphics g, int x, int y, int[] labels, int[][] texts, AnimatedSprite bg, TileSheet textFont, int colOffset,
			int rowOffset, boolean drawCursor) {
		for (int i = 0; i < labels.length; ++i) {
			// Cells go two per row. For example, i = 5 gives col 1 and row 2, so the cell sits at
			// x + colOffset and y + 2*rowOffset.
			int col = i % 2;
			int row = i / 2;
			int cellX = x + colOffset * col;
			int cellY = y + rowOffset * row;
			int label = labels[i];
			// The cursor is shifted left by 32 for even cells and 57 for odd ones, matching the
			// narrower and wider boards.
			int cursorOffset = i % 2 == 0 ? 32 : 57;
			if (label != -1) {
				if (drawCursor) {
					// buttons has ten entries, so with drawCursor set every labelled index must be
					// below 10.
					buttons[i].moveCursor(cellX - cursorOffset, cellY - 14);
					buttons[i].paintCursor(g, true, 1254228);
				}

				// Frame indices are the label minus one.
				bg.drawFrame(g, label - 1, 0, cellX, cellY);
				textFont.drawCells(g, texts[i], cellX + 2, cellY, 0, 36);
			}
		}
	}
}

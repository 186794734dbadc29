/*
 * Shows five skills as a board of nodes, each with a level bar and digits, and lets the player
 * move between nodes and open a skill's details. Mode 1 reads movement keys, mode 2 keeps the
 * details open until Panel.canGoRight closes them, and mode 0 has handed control back to
 * GameScreen. init takes a snapshot of levels and progress from BattleScene.skills, so the bars
 * change only when the panel is initialised again.
 */
package app.screen;

import a.a.c.b.GraphicsUtil;
import app.ui.AnimatedSprite;
import app.ui.TileSheet;
import a.a.c.g.SpriteImage;
import app.shape.Geometry;
import game.MainCanvas;
import game.SpriteCache;
import game.actor2.BattleScene;
import game.battle.GridBoard;

import javax.microedition.lcdui.Graphics;

/**
 * Board of five skill nodes with level progress bars and cross navigation.
 */
public class SkillBoardPanel extends Widget {
	int currentIndex;
	short[][] nodeTable;
	private static final short[][] NODE_POS = { { 15, 15 }, { 97, 15 },
			{ 15, 65 }, { 97, 65 }, { 56, 114 } };
	SpriteImage labelFont;
	TileSheet valueFont;
	AnimatedSprite frameImage;
	GridBoard nodeFrame;
	AnimatedSprite lineImage;
	byte mode;
	int[][] levelDigits = new int[5][];
	int[] skillProgress = new int[5];
	int[] skillProgressMax = new int[5];
	/**
	 * Maps board position to skill index: position 1 shows skills[2] and position 2 shows
	 * skills[1].
	 */
	final int[] DISPLAY_ORDER;

	public SkillBoardPanel() {
		this.DISPLAY_ORDER = new int[] { 0, 2, 1, 3, 4 };
		this.initNodes();
	}

	void enter() {
		this.setMode((byte) 1);
		this.selectNodeByLevel(1);
	}

	void initNodes() {
		// Each row holds the node number, then the targets for up, down, left and right as
		// handleInput3 reads them. Down from node 3 or 4 leads to node 5, and down from node 5
		// wraps to node 1.
		this.nodeTable = new short[][] { { 1, -1, 3, 2, 2 },
				{ 2, -1, 4, 1, 1 }, { 3, 1, 5, 4, 4 }, { 4, 2, 5, 3, 3 },
				{ 5, 3, 1, 3, 4 } };
		this.selectNodeByLevel(1);
		this.labelFont = SpriteCache
				.getFirstFrame(5004006);
		this.valueFont = TileSheet
				.fromGridSize(SpriteCache
						.getFirstFrame(5004007).getImage(), 1, 10);
		this.frameImage = SpriteCache.getTile(310002);
		this.nodeFrame = GridBoard.createSized(SpriteCache.getTile(5004010),
				22, 22, 0, 0, 0, 0);
		this.lineImage = SpriteCache.getTile(5004015);
	}

	void setMode(byte newMode) {
		this.mode = newMode;
		switch (this.mode) {
		case 0: {
			GameScreen.getInstance().menu.setSlots(
					(byte) -1, (byte) -1);
			break;
		}
		case 1: {
			GameScreen.getInstance().menu
					.setSlots((byte) 1, (byte) 4);
			break;
		}
		case 2: {
			GameScreen.getInstance().menu.setSlots(
					(byte) -1, (byte) 4);
			break;
		}
		}
	}

	void update() {
		switch (this.mode) {
		case 1: {
			this.handleInput3();
			break;
		}
		case 2: {
			if (Panel.canGoRight()) {
				ItemInfoPanel.getInstance().reset();
				this.setMode((byte) 1);
			}
			break;
		}
		}
	}

	private void handleInput3() {
		if (MainCanvas.isLeftPressed()) {
			this.moveTo(3);
		} else if (MainCanvas.isRightPressed()) {
			this.moveTo(4);
		} else if (MainCanvas.isUpPressed()) {
			if (!this.moveTo(1)) {
				this.exit();
			}
		} else if (MainCanvas.isDownPressed()) {
			// Unlike SkillTreePanel, down at an edge does nothing here.
			this.moveTo(2);
		} else if (Panel.canGoRight()) {
			this.exit();
		} else if (Panel.canGoLeft()) {
			this.setMode((byte) 2);
			ItemInfoPanel.getInstance().setSkill(
					BattleScene.skills[this.DISPLAY_ORDER[this.nodeTable[this.currentIndex][0] - 1]]);
		}
	}

	private boolean moveTo(int direction) {
		// direction is a column of nodeTable; -1 means there is no neighbour, and the cursor stays
		// where it is.
		short next = this.nodeTable[this.currentIndex][direction];
		if (next != -1) {
			this.currentIndex = next - 1;
			return true;
		}

		return false;
	}

	/**
	 * Rows are scanned to the end, so the last matching row wins; with no match, currentIndex is
	 * unchanged.
	 */
	public void selectNodeByLevel(int level) {
		int row;
		for (row = 0; row < this.nodeTable.length; ++row) {
			if (this.nodeTable[row][0] == level) {
				this.currentIndex = row;
			}
		}
	}

	public void exit() {
		this.setMode((byte) 0);
		GameScreen.getInstance().reset();
	}

	void paint(Graphics g, int x, int y) {
		short[][] positions = NODE_POS;
		int length = positions.length;
		short selected = this.nodeTable[this.currentIndex][0];

		int i = 0;
		while(i < length) {
			int nodeX = x + NODE_POS[i][0];
			int nodeY = y + NODE_POS[i][1];
			this.nodeFrame.moveCursor(nodeX, nodeY);
			this.nodeFrame.paintCursor(g, true, 1254228);
			BattleScene.skills[this.DISPLAY_ORDER[i]].paintTower(g, nodeX + 11, nodeY + 21, false, false);
			this.paintNodeBar(g, nodeX + 20, nodeY + 20, this.levelDigits[i], this.skillProgress[i], this.skillProgressMax[i]);
			// selected is 1-based while i is 0-based, hence the minus one.
			if(i == selected - 1&& this.mode == 1) {
				this.frameImage.draw(g, nodeX + 11, nodeY + 22);
				this.frameImage.setFrame(0);
			}
			++i;
		}
		this.lineImage.drawFrame(g, 0, 0, x + 27, y + 55);
		this.lineImage.drawFrame(g, 0, 0, x + 110, y + 55);
		this.lineImage.drawFrame(g, 1, 0, x + 67, y + 111);
	}

	void paintNodeBar(Graphics g, int x, int y, int[] icons, int level, int maxLevel) {
		int left = 5 + x;
		int barWidth = 45;
		g.setColor(0x0b041c);
		g.fillRect(left, y - 1, barWidth, 3);
		g.setColor(0xff0024);
		// The fill width is 45 * level / maxLevel in integer arithmetic, so 3 of 10 gives 13
		// pixels. maxLevel must be nonzero, and a level above it draws past the track.
		g.fillRect(left, y - 1, barWidth * level / maxLevel, 3);

		GraphicsUtil.drawSprite(g, this.labelFont, left, y - 5, 32 | 4);
		this.valueFont.drawCells(g, icons, left + this.labelFont.getWidth() + 2, y - 5, 0, 32 | 4);
	}

	/**
	 * Runs whenever this tab is selected, so the shown values are refreshed only then.
	 */
	public void init() {
		int i;
		for(i = 0; i < 5; ++i) {
			this.levelDigits[i] = Geometry.pack(BattleScene.skills[this.DISPLAY_ORDER[i]].level);
			this.skillProgress[i] = BattleScene.skills[this.DISPLAY_ORDER[i]].progression.getCurrentCount();
			this.skillProgressMax[i] = BattleScene.skills[this.DISPLAY_ORDER[i]].progression.getThreshold();
		}

	}
}

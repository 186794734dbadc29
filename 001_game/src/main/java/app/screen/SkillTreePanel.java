/*
 * Shows four item slots above the shared inventory list, where the player picks a slotted item,
 * opens an action list for it, and can view or upgrade it. State 1 gives input to InventoryMenu, 2
 * moves between nodes, 3 runs the ChoiceList and 4 shows item details. State 5 asks to confirm an
 * upgrade and state 6 waits for a key after upgrading. ChoiceList reports the chosen entry through
 * handleAction, and most returns to state 2 assign the field directly so the node cursor is kept.
 */
package app.screen;

import app.ui.AnimatedSprite;
import game.MainCanvas;
import game.SpriteCache;
import game.actor2.BattleScene;
import game.actor2.EventObject;
import game.battle.GridBoard;

import javax.microedition.lcdui.Graphics;

/**
 * Node menu with four slots laid out as a 2x2 grid.
 */
public class SkillTreePanel extends Widget implements ActionHandler {
	private static SkillTreePanel instance;
	private ChoiceList menu;
	/**
	 * Takes values 0 to 6; setState runs a state's entry action, while direct assignment skips it.
	 */
	public byte state;
	int currentRow;
	short[][] nodeTable;
	private static final int[][] NODE_POS = { { 48, 20 }, { 130, 20 },
			{ 48, 46 }, { 130, 46 } };
	AnimatedSprite frameImage;
	GridBoard nodeFrame;
	AnimatedSprite selectImage;

	public static SkillTreePanel getInstance() {
		if (instance == null) {
			instance = new SkillTreePanel();
		}
		return instance;
	}

	private SkillTreePanel() {
		initMenu();
	}

	void initMenu() {
		menu = new ChoiceList(this);
		menu.setFlag((byte) 0);
		menu.setFlag((byte) 3);
		initNodes();
	}

	void enter() {
		this.setState((byte) 1);
	}

	void setState(byte newState) {
		this.state = newState;
		switch (this.state) {
		case 1: {
			InventoryMenu.getInstance().setSourceKind((byte) 0);
			break;
		}
		case 2: {
			GameScreen.getInstance().menu
					.setSlots((byte) 1, (byte) 4);
			// Entering state 2 through setState always puts the cursor back on node 3.
			this.selectNodeByLevel(3);
			break;
		}
		case 3: {
			EventObject selected = this.getSelectedItem();
			// Relies on paintNodes having stored the item's position and on handleInput2 having
			// checked that the item is non-null.
			this.menu.layout(selected, selected.getX(), selected.getY());
			GameScreen.getInstance().menu
					.setSlots((byte) 1, (byte) 4);
			break;
		}
		case 4: {
			GameScreen.getInstance().menu
					.setSlots((byte) 1, (byte) 4);
			break;
		}
		case 5: {
			ItemInfoPanel.getInstance().showTip("您是否要升级这件装备？");
			break;
		}
		}
	}

	void update() {
		switch (this.state) {
		case 1: {
			InventoryMenu.getInstance().update();
			break;
		}
		case 2: {
			this.handleInput2();
			break;
		}
		case 3: {
			this.menu.handleKeys();
			if (Panel.canGoRight()) {
				this.state = 2;
			}
			break;
		}
		case 4: {
			if (!Panel.canGoRight() && !Panel.canGoLeft()) {
				break;
			}

			ItemInfoPanel.getInstance().reset();
			ItemInfoPanel.getInstance().hideTip();
			this.state = 2;
			break;
		}
		case 5: {
			// Left confirms: the item is upgraded, state 6 is set and a save is prepared. Right
			// cancels and hides the tip.
			if (Panel.canGoLeft()) {
				InventoryMenu.getInstance().upgradeItem(
						this.getSelectedItem());
				this.setState((byte) 6);
				game.GameScreen.getInstance().prepareSave();
				break;
			}

			if (Panel.canGoRight()) {
				ItemInfoPanel.getInstance().hideTip();
				this.state = 2;
			}
			break;
		}
		case 6: {
			if (!Panel.canGoLeft() && !Panel.canGoRight()) {
				break;
			}

			ItemInfoPanel.getInstance().hideTip();
			this.state = 2;
			break;
		}
		}
	}

	private EventObject getSelectedItem() {
		// May return null for an empty slot; node numbers are 1-based while scene indices are
		// 0-based.
		return BattleScene.getInstance().scene.get(this.nodeTable[this.currentRow][0] - 1);
	}

	public void openDetail() {
		this.setState((byte) 2);
	}
	
	void paint(Graphics g, int x, int y) {
		this.paintNodes(g, x, y);
		InventoryMenu.getInstance().paint(g, x,
				y + 85);
		if (this.state == 3) {
			this.menu.paint(g);
		}
	}

	private void paintNodes(Graphics graphics, int x, int y) {
		int length = NODE_POS.length;
		short selected = this.nodeTable[this.currentRow][0];
		
		this.frameImage.drawFrame(graphics, 0, 0,
				x + 63, y+2);
		int i = 0;
		while(i < length) {
			int nodeX = x + NODE_POS[i][0];
			int nodeY = y + NODE_POS[i][1];
			EventObject slotItem = BattleScene.getInstance().scene.get(i);
			if(slotItem != null) {
				// The position is stored on every paint so that state 3 can place the action list
				// at the item.
				slotItem.setPosition(nodeX, nodeY+11);
				slotItem.paintAt(graphics, nodeX, nodeY+11);
			}

			this.nodeFrame.moveCursor(nodeX-11, nodeY-11);
			this.nodeFrame.paintCursor(graphics, false, 1254228);
			if(i == selected - 1 && this.state == 2) {
				this.selectImage.draw(graphics, nodeX, nodeY+11);
				this.selectImage.setFrame(0);
			}
			++i;
		}

	}

	private void initNodes() {
		// each row: node number, then the target node for directions 1 to 4 (-1 = none)
		this.nodeTable = new short[][] { { 1, -1, 3, 2, 2 },
				{ 2, -1, 4, 1, 1 }, { 3, 1, -1, 4, 4 }, { 4, 2, -1, 3, 3 } };
		this.selectNodeByLevel(3);
		this.frameImage = SpriteCache.getTile(5004011);
		this.selectImage = SpriteCache.getTile(310002);
		this.nodeFrame = GridBoard.createSized(SpriteCache.getTile(5004010),
				22, 22, 0, 0, 0, 0);
	}

	private void handleInput2() {
		if (MainCanvas.isLeftPressed()) {
			this.tryMove(3);
		} else if (MainCanvas.isRightPressed()) {
			this.tryMove(4);
		} else if (MainCanvas.isUpPressed()) {
			// When a direction has no neighbour, up leaves the screen and down falls back to
			// the inventory.
			if (!this.tryMove(1)) {
				this.exit();
			}
		} else if (MainCanvas.isDownPressed()) {
			if (!this.tryMove(2)) {
				this.setState((byte) 1);
			}
		} else if (Panel.canGoRight()) {
			this.exit();
		} else if (Panel.canGoLeft()
				&& this.getSelectedItem() != null) {
			this.setState((byte) 3);
		}
	}

	private boolean tryMove(int direction) {
		short next = this.nodeTable[this.currentRow][direction];
		if (next != -1) {
			this.currentRow = next - 1;
			return true;
		}

		return false;
	}

	public void selectNodeByLevel(int level) {
		int row;
		for (row = 0; row < this.nodeTable.length; ++row) {
			if (this.nodeTable[row][0] == level) {
				this.currentRow = row;
			}
		}
	}

	public void exit() {
		this.setState((byte) 0);
		GameScreen.getInstance().reset();
	}

	/**
	 * Action 0 opens the selected item's details without a price, and action 3 asks for upgrade
	 * confirmation; other actions are ignored.
	 */
	public void handleAction(int action) {
		switch (action) {
		case 0: {
			this.setState((byte) 4);
			ItemInfoPanel.getInstance().setItem(
					this.getSelectedItem(), false);
			break;
		}
		case 3: {
			this.setState((byte) 5);
			break;
		}
		}
	}

	public void init() {
		InventoryMenu.getInstance().selectFirst();
	}
}

/*
 * Runs the single shop screen as a state machine on mode. In mode 0 the player browses the item
 * grid, mode 1 passes control to InventoryMenu, mode 2 shows the action menu, mode 3 item details,
 * mode 4 a quantity stepper and mode 5 a message. update and paint both branch on mode.
 * handleAction receives the action menu's choice: 0 opens details and 4 starts a purchase, which
 * confirm and addToBag finish by adding the item and taking gold.
 */
package app.screen;

import app.ui.AnimatedSprite;
import game.actor2.BattleScene;
import game.actor2.EventObject;
import game.battle.GridBoard;
import game.hud.ButtonBank;
import game.Level;
import game.MainCanvas;
import game.SpriteCache;

import javax.microedition.lcdui.Graphics;

public class ShopScene implements ActionHandler {
	byte mode;
	private ChoiceList actionMenu;
	Panel banner;
	private Stepper slot;
	private AnimatedSprite sprite;
	AnimatedSprite goldIcon;
	GridBoard frame;
	CellGrid grid;

	private static ShopScene instance;

	private ShopScene() {
		init();
	}

	public static ShopScene getInstance() {
		if (instance == null) {
			instance = new ShopScene();
		}

		return instance;
	}

	private void init() {
		actionMenu = new ChoiceList(this);
		actionMenu.setFlag((byte) 0);
		actionMenu.setFlag((byte) 4);
		banner = new Panel(SpriteCache.getTile(5004001));
		sprite = SpriteCache.getTile(310002);
		goldIcon = SpriteCache.getTile(5004020);
		frame = GridBoard.create(SpriteCache.getTile(310001), 3, 8, -1, -1, 0, 0, 0, 0, false);

		grid = new CellGrid();
		// The grid uses the same 3 by 8 size as the frame board drawn behind it.
		grid.init(3, 8, 3, 8);
	}

	/**
	 * Each id becomes a new item in the next empty cell, and the screen returns to browsing.
	 */
	public void loadItems(short[] ids) {
		setMode((byte) 0);
		grid.clearCells();

		for (int i = 0; i < ids.length; i++) {
			EventObject item = Level.createEvent(ids[i]);
			GridCell cell = new GridCell();
			cell.setItem(item);
			cell.setCount(-1);
			grid.placeInEmpty(cell);
		}

		// The cursors are reset only after all cells are placed, so cursor moves can reach
		// every item.
		grid.resetCursors();
		InventoryMenu.getInstance().selectFirst();
		InventoryMenu.getInstance().setupActions(true);
	}

	public void setMode(byte modeId) {
		mode = modeId;
		switch (mode) {
			case 0:
				banner.setSlots((byte) 1, (byte) 4);
				break;
			case 1:
				InventoryMenu.getInstance().setSourceKind((byte) 1);
				banner.setSlots((byte) 1, (byte) 4);
				break;
			case 2: {
				ItemInfoPanel.getInstance().reset();
				ItemInfoPanel.getInstance().hideTip();
				// Mode 2 reads the current cell's item and position, so it is entered only when
				// that cell is not empty.
				GridCell cell = grid.currentCell();
				actionMenu.layout(cell.getItem(), cell.getX(), cell.getY());
				GameScreen.getInstance().menu.setSlots((byte) 1, (byte) 4);
				break;
			}
			case 3:
				banner.setSlots((byte) 1, (byte) 4);
				break;
			case 5:
				banner.setSlots((byte) 1, (byte) -1);
				break;
			default:
				break;
		}
	}

	public void update() {
		switch (mode) {
			case 0:
				updateIdle();
				break;
			case 1:
				InventoryMenu.getInstance().update();
				break;
			case 2:
				actionMenu.handleKeys();
				if (Panel.canGoRight()) {
					setMode((byte) 0);
				}
				break;
			case 3:
				if (Panel.canGoRight() || Panel.canGoLeft()) {
					setMode((byte) 0);
					ItemInfoPanel.getInstance().reset();
				}
				break;
			case 4:
				confirm();
				break;
			case 5:
				if (Panel.canGoLeft()) {
					ItemInfoPanel.getInstance().hideTip();
					ItemInfoPanel.getInstance().reset();
					setMode((byte) 0);
				}
				break;
			default:
				break;
		}
	}

	private void updateIdle() {
		// At the bottom edge of the grid a down press hands control to the inventory menu before
		// any grid move is taken.
		if (grid.isDownEnd() && MainCanvas.isDownPressed()) {
			setMode((byte) 1);
			return;
		}

		grid.handleMove();
		if (Panel.canGoLeft()) {
			if (!grid.isCurrentEmpty()) {
				setMode((byte) 2);
			}
		} else if (Panel.canGoRight()) {
			quit();
		}
	}

	public void paint(Graphics g) {
		int baseX = GameScreen.getInstance().baseX;
		int baseY = GameScreen.getInstance().baseY;
		banner.draw(g, baseX, baseY, 7);
		goldIcon.draw(g, baseX + 88, baseY + 20);
		frame.moveCursor(baseX + 3, baseY + 23);
		frame.paintCursor(g, false, 0);
		InventoryMenu.getInstance().drawBags(g, grid, frame, false);
		InventoryMenu.getInstance().paint(g, baseX, baseY + 110);
		switch (mode) {
			case 0: {
				GridCell cell = grid.currentCell();
				sprite.draw(g, cell.getX(), cell.getY());
				// The cursor sprite advances one frame per paint in browse mode.
				sprite.nextFrame();
				ItemInfoPanel.drawItemTooltip(g, cell.getItem(), cell.getX(), cell.getY());
				break;
			}
			case 2:
				actionMenu.paint(g);
				break;
			case 4:
				slot.paint(g, baseX + 88, baseY + 90);
				break;
			default:
				break;
		}

		// Drawn last so the info panel appears above the grid and menus.
		ItemInfoPanel.getInstance().paintPanel(g, baseX, baseY + 20);
	}

	@Override
	public void handleAction(int actionId) {
		switch (actionId) {
			case 0:
				setMode((byte) 3);
				ItemInfoPanel.getInstance().setItem(grid.currentCell().getItem(), true);
				break;
			case 4: {
				// Uses the unit price of the current cell's item; a null stepper leads to the mode
				// 5 message instead of the quantity stepper.
				int cost = grid.currentCell().getItem().definition.value;
				slot = Stepper.createBounded(BattleScene.getInstance().gold, cost);
				if (slot == null) {
					setMode((byte) 5);
					ItemInfoPanel.getInstance().showTip("\u60a8\u7684\u91d1\u94b1\u4e0d\u8db3\uff01");
				} else {
					setMode((byte) 4);
				}
				break;
			}
			default:
				break;
		}
	}

	public void reset() {
		setMode((byte) 0);
	}

	public void quit() {
		ButtonBank.resetAll();
		game.GameScreen.getInstance().resumePlay();
	}

	void confirm() {
		// Leaving with either key returns to browsing. Only the left key buys, and any other frame
		// steps the quantity.
		if (Panel.canGoRight()) {
			setMode((byte) 0);
		} else if (Panel.canGoLeft()) {
			// The mode is set to 0 before the add so that a failed add can replace it with mode 5.
			setMode((byte) 0);
			addToBag();
		} else {
			slot.step();
		}
	}

	private void addToBag() {
		// A new item is created from the cell's type, so the shop's own item stays in the grid.
		EventObject item = Level.createEvent(grid.currentCell().getItemType());
		if (InventoryMenu.getInstance().tryAdd(item, slot.getCurrent())) {
			// Gold is taken only when the inventory accepted the items.
			BattleScene.getInstance().gold -= slot.getValue();
		} else {
			setMode((byte) 5);
			ItemInfoPanel.getInstance().showTip("\u60a8\u7684\u80cc\u5305\u5df2\u7ecf\u6ee1\u4e86\uff01");
		}
	}
}

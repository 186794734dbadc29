/*
 * Drives the quest dialog. show lays out a 176×204 box centred on screen and fills a scrolling
 * text view. In detail mode that text is the quest description plus progress for each target;
 * otherwise it is the start, hint or end text for the quest's state. show also builds reward cells
 * for a ChoiceList. State 1 handles accept, decline or close input and the confirm-button
 * selection of a reward; state 2 shows the selected item's info until left or right returns to
 * state 1. loadAssets must run before show, since show passes the static panel image to the
 * ChoiceList.
 */
package app.quest;

import app.screen.GridCell;
import app.screen.InventoryMenu;
import app.screen.ItemInfoPanel;
import app.screen.Panel;
import a.a.c.b.GraphicsUtil;
import a.a.c.b.ScreenConfig;
import app.ui.AnimatedSprite;
import app.ui.TileSheet;
import app.ui.Rect;
import game.GameScreen;
import game.Level;
import game.SpriteCache;
import game.actor2.EventObject;
import game.battle.GridBoard;
import game.battle.Marquee;

import javax.microedition.lcdui.Graphics;

public class DialogPanel {
	private QuestProgress host;
	private Marquee textView;
	private GridBoard frame;
	private int originX, originY;
	private GridCell[] choices;
	private boolean showDetails;
	private static AnimatedSprite panelImage;
	private ChoiceList choiceList;
	private byte state;

	public byte getState() {
		return this.state;
	}

	public DialogPanel(boolean showDetails) {
		this.showDetails = showDetails;
	}

	public void show(QuestProgress host) {
		this.host = host;
		// Centres the box; on a 240×320 screen the origin is (32, 58).
		this.originX = (ScreenConfig.screenWidth - 176) / 2;
		this.originY = (ScreenConfig.screenHeight - 204) / 2;
		this.frame = GridBoard.createSized(SpriteCache.getTile(5004010), 170, 90, 2, 2, 2, 2);
		this.frame.moveCursor(originX + 3, originY + 28);
		this.textView = new Marquee(frame.getInnerRect().width, frame.getInnerRect().height);

		String text;
		if (this.showDetails) {
			StringBuffer buffer = new StringBuffer(host.data.description);
			// For kind 2 quests, a line per target shows its label, then current progress over the
			// required count (for example 3/5). targetCounts and host.progress are indexed
			// alongside targetNames, so they must be at least as long.
			if (host.data.kind == 2) {
				final String[] labels = host.data.targetNames;
				final short[] maxValues = host.data.targetCounts;
				for (int i = 0; i < labels.length; i++) {
					buffer.append('\n');
					buffer.append(new StringBuffer().append("\\y1").append(labels[i]).append("：").append("\\y2")
							.append(host.progress[i]).append("/").append(maxValues[i]).toString());
				}
			}
			text = buffer.toString();
			// Detail mode uses slots (1,4); setState(1) below keeps them.
			QuestPanel.panel.setSlots((byte) 1, (byte) 4);
		} else {
			// State 1 shows the start text and state 3 the hint text; any other state shows the
			// end text.
			if (host.getState() == 1)
				text = host.data.startText;
			else if (host.getState() == 3)
				text = host.data.hintText;
			else
				text = host.data.endText;
		}
		this.textView.setText(text);
		this.buildChoices();
		// setState(1) does not read choiceList, which is only created on the next line; state 2
		// would need it.
		this.setState((byte) 1);
		this.choiceList = new ChoiceList(panelImage);
		this.choiceList.reset();
		this.choiceList.setItems(this.choices);
		this.choiceList.setCounts(host.data.rewardGold, host.data.rewardExperience);
	}

	public static void loadAssets() {
		panelImage = SpriteCache.getTile(5004017);
		ChoiceList.cursorImage = SpriteCache.getTile(5004003);
		ChoiceList.numberFont = TileSheet.fromGridSize(SpriteCache.getFirstFrame(5004008).getImage(), 1, 11);
	}

	/**
	 * itemIds and itemCounts are read in parallel; each id becomes a new event object, wrapped in
	 * an inventory cell with its count.
	 */
	private void buildChoices() {
		int length = this.host.data.itemIds.length;
		this.choices = new GridCell[length];
		for (int i = 0; i < length; i++) {
			EventObject spr = Level.createEvent(this.host.data.itemIds[i]);
			this.choices[i] = InventoryMenu.createCell(spr, this.host.data.itemCounts[i]);
		}
	}

	/**
	 * Entering state 1 sets the panel slots (4 in detail mode, else 2) and resets the item info
	 * panel. Entering state 2 loads the currently selected reward into the info panel. The state
	 * field is assigned last.
	 */
	public void setState(byte state) {
		switch (state) {
		case 1:
			QuestPanel.panel.setSlots((byte) 1, (byte) (this.showDetails ? 4 : 2));
			ItemInfoPanel.getInstance().reset();
			break;
		case 2:
			ItemInfoPanel.getInstance().setItem(this.choiceList.getSelected(), false);
			break;
		}
		this.state = state;
	}

	public void handleInput() {
		switch (this.state) {
		case 1:
			this.handleChoice();
			break;
		case 2:
			if (Panel.canGoLeft() || Panel.canGoRight())
				this.setState((byte) 1);
			break;
		}
	}

	// quest state 1: can be accepted, 3: can be completed, 2: in progress
	private void handleChoice() {
		// Left accepts or completes the quest and right declines; both keys close the panel.
		// checkChoice still runs afterwards in the same call, even if the panel was just closed.
		if (host.getState() == 1) {
			if (Panel.canGoLeft()) {
				host.accept();
				QuestPanel.getInstance().close();
			} else if (Panel.canGoRight()) {
				QuestPanel.getInstance().close();
			}
		} else if (host.getState() == 3) {
			if (Panel.canGoLeft()) {
				host.complete();
				QuestPanel.getInstance().close();
			} else if (Panel.canGoRight()) {
				QuestPanel.getInstance().close();
			}
		} else if (host.getState() == 2) {
			if (Panel.canGoLeft())
				QuestPanel.getInstance().close();
			else if (Panel.canGoRight())
				QuestPanel.getInstance().close();
		}
		this.checkChoice();
	}

	public void paint(Graphics g) {
		this.paintTitleBar(g);
		this.paintTitle(g);
		this.paintBody(g);
		// The reward row sits 118 px below the origin, and the item info panel overlays the body
		// only in state 2.
		this.choiceList.paint(g, this.originX, this.originY + 118);
		if (this.state == 2) {
			ItemInfoPanel.getInstance().paintPanel(g, this.originX, this.originY + 20);
		}
	}

	private void paintTitleBar(Graphics g) {
		QuestPanel.panel.draw(g, this.originX, this.originY, 9);
		// The confirm button appears only when there are rewards, placed 3 px above the box's
		// bottom edge.
		if (this.choices.length > 0) {
			int height = 204;
			GameScreen.confirmButton.setPosition(ScreenConfig.halfScreenWidth, this.originY + height - 3);
			GameScreen.confirmButton.draw(g);
		}
	}

	private void paintTitle(Graphics g) {
		int x = 88 + this.originX;
		int y = 3 + this.originY;
		GraphicsUtil.drawStringOutline(g, this.host.data.title, x, y, 0xFFFF00, 0, Graphics.HCENTER | Graphics.TOP);
	}

	private void paintBody(Graphics g) {
		// frame background image
		this.frame.paintCursor(g, true, 0x0C697C);
		Rect rect = this.frame.getInnerRect();
		this.textView.update();
		this.textView.paint(g, rect.x, rect.y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Moves the reward cursor and advances the confirm button. Once the button finishes while a
	 * reward is selected, it switches to the item-details state.
	 */
	public void checkChoice() {
		this.choiceList.moveCursor();
		GameScreen.confirmButton.update();
		if (GameScreen.confirmButton.isFinished() && this.choiceList.getSelected() != null) {
			this.setState((byte) 2);
		}
	}
}

/*
 * Runs a four-tab menu screen drawn over the paused game world. init builds the panels and the tab
 * strip. In state 1, update reads tab input; in state 2 it passes each frame to the chosen panel.
 * A panel gives control back by calling reset, which returns the screen to state 1, and close
 * hands play back to the game. paint draws the world, then the frame, tabs, current panel and item
 * info, in that order.
 */
package app.screen;

import a.a.c.b.ScreenConfig;
import app.ui.AnimatedSprite;
import game.MainCanvas;
import game.SpriteCache;
import game.actor2.BattleScene;
import game.hud.ButtonBank;
import game.battle.PageLayout;
import game.battle.RingSelector;

import javax.microedition.lcdui.Graphics;

/**
 * Main menu screen with a tab bar switching between four panels.
 */
public class GameScreen {
	private static GameScreen instance;
	private RingSelector tabBar;
	private Widget[] panels;
	private Widget currentPanel;
	/**
	 * 1 means the tab bar has input and 2 means the current panel has it; setState also sets the
	 * menu slots or calls the panel's enter.
	 */
	private byte state;
	Panel menu;
	private static byte[] tabOrder;
	private AnimatedSprite tabIcons;
	private PageLayout tabLayout;
	public int baseX;
	public int baseY;
	static final int[] TAB_FRAMES = { 1, 5, 9, 13 };
	int animFrame;

	public static GameScreen getInstance() {
		if (instance == null) {
			instance = new GameScreen();
		}
		return instance;
	}

	private GameScreen() {
	}

	void setState(byte newState) {
		this.state = newState;
		switch (newState) {
		case 1: {
			this.menu.setSlots((byte) -1, (byte) 4);
			break;
		}
		case 2: {
			this.currentPanel.enter();
			break;
		}
		}
	}

	/**
	 * Requires init to have run, because it uses panels and tabBar; the first panel is picked
	 * directly rather than through the tab cursor.
	 */
	public void open() {
		this.setState((byte) 1);
		this.currentPanel = this.panels[0];
		this.currentPanel.init();
		this.tabBar.reset();
		InventoryMenu.getInstance().setupActions(false);
	}

	public void init() {
		// Centres a 176 by 204 menu area; for example, a 240-pixel-wide screen gives baseX = 32.
		this.baseX = (ScreenConfig.screenWidth - 176) / 2;
		this.baseY = (ScreenConfig.screenHeight - 204) / 2;
		this.menu = new Panel(SpriteCache.getTile(5004001));
		this.tabIcons = SpriteCache.getTile(5004004);
		this.panels = new Widget[4];
		this.panels[0] = new ShopPanel();
		this.panels[1] = SkillTreePanel.getInstance();
		this.panels[2] = new SkillBoardPanel();
		this.panels[3] = new MenuScreen();
		GameScreen.tabOrder = new byte[] { 0, 1, 2, 3 };
		int tabWidth = this.tabIcons.data.getFrameBox(0).width;
		int gap = 2;
		int count = this.tabOrder.length;
		// Each tab takes its icon width plus a 2-pixel gap, so four 30-pixel icons span 128
		// pixels.
		int totalWidth = (tabWidth + gap) * count;
		this.tabLayout = new PageLayout(this.baseX + 10,
				this.baseX + 10 + totalWidth, this.baseY + 5, count, tabWidth, gap);
		this.tabBar = this.tabLayout.getSlots();
		this.selectCurrentPanel();
		this.setState((byte) 1);
	}

	private void selectCurrentPanel() {
		this.currentPanel = this.panels[this.tabBar.getCursor()];
		this.currentPanel.init();
	}

	public void update() {
		switch (this.state) {
		case 1: {
			this.handleInput();
			break;
		}
		case 2: {
			this.currentPanel.update();
			break;
		}
		}
	}

	void handleInput() {
		if (MainCanvas.isLeftPressed()) {
			// On this screen, left and right step through the tabs, and the new panel is re-initialised
			// with each step.
			this.tabBar.retreat(1);
			this.selectCurrentPanel();
		} else if (MainCanvas.isRightPressed()) {
			this.tabBar.advance(1);
			this.selectCurrentPanel();
		} else if (MainCanvas.isDownPressed()) {
			if (this.currentPanel.isVisible()) {
				this.setState((byte) 2);
			}
		} else if (Panel.canGoRight()) {
			this.close();
		}
	}

	public void close() {
		game.GameScreen.getInstance().resumePlay();
		ButtonBank.resetAll();
		game.GameScreen.stopSe();
		game.GameScreen.level.hero.reloadGearSprites();
	}

	public void reset() {
		this.setState((byte) 1);
	}

	public void paint(Graphics g, int x, int y) {
		// The world is drawn first so the menu sits on top of it, and the item info panel is drawn
		// last so its pop-ups cover the panel.
		game.GameScreen.getInstance().drawWorld(g);
		this.menu.draw(g, this.baseX, this.baseY, this.tabBar.getCursor());
		this.paintTabs(g, x, y);
		this.currentPanel.paint(g, this.baseX, this.baseY + 26);
		ItemInfoPanel.getInstance().paintPanel(g, this.baseX,
				this.baseY + 20);
	}

	void paintTabs(Graphics graphics, int x, int y) {
		int start = this.tabBar.getWindowStart();
		int end = this.tabBar.getWindowEnd();
		int cursor = this.tabBar.getCursor();
		int top = this.tabLayout.getRowY();
		int i = start;
		while(i <= end) {
			int center = this.tabLayout.pageCenter(i);
			int tab = this.tabOrder[i];
			// the selected tab cycles through its animation frames
			int frame = i == cursor ? TAB_FRAMES[tab] + this.animFrame : TAB_FRAMES[tab] - 1;

			this.tabIcons.drawFrame(graphics, frame, 0, center, top);
			++i;
		}

		// The counter steps once per tab paint while the tab bar has input and wraps after 2. The
		// selected tab then shows frames base, base+1 and base+2 (for tab 1 these are 5, 6 and 7),
		// and the other tabs show base-1, which is 4 for tab 1. In state 2 the counter stays at 0.
		if(this.state == 1) {
			++this.animFrame;
		}
		else {
			this.animFrame = 0;
		}

		if(this.animFrame > 2) {
			this.animFrame = 0;
		}
	}
}

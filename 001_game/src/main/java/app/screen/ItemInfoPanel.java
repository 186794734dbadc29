/*
 * Draws the item and skill detail pop-ups shown over the menu panels, through one shared instance.
 * Callers load content with setItem, setItemPair or setSkill, which turn item or skill data into
 * wrapped text lines, digit cell arrays and a scrolling text view, and then set a flag. paintPanel
 * is called each frame and draws every part whose flag is set, with the tip box drawn last. reset
 * clears the item, pair and skill flags, while the tip is hidden separately through hideTip or
 * showTip(null).
 */
package app.screen;

import a.a.c.b.GraphicsUtil;
import a.a.c.b.ScreenConfig;
import app.ui.Rect;
import app.ui.AnimatedSprite;
import app.ui.TileSheet;
import a.a.c.g.SpriteImage;
import engine.core.lib.text.TextLayout;
import app.ui.TextBlock;
import app.shape.Geometry;
import game.GameConfig;
import game.SpriteCache;
import game.actor2.EventObject;
import game.battle.skill.Tower;
import game.hud.TextPanel;
import game.battle.GridBoard;
import game.battle.Marquee;

import javax.microedition.lcdui.Graphics;

public class ItemInfoPanel {

	private static ItemInfoPanel instance;
	private GridBoard panelFrame;

	public static ItemInfoPanel getInstance() {
		if (instance == null)
			instance = new ItemInfoPanel();
		return instance;
	}

	private SpriteImage badge;

	private static Rect box = new Rect();
	private static TextLayout headerText;
	private static Marquee textView;

	private static boolean showHeader;
	private boolean showTip;
	private boolean hasItemPair;
	EventObject[] items;

	/**
	 * One stat layout for each item of the pair, filled by setItemPair from that item's palette.
	 */
	private int[][][] itemStats = new int[2][12][];
	private boolean hasItem;

	private EventObject item;

	private String[] lines;
	/**
	 * Indexed by quality minus one, so quality must be 1 to 4.
	 */
	private static int[] QUALITY_COLORS = { 0xffffff, 0x00ff72, 0x00fff0,
			0xff7c1b };
	private int textColor;
	/**
	 * Tier icon frames, indexed by tier minus one, so they cover tiers 1 to 5.
	 */
	private int[] iconIds = { 0x11, 0x10, 0x12, 0x13, 0x14 };
	private int level;
	private int[] valueIcons;
	/**
	 * Holds the icon frame plus one for each of the 12 stat rows; -1 marks rows that are never
	 * drawn.
	 */
	private static final int[] SLOT_MAP = { 5, -1, 6, -1, 7, 10, 8, 12, 9, 13,
			2, 3 };
	private int[][] stats = new int[12][];
	static final String[] qualityLabels = { "（普通）", "（精良）", "（罕见）", "（传说）" };
	boolean showPrice;
	AnimatedSprite iconSheet;
	TileSheet valueFont;
	TileSheet statFont;
	TileSheet levelFont;

	private ItemInfoPanel() {
		initImages();
	}

	private void initImages() {
		this.iconSheet = SpriteCache.getTile(5004003);
		this.valueFont = TileSheet.fromGridSize(
				SpriteCache.getFirstFrame(5004005).getImage(), 1, 12);
		this.statFont = TileSheet.fromGridSize(
				SpriteCache.getFirstFrame(5004009).getImage(), 1, 13);
		this.levelFont = TileSheet.fromGridSize(SpriteCache
				.getFirstFrame(310013).getImage(), 1, 10);
		panelFrame = GridBoard.createSized(SpriteCache.getTile(5004010),
				174, 157, 5, 5, 5, 5);
		badge = SpriteCache.getFirstFrame(5004019);
	}

	public void paintPanel(Graphics g, int x, int y) {
		paintItems(g, x, y);
		paintItemInfo(g, x, y);
		paintSkillInfo(g, x, y);
		if (showHeader) {
			InventoryMenu.sidePanel.moveCursor(x + 10, y);
			InventoryMenu.sidePanel.paintTiles(g, 265538, 85);
			Rect bounds = InventoryMenu.sidePanel.getBoundsRect();
			TextPanel.drawLayout(g, headerText, bounds.x, bounds.y);
		}
		if (showTip) {
			TextPanel.getInstance().paint(g);
		}
	}

	public void hideTip() {
		this.showTip = false;
	}

	public void showTip(String text) {
		if (text == null) {
			this.showTip = false;
			return;
		}

		this.showTip = true;
		TextPanel.getInstance().setText(text);
	}

	public void reset() {
		showHeader = false;
		this.hasItem = false;
		this.item = null;
		this.visible = false;
		this.skill = null;
		this.hasItemPair = false;
	}

	public void setItemPair(EventObject first, EventObject second) {
		this.items = new EventObject[2];
		this.hasItemPair = true;
		this.items[0] = first;
		this.items[1] = second;
		// Both items must be non-null; their layouts are built here so that painting only reads
		// the cached arrays.
		int[] palette = this.items[0].getPalette();
		this.itemStats[0] = ShopPanel.buildLayout(palette);
		palette = this.items[1].getPalette();
		this.itemStats[1] = ShopPanel.buildLayout(palette);
	}

	private void paintItems(Graphics g, int x, int y) {
		if (!this.hasItemPair) {
			return;
		}

		this.panelFrame.moveCursor(x + 1, y);
		this.panelFrame.paintTiles(g, 265538, 85);
		g.setColor(0xfbff82);
		// A vertical divider down the middle of the 174-pixel frame separates the two slots; the
		// right slot starts 85 pixels further along.
		g.drawLine(x + 1 + 87, y + 1, x + 1 + 87, y + 155);
		this.paintItemSlot(g, x, y, this.items[0], true,
				this.itemStats[0]);
		this.paintItemSlot(g, x + 85, y, this.items[1], false,
				this.itemStats[1]);
	}

	void paintItemSlot(Graphics g, int x, int y, EventObject slotItem,
			boolean showBadge, int[][] slotStats) {
		// Layout runs top-down: the item icon is centred 25 below y, the required level sits 20
		// lower, and the stat rows follow below the level icon's height plus 7.
		int slotWidth = 85;
		int left = x + 3;
		y += 25;
		slotItem.paintAt(g, left + slotWidth / 2, y);
		if (showBadge) {
			GraphicsUtil.drawSprite(g, this.badge, left + slotWidth / 2 + 20, y,
					32 | 4);
		}

		left += 3;
		y += 20;
		this.iconSheet.drawFrame(g, 22, 0, left
				+ this.iconSheet.data.getFrameBox(22).width, y);
		this.valueFont.drawCells(g, Geometry.pack(slotItem.definition
				.requiredLevel), left
				+ this.iconSheet.data.getFrameBox(22).width, y, 0, 32 | 4);
		y += this.iconSheet.data.getFrameBox(22).height;
		y += 7;
		this.iconSheet.drawFrame(g, 14, 0, left
				+ this.iconSheet.data.getFrameBox(14).width, y);
		this.paintStats(g, left, y, 15, slotStats, -20, 12);
	}

	private static final int getQualityColor(EventObject equipment) {
		int color = 0x00ffc6;
		if (equipment.definition.hasArmData()) {
			// Items without arm data keep the default colour; for the rest, quality 2 gives
			// QUALITY_COLORS[1].
			color = QUALITY_COLORS[equipment.definition.armData.quality - 1];
		}
		return color;
	}

	public void setItem(EventObject item, boolean showPrice) {
		this.item = item;
		this.showPrice = showPrice;
		if (item.definition.hasArmData()) {
			// Arm items get the name, then +variant when the variant is nonzero, then the quality
			// label, wrapped to 146 pixels; for example, variant 2 and quality 3 append "+2" and
			// qualityLabels[2].
			this.lines = TextBlock.createBlank().wrapText(item.definition.name
					+ (item.variant == 0 ? "" : "+" + item.variant)
					+ qualityLabels[item.definition.armData.quality - 1],
					146, GraphicsUtil.getFont(), 0);
			this.level = item.definition.armData.tier - 1;
			this.valueIcons = Geometry.pack(item.definition
					.requiredLevel);
			this.stats = ShopPanel.buildLayout(this.item
					.getPalette());
		} else {
			this.lines = TextBlock.createBlank().wrapText(item.definition.name, 146,
					GraphicsUtil.getFont(), 0);
			// Other items get a 136 by 82 scrolling view of their first description in place of
			// stat rows. This replaces the static view that setSkill also writes.
			box.set(0, 0, 136, 82);
			textView = new Marquee(box.width,
					box.height);
			textView.setText(item.getDescriptions()[0]);
		}

		this.textColor = getQualityColor(item);
		this.hasItem = true;
	}

	private void paintItemInfo(Graphics g, int x, int y) {
		if (!this.hasItem) {
			return;
		}

		if (this.item == null) {
			return;
		}
		int left = x + 10;
		int top = y;
		InventoryMenu.sidePanel.moveCursor(left, top);
		InventoryMenu.sidePanel.paintTiles(g, 265538, 85);
		left += 5;
		top += 10;
		int iconOffset = 30;
		int rowOffset = 15;
		this.item.paintAt(g, left + 78 - 10, top + 20);
		top += 20;
		if (this.item.definition.hasArmData()) {
			g.setColor(this.textColor);
			for (int line = 0; line < this.lines.length; ++line) {
				g.drawString(this.lines[line], left, top, 20);
				top += GraphicsUtil.fontHeight;
			}
			// The tier row draws frame 13 behind the tier icon, then frame 22 and the
			// required-level digits 95 pixels to the right.
			this.iconSheet.drawFrame(g, 13, 0, left + iconOffset, top + rowOffset);
			this.iconSheet.drawFrame(g, this.iconIds[this.level], 0, left + iconOffset + 2,
					top + rowOffset);
			this.iconSheet.drawFrame(g, 22, 0, left + iconOffset + 95, top + rowOffset);
			this.valueFont.drawCells(g, this.valueIcons, left + iconOffset + 95 + 2,
					top + rowOffset, 0, 32 | 4);
			top += 20;
			this.iconSheet.drawFrame(g, 14, 0, left + iconOffset, top + rowOffset);
			this.paintStats(g, left, top + rowOffset, rowOffset, this.stats, 0, 0);
		} else {
			g.setColor(this.textColor);
			for (int line = 0; line < this.lines.length; ++line) {
				// 17 is TOP | HCENTER, which centres the name under the icon, where the arm branch
				// uses 20, TOP | LEFT.
				g.drawString(this.lines[line], left + 78 - 10, top, 17);
				top += GraphicsUtil.fontHeight;
			}

			textView.update();
			textView.paint(g, left, top, 20);
		}

		// The bottom row sits 153 below y and shows the sale value when showPrice is set,
		// otherwise the stack size.
		this.iconSheet.drawFrame(g, 15, 0, left + 156 - 50, y + 160 - 7);
		this.levelFont.drawCells(g,
				Geometry.pack(this.showPrice ? this.item.definition
						.getValue() : this.item.definition.stackSize), left + 156
						- 50 + 2, y + 160 - 7, 0,
				32 | 4);
	}

	/**
	 * Draws one icon-and-digits row for each non-empty stat and moves y down only for drawn rows,
	 * so skipped rows leave no gaps. values needs at least 12 entries, because row 5 reads slot
	 * 11.
	 */
	private void paintStats(Graphics g, int x, int y, int rowHeight, int[][] values,
			int valueOffset, int gap) {
		for (int i = 0; i < values.length; ++i) {
			// rows 5 and 11 are drawn in swapped order
			int slot = i == 5 ? 11 : i;
			if (i == slot) {
				slot = i == 11 ? 5 : i;
			}

			if (SLOT_MAP[slot] == -1) {
				continue;
			}

			// A row is skipped when it is a single 0, or when it begins with 0 or 10 and ends with
			// 0; for example, {0} and {10, 5, 0} are hidden while {3, 0} is drawn.
			if (values[slot][0] == 0 && values[slot].length == 1) {
				continue;
			}

			if (values[slot][0] == 10
					&& values[slot][values[slot].length - 1] == 0) {
				continue;
			}

			if (values[slot][0] == 0
					&& values[slot][values[slot].length - 1] == 0) {
				continue;
			}

			// For slot 0, SLOT_MAP gives 5, so frame 4 is drawn.
			int icon = SLOT_MAP[slot] - 1;
			int advance = this.iconSheet.data.getFrameBox(icon).width;
			this.iconSheet.drawFrame(g, icon, 0, x + advance, y + rowHeight);
			// The gap is added between the icon and its digits, so with gap 12 the digits sit 12
			// pixels below their icon.
			y += gap;
			this.statFont.drawCells(g, values[slot], x + advance + 2
					+ valueOffset, y + rowHeight, 0, 32 | 4);
			y += rowHeight;
		}
	}

	public static void drawItemTooltip(Graphics graphics, 
			EventObject item, int x, int y) {
		if (item == null) {
			return;
		}

		String name = item.definition.name
				+ (item.variant == 0 ? "" : "+" + item.variant);
		int width = graphics.getFont().stringWidth(name);
		int height = GraphicsUtil.fontHeight + 2;
		// The label flips to the left of x past mid-screen, and above y when its bottom would come
		// within 30 pixels of the menu bottom. For example, on a 320-pixel-high screen that limit
		// is 232, so a 16-pixel label at y = 220 moves up to 184.
		if (x > ScreenConfig.halfScreenWidth) {
			x -= width;
		}

		if (y + height > (ScreenConfig.screenHeight - 204) / 2
				+ 204 - 30) {
			y -= height + 20;
		}

		TextPanel.fillArea(graphics, x - 1, y - 1, width + 2, height, 0, 60,
				true);
		graphics.setColor(getQualityColor(item));
		graphics.drawString(name, x, y, 20);
	}

	private Tower skill;
	private int skillIndex;
	private int[] skillValues;
	private static final Rect SMALL_BOX = new Rect(0, 0, 80, 30);
	public boolean visible;

	public void setSkill(Tower skill) {
		this.visible = true;
		this.skill = skill;
		// towerId is 1-based, and the resulting index selects both the name and the description
		// from GameConfig.
		this.skillIndex = this.skill.towerId - 1;
		box.set(0, 0, 136, 70);
		// The digits are the current count, then cell 10, then the threshold; for example, 3 of 10
		// gives pack(3), 10, pack(10).
		this.skillValues = ShopPanel.concat(
				Geometry.pack(this.skill.progression.getCurrentCount()),
				new int[] { 10 }, Geometry.pack(
						this.skill.progression.getThreshold()));
		textView = new Marquee(box.width, box.height);
		textView.setText(GameConfig.skillDescriptions[this.skillIndex]);
	}

	private void paintSkillInfo(Graphics g, int x, int y) {
		if (!this.visible) {
			return;
		}

		if (this.skill == null) {
			return;
		}

		int left = x + 10;
		int top = y;
		InventoryMenu.sidePanel.moveCursor(left, top);
		InventoryMenu.sidePanel.paintTiles(g, 265538, 85);
		left += 10;
		top += 10;
		this.skill.paintTower(g, left + 78 - 10, top + 20, false, true);
		top += 20;
		g.setColor(0xffffff);
		g.drawString(GameConfig.skillNames[this.skillIndex], left, top, 20);
		g.drawString("等级："+ skill.level, left+GraphicsUtil.getFont().stringWidth(GameConfig.skillNames[skillIndex])+5, top, 20);
		top += GraphicsUtil.fontHeight;
		// Uses ShopPanel's static stat font rather than this panel's own statFont.
		this.iconSheet.drawFrame(g, 3, 0, left + 30, top+GraphicsUtil.fontHeight);
		ShopPanel.statFont.drawCells(g, this.skillValues, left + 30, top+GraphicsUtil.fontHeight,
				0, 32 | 4);
		top += 22;
		textView.update();
		textView.paint(g, left, top, 20);
	}
}

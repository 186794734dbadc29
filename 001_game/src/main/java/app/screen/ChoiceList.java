/*
 * Builds and runs a vertical popup of action icons for one item: layout picks which action ids
 * apply from the flags set on the list and the item's PropType, then positions the popup inside
 * the screen area. handleKeys moves a RingSelector over those ids and passes the chosen id to the
 * owner's handleAction, while paint draws each id as a frame of a shared icon sprite. layout must
 * run before handleKeys or paint, because it creates the selector and the position.
 */
package app.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.shape.Geometry;
import lib.engine.core.util.IntMap;
import a.a.c.b.GameCanvas;
import a.a.c.c.ActionIds;
import app.geometry.Point2;
import app.ui.Rect;
import app.ui.AnimatedSprite;
import game.SpriteCache;
import game.actor2.EventObject;
import game.battle.RingSelector;
import game.data.DataManager;
import game.data.PropType;

class ChoiceList {
    private ActionHandler owner;
    private IntMap flags = new IntMap();
    
    private byte[] indices;
    private RingSelector itemsGrid;
    private Point2 popupPosition;
    static AnimatedSprite cursorIcon;
    static AnimatedSprite itemIcon;

    /**
     * Both sprites are static and loaded on the first construction only, so every list shares
     * them.
     */
    ChoiceList(ActionHandler owner) {
        this.owner = owner;
        if (itemIcon == null) {
            itemIcon = SpriteCache.getTile(310004);
            cursorIcon = SpriteCache.getTile(310005);
        }
    }

    /**
     * Only the key matters; the stored Integer just gives hasFlag a non-null entry to find.
     */
    void setFlag(byte flag) {
        flags.put(flag, new Integer(flag));
    }

    private boolean hasFlag(byte flag) {
        return flags.get(flag) != null;
    }

    void layout(EventObject item, int x, int y) {
        PropType prop = DataManager.getPropType(item.definition.id);
        Vector out = new Vector();

        // Ids are added in this fixed order, which is also their top-to-bottom order on screen;
        // ids 1 and 9 exclude each other through hasArmData.
        if (hasFlag((byte) 0)) {
            Geometry.addValue(out, 0);
        }
        if (hasFlag((byte) 3) && prop.isDefined() && item.variant < 8) {
            Geometry.addValue(out, 3);
        }
        if (hasFlag((byte) 1) && prop.isAvailable() && !prop.hasArmData()) {
            Geometry.addValue(out, 1);
        }
        if (hasFlag((byte) 9) && prop.isAvailable() && prop.hasArmData()) {
            Geometry.addValue(out, 9);
        }
        if (hasFlag((byte) 8) && prop.isTargeted()) {
            Geometry.addValue(out, 8);
        }
        if (hasFlag((byte) 2) && prop.canEquip()) {
            Geometry.addValue(out, 2);
        }
        if (hasFlag((byte) 7) && prop.hasArmData()) {
            Geometry.addValue(out, 7);
        }
        if (hasFlag((byte) 6) && prop.canUse()) {
            Geometry.addValue(out, 6);
        }
        if (hasFlag((byte) 4)) {
            Geometry.addValue(out, 4);
        }
        if (hasFlag((byte) 5)) {
            Geometry.addValue(out, 5);
        }

        indices = new byte[out.size()];
        for (int i = 0; i < out.size(); i++) {
            Integer id = (Integer) out.elementAt(i);
            indices[i] = id.byteValue();
        }

        itemsGrid = new RingSelector(indices.length);
        Rect frame = itemIcon.data.getFrameBox(0);
        int iw = frame.width;
        int ih = frame.height;
        // Popup height is one icon per entry with no gap; icons 20 high and 4 entries give 80.
        int th = (ih * indices.length) + (0 * (indices.length - 1));

        int margin = 25;
        // Keeps the bottom 25 above the 204-high area's lower edge: with baseY 0, th 80 and y 120,
        // 200 exceeds 179 and y becomes 99.
        if (y + th > GameScreen.getInstance().baseY + 204 - margin) {
            y = GameScreen.getInstance().baseY + 204 - margin - th;
        }

        // Keeps the icon column at least 25 inside both sides of the 176-wide area.
        if (x < GameScreen.getInstance().baseX + margin) {
            x = GameScreen.getInstance().baseX + margin;
        } else if (x + iw > GameScreen.getInstance().baseX + 176 - margin) {
            x = GameScreen.getInstance().baseX + 176 - margin - iw;
        }

        popupPosition = new Point2(x, y);
    }

    void handleKeys() {
        if (GameCanvas.inputHandler.isPressed(ActionIds.UP)) {
            itemsGrid.retreat(1);
        } else if (GameCanvas.inputHandler.isPressed(ActionIds.DOWN)) {
            itemsGrid.advance(1);
        } else if (Panel.canGoLeft()) {
            selectCurrent();
        }
    }

    private void selectCurrent() {
        int index = itemsGrid.getCursor();
        byte actionId = indices[index];
        owner.handleAction(actionId);
    }

    void paint(Graphics g) {
        int start = itemsGrid.getWindowStart();
        int cursor = itemsGrid.getCursor();
        int end = itemsGrid.getWindowEnd();

        int px = popupPosition.x;
        int py = popupPosition.y;
        int ih = itemIcon.data.getFrameBox(0).height;

        for (int i = start; i <= end; i++) {
            byte actionId = indices[i];
            // The action id doubles as the frame index of itemIcon.
            itemIcon.drawFrame(g, actionId, 0, px, py);

            if (i == cursor) {
                cursorIcon.draw(g, px, py);
            }

            py += ih + 0;
        }
        // The cursor animation advances one frame per paint call.
        cursorIcon.nextFrame();
    }
}

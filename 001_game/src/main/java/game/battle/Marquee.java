/*
 * Shows laid-out text in a fixed clipped box and, when the text is taller than the box, scrolls it
 * up line by line with a pause on each line. setText builds the per-line y table and enters the
 * pause state. update drives a two-state machine that alternates pausing and scrolling, and paint
 * draws the text shifted up by the current offset. setText must run before update, which reads
 * text.
 */
package game.battle;

import a.a.c.b.GraphicsUtil;
import app.ui.Rect;
import engine.core.lib.text.TextLayout;
import engine.core.lib.text.TextRenderer;
import game.hud.TextPanel;

import javax.microedition.lcdui.Graphics;

public class Marquee {
    private Rect area;
    private TextRenderer renderer;
    private TextLayout text;
    // 1: pausing on a line, 2: scrolling to the next line
    private byte state;
    private int offset;
    private short speed = 3;
    private short pauseTicks = 20;
    private int[] offsets;
    private int pauseLeft;
    private int limit;

    public Marquee(int width, int height) {
        area = new Rect(0, 0, width, height);
        renderer = new TextRenderer();
    }

    public void setText(String data) {
        text = TextPanel.textFont.layout(data, area.width);
        int count = text.getLineCount();
        // offsets[i] is the y of line i from the top of the text, counting the font's line gap
        // after each line.
        offsets = new int[count];
        int y = 0;
        for (int i = 0; i < offsets.length; ++i) {
            offsets[i] = y;
            int h = text.lineHeight(i);
            y += h + TextPanel.textFont.getLineGap();
        }
        offset = 0;
        renderer.setPanel(text);
        renderer.restart();
        setState((byte) 1);
    }

    public void paint(Graphics g, int x, int y, int anchor) {
        if (renderer == null) return;
        area.x = x;
        area.y = y;
        GraphicsUtil.pushClip(g);
        GraphicsUtil.setClipRect(g, area);
        int drawX = x;
        if ((anchor & 4) != 0) drawX = drawX; // LEFT — already left-aligned
        else if ((anchor & 1) != 0) drawX = area.centerX(); // H_CENTER
        else if ((anchor & 8) != 0) drawX = x + area.width; // RIGHT

        int drawY = y - offset;

        renderer.draw(g, drawX, drawY, anchor, null);
        GraphicsUtil.popClip(g);
    }

    public void update() {
           if (renderer == null)
            return;
        // Text that fits in the box never scrolls.
        if (area.height >= text.getTextHeight())
            return;
        switch (state) {
            case 1:
                // The pause counts 20 down past zero, so it lasts 21 update calls.
                --pauseLeft;
                if (pauseLeft < 0)
                    setState((byte) 2);
                break;
            case 2:
                // Once the text has scrolled fully past the top, it restarts from just below the
                // box (offset = -area.height) and scrolls up until offset reaches 0.
                if (offset > text.getTextHeight()) {
                    offset = -area.height;
                    limit = 0;
                }
                offset += speed;
                if (offset >= limit) {
                    offset = limit;
                    setState((byte) 1);
                }
                break;
        }
    }

    private void setState(byte newState) {
        state = newState;
        switch (state) {
            case 1:
                pauseLeft = pauseTicks;
                break;
            case 2:
                updateLimit();
                break;
        }
    }

    /**
     * limit is the start of the last line whose top is at or above the box's bottom edge. For
     * example, with lines at 0, 12, 24 and 36, a box height of 20 and offset 0, limit is 12. When
     * the box already reaches past the end of the text, limit is unbounded, so scrolling continues
     * until the wrap in update.
     */
    private void updateLimit() {
        if (offset + area.height > text.getTextHeight()) {
            limit = Integer.MAX_VALUE;
        } else {
            limit = 0;
            for (int i = 0; i < offsets.length; ++i) {
                if (offset + area.height < offsets[i])
                    break;
                limit = offsets[i];
            }
        }
    }
}

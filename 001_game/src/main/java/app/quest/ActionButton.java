/*
 * A quest-panel entry that draws a teal-framed, white, centred label; acting on it closes the
 * quest panel and asks the game screen to check the script for its target id with code 3.
 */
package app.quest;

import a.a.c.b.GraphicsUtil;
import game.GameScreen;

import javax.microedition.lcdui.Graphics;

public class ActionButton extends QuestItem {
	private int targetId;

	ActionButton(String text, int targetId) {
		this.text = text;
		this.targetId = targetId;
		this.kind = 2;
	}

	void draw(Graphics g, int cx, int cy) {
		QuestPanel.drawFrame(g, cx, cy, 0x306A76);
		g.setColor(0xFFFFFF);
		g.drawString(this.text, cx, cy - GraphicsUtil.fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
	}

	void act() {
		QuestPanel.getInstance().close();
		GameScreen.getInstance().checkScript(this.targetId, (byte) 3);
	}
}

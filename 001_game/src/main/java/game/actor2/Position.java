/*
 * Holds two sprite ids, x and y, plus targetX, and builds an AnimatedSprite from SpriteCache with
 * them. It also carries small per-actor fields such as mode and level.
 */
package game.actor2;

import game.SpriteCache;
import app.ui.AnimatedSprite;
import app.ui.SpriteData;
import a.a.c.g.SpriteImage;

public final class Position {
		public Position() {
		}

		/**
		 * Truncated to short; together with x it picks the frame image.
		 */
		public void setTargetX(int _value) {
			this.targetX = (short) _value;
		}

		public void resetPosition(int _value) {
			this.x = _value;
			this.y = _value;
		}

		public void setX(int _x) {
			this.x = _x;
		}

		public void setY(int _y) {
			this.y = _y;
		}

		public void setAll(int _value) {
			this.y = _value;
			this.x = _value;
		}

		public int getX() {
			return this.x;
		}

		public int getY() {
			return this.y;
		}

		/**
		 * The map image comes from x and the sprite data from y; if either is missing the result
		 * is null.
		 */
		public AnimatedSprite createHandle() {
			SpriteImage image = SpriteCache.getMapImage(this.getX());
			SpriteData spriteData = SpriteCache.getSpriteData(this.getY());
			return image != null && spriteData != null ? new AnimatedSprite(image.getImage(), spriteData) : null;
		}

		public AnimatedSprite createTargetHandle() {
			// Keyed by both x and targetX, unlike createHandle.
			SpriteImage image = SpriteCache.getFrameImage(this.x, this.targetX);
			SpriteData spriteData = SpriteCache.getSpriteData(this.y);
			return image != null && spriteData != null ? new AnimatedSprite(image.getImage(), spriteData) : null;
		}

		public byte mode;
		public short level;
		public short index;
		public short delay;
		private int x = 0;
		private int y = 0;
		private short targetX = 0;
	}

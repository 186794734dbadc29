/*
 * A positioned, drawable object: short coordinates are mirrored into the view's offsets, and the
 * view is built from the Position data.
 */
package game.actor2;

import app.ui.AnimatedSprite;

import javax.microedition.lcdui.Graphics;

public abstract class Movable {
		public Movable() {
			this.data = new Position();
		}

		public final void setPosition(int _x, int _y) {
			this.setX(_x);
			this.setY(_y);
		}

		/**
		 * Stored truncated to short; the view offset, when a view exists, receives the full int.
		 */
		public void setX(int _x) {
			this.posX = (short) _x;
			if (this.view != null) {
				this.view.offsetX = _x;
			}

		}

		public void setY(int _y) {
			this.posY = (short) _y;
			if (this.view != null) {
				this.view.offsetY = _y;
			}

		}

		public final int getX() {
			return this.posX;
		}

		public final int getY() {
			return this.posY;
		}

		public final boolean isActive() {
			return this.active;
		}

		public void setActive(boolean _state) {
			this.active = _state;
		}

		public abstract void update();

		public void draw(Graphics _g) {
			if (this.view == null) {
				return;
			} else {
				this.view.draw(_g, this.posX, this.posY);
			}
		}

		/**
		 * The view stays null when the cache lacks the image or sprite data, and draw then skips.
		 */
		public final void createView() {
			this.view = this.data.createTargetHandle();
		}

		/**
		 * Builds the handle from the map image instead of the frame image.
		 */
		public void refreshView() {
			this.view = this.data.createHandle();
		}

		public void clearView() {
			this.view = null;
		}

		public AnimatedSprite view;
		public Position data;
		private boolean active;
		protected short posX;
		protected short posY;
	}

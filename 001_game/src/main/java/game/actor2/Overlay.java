/*
 * Draws one of two sprites for an actor at its screen x and bottom edge, and the primary sprite
 * always takes precedence over the secondary.
 */
package game.actor2;

import app.ui.AnimatedSprite;

import javax.microedition.lcdui.Graphics;

public class Overlay {
		public Overlay(Actor _actor) {
			this.owner = _actor;
		}

		public void setPrimaryView(AnimatedSprite _view) {
			this.primaryView = _view;
		}

		/**
		 * If both sprites exist and either is on frame 3 (or else frame 1), the current secondary
		 * keeps its place with that frame and _drawable is dropped. Frame 3 wins over 1.
		 */
		public void setView(AnimatedSprite _drawable) {
			byte frame;
			if (_drawable != null && this.secondaryView != null) {
				if (this.secondaryView.getFrame() == 3 || _drawable.getFrame() == 3) {
					frame = 3;
					this.secondaryView.setFrame(frame);
					return;
				}

				if (this.secondaryView.getFrame() == 1 || _drawable.getFrame() == 1) {
					frame = 1;
					this.secondaryView.setFrame(frame);
					return;
				}
			}

			this.secondaryView = _drawable;
		}

		public void draw(Graphics _g) {
			int x = this.owner.getScreenX();
			int y = this.owner.getBottom();
			if (this.primaryView != null) {
				// Each draw resets the frame to 0 before painting.
				this.primaryView.setFrame(0);
				this.primaryView.draw(_g, x, y);
			} else {
				if (this.secondaryView == null) {
					return;
				}

				this.secondaryView.setFrame(0);
				this.secondaryView.draw(_g, x, y);
			}

		}

		public AnimatedSprite primaryView;
		public AnimatedSprite secondaryView;
		private Actor owner;
	}

/*
 * A prop looked up by PropType id that the hero can use or equip. interact applies an effect
 * chosen by definition kind to the BattleScene singleton, then marks the prop active. Each prop is
 * stored as a short definition id and a byte variant, with -1 standing for no object.
 */
package game.actor2;

import game.GameScreen;
import game.Level;
import game.action.ActionQueue;
import game.action.TimedAction;
import game.battle.skill.StatScaler;
import game.data.BuffData;
import game.data.DataManager;
import game.data.PropType;
import app.screen.InventoryMenu;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class EventObject extends Actor {
		public EventObject(int id) {
			data.mode = 7;
			// The lookup result is used right away, so the id must exist in DataManager.
			definition = DataManager.getPropType(id);
			// The definition's spriteId seeds both x and y of the Position, which later pick the
			// sprite image and sprite data.
			data.setAll(definition.spriteId);
		}

		/**
		 * The direction is ignored; the result serves as a frame index in applyState.
		 */
		protected int getWidth(int _direction) {
			return definition.targetX;
		}

		/**
		 * Kinds 1 and 2 change nothing but still mark the prop active. Unknown kinds return before
		 * setActive, so the prop stays inactive. For kind 4, health and energy are refilled, the
		 * scene is reactivated and state 35 is set.
		 */
		public void interact() {
			switch (definition.kind) {
				case 1: break;
				case 2: break;
				case 3: BattleScene.getInstance().heal(definition.duration); break;
				case 4: BattleScene.getInstance().health.fill(); BattleScene.getInstance().energy.fill(); BattleScene.getInstance().setActive(false); BattleScene.getInstance().setState((byte) 35); break;
				case 5: BattleScene.getInstance().energy.add(definition.duration); break;
				case 12: GameScreen.getInstance().usePortal(1001); break;
				case 9: { BuffData buff = DataManager.getBuffData(definition.duration); BattleScene.getInstance().actionQueue.add(ActionQueue.createFrom(buff)); break; }
				// The item goes into its equipment slot, and the one it replaces goes back to the bag;
				// an empty slot returns nothing.
				case 50: { EventObject found = BattleScene.getInstance().scene.put(this); if (found != null) { InventoryMenu.getInstance().tryAdd(found, 1); } break; }
				default: return;
			}

			this.applyEffect();
			this.setActive(true);
		}

		private void applyEffect() {
			Actor hero = GameScreen.level.hero;
			byte effect = 0;
			hero.getMotionX();
			hero.getTopY();
			switch (this.definition.kind) {
				case 1:
				case 2:
				case 4:
				case 5:
					break;
				case 3: {
					hero.getMotionX();
					hero.getY();
					break;
				}
				case 9: {
					effect = this.spawnEffect();
					break;
				}
				default: 
					return;
			}

			hero.getFacing();
		}

		/**
		 * The hero is cast to BattleScene, so the hero must be one. The buff id is read from
		 * duration.
		 */
		private byte spawnEffect() {
			BattleScene hero = (BattleScene) GameScreen.level.hero;
			TimedAction action = ActionQueue.createFrom(DataManager.getBuffData(this.definition.duration));
			hero.actionQueue.add(action);
			return 0;
		}

		/**
		 * Without a view this does nothing. States 1 and 2 both show frame targetX, and other
		 * states keep the current frame.
		 */
		public void applyState(byte _state, byte _animationId) {
			if (this.view == null) {
				return;
			} else {
				switch (_state) {
					case 1: view.setFrame(this.getWidth(0)); break;
					case 2: view.setFrame(this.getWidth(1)); break;
				}

				this.setAnimationBySprite(_animationId);
			}
		}

		/**
		 * Without arm data this returns 14 zeros; otherwise it returns the stat bonuses scaled by
		 * variant.
		 */
		public int[] getPalette() {
			int[] palette = new int[14];
			if (this.definition.hasArmData()) {
				palette = StatScaler.scaleAll(this.variant, this.definition.armData.statBonuses);
			}

			return palette;
		}

		/**
		 * Always writes 3 bytes: a short id and a byte variant, or -1 and 0 for null.
		 */
		public static void writeTo(EventObject _obj, DataOutputStream _stream) throws Exception {
			if (_obj == null) {
				_stream.writeShort(-1);
				_stream.writeByte(0);
			} else {
				_stream.writeShort(_obj.definition.id);
				_stream.writeByte(_obj.variant);
			}

		}

		public static EventObject read(DataInputStream _stream) throws Exception {
			short definitionId = _stream.readShort();
			// The variant byte is read even for -1, which keeps the stream aligned with writeTo.
			byte variant = _stream.readByte();
			if (definitionId == -1) {
				return null;
			} else {
				EventObject obj = Level.createEvent(definitionId);
				obj.variant = variant;
				return obj;
			}
		}

		/**
		 * Draws at the given coordinates, not at posX and posY.
		 */
		public void paintAt(Graphics _g, int _x, int _y) {
			if (this.view != null) {
				this.view.draw(_g, _x, _y);
			}
		}

		public void update() {
			if (this.view != null) {
				this.view.nextFrame();
			}
		}

		public String[] getDescriptions() {
			return this.definition.descriptions;
		}

		public PropType definition;
		/**
		 * Scales the palette stats and is saved alongside the id.
		 */
		public byte variant;
	}

/*
 * Turns key input into movement for the player-steered actor. Each update either cancels or
 * continues a scripted walk, or reads the held direction keys and steers the Navigator one step,
 * and then lets the fire key open an overlapping closed chest. State 1 is standing and state 2 is
 * walking: sendAction switches to 2, and sendActionWithFallback drops back to 1 once no direction
 * is held. isSolid gates encounters through a start-up cooldown and a static switch.
 * reloadGearSprites swaps the two layered body sprites when scene slots 0 and 1 change.
 */
package game.actor;

import app.ui.AnimatedSprite;
import a.a.c.c.ActionIds;
import a.a.c.b.GameCanvas;
import a.a.c.b.GraphicsUtil;

import game.GameScreen;
import game.ScrollView;
import game.SpriteCache;
import game.data.ChangeArmData;
import game.data.DataManager;
import game.actor2.BattleScene;
import game.hitbox.Chest;
import game.battle.ActionData;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The actor the player steers with the keys. It talks to nearby
 * walkers, opens chests and loads its body sprites from the first two
 * slots of the current scene.
 */
public class Companion extends BaseActor {
  /**
   * Static, so every Companion shares it; while it is false, isSolid reports false and draw adds
   * an outlined text marker above the actor.
   */
  private static boolean encounterEnabled = true;

  private AnimatedSprite idleSprite;

  /**
   * Frames left after onEnd during which isSolid returns false; onEnd sets it to 20 and update
   * counts it down to 0.
   */
  private int cooldown;
  private int level;

  private AnimatedSprite altMapSprite;
  /**
   * mapX/mapY hold the arm id and change type of the sprite now in view, and altMapX/altMapY hold
   * those of altMapSprite; reloadGearSprites compares against them to skip reloading an unchanged
   * sprite.
   */
  private int mapX;
  private int mapY;
  private int altMapX;
  private int altMapY;

  /**
   * BaseActor's version only reports the flag; this one also steps the navigator on each call, so
   * the scripted walk moves forward while the command waits on it.
   */
  public boolean runWaitFacing(ActionData action) {
    // keep walking toward the goal; done once it has been reached
    clearWaitIfArrived();
    return !waiting;
  }

  public boolean runCommandStep(ActionData action) {
    advanceFrame();
    return super.runCommandStep(action);
  }

  public void onEnd() {
    setState((byte) 1);
    if (GameScreen.getInstance().chaser == null) {
      // A pendingEntryId of 0 means no portal entry is pending, so the level from readExtra is used.
      playEvent(GameScreen.pendingEntryId == 0 ? level : GameScreen.pendingEntryId);
    }

    setVelocity(8, 8);

    selectSprite(0);
    cooldown = 20;

    // marker drawn on the map view
    idleSprite = SpriteCache.getTile(5010004);
    idleSprite.setSequence(2);
  }

  public void readExtra(DataInputStream stream) throws Exception {
    level = stream.readByte();
  }

  public void update() {
    if (cooldown > 0) {
      cooldown--;
    }

    // Any of the five keys ends a scripted walk at once and hands control to chooseAction; the
    // early return skips advanceFrame and the chest check for that frame.
    if (waiting) {
      // if player presses a key, cancel the wait; otherwise keep walking
      if (GameCanvas.inputHandler.isPressed(ActionIds.OK)
          || GameCanvas.inputHandler.isPressed(ActionIds.MENU)
          || GameCanvas.inputHandler.isPressed(ActionIds.CANCEL)
          || GameCanvas.inputHandler.isPressed(ActionIds.SKIP)
          || GameCanvas.inputHandler.isPressed(ActionIds.PAUSE)) {
        stuckCounter = 0;
        waiting = false;
        chooseAction();
        return;
      }
      clearWaitIfArrived();
    } else {
      chooseAction();
    }

    advanceFrame();

    interactNearby();
  }

  /** If the player presses fire while touching a closed chest, open it. */
  private void interactNearby() {
    if (GameCanvas.inputHandler.isPressed(BattleScene.keyAttack)) {
      // Each overlapping element of bombers is cast to Chest; open chests are passed over, and
      // only the first closed one found is activated.
      for (int i = 0; i < GameScreen.level.bombers.size(); i++) {
        Chest chest = (Chest) GameScreen.level.bombers.elementAt(i);
        if (!isMovingWith(chest)) {
          continue;
        }
        if (chest.isClosed()) {
          chest.activate();
          return;
        }
      }
    }
  }

  private void chooseAction() {
    switch (getState()) {
      case 1:
        // A successful talk uses up the frame without moving; otherwise sendAction switches to
        // walking pose 2 if a direction is held and leaves the state unchanged if none is.
        if (GameCanvas.inputHandler.isPressed(ActionIds.SELECT | ActionIds.INTERACT)) {
          if (talkToNearby()) {
            return;
          }
        }
        sendAction((byte) 1, (byte) 2);
        break;
      case 2:
        sendActionWithFallback((byte) 1, (byte) 2);
        break;
    }
  }

  private void sendAction(byte action, byte pose) {
    // Only one direction is taken per frame, tested left, right, up, down, so a diagonal input
    // moves horizontally.
    if (GameCanvas.inputHandler.isHeld(ActionIds.LEFT)) {
      setStateAndFacing(pose, (byte) 3);
      navigator.steer((byte) 3);
    } else if (GameCanvas.inputHandler.isHeld(ActionIds.RIGHT)) {
      setStateAndFacing(pose, (byte) 4);
      navigator.steer((byte) 4);
    } else if (GameCanvas.inputHandler.isHeld(ActionIds.UP)) {
      setStateAndFacing(pose, (byte) 1);
      navigator.steer((byte) 1);
    } else if (GameCanvas.inputHandler.isHeld(ActionIds.DOWN)) {
      setStateAndFacing(pose, (byte) 2);
      navigator.steer((byte) 2);
    }
  }

  private void sendActionWithFallback(byte home, byte pose) {
    if (GameCanvas.inputHandler.isHeld(ActionIds.LEFT)) {
      setStateAndFacing(pose, (byte) 3);
      navigator.steer((byte) 3);
    } else if (GameCanvas.inputHandler.isHeld(ActionIds.RIGHT)) {
      setStateAndFacing(pose, (byte) 4);
      navigator.steer((byte) 4);
    } else if (GameCanvas.inputHandler.isHeld(ActionIds.UP)) {
      setStateAndFacing(pose, (byte) 1);
      navigator.steer((byte) 1);
    } else if (GameCanvas.inputHandler.isHeld(ActionIds.DOWN)) {
      setStateAndFacing(pose, (byte) 2);
      navigator.steer((byte) 2);
    } else {
      // With no direction held, the actor falls back to the home state, 1 as passed by
      // chooseAction, and keeps its current facing.
      setStateAndFacing(home, facing);
    }
  }

  public boolean isInView() {
    return true;
  }

  public boolean isAlive() {
    return true;
  }

  /** Talks to the nearest Walker within range 30. Returns true if one was found. */
  private boolean talkToNearby() {
    Walker walker = GameScreen.level.findShot(this, 30);
    if (walker != null) {
      walker.interact();
      return true;
    }
    return false;
  }

  public boolean isSolid() {
    if (cooldown > 0) {
      return false;
    }
    return encounterEnabled;
  }

  public void draw(Graphics graphics) {
    if (isActive()) {
      return;
    }
    if (!visible) {
      return;
    }

    sharedDrawable.draw(graphics, getScreenX(), getScreenY());

    if (view != null) {
      int sx = getScreenX();
      int sy = getScreenY();
      view.draw(graphics, sx, sy);
      // Drawn with the view's current frame id and sequence state, so the two body layers stay on
      // the same frame.
      if (altMapSprite != null) {
        altMapSprite.drawFrame(graphics, view.getFrameId(), view.getSequenceState(), sx, sy);
      }
    }

    overlay.draw(graphics);

    if (!encounterEnabled) {
      GraphicsUtil.drawStringOutline(graphics, "\u4e0d\u9047\u654c", getScreenX(), getScreenY() - 40, 0xFFFF00, 0x000000, Graphics.HCENTER | Graphics.BOTTOM);
    }
  }

  public void reloadGearSprites() {
    scene = BattleScene.getInstance().scene;

    // update the body sprite for slot 1
    ChangeArmData change = DataManager.getChangeArmData(scene.get(1).definition.id);
    // Slot 1 drives view from /r24 and slot 0 drives altMapSprite from /r18; each is reloaded only
    // when its arm id or change type differs, and the old sprite is released first.
    if (mapX != change.armId || mapY != change.changeType) {
      SpriteCache.releaseSprite(mapX, mapY);
      view = null;

      mapX = change.armId;
      mapY = change.changeType;
      int[] indices = new int[1];
      indices[0] = mapY;
      SpriteCache.loadSingle("/r24", mapX, indices, (byte) 1, false);
      SpriteCache.loadSingle("/r24", mapX, indices, (byte) 2, false);
      view = SpriteCache.getTileAt(mapX, mapY);
    }

    // update the alternate sprite for slot 0
    ChangeArmData altChange = DataManager.getChangeArmData(scene.get(0).definition.id);
    if (altMapX != altChange.armId || altMapY != altChange.changeType) {
      SpriteCache.releaseSprite(altMapX, altMapY);
      altMapSprite = null;

      altMapX = altChange.armId;
      altMapY = altChange.changeType;
      int[] indices = new int[1];
      indices[0] = altMapY;
      SpriteCache.loadSingle("/r18", altMapX, indices, (byte) 1, false);
      SpriteCache.loadSingle("/r18", altMapX, indices, (byte) 2, false);
      altMapSprite = SpriteCache.getTileAt(altMapX, altMapY);
    }

    // Reapplied after the swap so that the new sprites are set from the current state, facing and
    // position.
    changeState(getState(), getFacing());
    moveTo(getX(), getY());
  }

  public void paintOn(Graphics graphics, ScrollView view, int x, int y) {
    if (view.isCloseZoom()) {
      graphics.setColor(0xF2DA92);
      graphics.drawString("\u5c0f\u9f99", x, y + 3, Graphics.HCENTER | Graphics.TOP);
    }

    if (view.isMidZoom()) {
      idleSprite.draw(graphics, x, y);
      idleSprite.nextFrame();
    } else {
      // At other zoom levels, a 2x2 red square is drawn with its corner one pixel up and left of
      // (x, y).
      graphics.setColor(0xFF0000);
      graphics.fillRect(x - 1, y - 1, 2, 2);
    }
  }
}

package game.actor;

import app.ui.AnimatedSprite;
import lib.engine.core.util.IntMap;

import game.GameScreen;
import game.ScrollView;
import game.SpriteCache;
import game.actor2.Actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An enemy that chases the companion once it comes within sight and
 * starts an encounter when the two touch.
 */
public class Chaser extends Walker {
  public short bossTypeId;
  public short enemyGroupId;
  public short placeDataId;
  public short rewardPackageId;
  private boolean aggressive;
  private short cooldownTime;
  /** How far (in tiles) the chaser can see the companion. */
  private byte sightTiles;
  public byte stageChapter;
  public byte stageSection;
  public byte enemyLevel;
  public short dropItem;
  /** Sprite drawn under the chaser. */
  public AnimatedSprite bodySprite;
  /** Id of the sprite loaded into bodySprite. */
  public int spriteId;

  private AnimatedSprite effectSprite;

  private short targetX2;
  private short targetY2;

  private static IntMap stateStore2 = new IntMap();

  /**
   * Reads Walker's fields first and then these, in a fixed order that has to match the stream
   * layout.
   */
  public void readFromStream(DataInputStream stream) throws Exception {
    super.readFromStream(stream);
    bossTypeId = stream.readShort();
    enemyGroupId = stream.readShort();
    placeDataId = stream.readShort();
    rewardPackageId = stream.readShort();
    aggressive = stream.readBoolean();
    cooldownTime = stream.readShort();
    sightTiles = stream.readByte();
    stageChapter = stream.readByte();
    stageSection = stream.readByte();
    enemyLevel = stream.readByte();
    dropItem = stream.readShort();
    spriteId = stream.readInt();
  }

  public void onEnd() {
    super.onEnd();
    // Runs after super.onEnd, so the walker's view and home position are already set up when the
    // sprites are fetched.
    bodySprite = SpriteCache.getTile(spriteId);
    effectSprite = SpriteCache.getTile(5010004);
    // The first matching test sets the marker animation: 3 if bossTypeId is positive, else 7 if
    // there is a sprite id, else 4 if aggressive, else 5.
    if (bossTypeId > 0) {
      effectSprite.setSequence(3);
    } else if (spriteId > 0) {
      effectSprite.setSequence(7);
    } else if (aggressive) {
      effectSprite.setSequence(4);
    } else {
      effectSprite.setSequence(5);
    }
  }

  public void update() {
    // super.update still runs the state machine during cooldown, so tickDelay keeps counting
    // waitTimer down while animation and reactions are skipped.
    super.update();
    // while cooling down (state2 == 4) the chaser neither animates nor reacts
    if (state2 == 4) {
      return;
    }

    if (bodySprite != null) {
      bodySprite.nextFrame();
    }

    // The chase check runs before the touch check, so one frame can both start a chase and start
    // an encounter.
    tryStartChase();
    tryAggro();
  }

  /** Trigger a battle if we're touching the party companion who is solid. */
  private void tryAggro() {
    if (!GameScreen.level.hero.isSolid()) {
      return;
    }
    // Once one chaser has set encounterPending, no other chaser starts a battle until it is
    // cleared.
    if (GameScreen.encounterPending) {
      return;
    }
    if (isMovingWith(GameScreen.level.hero)) {
      GameScreen.encounterPending = true;
      GameScreen.getInstance().setQuest(this);
    }
  }

  /** Chase the companion when they come within sight range. */
  private void tryStartChase() {
    if (!aggressive) {
      return;
    }
    // Only an idle chaser (state 1) looks for the companion; following, returning or cooling-down
    // chasers ignore sight.
    if (state2 != 1) {
      return;
    }
    if (!GameScreen.level.hero.isSolid()) {
      return;
    }
    // sightTiles becomes pixels at 16 per tile, so 5 tiles gives an 80-pixel box on each axis.
    if (isNear(GameScreen.level.hero, sightTiles * 16)) {
      setState2((byte) 2);
    }
  }

  protected void setState2(byte state) {
    super.setState2(state);
    // Walker.setState2 has already stored the new state, so state2 holds it when these entry
    // actions run.
    switch (state) {
      case 2:
        target = GameScreen.level.hero;
        // The chaser's own tile at the start of the chase is kept as the point to walk back to.
        targetX2 = (short) getTileX();
        targetY2 = (short) getTileY();
        break;
      case 3:
        moveTo2(targetX2, targetY2);
        break;
      case 4:
        // tickDelay counts this down and sets the state back to idle when it reaches zero.
        waitTimer = cooldownTime;
        break;
    }
  }

  protected void followTarget(Actor targetActor) {
    if (target == null) {
      setState2((byte) 1);
      return;
    }
    super.followTarget(targetActor);

    // if the target has moved far from where the chase began, go back there
    if (Math.abs(target.getTileX() - targetX2) > 10
        || Math.abs(target.getTileY() - targetY2) > 10) {
      setState2((byte) 3);
    }
  }

  protected void onIdle() {
    // The chaser returns to idle only after the walk back started in state 3 has arrived.
    if (!waiting) {
      setState2((byte) 1);
    }
  }

  protected void tickDelay() {
    if (waitTimer <= 0) {
      return;
    }
    waitTimer--;
    if (waitTimer == 0) {
      setState2((byte) 1);
    }
  }

  /** Enters the cooldown state. */
  public void triggerCooldown() {
    setState2((byte) 4);
  }

  public void draw(Graphics graphics) {
    // while on cooldown, the chaser is hidden
    if (state2 == 4) {
      return;
    }
    if (bodySprite != null) {
      bodySprite.draw(graphics, getScreenX(), getScreenY());
    }
    super.draw(graphics);
  }

  public void paintOn(Graphics graphics, ScrollView view, int x, int y) {
    if (state2 == 4) {
      return;
    }
    if (view.isMidZoom()) {
      effectSprite.draw(graphics, x, y);
      effectSprite.nextFrame();
    } else {
      graphics.setColor(0x00FF00);
      graphics.fillRect(x - 1, y - 1, 2, 2);
    }
    if (overlay.secondaryView != null) {
      overlay.secondaryView.draw(graphics, x, y - 4);
      overlay.secondaryView.nextFrame();
    }
  }

  public void saveState() {
    // Uses the same 7-slot layout as Walker.saveState, but in its own store keyed by data.index.
    short[] state = new short[7];
    state[0] = (short) getX();
    state[1] = (short) getY();
    state[2] = (short) getState();
    state[3] = (short) getFacing();
    state[4] = (short) waitTimer;
    state[5] = (short) state2;
    state[6] = (short) (isVisible() ? 1 : 0);
    stateStore2.put(data.index, state);
  }

  public void restoreState() {
    short[] state = (short[]) stateStore2.get(data.index);
    if (state == null) {
      return;
    }
    moveTo(state[0], state[1]);
    setStateAndFacing((byte) state[2], (byte) state[3]);
    // setState2 reruns the state's entry action, so state 4 reloads waitTimer from cooldownTime
    // here.
    setState2((byte) state[5]);
    setVisible(state[6] == 1);
  }

  public static void clearStates() {
    stateStore2.clear();
  }

  public void clearView() {
    super.clearView();
    // With no target, the next followTarget call puts the chaser back to idle.
    target = null;
  }
}

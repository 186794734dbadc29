package game.actor;

import app.ui.AnimatedSprite;
import app.shape.Geometry;
import lib.engine.core.util.IntMap;

import app.quest.QuestManager;
import app.quest.QuestPanel;

import game.MainCanvas;
import game.ScrollView;
import game.SpriteCache;
import game.actor2.Actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A scripted map actor that stands, walks a waypoint list or wanders
 * around its home tile, and that the player can talk to.
 */
public class Walker extends BaseActor {
  /** Initial facing. */
  private byte initialFacing;
  private short[][] waypoints = new short[0][0];
  /** One of MODE_* constants for this walker's movement brain. */
  protected byte moveMode;
  protected byte wanderRadius;
  protected short homeX;
  protected short homeY;
  private int spawnFlags;
  /** Current AI state — see STATE_* below. */
  protected byte state2;
  protected int waitTimer;
  private byte waypointIndex;
  private short talkScriptId;
  protected Actor target;
  /** Marker drawn on the map view. */
  private AnimatedSprite sprite;

  /** Running the movement mode. */
  protected static final byte STATE_IDLE = 1;
  /** Following the target. */
  protected static final byte STATE_FOLLOW = 2;
  /** Walking back to where a chase began. */
  protected static final byte STATE_PATROL = 3;
  /** Waiting while waitTimer counts down. */
  protected static final byte STATE_DELAY = 4;

  /** Stand still. */
  protected static final byte MODE_STAND = 1;
  /** Walk through a waypoint list. */
  protected static final byte MODE_PATROL = 2;
  /** Wander randomly within wanderRadius of the home tile. */
  protected static final byte MODE_WANDER = 3;

  /** Saved walker states, keyed by id. */
  private static IntMap stateStore = new IntMap();

  public void setHome(int x, int y) {
    homeX = (short) x;
    homeY = (short) y;
  }

  /**
   * The base version only stores the state; subclasses add entry actions after calling it.
   */
  protected void setState2(byte state) {
    state2 = state;
    switch (state) {
      default:
        return;
    }
  }

  /**
   * The read order has to match the stream layout exactly.
   */
  public void readFromStream(DataInputStream stream) throws Exception {
    data.index = stream.readShort();
    data.setX(stream.readInt());
    data.setY(stream.readInt());
    initialFacing = stream.readByte();
    spawnFlags = stream.readByte();
    talkScriptId = stream.readShort();
    moveMode = stream.readByte();
    homeX = stream.readShort();
    homeY = stream.readShort();
    wanderRadius = stream.readByte();
    int waypointCount = stream.readByte();
    // Each waypoint holds tile x, tile y and a wait in updates.
    waypoints = new short[waypointCount][3];
    for (int i = 0; i < waypoints.length; i++) {
      waypoints[i][0] = stream.readShort();
      waypoints[i][1] = stream.readShort();
      waypoints[i][2] = stream.readShort();
    }
    label = stream.readUTF();
    setVisible(stream.readBoolean());
    waitTimer = 0;
    waypointIndex = 0;
  }

  public void onEnd() {
    createView();
    setStateAndFacing((byte) 1, initialFacing);
    selectSprite(0);
    // snap to home tile
    moveTo(tileMap.toPixelX(homeX), tileMap.toPixelY(homeY));
    setVelocity(5, 5);
    setState2(STATE_IDLE);

    // set up the map marker sprite
    sprite = SpriteCache.getTile(5010004);
    sprite.setSequence(1);
  }

  public void update() {
    switch (state2) {
      case STATE_IDLE:
        switch (moveMode) {
          case MODE_STAND:
            tryStartAnimation((byte) 1);
            break;
          case MODE_PATROL:
            patrolWaypoints();
            break;
          case MODE_WANDER:
            wander();
            break;
        }
        break;
      case STATE_FOLLOW:
        followTarget(target);
        break;
      case STATE_PATROL:
        onIdle();
        break;
      case STATE_DELAY:
        tickDelay();
        break;
    }
    // A walk in progress keeps advancing whatever state2 is.
    if (waiting) {
      clearWaitIfArrived();
    }
    advanceFrame();
  }

  /** Walks through the waypoint list. Pauses at a waypoint
   * if it includes a wait time. */
  private void patrolWaypoints() {
    if (waiting) {
      return;
    }
    if (waypoints.length == 0) {
      return;
    }
    // A wait of 0 moves on at once; otherwise the walker stays wait+1 updates before heading to
    // the next point.
    short wait = waypoints[waypointIndex][2];
    if (wait == 0) {
      advanceWaypoint();
    } else {
      waitTimer++;
      if (waitTimer > wait) {
        waitTimer = 0;
        advanceWaypoint();
      }
    }
  }

  private void advanceWaypoint() {
    waypointIndex++;
    // The index is increased before use, so the first walk goes to waypoint 1 (or 0 when there is
    // only one), and it then wraps around.
    if (waypointIndex >= waypoints.length) {
      waypointIndex = 0;
    }
    moveTo2(waypoints[waypointIndex][0], waypoints[waypointIndex][1]);
  }

  /** Walks to a random tile within wanderRadius of the home tile. */
  private void wander() {
    if (waiting) {
      return;
    }
    // The target is home + r - randomOffset(0, 2r) on each axis; with r = 3 and offsets from 0 to
    // 6, it lands within 3 tiles of home.
    moveTo2(homeX + wanderRadius - Geometry.randomInt(0, wanderRadius * 2), homeY + wanderRadius - Geometry.randomInt(0, wanderRadius * 2));
  }

  /**
   * Empty hooks for subclasses, called from the STATE_PATROL and STATE_DELAY cases.
   */
  protected void onIdle() {}

  protected void tickDelay() {}

  /** Called when the player talks to this walker. */
  public void interact() {
    MainCanvas.runTalkScript(talkScriptId);
    QuestManager.getInstance().onTalk(this);
    QuestPanel.getInstance().open();
  }

  public void draw(Graphics graphics) {
    super.draw(graphics);
    if (label == null) {
      return;
    }
    // Walkers with no label or an empty label draw no text.
    if (label.equals("")) {
      return;
    }
    graphics.setColor(labelColor);
    graphics.drawString(label, getScreenX(), getScreenY() + 3, Graphics.HCENTER | Graphics.TOP);
  }

  public void paintOn(Graphics graphics, ScrollView view, int x, int y) {
    // Walkers without a label do not appear on the map view at all.
    if (label == null) {
      return;
    }
    if (label.equals("")) {
      return;
    }
    if (view.isCloseZoom()) {
      graphics.setColor(0xF2DA92);
      graphics.drawString(label, x, y + 3, Graphics.HCENTER | Graphics.TOP);
    }
    if (view.isMidZoom()) {
      sprite.draw(graphics, x, y);
      sprite.nextFrame();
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
    short[] state = new short[7];
    state[0] = (short) getX();
    state[1] = (short) getY();
    state[2] = (short) getState();
    state[3] = (short) getFacing();
    state[4] = (short) waitTimer;
    state[5] = (short) state2;
    state[6] = (short) (isVisible() ? 1 : 0);
    stateStore.put(data.index, state);
  }

  public void restoreState() {
    short[] state = (short[]) stateStore.get(data.index);
    if (state == null) {
      return;
    }
    moveTo(state[0], state[1]);
    setStateAndFacing((byte) state[2], (byte) state[3]);
    waitTimer = state[4];
    setState2((byte) state[5]);
    setVisible(state[6] == 1);
  }

  /** Clears all saved walker states. */
  public static void clearStates() {
    stateStore.clear();
  }
}

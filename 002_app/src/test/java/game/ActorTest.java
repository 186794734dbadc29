/*
 * Unit tests of Actor movement, clamping, hit frames, stun, knockback and guarding. They use a
 * real Skill as the player and one Fighter, both given sprites from the emulator's packs. Each
 * test gets fresh actors on a 100x100 bounded tile map. The game's fighter list holds only this
 * fighter, so every player hitCheck can strike only it. Hits deal 3, so 10 hp falls to 7 and then
 * 4.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ui.GameCanvas;
import app.ui.Player;
import app.ui.Rect;
import app.ui.RenderUtil;
import app.ui.SpriteData;
import app.ui.TileMap;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The movement and hit rules every fight rests on. */
public class ActorTest {
  private GameMain game;
  private Skill player;
  private Fighter fighter;

  @BeforeClass
  public static void host() throws Exception {
    // the host gives the MIDP images that sprites are made of
    Player.start("game.MainMidlet");
  }

  @Before
  public void setUp() {
    // The map is static and shared by all actors; its bounds 0..100 clamp each move.
    Actor.tileMap = new TileMap(16, 16);
    Actor.tileMap.setBounds(0, 0, 100, 100);
    game = GameMain.getInstance();
    player = new Skill();
    player.setSprites(RenderUtil.createImage(RenderUtil.openPack("/r6", false).readEntry("player1.png")),
        new SpriteData(RenderUtil.openPack("/r6", false).readEntry("player1.sprite")));
    player.hp = player.hpMax = 10;
    game.player = player;
    fighter = new Fighter();
    RenderUtil pack = RenderUtil.openPack("/r7", false);
    fighter.setSprites(RenderUtil.createImage(pack.readEntry("emy8.png")), new SpriteData(pack.readEntry("emy8.sprite")));
    fighter.hp = fighter.hpMax = 10;
    game.fighters.removeAllElements();
    game.fighters.addElement(fighter);
    // Ends the frame so each test starts on a new one. The stun test shows finishFrame is what
    // separates hit frames.
    Actor.finishFrame();
  }

  @Test
  public void theMapEdgeStopsAMoveAndSaysSo() {
    fighter.posX = 95;
    // 95+10 is clamped to 100, so tryMove reports true. The next move to 90 stays inside the map
    // and reports false.
    assertTrue(fighter.tryMove(10));
    assertEquals(100, fighter.posX);
    assertFalse(fighter.tryMove(-10));
    assertEquals(90, fighter.posX);
  }

  @Test
  public void aTargetTakesOneHitAFrameAndNoneUntilItsStunEnds() {
    Rect fist = new Rect(-5, -5, 10, 10);
    // The amount is -3, yet hp goes from 10 to 7, so a negative amount still takes 3.
    assertTrue(player.hitCheck(player, fist, -3, false));
    assertEquals(7, fighter.hp);
    assertFalse(player.hitCheck(player, fist, 3, false));
    Actor.finishFrame();
    // A new frame alone is not enough; the stun blocks hits until targetFps frames have advanced,
    // one second's worth.
    assertFalse(player.hitCheck(player, fist, 3, false));
    for (int i = 0; i < GameCanvas.targetFps; i++) {
      fighter.advanceFrame();
    }
    assertTrue(player.hitCheck(player, fist, 3, false));
    assertEquals(4, fighter.hp);
  }

  @Test
  public void aFistThatMissesHitsNothing() {
    assertFalse(player.hitCheck(player, new Rect(20, 20, 5, 5), 3, false));
    assertEquals(10, fighter.hp);
  }

  @Test
  public void aHeavyHitPushesTheTargetAwayFromTheAttacker() {
    player.facing = 3;
    player.hitCheck(player, new Rect(-5, -5, 10, 10), 3, true);
    fighter.posX = 50;
    // After a heavy hit, one movement update must lower posX from 50.
    fighter.updateMovement();
    assertTrue(fighter.posX < 50);
  }

  @Test
  public void theKillingHitQueuesTheHurtThatLeadsToDying() {
    fighter.hp = 2;
    player.hitCheck(player, new Rect(-5, -5, 10, 10), 3, false);
    // 2 minus 3 stops at 0 instead of going to -1. The next frame puts the fighter into state 24.
    assertEquals(0, fighter.hp);
    fighter.advanceFrame();
    assertEquals(24, fighter.state);
  }

  @Test
  public void theGuardTakesNoHit() {
    Rect fist = new Rect(-5, -5, 10, 10);
    // Action 3 is the player state that PlayTest sees while down is held. In it the fighter's hit
    // fails, and in action 1 the same hit takes 10 to 7.
    player.startAction((byte) 3, (byte) 4);
    assertFalse(fighter.hitCheck(fighter, fist, 3, false));
    player.startAction((byte) 1, (byte) 4);
    assertTrue(fighter.hitCheck(fighter, fist, 3, false));
    assertEquals(7, player.hp);
  }
}

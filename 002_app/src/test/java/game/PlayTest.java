/*
 * Plays map 1_1 from New game on the main menu through to the save and continue. The ordered tests
 * share one running game, and each starts where the last left off. The fighter it fights drops an
 * item, which the bag then uses. The pause menu restarts the level, death leads to game over, and
 * the last return to the menu saves. fighter looks a fighter up by kind in the live list and gives
 * null once it has gone. State 2 is play and state 1 is the player standing.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ui.GridCursor;
import app.ui.Player;
import app.ui.Rect;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play on map 1_1, from New game on the main menu, as a player plays it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  private static GameScreen screen;
  private static GameMain game;

  @BeforeClass
  public static void start() throws Exception {
    Player.start("game.MainMidlet");
    screen = GameScreen.getInstance();
    game = GameMain.getInstance();
    Play.waitScreen(5);
  }

  private static Fighter fighter(int kind) {
    for (int i = 0; i < game.fighters.size(); i++) {
      Fighter f = (Fighter) game.fighters.elementAt(i);
      if (f.kind == kind) {
        return f;
      }
    }
    return null;
  }

  @Test
  public void a_newGameLoadsTheLevelAndPlays() throws Exception {
    // Fire on the main menu's first item starts a new game, which loads in state 8.
    Player.press(Player.FIRE);
    assertEquals(8, screen.getState());
    Play.pressOnThroughLoading();
    // A fresh level puts the player at x 40 with full hp and two fighters.
    assertEquals(40, game.player.posX);
    assertEquals(2, game.fighters.size());
    assertEquals(game.player.hpMax, game.player.hp);
  }

  @Test
  public void b_walkingRightMovesThePlayerAndTheCamera() throws Exception {
    // Ten frames of walking right move the player past x 100 and scroll the camera. On release the
    // player is back in state 1.
    Player.hold(Player.RIGHT, 10);
    assertTrue(game.player.posX > 100);
    assertTrue(game.tileMap.viewX > 0);
    assertEquals(1, game.player.state);
  }

  @Test
  public void c_downGuardsWhileHeld() throws Exception {
    Player.keyDown(Player.DOWN);
    Player.frames(3);
    // Holding down keeps the player in state 3, the guard, and releasing returns to state 1.
    assertEquals(3, game.player.state);
    Player.keyUp(Player.DOWN);
    Player.frames(3);
    assertEquals(1, game.player.state);
  }

  @Test
  public void d_combosRunAllThreeStagesOnAFighterWhoFightsBackAndDrops() throws Exception {
    final Fighter first = fighter(1);
    int objects = game.objects.size();
    // the fighter comes and strikes first
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        // Waits up to 200 frames for the fighter's first blow to land.
        return game.player.hp < game.player.hpMax;
      }
    }, 200);
    // held fire chains the combo: its second stage lands on the fighter, so the third starts
    Player.keyDown(Player.FIRE);
    // Holding fire must reach state 16, which the comment above counts as the combo's third stage.
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return game.player.state == 16;
      }
    }, 100);
    Player.keyUp(Player.FIRE);
    int hits = 0;
    // hits++ caps this at 80 more presses.
    while (game.fighters.contains(first) && hits++ < 80) {
      Player.press(Player.FIRE);
    }
    assertFalse(game.fighters.contains(first));
    // The fighter's fall adds exactly one object, the drop the next test walks to.
    assertEquals(objects + 1, game.objects.size());
  }

  @Test
  public void e_walkingOverAPickupPutsItInTheBag() throws Exception {
    Vector bag = (Vector) Player.field(GameMenu.getInstance(), "items");
    InputState drop = (InputState) game.objects.lastElement();
    int before = bag.size();
    // Steps one frame toward the drop until it is picked up, stopping at x 600 so the loop ends.
    while (!drop.dead && game.player.posX < 600) {
      Player.hold(drop.posX < game.player.posX ? Player.LEFT : Player.RIGHT, 1);
    }
    assertTrue(drop.dead);
    assertEquals(before + 1, bag.size());
  }

  @Test
  public void f_theSkillSpendsStaminaThenCoolsDown() throws Exception {
    int stamina = game.player.stamina;
    Player.press(Player.KEY0);
    // The skill on key 0 costs staminaCost.
    assertEquals(stamina - Skill.staminaCost, game.player.stamina);
    Play.waitGame(2);
    assertEquals(1, game.player.state);
    assertTrue(game.player.cooldownTimer > 0);
    int effects = GameMain.effects.size();
    Player.press(Player.KEY0);
    // A second use during the cooldown costs no stamina, yet still adds effects.
    assertEquals(stamina - Skill.staminaCost, game.player.stamina);
    assertTrue(GameMain.effects.size() > effects);
  }

  @Test
  public void g_theLeftSoftKeyOpensTheBagAnItemIsChosenAndUsedForStaminaAndItCloses() throws Exception {
    Vector bag = (Vector) Player.field(GameMenu.getInstance(), "items");
    int stamina = game.player.stamina;
    Player.press(Player.SOFT_LEFT);
    assertEquals(14, game.getState());
    Player.press(Player.DOWN);
    // The bag needs at least two items so that down can move the cursor to 1.
    assertEquals(1, Player.field(GameMenu.getInstance(), "cursor"));
    Object first = bag.elementAt(0);
    int id = ((Integer) bag.elementAt(1)).intValue();
    int size = bag.size();
    Player.press(Player.FIRE);
    assertEquals(size - 1, bag.size());
    assertEquals(first, bag.elementAt(0));
    // Using the second item removes only it and adds its entry's first value to stamina.
    assertEquals(stamina + game.getFirstValue(game.findEntryIndex(id)), game.player.stamina);
    Player.press(Player.SOFT_RIGHT);
    assertEquals(2, game.getState());
  }

  @Test
  public void h_thePauseMenuResumesAndRestartsTheLevel() throws Exception {
    Player.press(Player.SOFT_RIGHT);
    assertTrue(screen.menuOpen);
    // Fire on the pause menu's first item resumes play.
    Player.press(Player.FIRE);
    assertFalse(screen.menuOpen);
    assertEquals(2, game.getState());
    Player.hold(Player.RIGHT, 10);
    assertTrue(game.player.posX > 40);
    Player.press(Player.SOFT_RIGHT);
    Player.press(Player.DOWN);
    Player.press(Player.FIRE);
    // Down and fire ask to restart, and fire confirms. The level resets the player to x 40 with
    // two fighters.
    assertTrue(screen.confirmRestart);
    Player.press(Player.FIRE);
    assertFalse(screen.menuOpen);
    Play.waitGame(2);
    assertEquals(40, game.player.posX);
    assertEquals(2, game.fighters.size());
  }

  @Test
  public void i_deathEndsInGameOverAndFireRetries() throws Exception {
    // standing by the fighter, the player takes its blows until he falls
    for (int i = 0; i < 400 && game.getState() != 6; i++) {
      Fighter f = fighter(1);
      if (f != null && Math.abs(f.posX - game.player.posX) > 20) {
        Player.hold(f.posX > game.player.posX ? Player.RIGHT : Player.LEFT, 1);
      } else {
        Player.frames(1);
      }
    }
    assertEquals(6, game.getState());
    Player.press(Player.FIRE);
    Play.waitGame(2);
    assertEquals(game.player.hpMax, game.player.hp);
  }

  @Test
  public void j_backToTheMainMenuSavesAndContinueResumes() throws Exception {
    Player.press(Player.SOFT_RIGHT);
    // Four downs reach the pause menu's fifth item. Confirming saves and returns to the main menu.
    for (int i = 0; i < 4; i++) {
      Player.press(Player.DOWN);
    }
    Player.press(Player.FIRE);
    assertTrue(screen.confirmMainMenu);
    Player.press(Player.FIRE);
    Play.waitScreen(5);
    assertTrue(GameMain.savedFlag);
    // Right moves the cursor from 0 to 1, Continue, which resumes the saved map 1, 1.
    Player.press(Player.RIGHT);
    Player.press(Player.FIRE);
    assertEquals(8, screen.getState());
    Play.pressOnThroughLoading();
    assertEquals(1, game.mapGroup);
    assertEquals(1, game.mapIndex);
  }

  @Test
  public void k_aMenuLaidOutInBoundsCentresOnThem() {
    GridCursor menu = new GridCursor();
    menu.layout(new Rect(10, 0, 100, 100), 3, 10, 5);
    // The bounds run from x 10 over a width of 100, so the centre is 10 + 100/2 = 60.
    assertEquals(60, menu.centerX);
  }
}

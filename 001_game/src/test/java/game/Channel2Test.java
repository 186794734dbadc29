package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import a.a.c.b.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The channel-only jobs: the MIDlet attribute Channel: 2 shows the splash and the portal items. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Channel2Test {
  @BeforeClass
  public static void start() throws Exception {
    Player.start("game.GameMidlet", new java.io.File("target/test-classes/channel2.jad").getAbsolutePath());
    TitleMenuTest.canvas = MainCanvas.getInstance();
  }

  @Test
  public void a_theSplashAnswersTheSoundQuestionAndLeadsToTheTitleMenu() throws Exception {
    assertEquals(2, GameConfig.channel);
    TitleMenuTest.waitState(5);
    assertEquals(0, SaveManager.volume);
  }

  @Test
  public void b_moreGamesOpensThePortal() throws Exception {
    TitleMenuTest.choose(17);
    assertNotNull(MainCanvas.getInstance().webPanel);
    assertEquals(5, MainCanvas.getInstance().getState());
  }

  @Test
  public void c_exitShowsThePortalAndBackReturns() throws Exception {
    TitleMenuTest.choose(11);
    assertEquals(33, MainCanvas.getInstance().getState());
    Player.press(Player.SOFT_RIGHT);
    assertEquals(5, MainCanvas.getInstance().getState());
  }
}

package game;

import game.actor2.Actor;
import game.actor2.BattleScene;
import game.actor2.EventObject;
import game.actor2.Missile;
import game.actor2.Movable;
import game.actor2.Overlay;
import game.battle.skill.Progression;
import game.battle.ActionData;
import game.battle.GridBoard;
import game.battle.BattleView;
import game.data.Cutscene;
import game.data.DataManager;
import game.data.EnemyGroup;
import game.data.PlaceData;
import game.effects.popup.AnimatedMenu;
import game.effects.popup.EffectManager;
import game.hitbox.NamedEntity;
import game.hud.ButtonWidget;
import game.hud.ButtonBank;
import game.hud.TextPanel;
import game.actor.Chaser;

import app.quest.ChoiceList;
import app.quest.QuestPanel;
import app.quest.QuestManager;

import app.ui.scroll.ScrollingText;
import app.ui.scroll.ScrollTimer;
import lib.core.fx.transition.Transition;
import app.ui.tilemap.Oscillator;
import app.ui.tilemap.TileBuffer;
import app.ui.tilemap.PositionTracker;
import lib.core.sys.audio.SoundPlayer;
import a.a.c.b.GraphicsUtil;
import a.a.c.b.ScreenConfig;
import app.ui.Rect;
import lib.core.sys.gfx.BorderEffect;
import app.ui.AnimatedSprite;
import app.ui.TileSheet;
import a.a.c.g.SpriteImage;
import app.ui.SpriteData;
import a.a.c.c.ActionIds;
import engine.core.lib.text.TextLayout;
import app.shape.Geometry;
import lib.engine.core.util.IntMap;
import lib.engine.core.io.PackEntry;
import lib.engine.core.io.PackFile;

import movement.AxisMover;
import movement.PathWalker;

import script.ScriptQueue;

import app.screen.InventoryMenu;
import app.screen.GridCell;
import app.screen.ItemInfoPanel;
import app.screen.Panel;
import ui.StoryPlayer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen {

   /**
    * Created lazily by getInstance. The constructor also replaces the static level, so the first
    * call sets up the shared Level.
    */
   private static GameScreen instance;
   /**
    * Current screen state. setState does the entry work for it, and update and draw dispatch on
    * it. Values with no case in update or draw, such as 3, leave the screen idle until another
    * setState.
    */
   private byte state;
   /**
    * Frames left in state 34. setState(34) sets it to 10 and update decrements it, so the hand-off
    * to resumeBlink happens on the eleventh update, when the value drops to -1.
    */
   private int countdown;
   /**
    * The two players exist only when GameConfig.soundSupported holds at class load, so the sound
    * helpers below check them for null or return early.
    */
   private static SoundPlayer bgmPlayer;
   private static SoundPlayer sePlayer;
   /**
    * When false, playSe does nothing and playBgm stops the track it was just given. setVolume sets
    * it from whether the volume is above zero.
    */
   private static boolean musicEnabled;
   /**
    * Five HUD slot anchors relative to (halfScreenWidth, screenHeight), 23 px apart from -38 to
    * 54. Entries 0 to 2 hold skills and entries 3 and 4 hold item slots A and B, which
    * useSlotItems tests through skillBg frames 3 and 4.
    */
   public final int slotOffsets[][];
   /**
    * For each weapon mode, the three indices into BattleScene.skills drawn in skill slots 0 to 2.
    * Row 1 is used while BattleScene.altWeapon is set, and index 4 appears in both rows.
    */
   public final int slotIndices[][];
   /**
    * Items bound to the two quick-use slots. useSlotItems empties a slot when tryUse returns false
    * for its item.
    */
   public static EventObject slotItemA;
   public static EventObject slotItemB;
   /**
    * Value 1 lets the hero, actors and widgets update and enables HUD input; value 2 runs
    * ScriptQueue until runAll reports completion, then returns to 1.
    */
   private byte subState;
   private byte prevSubState;
   /**
    * Loading progress in percent, advanced by 5 per updateLoading call. At 100 loading is done and
    * the screen waits for a key or touch.
    */
   private byte loadStep;
   /**
    * Tip text laid out inside progressRect, a box 5 px in from each side and 90 px tall, drawn by
    * drawLoading.
    */
   private TextLayout progressPanel;
   private static Rect progressRect;
   private AnimatedSprite loadingDrawable;
   private SpriteImage headIcon;
   private SpriteImage lvIcon;
   private AnimatedSprite hspFrame;
   private AnimatedSprite expFrame;
   private TileSheet lvNums;
   private Rect hspRect;
   private Rect hspRectB;
   private Rect expRect;
   private AnimatedSprite skillBg;
   public AnimatedSprite skillKey;
   final int slotWidth = 41;
   final int slotHeight = 53;
   private ButtonWidget mapButton;
   private ButtonWidget questArrowButton;
   /**
    * Read from the stage file only when hasExtraData is true. When it is false, the four shorts
    * keep whatever they held before.
    */
   private boolean hasExtraData;
   private short extraA;
   private short extraB;
   private short extraC;
   private short extraD;
   /**
    * Optional key read from the stage file. When present, loadStage passes it to Level.loadLevel
    * after the map file has been read.
    */
   private String textKey;
   /**
    * Script resource name from the stage file. It is null when the file's length prefix is zero,
    * and loadScript then does nothing.
    */
   private String scriptName;
   /**
    * Replaced with a new Unit each time a stage file is read and set to null by releaseUnit, so a
    * stage must be loaded before scripts run.
    */
   public Unit unit;
   public String tileImageName;
   public String tileMapName;
   /**
    * Row range covered by the tile buffer. Both negative means no buffer, and both zero means
    * every row of the map; see applyMapLayout.
    */
   private short startLayer;
   private short endLayer;
   private TileSheet mapTiles;
   private short mapLayout[][];
   /**
    * Tile layer of the current map. initMapView also publishes it as Actor.tileMap, so the actors
    * work against the same layer.
    */
   public PathLayer pathLayer;
   private TileBuffer tileBuffer;
   /**
    * Camera viewport over the map. The cursor moves it, the oscillator shakes it, and unloadMap
    * puts it back at the origin.
    */
   public PositionTracker viewTracker;
   private Oscillator shakeOsc;
   /**
    * Camera controller, rebuilt by startGame and set to null by the reset paths, so updateWorld
    * and the camera commands need a started stage.
    */
   private MenuCursor cursor;
   public byte chapter;
   public byte section;
   /**
    * Set by changeStageFlag before loading, where it picks the loading image and decides whether
    * loadResultResources runs. startGame then overwrites it with !level.hasSecondHero.
    */
   public boolean battleStage;
   /**
    * Id of a kind-14 portal whose stage is about to load. While it is above zero, updateWorld
    * returns right after events, triggers and effects.
    */
   private int pendingPortalId;
   /**
    * Entry point in the target stage. usePortal sets it from the portal, and startGame clears it.
    */
   public static int pendingEntryId;
   /**
    * Height in pixels of the letterbox bars drawn by drawFade. Command types 1 and 2 step it up
    * and down.
    */
   private byte fadeAmount;
   /**
    * Curtain state for command type 3. overlayX is handed to TextPanel.drawCurtain,
    * overlayProgress runs from 0 to 100, and overlayRight chooses whether the drawn progress rises
    * or falls.
    */
   private int overlayX;
   private byte overlayProgress;
   private boolean overlayActive;
   private boolean overlayRight;
   /**
    * Full-screen flashing for command type 34. While blinking is set, drawBlink alternates colorA
    * and colorB on each drawn frame.
    */
   private boolean blinking;
   private int colorA;
   private int colorB;
   private int blinkTimer;
   /**
    * Frames left for command type 6. runFrameCountdown decrements it once per poll.
    */
   public int waitFrames;
   private BorderEffect wave;
   /**
    * Frame counter of the border wave. Zero means off, and drawWave advances it until it reaches
    * the wave size.
    */
   private short waveTimer;
   /**
    * Moves the saved-data banner across the screen in state 5. initLevelTimers builds it.
    */
   private PathWalker panelWalker;
   /**
    * Decides what updateBattleCheck does when the transition finishes, and whether updateFadeOut
    * fades in or out.
    */
   private byte transitionMode;
   /**
    * initBlink creates a new one each time state 13 is entered.
    */
   private Transition transition;
   /**
    * Stage title scroller. loadStageTitle creates it, and startScrollTimer starts it when play
    * begins on a non-battle stage.
    */
   private ScrollTimer scrollTimer;
   private ScrollingText scrollText;
   private static boolean spritesLoaded;
   public static Level level;
   /**
    * Stage to return to after a chaser battle. setQuest records it, and transition mode 7 uses it.
    */
   private byte savedChapter;
   private byte savedSection;
   /**
    * Chaser that started the current battle stage. applyChaserState builds the encounter from it
    * in startGame, and clearBattleCache drops it.
    */
   public Chaser chaser;
   /**
    * Reward data kept in statics across the stage reload. patrolRange holds the chaser's reward
    * package id, rewardGold and rewardExp accumulate through addRewardGold and addRewardExp, and
    * chaseVariant holds the chaser's enemy level, or -1 once cleared.
    */
   private static int patrolRange;
   private static int rewardGold;
   private static int rewardExp;
   private static int chaseVariant;
   /**
    * Cleared at every startGame.
    */
   public static boolean encounterPending;
   /**
    * Set by setQuest. The next updateMain on a non-battle stage clears it and starts transition
    * mode 6 into the chaser's stage.
    */
   private boolean chaserActive;
   /**
    * Trigger id that startGame fires on a stage entered without a chaser, then resets.
    * applyChaserState copies it from the chaser.
    */
   private int dropItem;
   /**
    * Set when the reward is accepted. updateTimers then switches to state 34, whose countdown
    * clears it again.
    */
   private boolean pendingEnd;
   /**
    * Frames until the reward screen opens. tickReward counts it down in state 2, and drawOverlays
    * shows it divided by 8.
    */
   private int rewardCountdown;
   private ChoiceList choiceList;
   public AnimatedSprite arrowFrame;
   /**
    * Value 1 shows the reward list, and value 2 shows the item info panel for the selected entry.
    */
   private byte rewardMode;
   /**
    * Reward panel frames: mainGrid is the outer 176 x 115 box, and subGrid is the 170 x 60 list
    * area placed inside it.
    */
   private GridBoard mainGrid;
   private GridBoard subGrid;
   /**
    * Shared button, assigned outside this file, that opens item info on the reward and result
    * screens.
    */
   public static ButtonWidget confirmButton;
   /**
    * Per-stage statistics. prepareSave stores them with the stage's spawn record, initResult sums
    * them, and resetCounters zeroes them when a stage starts.
    */
   public static int hitsTaken;
   public static int eliteKills;
   /**
    * Result screen art. loadResultResources loads it on non-battle stages, and releaseAll drops
    * it.
    */
   private static AnimatedSprite iconC;
   private static AnimatedSprite barFrames;
   private static AnimatedSprite iconA;
   private static AnimatedSprite panelFrames;
   private static AnimatedSprite iconB;
   private static GridBoard dialogGrid;
   /**
    * Grades from 0 to 3 that initResult computes for the three summed statistics, plus their
    * integer average.
    */
   private int statLevelA;
   private int statLevelB;
   private int statLevelC;
   private int statAverage;
   /**
    * True while the result screen shows the item info panel instead of accepting the confirm key.
    */
   private boolean waitingChoice;
   /**
    * Actor whose health bar is shown at the top right. setFocus shows it for 50 frames, and
    * updateFocus clears it early when the actor dies.
    */
   private static Actor focusActor;
   public static AnimatedSprite focusBar;
   public static SpriteImage focusIcon;
   public static TileSheet focusNumbers;
   private static int focusFrame;
   private static int focusTimer;
   private static int focusX;
   /**
    * Step of the scripted sequence drawn in state 22. drawIntro advances it from 1 to 16.
    */
   private byte menuMode;
   private AnimatedSprite menuSprite;
   private AxisMover menuMover;
   private int menuTimer;
   /**
    * Missile created in intro step 12.
    */
   private Missile spawnedMissile;
   /**
    * Mini map view of pathLayer with its own viewport, separate from the main camera.
    */
   private ScrollView scroll;
   private PositionTracker scrollTracker;
   private AnimatedSprite gridFrame;
   private ButtonWidget gridPlus;
   private ButtonWidget gridMinus;
   /**
    * Animation played in states 32 and 33, loaded by loadBattleIntro when either state is entered.
    */
   private AnimatedSprite bagFrame;
   /**
    * Four animated elements that show the combo count: three digits and a fixed fourth element.
    */
   private AnimatedMenu menuItems[];
   /**
    * Updates since the last showCombo. Once it passes 24, the combo count is reset.
    */
   private int idleCounter;

   static {
      // Runs at class load, so the sound players exist before the first instance is created.
      loadStaticResources();
      spritesLoaded = false;
   }

   public static GameScreen getInstance() {
      if (instance == null) {
         instance = new GameScreen();
      }
      return instance;
   }

   private GameScreen() {
      this.slotOffsets = new int[][]{new int[]{-38, -3}, new int[]{-15, -3}, new int[]{8, -3}, new int[]{31, -3}, new int[]{54, -3}};
      this.slotIndices = new int[][]{new int[]{0, 1, 4}, new int[]{2, 3, 4}};
      this.unit = new Unit();
      this.shakeOsc = new Oscillator();
      this.blinking = false;
      this.colorA = 16711680;
      this.colorB = 16777215;
      this.initMapView();
      level = new Level();
   }

   /**
    * Reports whether the current level has a hero. Battle start and chaser end use it to choose
    * between the bag animation states 32 and 33 and a direct state change.
    */
   public static boolean isReady() {
      if (level.hero == null) {
         return false;
      }
      return true;
   }

   public byte getState() {
      return this.state;
   }

   /**
    * Runs the entry work for the new state before storing it, so entry methods still see the
    * previous state. State 3 saves chapter and section around resetForNewGame, which zeroes them.
    * States without a case are only stored.
    */
   public void setState(byte state) {
      switch (state) {
         case 1:
            this.initLoadingTip();
            break;
         case 3: {
            byte chapter = this.chapter;
            byte section = this.section;
            this.resetForNewGame();
            this.chapter = chapter;
            this.section = section;
            break;
         }
         case 5:
            this.initLevelTimers();
            break;
         case 6:
            this.onEmptyState();
            break;
         case 13:
            this.updateFadeOut();
            break;
         case 16:
            app.screen.GameScreen.getInstance().open();
            break;
         case 17:
            app.screen.ShopScene.getInstance().loadItems(DataManager.getShopData(this.chapter).items);
            break;
         case 19:
            this.initResult();
            break;
         case 31:
            this.openMiniMap();
            break;
         case 32:
         case 33:
            this.loadBattleIntro();
            break;
         case 34:
            this.countdown = 10;
      }
      this.state = state;
   }

   /**
    * While the game menu is open, it takes all input and nothing on this screen updates.
    */
   public void update() {
      if (MainCanvas.getInstance().gameMenuOpen) {
         MainCanvas.getInstance().handleGameMenuInput();
         return;
      }
      switch (this.state) {
         case 1:
            this.updateLoading();
            break;
         case 2:
            this.updateMain();
            break;
         case 5:
            this.updateBlink();
            break;
         case 6:
            this.handleUseItemPrompt();
            break;
         case 7:
            StoryPlayer.getInstance().update();
            break;
         case 13:
            this.updateBattleCheck();
            break;
         case 14:
            this.updateWorld();
            break;
         case 16:
            app.screen.GameScreen.getInstance().update();
            break;
         case 17:
            app.screen.ShopScene.getInstance().update();
            break;
         case 19:
            this.updateResult();
            break;
         case 20:
            this.finishLoading();
            break;
         // State 21 moves the hero, effects and objects but skips events, triggers, the camera and
         // the HUD systems.
         case 21:
            level.hero.update();
            EffectManager.getInstance().update();
            level.updateObjects();
            level.updateEffects();
            break;
         case 22:
            this.updateIntro();
            break;
         case 30:
            this.updateReward();
            break;
         case 31:
            this.updateMiniMap();
            break;
         // State 32 holds the hero in state 1 while the bag animation plays, and returns to play
         // once nextFrame has reached its last frame.
         case 32:
            level.hero.setState((byte)1);
            level.hero.view.nextFrame();
            this.bagFrame.nextFrame();
            if (this.bagFrame.isLastFrame()) {
               this.resumePlay();
            }
            break;
         // Unlike state 32, the last-frame test comes before nextFrame, so the final frame shows
         // for one update before any pending chaser reward is queued and play resumes.
         case 33:
            level.hero.setState((byte)1);
            level.hero.view.nextFrame();
            this.updateWorldLight();
            if (this.bagFrame.isLastFrame()) {
               if (patrolRange > 0) {
                  this.showReward(45, patrolRange, rewardGold, rewardExp, chaseVariant);
                  this.clearBattleCache();
               }
               this.resumePlay();
            }
            this.bagFrame.nextFrame();
            break;
         // Effects and objects keep running while the countdown set on entry runs out. At the end,
         // transition mode 7 starts the return to the saved stage.
         case 34:
            this.updateWorldLight();
            --this.countdown;
            if (this.countdown < 0) {
               this.pendingEnd = false;
               this.resumeBlink();
            }
      }
   }

   /**
    * The state's own drawing is skipped while the game menu is open, unless
    * ScreenConfig.drawUnderMenu is set. With the menu open and the canvas in state 8, the world
    * and the menu are painted on top afterwards.
    */
   public void draw(Graphics g) {
      boolean visible = true;
      if (MainCanvas.getInstance().gameMenuOpen && !ScreenConfig.drawUnderMenu) {
         visible = false;
      }
      if (visible) {
         switch (this.state) {
            case 1:
               this.drawLoading(g, 0, 0);
               break;
            case 2:
               this.drawWorld(g);
               break;
            case 5:
               this.drawBlinkScreen(g);
               break;
            case 6:
               this.drawUseItemPrompt(g);
               break;
            case 7:
               this.drawWorld(g);
               StoryPlayer.getInstance().draw(g);
               break;
            case 13:
               this.drawTransitionScreen(g);
               break;
            case 14:
               GraphicsUtil.pushClip(g);
               GraphicsUtil.clearScreen(g);
               level.drawHazards(g);
               Actor.paintAll(g, level.widgets);
               Actor.paintAll(g, level.actors);
               level.hero.draw(g);
               level.drawEffects(g);
               EffectManager.getInstance().paint(g);
               GraphicsUtil.popClip(g);
               this.drawOverlays(g);
               this.drawOverlay(g);
               break;
            case 16:
               app.screen.GameScreen.getInstance().paint(g, 30, 60);
               break;
            case 17:
               this.drawWorld(g);
               app.screen.ShopScene.getInstance().paint(g);
               break;
            case 19:
               this.drawResult(g);
               break;
            case 20:
               GraphicsUtil.clearScreen(g);
               break;
            case 21:
               this.drawWorld(g);
               break;
            case 22:
               this.drawIntro(g);
               break;
            case 30:
               this.drawReward(g);
               break;
            case 31:
               this.drawMiniMap(g);
               break;
            case 32:
            case 33:
               this.drawWorld(g);
               this.bagFrame.draw(g, ScreenConfig.halfScreenWidth - 51, ScreenConfig.halfScreenHeight + 42);
               break;
            case 34:
               this.drawWorld(g);
         }
      }
      if (MainCanvas.getInstance().gameMenuOpen && MainCanvas.getInstance().getState() == 8) {
         this.drawWorld(g);
         MainCanvas.getInstance().drawGameMenu(g);
      }
   }

   /**
    * Creates both players and turns music on. Without sound support the players stay null.
    */
   private static void loadStaticResources() {
      if (!GameConfig.soundSupported) {
         return;
      }
      bgmPlayer = new SoundPlayer(true);
      sePlayer = new SoundPlayer(false);
      setMusicEnabled(true);
   }

   /**
    * Enabling asks the canvas to resume, and disabling stops both players. The flag changes only
    * when sound is supported.
    */
   public static void setMusicEnabled(boolean enabled) {
      if (!GameConfig.soundSupported) {
         return;
      }
      if (enabled) {
         MainCanvas.getInstance().requestResume();
      } else {
         stopAllSound();
      }
      musicEnabled = enabled;
   }

   /**
    * Loads the chapter's track lists from pack /r4 into each existing player, every track at level
    * 1, then reapplies the saved volume.
    */
   private void reloadSound() {
      String names[];
      int levels[];
      if (bgmPlayer != null) {
         names = bgmFiles(this.chapter, this.section);
         levels = new int[names.length];
         Geometry.fill(levels, 1);
         bgmPlayer.setTrack("/r4", names, levels);
      }
      if (sePlayer != null) {
         names = seFiles(this.chapter, this.section);
         levels = new int[names.length];
         Geometry.fill(levels, 1);
         sePlayer.setTrack("/r4", names, levels);
      }
      setVolume(SaveManager.volume);
   }

   /**
    * Effects play 20 louder than music when the volume is above zero: volume 50 gives music 50 and
    * effects 70. Volume 0 gives 0 to both and turns music off through setMusicEnabled.
    */
   public static void setVolume(int volume) {
      int v2 = volume;
      if (volume > 0) {
         v2 = volume + 20;
      }
      if (bgmPlayer != null) {
         bgmPlayer.setVolume(volume);
      }
      if (sePlayer != null) {
         sePlayer.setVolume(v2);
      }
      setMusicEnabled(volume > 0);
   }

   public static boolean isMusicEnabled() {
      return musicEnabled;
   }

   /**
    * Replaces the music player's list with the single named track.
    */
   public static void loadMusic(String pack, String name, int level) {
      if (bgmPlayer != null) {
         bgmPlayer.setTrack(pack, new String[]{name}, new int[]{level});
      }
   }

   /**
    * Loads the shared effect list. seFiles ignores its arguments, so the values 0, 0 change
    * nothing.
    */
   public static void loadSounds() {
      if (sePlayer != null) {
         String names[] = seFiles(0, 0);
         int levels[] = new int[names.length];
         Geometry.fill(levels, 1);
         sePlayer.setTrack("/r4", names, levels);
      }
   }

   public static void stopAllSound() {
      stopBgm();
      stopSe();
   }

   public static void stopBgm() {
      if (bgmPlayer != null) {
         bgmPlayer.stop();
      }
   }

   public static void stopSe() {
      if (sePlayer != null) {
         sePlayer.stop();
      }
   }

   public static void pauseSound() {
      if (bgmPlayer != null) {
         bgmPlayer.pause();
      }
      if (sePlayer != null) {
         sePlayer.pause();
      }
   }

   /**
    * Chapters 1 and 2 use s1.mid, chapter 7 and later use s3.mid, and all others use s2.mid. The
    * second entry is die.mid. startGame plays entry 0 with -1 as the repeat count.
    */
   private static String[] bgmFiles(int chapter, int section) {
      String bgm = chapter == 1 || chapter == 2 ? "s1.mid" : (chapter >= 7 ? "s3.mid" : "s2.mid");
      String[] set = new String[]{bgm, "die.mid"};
      return set;
   }

   private static String[] seFiles(int chapter, int section) {
      String[] set = new String[]{"1.wav", "4.wav", "5.wav", "6.wav"};
      return set;
   }

   public static void playSe(String fileName, int times) {
      if (!musicEnabled) {
         return;
      }
      if (sePlayer != null) {
         sePlayer.play(fileName, times);
      }
   }

   /**
    * The track is handed to the player even when music is off, and is then stopped straight away.
    */
   public static void playBgm(String fileName, int times) {
      if (bgmPlayer != null) {
         bgmPlayer.play(fileName, times);
      }
      if (!musicEnabled && bgmPlayer != null) {
         bgmPlayer.stop();
      }
   }

   /**
    * Reports true when there is no music player.
    */
   public static boolean isBgmPlaying() {
      if (bgmPlayer != null) {
         return bgmPlayer.isPlaying();
      }
      return true;
   }

   public static void setBgmLoop(int count) {
      if (bgmPlayer != null) {
         bgmPlayer.setLoop(count);
      }
   }

   public static String currentBgm() {
      if (bgmPlayer != null) {
         return bgmPlayer.currentName();
      }
      return null;
   }

   public static void playPair(String name1, String name2, int repeat) {
      if (bgmPlayer != null) {
         bgmPlayer.playPair(name1, name2, repeat);
      }
   }

   /**
    * Chapter 3 at difficulty 5 switches the canvas to state 23 and loads nothing. Re-entering the
    * current stage reloads it in place through restartStage, without the loading screen. Any other
    * stage is reset, selected, given its loading image and loaded step by step from state 1.
    */
   private void changeStage(int newChapter, int newSection) {
      if (newChapter == 3) {
         switch (GameConfig.difficulty) {
            case 5:
               MainCanvas.getInstance().setState((byte)23);
               return;
         }
      }
      if (this.chapter == newChapter && this.section == newSection) {
         this.restartStage();
      } else {
         this.resetForNewGame();
         this.chapter = (byte)newChapter;
         this.section = (byte)newSection;
         this.showLoadingScreen();
         this.setState((byte)1);
      }
   }

   /**
    * Picks the loading animation by battleStage. getEntries returns entries in the order of the
    * names, so entry 0 is the image and entry 1 its sprite data. drawLoading needs this before
    * state 1 is drawn.
    */
   public void showLoadingScreen() {
      PackFile loadResources = new PackFile("/r12");
      String names[];
      if (this.battleStage) {
         names = new String[]{"loading.png", "loading.sprite"};
      } else {
         names = new String[]{"loading2.png", "loading2.sprite"};
      }
      PackEntry entries[] = loadResources.getEntries(names);
      this.loadingDrawable = new AnimatedSprite(entries[0].getImage().getImage(), new SpriteData(entries[1].getData()));
   }

   private void hideLoading() {
      this.loadingDrawable = null;
   }

   /**
    * Reloads the current stage without the loading states. The tiles stay loaded through
    * unloadMap(false), the stage file is read into a new Level, and the steps updateLoading does
    * at 5, 20, 60, 70, 90 and 95 run in a row before startGame. loadTiles is not called, so
    * applyMapLayout reuses mapTiles and mapLayout from the previous load.
    */
   private void restartStage() {
      this.unloadMap(false);
      level = new Level();
      this.releaseUnit(false);
      stopAllSound();
      this.cursor = null;
      System.gc();
      this.loadSceneSetup();
      this.applyMapLayout();
      if (!level.hasSecondHero) {
      }
      level.resetAll();
      SaveManager.loadPlayer();
      this.loadScript();
      this.notifyStageLoaded();
      this.startGame();
   }

   /**
    * While the quest panel is open, it takes all updates. Otherwise the world steps first, and HUD
    * input is read only while isDialogActive holds. Battle stages then check for the end of the
    * fight, other stages start any pending chaser transition, and the reward countdown ticks last.
    */
   private void updateMain() {
      if (QuestPanel.getInstance().isOpen()) {
         QuestPanel.getInstance().update();
         return;
      }
      this.updateWorld();
      if (this.isDialogActive()) {
         this.updateQuestFlow();
      }
      QuestManager.getInstance().refreshAll();
      if (this.battleStage) {
         this.updateTimers();
      } else {
         this.resetChaser();
      }
      this.tickReward();
   }

   /**
    * A dead hero ignores HUD input. The map and quest-marker buttons work only outside battle
    * stages.
    */
   private void updateQuestFlow() {
      if (!level.hero.isAlive()) {
         return;
      }
      if (ButtonBank.secondary.isFinished()) {
         MainCanvas.getInstance().openGameMenu();
      }
      if (ButtonBank.primary.isFinished()) {
         this.setState((byte)16);
      }
      this.useSlotItems();
      if (!this.battleStage) {
         this.mapButton.update();
         if (this.mapButton.isFinished()) {
            this.setState((byte)31);
         }
         this.questArrowButton.update();
         if (this.questArrowButton.isFinished()) {
            QuestManager.enabled = !QuestManager.enabled;
         }
      }
   }

   /**
    * A slot fires on its key, or on a touch in skillBg frame 3 or 4, and only when it holds an
    * item. The item leaves the slot when tryUse returns false. Because of short-circuit
    * evaluation, tryUse is never called for an empty or untouched slot.
    */
   private void useSlotItems() {
      if ((MainCanvas.inputHandler.isPressed(ActionIds.ITEM_A) || this.isSlotTouched(3)) && slotItemA != null && !InventoryMenu.getInstance().tryUse(slotItemA)) {
         slotItemA = null;
      }
      if ((MainCanvas.inputHandler.isPressed(ActionIds.ITEM_B) || this.isSlotTouched(4)) && slotItemB != null && !InventoryMenu.getInstance().tryUse(slotItemB)) {
         slotItemB = null;
      }
   }

   private void drawButtons(Graphics g) {
      ButtonBank.primary.draw(g);
      ButtonBank.secondary.draw(g);
   }

   /**
    * Events, triggers and effects run first; a pending portal then ends the step, so nothing else
    * moves while the next stage is prepared. While the script unit is running and active, objects
    * and effects freeze, but the HUD systems, the camera and the actor bounds still update.
    */
   private void updateWorld() {
      this.updateEvents();
      level.updateTriggers();
      EffectManager.getInstance().update();
      if (this.hasPendingPortal()) {
         return;
      }
      boolean combatOk = true;
      if (this.unit.isRunning()) {
         this.unit.updatePhase();
         if (this.unit.isActive()) {
            combatOk = false;
         }
      }
      if (combatOk) {
         level.updateObjects();
         level.updateEffects();
      }
      this.tickSystems();
      this.cursor.update();
      Actor.expandBounds(this.viewTracker.getBounds());
   }

   /**
    * Lighter step for animation states: effects, objects and HUD systems run, but events,
    * triggers, the portal check and the camera do not.
    */
   private void updateWorldLight() {
      EffectManager.getInstance().update();
      level.updateObjects();
      level.updateEffects();
      this.tickSystems();
   }

   /**
    * Paints back to front inside a saved clip: tile layer, background, hazards, widgets,
    * depth-sorted objects, hero, doors, then effects. HUD overlays are painted after the clip is
    * restored, and the HUD buttons only while isDialogActive holds.
    */
   public void drawWorld(Graphics g) {
      GraphicsUtil.pushClip(g);
      GraphicsUtil.clearScreen(g);
      this.pathLayer.paintLayer(g);
      level.drawBackground(g);
      level.drawHazards(g);
      Actor.paintAll(g, level.widgets);
      level.drawSorted(g);
      level.hero.draw(g);
      level.drawDoors(g);
      level.drawEffects(g);
      level.drawTopEffects(g);
      GraphicsUtil.popClip(g);
      this.drawOverlays(g);
      this.drawOverlay(g);
      if (this.isDialogActive()) {
         this.drawButtons(g);
      }
   }

   /**
    * Skipped while the script unit is running and active, so scripts hold the actors in place.
    */
   private void updateEvents() {
      if (this.unit.isRunning() && this.unit.isActive()) {
         return;
      }
      byte sub = this.getSubState();
      if (sub == 1) {
         level.hero.update();
         Actor.updateAll(level.actors);
         Actor.updateAll(level.widgets);
      } else if (sub == 2 && ScriptQueue.getInstance().runAll()) {
         this.setSubStateNext((byte)1);
      }
   }

   /**
    * True only in state 2 with sub-state 1, with the game menu closed and no active script unit.
    * It gates HUD input and button drawing.
    */
   public boolean isDialogActive() {
      if (MainCanvas.getInstance().gameMenuOpen) {
         return false;
      }
      if (this.unit.isRunning() && this.unit.isActive()) {
         return false;
      }
      if (this.state == 2 && this.subState == 1) {
         return true;
      }
      return false;
   }

   private void onEmptyState() {
   }

   /**
    * Accepting uses a newly created item 510 and resumes play. Declining gives up the stage
    * through giveUp.
    */
   private void handleUseItemPrompt() {
      if (ButtonBank.first.isFinished()) {
         EventObject item = Level.createEvent(510);
         InventoryMenu.getInstance().tryUse(item);
         this.resumePlay();
      } else if (ButtonBank.tertiary.isFinished()) {
         this.giveUp();
      }
   }

   private void drawUseItemPrompt(Graphics g) {
      GraphicsUtil.clearScreen(g);
      g.setColor(16776960);
      g.drawString("\u662f\u5426\u4f7f\u7528\u590d\u6d3b\u9053\u5177\uff1f", ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight, 17);
      ButtonBank.drawButton(g, (byte)1);
      ButtonBank.drawButton(g, (byte)2);
   }

   /**
    * Advances the stage title scroller, the focus bar timer and the combo display by one step.
    */
   private void tickSystems() {
      this.updateScrollTimer();
      updateFocus();
      this.updateCombo();
   }

   /**
    * The draw order decides what covers what: title, reward countdown message, quest markers,
    * focus bar, effects, battle HUD, letterbox, script unit, border wave, quest panel, map
    * buttons, combo, and the full-screen flash last.
    */
   private void drawOverlays(Graphics g) {
      if (this.isDialogActive()) {
      }
      this.drawStageTitle(g);
      // The countdown shows whole periods of 8 frames. A countdown of 45 shows 5, and the message
      // disappears for the last 7 frames, where 7 / 8 is 0.
      int countdownSeconds = this.rewardCountdown / 8;
      if (countdownSeconds > 0) {
         GraphicsUtil.drawStringOutline(g, countdownSeconds + "\u79d2\u540e\u83b7\u5f97\u9053\u5177", ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight - 50, 16776960, 0, 17);
         GraphicsUtil.drawStringOutline(g, "\u8bf7\u6e05\u7406\u80cc\u5305\uff01", ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight + GraphicsUtil.fontHeight - 48, 16776960, 0, 17);
      }
      if (!this.battleStage) {
         QuestManager.getInstance().draw(g);
      }
      drawFocusBar(g);
      EffectManager.getInstance().paint(g);
      this.drawBattleHud(g);
      this.drawFade(g);
      this.unit.render(g);
      this.drawWave(g);
      QuestPanel.getInstance().draw(g);
      if (!this.battleStage) {
         this.mapButton.draw(g);
         this.questArrowButton.draw(g);
      }
      this.drawCombo(g);
      this.drawBlink(g);
   }

   /**
    * Drawn on battle stages only. Each bar is drawn empty, then drawn full inside a clip as wide
    * as the value's share of the bar: health 30 of 120 on an 80 px bar clips to 20 px.
    */
   private void drawBattleHud(Graphics g) {
      if (!this.battleStage) {
         return;
      }
      GraphicsUtil.drawSprite(g, this.headIcon, 0, 0, 20);
      GraphicsUtil.drawSprite(g, this.lvIcon, 3, 64, 36);
      this.lvNums.drawCells(g, Geometry.pack(BattleScene.getInstance().world.level), 3 + this.lvIcon.getWidth(), 64, 0, 36);
      this.hspFrame.drawFrame(g, 0, 0, 41, 53);
      this.expFrame.drawFrame(g, 0, 0, 67, 42);
      GraphicsUtil.pushClip(g);
      // Integer division truncates, so a bar shows no fill until its value reaches max / width.
      g.setClip(this.hspRect.x, this.hspRect.y, BattleScene.getInstance().health.getValue() * this.hspRect.width / BattleScene.getInstance().health.getMax(), this.hspRect.height);
      this.hspFrame.drawFrame(g, 1, 0, 41, 53);
      GraphicsUtil.popClip(g);
      GraphicsUtil.pushClip(g);
      g.setClip(this.hspRectB.x, this.hspRectB.y, BattleScene.getInstance().energy.getValue() * this.hspRectB.width / BattleScene.getInstance().energy.getMax(), this.hspRectB.height);
      this.hspFrame.drawFrame(g, 2, 0, 41, 53);
      GraphicsUtil.popClip(g);
      GraphicsUtil.pushClip(g);
      g.setClip(this.expRect.x, this.expRect.y, BattleScene.getInstance().damageMeter.getCurrentCount() * this.expRect.width / BattleScene.getInstance().damageMeter.getThreshold(), this.expRect.height);
      this.expFrame.drawFrame(g, 1, 0, 67, 42);
      GraphicsUtil.popClip(g);
      BattleView.paint(g);
      this.skillBg.draw(g, this.skillBg.offsetX, this.skillBg.offsetY);
      // The alternate weapon picks the row of slotIndices, so slot positions stay fixed while the
      // three skills shown are chosen by weapon.
      int mode = BattleScene.getInstance().altWeapon ? 1 : 0;
      for (int i = 0; i < 3; ++i) {
         BattleScene.skills[this.slotIndices[mode][i]].paintTower(g, ScreenConfig.halfScreenWidth + this.slotOffsets[i][0] - 9, ScreenConfig.screenHeight + this.slotOffsets[i][1] + 1, true, false);
      }
      if (slotItemA != null) {
         slotItemA.paintAt(g, ScreenConfig.halfScreenWidth + this.slotOffsets[3][0] - 9, ScreenConfig.screenHeight + this.slotOffsets[3][1] + 1);
      }
      if (slotItemB != null) {
         slotItemB.paintAt(g, ScreenConfig.halfScreenWidth + this.slotOffsets[4][0] - 9, ScreenConfig.screenHeight + this.slotOffsets[4][1] + 1);
      }
      // Key labels for all five slots are drawn in debug builds or when ScreenConfig.newFlag is
      // off.
      if (GameConfig.isDebug || !ScreenConfig.newFlag) {
         for (int i = 0; i < this.slotOffsets.length; ++i) {
            this.skillKey.drawFrame(g, i, 0, ScreenConfig.halfScreenWidth + this.slotOffsets[i][0], ScreenConfig.screenHeight + this.slotOffsets[i][1]);
         }
      }
   }

   /**
    * Uses the skillBg frame rectangle for the slot, so loadHudResources must have run.
    */
   public boolean isSlotTouched(int slot) {
      Rect slotRect = this.skillBg.getFrameRect(slot);
      return MainCanvas.getInstance().isTouchIn(slotRect, 0);
   }

   public void setSubStateNext(byte subState) {
      this.prevSubState = this.subState;
      this.subState = subState;
   }

   public byte getSubState() {
      return this.subState;
   }

   /**
    * Clears queued script work, rewinds the loading progress and picks a random tip from
    * GameConfig.tips for the loading screen.
    */
   public void initLoadingTip() {
      ScriptQueue.getInstance().clear();
      this.loadStep = 0;
      progressRect = new Rect(5, 3, ScreenConfig.screenWidth - 10, 90);
      int idx = Geometry.randomInt(0, GameConfig.tips.length);
      this.progressPanel = TextPanel.buildStyledLayout(GameConfig.tips[idx], progressRect, (byte)5);
   }

   /**
    * Each call does the work for the current step, if there is any, and then adds 5. Reaching 100
    * therefore takes 20 calls, and steps such as 0, 25 and 30 only move the bar. The order
    * matters: step 5 reads the stage file that names the tiles step 10 loads, and step 20 lays out
    * those tiles. At 100, a key or touch moves to state 20, where finishLoading starts the game.
    */
   private void updateLoading() {
      if (this.loadStep != 100) {
         switch (this.loadStep) {
            case 5:
               pauseSound();
               this.loadSceneSetup();
               if (GameConfig.soundSupported) {
                  this.reloadSound();
                  setVolume(SaveManager.volume);
               }
               break;
            case 10:
               this.loadTiles();
               break;
            case 15:
               loadSharedSprites();
               EffectManager.getInstance().loadImages();
               break;
            case 20:
               this.applyMapLayout();
               break;
            case 35:
               app.screen.GameScreen.getInstance().init();
               break;
            case 40:
               level.pushLinks();
               break;
            case 50:
               // Runs while battleStage still holds the value changeStageFlag gave it, because
               // startGame recomputes it only later.
               this.initComboDigits();
               this.loadResultResources();
               break;
            case 55:
               level.pushIdTables();
               break;
            case 60:
               level.resetAll();
               break;
            case 65:
               level.initEffectPool();
               break;
            case 70:
               SaveManager.loadPlayer();
               break;
            case 75:
               this.loadStageTitle();
               break;
            case 80:
               this.loadHudResources();
               break;
            case 90:
               this.notifyStageLoaded();
               break;
            case 95:
               QuestPanel.getInstance().loadResources();
               this.loadScript();
               QuestManager.getInstance().reload();
         }
         this.loadStep += 5;
      } else if (MainCanvas.inputHandler.anyPressed() || MainCanvas.getInstance().isTouchIn(MainCanvas.fullScreenRect, 0)) {
         this.setState((byte)20);
      }
   }

   /**
    * The prompt string appears once loading is done and blinks with TextPanel's step state. The
    * bar fills in proportion to loadStep: 35 on a 240 px wide screen fills 84 px.
    */
   public void drawLoading(Graphics g, int x, int y) {
      GraphicsUtil.clearScreen(g);
      this.loadingDrawable.draw(g, ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight + 70);
      if (this.loadStep >= 100) {
         TextPanel banner = TextPanel.getInstance();
         banner.advanceStep();
         if (banner.isStepped()) {
            g.setColor(6093311);
            g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", ScreenConfig.halfScreenWidth, ScreenConfig.screenHeight - 35, 33);
         }
      }
      g.setColor(6093311);
      g.drawString(this.loadStep + "%", ScreenConfig.halfScreenWidth, ScreenConfig.screenHeight - 16, 33);
      Rect barFrame = new Rect(0, ScreenConfig.screenHeight - 7, ScreenConfig.screenWidth, 7);
      g.setColor(5526612);
      g.fillRect(barFrame.x, barFrame.y, barFrame.width, barFrame.height);
      int barWidth = this.loadStep * barFrame.width / 100;
      Rect barFillRect = new Rect(barFrame.x, barFrame.y, barWidth, barFrame.height);
      g.setColor(6093311);
      g.fillRect(barFillRect.x, barFillRect.y, barFillRect.width, barFillRect.height);
      g.setColor(16776960);
      TextPanel.drawLayout(g, this.progressPanel, 5, 3);
   }

   /**
    * startGame leaves the screen in the fade-in state, so the loading art is no longer drawn and
    * can be dropped.
    */
   private void finishLoading() {
      this.startGame();
      this.hideLoading();
   }

   /**
    * Entries come back in the order of the names, so each index pairs an image with the sprite
    * data after it. The hsp sprite carries both bars: hspRect and hspRectB are its rectangles 0
    * and 1, which drawBattleHud fills with health and energy.
    */
   private void loadHudResources() {
      PackFile pack = new PackFile("/r12");
      PackEntry effects[] = pack.getEntries(new String[]{"head.png", "lv.png", "lvNums.png", "hsp.png", "hsp.sprite", "skillBg.png", "skillBg.sprite", "skillKey.png", "skillKey.sprite", "exp.png", "exp.sprite"});
      this.headIcon = effects[0].getImage();
      this.lvIcon = effects[1].getImage();
      this.lvNums = TileSheet.fromGridSize(effects[2].getImage().getImage(), 1, 10);
      this.hspFrame = new AnimatedSprite(effects[3].getImage().getImage(), new SpriteData(effects[4].getData()));
      this.hspFrame.setPosition(41, 53);
      this.hspRect = this.hspFrame.buildRect(0, 0);
      this.hspRectB = this.hspFrame.buildRect(0, 1);
      this.skillBg = new AnimatedSprite(effects[5].getImage().getImage(), new SpriteData(effects[6].getData()));
      this.skillBg.setPosition(ScreenConfig.halfScreenWidth, ScreenConfig.screenHeight);
      this.skillKey = new AnimatedSprite(effects[7].getImage().getImage(), new SpriteData(effects[8].getData()));
      this.expFrame = new AnimatedSprite(effects[9].getImage().getImage(), new SpriteData(effects[10].getData()));
      this.expFrame.setPosition(67, 42);
      this.expRect = this.expFrame.buildRect(0, 0);
      // Both buttons use tile 5010006 with different frame pairs, and they answer to the MAP and
      // TOGGLE keys.
      this.mapButton = new ButtonWidget(SpriteCache.getTile(5010006), 2, 3, false);
      this.mapButton.setKey(ActionIds.MAP);
      this.mapButton.setPosition(ScreenConfig.screenWidth - 42, 22);
      this.questArrowButton = new ButtonWidget(SpriteCache.getTile(5010006), 0, 1, false);
      this.questArrowButton.setKey(ActionIds.TOGGLE);
      this.questArrowButton.setPosition(ScreenConfig.screenWidth - 20, 22);
   }

   public void releaseHudResources() {
      this.headIcon = null;
      this.lvIcon = null;
      this.hspFrame = null;
      this.lvNums = null;
      this.skillBg = null;
      this.skillKey = null;
      this.expFrame = null;
   }

   private void loadSceneSetup() {
      this.loadStage(level, this.chapter, this.section);
   }

   /**
    * Reads the stage file named after chapter and section, then the level text named inside it, so
    * textKey always comes from the file just read.
    */
   private void loadStage(Level target, int stageChapter, int stageSection) {
      String mapName = mapFileName(stageChapter, stageSection);
      if (mapName != null) {
         this.loadLevelFile(target, mapName);
      }
      if (this.textKey != null) {
         target.loadLevel(this.textKey);
      }
   }

   /**
    * Fields are read in a fixed order that must match the file layout: map names, MenuCursor
    * constants, script name, text key, extra values, then actors, shots, blasts and level state.
    * An exception is printed and swallowed, so a damaged file leaves in place everything read so
    * far.
    */
   private void loadLevelFile(Level target, String map) {
      try {
         PackEntry entry = new PackFile("/r5").getEntry(map);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry.getData()));
         this.loadMapNames(in);
         MenuCursor.loadConstants(in);
         this.loadScriptName(in);
         this.loadTextKey(in);
         this.loadExtra(in);
         target.readActors(in);
         target.readShots(in);
         target.readBlasts(in);
         target.readState(in);
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void loadExtra(DataInputStream in) throws Exception {
      this.hasExtraData = in.readBoolean();
      if (this.hasExtraData) {
         this.extraA = in.readShort();
         this.extraB = in.readShort();
         this.extraC = in.readShort();
         this.extraD = in.readShort();
      }
   }

   /**
    * A short length prefix comes first. When it is above zero a UTF string follows; otherwise
    * nothing more is read for this field.
    */
   private void loadTextKey(DataInputStream in) throws Exception {
      int len = in.readShort();
      this.textKey = len > 0 ? in.readUTF() : null;
   }

   /**
    * Also replaces unit with a fresh Unit, so the previous stage's Unit is no longer referenced
    * from here.
    */
   private void loadScriptName(DataInputStream in) throws Exception {
      int len = in.readShort();
      this.scriptName = len > 0 ? in.readUTF() : null;
      this.unit = new Unit();
   }

   /**
    * Loads the script from pack /r13 and hooks it to TextPanel's font and panel. Does nothing when
    * the stage names no script.
    */
   private void loadScript() {
      if (this.scriptName == null) {
         return;
      }
      this.unit.loadData("/r13", this.scriptName);
      this.unit.initScene();
      this.unit.setListener(TextPanel.textFont);
      this.unit.setEffects(TextPanel.getInstance().panel);
   }

   /**
    * release is called only when keepScript is true. The unit and the script name are dropped
    * either way.
    */
   private void releaseUnit(boolean keepScript) {
      if (keepScript && this.unit != null) {
         this.unit.release();
      }
      this.unit = null;
      this.scriptName = null;
   }

   /**
    * Resets the unit's listener before starting the script, then returns what Unit.start returns.
    */
   public boolean checkScript(int scriptId, byte mode) {
      this.unit.setListener(TextPanel.textFont);
      return this.unit.start(scriptId, mode);
   }

   /**
    * Drops map data, result art, the sprite cache, HUD art, the script unit, sound and effects,
    * and starts a new Level. Chapter and section become 0, which is why setState(3) and
    * changeStage set them again afterwards.
    */
   public void resetForNewGame() {
      focusActor = null;
      this.unloadMap(true);
      this.releaseAll();
      level = new Level();
      BattleScene.getInstance().resetMapState();
      SpriteCache.clearAll();
      this.releaseHudResources();
      this.releaseUnit(true);
      stopAllSound();
      EffectManager.getInstance().reset();
      this.cursor = null;
      this.chapter = 0;
      this.section = 0;
      System.gc();
   }

   /**
    * Chapter 2, section 3 gives "2_3", and mapFileName turns that into "m2_3.gdf".
    */
   public static String keyName(int chapter, int section) {
      StringBuffer key = new StringBuffer();
      key.append(chapter);
      key.append('_');
      key.append(section);
      return key.toString();
   }

   public static String mapFileName(int chapter, int section) {
      StringBuffer key = new StringBuffer();
      key.append("m");
      key.append(keyName(chapter, section));
      key.append(".gdf");
      return key.toString();
   }

   /**
    * Tiles are 16 x 16. The layer is bound to the main camera and published as Actor.tileMap for
    * the actors.
    */
   private void initMapView() {
      this.viewTracker = new PositionTracker(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
      this.pathLayer = new PathLayer(16, 16);
      this.pathLayer.setViewport(this.viewTracker);
      Actor.tileMap = this.pathLayer;
   }

   private void loadMapNames(DataInputStream in) throws Exception {
      this.tileImageName = in.readUTF();
      this.tileMapName = in.readUTF();
      this.startLayer = in.readShort();
      this.endLayer = in.readShort();
   }

   /**
    * Needs tileImageName and tileMapName from the stage file. Only the first layer of the parsed
    * map data is kept.
    */
   private void loadTiles() {
      PackFile pack = new PackFile("/r5");
      PackEntry entries[] = pack.getEntries(new String[]{this.tileImageName, this.tileMapName});
      this.mapTiles = TileSheet.fromCellSize(entries[0].getImage().getImage(), 16, 16);
      this.mapLayout = app.ui.TileMap.parseTileData(entries[1].getData())[0];
   }

   /**
    * Both row bounds negative, or device type 18, disables the tile buffer. Both zero means every
    * row, so 20 rows give 0 to 19. The buffer is as wide as the screen and as tall as the row
    * range, capped at the screen height: rows 0 to 9 of 16 px tiles give 160 px. The mini map is
    * rebuilt on every call.
    */
   private void applyMapLayout() {
      this.pathLayer.setTiles(this.mapTiles, this.mapLayout);
      if (this.startLayer < 0 && this.endLayer < 0 || ScreenConfig.deviceType == 18) {
         this.pathLayer.setListener(null);
      } else {
         int bufferW;
         int bufferH;
         bufferW = ScreenConfig.screenWidth;
         if (this.startLayer == 0 && this.endLayer == 0) {
            this.startLayer = 0;
            this.endLayer = (short)(this.pathLayer.getRows() - 1);
         }
         bufferH = Math.min((this.endLayer - this.startLayer + 1) * this.pathLayer.getTileHeight(), ScreenConfig.screenHeight);
         this.tileBuffer = new TileBuffer(bufferW, bufferH);
         this.pathLayer.setListener(this.tileBuffer);
         this.pathLayer.setRows(this.startLayer, this.endLayer);
      }
      this.initMiniMap();
   }

   /**
    * freeAll also releases the tiles, the layout and the buffer. Either way, the camera goes back
    * to the origin.
    */
   private void unloadMap(boolean freeAll) {
      if (freeAll) {
         this.mapTiles = null;
         this.mapLayout = null;
         this.pathLayer.reset();
         this.tileBuffer = null;
      }
      this.viewTracker.setPosition(0, 0);
   }

   /**
    * Applies only for resolution indices 12 and 13. A map narrower or shorter than the screen is
    * centred: a 240 px wide map on a 320 px screen gets a 240 px view starting at x 40.
    */
   public void centerView() {
      if (ScreenConfig.resolutionIndex == 13 || ScreenConfig.resolutionIndex == 12) {
         int offsetX = 0;
         int offsetY = 0;
         int visibleW = ScreenConfig.screenWidth;
         int visibleH = ScreenConfig.screenHeight;
         int worldW = this.pathLayer.getPixelWidth() - this.pathLayer.getLeft();
         if (worldW < visibleW) {
            visibleW = worldW;
            offsetX = (ScreenConfig.screenWidth - visibleW) / 2;
         }
         int worldH = this.pathLayer.getPixelHeight();
         if (worldH < visibleH) {
            visibleH = worldH;
            offsetY = (ScreenConfig.screenHeight - visibleH) / 2;
         }
         this.viewTracker.setOrigin(offsetX, offsetY);
         this.viewTracker.setSize(visibleW, visibleH);
      }
   }

   /**
    * Order matters here. Effects and counters reset, the camera is rebuilt, battleStage is fixed
    * from the level and the chaser's encounter is spawned. Only without a chaser is the saved
    * level state restored and dropItem fired. The single updateMain reads HUD input only if the
    * state is already 2. startFadeCmd comes last and leaves the screen in state 13, fading in.
    */
   private void startGame() {
      encounterPending = false;
      MainCanvas.inputHandler.clear();
      this.resetFade();
      this.stopOverlay();
      this.stopWave();
      this.stopShake();
      this.blinking = false;
      resetCounters();
      this.pendingEnd = false;
      this.pendingPortalId = 0;
      this.subState = 1;
      this.prevSubState = 1;
      this.cursor = new MenuCursor(this.viewTracker, this.pathLayer, this.shakeOsc);
      // A level without a second hero counts as a battle stage.
      this.battleStage = !level.hasSecondHero;
      this.cursor.alignBottom = !this.battleStage;
      level.hero.onEnd();
      BattleScene.getInstance().enter();
      this.applyChaserState();
      this.cursor.follow(level.hero, true);
      if (this.chaser == null) {
         level.restoreState();
         level.fireTrigger(this.dropItem);
         this.dropItem = 0;
      }
      this.centerView();
      this.cursor.update();
      Actor.expandBounds(this.viewTracker.getBounds());
      this.updateMain();
      this.pathLayer.refresh();
      playBgm(bgmFiles(this.chapter, this.section)[0], -1);
      QuestManager.getInstance().rebuildMarkers();
      this.startFadeCmd();
      pendingEntryId = 0;
   }

   private void notifyStageLoaded() {
      level.hero.reloadGearSprites();
   }

   /**
    * Drops the chaser and its reward data. chaseVariant becomes -1.
    */
   private void clearBattleCache() {
      this.chaser = null;
      patrolRange = 0;
      rewardGold = 0;
      rewardExp = 0;
      chaseVariant = -1;
   }

   public boolean isStage(int chapter, int section) {
      if (this.chapter == chapter && this.section == section) {
         return true;
      }
      return false;
   }

   public boolean isPreparing() {
      if (this.getState() == 1) {
         return true;
      }
      return false;
   }

   public boolean isBattling() {
      if (this.getState() == 2) {
         return true;
      }
      return false;
   }

   public void shake(int type, boolean vibrate) {
      startShake(this.shakeOsc, this.viewTracker, type, vibrate);
   }

   /**
    * Points the oscillator at the view and restarts it. The vibration lasts one pass of the
    * oscillator table: 10 entries at 80 ms per frame give 800 ms.
    */
   public static void startShake(Oscillator osc, PositionTracker view, int type, boolean vibrate) {
      osc.setTarget(view);
      osc.setSpeed(type);
      osc.restart();
      if (vibrate) {
         vibrate(Oscillator.tableLength() * MainCanvas.frameBudgetMillis);
      }
   }

   public void stopShake() {
      this.shakeOsc.stop();
   }

   /**
    * Vibrates only when vibration is enabled in the saved settings.
    */
   public static void vibrate(int duration) {
      if (SaveManager.vibrationEnabled) {
         GameMidlet.getInstance().vibrate(duration);
      }
   }

   public boolean hasPendingPortal() {
      if (this.pendingPortalId > 0) {
         return true;
      }
      return false;
   }

   /**
    * Portals are level objects of kind 14.
    */
   public NamedEntity getPendingPortal() {
      return (NamedEntity)level.findObjectByType(14, this.pendingPortalId);
   }

   /**
    * Clears chaser data and saves the current level's state first. The portal must exist in the
    * level, because its target and entry are read from it straight away.
    */
   public void usePortal(int portalId) {
      this.clearBattleCache();
      level.saveState();
      this.pendingPortalId = portalId;
      NamedEntity portal = this.getPendingPortal();
      int targetChapter = portal.getChapter();
      int targetSection = portal.getSection();
      pendingEntryId = portal.getEntry();
      // A portal into the current stage only moves the spawn point; otherwise progress is saved
      // and the saved banner runs before the fade to loadPortalStage.
      if (this.isStage(targetChapter, targetSection)) {
         level.hero.playEvent(pendingEntryId);
         pendingEntryId = 0;
         this.pendingPortalId = 0;
      } else {
         // Saves progress before showSavedBanner, whose later fade mode 3 calls loadPortalStage to load
         // the portal's stage.
         this.prepareSave();
         this.showSavedBanner();
      }
   }

   /**
    * Puts the canvas in state 8 and this screen in state 2.
    */
   public void resumePlay() {
      MainCanvas.getInstance().setState((byte)8);
      this.setState((byte)2);
   }

   /**
    * Saves progress while chapter and section still name the stage, then resets everything and
    * returns the canvas to state 4 with its menu flags cleared.
    */
   public void quitToMainMenu() {
      this.clearBattleCache();
      this.prepareSave();
      level.clearCaches();
      this.dropItem = 0;
      this.resetForNewGame();
      this.chaser = null;
      MainCanvas.getInstance().paused = false;
      MainCanvas.getInstance().openedFromGame = false;
      MainCanvas.getInstance().gameMenuOpen = false;
      MainCanvas.getInstance().confirmingReturn = false;
      MainCanvas.getInstance().setState((byte)4);
      BattleView.hide();
   }

   public void changeStageKeep(int chapter, int section) {
      this.changeStageFlag(chapter, section, false);
   }

   /**
    * battleStage is set before changeStage, because the loading image and loadResultResources
    * depend on it. Both saved flags are reset before loading starts.
    */
   public void changeStageFlag(int chapter, int section, boolean battleStage) {
      this.battleStage = battleStage;
      MainCanvas.getInstance().enterGame();
      SaveManager.playerData.flagA = -1;
      SaveManager.playerData.flagB = 0;
      this.changeStage(chapter, section);
   }

   public void loadPortalStage() {
      // Needs pendingPortalId to still match a portal of kind 14; it is called from the fade,
      // after usePortal.
      NamedEntity curPe = this.getPendingPortal();
      int chapter = curPe.getChapter();
      int section = curPe.getSection();
      int entryId = curPe.getEntry();
      this.prepareSave();
      // flagA ends up holding the entry id, replacing the -1 written just before.
      SaveManager.playerData.flagA = -1;
      SaveManager.playerData.flagB = 0;
      SaveManager.playerData.flagA = (short)entryId;
      this.changeStage(chapter, section);
   }

   /**
    * Stores gold, hitsTaken and eliteKills under the current chapter and section, marks that a
    * record exists, saves the options, then saves the player state.
    */
   public void prepareSave() {
      SaveManager.playerData.putSpawn(this.chapter, this.section, BattleScene.getInstance().gold, hitsTaken, eliteKills);
      SaveManager.setHasRecord(true);
      SaveManager.saveHasRecord();
      SaveManager.saveOptions();
      this.savePlayerState(true);
   }

   public void endPrepare() {
      this.savePlayerState(false);
   }

   /**
    * BattleScene's stage state is saved before the player record is written.
    */
   private void savePlayerState(boolean flag) {
      BattleScene.getInstance().saveStageState();
      SaveManager.savePlayer();
   }

   /**
    * Starts a command. Types 28, 30 to 33, 35 and 36 have no case in isCommandDone, so they count
    * as done at the first poll. Types 1 and 2 have no start step and work only through
    * isCommandDone.
    */
   public void runCommandData(ActionData cmd) {
      switch (cmd.type) {
         case 3:
            this.startOverlayCmd(cmd);
            break;
         case 5:
            this.runScriptCmd(cmd);
            break;
         case 6:
            this.setWaitFrames(cmd);
            break;
         case 7:
            this.runSwitch(cmd);
            break;
         case 10:
            this.setLevelFlag(cmd);
            break;
         case 12:
            this.runCreate(cmd);
            break;
         case 13:
            this.runSpawn(cmd);
            break;
         case 14:
            this.runPlaceObject(cmd);
            break;
         case 15:
            this.runTimerCmd(cmd);
            break;
         case 16:
            this.runDefaultCmd(cmd);
            break;
         case 19:
            this.runSetFlag(cmd);
            break;
         case 20:
            this.runSetState(cmd);
            break;
         case 23:
            this.startOverlayFlag(cmd);
            break;
         case 28:
            this.usePortal((short)cmd.args[0]);
            break;
         case 30:
            level.addShot(cmd.args[0], cmd.args[1], cmd.args[2], cmd.args[3]);
            break;
         case 31:
            level.removeShotById(cmd.args[0]);
            break;
         case 32:
            this.showBadge(cmd.args[0], cmd.args[1], cmd.args[2], cmd.args[3]);
            break;
         case 33:
            this.hideBadge(cmd.args[0], cmd.args[1], cmd.args[2]);
            break;
         case 34:
            this.startBlinkState(cmd);
            break;
         case 35:
            this.shake(1, false);
            break;
         case 36:
            this.setQuest((Chaser)level.getObject(13, 0, cmd.args[0]));
            break;
         case 81:
            BattleView.enter(cmd);
            break;
         case 82:
            BattleView.update(cmd);
      }
   }

   /**
    * Advances the command by one step per call and reports whether it has finished. The fade,
    * curtain and countdown types change shared fields on every call, so how often they are polled
    * sets their speed.
    */
   public boolean isCommandDone(ActionData cmd) {
      boolean result;
      switch (cmd.type) {
         case 1:
            result = this.runWaitCmd(cmd);
            break;
         case 2:
            result = this.runDecreaseCmd(cmd);
            break;
         case 3:
            result = this.runOverlayCmd(cmd);
            break;
         case 5:
            result = this.runUnitStep(cmd);
            break;
         case 6:
            result = this.runFrameCountdown(cmd);
            break;
         case 7:
            result = this.isSwitchDone(cmd);
            break;
         case 10:
            result = this.runAlwaysDone(cmd);
            break;
         case 12:
            result = this.runCheckItem(cmd);
            break;
         case 13:
            result = this.runCheckNull(cmd);
            break;
         case 14:
            result = this.runCheckTimer(cmd);
            break;
         case 15:
            result = this.runCheckJump(cmd);
            break;
         case 16:
            result = this.runCheckAlways(cmd);
            break;
         case 19:
            result = this.runCheckDone(cmd);
            break;
         case 23:
            result = this.runCheckVoid(cmd);
            break;
         case 34:
            result = this.runBlinkDone(cmd);
            break;
         case 81:
            result = BattleView.resolve(cmd);
            break;
         case 82:
            result = BattleView.isOpenAction(cmd);
            break;
         default:
            result = true;
      }
      return result;
   }

   /**
    * Type 1: args[0] is the bar height to reach, and args[1] is the step per poll.
    */
   public ActionData waitCommand(int duration, int target) {
      ActionData cmd = new ActionData();
      cmd.type = 1;
      cmd.args = new int[2];
      cmd.args[0] = duration;
      cmd.args[1] = target;
      return cmd;
   }

   /**
    * Grows fadeAmount by the step and clamps it at the limit. With limit 30 and step 4 it goes 4,
    * 8, up to 28, then 32 is clamped to 30, finishing on the eighth poll.
    */
   private boolean runWaitCmd(ActionData cmd) {
      boolean result = false;
      int duration = cmd.args[0];
      int target = cmd.args[1];
      this.fadeAmount = (byte)(this.fadeAmount + target);
      if (this.fadeAmount >= duration) {
         this.fadeAmount = (byte)duration;
         result = true;
      }
      return result;
   }

   /**
    * Type 2: args[0] is the height to shrink to, and args[1] is the step.
    */
   public ActionData decreaseCommand(int value, int delta) {
      ActionData cmd = new ActionData();
      cmd.type = 2;
      cmd.args = new int[2];
      cmd.args[0] = value;
      cmd.args[1] = delta;
      return cmd;
   }

   /**
    * Going from 30 down to 0 with step 5 takes six polls; the last poll clamps to the target.
    */
   private boolean runDecreaseCmd(ActionData cmd) {
      boolean result = false;
      int value = cmd.args[0];
      int delta = cmd.args[1];
      this.fadeAmount = (byte)(this.fadeAmount - delta);
      if (this.fadeAmount <= value) {
         this.fadeAmount = (byte)value;
         result = true;
      }
      return result;
   }

   private void resetFade() {
      this.fadeAmount = 0;
   }

   // Letterbox bars closing in from the top and bottom of the view.
   private void drawFade(Graphics g) {
      // The bars grow inward from the view's edges and also cover the screen outside the view.
      // With origin 0, view height 320 and fade 20, they cover y 0 to 20 and 300 to 320.
      if (this.fadeAmount > 0) {
         int minY = this.viewTracker.getOriginY();
         int maxY = minY + this.viewTracker.getHeight();
         g.setColor(0);
         g.fillRect(0, 0, ScreenConfig.screenWidth, this.fadeAmount + minY);
         g.fillRect(0, maxY - this.fadeAmount, ScreenConfig.screenWidth, this.fadeAmount + ScreenConfig.screenHeight - maxY);
      }
   }

   /**
    * args[1], the step, is read later by runOverlayCmd, and args[2] chooses the direction.
    */
   private void startOverlayCmd(ActionData cmd) {
      this.overlayX = cmd.args[0];
      this.overlayRight = ActionData.toBool(cmd.args[2]);
      this.overlayProgress = 0;
      this.overlayActive = true;
   }

   /**
    * Progress grows by the step on each poll. Step 10 finishes on the tenth poll, which also hides
    * the curtain.
    */
   private boolean runOverlayCmd(ActionData cmd) {
      boolean result = false;
      int step = cmd.args[1];
      this.overlayProgress = (byte)(this.overlayProgress + step);
      if (this.overlayProgress >= 100) {
         this.overlayProgress = 100;
         this.overlayActive = false;
         result = true;
      }
      return result;
   }

   private void stopOverlay() {
      this.overlayActive = false;
   }

   /**
    * With overlayRight the drawn progress rises from 0 to 100; otherwise it falls from 100 to 0.
    */
   private void drawOverlay(Graphics g) {
      if (this.overlayActive) {
         int progress = this.overlayRight ? this.overlayProgress : 100 - this.overlayProgress;
         TextPanel.drawCurtain(g, progress, this.overlayX);
      }
   }

   /**
    * The timer advances in draw, so the flash and runBlinkDone follow drawn frames rather than
    * updates.
    */
   private void drawBlink(Graphics g) {
      if (this.blinking) {
         ++this.blinkTimer;
         int color = this.blinkTimer % 2 == 0 ? this.colorA : this.colorB;
         GraphicsUtil.fillScreen(g, color);
      }
   }

   public ActionData blinkCommand(int duration) {
      ActionData cmd = new ActionData(34);
      cmd.args = new int[1];
      cmd.args[0] = duration;
      return cmd;
   }

   private void startBlinkState(ActionData cmd) {
      this.blinkTimer = 0;
      this.blinking = true;
   }

   /**
    * Done once more than args[0] frames have been drawn: duration 6 finishes after the seventh
    * frame, which also stops the flash.
    */
   private boolean runBlinkDone(ActionData cmd) {
      boolean result = this.blinkTimer > cmd.args[0];
      if (result) {
         this.blinking = false;
      }
      return result;
   }

   public ActionData scriptCommand(int scriptId) {
      ActionData cmd = new ActionData();
      cmd.type = 5;
      cmd.args = new int[1];
      cmd.args[0] = scriptId;
      return cmd;
   }

   /**
    * Starts the script with mode 3. runUnitStep then steps the unit on each poll until it stops
    * running.
    */
   private void runScriptCmd(ActionData cmd) {
      this.checkScript(cmd.args[0], (byte)3);
   }

   private boolean runUnitStep(ActionData cmd) {
      this.unit.updatePhase();
      return !this.unit.isRunning();
   }

   public ActionData newFrameCountdown(int count) {
      ActionData cmd = new ActionData();
      cmd.type = 6;
      cmd.args = new int[1];
      cmd.args[0] = count;
      return cmd;
   }

   private void setWaitFrames(ActionData cmd) {
      this.waitFrames = cmd.args[0];
   }

   /**
    * Count 3 finishes on the third poll, and a count of 0 or less on the first.
    */
   private boolean runFrameCountdown(ActionData cmd) {
      boolean done = false;
      --this.waitFrames;
      if (this.waitFrames <= 0) {
         done = true;
      }
      return done;
   }

   public ActionData newSwitchCommand(int branch) {
      ActionData cmd = new ActionData();
      cmd.type = 7;
      cmd.args = new int[1];
      cmd.args[0] = branch;
      return cmd;
   }

   /**
    * Value 1 switches the canvas to state 20, 2 opens the result screen, and 4 opens the shop.
    * Value 3 and any other value change nothing.
    */
   private void runSwitch(ActionData cmd) {
      short selectValue = (short)cmd.args[0];
      if (selectValue == 1) {
         MainCanvas.getInstance().setState((byte)20);
      } else if (selectValue == 2) {
         this.setState((byte)19);
      } else if (selectValue != 3) {
         if (selectValue == 4) {
            this.setState((byte)17);
         }
      }
   }

   private boolean isSwitchDone(ActionData cmd) {
      return true;
   }

   private void setLevelFlag(ActionData cmd) {
      int bit = cmd.args[0];
      level.fireTrigger(bit);
   }

   private boolean runAlwaysDone(ActionData cmd) {
      return true;
   }

   /**
    * Type 12 takes six arguments. A power of 0 loops the missile once, and power 0 or -1 also
    * makes the command finish at the first poll.
    */
   public ActionData newCreateCommand(int kind, int id, int x, int y, int direction, int power) {
      ActionData cmd = new ActionData();
      cmd.type = 12;
      cmd.args = new int[6];
      cmd.args[0] = kind;
      cmd.args[1] = id;
      cmd.args[2] = x;
      cmd.args[3] = y;
      cmd.args[4] = direction;
      cmd.args[5] = power;
      return cmd;
   }

   private void runCreate(ActionData cmd) {
      int kind = cmd.args[0];
      int id = cmd.args[1];
      int x = cmd.args[2];
      int y = cmd.args[3];
      int direction = cmd.args[4];
      int power = cmd.args[5];
      if (power == 0) {
         power = 1;
      }
      // The id is kept as the index, as runSpawn does, so runCheckItem finds the missile by it.
      Missile effect = level.createMissile(kind, id, (byte)direction, x, y);
      effect.data.index = (short)id;
      effect.setLoopCount(power);
   }

   /**
    * Power 0 or -1 finishes at once. Otherwise the command waits until level.findMissile finds no
    * missile with that kind and id.
    */
   private boolean runCheckItem(ActionData cmd) {
      boolean done;
      // The power is the last argument: args[5] of a create command, args[6] of a spawn command.
      int power = cmd.args[cmd.args.length - 1];
      if (power == -1 || power == 0) {
         done = true;
      } else {
         int kind = cmd.args[0];
         int id = cmd.args[1];
         done = level.findMissile(kind, id) == null;
      }
      return done;
   }

   /**
    * Type 13 takes seven arguments: missile kind and id, target kind, id and group, direction, and
    * power. The missile comes from createOwnedMissile with the target actor.
    */
   private void runSpawn(ActionData cmd) {
      int kind = cmd.args[0];
      int id = cmd.args[1];
      int targetKind = cmd.args[2];
      int targetId = cmd.args[3];
      int targetGroup = cmd.args[4];
      int direction = cmd.args[5];
      int power = cmd.args[6];
      if (power == 0) {
         power = 1;
      }
      Actor target = level.getObject(targetKind, targetId, targetGroup);
      Missile spawn = level.createOwnedMissile(kind, id, (byte)direction, target);
      spawn.data.index = (short)id;
      spawn.setLoopCount(power);
   }

   private boolean runCheckNull(ActionData cmd) {
      return this.runCheckItem(cmd);
   }

   /**
    * Type 14: the camera snaps to the actor at once, and the poll finishes immediately.
    */
   public ActionData focusCommand(int kind, int id, int group) {
      ActionData cmd = new ActionData();
      cmd.type = 14;
      cmd.args = new int[3];
      cmd.args[0] = kind;
      cmd.args[1] = id;
      cmd.args[2] = group;
      return cmd;
   }

   private void runPlaceObject(ActionData cmd) {
      Actor obj = this.pickActor(cmd.args, 0);
      this.cursor.follow(obj, true);
   }

   private boolean runCheckTimer(ActionData cmd) {
      return true;
   }

   /**
    * Type 15: the camera moves to (x, y) at the given speed, and runCheckJump waits until the
    * cursor reports it has finished.
    */
   public ActionData panCommand(int x, int y, int speed) {
      ActionData cmd = new ActionData();
      cmd.type = 15;
      cmd.args = new int[3];
      cmd.args[0] = x;
      cmd.args[1] = y;
      cmd.args[2] = speed;
      return cmd;
   }

   private void runTimerCmd(ActionData cmd) {
      int x = cmd.args[0];
      int y = cmd.args[1];
      int speed = cmd.args[2];
      this.cursor.moveTo(x, y, speed, false);
   }

   private boolean runCheckJump(ActionData cmd) {
      return this.cursor.isFinished();
   }

   /**
    * Type 16: pans to the actor's position as the cursor computes it. When the pan finishes,
    * runCheckAlways makes the camera follow the actor.
    */
   public ActionData panToActorCommand(int kind, int id, int group, int speed) {
      ActionData cmd = new ActionData();
      cmd.type = 16;
      cmd.args = new int[4];
      cmd.args[0] = kind;
      cmd.args[1] = id;
      cmd.args[2] = group;
      cmd.args[3] = speed;
      return cmd;
   }

   private void runDefaultCmd(ActionData cmd) {
      int speed = cmd.args[3];
      Actor obj = this.pickActor(cmd.args, 0);
      int x = this.cursor.xOf(obj);
      int y = this.cursor.centerOf(obj);
      this.cursor.moveTo(x, y, speed, false);
   }

   private boolean runCheckAlways(ActionData cmd) {
      boolean done = this.cursor.isFinished();
      if (done) {
         Actor obj = this.pickActor(cmd.args, 0);
         this.cursor.follow(obj, true);
      }
      return done;
   }

   /**
    * Reads kind, id and group from three consecutive entries starting at offset.
    */
   public Actor pickActor(int src[], int offset) {
      int pos = offset;
      int kind = src[pos];
      ++pos;
      int id = src[pos];
      ++pos;
      int group = src[pos];
      return level.getObject(kind, id, group);
   }

   /**
    * Type 19 treats the hero as a BattleScene. The hero is set to action state 1, and the actor
    * takes the hero's facing and position, becomes visible and is followed by the camera, with
    * follow's second argument false.
    */
   private void runSetFlag(ActionData cmd) {
      int kind = cmd.args[0];
      int id = cmd.args[1];
      int group = cmd.args[2];
      int actorState = cmd.args[3];
      BattleScene battle = (BattleScene)level.hero;
      Actor obj = level.getObject(kind, id, group);
      battle.setActionState((byte)1);
      byte facing = battle.getFacing();
      int x = battle.getX();
      int y = battle.getY();
      obj.setStateAndFacing((byte)actorState, facing);
      obj.setPosition(x, y);
      obj.setVisible(true);
      this.cursor.follow(obj, false);
   }

   private boolean runCheckDone(ActionData cmd) {
      return true;
   }

   /**
    * Type 20: an args[3] of 2 toggles visibility, and other values are read as a boolean. A
    * missing actor is ignored.
    */
   private void runSetState(ActionData cmd) {
      int kind = cmd.args[0];
      int id = cmd.args[1];
      int group = cmd.args[2];
      Actor target = level.getObject(kind, id, group);
      if (target != null) {
         boolean flag;
         if (cmd.args[3] == 2) {
            flag = !target.isVisible();
         } else {
            flag = ActionData.toBool(cmd.args[3]);
         }
         target.setVisible(flag);
      }
   }

   /**
    * Type 23 freezes or unfreezes the actor. A missing actor is ignored.
    */
   private void startOverlayFlag(ActionData cmd) {
      int kind = cmd.args[0];
      int id = cmd.args[1];
      int group = cmd.args[2];
      boolean flag = ActionData.toBool(cmd.args[3]);
      Movable obj = level.getObject(kind, id, group);
      if (obj != null) {
         ((Actor)obj).setFrozen(flag);
      }
   }

   private boolean runCheckVoid(ActionData cmd) {
      return true;
   }

   /**
    * drawWave uses wave, so initWave must have run before the first start.
    */
   public void startWave() {
      this.waveTimer = 1;
   }

   public void stopWave() {
      this.waveTimer = 0;
   }

   public void initWave() {
      int warm = 5111808;
      int cool = 15728640;
      this.wave = new BorderEffect(6, true);
      this.wave.setColors(warm, cool);
   }

   /**
    * Each drawn frame pushes the four borders one more pixel outward. With a size of 6, the wave
    * shows on timer values 1 to 5 and then stops.
    */
   private void drawWave(Graphics g) {
      if (this.waveTimer > 0) {
         int waveH = this.wave.getSize();
         int yA = -this.waveTimer;
         int yB = ScreenConfig.screenHeight - waveH + this.waveTimer;
         int xL = -this.waveTimer;
         int xR = ScreenConfig.screenWidth - waveH + this.waveTimer;
         this.wave.drawHorizontal(g, 0, yA, ScreenConfig.screenWidth, false);
         this.wave.drawHorizontal(g, 0, yB, ScreenConfig.screenWidth, true);
         this.wave.drawVertical(g, xL, 0, ScreenConfig.screenHeight, false);
         this.wave.drawVertical(g, xR, 0, ScreenConfig.screenHeight, true);
         ++this.waveTimer;
         if (this.waveTimer >= waveH) {
            this.waveTimer = 0;
         }
      }
   }

   /**
    * setState(5) builds panelWalker, so it must come before start.
    */
   public void showSavedBanner() {
      this.setState((byte)5);
      this.panelWalker.start();
   }

   private void initLevelTimers() {
      this.panelWalker = new PathWalker();
      this.panelWalker.addSegment(0, 0, 0, 0, 0);
      this.panelWalker.addSegment(ScreenConfig.halfScreenWidth, 0, 10, 20, 20);
      this.panelWalker.addSegment(ScreenConfig.screenWidth + 20, 0, 0, 20, 20);
   }

   private void updateBlink() {
      if (this.panelWalker.update()) {
         this.finishFadeCmd();
      }
   }

   /**
    * The banner is centred on the walker's position, 32 px wider than the text and 20 px taller
    * than the font, so the text sits 10 px below its top.
    */
   private void drawBlinkScreen(Graphics g) {
      this.drawWorld(g);
      String msg = "\u6570\u636e\u5df2\u5b58\u50a8";
      Font font = g.getFont();
      int barCenterX = this.panelWalker.getPosition();
      int barWidth = font.stringWidth(msg) + 32;
      int panelX = barCenterX - barWidth / 2;
      int fontH = font.getHeight();
      int panelH = fontH + 20;
      int panelY = TextPanel.getInstance().computeOffset(panelH);
      int textY = panelY + (panelH - fontH) / 2;
      TextPanel.drawBevel(g, panelX, panelY, barWidth, panelH);
      GraphicsUtil.drawStringOutline(g, msg, barCenterX, textY, 16766038, 5913891, 17);
   }

   /**
    * The four starters differ only in transitionMode. setState(13) builds the transition and
    * starts its fade.
    */
   public void startFadeCmd() {
      this.transitionMode = 2;
      this.setState((byte)13);
   }

   public void finishFadeCmd() {
      this.transitionMode = 3;
      this.setState((byte)13);
   }

   public void startBlinkCmd() {
      this.transitionMode = 6;
      this.setState((byte)13);
   }

   public void resumeBlink() {
      this.transitionMode = 7;
      this.setState((byte)13);
   }

   private void initBlink() {
      this.transition = new Transition(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
      this.transition.setCellSize(24, 24);
   }

   /**
    * Mode 2 fades in. Modes 3 to 7 fade out. All use speed 10 over 24 x 24 cells.
    */
   private void updateFadeOut() {
      this.initBlink();
      int speed = 10;
      switch (this.transitionMode) {
         case 2:
            this.transition.fadeIn(speed);
            break;
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
            this.transition.fadeOut(speed);
      }
   }

   private void updateBattleCheck() {
      if (this.transition.isDone()) {
         // Mode decides what follows the fade: 2 starts play, 3 loads a portal's stage, 4 asks to use an item, 5
         // restarts, 6 enters a quest stage, 7 returns to the saved one.
         switch (this.transitionMode) {
            case 2:
               // Non-battle stages start the title scroller. Battle stages with a hero first play
               // the bag animation of state 32.
               if (!this.battleStage) {
                  this.startScrollTimer();
                  this.setState((byte)2);
               } else if (isReady()) {
                  level.hero.setState((byte)120);
                  this.setState((byte)32);
               } else {
                  this.setState((byte)2);
               }
               break;
            case 3:
               this.loadPortalStage();
               break;
            case 4:
               this.setState((byte)6);
               break;
            case 5:
               this.setState((byte)3);
               break;
            case 6:
               // Quest order: begin, prepare level, save, change stage as a battle stage, then finish.
               this.chaser.triggerCooldown();
               level.saveState();
               this.prepareSave();
               this.changeStageFlag(this.chaser.stageChapter, this.chaser.stageSection, true);
               this.chaser.clearView();
               break;
            case 7:
               // Saves, then returns to the stage recorded by setQuest as a non-battle stage.
               this.prepareSave();
               this.changeStageFlag(this.savedChapter, this.savedSection, false);
         }
      }
   }

   /**
    * Only mode 2 paints the world under the transition.
    */
   private void drawTransitionScreen(Graphics g) {
      switch (this.transitionMode) {
         case 2:
            this.drawWorld(g);
      }
      this.drawTransition(g);
   }

   /**
    * The transition advances in draw, so its length follows drawn frames.
    */
   private void drawTransition(Graphics g) {
      g.setColor(0);
      GraphicsUtil.setFillColor(Integer.MIN_VALUE);
      this.transition.update();
      this.transition.draw(g);
   }

   /**
    * Titles are indexed from chapter 1 and section 1. An empty title creates no scroller.
    */
   private void loadStageTitle() {
      String title = GameConfig.stageNames[this.chapter - 1][this.section - 1];
      if (title == "") {
         return;
      }
      this.scrollTimer = new ScrollTimer();
      this.scrollText = new ScrollingText(this.scrollTimer);
      this.scrollText.setText(title, GraphicsUtil.getFont());
   }

   private void startScrollTimer() {
      this.scrollTimer.start();
   }

   private void updateScrollTimer() {
      this.scrollTimer.tick();
   }

   private void drawStageTitle(Graphics g) {
      if (!this.scrollTimer.isRunning()) {
         return;
      }
      GraphicsUtil.setTextStyle(2);
      GraphicsUtil.setForegroundColor(16766038);
      GraphicsUtil.setShadowColor(5913891);
      int x = ScreenConfig.halfScreenWidth;
      int y = ScreenConfig.halfScreenHeight - 4;
      this.scrollText.draw(g, x, y, 33);
      GraphicsUtil.setTextStyle(0);
   }

   /**
    * Loads once per run of the program; nothing in this class clears the flag.
    */
   public static void loadSharedSprites() {
      if (spritesLoaded) {
         return;
      }
      spritesLoaded = true;
      SpriteCache.loadAll("/r21", new int[]{5007001, 5007002, 5007003, 5007004, 5007010}, null, true);
   }

   /**
    * Records the stage to return to. Setting chaserActive makes the next updateMain on a
    * non-battle stage start transition mode 6 into the chaser's stage.
    */
   public void setQuest(Chaser chaser) {
      this.chaserActive = true;
      this.chaser = chaser;
      this.savedChapter = this.chapter;
      this.savedSection = this.section;
      chaseVariant = chaser.enemyLevel;
   }

   private void resetChaser() {
      if (this.chaserActive) {
         this.startBlinkCmd();
         this.chaserActive = false;
      }
   }

   /**
    * Spawns the encounter the chaser describes. The hero and each group member play lines from the
    * place data, so memberLineIds needs an entry for each group id. A boss is added when
    * bossTypeId is above zero.
    */
   private void applyChaserState() {
      if (this.chaser != null) {
         patrolRange = this.chaser.rewardPackageId;
         PlaceData layout = DataManager.getPlaceData(this.chaser.placeDataId);
         level.hero.playEvent(layout.heroLineId);
         EnemyGroup formDef = DataManager.getEnemyGroup(this.chaser.enemyGroupId);
         if (formDef != null) {
            for (int i = 0; i < formDef.groupIds.length; ++i) {
               level.spawnActor(formDef.groupIds[i], this.chaser.enemyLevel).playEvent(layout.memberLineIds[i]);
            }
         }
         if (this.chaser.bossTypeId > 0) {
            level.createWidget(this.chaser.bossTypeId, this.chaser.enemyLevel).playEvent(layout.bossLineId);
         }
         this.dropItem = this.chaser.dropItem;
      }
   }

   /**
    * Called once the level has no objects left. With a hero, the hero goes to state 121 and state
    * 33 plays the bag animation, which queues the reward when it ends. Without a hero, the reward
    * is queued at once when a package is set.
    */
   public void checkChaserAbort() {
      if (this.chaser == null) {
         return;
      }
      if (isReady()) {
         level.hero.setState((byte)121);
         this.setState((byte)33);
      } else if (patrolRange > 0) {
         this.showReward(45, patrolRange, rewardGold, rewardExp, chaseVariant);
         this.clearBattleCache();
      }
   }

   /**
    * Runs on battle stages only. After the reward is accepted, pendingEnd moves to state 34, which
    * leads back to the saved stage.
    */
   private void updateTimers() {
      if (level.hasNoObjects()) {
         this.checkChaserAbort();
      }
      if (this.pendingEnd) {
         this.setState((byte)34);
      }
   }

   public static void addRewardExp(int value) {
      rewardExp += value;
   }

   public static void addRewardGold(int value) {
      rewardGold += value;
   }

   /**
    * countdown is in frames, so 45 opens the reward screen 45 updateMain calls later. Zero
    * experience selects arrow sequence 1. Other values are scaled by the gap between variant and
    * the player's level. The panels are centred: on a 240 x 320 screen, mainGrid sits at (32, 102)
    * and subGrid at (35, 131).
    */
   public void showReward(int countdown, int groupId, int bonus, int experience, int variant) {
      this.rewardCountdown = countdown;
      this.arrowFrame = SpriteCache.getTile(5004018);
      if (experience == 0) {
         this.arrowFrame.setSequence(1);
      } else {
         this.arrowFrame.setSequence(0);
      }
      this.choiceList = new ChoiceList(null);
      GridCell[] items = buildCells(groupId);
      this.choiceList.setItems(items);
      if (experience != 0) {
         experience = Progression.scaleByLevelGap(experience, variant, BattleScene.getInstance().world.level);
      }
      this.choiceList.setCounts(bonus, experience);
      this.setRewardMode((byte)1);
      this.subGrid = GridBoard.createSized(SpriteCache.getTile(5004010), 170, 60, 2, 2, 2, 2);
      SpriteData frames = SpriteCache.getSpriteData(5004002);
      SpriteImage gridImg = SpriteCache.getFirstFrame(5004001);
      this.mainGrid = GridBoard.createSized(new AnimatedSprite(gridImg.getImage(), frames), 176, 115, 2, 2, 2, 2);
      this.mainGrid.moveCursor((ScreenConfig.screenWidth - 176) / 2, (ScreenConfig.screenHeight - 115) / 2);
      this.subGrid.moveCursor(this.mainGrid.getCursorX() + 3, this.mainGrid.getCursorY() + 29);
      int infoX;
      if (ScreenConfig.softKeysSwapped) {
         infoX = 159;
      } else {
         infoX = 17;
      }
      ButtonBank.first.setPosition(infoX + this.mainGrid.getCursorX(), this.mainGrid.getCursorY() + this.mainGrid.getCursorHeight() - 3);
   }

   // Groups the items of a reward group by type into one cell per type.
   public static GridCell[] buildCells(int groupId) {
      EventObject items[] = Level.createEvents(groupId);
      IntMap groups = new IntMap();
      for (int i = 0; i < items.length; ++i) {
         EventObject item = items[i];
         // The first item of each id starts a new list, and later items join it. Ids 7, 7 and 9
         // give two cells with counts 2 and 1, in IntMap's enumeration order.
         if (groups.get(item.definition.id) == null) {
            Vector list = new Vector();
            list.addElement(item);
            groups.put(item.definition.id, list);
         } else {
            ((Vector)groups.get(item.definition.id)).addElement(item);
         }
      }
      GridCell[] result = new GridCell[groups.size()];
      Enumeration keys = groups.elements();
      int i = 0;
      while (keys.hasMoreElements()) {
         Vector list = (Vector)keys.nextElement();
         result[i] = InventoryMenu.createCell((EventObject)list.elementAt(0), list.size());
         ++i;
      }
      return result;
   }

   /**
    * Runs only from updateMain, so the countdown advances only in state 2. When it reaches 0, the
    * reward screen opens.
    */
   private void tickReward() {
      if (this.rewardCountdown > 0) {
         --this.rewardCountdown;
         if (this.rewardCountdown == 0) {
            this.setState((byte)30);
         }
      }
   }

   private void setRewardMode(byte mode) {
      this.rewardMode = mode;
      switch (this.rewardMode) {
         case 2:
            ItemInfoPanel.getInstance().setItem(this.choiceList.getSelected(), false);
      }
   }

   /**
    * In mode 1, confirm accepts everything: gold and experience are added, items are placed, play
    * resumes and input is cleared, and pendingEnd then ends the battle stage. While the info
    * button has not fired, the list cursor moves; when it fires with a selection, mode 2 opens.
    */
   private void updateReward() {
      switch (this.rewardMode) {
         case 1:
            if (MainCanvas.isConfirmPressed() || MainCanvas.getInstance().isTouchIn(ButtonBank.first.getFrame(), 0)) {
               this.pendingEnd = true;
               BattleScene.getInstance().gold += this.choiceList.gold;
               BattleScene.getInstance().damageMeter.addExperience(this.choiceList.experience, -1);
               InventoryMenu.getInstance().tryPlaceAll(this.choiceList.getItems());
               this.resumePlay();
               ButtonBank.resetAll();
               MainCanvas.inputHandler.clear();
               MainCanvas.touchHandler.clear();
            }
            confirmButton.update();
            if (confirmButton.isFinished()) {
               if (this.choiceList.getSelected() != null) {
                  this.setRewardMode((byte)2);
               }
            } else {
               this.choiceList.moveCursor();
            }
            break;
         case 2:
            if (MainCanvas.isConfirmPressed() || MainCanvas.isCancelPressed() || MainCanvas.inputHandler.isPressed(ActionIds.BACK)) {
               this.setRewardMode((byte)1);
               ItemInfoPanel.getInstance().hideTip();
            }
      }
   }

   /**
    * The info button is drawn only when the reward holds items.
    */
   private void drawReward(Graphics g) {
      this.drawWorld(g);
      this.mainGrid.paintWithCursor(g, true, 16100608);
      this.subGrid.paintWithCursor(g, true, 3761438);
      this.choiceList.paint(g, this.subGrid.getCursorX(), this.subGrid.getCursorY());
      this.arrowFrame.draw(g, ScreenConfig.halfScreenWidth, this.mainGrid.getCursorY() + 20);
      ButtonBank.first.draw(g);
      if (this.choiceList.getItems().length != 0) {
         confirmButton.setPosition(ScreenConfig.halfScreenWidth, this.mainGrid.getCursorY() + this.mainGrid.getCursorHeight() - 3);
         confirmButton.draw(g);
      }
      ItemInfoPanel.getInstance().paintPanel(g, app.screen.GameScreen.getInstance().baseX, app.screen.GameScreen.getInstance().baseY);
   }

   public static void resetCounters() {
      hitsTaken = 0;
      eliteKills = 0;
   }

   /**
    * Runs on non-battle stages only. The dialog frame is 176 x 204 and centred on the screen.
    */
   public void loadResultResources() {
      if (this.battleStage) {
         return;
      }
      SpriteCache.loadAll("/r19", new int[]{5005001, 5005002, 5005003, 5005004, 5005005}, null, false);
      iconA = SpriteCache.getTile(5005001);
      iconB = SpriteCache.getTile(5005002);
      iconC = SpriteCache.getTile(5005003);
      barFrames = SpriteCache.getTile(5005004);
      panelFrames = SpriteCache.getTile(5005005);
      SpriteData frames = SpriteCache.getSpriteData(5004002);
      SpriteImage gridImg = SpriteCache.getFirstFrame(5004001);
      dialogGrid = GridBoard.createSized(new AnimatedSprite(gridImg.getImage(), frames), 176, 204, 0, 0, 0, 0);
      dialogGrid.moveCursor((ScreenConfig.screenWidth - 176) / 2, (ScreenConfig.screenHeight - 204) / 2);
   }

   private void releaseAll() {
      iconC = null;
      barFrames = null;
      iconA = null;
      panelFrames = null;
      iconB = null;
      dialogGrid = null;
   }

   // Sums the chapter statistics and turns them into the grades shown on the result screen.
   private void initResult() {
      this.choiceList = new ChoiceList(null);
      // Chapters 3, 4 and 5 pick reward groups 501, 502 and 503, and other chapters fall back to
      // 501.
      int codeId = 501;
      switch (this.chapter) {
         case 3:
            codeId = 501;
            break;
         case 4:
            codeId = 502;
            break;
         case 5:
            codeId = 503;
      }
      GridCell[] items = buildCells(codeId);
      this.choiceList.setItems(items);
      this.choiceList.setCounts(0, 0);
      int levelStats[] = new int[3];
      // Sums the spawn records of sections 0 to 6 of this chapter.
      for (int i = 0; i < 7; ++i) {
         int[] stat = SaveManager.playerData.getSpawn(this.chapter, i);
         levelStats[0] += stat[0];
         levelStats[1] += stat[1];
         levelStats[2] += stat[2];
      }
      int idx;
      // Chapters 3 to 6 also add section 1 of records 7 to 10. Other chapters return here and keep
      // the grades computed earlier.
      switch (this.chapter) {
         case 3:
            idx = 7;
            break;
         case 4:
            idx = 8;
            break;
         case 5:
            idx = 9;
            break;
         case 6:
            idx = 10;
            break;
         default:
            return;
      }
      int[] stageStat = SaveManager.playerData.getSpawn(idx, 1);
      levelStats[0] += stageStat[0];
      levelStats[1] += stageStat[1];
      levelStats[2] += stageStat[2];
      // Grades A and B fall as their totals rise, while grade C rises. Totals of 120, 8 and 22
      // give 1, 2 and 2, which average to (2 + 2 + 1) / 3 = 1.
      if (levelStats[0] > 150) {
         this.statLevelA = 0;
      } else if (levelStats[0] > 100) {
         this.statLevelA = 1;
      } else if (levelStats[0] > 50) {
         this.statLevelA = 2;
      } else {
         this.statLevelA = 3;
      }
      if (levelStats[1] > 20) {
         this.statLevelB = 0;
      } else if (levelStats[1] > 10) {
         this.statLevelB = 1;
      } else if (levelStats[1] > 5) {
         this.statLevelB = 2;
      } else {
         this.statLevelB = 3;
      }
      if (levelStats[2] > 25) {
         this.statLevelC = 3;
      } else if (levelStats[2] > 20) {
         this.statLevelC = 2;
      } else if (levelStats[2] > 10) {
         this.statLevelC = 1;
      } else {
         this.statLevelC = 0;
      }
      this.statAverage = (this.statLevelB + this.statLevelC + this.statLevelA) / 3;
      this.waitingChoice = false;
   }

   /**
    * The cursor moves on every update. Confirm places the items, resumes play and then uses portal
    * 2. When that portal leads elsewhere, its saved banner in state 5 replaces the state 2 set
    * just before.
    */
   private void updateResult() {
      this.choiceList.moveCursor();
      if (this.waitingChoice) {
         if (MainCanvas.isConfirmPressed() || MainCanvas.inputHandler.isPressed(ActionIds.BACK)) {
            ItemInfoPanel.getInstance().hideTip();
            this.waitingChoice = false;
         }
      } else {
         confirmButton.update();
         if (confirmButton.isFinished()) {
            this.waitingChoice = true;
            ItemInfoPanel.getInstance().setItem(this.choiceList.getSelected(), false);
         }
         if (MainCanvas.isConfirmPressed()) {
            InventoryMenu.getInstance().tryPlaceAll(this.choiceList.getItems());
            this.resumePlay();
            // Portal id 2 must match a portal in the level.
            this.usePortal(2);
            ButtonBank.resetAll();
         }
      }
   }

   /**
    * Offsets are fixed for the 176 x 204 dialog. Three rows at y + 54, + 81 and + 110 each pair a
    * label frame with the grade frame for A, B and C, and iconC shows the average.
    */
   private void drawResult(Graphics g) {
      this.drawWorld(g);
      int x = dialogGrid.getCursorX();
      int y = dialogGrid.getCursorY();
      g.setColor(16100608);
      Rect fr = dialogGrid.getInnerRect();
      g.fillRect(fr.x, fr.y, fr.width, fr.height);
      int y2 = 137;
      g.setColor(2760513);
      g.fillRect(fr.x, fr.y + y2, fr.width, fr.height - y2);
      int y3 = 178;
      g.setColor(0);
      g.fillRect(fr.x, fr.y + y3, fr.width, fr.height - y3);
      dialogGrid.paintWithCursor(g, false, 0);
      Rect barRect = new Rect(0, 0, 78, 16);
      int infoX = x + 65;
      int barX = infoX + 15;
      int infoY = y + 68;
      barRect.x = x + 10;
      barRect.y = y + 54;
      g.setColor(0);
      g.fillRect(barRect.x, barRect.y, barRect.width, barRect.height);
      panelFrames.drawFrame(g, 0, 0, infoX, infoY);
      barFrames.drawFrame(g, this.statLevelA, 0, barX, infoY);
      int infoY2 = y + 95;
      barRect.y = y + 81;
      g.setColor(0);
      g.fillRect(barRect.x, barRect.y, barRect.width, barRect.height);
      panelFrames.drawFrame(g, 1, 0, infoX, infoY2);
      barFrames.drawFrame(g, this.statLevelB, 0, barX, infoY2);
      int infoY3 = y + 123;
      barRect.y = y + 110;
      g.setColor(0);
      g.fillRect(barRect.x, barRect.y, barRect.width, barRect.height);
      panelFrames.drawFrame(g, 2, 0, infoX, infoY3);
      barFrames.drawFrame(g, this.statLevelC, 0, barX, infoY3);
      int gradeX = x + 135;
      iconB.draw(g, gradeX, y + 72);
      iconC.drawFrame(g, this.statAverage, 0, gradeX, y + 120);
      iconA.draw(g, ScreenConfig.halfScreenWidth, y + 44);
      this.choiceList.paint(g, x - 11, y + 112);
      Panel.drawArrows(g, 1, -1, x, y);
      confirmButton.setPosition(ScreenConfig.halfScreenWidth, y + 204 - 3);
      confirmButton.draw(g);
      ItemInfoPanel.getInstance().paintPanel(g, x, y + 20);
   }

   /**
    * focusBar must already be loaded. The bar stays for 50 frames from this call.
    */
   public static void setFocus(Actor newFocus) {
      focusX = ScreenConfig.screenWidth - 70;
      focusActor = newFocus;
      focusFrame = newFocus.getPortraitFrame();
      focusBar.setPosition(focusX, 20);
      focusTimer = 50;
   }

   private static void updateFocus() {
      if (focusTimer > 0) {
         --focusTimer;
         if (focusTimer == 0) {
            focusActor = null;
         }
      }
      if (focusActor != null && !focusActor.isAlive()) {
         focusActor = null;
      }
   }

   /**
    * The health fill is 61 px scaled by life, so 40 of 100 gives 24 px.
    */
   private static void drawFocusBar(Graphics g) {
      if (focusActor != null) {
         focusBar.drawFrame(g, focusFrame, 0, focusX, 20);
         GraphicsUtil.pushClip(g);
         int hpBarW = 61 * focusActor.getLife() / focusActor.getMaxLife();
         GraphicsUtil.setClip(g, focusX + 3, 0, hpBarW, ScreenConfig.screenHeight);
         focusBar.drawFrame(g, 44, 0, focusX, 20);
         GraphicsUtil.popClip(g);
         GraphicsUtil.drawSprite(g, focusIcon, focusX - 16, 20, 40);
         int digits[] = Geometry.pack(focusActor.world.level);
         focusNumbers.drawCells(g, digits, focusX - 18, 20, 0, 36);
      }
   }

   /**
    * Badges go in the overlay's primary view and emotes in its other view. These calls ignore
    * actors that are missing.
    */
   public void showBadge(int kind, int id, int group, int frame) {
      Overlay overlay = this.findOverlay(kind, id, group);
      if (overlay != null) {
         AnimatedSprite badge = SpriteCache.getTile(5010002);
         badge.setSequence(frame);
         overlay.setPrimaryView(badge);
      }
   }

   public void hideBadge(int kind, int id, int group) {
      Overlay overlay = this.findOverlay(kind, id, group);
      if (overlay != null) {
         overlay.setPrimaryView(null);
      }
   }

   public void showEmote(int kind, int id, int group, byte frame) {
      Overlay overlay = this.findOverlay(kind, id, group);
      if (overlay != null) {
         AnimatedSprite emote = SpriteCache.getTile(5010001);
         emote.setSequence(frame);
         overlay.setView(emote);
      }
   }

   public void hideEmote(int kind, int id, int group) {
      Overlay overlay = this.findOverlay(kind, id, group);
      if (overlay != null) {
         overlay.setView(null);
      }
   }

   private Overlay findOverlay(int kind, int id, int group) {
      Overlay result = null;
      Actor obj = level.getObject(kind, id, group);
      if (obj != null) {
         result = obj.getChild();
      }
      return result;
   }

   /**
    * Mode 2 slides the banner in from x -100 to the centre at y 154, mode 3 holds it for 10
    * frames, mode 4 slides it off past the right edge, and mode 6 swaps in the side-panel sprite.
    */
   public void setMenuMode(byte mode) {
      this.menuMode = mode;
      switch (this.menuMode) {
         case 2:
            this.menuSprite = SpriteCache.getTile(1101002);
            this.menuSprite.setSequence(0);
            this.menuMover = new AxisMover();
            this.menuMover.setSpeed(30, 30);
            this.menuMover.moveTo(-100, 154, ScreenConfig.halfScreenWidth, 154);
            break;
         case 3:
            this.menuTimer = 10;
            break;
         case 4:
            this.menuMover.moveTo(ScreenConfig.halfScreenWidth, 154, ScreenConfig.screenWidth + 100, 154);
            break;
         case 6:
            this.menuSprite = SpriteCache.getTile(1101001);
            this.menuSprite.setSequence(0);
      }
   }

   /**
    * BattleScene updates here, while drawIntro moves the sequence forward.
    */
   private void updateIntro() {
      this.updateWorldLight();
      BattleScene.getInstance().update();
      this.tickSystems();
   }

   /**
    * The sequence advances while drawing, so each mode checks its condition once per drawn frame.
    * Effects and overlays are painted over every mode at the end.
    */
   private void drawIntro(Graphics g) {
      GraphicsUtil.fillScreen(g, 1183284);
      level.drawHazards(g);
      switch (this.menuMode) {
         case 1:
            BattleScene.getInstance().target.update();
            BattleScene.getInstance().target.draw(g);
            BattleScene.getInstance().draw(g);
            break;
         case 2:
            BattleScene.getInstance().draw(g);
            g.setColor(14529071);
            g.fillRect(0, this.menuMover.getCurrentY() - 37, ScreenConfig.screenWidth, 37);
            this.menuSprite.draw(g, this.menuMover.getCurrentX(), this.menuMover.getCurrentY());
            if (this.menuMover.advance()) {
               this.setMenuMode((byte)3);
            }
            break;
         case 3:
            BattleScene.getInstance().draw(g);
            g.setColor(14529071);
            g.fillRect(0, this.menuMover.getCurrentY() - 37, ScreenConfig.screenWidth, 37);
            this.menuSprite.draw(g, this.menuMover.getCurrentX(), this.menuMover.getCurrentY());
            // Ten frames in all: the sprite switches to sequence 1 at 5, and mode 4 starts at 0.
            --this.menuTimer;
            if (this.menuTimer == 5) {
               this.menuSprite.setSequence(1);
            }
            if (this.menuTimer <= 0) {
               this.setMenuMode((byte)4);
            }
            break;
         case 4:
            BattleScene.getInstance().draw(g);
            g.setColor(14529071);
            g.fillRect(0, this.menuMover.getCurrentY() - 37, ScreenConfig.screenWidth, 37);
            this.menuSprite.draw(g, this.menuMover.getCurrentX(), this.menuMover.getCurrentY());
            if (this.menuMover.advance()) {
               this.setMenuMode((byte)5);
               BattleScene.getInstance().setState((byte)113);
            }
            break;
         case 5:
            BattleScene.getInstance().target.view.nextFrame();
            BattleScene.getInstance().draw(g);
            // Waits until BattleScene reaches state 115.
            if (BattleScene.getInstance().getState() == 115) {
               this.setMenuMode((byte)6);
               BattleScene.getInstance().target.setState((byte)125);
            }
            break;
         case 6:
            BattleScene.getInstance().target.view.nextFrame();
            this.drawMenuSprite(g);
            // After the last frame of the side panels' first sequence, six frames of sequence 1
            // follow in mode 7.
            if (this.menuSprite.isLastFrame()) {
               this.menuSprite.setSequence(1);
               this.setMenuMode((byte)7);
               this.menuTimer = 6;
            }
            this.menuSprite.nextFrame();
            BattleScene.getInstance().target.paintAt(g, ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight);
            break;
         case 7:
            BattleScene.getInstance().target.view.nextFrame();
            this.drawMenuSprite(g);
            this.menuSprite.nextFrame();
            BattleScene.getInstance().target.paintAt(g, ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight);
            --this.menuTimer;
            if (this.menuTimer <= 0) {
               this.setMenuMode((byte)8);
               BattleScene.getInstance().setActionState((byte)4);
               BattleScene.getInstance().setState((byte)116);
            }
            break;
         case 8:
            BattleScene.getInstance().target.view.nextFrame();
            this.drawMenuSprite(g);
            this.menuSprite.nextFrame();
            BattleScene.getInstance().target.paintAt(g, ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight);
            BattleScene.getInstance().paintAt(g, 30, ScreenConfig.halfScreenHeight);
            // Waits for the last frame of BattleScene's animation.
            if (BattleScene.getInstance().view.isLastFrame()) {
               this.setMenuMode((byte)9);
               BattleScene.getInstance().setState((byte)113);
               this.menuTimer = 10;
            }
            break;
         case 9:
            BattleScene.getInstance().target.view.nextFrame();
            this.drawMenuSprite(g);
            this.menuSprite.nextFrame();
            BattleScene.getInstance().target.paintAt(g, ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight);
            BattleScene.getInstance().paintAt(g, 30, ScreenConfig.halfScreenHeight);
            // Held at 115 for ten frames.
            BattleScene.getInstance().setState((byte)115);
            --this.menuTimer;
            if (this.menuTimer <= 0) {
               this.setMenuMode((byte)10);
               this.menuTimer = 40;
            }
            break;
         case 10: {
            BattleScene.getInstance().target.view.nextFrame();
            this.drawMenuSprite(g);
            this.menuSprite.nextFrame();
            BattleScene.getInstance().target.paintAt(g, ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight);
            // Forty frames of missiles at random points in a band around the screen centre,
            // converted to map coordinates, with a shake on each frame.
            int pushX = Geometry.randomInt(ScreenConfig.halfScreenWidth - 30, ScreenConfig.halfScreenWidth + 30);
            int pushY = Geometry.randomInt(ScreenConfig.halfScreenHeight - 50, ScreenConfig.halfScreenHeight);
            int mapX = Actor.tileMap.getTracker().toLocalX(pushX);
            int mapY = Actor.tileMap.getTracker().toLocalY(pushY);
            level.createMissile(1100003, 0, (byte)3, mapX, mapY);
            --this.menuTimer;
            this.shake(1, false);
            if (this.menuTimer <= 0) {
               this.setMenuMode((byte)11);
               BattleScene.getInstance().setState((byte)116);
            }
            break;
         }
         case 11:
            BattleScene.getInstance().target.view.nextFrame();
            this.drawMenuSprite(g);
            this.menuSprite.nextFrame();
            BattleScene.getInstance().target.paintAt(g, ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight);
            BattleScene.getInstance().paintAt(g, ScreenConfig.halfScreenWidth - 30, ScreenConfig.halfScreenHeight);
            if (BattleScene.getInstance().view.isLastFrame()) {
               this.setMenuMode((byte)12);
               BattleScene.getInstance().setState((byte)118);
            }
            break;
         case 12:
            BattleScene.getInstance().target.view.nextFrame();
            this.drawMenuSprite(g);
            this.menuSprite.nextFrame();
            BattleScene.getInstance().target.paintAt(g, ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight);
            BattleScene.getInstance().paintAt(g, ScreenConfig.halfScreenWidth - 30, ScreenConfig.halfScreenHeight);
            // Waits until BattleScene's current frame has rectangle 0, then spawns a missile at
            // the screen centre and sends the target down towards the bottom edge.
            if (BattleScene.getInstance().view.getFrameRect(0) != null) {
               int pushX = Actor.tileMap.getTracker().toLocalX(ScreenConfig.halfScreenWidth);
               int pushY = Actor.tileMap.getTracker().toLocalY(ScreenConfig.halfScreenHeight);
               this.spawnedMissile = level.createMissile(1100002, 0, (byte)3, pushX, pushY);
               this.setMenuMode((byte)13);
               this.menuSprite = null;
               this.menuMover.setSpeed(30, 10);
               this.menuMover.moveTo(ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight, ScreenConfig.halfScreenWidth, ScreenConfig.screenHeight + 20);
            }
            break;
         case 13:
            BattleScene.getInstance().target.update();
            GraphicsUtil.fillScreen(g, 0);
            BattleScene.getInstance().target.paintAt(g, this.menuMover.getCurrentX(), this.menuMover.getCurrentY());
            BattleScene.getInstance().paintAt(g, ScreenConfig.halfScreenWidth - 30, ScreenConfig.halfScreenHeight);
            // On arrival, the target is placed above the view at the centre x, and jumpTo and
            // action state 2 are applied.
            if (this.menuMover.advance()) {
               this.setMenuMode((byte)14);
               int pushX = Actor.tileMap.getTracker().toLocalX(ScreenConfig.halfScreenWidth);
               int pushY = Actor.tileMap.getTracker().toLocalY(-50);
               BattleScene.getInstance().target.setPosition(pushX, pushY);
               BattleScene.getInstance().target.jumpTo(0, -50, (byte)3);
               BattleScene.getInstance().target.setState((byte)62);
               // airborne (2): the target's fall handler lands it, which mode 14 waits for
               BattleScene.getInstance().target.setActionState((byte)2);
               BattleScene.getInstance().setState((byte)115);
            }
            break;
         case 14:
            BattleScene.getInstance().target.update();
            this.drawWorld(g);
            // Action state 1 ends the wait. The target is hidden, and a missile is created at its
            // spot.
            if (BattleScene.getInstance().target.getActionState() == 1) {
               this.setMenuMode((byte)15);
               BattleScene.getInstance().setState((byte)116);
               getInstance().shake(1, false);
               int mapX = BattleScene.getInstance().target.getX();
               int mapY = BattleScene.getInstance().target.getY();
               BattleScene.getInstance().target.setVisible(false);
               level.createMissile(1100002, 0, (byte)3, mapX, mapY);
               this.menuTimer = 6;
            }
            break;
         case 15:
            BattleScene.getInstance().target.update();
            --this.menuTimer;
            this.pathLayer.paintLayer(g);
            level.drawBackground(g);
            // Six frames of full-screen fills alternating between two colours, with hazards,
            // actors, the hero and effects drawn over them.
            if (this.menuTimer % 2 == 0) {
               GraphicsUtil.fillScreen(g, 16711680);
            } else {
               GraphicsUtil.fillScreen(g, 16777215);
            }
            level.drawHazards(g);
            Actor.paintAll(g, level.widgets);
            Actor.paintAll(g, level.actors);
            level.hero.draw(g);
            level.drawDoors(g);
            level.drawEffects(g);
            level.drawTopEffects(g);
            EffectManager.getInstance().paint(g);
            this.drawOverlays(g);
            if (this.menuTimer <= 0) {
               this.setMenuMode((byte)16);
            }
            break;
         case 16:
            BattleScene.getInstance().target.update();
            this.drawWorld(g);
            // Ends with BattleScene's animation: play resumes, and the skill flag and target are
            // cleared.
            if (BattleScene.getInstance().view.isLastFrame()) {
               this.resumePlay();
               BattleScene.getInstance().setState((byte)1);
               // back on its feet: the phase 4 of mode 7 held the hero still for the cinematic only
               BattleScene.getInstance().setActionState((byte)1);
               BattleScene.getInstance().skillActive = false;
               BattleScene.getInstance().target = null;
            }
      }
      level.drawEffects(g);
      EffectManager.getInstance().paint(g);
      this.drawOverlays(g);
   }

   /**
    * True for intro modes before 15.
    */
   public boolean isIntroPlaying() {
      return this.state == 22 && this.menuMode < 15;
   }

   public boolean isCutscene() {
      return this.state == 14;
   }

   private void drawMenuSprite(Graphics g) {
      // The same sprite draws both side panels, as is on the left and mirrored (transform 2) on the
      // right, each over a filled background.
      this.menuSprite.setSequenceState(0);
      this.menuSprite.setPosition(30, ScreenConfig.screenHeight);
      Rect frameRect = this.menuSprite.getFrameRect(0);
      g.setColor(8194027);
      g.fillRect(frameRect.x, frameRect.y, frameRect.width, frameRect.height);
      this.menuSprite.draw(g, this.menuSprite.offsetX, this.menuSprite.offsetY);
      this.menuSprite.setSequenceState(2);
      this.menuSprite.setPosition(ScreenConfig.screenWidth - 30, ScreenConfig.screenHeight);
      frameRect = this.menuSprite.getFrameRect(0);
      g.setColor(8194027);
      g.fillRect(frameRect.x, frameRect.y, frameRect.width, frameRect.height);
      this.menuSprite.draw(g, this.menuSprite.offsetX, this.menuSprite.offsetY);
   }

   /**
    * Starts at tile size 6. The plus and minus buttons share tile 5010005 and answer to the TOGGLE
    * and MAP keys.
    */
   private void initMiniMap() {
      this.scrollTracker = new PositionTracker(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
      this.scroll = new ScrollView(6, 6);
      this.scroll.setTarget(this.pathLayer);
      this.scroll.setViewport(this.scrollTracker);
      this.gridFrame = SpriteCache.getTile(5010004);
      this.gridPlus = new ButtonWidget(SpriteCache.getTile(5010005), 2, 3, false);
      this.gridMinus = new ButtonWidget(SpriteCache.getTile(5010005), 0, 1, false);
      this.gridPlus.setPosition(ScreenConfig.screenWidth - 2, 18);
      this.gridPlus.setKey(ActionIds.TOGGLE);
      this.gridMinus.setPosition(ScreenConfig.screenWidth - 2, 36);
      this.gridMinus.setKey(ActionIds.MAP);
   }

   /**
    * Each opening resets the tile size to 8 and centres the view on the hero.
    */
   private void openMiniMap() {
      this.scroll.resize(8, 8);
      this.scroll.centerOn(level.hero);
   }

   /**
    * gridPlus shrinks the tile size by 1, down to 1, and gridMinus grows it, up to 16, so 8
    * becomes 7 or 9. Only one direction scrolls per frame, by 10 px, with up checked first. The
    * primary button closes the map only when no direction is held.
    */
   private void updateMiniMap() {
      this.gridPlus.update();
      this.gridMinus.update();
      if (this.gridPlus.isFinished()) {
         int r = this.scroll.getTileWidth() - 1;
         if (r <= 1) {
            r = 1;
         }
         this.scroll.resize(r, r);
      } else if (this.gridMinus.isFinished()) {
         int r = this.scroll.getTileWidth() + 1;
         if (r >= 16) {
            r = 16;
         }
         this.scroll.resize(r, r);
      }
      if (MainCanvas.inputHandler.isHeld(ActionIds.UP)) {
         this.scrollTracker.moveY(-10);
      } else if (MainCanvas.inputHandler.isHeld(ActionIds.DOWN)) {
         this.scrollTracker.moveY(10);
      } else if (MainCanvas.inputHandler.isHeld(ActionIds.LEFT)) {
         this.scrollTracker.moveX(-10);
      } else if (MainCanvas.inputHandler.isHeld(ActionIds.RIGHT)) {
         this.scrollTracker.moveX(10);
      } else if (ButtonBank.primary.isFinished()) {
         ButtonBank.resetAll();
         this.resumePlay();
      }
   }

   /**
    * At close zoom, grid lines are drawn every two tiles, so tile size 8 gives lines every 16 px.
    */
   private void drawMiniMap(Graphics g) {
      GraphicsUtil.fillScreen(g, 2760513);
      if (this.scroll.isCloseZoom()) {
         int c = this.scroll.getTileWidth() << 1;
         g.setColor(1642540);
         for (int i = 0; i <= ScreenConfig.screenWidth; i += c) {
            GraphicsUtil.drawFullVerticalLine(g, i);
         }
         for (int i = 0; i <= ScreenConfig.screenHeight; i += c) {
            GraphicsUtil.drawFullHorizontalLine(g, i);
         }
      }
      this.scroll.paintLayer(g);
      this.scroll.paintSprites(g, level.walls);
      this.scroll.paintSprites(g, level.doors);
      this.scroll.paintSprites(g, level.bombers);
      this.scroll.paintSprite(g, level.hero);
      this.gridFrame.drawFrame(g, 22, 0, ScreenConfig.halfScreenWidth, 2);
      this.gridFrame.drawFrame(g, 24, 0, ScreenConfig.halfScreenWidth, ScreenConfig.screenHeight - 2);
      this.gridFrame.drawFrame(g, 21, 0, 2, ScreenConfig.halfScreenHeight);
      this.gridFrame.drawFrame(g, 23, 0, ScreenConfig.screenWidth - 2, ScreenConfig.halfScreenHeight);
      this.gridPlus.draw(g);
      this.gridMinus.draw(g);
      ButtonBank.drawButton(g, (byte)4);
   }

   /**
    * Hands the cutscene script to StoryPlayer. State 7 draws the world under it.
    */
   public void playCutscene(int cutsceneId) {
      Cutscene cutscene = DataManager.getCutscene(cutsceneId);
      StoryPlayer.getInstance().play(cutscene.script);
      this.setState((byte)7);
   }

   private void loadBattleIntro() {
      this.bagFrame = SpriteCache.getTile(5003008);
   }

   public void checkItemsOwned() {
      // Item 510 is the one handleUseItemPrompt uses when the player accepts.
      if (InventoryMenu.getInstance().findCells(510).size() > 0) {
         this.setState((byte)6);
      } else {
         this.giveUp();
      }
   }

   /**
    * Drops the chaser reward and the pending trigger before the mode 3 fade.
    */
   private void giveUp() {
      this.clearBattleCache();
      this.dropItem = 0;
      // Id 1001 blocks updateWorld through hasPendingPortal until the fade calls loadPortalStage.
      this.pendingPortalId = 1001;
      this.finishFadeCmd();
   }

   /**
    * Three digit slots sit 15 px apart, starting 110 px from the right edge at y 80. A fourth slot
    * sits 5 px lower and is set to offset 10.
    */
   private void initComboDigits() {
      this.menuItems = new AnimatedMenu[4];
      for (int i = 0; i < this.menuItems.length; ++i) {
         this.menuItems[i] = new AnimatedMenu(5007010);
         this.menuItems[i].setVisible(false);
      }
      this.menuItems[3].setOffset(10);
      int y = 80;
      int x = ScreenConfig.screenWidth - 110;
      this.menuItems[0].setPosition(x, y);
      x += 15;
      this.menuItems[1].setPosition(x, y);
      x += 15;
      this.menuItems[2].setPosition(x, y);
      x += 15;
      this.menuItems[3].setPosition(x, y + 5);
   }

   /**
    * Hides every slot, then shows the count right-aligned in slots 0 to 2, reading Geometry.pack's
    * array from its last entry to its first. A count of 42 with two entries fills slots 1 and 2.
    * Counts above 999 show as 999, 0 leaves everything hidden, and slot 3 is shown with any other
    * count.
    */
   public void showCombo(int count) {
      int itemCount = this.menuItems.length;
      for (int idx = 0; idx < itemCount; ++idx) {
         this.menuItems[idx].setVisible(false);
      }
      if (count == 0) {
         return;
      }
      if (count >= 999) {
         count = 999;
      }
      this.idleCounter = 0;
      int digits[] = Geometry.pack(count);
      int itemIdx = itemCount - digits.length - 1;
      int digitIdx = digits.length;
      while (--digitIdx >= 0) {
         this.menuItems[itemIdx].setVisible(true);
         this.menuItems[itemIdx].setOffset(digits[digitIdx]);
         ++itemIdx;
      }
      this.menuItems[itemCount - 1].setVisible(true);
      int anim = 0;
      while (anim < itemCount) {
         this.menuItems[anim].startAnimation();
         ++anim;
      }
   }

   /**
    * Twenty-five updates without showCombo reset BattleScene's combo count to 0.
    */
   private void updateCombo() {
      ++this.idleCounter;
      if (this.idleCounter > 24) {
         this.idleCounter = 0;
         BattleScene.getInstance().setComboCount(0);
      }
      int idx = 0;
      while (idx < this.menuItems.length) {
         this.menuItems[idx].update();
         ++idx;
      }
   }

   private void drawCombo(Graphics g) {
      int idx = this.menuItems.length;
      while (--idx >= 0) {
         this.menuItems[idx].draw(g);
      }
   }
}

/*
 * Runs the whole application as one canvas-driven state machine. The constructor picks a starting
 * byte state from the distribution channel. From there the flow passes through the sound prompt,
 * staged resource loading, intro slides, the main menu and its sub-menus, gameplay (state 8), the
 * ending and several yes/no prompts. Each frame, renderContent calls ButtonBank.updateAll and
 * updateGame, whose switch runs the current state's logic, and then drawState paints that same
 * state, either directly or through a back buffer. setState runs each state's one-time entry
 * setup, so code should change screens through it rather than by assigning the field. Static
 * fields filled during loading (menuPanel, scriptEngine, the touch rectangles) are shared with
 * other screens, while pause, pending music and the in-game menu overlay are tracked by flags
 * alongside the state.
 */
package game;

import app.ui.AnimatedSprite;
import app.ui.TileSheet;
import app.ui.SpriteData;
import a.a.c.g.SpriteImage;
import a.a.c.b.GameCanvas;
import a.a.c.b.GraphicsUtil;
import a.a.c.b.ScreenConfig;
import app.ui.Rect;
import a.a.c.c.ActionIds;
import lib.engine.core.io.PackEntry;
import lib.engine.core.io.PackFile;
import engine.core.lib.text.TextLayout;
import lib.engine.core.text.TextSettings;
import lib.engine.web.WebPanel;

import game.actor2.BattleScene;
import game.data.DataManager;
import game.hud.ButtonBank;
import game.hud.ButtonWidget;
import game.hud.IconWidget;
import game.hud.MenuScreen;
import game.hud.TextPanel;
import game.title.TitleScreen;
import game.battle.BattleView;
import game.battle.PathFinder;
import game.battle.RingSelector;
import game.battle.SlotGrid;

import app.quest.DialogPanel;
import app.quest.QuestManager;
import script.ScriptCommands;
import script.ScriptEngine;
import app.screen.InventoryMenu;
import app.screen.Panel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends GameCanvas {
   /**
    * Set by the constructor and returned by getInstance; the static input helpers below
    * dereference it, so they may only be used once a canvas exists.
    */
   private static MainCanvas instance;
   /**
    * Current screen id, read by both updateGame and drawState; a value with no case in either,
    * such as 16, neither updates nor draws anything here.
    */
   private byte state;
   TextPanel textPanel = TextPanel.getInstance();
   /**
    * Created at loading step 30 by initCoreResources, so runTalkScript can only be called after
    * loading has passed that step.
    */
   private static ScriptEngine scriptEngine;
   /**
    * Set by requestResume when background music can be resumed; resumeSound clears it only when
    * music is disabled.
    */
   private boolean musicPending;
   /**
    * While true, updateGame only polls for resume and drawState only draws the pause screen, so
    * the current state is frozen underneath.
    */
   public boolean paused;
   public SpriteImage gameMenuTitle;
   /**
    * Y at which the credits stop scrolling; initDisplay sets it to half the screen height.
    */
   private static short creditsStopY;
   private AnimatedSprite creditsImage;
   private AnimatedSprite soundPromptSprite;
   private Rect centerRect;
   private MenuScreen settingsMenu;
   /**
    * Static guard so loadSharedAssets loads its sprite lists once per process.
    */
   private static boolean sharedAssetsLoaded = false;
   /**
    * Frame panel built from tile 5004001 at loading step 20; sub-menus and the in-game menu draw
    * it and switch its slots.
    */
   public static Panel menuPanel;
   public static AnimatedSprite sharedSprite;
   private boolean gameAssetsLoaded = false;
   private MenuScreen helpMenu;
   private TextLayout endingLayout;
   private MenuScreen aboutMenu;
   public boolean gameMenuOpen = false;
   public boolean confirmingReturn = false;
   /**
    * Item ids of the in-game menu, chosen by initMenuItems; each id is both a frame of
    * menuItemSprite and an index into MENU_LABELS, and selectGameMenuItem switches on it.
    */
   private static byte[] gameMenuItems;
   private RingSelector gameMenuRing;
   private SlotGrid gameMenuGrid;
   /**
    * Runs from 0 to 100 in steps of 5 and doubles as the loading bar percentage.
    */
   private byte loadProgress;
   private boolean coreLoaded = false;
   private boolean menuResourcesLoaded = false;
   private boolean gameResourcesLoaded = false;
   /**
    * True only until the first load finishes, so the intro slides play once per canvas.
    */
   private boolean showIntroSlides;
   private int initialMenuIndex;
   /**
    * Item ids of the main-menu carousel, chosen by initMenuItems; index 1 is always the continue
    * item, which selectInitialMenuItem relies on.
    */
   private static byte[] mainMenuItems;
   private RingSelector mainMenuRing;
   private AnimatedSprite gameLogo;
   public AnimatedSprite menuItemSprite;
   public TileSheet numberFont;
   public boolean menuActionPending;
   public boolean openedFromGame;
   private AnimatedSprite menuArrows;
   private Rect menuClipRect;
   /**
    * 1 means idle and accepting input, 2 means items slide right until the previous item is
    * centred, and 3 means they slide left until the next one is centred.
    */
   private byte menuScrollState;
   private int menuItemY;
   private int prevItemX;
   private int currentItemX;
   private int nextItemX;
   /**
    * Pixel shift applied to all three carousel slots during a slide; it is reset to 0 when the
    * ring cursor moves.
    */
   private int scrollOffset;
   /**
    * Width of the carousel clip window, which is also the item width in the slot spacing
    * arithmetic of initMainMenu.
    */
   final int itemWidth;
   final int itemMargin;
   /**
    * Each label appears twice, so an item id indexes this array directly: ids 2 and 3 both print
    * the second label, id 14 prints the eighth and id 17 the ninth.
    */
   private static final String[] MENU_LABELS = new String[]{"开始游戏", "开始游戏", "继续游戏", "继续游戏", "设置", "设置", "帮助", "帮助", "关于", "关于", "退出", "退出", "重新开始", "重新开始", "返回菜单", "返回菜单", "更多游戏", "更多游戏"};
   public AnimatedSprite selectionSprite;
   public AnimatedSprite menuBackground;
   public AnimatedSprite menuBackground1;
   public AnimatedSprite menuBackground2;
   /**
    * 1 while the ending text scrolls and 2 while the credits scroll; other values make
    * updateEnding and drawEnding do nothing.
    */
   private byte endingPhase;
   private short creditsY;
   private Rect screenRect;
   /**
    * The two 50x50 bottom-corner touch areas; which corner confirms depends on
    * ScreenConfig.softKeysSwapped.
    */
   public static Rect confirmRect;
   public static Rect backRect;
   public static Rect fullScreenRect;
   private RingSelector levelRing;
   /**
    * Allocated only when double buffering is on; drawBuffered renders the whole state into it and
    * then blits it.
    */
   private Image backBuffer;
   private Graphics backBufferGraphics;
   /**
    * Created lazily by initWebPanel and dropped by enterGame, so it is rebuilt the next time it is
    * needed.
    */
   public WebPanel webPanel;

   /**
    * Order matters: touch rectangles and display setup need ScreenConfig sizes, options are loaded
    * before the sound prompt can read the volume, and tile 5003001 must be cached in both kinds
    * before ButtonBank.initButtons takes it.
    */
   public MainCanvas() {
      this.itemWidth = 67;
      this.itemMargin = 5;
      this.screenRect = new Rect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
      this.showIntroSlides = true;
      instance = this;
      PackFile.setCacheEnabled(true);
      GraphicsUtil.setFont(GraphicsUtil.mediumFont);
      GameConfig.init();
      this.initTouchRects();
      this.initDisplay();
      SaveManager.loadOptions();
      SaveManager.loadHasRecord();
      // The same sprite id is loaded once for kind 1 and once for kind 2; both copies must be
      // cached before getTile is called below.
      SpriteCache.loadSingle("/r1", 5003001, null, (byte)1, true);
      SpriteCache.loadSingle("/r1", 5003001, null, (byte)2, true);
      ButtonBank.initButtons(SpriteCache.getTile(5003001));
      // the start screen depends on the distribution channel
      switch (GameConfig.channel) {
         case 0:
            // State 16 has no case in updateGame or drawState, and isBlockingState counts it as a
            // state in which music must not resume.
            this.setState((byte)16);
            break;
         case 1:
         case 7:
            this.setState((byte)2);
            break;
         case 2:
            this.setState((byte)32);
            break;
         case 5:
         case 6:
            this.setState((byte)16);
            break;
         default:
            this.setState((byte)32);
            break;
      }

      TextSettings.setSpacing(2);
   }

   /**
    * Returns -1 for ids of zero or below or when "<id>.sse" is missing from pack /r29; otherwise
    * it loads the script, starts it through playEffect, clears the pending id and runs it, then
    * returns the id. For example, id 12 reads "12.sse" and returns 12.
    */
   public static int runTalkScript(int scriptId) {
      if (scriptId <= 0) {
         return -1;
      } else {
         PackEntry scriptEntry = new PackFile("/r29").getEntry(scriptId + ".sse");
         if (scriptEntry == null) {
            return -1;
         } else {
            int handle = scriptEngine.loadScript(scriptEntry);
            playEffect(handle);
            scriptEngine.setPendingId(-1);
            scriptEngine.runScript(handle);
            return scriptId;
         }
      }
   }

   /**
    * A negative handle means loading failed, so no playback is started.
    */
   private static void playEffect(int handle) {
      if (handle >= 0) {
         scriptEngine.playScript(handle, 5);
      }
   }

   private void initDisplay() {
      // Device type 31 forces double buffering whatever GameConfig said before the buffer check
      // below.
      if (ScreenConfig.deviceType == 31) {
         GameConfig.doubleBuffered = true;
      }

      if (GameConfig.doubleBuffered) {
         this.createBackBuffer();
      }

      creditsStopY = (short)ScreenConfig.halfScreenHeight;
   }

   public static MainCanvas getInstance() {
      return instance;
   }

   /**
    * With charFlag set, the hide/show notifications handle pausing and input clearing; without it,
    * stopThread and startThread do the same, so exactly one path is active per device.
    */
   protected void hideNotify() {
      if (ScreenConfig.charFlag) {
         this.pauseGame();
      }
   }

   private void pauseGame() {
      // Clearing input first stops a key held at the moment of hiding from firing when play
      // resumes.
      inputHandler.clear();
      if (GameConfig.musicSupported) {
         GameScreen.pauseSound();
         this.requestResume();
      }

      this.markPaused();
      // Only during gameplay (state 8) with GameScreen ready and no menu already open does pausing
      // also open the in-game menu, so the player returns to that menu.
      if (!this.gameMenuOpen && this.getState() == 8 && GameScreen.isReady()) {
         this.openGameMenu();
      }
   }

   public void requestResume() {
      if (this.canResumeMusic()) {
         this.musicPending = true;
      }
   }

   private void markPaused() {
      this.paused = true;
   }

   /**
    * Only the primary button finishing ends the pause; every other input is ignored while paused.
    */
   private void tickPaused() {
      if (ButtonBank.primary.isFinished()) {
         this.resumeGame();
      }
   }

   private void drawPauseScreen(Graphics g) {
      GraphicsUtil.clearScreen(g);
      // The label is centred on the screen midpoint, using anchor 65 (horizontal centre plus
      // baseline).
      GraphicsUtil.drawStringOutline(g, "暂停", ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight, 15790136, 8402984, 65);
      ButtonBank.drawButton(g, (byte)4);
   }

   /**
    * Clears the pause flag and, when music is supported, hands off to resumeSound, which replays
    * the current track only if musicPending was set.
    */
   public void resumeGame() {
      this.paused = false;
      if (GameConfig.musicSupported) {
         this.resumeSound();
      }
   }

   private void clearInput() {
      inputHandler.clear();
   }

   protected void showNotify() {
      if (ScreenConfig.charFlag) {
         this.clearInput();
      }
   }

   public void startThread() {
      super.startThread();
      if (!ScreenConfig.charFlag) {
         this.clearInput();
      }
   }

   public void stopThread() {
      if (!ScreenConfig.charFlag) {
         this.pauseGame();
      }

      // Pausing runs before the thread reference is cleared, so sound is paused and state saved
      // while the canvas is still consistent.
      this.renderThread = null;
   }

   public void releaseThread() {
      this.renderThread = null;
   }

   /**
    * The update hooks map straight onto the thread controls: onUpdate stops (and may pause),
    * onLateUpdate only drops the thread.
    */
   public void onUpdate() {
      this.stopThread();
   }

   public void onLateUpdate() {
      this.releaseThread();
   }

   /**
    * Called every frame from updateGame when music is supported. While musicPending is set and
    * music is enabled, it restarts the current track looping (-1) whenever canResumeMusic allows;
    * if music is disabled the pending request is dropped.
    */
   public void resumeSound() {
      if (this.musicPending) {
         if (GameScreen.isMusicEnabled()) {
            if (this.canResumeMusic()) {
               GameScreen.playBgm(GameScreen.currentBgm(), -1);
            }
         } else {
            this.musicPending = false;
         }
      }
   }

   /**
    * Music may resume only when a track is set, that track is not die.mid, the state is not
    * blocking, and GameScreen is neither preparing nor playing its intro.
    */
   private boolean canResumeMusic() {
      String music = GameScreen.currentBgm();
      if (music != null
         && !music.equals("die.mid")
         && !this.isBlockingState()
         && !GameScreen.getInstance().isPreparing()
         && !GameScreen.getInstance().isIntroPlaying()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * States 1, 2, 4 and 16 block music resume; state 2 is the sound prompt and state 4 is loading,
    * which starts menu.mid itself at step 5.
    */
   private boolean isBlockingState() {
      boolean blocking = false;
      switch (this.getState()) {
         case 1:
         case 2:
         case 4:
         case 16:
            blocking = true;
            break;
         default:
            break;
      }

      return blocking;
   }

   /**
    * Stores the state first and then runs that state's entry action; calling it with the current
    * state reruns the entry, for example setState(5) again resets the carousel and restarts
    * menu.mid. States without a case, such as 8 and 27, need their text or data prepared by the
    * caller beforehand.
    */
   public void setState(byte state) {
      this.state = state;
      switch (this.state) {
         case 2:
            this.loadSoundPrompt();
            break;
         case 4:
            this.resetLoading();
            break;
         case 5:
            this.initMainMenu();
            break;
         case 9:
            this.initSettingsMenu();
            break;
         case 10:
            this.initHelpMenu();
            break;
         case 11:
            this.initAboutMenu();
            break;
         case 13:
            this.showExitPrompt();
            break;
         case 20:
            // Entering the ending wipes every save record and clears the has-record flag before
            // the ending text is built.
            GameScreen.getInstance().resetForNewGame();
            SaveManager.deleteAllRecords();
            SaveManager.setHasRecord(false);
            this.enterEnding();
            break;
         case 22:
            this.initLevelSelect();
            break;
         case 25:
            this.initNewGameConfirm();
            break;
         case 26:
            this.initIntroSlides();
            break;
         case 32:
            TitleScreen.getInstance().init();
            break;
         case 33:
            this.initWebPanel();
            break;
         default:
            break;
      }
   }

   public byte getState() {
      return this.state;
   }

   /**
    * Pause short-circuits all state logic; otherwise pending music is retried each frame before
    * the state's own update.
    */
   protected void updateGame() {
      if (this.paused) {
         this.tickPaused();
      } else {
         if (GameConfig.musicSupported) {
            this.resumeSound();
         }

         switch (this.state) {
            case 2:
               this.handleSoundPrompt();
               break;
            case 4:
               this.updateLoading();
               break;
            case 5:
               this.updateMainMenu();
               break;
            case 8:
               GameScreen.getInstance().update();
               break;
            case 9:
               this.settingsMenu.update();
               break;
            case 10:
               this.helpMenu.update();
               break;
            case 11:
               this.aboutMenu.update();
               break;
            case 13:
               this.handleExitPrompt();
               break;
            case 20:
               this.updateEnding();
               break;
            case 22:
               this.updateLevelSelect();
               break;
            case 23:
               this.updateTestNotice();
               break;
            case 25:
               this.handleNewGameConfirm();
               break;
            case 26:
               this.updateSlides();
               break;
            case 27:
               this.handleConfirm();
               break;
            case 33:
               this.updateWebPanel();
               break;
            default:
               break;
         }
      }
   }

   /**
    * State 27 is the one-button notice; finishing the first button returns to the main menu.
    */
   private void handleConfirm() {
      if (ButtonBank.first.isFinished()) {
         this.goToMainMenu();
      }
   }

   protected void renderContent(Graphics g) {
      // The font is reapplied every frame because other code may have changed the Graphics font.
      Font font = GraphicsUtil.getFont();
      if (font != null) {
         g.setFont(font);
      }

      boolean landscape = false;
      // On device type 9 a landscape canvas skips both button and game updates, so the game stays
      // frozen while the warning is shown.
      if (ScreenConfig.deviceType == 9 && this.getWidth() > this.getHeight()) {
         landscape = true;
      }

      if (!landscape) {
         ButtonBank.updateAll();
         this.updateGame();
      }

      if (landscape) {
         this.drawLandscapeWarning(g);
      } else if (GameConfig.doubleBuffered) {
         this.drawBuffered(g);
      } else {
         this.drawState(g);
      }

      // The channel 5 banner is drawn after everything else, on top of the landscape warning as
      // well.
      if (GameConfig.channel == 5) {
         this.drawSpecialBanner(g);
      }
   }

   /**
    * The clip is saved and widened to the full canvas so the black fill covers everything, then
    * restored. The two lines sit 2 px either side of the centre, using anchors 33 (bottom) above
    * and 17 (top) below.
    */
   private void drawLandscapeWarning(Graphics g) {
      int width = this.getWidth();
      int height = this.getHeight();
      GraphicsUtil.pushClip(g);
      GraphicsUtil.setClip(g, 0, 0, width, height);
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      String firstLine = "游戏不支持横屏";
      String secondLine = "请关闭键盘竖屏游戏";
      int centerX = width >> 1;
      int centerY = height >> 1;
      int textColor = 15790136;
      int outlineColor = 8402984;
      GraphicsUtil.drawStringOutline(g, firstLine, centerX, centerY - 2, textColor, outlineColor, 33);
      GraphicsUtil.drawStringOutline(g, secondLine, centerX, centerY + 2, textColor, outlineColor, 17);
      GraphicsUtil.popClip(g);
   }

   private void drawState(Graphics g) {
      if (this.paused) {
         this.drawPauseScreen(g);
      } else {
         switch (this.state) {
            case 2:
               this.drawSoundPrompt(g);
               break;
            case 4:
               this.drawLoading(g);
               break;
            case 5:
               this.drawMainMenu(g, 0, 0);
               break;
            case 8:
               GameScreen.getInstance().draw(g);
               break;
            case 9:
               // Centres the 176x204 menu panel; for example, on a 240x320 screen the panel's
               // top-left corner is at (32, 58).
               this.drawSettingsMenu(g, (ScreenConfig.screenWidth - 176) / 2, (ScreenConfig.screenHeight - 204) / 2);
               break;
            case 10:
               this.drawHelpMenu(g, (ScreenConfig.screenWidth - 176) / 2, (ScreenConfig.screenHeight - 204) / 2);
               break;
            case 11:
               this.drawAboutMenu(g, (ScreenConfig.screenWidth - 176) / 2, (ScreenConfig.screenHeight - 204) / 2);
               break;
            case 13:
               this.drawExitPrompt(g);
               break;
            case 20:
               this.drawEnding(g);
               break;
            case 22:
               this.drawLevelSelect(g);
               break;
            case 23:
               this.drawTestNotice(g);
               break;
            case 25:
               this.drawNewGameConfirm(g);
               break;
            case 26:
               this.drawSlides(g, 0, 0);
               break;
            case 27:
               this.drawNotice(g);
               break;
            case 32:
               TitleScreen.getInstance().paint(g);
               break;
            case 33:
               this.drawWebPanel(g);
               break;
            default:
               break;
         }
      }
   }

   /**
    * Draws the notice for state 27 over the menu background, with text set earlier by
    * selectMainMenuItem.
    */
   private void drawNotice(Graphics g) {
      this.drawBackground(g);
      this.textPanel.paint(g);
      ButtonBank.drawButton(g, (byte)1);
   }

   // the prompt text is set before this state is entered
   private void initNewGameConfirm() {
   }

   /**
    * First button wipes saves and starts at stage 1-1; the tertiary button backs out to the main
    * menu with the records untouched.
    */
   private void handleNewGameConfirm() {
      if (ButtonBank.first.isFinished()) {
         this.startNewGame();
      } else if (ButtonBank.tertiary.isFinished()) {
         this.goToMainMenu();
      }
   }

   /**
    * The has-record flag is cleared and saved before the stage change, so a crash during loading
    * does not leave a stale continue option.
    */
   public void startNewGame() {
      SaveManager.deleteAllRecords();
      SaveManager.setHasRecord(false);
      SaveManager.saveHasRecord();
      GameScreen.getInstance().changeStageKeep(1, 1);
   }

   private void drawNewGameConfirm(Graphics g) {
      this.drawBackground(g);
      TextPanel.getInstance().paint(g);
      ButtonBank.drawButton(g, (byte)1);
      ButtonBank.drawButton(g, (byte)2);
   }

   /**
    * Without vibration and music support, the settings item (5 in the main menu, 4 in game) is
    * left out. Channel 2 adds item 17 after continue; with music that gives {1,3,17,5,7,9,11},
    * seven items. The grid uses the height of menuItemSprite's frame 0, so loadMenuAssets (step
    * 50) must run before this (step 60).
    */
   private void initMenuItems() {
      if (!ScreenConfig.vibrationSupported && !GameConfig.musicSupported) {
         if (GameConfig.channel != 2) {
            mainMenuItems = new byte[]{1, 3, 7, 9, 11};
         } else {
            mainMenuItems = new byte[]{1, 3, 17, 7, 9, 11};
         }

         gameMenuItems = new byte[]{2, 6, 14};
      } else {
         if (GameConfig.channel != 2) {
            mainMenuItems = new byte[]{1, 3, 5, 7, 9, 11};
         } else {
            mainMenuItems = new byte[]{1, 3, 17, 5, 7, 9, 11};
         }

         gameMenuItems = new byte[]{2, 4, 6, 14};
      }

      this.mainMenuRing = new RingSelector(mainMenuItems.length);
      Rect gridArea = new Rect(0, 0, 176, 174);
      this.gameMenuGrid = new SlotGrid(gridArea, gameMenuItems.length, this.menuItemSprite.getFrameRect(0).height, 5);
      // The in-game ring is the grid's own slot ring, so the cursor moved by input is the one
      // drawSlotGrid highlights.
      this.gameMenuRing = this.gameMenuGrid.getSlots();
      this.gameMenuTitle = SpriteCache.getFirstFrame(5004022);
   }

   /**
    * Puts the cursor on continue when a save exists and on new game otherwise; index 1 holds
    * continue in every list that initMenuItems builds.
    */
   private void selectInitialMenuItem() {
      if (SaveManager.getHasRecord()) {
         this.initialMenuIndex = 1;
      } else {
         this.initialMenuIndex = 0;
      }

      this.mainMenuRing.seek(this.initialMenuIndex);
   }

   private void loadSoundPrompt() {
      // Entries come back in request order, so index 0 is the image and index 1 the sprite data.
      PackEntry[] entries = new PackFile("/r1").getEntries(new String[]{"sound.png", "sound.sprite"});
      SpriteImage image = entries[0].getImage();
      SpriteData data = new SpriteData(entries[1].getData());
      this.soundPromptSprite = new AnimatedSprite(image.getImage(), data);
      this.soundPromptSprite.setSequence(0);
   }

   /**
    * First button turns sound on and tertiary turns it off; either choice leaves the prompt and
    * starts loading.
    */
   private void handleSoundPrompt() {
      if (ButtonBank.first.isFinished()) {
         this.enableSound();
         this.finishSoundPrompt();
      } else if (ButtonBank.tertiary.isFinished()) {
         this.disableSound();
         this.finishSoundPrompt();
      }
   }

   public void enableSound() {
      // A zero volume is raised to 60 so choosing sound never leaves it silent, while any earlier
      // nonzero volume is kept.
      if (SaveManager.volume == 0) {
         SaveManager.volume = 60;
      }

      GameScreen.setVolume(SaveManager.volume);
      this.finishSoundPrompt();
   }

   public void disableSound() {
      SaveManager.volume = 0;
      GameScreen.setVolume(SaveManager.volume);
      this.finishSoundPrompt();
   }

   /**
    * Drops the prompt sprite and enters state 4, whose entry resets loading progress to 0.
    */
   public void finishSoundPrompt() {
      this.releaseSoundPrompt();
      this.setState((byte)4);
   }

   private void releaseSoundPrompt() {
      this.soundPromptSprite = null;
   }

   private void drawSoundPrompt(Graphics g) {
      GraphicsUtil.clearScreen(g);
      int centerY = ScreenConfig.halfScreenHeight;
      this.soundPromptSprite.draw(g, ScreenConfig.halfScreenWidth, centerY);
      // The title's top edge (anchor 17) sits on the vertical centre, and the second line goes
      // fontHeight + 2 px below it.
      GraphicsUtil.drawStringOutline(
         g, "是否开启声音？", ScreenConfig.halfScreenWidth, centerY, 16768644, 4528909, 17
      );
      GraphicsUtil.drawStringOutline(
         g,
         "开启声音，增强游戏体验。",
         ScreenConfig.halfScreenWidth,
         centerY + GraphicsUtil.fontHeight + 2,
         5030088,
         1451067,
         17
      );
      ButtonBank.drawButton(g, (byte)1);
      ButtonBank.drawButton(g, (byte)2);
   }

   /**
    * Cached on first use. It is a 140x140 square centred horizontally and starting 34 px below the
    * top of the 204-high menu panel; on 240x320 that gives (50, 92).
    */
   private Rect getCenterRect() {
      if (this.centerRect == null) {
         int x = (ScreenConfig.screenWidth - 140) / 2;
         int y = (ScreenConfig.screenHeight - 204) / 2 + 34;
         this.centerRect = new Rect(x, y, 140, 140);
      }

      return this.centerRect;
   }

   private void initSettingsMenu() {
      IconWidget titleIcon = new IconWidget(5003003, 0);
      IconWidget firstIcon = new IconWidget(5003003, 3);
      IconWidget secondIcon = new IconWidget(5003003, 4);
      IconWidget firstToggle = new IconWidget(5003007, 0);
      IconWidget secondToggle = new IconWidget(5003007, 2);
      // The option screen is built inside the shared centre rectangle, and the panel slots are
      // switched to the sub-menu layout (-1, 4) that closeSubMenu later undoes.
      this.settingsMenu = MenuScreen.createOptions(this.getCenterRect(), titleIcon, secondIcon, firstIcon, firstToggle, secondToggle);
      menuPanel.setSlots((byte)-1, (byte)4);
   }

   private void drawSettingsMenu(Graphics g, int x, int y) {
      // When opened from the in-game menu, the game world is drawn behind the panel instead of the
      // animated menu background.
      if (this.openedFromGame) {
         GameScreen.getInstance().drawWorld(g);
      } else {
         this.drawBackground(g);
      }

      menuPanel.draw(g, x, y, 5);
      this.settingsMenu.paint(g, x, y);
   }

   private void loadSharedAssets() {
      if (!sharedAssetsLoaded) {
         // Two lists are cached, one for kind 1 and one for kind 2; they overlap but are not
         // identical, so an id is only available in the kinds it was listed under.
         SpriteCache.loadKind(
            "/r16",
            new int[]{
               5004001, 5004003, 5004004, 5004005, 5004006, 5004007, 5004008, 5004009, 5004010, 5004011,
               5004013, 5004014, 5004015, 5004017, 5004018, 310001, 310002, 310013, 310015, 310004, 310005, 5004019,
               5004020, 5004021, 5004022
            },
            null,
            (byte)1,
            true
         );
         SpriteCache.loadKind(
            "/r16",
            new int[]{5004001, 5004002, 5004003, 5004004, 5004010, 5004011, 5004013, 5004014, 310002, 310015, 310004, 310005, 5004015, 5004017, 310001, 5004018, 5004020, 5004021},
            null,
            (byte)2,
            true
         );
         menuPanel = new Panel(SpriteCache.getTile(5004001));
         sharedSprite = SpriteCache.getTile(310015);
         DialogPanel.loadAssets();
         // The frame of 5004007 is cut into a 1 by 10 grid to make the focus number sheet.
         GameScreen.focusNumbers = TileSheet.fromGridSize(SpriteCache.getFirstFrame(5004007).getImage(), 1, 10);
         sharedAssetsLoaded = true;
      }
   }

   /**
    * Uses 5004006, which loadSharedAssets cached at step 20, so it must run after that step; the
    * flag makes repeated calls no-ops.
    */
   private void loadGameAssets() {
      if (!this.gameAssetsLoaded) {
         SpriteCache.loadAll("/r1", new int[]{5003008, 5003003, 5003004, 5003007, 5010001, 5010002, 5010003, 5010004, 5010005, 5010006, 5010007, 5010008, 5010009}, null, true);
         QuestManager.arrowSprite = SpriteCache.getTile(5010007);
         GameScreen.focusBar = SpriteCache.getTile(5010003);
         GameScreen.focusIcon = SpriteCache.getFirstFrame(5004006);
         ButtonBank.initNav(SpriteCache.getTile(5003004));
         SpriteCache.loadAll("/r11", new int[]{701001}, null, true);
         BattleView.setMapView(SpriteCache.getTile(5010008));
         GameScreen.confirmButton = new ButtonWidget(SpriteCache.getTile(5010009), 0, 1, false);
         // The confirm button is bound to the enter action so a key press and a tap work the same
         // way.
         GameScreen.confirmButton.setKey(ActionIds.ENTER);
         this.gameAssetsLoaded = true;
      }
   }

   /**
    * Restores the in-game slot layout (1, 4) and returns to gameplay or to the main menu,
    * depending on where the sub-menu was opened.
    */
   public void closeSubMenu() {
      menuPanel.setSlots((byte)1, (byte)4);
      if (this.openedFromGame) {
         this.setState((byte)8);
      } else {
         this.setState((byte)5);
      }
   }

   private void initHelpMenu() {
      IconWidget titleIcon = new IconWidget(5003003, 1);
      // Help pages come from GameConfig.helpTexts and use numberFont, which loadMenuAssets builds,
      // so the menu assets must be loaded first.
      this.helpMenu = MenuScreen.createPaged(GameConfig.helpTexts, titleIcon, this.getCenterRect(), this.numberFont);
      menuPanel.setSlots((byte)-1, (byte)4);
   }

   public void drawHelpMenu(Graphics g, int x, int y) {
      if (this.openedFromGame) {
         GameScreen.getInstance().drawWorld(g);
      } else {
         this.drawBackground(g);
      }

      menuPanel.draw(g, x, y, 4);
      this.helpMenu.paint(g, x, y);
   }

   void initAboutMenu() {
      IconWidget titleIcon = new IconWidget(5003003, 2);
      this.aboutMenu = MenuScreen.createFromLines(GameConfig.productInfo, titleIcon, this.getCenterRect());
      menuPanel.setSlots((byte)-1, (byte)4);
   }

   /**
    * About is reachable only from the main menu, so it always draws the menu background rather
    * than the game world.
    */
   private void drawAboutMenu(Graphics g, int x, int y) {
      this.drawBackground(g);
      menuPanel.draw(g, x, y, 6);
      this.aboutMenu.paint(g, x, y);
   }

   /**
    * Frees the menu sprites and the web panel before gameplay; any state that draws the menu
    * background later needs loadMenuAssets to run again first.
    */
   public void enterGame() {
      this.releaseMenuAssets();
      this.webPanel = null;
      this.setState((byte)8);
   }

   /**
    * The ring cursor resets on every open, so the menu always starts on its first item.
    */
   public void openGameMenu() {
      this.gameMenuOpen = true;
      this.gameMenuRing.reset();
      this.menuActionPending = false;
      menuPanel.setSlots((byte)1, (byte)4);
   }

   /**
    * Only one action is handled per call because of the else-if chain. Up and down are ignored
    * while a return is being confirmed. The left panel action confirms the return or activates the
    * selected item; the right one cancels the confirmation or closes the menu and resumes play.
    */
   public void handleGameMenuInput() {
      if (inputHandler.isPressed(ActionIds.UP)) {
         if (!this.confirmingReturn) {
            this.gameMenuRing.selectPrevious();
         }
      } else if (inputHandler.isPressed(ActionIds.DOWN)) {
         if (!this.confirmingReturn) {
            this.gameMenuRing.selectNext();
         }
      } else if (Panel.canGoLeft()) {
         ButtonBank.resetAll();
         if (this.confirmingReturn) {
            GameScreen.getInstance().quitToMainMenu();
         } else {
            this.selectGameMenuItem();
         }
      } else if (Panel.canGoRight()) {
         ButtonBank.resetAll();
         if (this.confirmingReturn) {
            this.confirmingReturn = false;
         } else {
            GameScreen.getInstance().resumePlay();
            this.setState((byte)8);
            this.gameMenuOpen = false;
         }
      }
   }

   /**
    * True on a soft-left key press or on a fresh touch (mode 0) inside confirmRect.
    */
   public static boolean isSelectPressed() {
      return inputHandler.isPressed(ActionIds.SOFT_LEFT) || getInstance().isTouchIn(confirmRect, 0);
   }

   /**
    * True on a soft-right key press or on a fresh touch inside backRect.
    */
   public static boolean isBackPressed() {
      return inputHandler.isPressed(ActionIds.SOFT_RIGHT) || getInstance().isTouchIn(backRect, 0);
   }

   public static boolean isLeftPressed() {
      return inputHandler.isPressed(ActionIds.LEFT);
   }

   public static boolean isRightPressed() {
      return inputHandler.isPressed(ActionIds.RIGHT);
   }

   public static boolean isDownPressed() {
      return inputHandler.isPressed(ActionIds.DOWN);
   }

   public static boolean isUpPressed() {
      return inputHandler.isPressed(ActionIds.UP);
   }

   public static boolean isCancelPressed() {
      // The three cancel action ids are passed together as one OR-combined mask, and a tap on
      // backRect also counts.
      return inputHandler.isPressed(ActionIds.CANCEL | ActionIds.CANCEL_ALT | ActionIds.CANCEL_ALT2)
         || getInstance().isTouchIn(backRect, 0);
   }

   public static boolean isConfirmPressed() {
      // The fire ids are combined the same way, and a tap on confirmRect also counts.
      return inputHandler.isPressed(ActionIds.FIRE | ActionIds.FIRE_ALT)
         || getInstance().isTouchIn(confirmRect, 0);
   }

   /**
    * Item 14 only arms the confirmation and sets its text; the actual return happens in
    * handleGameMenuInput on the next confirm.
    */
   public void selectGameMenuItem() {
      int index = this.gameMenuRing.getCursor();
      switch (gameMenuItems[index]) {
         case 2:
            GameScreen.getInstance().resumePlay();
            this.gameMenuOpen = false;
            break;
         case 4:
            this.openSettings(true);
            break;
         case 5:
            this.gameMenuOpen = false;
            break;
         case 6:
            this.openHelp(true);
            break;
         case 14:
            this.confirmingReturn = true;
            TextPanel.getInstance().setText("确定返回主菜单吗？");
            break;
         default:
            break;
      }
   }

   /**
    * The title is drawn 7 px below the panel top and the item grid starts 20 px below it; the
    * confirmation text is painted on top only while a return is pending.
    */
   public void drawGameMenu(Graphics g) {
      int x = (ScreenConfig.screenWidth - 176) / 2;
      int y = (ScreenConfig.screenHeight - 204) / 2;
      menuPanel.draw(g, x, y, 4);
      GraphicsUtil.drawSprite(g, this.gameMenuTitle, ScreenConfig.halfScreenWidth, y + 7, 17);
      this.drawGameMenuItems(g, x, y + 20);
      if (this.confirmingReturn) {
         TextPanel.getInstance().paint(g);
      }
   }

   private void resetLoading() {
      this.loadProgress = 0;
   }

   /**
    * The command set gets a back-reference to this canvas before being attached to the engine, and
    * data tables are loaded only after that.
    */
   private void initCoreResources() {
      if (!this.coreLoaded) {
         scriptEngine = new ScriptEngine();
         scriptEngine.init();
         ScriptCommands commands = new ScriptCommands(scriptEngine);
         commands.canvas = this;
         scriptEngine.setCommands(commands);
         DataManager.loadAll();
         Panel.initArrows();
         this.coreLoaded = true;
      }
   }

   private void initMenuResources() {
      if (!this.menuResourcesLoaded) {
         BattleScene.initKeyBindings();
         this.initTextPanel();
         PathFinder.getInstance().loadMapData();
         this.menuResourcesLoaded = true;
      }
   }

   /**
    * Registers five color tags, matched to the colors by array index, so "y1" takes the first
    * value.
    */
   private void initTextPanel() {
      this.textPanel.init();
      String[] colorTags = new String[]{"y1", "y2", "y3", "y4", "y5"};
      app.ui.TextBlock.registerColors(colorTags, new int[]{53329, 6483188, 16574739, 13668897, 16256296});
      TextPanel.loadText("yy", "hahahahahahah");
   }

   /**
    * Player data is loaded before the inventory is initialised, and the bag after that.
    */
   private void initGameResources() {
      if (!this.gameResourcesLoaded) {
         Panel.initPositions();
         GameScreen.getInstance().initWave();
         this.initMenuItems();
         QuestManager.getInstance().loadQuestData();
         BattleScene.createSkills();
         BattleScene.getInstance().maxCombo = 0;
         this.gameResourcesLoaded = true;
         SaveManager.loadPlayer();
         InventoryMenu.getInstance().init();
         SaveManager.loadBag();
      }
   }

   // loads one resource group per step; the progress value doubles as the bar's percentage
   private void updateLoading() {
      // Each call advances 5, so twenty calls take progress from 0 to 100 and the call after that
      // finishes loading. Only the listed values do work; the others are idle frames that let the
      // bar move. For example, the second call sees 5 and loads music.
      if (this.loadProgress != 100) {
         switch (this.loadProgress) {
            case 5:
               GameScreen.stopAllSound();
               if (GameConfig.musicSupported) {
                  GameScreen.loadMusic("/r4", "menu.mid", 1);
                  GameScreen.setVolume(SaveManager.volume);
               }
               break;
            case 20:
               this.loadSharedAssets();
               break;
            case 30:
               this.initCoreResources();
               break;
            case 40:
               this.initMenuResources();
               break;
            case 50:
               this.loadMenuAssets();
               break;
            case 60:
               this.initGameResources();
               break;
            case 65:
               InventoryMenu.getInstance().loadResources();
               break;
            case 70:
               this.loadGameAssets();
               break;
            case 80:
               GameScreen.loadSounds();
               break;
            case 90:
               Level.loadResources();
               break;
            default:
               break;
         }

         this.loadProgress += 5;
      } else {
         // finishLoading switches state, so this method is not called again until state 4 resets
         // progress.
         this.finishLoading();
      }
   }

   public void drawLoading(Graphics g) {
      GraphicsUtil.clearScreen(g);
      this.drawProgressBar(g, this.loadProgress);
   }

   /**
    * The first load shows the intro slides; later loads go straight to the main menu. Either way
    * the carousel cursor is preselected first.
    */
   private void finishLoading() {
      this.selectInitialMenuItem();
      if (this.showIntroSlides) {
         this.setState((byte)26);
         this.showIntroSlides = false;
      } else {
         this.setState((byte)5);
      }
   }

   private void drawProgressBar(Graphics g, int progress) {
      int barWidth = 120;
      int barHeight = 2;
      // The fill is proportional, so at progress 45 it is 120 * 45 / 100 = 54 px wide.
      int filledWidth = barWidth * progress / 100;
      int filledHeight = 2;
      int backColor = 11305563;
      int fillColor = 14996656;
      int x = (ScreenConfig.screenWidth - barWidth) / 2;
      // The bar sits 52 px above the bottom edge and is centred horizontally.
      int y = ScreenConfig.screenHeight - 52;
      g.setColor(backColor);
      g.fillRect(x, y, barWidth, barHeight);
      g.setColor(fillColor);
      g.fillRect(x, y, filledWidth, filledHeight);
   }

   private void initIntroSlides() {
      // Reuses the menu setup for positions and music, then puts two of the backgrounds back on
      // sequence 0 for the intro.
      this.initMainMenu();
      this.menuBackground.setSequence(0);
      this.menuBackground2.setSequence(0);
   }

   private void updateSlides() {
      this.menuBackground.nextFrame();
      this.menuBackground1.nextFrame();
      // The third layer switches to its sequence 1 once its intro sequence has reached its last
      // frame.
      if (this.menuBackground2.isLastFrame()) {
         this.menuBackground2.setSequence(1);
      }

      this.menuBackground2.nextFrame();
      // The slides end when the middle layer reaches its last frame; entering state 5 switches the
      // layers to their menu sequences.
      if (this.menuBackground.isLastFrame()) {
         this.setState((byte)5);
      }
   }

   private void drawSlides(Graphics g, int x, int y) {
      this.menuBackground1.draw(g, ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight);
      this.menuBackground.draw(g, ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight);
      this.menuBackground2.draw(g, ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight);
   }

   private void initMainMenu() {
      if (GameScreen.isMusicEnabled()) {
         GameScreen.playBgm("menu.mid", -1);
      }

      // The centre slot starts at half width minus 33 (about half of the 67-px item width), and
      // its neighbours are 77 px away. On a 240-wide screen that gives 87 for the centre, 10 for
      // the previous slot and 164 for the next.
      this.currentItemX = ScreenConfig.halfScreenWidth - 33;
      this.menuClipRect = new Rect(this.currentItemX, 0, this.itemWidth, ScreenConfig.screenHeight);
      this.prevItemX = this.currentItemX - this.itemWidth - 10;
      this.nextItemX = this.currentItemX + this.itemWidth + 10;
      this.menuItemY = ScreenConfig.screenHeight - 5;
      // Starts idle, so a scroll left over from the last visit does not continue.
      this.menuScrollState = 1;
      if (this.gameLogo != null) {
         this.gameLogo.setSequence(1);
      }

      this.menuBackground.setSequence(1);
      this.menuBackground2.setSequence(1);
   }

   /**
    * Left starts a slide to the right of 8 px per frame; once the offset reaches the 77-px gap (at
    * 80, after 10 frames) the ring steps back one item and the offset resets. Right mirrors this.
    * Selection is accepted only while idle.
    */
   public void updateMainMenu() {
      switch (this.menuScrollState) {
         case 1:
            if (inputHandler.isPressed(ActionIds.LEFT)) {
               this.menuScrollState = 2;
            } else if (inputHandler.isPressed(ActionIds.RIGHT)) {
               this.menuScrollState = 3;
            } else if (ButtonBank.first.isFinished()) {
               this.selectMainMenuItem();
            }
            break;
         case 2:
            this.scrollOffset += 8;
            if (this.currentItemX + this.scrollOffset >= this.nextItemX) {
               this.scrollOffset = 0;
               this.mainMenuRing.retreat(1);
               this.menuScrollState = 1;
            }
            break;
         case 3:
            this.scrollOffset -= 8;
            if (this.currentItemX + this.scrollOffset <= this.prevItemX) {
               this.scrollOffset = 0;
               this.mainMenuRing.advance(1);
               this.menuScrollState = 1;
            }
            break;
         default:
            break;
      }

      // The logo animates only outside channel 1, where it is never loaded.
      if (GameConfig.channel != 1 && this.gameLogo != null) {
         this.gameLogo.nextFrame();
      }
   }

   /**
    * The carousel is drawn as part of drawBackground, so only the button remains to draw here.
    */
   private void drawMainMenu(Graphics g, int x, int y) {
      this.drawBackground(g);
      ButtonBank.drawButton(g, (byte)1);
   }

   private void drawBackground(Graphics g) {
      // Each layer is advanced as it is drawn, so every screen that uses this background animates
      // it even when its update code does nothing.
      this.menuBackground1.draw(g, ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight);
      this.menuBackground1.nextFrame();
      this.menuBackground.draw(g, ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight);
      this.menuBackground.nextFrame();
      this.menuBackground2.draw(g, ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight);
      this.menuBackground2.nextFrame();
      if (GameConfig.channel != 1) {
         int logoOffset = 0;
         if (ScreenConfig.resolutionIndex == 12) {
            int adjustedOffset = -30;
         }

         this.drawGameLogo(g);
      }

      this.drawMenuCarousel(g, mainMenuItems);
   }

   /**
    * Neighbours wrap around the ring: with 6 items and the cursor on 0, the previous item is 5 and
    * the next is 1. All three slots are drawn through the centre clip, so neighbours appear only
    * while sliding in, and the arrows sit on the clip's left and right edges.
    */
   public void drawMenuCarousel(Graphics g, byte[] items) {
      int count = this.mainMenuRing.getCount();
      int current = this.mainMenuRing.getCursor();
      int next = current == count - 1 ? 0 : current + 1;
      int previous = current == 0 ? count - 1 : current - 1;
      byte currentItem = items[current];
      byte nextItem = items[next];
      byte previousItem = items[previous];
      GraphicsUtil.pushClip(g);
      g.setClip(this.menuClipRect.x, this.menuClipRect.y, this.menuClipRect.width, this.menuClipRect.height);
      // Each slot's draw x is its left edge plus 33 plus the current scroll offset.
      this.menuItemSprite.drawFrame(g, currentItem, 0, this.currentItemX + this.scrollOffset + 33, this.menuItemY);
      this.menuItemSprite.drawFrame(g, nextItem, 0, this.nextItemX + this.scrollOffset + 33, this.menuItemY);
      this.menuItemSprite.drawFrame(g, previousItem, 0, this.prevItemX + this.scrollOffset + 33, this.menuItemY);
      GraphicsUtil.popClip(g);
      int arrowY = this.menuItemY;
      int rightX = this.menuClipRect.x + this.menuClipRect.width;
      int leftX = this.menuClipRect.x;
      this.menuArrows.drawFrame(g, 0, 0, leftX, arrowY);
      this.menuArrows.drawFrame(g, 1, 0, rightX, arrowY);
   }

   public void drawGameMenuItems(Graphics g, int x, int y) {
      this.drawSlotGrid(g, this.gameMenuGrid, gameMenuItems, x, y);
   }

   /**
    * Draws the ring's visible window from start to end inclusive, stepping down by the grid pitch.
    * It falls back to MENU_LABELS text when menuItemSprite has been released, and overlays the
    * selection frame on the cursor row.
    */
   public void drawSlotGrid(Graphics g, SlotGrid grid, byte[] labelPool, int x, int y) {
      RingSelector ring = grid.getSlots();
      int first = ring.getWindowStart();
      int last = ring.getWindowEnd();
      int cursor = ring.getCursor();
      int itemX = grid.getCenterX() + x;
      int itemY = grid.getOriginY() + y;
      int pitch = grid.pitch();

      for (int i = first; i <= last; i++) {
         byte label = labelPool[i];
         if (this.menuItemSprite != null) {
            this.menuItemSprite.drawFrame(g, label, 0, itemX, itemY);
         } else {
            g.setColor(16776960);
            g.drawString(MENU_LABELS[label], itemX, itemY, 33);
         }

         if (i == cursor) {
            this.selectionSprite.drawFrame(g, 0, 0, itemX, itemY);
         }

         itemY += pitch;
      }
   }

   /**
    * Continue without a save shows the notice state; with a save it loads the player and jumps to
    * the saved map and stage. On channel 2 the last item opens the web panel (setState(33) creates
    * it before show is called) instead of the exit prompt.
    */
   public void selectMainMenuItem() {
      int index = this.mainMenuRing.getCursor();
      switch (mainMenuItems[index]) {
         case 1:
            this.requestNewGame();
            break;
         case 3:
            if (!SaveManager.getHasRecord()) {
               this.textPanel.setText("开始游戏后才能继续游戏");
               this.setState((byte)27);
            } else {
               SaveManager.loadPlayer();
               GameScreen.getInstance().changeStageKeep(SaveManager.playerData.mapId, SaveManager.playerData.stageIndex);
            }
            break;
         case 5:
            this.openSettings(false);
            break;
         case 7:
            this.openHelp(false);
            break;
         case 9:
            this.setState((byte)11);
            break;
         case 11:
            if (GameConfig.channel != 2) {
               this.requestExit();
            } else {
               this.setState((byte)33);
               this.webPanel.show();
            }
            break;
         // Item 17 refreshes the web panel without leaving the main menu.
         case 17:
            this.initWebPanel();
            this.webPanel.refresh();
            break;
         default:
            break;
      }
   }

   /**
    * An existing save requires confirmation in state 25, because starting anew wipes the records;
    * without a save it goes straight to stage 1-1.
    */
   private void requestNewGame() {
      if (SaveManager.getHasRecord()) {
         TextPanel.getInstance().setText("新游戏会清空所有记录，是否继续？");
         this.setState((byte)25);
      } else {
         GameScreen.getInstance().changeStageKeep(1, 1);
      }
   }

   public void openSettings(boolean fromGame) {
      this.openedFromGame = fromGame;
      this.setState((byte)9);
   }

   public void openHelp(boolean fromGame) {
      this.openedFromGame = fromGame;
      this.setState((byte)10);
   }

   private void requestExit() {
      this.setState((byte)13);
   }

   /**
    * The bag is saved before sound stops and the midlet exits.
    */
   public void exitGame() {
      SaveManager.saveBag();
      GameScreen.stopAllSound();
      GameMidlet.getInstance().exit();
   }

   public void goToMainMenu() {
      this.setState((byte)5);
   }

   /**
    * Phase 1 builds a full-screen layout from the last ending text entry and sets its style mode
    * to 3; phase 2 starts the credits at the bottom edge. The phase field is set only after this
    * setup.
    */
   private void setEndingPhase(byte phase) {
      switch (phase) {
         case 1:
            this.endingLayout = TextPanel.buildLayout(GameConfig.endingText[GameConfig.endingText.length - 1], this.screenRect, false);
            TextPanel.getStyle(this.endingLayout).setMode((byte)3);
            break;
         case 2:
            this.creditsY = (short)ScreenConfig.screenHeight;
            break;
         default:
            break;
      }

      this.endingPhase = phase;
   }

   private void enterEnding() {
      if (GameConfig.channel != 1) {
      }

      this.setEndingPhase((byte)1);
   }

   private void updateEnding() {
      switch (this.endingPhase) {
         case 1:
            this.updateEndingText();
            break;
         case 2:
            this.updateCredits();
            break;
         default:
            break;
      }
   }

   /**
    * Shifts the layout up 2 px every frame; on the frame no text remains below, it switches to
    * credits and still applies the shift.
    */
   private void updateEndingText() {
      if (!TextPanel.getStyle(this.endingLayout).hasTextBelow()) {
         this.setEndingPhase((byte)2);
      }

      TextPanel.applyShift(this.endingLayout, -2);
   }

   /**
    * The credits move up 2 px per frame by default, 4 px with up held, and back down 2 px with
    * down held. For example, on a 320-high screen they take 80 frames to reach 160, where they are
    * clamped. Once stopped, any key press returns to the main menu.
    */
   private void updateCredits() {
      if (this.creditsY > creditsStopY) {
         int step = -2;
         if (inputHandler.isHeld(ActionIds.UP)) {
            step -= 2;
         } else if (inputHandler.isHeld(ActionIds.DOWN)) {
            step += 4;
         }

         this.creditsY += step;
         if (this.creditsY <= creditsStopY) {
            this.creditsY = creditsStopY;
         }
      } else if (inputHandler.anyPressed()) {
         this.releaseCredits();
         GameScreen.getInstance().quitToMainMenu();
      }
   }

   private void releaseCredits() {
      this.creditsImage = null;
   }

   /**
    * Without a credits image, the line is drawn on black with its bottom edge at creditsY.
    */
   private void drawEnding(Graphics g) {
      switch (this.endingPhase) {
         case 1:
            GraphicsUtil.clearScreen(g);
            TextPanel.drawLayout(g, this.endingLayout, 0, 0);
            break;
         case 2:
            if (this.creditsImage == null) {
               GraphicsUtil.fillScreen(g, 0);
               GraphicsUtil.drawStringOutline(g, "祝您游戏愉快!", ScreenConfig.halfScreenWidth, this.creditsY, 16766720, 0, 33);
            } else {
               GraphicsUtil.fillScreen(g, 16777215);
               this.creditsImage.draw(g, ScreenConfig.halfScreenWidth, this.creditsY);
            }
            break;
         default:
            break;
      }
   }

   private void showExitPrompt() {
      this.textPanel.setText("确定退出游戏吗？");
   }

   /**
    * Unlike the other prompts, exit answers to the soft keys and the corner taps rather than to
    * ButtonBank.
    */
   private void handleExitPrompt() {
      if (isSelectPressed()) {
         this.exitGame();
      } else if (isBackPressed()) {
         this.goToMainMenu();
      }
   }

   private void drawExitPrompt(Graphics g) {
      this.drawBackground(g);
      this.textPanel.paint(g);
      ButtonBank.drawButton(g, (byte)1);
      ButtonBank.drawButton(g, (byte)2);
   }

   public void drawGameLogo(Graphics g) {
      // The logo is null on channel 1 and after releaseMenuAssets, so drawing is skipped.
      if (this.gameLogo == null) {
         return;
      }

      this.gameLogo.draw(g, ScreenConfig.halfScreenWidth, ScreenConfig.screenHeight - 35);
   }

   /**
    * Both areas are 50x50 squares in the bottom corners; on 240x320 the left one is at (0, 270)
    * and the right one at (190, 270).
    */
   private void initTouchRects() {
      Rect leftRect = new Rect(0, ScreenConfig.screenHeight - 50, 50, 50);
      Rect rightRect = new Rect(ScreenConfig.screenWidth - 50, ScreenConfig.screenHeight - 50, 50, 50);
      if (ScreenConfig.softKeysSwapped) {
         confirmRect = rightRect;
         backRect = leftRect;
      } else {
         confirmRect = leftRect;
         backRect = rightRect;
      }

      fullScreenRect = new Rect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
   }

   /**
    * The mode chooses which touch event must be present (0 press, 1 repeat, 2 release, 3 hold, 4
    * drag); any other mode skips that check and tests only whether the touch point is inside the
    * area.
    */
   public boolean isTouchIn(Rect area, int mode) {
      switch (mode) {
         case 0:
            if (!touchHandler.isPressed(ActionIds.TOUCH)) {
               return false;
            }
            break;
         case 1:
            if (!touchHandler.isRepeated(ActionIds.TOUCH)) {
               return false;
            }
            break;
         case 2:
            if (!touchHandler.isReleased(ActionIds.TOUCH)) {
               return false;
            }
            break;
         case 3:
            if (!touchHandler.isHeld(ActionIds.TOUCH)) {
               return false;
            }
            break;
         case 4:
            if (!touchHandler.isDragged(ActionIds.TOUCH)) {
               return false;
            }
            break;
         default:
            break;
      }

      boolean inside = false;
      if (touchHandler.isInside(area)) {
         inside = true;
      }

      return inside;
   }

   /**
    * The ring is created once, over every stage table row, with a visible window of 12.
    */
   private void initLevelSelect() {
      if (this.levelRing == null) {
         this.levelRing = new RingSelector(GameConfig.stageIndexTable.length, 12);
      }
   }

   private void updateLevelSelect() {
      if (inputHandler.isPressed(ActionIds.DOWN)) {
         this.levelRing.selectNext();
      } else if (inputHandler.isPressed(ActionIds.UP)) {
         this.levelRing.selectPrevious();
      } else if (ButtonBank.first.isFinished()) {
         this.startSelectedLevel();
      }
   }

   /**
    * Each row of the stage table holds a chapter and a level, in that order.
    */
   public void startSelectedLevel() {
      int index = this.levelRing.getCursor();
      byte chapter = GameConfig.stageIndexTable[index][0];
      byte level = GameConfig.stageIndexTable[index][1];
      GameScreen.getInstance().changeStageKeep(chapter, level);
   }

   private void drawLevelSelect(Graphics g) {
      GraphicsUtil.clearScreen(g);
      RingSelector ring = this.levelRing;
      int lineHeight = 20;
      // The list is centred on the text panel's offset, using 20-px lines; a row such as {2, 3} is
      // labelled "2_3" and the cursor row gets its own color.
      int top = this.textPanel.computeOffset(0) - ring.getWindowSize() * lineHeight / 2;
      int first = ring.getWindowStart();
      int last = ring.getWindowEnd();
      int cursor = ring.getCursor();
      int centerX = ScreenConfig.halfScreenWidth;

      for (int i = first; i <= last; i++) {
         int y = top + (i - first) * lineHeight;
         int color = i == cursor ? 65280 : 16777215;
         byte chapter = GameConfig.stageIndexTable[i][0];
         byte level = GameConfig.stageIndexTable[i][1];
         String label = "" + chapter + "_" + level;
         g.setColor(color);
         g.drawString(label, centerX, y, 65);
      }

      ButtonBank.drawButton(g, (byte)1);
   }

   /**
    * Entries are read by index in request order. numberFont is built only once, while every other
    * sprite is rebuilt on each call; the logo is loaded only outside channel 1.
    */
   public void loadMenuAssets() {
      PackFile pack = new PackFile("/r1");
      PackEntry[] entries = pack.getEntries(new String[]{
         "menu.png",
         "menu.sprite",
         "nums.png",
         "mainMenuJianTou.png",
         "mainMenuJianTou.sprite",
         "gameMenuSelect.png",
         "gameMenuSelect.sprite",
         "mainMenuBg.png",
         "mainMenuBg.sprite",
         "mainMenuBg1.png",
         "mainMenuBg1.sprite",
         "mainMenuBg2.png",
         "mainMenuBg2.sprite"
      });
      this.menuItemSprite = new AnimatedSprite(entries[0].getImage().getImage(), new SpriteData(entries[1].getData()));
      if (this.numberFont == null) {
         this.numberFont = TileSheet.fromGridSize(entries[2].getImage().getImage(), 1, 13);
      }

      this.menuArrows = new AnimatedSprite(entries[3].getImage().getImage(), new SpriteData(entries[4].getData()));
      this.selectionSprite = new AnimatedSprite(entries[5].getImage().getImage(), new SpriteData(entries[6].getData()));
      this.menuBackground = new AnimatedSprite(entries[7].getImage().getImage(), new SpriteData(entries[8].getData()));
      this.menuBackground1 = new AnimatedSprite(entries[9].getImage().getImage(), new SpriteData(entries[10].getData()));
      this.menuBackground2 = new AnimatedSprite(entries[11].getImage().getImage(), new SpriteData(entries[12].getData()));
      if (GameConfig.channel != 1) {
         PackEntry[] logoEntries = pack.getEntries(new String[]{"gameLogo.png", "gameLogo.sprite"});
         SpriteImage image = logoEntries[0].getImage();
         SpriteData data = new SpriteData(logoEntries[1].getData());
         this.gameLogo = new AnimatedSprite(image.getImage(), data);
      }
   }

   public void releaseMenuAssets() {
      this.gameLogo = null;
      this.menuArrows = null;
      this.menuBackground = null;
      this.menuBackground1 = null;
      this.menuBackground2 = null;
      // menuItemSprite is released only on device type 18; there the in-game menu falls back to
      // the text labels through drawSlotGrid's null check.
      if (ScreenConfig.deviceType == 18) {
         this.menuItemSprite = null;
      }
   }

   /**
    * Allocated once at full screen size; its Graphics object is kept and reused for every frame.
    */
   private void createBackBuffer() {
      if (this.backBuffer == null) {
         this.backBuffer = Image.createImage(ScreenConfig.screenWidth, ScreenConfig.screenHeight);
         this.backBufferGraphics = this.backBuffer.getGraphics();
      }
   }

   /**
    * The whole state is rendered off-screen and then copied at the top-left corner (anchor 20).
    */
   private void drawBuffered(Graphics g) {
      this.drawState(this.backBufferGraphics);
      g.drawImage(this.backBuffer, 0, 0, 20);
   }

   /**
    * Created once, covering the full width and all but the bottom 20 px of the screen.
    */
   private void initWebPanel() {
      if (this.webPanel == null) {
         boolean useThread = false;
         String url = "http://portal.example/gamecms/go/jpgd";
         Rect area = new Rect();
         area.x = 0;
         area.width = ScreenConfig.screenWidth;
         area.y = 0;
         area.height = ScreenConfig.screenHeight - 20;
         this.webPanel = new WebPanel(area, url);
         this.webPanel.init(ScreenConfig.screenWidth, ScreenConfig.screenHeight, useThread, ScreenConfig.softKeysSwapped);
      }
   }

   private void updateWebPanel() {
      this.webPanel.update();
   }

   private void drawWebPanel(Graphics g) {
      this.webPanel.paint(g);
   }

   /**
    * Shows GameConfig.gameVersionTag with a shadow, bottom-centred 2 px above the screen edge.
    */
   public void drawSpecialBanner(Graphics g) {
      GraphicsUtil.drawStringShadow(g, GameConfig.gameVersionTag + "专用", ScreenConfig.halfScreenWidth, ScreenConfig.screenHeight - 2, 16766720, 0, 33);
   }

   /**
    * The select key or a confirm-corner tap leaves the notice and enters loading state 4.
    */
   private void updateTestNotice() {
      if (isSelectPressed()) {
         this.setState((byte)4);
      }
   }

   /**
    * Two lines go above the centre and two below, leaving one line's gap at the centre; each line
    * step is fontHeight + 2.
    */
   private void drawTestNotice(Graphics g) {
      GraphicsUtil.clearScreen(g);
      int centerX = ScreenConfig.halfScreenWidth;
      int centerY = ScreenConfig.halfScreenHeight;
      int lineHeight = GraphicsUtil.fontHeight + 2;
      int anchor = 33;
      g.setColor(16766720);
      g.drawString("此为星云测试版本", centerX, centerY - 2 * lineHeight, anchor);
      g.drawString("只限于" + GameConfig.gameVersionTag + "公司使用", centerX, centerY - lineHeight, anchor);
      g.setColor(16711680);
      g.drawString("如您从其它渠道获得", centerX, centerY + lineHeight, anchor);
      g.drawString("请勿转发，谢谢合作！", centerX, centerY + 2 * lineHeight, anchor);
      ButtonBank.drawButton(g, (byte)1);
   }
}

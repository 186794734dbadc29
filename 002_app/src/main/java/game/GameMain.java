/*
 * Runs the game side of a J2ME program as one shared controller: a byte state chosen through
 * setState makes update and paint run level loading, play, a saved-level message, the continue
 * prompt, the game menu or a column wipe. Level data is read from streams into parallel tables and
 * entity vectors, and loading then runs one step per frame, tying sprites from resource packs to
 * those entities. During play the world is updated either by the player and fighters (phase 1) or
 * by a chain of actions built from an event block (phase 2), which can open a paged text panel.
 * One static tween moves both the saved-level message and the text panel sideways. Progress,
 * health and options live in a small record store that loadSave and writeSave read and write in a
 * fixed field order.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.ui.AnimatedSprite;
import app.ui.GameCanvas;
import app.ui.GridCursor;
import app.ui.Rect;
import app.ui.RenderUtil;
import app.ui.SpriteData;
import app.ui.TextBlock;
import app.ui.TileMap;
import app.ui.TileSheet;
import app.ui.TreeNode;

public final class GameMain {
   /**
    * Created on the first getInstance call and kept afterwards; resetGame empties its lists and
    * tables but never replaces this reference.
    */
   private static GameMain instance;

   /**
    * update and paint both switch on this value: 1 and 20 load, 2 and 21 play, 5 and 70 slide the
    * saved-level message in and out, 6 asks whether to continue, 14 hands over to the game menu,
    * and 16 and 17 run the column wipe.
    */
   private byte state = 0;
   /**
    * Counts frames the saved-level message stays centred in state 5; setState(5) sets it to 10.
    */
   private int lifeTimer;
   /**
    * Copies of the background sprite laid side by side; initScrollTiles builds them and
    * paintScrollTiles shifts them together.
    */
   public AnimatedSprite[] scrollTiles;
   /**
    * Starting x of each scroll tile, one tile width apart from the one before.
    */
   private int[] scrollOffsets;
   private Rect tileRect;
   private int scrollX;
   private Rect screenRect;
   /**
    * 1 lets the player, the script and the fighters update; runActionList sets 2 when a queued
    * action waits, and updateWorld then runs processActions until the chain reports done and puts
    * this back to 1.
    */
   private byte phase;
   /**
    * Goes from 0 to 100 in steps of 5, one step per frame; setState resets it to 0 when entering
    * state 1 or 20.
    */
   public byte loadPercent;
   public AnimatedSprite background;
   /**
    * Entry names inside the /r5 pack for the tileset image and the tile layer data, read by
    * readGameData and opened by initLevel.
    */
   public String tilesetEntry;
   public String tileDataEntry;
   public TileMap tileMap;
   /**
    * enterLevel compares these with the requested map to decide whether assets can be kept; group
    * 0 with index 0 is treated by saveProgress as no map.
    */
   public int mapGroup;
   public int mapIndex;
   /**
    * Id of the door being used to reach another map; while it is above zero updateWorld freezes
    * most of the world, and continueGame looks the door up again to find the destination.
    */
   private short pendingDoor;
   /**
    * Height in pixels of the black bars paintFade draws at the top and bottom of the map view;
    * kept inside a byte.
    */
   private byte transitionPos;
   /**
    * Counts frames painted at 100 percent; the keypress prompt takes over once it reaches 3.
    */
   private static int loadDoneTicks = 0;
   public Image statusIcon;
   /**
    * Shared by all spawn helpers; updateWorld drops finished entries each frame and clearGame
    * empties it.
    */
   public static Vector effects = new Vector();
   /**
    * Stops loadEnemySprites from reading the pack again until clearGame releases assets.
    */
   private static boolean enemySpritesLoaded = false;
   /**
    * Indexed by sprite id minus one, so the ids loaded into it must lie between 1 and 10.
    */
   public static SpriteData[] enemySprites = new SpriteData[10];
   public static Image[] enemyImages = new Image[10];
   public Vector objects = new Vector();
   /**
    * Guards loadBossSprites the same way enemySpritesLoaded guards the enemy set.
    */
   private boolean bossSpritesLoaded = false;
   /**
    * Sprites loaded with the "p" prefix; objects use slot entryTypes[imageIndex] minus one from
    * here.
    */
   Image[] bossImages = new Image[10];
   SpriteData[] bossSprites = new SpriteData[10];
   /**
    * Spawn groups read by readBoxes: groupIds finds a group, and groupMonsters and groupWeights
    * hold groupCounts members with one weight each.
    */
   public int[] groupIds;
   public short[] groupCounts;
   public int[][] groupMonsters;
   public short[][] groupWeights;
   /**
    * Entry tables read by readMonsters, one row per entry; findEntryIndex maps an id to a row.
    */
   public int[] entryIds;
   public short[] entryLevels;
   public short[] entryTypes;
   public short[] entryImageA;
   public short[] entryImageB;
   public int[][] entryValues;
   public String[] entryDescs;
   public String[] entryNames;
   /**
    * Event tables read by the second half of readBlocks; findEvent turns one row into an action
    * node.
    */
   private short[] eventTypes;
   public int[] eventIds;
   public int[][] eventParams;
   /**
    * Set by createAction: true when the built action keeps the chain waiting, false for the types
    * that finish at once.
    */
   public boolean actionPending;
   /**
    * Action blocks read by readBlocks: block i lists blockSizes[i] event ids with one visible flag
    * each.
    */
   public int[] blockIds;
   private int[] blockSizes;
   private int[][] blockTargets;
   private boolean[][] blockFlags;
   public Image[] itemImages = new Image[10];
   public SpriteData[] itemSprites = new SpriteData[10];
   /**
    * Item sprite ids gathered by readItemIds while entity lists are read; loadItemSprites turns
    * them into the itemIds array.
    */
   private Vector itemIdList = new Vector();
   /**
    * Level objects read by readLists; findEntity picks one of these vectors by type code.
    */
   public Vector switches = new Vector();
   public Vector playerEntities = new Vector();
   public Vector entities = new Vector();
   public Vector npcs = new Vector();
   public Vector doors = new Vector();
   public Vector items = new Vector();
   public Vector triggers = new Vector();
   public Vector portals = new Vector();
   public short[] itemIds;
   public Image playerImage;
   public SpriteData playerSprite;
   /**
    * Rebuilt by every readGameData and set to null by clearGame, so a level must be read before
    * any frame uses it.
    */
   public Skill player;
   /**
    * Monster sprites loaded at the 40 percent step; fighters pick a slot through actorSpriteIdx,
    * imageIdx and spriteIdx.
    */
   private Image[] monsterImages = new Image[10];
   private SpriteData[] monsterSprites = new SpriteData[10];
   public short[] monsterSet;
   public Vector fighters = new Vector();
   /**
    * Sprite references read by readSpriteRefs; imageIdx and spriteIdx hold 1-based slot numbers,
    * where 0 means no sprite.
    */
   public int[] spriteIds;
   public short[] imageIdx;
   public short[] spriteIdx;
   public int[] trapIds;
   public short[] trapX;
   public short[] trapCounts;
   public short[][] trapTargets;
   /**
    * Actor tables read by readActors, one row per actor kind, found through actorIds.
    */
   public int[] actorIds;
   public int[] actorSpriteIdx;
   public short[] actorTypes;
   public short[] actorSpeeds;
   public short[] actorDamage;
   public int[] actorHp;
   public short[] actorW;
   public short[] actorH;
   public short[] actorRange;
   /**
    * Map object tables read by readMonstersMap; each object also owns lists of positions and
    * flags.
    */
   public int[] mapObjIds;
   public byte[] objTypes;
   public short[] objX;
   public byte[] objFlags;
   public byte[] objDir;
   public short[] objCounts;
   public short[][] objLists;
   public short[] objStart;
   public short[] rectCounts;
   public short[][] rectX;
   public short[][] rectY;
   public byte[][] rectFlags;
   /**
    * Height kept free at the bottom of the screen; used both for the scroll tiles' y and for
    * computeViewY.
    */
   private static short hudHeight = 16;
   /**
    * Actor the camera follows; setFocus sets it and updateFocusX reads it every frame.
    */
   private Actor focus;
   /**
    * Tween state is static and shared by the saved-level message and the text panel, so starting
    * one tween replaces the other.
    */
   private static int tweenStep;
   public static int tweenCurrent;
   public static int tweenStart;
   private static int tweenEnd;
   private static boolean tweenUp;
   private static boolean tweenDone = true;
   /**
    * Name of the text entry in /r5 for this level, or null; read at the 95 percent loading step
    * into textTable.
    */
   private String pendingMapData;
   public static boolean debugMode = false;
   /**
    * Each line may begin with a backslash tag such as y5 or y1, the same tag names that
    * initTextBlocks registers with colours.
    */
   public static String[] creditLines = new String[]{
      "\\y5游戏名称",
      "\\y1(终极版)",
      "\\y1李小龙传奇Ⅱ",
      "\\y5版本号",
      "\\y11.0.0",
      "",
      "\\y5开发商",
      "\\y1示例游戏科技",
      "有限公司",
      "",
      "\\y5示例发行商代理发行",
      "\\y5客服联系人",
      "\\y1王一",
      "\\y5电话",
      "\\y14000000000",
      "\\y5email",
      "\\y1support@publisher.example"};
   /**
    * Each inner array is one help section: a heading line first, then its body lines.
    */
   public static String[][] helpTexts = new String[][]{
      new String[]{"\\y5【游戏描述】", "\\y1因为拍摄电影的需要，\\y5李小龙\\y1来到了一所巨大的电影基地，故事就此展开，李小龙在拍摄的过程中需要面对众多世界武学冠军的挑战，使自己变得更强的同时完成电影的拍摄。"},
      new String[]{"\\y5【使用规则】", "\\y1使用\\y6数字键盘\\y1或\\y6导航键盘\\y1进行游戏操作，根据对话中出现的\\y6按键提示\\y1进行游戏。"},
      new String[]{"\\y5【声音说明】", "本游戏无声音"},
      new String[]{"\\y5【菜单操作】", "\\y62：\\y1向上移动选项", "\\y68：\\y1向下移动选项", "\\y64：\\y1向左移动选项", "\\y66：\\y1向右移动选项", "\\y65：\\y1确定当前选项", "\\y6左软键：\\y1确定", "\\y6右软键：\\y1返回"},
      new String[]{"\\y5【基本操作】", "\\y64：\\y1左移动", "\\y66：\\y1右移动", "\\y65：\\y1攻击", "\\y68：\\y1防御"},
      new String[]{"\\y5【其它操作】", "\\y60：\\y1必杀技", "\\y6左软键\\y1：背包", "\\y6右软键\\y1：菜单"}
   };
   public static final byte[][] byteTable = new byte[][]{
      new byte[]{1, 1},
      new byte[]{1, 2},
      new byte[]{1, 3},
      new byte[]{1, 4},
      new byte[]{1, 5},
      new byte[]{1, 6},
      new byte[]{4, 1},
      new byte[]{4, 2},
      new byte[]{4, 3}
   };
   public static final String[][] mapNames = new String[][]{new String[]{"圣殿祸起", "殿外通道", "神界广场"}};
   public static final String[] optionLabels = new String[]{"音量设置", "震动开关"};
   /**
    * messageBlock scrolls a block inside an area, textBlock is the block that gets drawn,
    * textFactory builds new blocks with the game font, and dialogBlock holds the block built last.
    */
   public static TextBlock messageBlock;
   public static TextBlock textBlock;
   public static TextBlock textFactory;
   public static TextBlock dialogBlock;
   /**
    * Blink counter for the keypress prompt: it cycles 0 to 9 and the prompt is hidden only at 0,
    * so it shows on nine of every ten paints.
    */
   private byte textFrame;
   /**
    * Root of the action chain built by runActionList and stepped by processActions; null means no
    * chain.
    */
   private TreeNode actionTree;
   /**
    * Logo sequence state: logoIndex is the logo on screen, logoWaiting is true while its delay
    * runs, and logoDone ends the sequence.
    */
   private byte logoCount;
   private short[] logoDelays;
   private int[] logoFills;
   private long logoStart;
   private short logoDelay;
   private boolean logoWaiting;
   private Image logoImage;
   private byte logoIndex;
   private boolean logoDone;
   /**
    * The array length sets the bar thickness in drawHBar, so both HUD bars are four pixels tall.
    */
   public static final int[] staminaColors = new int[]{15303938, 16445382, 16445382, 16765201};
   public static final int[] healthColors = new int[]{12849952, 15679564, 15405602, 8652560};
   /**
    * Column wipe: every slideWidth pixels a black strip slideX wide is drawn, shrinking or growing
    * by slideStep per frame.
    */
   private byte slideDir;
   private short slideWidth = 16;
   private short slideStep = 1;
   private short slideX;
   private short[] slideColumns;
   private boolean sliding;
   /**
    * Its length, seven, sets both the edge flash's thickness and how many frames it lasts.
    */
   private static final int[] flashColors = new int[]{3604480, 4851977, 258217751, 8660518, 10958903, 13322826, 15423833};
   private int flashFrame;
   private boolean flashing;
   /**
    * Maps an Integer text id to its lines; filled at the 95 percent loading step and read by
    * openText.
    */
   private Hashtable textTable = new Hashtable();
   /**
    * textPages[i] holds the pages built from line i; pageIndex walks the lines and lineIndex the
    * pages inside one.
    */
   private TextBlock[][] textPages;
   private int pageIndex;
   private int lineIndex;
   /**
    * Text panel state: 0 closed, 1 sliding in, 2 showing pages, 4 sliding out.
    */
   private byte textState;
   private Rect textRect;
   private int[] textMargins;
   public static TileSheet tileSheet;
   /**
    * Values kept in the save record; loadSave fills them and writeSave writes them back in the
    * same order.
    */
   public static int saveHp;
   public static int saveStamina;
   /**
    * Set to the door's target id by continueGame and to -1 by restartAt before the level loads.
    */
   public static int pendingEventId = -1;
   public static int savedGroup = 1;
   public static int savedIndex = 1;
   public static byte saveLives;
   public static boolean vibrationOn;
   public static boolean savedFlag;
   /**
    * Script tracks read by readTracks; findById searches them.
    */
   private ScriptTrack[] tracks;
   /**
    * Read by readBossFlag; when true, script holds the loaded ActionScript and the boss sprite set
    * is loaded.
    */
   public boolean hasBoss;
   public ActionScript script;
   /**
    * Boss sprites loaded with the "boss" prefix from /r8, chosen by the script stage's spriteIndex
    * minus one.
    */
   private Image[] bossSpriteImages = new Image[10];
   private SpriteData[] bossSpriteData = new SpriteData[10];
   private short[] bossSpriteIds;

   public static GameMain getInstance() {
      if (instance == null) {
         instance = new GameMain();
      }

      return instance;
   }

   /**
    * Slide columns depend on GameCanvas.screenWidth, so the screen size must be known before the
    * first getInstance call.
    */
   private GameMain() {
      this.initSlideColumns();
   }

   public byte getState() {
      return this.state;
   }

   /**
    * Entering some states starts their effect here: loading restarts at 0 percent, state 5 starts
    * the message tween from 100 pixels past the right edge to the centre, and states 16 and 17
    * start the wipe in opposite directions.
    */
   public void setState(byte newState) {
      switch(newState) {
      case 1:
      case 20:
         this.loadPercent = 0;
         break;
      case 5:
         startTween(GameCanvas.screenWidth + 100, 0, GameCanvas.centerX, 0);
         this.lifeTimer = 10;
         break;
      case 16:
         this.startSlide((byte)1);
         break;
      case 17:
         this.startSlide((byte)2);
      }

      this.state = newState;
   }

   /**
    * While the pause menu is open it gets every frame; otherwise the current state advances one
    * step.
    */
   public void update() {
      if (GameScreen.getInstance().menuOpen) {
         GameScreen.getInstance().handlePauseMenuInput();
      } else {
         switch(this.state) {
         case 1:
            this.updateLoading(false);
            break;
         case 2:
            this.updateFrame();
            break;
         case 5:
            // advanceTween keeps returning true once the message is centred, so lifeTimer drops
            // once per frame: from 10 it goes below zero on the eleventh frame, which starts the
            // slide out to x -100.
            if (advanceTween()) {
               --this.lifeTimer;
               if (this.lifeTimer < 0) {
                  startTween(GameCanvas.centerX, 0, -100, 0);
                  this.setState((byte)70);
               }
            }
            break;
         case 6:
            this.handleGameOverKeys();
            break;
         case 14:
            GameMenu.getInstance().tick();
            break;
         case 16:
            // The opening wipe ends in normal play.
            if (!this.updateSlide()) {
               this.setState((byte)2);
            }
            break;
         case 17:
            // The closing wipe ends by loading the map behind the pending door.
            if (!this.updateSlide()) {
               this.continueGame();
            }
            break;
         case 20:
            this.updateLoading(true);
            break;
         case 21:
            this.updateFrame();
            break;
         case 70:
            // When the message has left the screen, the closing wipe starts.
            if (advanceTween()) {
               this.setState((byte)17);
            }
         }

      }
   }

   /**
    * Nothing of the game is drawn while a menu is open on a canvas that is not pausable; the pause
    * menu is then drawn over whatever was painted.
    */
   public void paint(Graphics g) {
      boolean visible = true;
      if (GameScreen.getInstance().menuOpen && !GameCanvas.pausable) {
         visible = false;
      }

      if (visible) {
         switch(this.state) {
         case 1:
            this.paintLoading(g);
            break;
         case 2:
            this.paintWorld(g);
            break;
         case 5:
         case 70:
            this.drawRecordedMsg(g, tweenCurrent);
            break;
         case 6:
            RenderUtil.beginScene(g);
            g.setColor(14818846);
            // Anchor 33 is bottom plus horizontal centre in MIDP Graphics, so the text sits just
            // above the point.
            g.drawString("是否继续游戏？", GameCanvas.centerX, GameCanvas.centerY + 10, 33);
            GameScreen.getInstance().drawSoftKeys(g, (byte)1, (byte)1);
            GameScreen.getInstance().drawSoftKeys(g, (byte)2, (byte)2);
            break;
         case 14:
            GameMenu.getInstance().draw(g);
            break;
         case 16:
         case 17:
            this.paintWorld(g);
            this.paintSlide(g);
            break;
         case 20:
            this.paintLoading(g);
            break;
         case 21:
            this.paintGame(g);
         }
      }

      if (GameScreen.getInstance().menuOpen && GameScreen.getInstance().getState() == 8) {
         GameScreen.getInstance().drawPauseMenu(g);
      }

   }

   /**
    * State 21 draws actors and the HUD without the tile map, scroll tiles, fade, text panel or
    * clip.
    */
   private void paintGame(Graphics g) {
      RenderUtil.beginScene(g);
      Actor.drawAll(g, this.fighters);
      Actor.drawAll(g, this.objects);
      if (this.script != null) {
         this.script.paint(g);
      }

      this.player.paint(g);
      Actor.drawAll(g, effects);
      this.paintHud(g);
   }

   /**
    * Re-entering the current map keeps the loaded assets and goes to state 20, where the asset
    * steps are skipped; any other map releases everything first and loads from scratch in state 1.
    */
   public void enterLevel(int group, int index) {
      if (this.mapGroup == group && this.mapIndex == index) {
         this.resetPending();
         this.setState((byte)20);
      } else {
         this.resetGame(true);
         // The byte casts wrap values above 127, so 200 would be stored as -56.
         this.mapGroup = (byte)group;
         this.mapIndex = (byte)index;
         this.setState((byte)1);
      }

   }

   /**
    * A frame of play: world first, then soft keys only when nothing blocks input, then the switch
    * to the continue prompt once the player is dead.
    */
   private void updateFrame() {
      this.updateWorld();
      if (this.canAdvance()) {
         this.handleInput();
      }

      if (this.player.dead) {
         this.setState((byte)6);
      }

   }

   private void handleInput() {
      // Soft keys are ignored while the player's current action cannot be interrupted.
      if (this.player.canInterrupt()) {
         if (GameCanvas.isPressed(GameCanvas.softLeftBits)) {
            // Which soft key opens the menu and which returns to the map swaps on resizable or
            // soft-key-swapped screens.
            if (!GameCanvas.resizable && !GameCanvas.softKeysSwapped) {
               GameScreen.getInstance().pauseGame();
            } else {
               GameMenu.getInstance().open();
            }
         } else if (GameCanvas.isPressed(GameCanvas.softRightBits)) {
            if (!GameCanvas.resizable && !GameCanvas.softKeysSwapped) {
               GameMenu.getInstance().open();
            } else {
               GameScreen.getInstance().pauseGame();
            }
         }
      }

   }

   /**
    * Phase 1 runs gameplay, paused while the text panel is open; phase 2 runs the action chain
    * instead, and the return to phase 1 happens on the frame processActions reports the chain
    * finished.
    */
   private void updateWorld() {
      if (this.phase == 1) {
         if (!this.isTextOpen()) {
            this.player.update();
            if (this.script != null) {
               this.script.update();
            }

            Actor.removeDead(this.fighters);
         }
      } else if (this.processActions()) {
         this.phase = 1;
      }

      // NPCs and portals keep ticking even while a door switch is pending; triggers, doors and
      // items are only pruned.
      Actor.tickAll(this.npcs);
      Actor.removeDead(this.triggers);
      Actor.removeDead(this.doors);
      Actor.removeDead(this.items);
      Actor.tickAll(this.portals);
      // a pending level switch freezes the rest of the world
      if (this.pendingDoor <= 0) {
         this.updateText();
         Actor.tickAll(this.objects);
         Actor.removeDead(effects);
         this.updateFocusX();
         // viewY is set from the focus and then clamped to the map, after viewX has been updated.
         int viewY = this.computeViewY();
         this.tileMap.viewY = viewY;
         this.tileMap.clampView();
         Actor.finishFrame();
      }
   }

   /**
    * Map layers and actors are drawn back to front inside the map's screen rectangle; the HUD,
    * fade bars, text panel, soft icons and flash are drawn after the clip is restored, so they
    * cover the whole screen.
    */
   public void paintWorld(Graphics g) {
      RenderUtil.saveClip(g);
      RenderUtil.beginScene(g);
      RenderUtil.setClip(g, this.tileMap.getScreenRect());
      this.paintScrollTiles(g);
      this.tileMap.drawLayer(g);
      Actor.drawAll(g, this.npcs);
      Actor.drawAll(g, this.doors);
      Actor.drawAll(g, this.items);
      Actor.drawAll(g, this.portals);
      Actor.drawAll(g, this.fighters);
      Actor.drawAll(g, this.objects);
      if (this.script != null) {
         this.script.paint(g);
      }

      this.player.paint(g);
      Actor.drawAll(g, effects);
      RenderUtil.restoreClip(g);
      this.paintHud(g);
      this.paintFade(g);
      this.paintText(g);
      if (this.canAdvance()) {
         GameScreen.getInstance().drawSoftIcons(g);
      }

      this.paintFlash(g);
   }

   /**
    * Two extra tiles keep the screen covered when the row shifts by up to one tile width: a 176
    * pixel screen with 64 pixel tiles gets 176/64 + 2 = 4 tiles at x 0, 64, 128 and 192.
    */
   private void initScrollTiles(AnimatedSprite template) {
      this.tileRect = template.getCurrentRect();
      int count = GameCanvas.screenWidth / this.tileRect.width + 2;
      this.scrollTiles = new AnimatedSprite[count];
      this.scrollOffsets = new int[count];
      int offset = 0;

      for(int i = 0; i < this.scrollTiles.length; ++i) {
         this.scrollTiles[i] = new AnimatedSprite(template.image, template.data);
         this.scrollOffsets[i] = offset;
         offset += this.tileRect.width;
      }

      this.scrollX = 0;
      this.screenRect = new Rect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   private void paintScrollTiles(Graphics g) {
      RenderUtil.saveClip(g);
      RenderUtil.setClip(g, this.screenRect);
      // the background scrolls at a quarter of the map's speed
      this.scrollX = this.tileMap.viewX / 4 % this.tileRect.width;

      for(int i = 0; i < this.scrollTiles.length; ++i) {
         // The row sits 16 pixels above the HUD band at the bottom of the screen.
         this.scrollTiles[i].draw(g, this.scrollOffsets[i] - this.scrollX, GameCanvas.screenHeight - hudHeight - 16);
      }

      RenderUtil.restoreClip(g);
   }

   /**
    * Input is taken only in state 2 with no menu, no text panel and no waiting action chain.
    */
   private boolean canAdvance() {
      if (GameScreen.getInstance().menuOpen) {
         return false;
      } else if (this.isTextOpen()) {
         return false;
      } else {
         return this.state == 2 && this.phase != 2;
      }
   }

   /**
    * Fire or 5 reloads the save and the current map; the right or middle soft key saves and leaves
    * to the main menu.
    */
   private void handleGameOverKeys() {
      if (GameCanvas.isPressed(GameCanvas.fireOrKey5Bits)) {
         this.retryLevel();
      } else if (GameCanvas.isPressed(GameCanvas.softRightOrMidBits)) {
         this.quitToMainMenu();
      }

   }

   // loads the level in steps of five percent; keepAssets skips the asset steps
   private void updateLoading(boolean keepAssets) {
      // Steps 10 and 20 read the map file and build the tile map; 25 to 60 load images and sprite
      // sets, and with keepAssets they fall into the second switch where no case matches, so they
      // do nothing; 65 to 95 tie the loaded sprites to the player and entities and read the
      // level's texts.
      if (this.loadPercent != 100) {
         if (this.loadPercent <= 20) {
            switch(this.loadPercent) {
            case 10:
               // For group 1 and index 2 this gives "m1_2.gdf".
               String mapFile = buildMapName(this.mapGroup, this.mapIndex);
               if (mapFile != null) {
                  GameScreen.getInstance().loadResource("/r5", mapFile, (byte)23);
               }
               break;
            case 20:
               this.initLevel();
            }
         } else if (this.loadPercent > 60 || keepAssets) {
            switch(this.loadPercent) {
            case 65:
               this.player.setSprites(this.playerImage, this.playerSprite);
               break;
            case 70:
               this.updateBoss();
               break;
            case 75:
               this.rebindFighters();
               break;
            case 80:
               this.updateList(this.npcs);
               this.updateList(this.doors);
               this.updateList(this.items);
               this.updateList(this.triggers);
               this.updateList(this.portals);
               break;
            case 90:
               int count = this.objects.size();

               for(int i = 0; i < count; ++i) {
                  InputState object = (InputState)this.objects.elementAt(i);
                  // Objects whose entry type is 0 get no boss sprite but are refreshed all the
                  // same.
                  int slot = this.entryTypes[object.imageIndex] - 1;
                  if (slot >= 0) {
                     object.setSprites(this.bossImages[slot], this.bossSprites[slot]);
                  }

                  object.refresh();
               }
               break;
            case 95:
               if (this.pendingMapData != null) {
                  try {
                     // The text entry holds a short count, then per entry a short id, a short line
                     // count and that many UTF strings.
                     byte[] data = RenderUtil.openPack("/r5", false).readFile(this.pendingMapData);
                     DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                     short entryCount = stream.readShort();

                     for(int i = 0; i < entryCount; ++i) {
                        short textId = stream.readShort();
                        short lineCount = stream.readShort();
                        String[] lines = new String[lineCount];

                        for(int j = 0; j < lineCount; ++j) {
                           lines[j] = stream.readUTF();
                        }

                        Integer key = new Integer(textId);
                        this.textTable.put(key, lines);
                     }

                     stream.close();
                     stream = null;
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               // Save values are reloaded at the last step, after readGameData has replaced the
               // player.
               loadSave();
            }
         } else {
            switch(this.loadPercent) {
            case 30:
               this.loadPlayerImages();
               break;
            case 35:
               this.loadBackground();
               break;
            case 40:
               // The monster set is fixed to id 8, so it fills slot 7 of arrays sized 10.
               this.monsterSet = new short[]{8};
               loadSpriteSet("/r7", "emy", this.monsterSet, this.monsterImages, this.monsterSprites);
               break;
            case 45:
               this.loadItemSprites();
               break;
            case 50:
               this.loadBossSpriteSet();
               this.loadBossSprites();
               break;
            case 60:
               loadEnemySprites();
            }
         }

         // One step per frame, and loadPercent only takes multiples of 5, so each case runs
         // exactly once and 100 is reached after 20 frames.
         this.loadPercent += 5;
      } else if (!keepAssets) {
         // A fresh load waits for a keypress, which paintLoading prompts for; a reload starts play
         // at once.
         if (GameCanvas.anyKeyPressed()) {
            loadDoneTicks = 0;
            this.startGame();
         }
      } else {
         loadDoneTicks = 0;
         this.startGame();
      }

   }

   /**
    * Loaded once; clearGame never releases background, so the scroll tiles are built only on the
    * first load.
    */
   private void loadBackground() {
      if (this.background == null) {
         byte[][] entries = RenderUtil.openPack("/r2", false).readEntries(new String[]{"bg.png", "bg.sprite"});
         this.background = new AnimatedSprite(RenderUtil.createImage(entries[0]), new SpriteData(entries[1]));
         this.initScrollTiles(this.background);
      }

   }

   /**
    * The progress screen shows text, percentage and bar until three frames have been painted at
    * 100 percent, then only the blinking prompt.
    */
   private void paintLoading(Graphics g) {
      RenderUtil.fillBackground(g, 1509898);
      if (this.loadPercent >= 100 && loadDoneTicks == 3) {
         ++this.textFrame;
         if (this.textFrame >= 10) {
            this.textFrame = 0;
         }

         if (this.textFrame > 0) {
            g.setColor(16777215);
            // Anchor 17 is top plus horizontal centre, placing the prompt just below the screen
            // centre.
            g.drawString("按任意键继续", GameCanvas.centerX, GameCanvas.centerY + RenderUtil.fontHeight, 17);
         }
      } else {
         g.setColor(16777215);
         g.drawString("载入中", GameCanvas.centerX, GameCanvas.centerY + RenderUtil.fontHeight - 3, 33);
         g.drawString(this.loadPercent + "%", GameCanvas.centerX, GameCanvas.centerY + RenderUtil.fontHeight, 17);
         drawProgress(g, this.loadPercent);
         if (this.loadPercent == 100) {
            ++loadDoneTicks;
         }
      }

   }

   /**
    * The stream holds two UTF entry names, three optional strings each behind a short flag above
    * zero, then player state, boss sprite ids, the boss flag with its script, and counted lists of
    * fighters and objects; the order must match the writer exactly.
    */
   public void readGameData(DataInputStream in) throws Exception {
      this.tilesetEntry = in.readUTF();
      this.tileDataEntry = in.readUTF();
      // A short above zero means a UTF string follows; zero or less means none and leaves null.
      this.pendingMapData = in.readShort() > 0 ? in.readUTF() : null;
      this.textState = 0;
      String firstResource = in.readShort() > 0 ? in.readUTF() : null;
      if (firstResource != null) {
         GameScreen.getInstance().loadResource("/r5", firstResource, (byte)24);
      }

      String secondResource = in.readShort() > 0 ? in.readUTF() : null;
      if (secondResource != null) {
         GameScreen.getInstance().loadResource("/r5", secondResource, (byte)25);
      }

      this.player = new Skill();
      this.player.readState(in);
      this.readBossIds(in);
      this.readBossFlag(in);
      short fighterCount = in.readShort();

      for(int i = 0; i < fighterCount; ++i) {
         Fighter fighter = new Fighter();
         fighter.readFrom(in);
         // Fighter indexes are resolved against actorIds, so readActors must have run first; an
         // unknown kind gives -1.
         fighter.index = indexOf(fighter.kind, this.actorIds);
         this.fighters.addElement(fighter);
      }

      short objectCount = in.readShort();

      for(int i = 0; i < objectCount; ++i) {
         InputState object = InputState.create();
         object.readFrom(in);
         this.objects.addElement(object);
      }

   }

   /**
    * Zeroing the map makes the next enterLevel always take the full-load path; System.gc only asks
    * the VM to collect.
    */
   public void resetGame(boolean releaseAssets) {
      this.clearGame(releaseAssets);
      this.mapGroup = 0;
      this.mapIndex = 0;
      System.gc();
   }

   /**
    * Clears level state but keeps every loaded image and sprite set.
    */
   private void resetPending() {
      this.clearGame(false);
   }

   /**
    * Builds a 16 by 16 cell map covering the whole screen and shares it with Actor through a
    * static field; only the first parsed layer is drawn.
    */
   private void initLevel() {
      this.tileMap = new TileMap(16, 16);
      this.tileMap.setScreenRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      Actor.tileMap = this.tileMap;
      byte[][] entries = RenderUtil.openPack("/r5", false).readEntries(new String[]{this.tilesetEntry, this.tileDataEntry});
      TileSheet sheet = TileSheet.fromCellSize(RenderUtil.createImage(entries[0]), 16, 16);
      short[][][] layers = TileMap.parseTileData(entries[1]);
      this.tileMap.setLayer(sheet, layers[0]);
   }

   /**
    * Clears stale keys, bars and the action chain, puts the camera on the player and remembers
    * this map as the saved one; one frame of play runs before the opening wipe so the camera and
    * lists are settled when it is first painted.
    */
   private void startGame() {
      GameCanvas.resetKeys();
      this.clearTransition();
      this.actionTree = null;
      this.pendingDoor = 0;
      this.phase = 1;
      this.player.reset();
      this.setFocus(this.player);
      savedIndex = this.mapIndex;
      savedGroup = this.mapGroup;
      this.updateFrame();
      this.setState((byte)16);
   }

   public boolean isInGame() {
      return this.state == 2;
   }

   /**
    * Does nothing while vibration is switched off in the options.
    */
   public static void vibrate(int value) {
      if (vibrationOn) {
         MainMidlet.getInstance().vibrate(value);
      }

   }

   /**
    * A door leading to this same map moves the player to its target at once; any other map is
    * remembered in pendingDoor, saved as the new position and announced by the saved-level message
    * before loading.
    */
   public boolean enterDoor(short doorId) {
      Entity door = this.findEntity(14, doorId);
      byte group = door.targetGroup;
      byte index = door.targetIndex;
      if (this.mapGroup == group && this.mapIndex == index) {
         short target = door.targetId;
         this.player.spawn(target);
      } else {
         this.pendingDoor = doorId;
         this.loadStage(group, index);
      }

      return true;
   }

   /**
    * Saving with the destination map means a later continue starts there.
    */
   private void loadStage(int group, int index) {
      this.saveProgress(group, index);
      this.setState((byte)5);
   }

   public void saveCurrentMap() {
      this.saveProgress(this.mapGroup, this.mapIndex);
   }

   /**
    * Leaves the pause menu and resumes play in state 2.
    */
   public void returnToMap() {
      GameScreen.getInstance().fromPauseMenu = false;
      GameScreen.getInstance().setState((byte)8);
      this.setState((byte)2);
   }

   /**
    * Progress is saved before resetGame, which would otherwise drop the player whose values are
    * stored.
    */
   public void quitToMainMenu() {
      this.saveCurrentMap();
      GameScreen.getInstance().fromPauseMenu = false;
      this.resetGame(true);
      GameScreen.getInstance().confirmMainMenu = false;
      GameScreen.getInstance().pendingRestart = false;
      GameScreen.getInstance().menuOpen = false;
      GameScreen.getInstance().setState((byte)4);
      GameScreen.getInstance().unloadAssets();
   }

   /**
    * Save values are reloaded and any pending door event cleared before the level loads.
    */
   public void restartAt(int group, int index) {
      GameScreen.getInstance().enterGame();
      loadSave();
      pendingEventId = -1;
      this.enterLevel(group, index);
   }

   /**
    * Runs after the closing wipe; the door list is still intact because updateWorld froze the
    * world while pendingDoor was set.
    */
   public void continueGame() {
      Entity door = this.findEntity(14, this.pendingDoor);
      byte group = door.targetGroup;
      byte index = door.targetIndex;
      short target = door.targetId;
      loadSave();
      pendingEventId = target;
      this.enterLevel(group, index);
   }

   /**
    * Like retryLevel, but first sets GameScreen to state 8.
    */
   public void retryStage() {
      GameScreen.getInstance().setState((byte)8);
      loadSave();
      this.enterLevel(this.mapGroup, this.mapIndex);
   }

   /**
    * Save values are reloaded first, so the player restarts with what was last saved.
    */
   public void retryLevel() {
      loadSave();
      this.enterLevel(this.mapGroup, this.mapIndex);
   }

   /**
    * Group 0 with index 0 is taken as no map and nothing is saved; otherwise the player's values
    * are stored and the record written with the new map and savedFlag set.
    */
   public void saveProgress(int group, int index) {
      if (group != 0 || index != 0) {
         this.player.storeValues();
         writeSave();
         savedIndex = index;
         savedGroup = group;
         savedFlag = true;
         writeSave();
      }
   }

   /**
    * Effects that fire once, when an action is first dispatched: type 4 opens a text, 7 handles
    * the ending and 10 turns on a switch.
    */
   public void applyAction(TreeNode action) {
      switch(action.type) {
      case 4:
         this.openText(action.values[0]);
         break;
      case 7:
         this.handleEndingAction(action);
         break;
      case 10:
         this.turnOnSwitch(action.values[0]);
      }

   }

   /**
    * Per-frame progress of an action: types 1 and 2 move the black bars, 4 waits for the text
    * panel to close, and every other type counts as done at once.
    */
   public boolean runAction(TreeNode action) {
      boolean done;
      switch(action.type) {
      case 1:
         done = this.advanceTransition(action);
         break;
      case 2:
         done = this.retreatTransition(action);
         break;
      case 3:
      default:
         done = true;
         break;
      case 4:
         done = this.isPendingDone(action);
      }

      return done;
   }

   /**
    * Type 1 grows the bars by step until limit; createAction uses 16 and 4, which takes four
    * frames: 4, 8, 12, 16.
    */
   public TreeNode makeCloseBarsAction(int limit, int step) {
      TreeNode action = new TreeNode();
      action.type = 1;
      action.values = new int[2];
      action.values[0] = limit;
      action.values[1] = step;
      return action;
   }

   /**
    * The sum is cast to byte, so limits above 127 would wrap.
    */
   private boolean advanceTransition(TreeNode action) {
      int limit = action.values[0];
      int step = action.values[1];
      this.transitionPos = (byte)(this.transitionPos + step);
      if (this.transitionPos >= limit) {
         this.transitionPos = (byte)limit;
         return true;
      } else {
         return false;
      }
   }

   public TreeNode makeOpenBarsAction(int limit, int step) {
      TreeNode action = new TreeNode();
      action.type = 2;
      action.values = new int[2];
      action.values[0] = limit;
      action.values[1] = step;
      return action;
   }

   /**
    * Type 2 shrinks the bars; with limit 0 and step 4, bars at 16 open in four frames.
    */
   private boolean retreatTransition(TreeNode action) {
      int limit = action.values[0];
      int step = action.values[1];
      this.transitionPos = (byte)(this.transitionPos - step);
      if (this.transitionPos <= limit) {
         this.transitionPos = (byte)limit;
         return true;
      } else {
         return false;
      }
   }

   private void clearTransition() {
      this.transitionPos = 0;
   }

   /**
    * Draws a top bar from the screen top down to the map's top plus transitionPos, and a bottom
    * bar from transitionPos above the map's bottom to the screen bottom; with screenY 0, a 208
    * pixel view and screen, and transitionPos 16, they cover rows 0 to 16 and 192 to 208.
    */
   private void paintFade(Graphics g) {
      if (this.transitionPos > 0) {
         int top = this.tileMap.screenY;
         int bottom = top + this.tileMap.viewHeight;
         g.setColor(0);
         g.fillRect(0, 0, GameCanvas.screenWidth, this.transitionPos + top);
         g.fillRect(0, bottom - this.transitionPos, GameCanvas.screenWidth, this.transitionPos + GameCanvas.screenHeight - bottom);
      }

   }

   /**
    * Type 7 carries one value, which handleEndingAction reads back as a short.
    */
   public TreeNode makeEndingAction(short value) {
      TreeNode action = new TreeNode();
      action.type = 7;
      action.values = new int[1];
      action.values[0] = value;
      return action;
   }

   /**
    * Only value 1 has an effect, switching GameScreen to state 20.
    */
   private void handleEndingAction(TreeNode action) {
      if ((short)action.values[0] == 1) {
         GameScreen.getInstance().setState((byte)20);
      }

   }

   /**
    * Draws the health and stamina bars and the status icon, with larger margins on screens taller
    * than 200 pixels.
    */
   public void paintHud(Graphics g) {
      int x = 10;
      int y = 5;
      if (GameCanvas.screenHeight > 200) {
         x = 20;
         y = 15;
      }

      drawHBar(g, x, y, 60, this.player.hp, this.player.hpMax, healthColors, 8421504, 16777215, false);
      drawHBar(g, x, y + 8, 60, this.player.stamina, this.player.maxStamina, staminaColors, 8421504, 16777215, false);
      // Anchor 24 is top plus right, so the icon's right edge sits 3 pixels from the screen edge.
      g.drawImage(this.statusIcon, GameCanvas.screenWidth - 3, y, 24);
      int cooldown = this.player.cooldownTimer;
      if (cooldown > 0) {
         g.setColor(0);
         // The cover is in proportion to the remaining cooldown and grows from the icon's bottom:
         // a 20 pixel icon with cooldown 15 of recoverTime 30 gets its lower 10 pixels covered.
         int coverHeight = this.statusIcon.getHeight() * cooldown / this.player.recoverTime;
         g.fillRect(GameCanvas.screenWidth - 3 - this.statusIcon.getWidth(), y + this.statusIcon.getHeight() - coverHeight, this.statusIcon.getWidth(), coverHeight);
      }

   }

   /**
    * Effects go into the shared effects vector and live until removeDead drops them.
    */
   public static InputState spawnAt(byte type, byte variant, int x, int y) {
      InputState effect = InputState.createAt(type, variant, x, y);
      effects.addElement(effect);
      return effect;
   }

   public void addEffect(int first, int second, int third, int fourth) {
      InputState effect = InputState.createRaw(first, second, third, fourth);
      effects.addElement(effect);
   }

   public void spawnText(String text, int x, int y, int color) {
      InputState effect = InputState.createText(text, x, y, color);
      effects.addElement(effect);
   }

   /**
    * Loads sprites e1 to e3 from /r10 into slots 0 to 2, once until assets are released.
    */
   public static void loadEnemySprites() {
      if (!enemySpritesLoaded) {
         short[] ids = new short[]{1, 2, 3};
         loadSpriteSet("/r10", "e", ids, enemyImages, enemySprites);
         enemySpritesLoaded = true;
      }

   }

   /**
    * Loads sprites p1 to p3 from /r10 into slots 0 to 2 of the boss arrays, which objects use
    * through their entry type.
    */
   public void loadBossSprites() {
      if (!this.bossSpritesLoaded) {
         short[] ids = new short[]{1, 2, 3};
         loadSpriteSet("/r10", "p", ids, this.bossImages, this.bossSprites);
         this.bossSpritesLoaded = true;
      }

   }

   /**
    * Sprite slot comes from the entry type of the object's image index minus one; type 0 leaves
    * the object without sprites.
    */
   public InputState spawnActorAt(int id, int x, int y, byte facing, boolean flag) {
      InputState actor = InputState.createById(id);
      int slot = this.entryTypes[actor.imageIndex] - 1;
      if (slot >= 0) {
         actor.setSprites(this.bossImages[slot], this.bossSprites[slot]);
      }

      actor.setPosition(x, y, facing, flag);
      this.objects.addElement(actor);
      return actor;
   }

   /**
    * Builds and dresses the object like spawnActorAt but does not add it to objects.
    */
   public InputState spawnById(int id) {
      InputState actor = InputState.createById(id);
      int slot = this.entryTypes[actor.imageIndex] - 1;
      if (slot >= 0) {
         actor.setSprites(this.bossImages[slot], this.bossSprites[slot]);
      }

      return actor;
   }

   // picks a member of the group by weighted roll out of 100
   public InputState spawnRandom(int groupId, int x, int y, byte facing, boolean flag) {
      InputState spawned = null;
      int actorId = 0;
      int group = indexOf(groupId, this.groupIds);
      if (group != -1) {
         int choice = -1;
         if (this.groupCounts[group] > 0) {
            // Worked case: weights 30, 50 and 20 with a roll of 65 give running totals 30 then 80,
            // so member 1 is chosen; if the weights sum to less than the roll, nothing is chosen.
            int roll = RenderUtil.randomInt(1, 101);
            int total = 0;

            for(int i = 0; i < this.groupCounts[group]; ++i) {
               total += this.groupWeights[group][i];
               if (roll <= total) {
                  choice = i;
                  break;
               }
            }
         }

         if (choice >= 0 && choice < this.groupCounts[group]) {
            actorId = this.groupMonsters[group][choice];
         }
      }

      // Null comes back when the group is unknown or empty, no member was chosen, or the chosen
      // actor id is 0.
      if (actorId != 0) {
         spawned = this.spawnActorAt(actorId, x, y, facing, flag);
      }

      return spawned;
   }

   /**
    * Converts an entry id into the row index used by getName and getFirstValue.
    */
   public int findEntryIndex(int id) {
      return indexOf(id, this.entryIds);
   }

   /**
    * Per entry the stream holds an int id, a UTF description, level and type shorts, two image
    * shorts, a UTF name and a counted int list.
    */
   public void readMonsters(DataInputStream in) throws Exception {
      short count = in.readShort();
      this.entryIds = new int[count];
      this.entryLevels = new short[count];
      this.entryTypes = new short[count];
      this.entryImageA = new short[count];
      this.entryImageB = new short[count];
      this.entryValues = new int[count][];
      this.entryDescs = new String[count];
      this.entryNames = new String[count];

      for(int i = 0; i < count; ++i) {
         this.entryIds[i] = in.readInt();
         this.entryDescs[i] = in.readUTF();
         this.entryLevels[i] = in.readShort();
         this.entryTypes[i] = in.readShort();
         // Image numbers are stored one lower, so a stored 0 becomes -1.
         this.entryImageA[i] = (short)(in.readShort() - 1);
         this.entryImageB[i] = (short)(in.readShort() - 1);
         this.entryNames[i] = in.readUTF();
         short valueCount = in.readShort();
         this.entryValues[i] = new int[valueCount];

         for(int j = 0; j < valueCount; ++j) {
            this.entryValues[i][j] = in.readInt();
         }
      }

   }

   /**
    * Per group the stream holds an int id and a short member count, then an int actor id and short
    * weight per member.
    */
   public void readBoxes(DataInputStream in) throws Exception {
      short count = in.readShort();
      this.groupIds = new int[count];
      this.groupCounts = new short[count];
      this.groupMonsters = new int[count][];
      this.groupWeights = new short[count][];

      for(int i = 0; i < count; ++i) {
         this.groupIds[i] = in.readInt();
         this.groupCounts[i] = in.readShort();
         this.groupMonsters[i] = new int[this.groupCounts[i]];
         this.groupWeights[i] = new short[this.groupCounts[i]];

         for(int j = 0; j < this.groupCounts[i]; ++j) {
            this.groupMonsters[i][j] = in.readInt();
            this.groupWeights[i][j] = in.readShort();
         }
      }

   }

   /**
    * Takes a row index, not an entry id; findEntryIndex converts the id.
    */
   public int getFirstValue(int index) {
      return this.entryValues[index][0];
   }

   public String getName(int index) {
      return this.entryNames[index];
   }

   /**
    * Block ids and targets are read as shorts into int arrays; event ids are then read as full
    * ints, so both sides must match those widths.
    */
   public void readBlocks(DataInputStream in) throws Exception {
      short count = in.readShort();
      this.blockIds = new int[count];
      this.blockTargets = new int[count][];
      this.blockFlags = new boolean[count][];
      this.blockSizes = new int[count];

      for(int i = 0; i < count; ++i) {
         this.blockIds[i] = in.readShort();
         this.blockSizes[i] = in.readShort();
         this.blockTargets[i] = new int[this.blockSizes[i]];
         this.blockFlags[i] = new boolean[this.blockSizes[i]];

         for(int j = 0; j < this.blockSizes[i]; ++j) {
            this.blockTargets[i][j] = in.readShort();
            this.blockFlags[i][j] = in.readBoolean();
         }
      }

      short eventCount = in.readShort();
      this.eventIds = new int[eventCount];
      this.eventTypes = new short[eventCount];
      this.eventParams = new int[eventCount][];

      for(int i = 0; i < eventCount; ++i) {
         this.eventIds[i] = in.readInt();
         this.eventTypes[i] = in.readShort();
         short paramCount = in.readShort();
         this.eventParams[i] = new int[paramCount];

         for(int j = 0; j < paramCount; ++j) {
            this.eventParams[i][j] = in.readInt();
         }
      }

   }

   /**
    * Builds a fresh node on each call, which also updates actionPending; null when the id is
    * unknown.
    */
   public TreeNode findEvent(int id) {
      int index = indexOf(id, this.eventIds);
      TreeNode event = null;
      if (index != -1) {
         event = this.createAction(this.eventTypes[index], this.eventParams[index]);
      }

      return event;
   }

   /**
    * Linear search returning the first matching position, or -1.
    */
   public static int indexOf(int value, int[] values) {
      int found = -1;

      for(int i = 0; i < values.length; ++i) {
         if (values[i] == value) {
            found = i;
            break;
         }
      }

      return found;
   }

   /**
    * Turns an event row into an action node: 1 asks the player for one, 4 sets the player's
    * animFrozen and returns a node of type 108, handled by the player, 5 opens a text, 23 and 24
    * open and close the bars, 29 turns on a switch, 36 runs the ending, and any other type keeps
    * its number and shares the params array.
    */
   public TreeNode createAction(short type, int[] params) {
      this.actionPending = true;
      TreeNode action;
      switch(type) {
      case 1:
         action = this.player.createEvent(params);
         break;
      case 4: {
         boolean loop = params[0] == 1;
         this.player.animFrozen = loop;
         action = new TreeNode(108);
         this.actionPending = false;
         break;
      }
      case 5:
         action = new TreeNode(4);
         action.values = new int[1];
         action.values[0] = params[0];
         break;
      case 23:
         action = this.makeOpenBarsAction(0, 4);
         break;
      case 24:
         action = this.makeCloseBarsAction(16, 4);
         break;
      case 29:
         action = new TreeNode(10);
         action.values = new int[1];
         action.values[0] = params[0];
         break;
      case 36:
         action = this.makeEndingAction((short)params[0]);
         break;
      default:
         this.actionPending = false;
         action = new TreeNode();
         action.type = type;
         action.values = params;
      }

      return action;
   }

   /**
    * Drives the text panel from inside the action chain and counts as done once the panel has
    * closed.
    */
   private boolean isPendingDone(TreeNode action) {
      this.updateText();
      return !this.isTextOpen();
   }

   /**
    * The block is a row index into the block tables, not an id; the return value is always true.
    */
   public boolean runActionList(int block) {
      int blocking = 0;
      // Actions run in list order: each child points to the next by its nextChild, and the last holds
      // -1 to end the chain.
      this.actionTree = TreeNode.createWithChildren(this.blockSizes[block]);

      for(int i = 0; i < this.blockSizes[block]; ++i) {
         TreeNode action = this.findEvent(this.blockTargets[block][i]);
         action.visible = this.blockFlags[block][i];
         if (i == this.blockSizes[block] - 1) {
            action.nextChild = -1;
         } else {
            action.nextChild = (short)(i + 1);
         }

         this.actionTree.setChild(i, action);
         // One waiting action is enough to hand the whole block to phase 2.
         if (this.actionPending) {
            blocking = 1;
         }
      }

      if (blocking != 0) {
         this.phase = 2;
      }

      return true;
   }

   /**
    * The reads must follow this order, since each list is counted and laid out back to back in the
    * stream.
    */
   public void readLists(DataInputStream in) throws Exception {
      this.readSwitches(in);
      this.readPlayers(in);
      this.readEntities(in);
      this.readItemIds(in);
      this.readEntityList(in, this.npcs);
      this.readEntityList(in, this.doors);
      this.readEntityList(in, this.items);
      this.readEntityList(in, this.portals);
      this.readEntityList(in, this.triggers);
   }

   private void readSwitches(DataInputStream in) throws Exception {
      short count = in.readShort();

      for(int i = 0; i < count; ++i) {
         Switch levelSwitch = new Switch();
         levelSwitch.readFrom(in);
         this.switches.addElement(levelSwitch);
      }

   }

   public void readPlayers(DataInputStream in) throws Exception {
      short count = in.readShort();

      for(int i = 0; i < count; ++i) {
         Entity entity = new PlayerEntity();
         entity.readFrom(in);
         this.playerEntities.addElement(entity);
      }

   }

   private void readEntities(DataInputStream in) throws Exception {
      short count = in.readShort();

      for(int i = 0; i < count; ++i) {
         Entity entity = Entity.createType55();
         entity.readFrom(in);
         this.entities.addElement(entity);
      }

   }

   private void readItemIds(DataInputStream in) throws Exception {
      short count = in.readShort();

      for(int i = 0; i < count; ++i) {
         short itemId = in.readShort();
         // Elements go into itemIdList as boxed shorts, which loadItemSprites casts back with
         // Short.
         RenderUtil.addIfAbsent(this.itemIdList, itemId);
      }

   }

   /**
    * Each entity is preceded by its short type code; createEntity knows codes 12, 14, 22, 23 and
    * 50, the same ones findEntity uses.
    */
   private void readEntityList(DataInputStream in, Vector list) throws Exception {
      short count = in.readShort();

      for(int i = 0; i < count; ++i) {
         Entity entity = createEntity(in.readShort());
         entity.readFrom(in);
         list.addElement(entity);
      }

   }

   private static Entity createEntity(short type) {
      Entity entity = null;
      switch(type) {
      case 12:
         entity = Entity.createType12();
         break;
      case 14:
         entity = Entity.createType14();
         break;
      case 22:
         entity = Entity.createType22();
         break;
      case 23:
         entity = Entity.createType23();
         break;
      case 50:
         entity = Entity.createType50();
      }

      return entity;
   }

   /**
    * Item ids become sprites t<id> from /r9, stored at slot id minus one, so ids must lie between
    * 1 and 10.
    */
   public void loadItemSprites() {
      int count = this.itemIdList.size();
      this.itemIds = new short[count];

      for(int i = 0; i < count; ++i) {
         this.itemIds[i] = (Short)this.itemIdList.elementAt(i);
      }

      loadSpriteSet("/r9", "t", this.itemIds, this.itemImages, this.itemSprites);
   }

   /**
    * Entities with spriteIndex 0 get no item sprite but are refreshed all the same.
    */
   private void updateList(Vector list) {
      int count = list.size();

      for(int i = 0; i < count; ++i) {
         Entity entity = (Entity)list.elementAt(i);
         int slot = entity.spriteIndex - 1;
         if (slot >= 0) {
            entity.setSprites(this.itemImages[slot], this.itemSprites[slot]);
         }

         entity.refresh();
      }

   }

   /**
    * Id 0 gives a fresh entity; any other id copies the type 57 entity with that subType.
    */
   public PlayerEntity newPlayerEntity(int id) {
      PlayerEntity created;
      if (id == 0) {
         created = new PlayerEntity();
      } else {
         PlayerEntity template = (PlayerEntity)this.findEntity(57, id);
         created = new PlayerEntity(template);
      }

      return created;
   }

   /**
    * The type picks the list to search; a type with no list returns null.
    */
   public Entity findEntity(int type, int id) {
      Entity found = null;
      switch(type) {
      case 12:
         found = this.findInList(this.npcs, type, id);
         break;
      case 14:
         found = this.findInList(this.doors, type, id);
         break;
      case 22:
         found = this.findInList(this.items, type, id);
         break;
      case 23:
         found = this.findInList(this.portals, type, id);
         break;
      case 50:
         found = this.findInList(this.triggers, type, id);
         break;
      case 55:
         found = this.findInList(this.entities, type, id);
         break;
      case 57:
         found = this.findInList(this.playerEntities, type, id);
      }

      return found;
   }

   private Entity findInList(Vector list, int type, int id) {
      int count = list.size();

      for(int i = 0; i < count; ++i) {
         Entity entity = (Entity)list.elementAt(i);
         // An entity matches only when both its type and its subType agree.
         if (entity.getType() == type && entity.subType == id) {
            return entity;
         }
      }

      return null;
   }

   public boolean turnOnSwitch(int id) {
      // Ids of zero or below are never set. Every caller means to set the switch, so it is turned on.
      if (id > 0) {
         for(int i = 0; i < this.switches.size(); ++i) {
            Switch levelSwitch = (Switch)this.switches.elementAt(i);
            if (levelSwitch.id == id) {
               levelSwitch.setOn();
               // Returns the switch's state after setOn; false when no switch has this id.
               return levelSwitch.isOn();
            }
         }
      }

      return false;
   }

   /**
    * Loads player1.png and player1.sprite from /r6 in a single pack read.
    */
   public void loadPlayerImages() {
      byte[][] entries = RenderUtil.openPack("/r6", false).readEntries(new String[]{"player1.png", "player1.sprite"});
      this.playerImage = RenderUtil.createImage(entries[0]);
      this.playerSprite = new SpriteData(entries[1]);
   }

   /**
    * Per reference the stream holds an int id, then a 1-based image slot and sprite slot as
    * shorts.
    */
   public void readSpriteRefs(DataInputStream in) throws Exception {
      short count = in.readShort();
      this.spriteIds = new int[count];
      this.imageIdx = new short[count];
      this.spriteIdx = new short[count];

      for(int i = 0; i < count; ++i) {
         this.spriteIds[i] = in.readInt();
         this.imageIdx[i] = in.readShort();
         this.spriteIdx[i] = in.readShort();
      }

   }

   /**
    * Sprite ids are resolved against spriteIds, so readSpriteRefs must run first; a missing id
    * gives -1.
    */
   public void readActors(DataInputStream in) throws Exception {
      short count = in.readShort();
      this.actorIds = new int[count];
      this.actorSpriteIdx = new int[count];
      this.actorTypes = new short[count];
      this.actorDamage = new short[count];
      this.actorSpeeds = new short[count];
      this.actorHp = new int[count];
      this.actorW = new short[count];
      this.actorH = new short[count];
      this.actorW = new short[count];
      this.actorH = new short[count];
      this.actorRange = new short[count];

      for(int i = 0; i < count; ++i) {
         this.actorIds[i] = in.readShort();
         int spriteId = in.readInt();
         this.actorSpriteIdx[i] = indexOf(spriteId, this.spriteIds);
         this.actorTypes[i] = in.readShort();
         this.actorSpeeds[i] = in.readShort();
         this.actorDamage[i] = in.readShort();
         this.actorHp[i] = in.readInt();
         this.actorW[i] = in.readShort();
         this.actorH[i] = in.readShort();
         this.actorRange[i] = in.readShort();
         // Width and height are scaled by 16 as read: a stored 2 becomes 32.
         this.actorW[i] = (short)(this.actorW[i] * 16);
         this.actorH[i] = (short)(this.actorH[i] * 16);
      }

   }

   /**
    * Per row the stream holds short id, short x and a counted list of short targets.
    */
   public void readTable(DataInputStream in) throws Exception {
      short count = in.readShort();
      this.trapIds = new int[count];
      this.trapX = new short[count];
      this.trapCounts = new short[count];
      this.trapTargets = new short[count][];

      for(int i = 0; i < count; ++i) {
         this.trapIds[i] = in.readShort();
         this.trapX[i] = in.readShort();
         this.trapCounts[i] = in.readShort();
         this.trapTargets[i] = new short[this.trapCounts[i]];

         for(int j = 0; j < this.trapCounts[i]; ++j) {
            this.trapTargets[i][j] = in.readShort();
         }
      }

   }

   /**
    * Per object the stream holds short id, type byte, short x, flag and direction bytes, a counted
    * short list, short start, and a counted list of position pairs with a flag byte each.
    */
   public void readMonstersMap(DataInputStream in) throws Exception {
      short count = in.readShort();
      this.mapObjIds = new int[count];
      this.objTypes = new byte[count];
      this.objX = new short[count];
      this.objFlags = new byte[count];
      this.objDir = new byte[count];
      this.objCounts = new short[count];
      this.objLists = new short[count][];
      this.objStart = new short[count];
      this.rectCounts = new short[count];
      this.rectX = new short[count][];
      this.rectY = new short[count][];
      this.rectFlags = new byte[count][];

      for(int i = 0; i < count; ++i) {
         this.mapObjIds[i] = in.readShort();
         this.objTypes[i] = in.readByte();
         this.objX[i] = in.readShort();
         this.objFlags[i] = in.readByte();
         this.objDir[i] = in.readByte();
         this.objCounts[i] = in.readShort();
         this.objLists[i] = new short[this.objCounts[i]];

         for(int j = 0; j < this.objCounts[i]; ++j) {
            this.objLists[i][j] = in.readShort();
         }

         this.objStart[i] = in.readShort();
         this.rectCounts[i] = in.readShort();
         this.rectX[i] = new short[this.rectCounts[i]];
         this.rectY[i] = new short[this.rectCounts[i]];
         this.rectFlags[i] = new byte[this.rectCounts[i]];

         for(int j = 0; j < this.rectCounts[i]; ++j) {
            // Addition binds tighter than shift, so a stored 3 becomes (1 + 3) << 4 = 64.
            this.rectX[i][j] = (short)(1 + in.readShort() << 4);
            this.rectY[i][j] = (short)(1 + in.readShort() << 4);
            this.rectFlags[i][j] = in.readByte();
         }
      }

   }

   /**
    * Kind leads to the actor row, then to the sprite reference, then to 1-based image and sprite
    * slots; either slot 0 leaves the fighter without sprites.
    */
   public Fighter spawnFighter(int kind, int x, int y, byte facing) {
      Fighter fighter = new Fighter();
      fighter.kind = (short)kind;
      fighter.index = indexOf(kind, this.actorIds);
      int spriteRef = this.actorSpriteIdx[fighter.index];
      short imageNumber = this.imageIdx[spriteRef];
      short spriteNumber = this.spriteIdx[spriteRef];
      int imageSlot = imageNumber - 1;
      int spriteSlot = spriteNumber - 1;
      if (imageSlot >= 0 && spriteSlot >= 0) {
         fighter.setSprites(this.monsterImages[imageSlot], this.monsterSprites[spriteSlot]);
      }

      fighter.start();
      fighter.setPosition(x, y);
      fighter.setFacing(facing);
      fighter.onLost();
      this.fighters.addElement(fighter);
      return fighter;
   }

   /**
    * Re-resolves indexes and sprites for fighters read from the stream, run at 75 percent after
    * the monster sprites exist.
    */
   public void rebindFighters() {
      int count = this.fighters.size();

      for(int i = 0; i < count; ++i) {
         Fighter fighter = (Fighter)this.fighters.elementAt(i);
         fighter.index = indexOf(fighter.kind, this.actorIds);
         int spriteRef = this.actorSpriteIdx[fighter.index];
         short imageNumber = this.imageIdx[spriteRef];
         short spriteNumber = this.spriteIdx[spriteRef];
         int imageSlot = imageNumber - 1;
         int spriteSlot = spriteNumber - 1;
         if (imageSlot >= 0 && spriteSlot >= 0) {
            fighter.setSprites(this.monsterImages[imageSlot], this.monsterSprites[spriteSlot]);
         }

         fighter.start();
      }

   }

   /**
    * Places the camera at once without clamping; the next updateWorld clamps it.
    */
   public void setFocus(Actor target) {
      this.focus = target;
      this.updateFocusX();
      int viewY = this.computeViewY();
      this.tileMap.viewY = viewY;
   }

   private void updateFocusX() {
      // The camera follows the focus actor's x position, centred on half the view width.
      short focusX = this.focus.posX;
      this.tileMap.viewX = focusX - this.tileMap.viewWidth / 2;
   }

   /**
    * Worked case: focus y 300, screen height 208 and HUD 16 give 300 - 208 + 16 = 108.
    */
   private int computeViewY() {
      return this.focus.posY - GameCanvas.screenHeight + hudHeight;
   }

   // starts an accelerating tween of tweenCurrent towards the target value
   public static void startTween(int from, int startValue, int to, int reserved) {
      // Equal endpoints only mark the tween done and leave tweenCurrent where it was.
      if (from == to) {
         tweenDone = true;
      } else {
         tweenCurrent = from;
         tweenStart = startValue;
         tweenEnd = to;
         tweenUp = to >= from;
         tweenDone = false;
         tweenStep = 20;
      }

   }

   /**
    * The step starts at 20 and grows by 15 per call; from 276 to 88 the value goes 256, 221, 171,
    * 106, then 26, which passes the target and is clamped to 88 on the fifth call. It keeps
    * returning true until the next startTween.
    */
   public static boolean advanceTween() {
      if (!tweenDone) {
         if (tweenUp) {
            tweenCurrent += tweenStep;
            tweenDone = tweenCurrent >= tweenEnd;
         } else {
            tweenCurrent -= tweenStep;
            tweenDone = tweenCurrent <= tweenEnd;
         }

         if (tweenDone) {
            tweenCurrent = tweenEnd;
         }

         tweenStep += 15;
      }

      return tweenDone;
   }

   /**
    * Images, sprites and their loaded flags are dropped only when releaseAssets is true; level
    * objects, lists, the player and the text entry name are always cleared, while the data tables
    * keep their contents.
    */
   private void clearGame(boolean releaseAssets) {
      if (releaseAssets) {
         if (this.tileMap != null) {
            this.tileMap.clear();
         }

         this.playerImage = null;
         this.playerSprite = null;
         RenderUtil.fillArray(this.monsterImages, null);
         RenderUtil.fillArray(this.monsterSprites, null);
         RenderUtil.fillArray(this.itemImages, null);
         RenderUtil.fillArray(this.itemSprites, null);
         this.itemIdList.removeAllElements();
         RenderUtil.fillArray(this.bossImages, null);
         RenderUtil.fillArray(this.bossSprites, null);
         this.bossSpritesLoaded = false;
         RenderUtil.fillArray(enemyImages, null);
         RenderUtil.fillArray(enemySprites, null);
         enemySpritesLoaded = false;
      }

      this.focus = null;
      this.player = null;
      this.script = null;
      this.fighters.removeAllElements();
      this.switches.removeAllElements();
      this.playerEntities.removeAllElements();
      this.entities.removeAllElements();
      this.npcs.removeAllElements();
      this.doors.removeAllElements();
      this.items.removeAllElements();
      this.triggers.removeAllElements();
      this.portals.removeAllElements();
      this.objects.removeAllElements();
      effects.removeAllElements();
      this.pendingMapData = null;
   }

   /**
    * Registers the colour tags y1, y5, y6 and y7 used by credit, help and level texts, and builds
    * the shared text blocks.
    */
   public void initTextBlocks() {
      String[] colorKeys = new String[]{"y1", "y5", "y6", "y7"};
      int[] colors = new int[]{12895428, 16646037, 16754833, 7059810};
      TextBlock.registerColors(colorKeys, colors);
      messageBlock = TextBlock.createEmpty();
      textBlock = TextBlock.createBlank();
      textFactory = TextBlock.create(RenderUtil.getFont(), 0, 2);
   }

   /**
    * Puts content into messageBlock inside the area and centres its offset; textBlock is pointed
    * at the same content and marked finished.
    */
   public static void setMessage(TextBlock content, Rect area) {
      messageBlock.setContainer(content);
      messageBlock.setBounds(area.x, area.y, area.width, area.height);
      messageBlock.centerOffset();
      textBlock.setNext(content);
      textBlock.markFinished();
   }

   /**
    * Scrolls by -2 per frame, -4 while down or 8 is held and +2 while up or 2 is held; once the
    * text is scrolled out, it restarts from the bottom.
    */
   public void scrollMessage() {
      int delta = -2;
      int downStep = -2;
      int upStep = 4;
      if (GameCanvas.isActive(GameCanvas.downOrKey8Bits)) {
         delta += downStep;
      } else if (GameCanvas.isActive(GameCanvas.upOrKey2Bits)) {
         delta += upStep;
      }

      messageBlock.addOffset(delta);
      if (messageBlock.isScrolledOut()) {
         messageBlock.resetOffsetToBottom();
      }

   }

   /**
    * Draws textBlock clipped to the message area, centred on it and offset by the current scroll.
    */
   public void paintMessage(Graphics g) {
      RenderUtil.saveClip(g);
      Rect area = messageBlock.getBounds();
      RenderUtil.setClip(g, area);
      int centerX = area.centerX();
      int offset = messageBlock.getOffset();
      textBlock.draw(g, centerX, offset, 17, area);
      RenderUtil.restoreClip(g);
   }

   /**
    * Fills a black box and draws two lines at its top and two at its bottom, the inner pair 2
    * pixels in; there are no side lines.
    */
   public static void drawPanel(Graphics g, int x, int y, int width, int height) {
      g.setColor(0);
      g.fillRect(x, y, width, height);
      int left = x;
      int right = x + width - 1;
      int top = y;
      int bottom = y + height - 1;
      int innerTop = top + 2;
      int innerBottom = bottom - 2;
      g.setColor(14145461);
      g.drawLine(left, top, right, top);
      g.drawLine(left, bottom, right, bottom);
      g.setColor(5658184);
      g.drawLine(left, innerTop, right, innerTop);
      g.drawLine(left, innerBottom, right, innerBottom);
   }

   /**
    * A 60 pixel panel across the screen, with text centred vertically from dialogBlock's measured
    * height.
    */
   public void paintDialog(Graphics g) {
      byte height = 60;
      int top = this.centerYOf(height);
      drawPanel(g, 0, top, GameCanvas.screenWidth, height);
      int[] size = dialogBlock.getSize();
      int x = 0 + GameCanvas.screenWidth / 2;
      int y = top + (height - size[1]) / 2;
      textBlock.setColor(13817245);
      textBlock.draw(g, x, y, 17, null);
   }

   public static void showTextBlock(String[] lines, Rect area) {
      showText(joinLines(lines), area);
   }

   /**
    * Text is wrapped to the area's width, coloured, and set up as a scrolling message in that
    * area.
    */
   public static void showText(String text, Rect area) {
      dialogBlock = textFactory.appendText(text, area.width);
      textBlock.setColor(13817245);
      setMessage(dialogBlock, area);
   }

   /**
    * Wraps the text to the screen width less 16 pixels and shows it without scrolling.
    */
   public static void showMessage(String text) {
      dialogBlock = textFactory.appendText(text, GameCanvas.screenWidth - 16);
      textBlock.setNext(dialogBlock);
      textBlock.markFinished();
   }

   /**
    * Centres within the screen less 25 pixels at the bottom: a 208 pixel screen and a 60 pixel box
    * give (208 - 25 - 60) / 2 = 61.
    */
   public int centerYOf(int height) {
      return (GameCanvas.screenHeight - 23 - 2 - height) / 2;
   }

   /**
    * Every line gets a trailing newline, the last included.
    */
   public static String joinLines(String[] lines) {
      StringBuffer buffer = new StringBuffer();
      int count = lines.length;

      for(int i = 0; i < count; ++i) {
         buffer.append(lines[i] + "\n");
      }

      return buffer.toString();
   }

   public static int lineGap() {
      return RenderUtil.fontHeight + 2;
   }

   /**
    * Insets the area by x on both sides and stops one line gap above the screen bottom.
    */
   public static Rect makeRect(int x, int y) {
      Rect rect = new Rect();
      rect.x = x;
      rect.width = GameCanvas.screenWidth - rect.x * 2;
      rect.y = y;
      rect.height = GameCanvas.screenHeight - rect.y - lineGap();
      return rect;
   }

   /**
    * Returns true when there is no chain, when the active action has no type, or when the chain
    * ends; otherwise false, after moving on as far as visible actions allow in this frame.
    */
   public boolean processActions() {
      if (this.actionTree == null) {
         return true;
      } else {
         TreeNode current = this.actionTree.getActiveChild();
         if (current.type <= 0) {
            return true;
         } else {
            byte treeState = this.actionTree.state;
            // A new action is dispatched once; a visible one is also evaluated this frame, an
            // invisible one from the next frame on.
            if (treeState == 0) {
               this.dispatchAction(current);
               this.actionTree.setStateActive();
               if (current.visible) {
                  treeState = 1;
               }
            }

            boolean done = false;
            if (treeState == 1) {
               done = this.evalAction(current, done);
            }

            TreeNode next = this.actionTree.getActiveChild();
            boolean moved = false;
            // If the active child's type differs after dispatch and evaluation, the chain is
            // treated as having moved on.
            if (current.type != next.type) {
               moved = true;
            } else if (done) {
               short nextIndex = current.nextChild;
               // A negative nextChild, or one past the children, ends the chain and marks the tree
               // done.
               if (nextIndex < 0 || nextIndex >= this.actionTree.children.length) {
                  this.actionTree.setStateDone();
                  return true;
               }

               this.actionTree.select(nextIndex);
               next = this.actionTree.getActiveChild();
               moved = true;
            }

            // Moving on to a visible action processes it in the same frame; an invisible one waits
            // for the next call.
            return !moved || !next.visible ? false : this.processActions();
         }
      }
   }

   private void dispatchAction(TreeNode action) {
      // Types below 100 are handled by this class; 100 to 199 go to the player; higher ones are
      // ignored.
      switch(action.type / 100) {
      case 0:
         this.applyAction(action);
         break;
      case 1:
         this.player.onEvent(action);
      }

   }

   /**
    * Types of 200 and above keep the passed-in value, so they never finish.
    */
   private boolean evalAction(TreeNode action, boolean done) {
      switch(action.type / 100) {
      case 0:
         done = this.runAction(action);
         break;
      case 1:
         done = this.player.handleEvent(action);
      }

      return done;
   }

   /**
    * Sets up four logos and shows the first; index -1 makes nextLogo load logo1.png.
    */
   public void resetLogo() {
      this.initLogo(4);
      this.logoIndex = -1;
      this.logoDone = false;
      this.nextLogo();
      GameCanvas.resetKeys();
   }

   /**
    * When the last logo's delay is over the image is released and GameScreen moves to state 4.
    */
   public void updateLogo() {
      this.tickLogo();
      if (this.logoDone) {
         this.logoImage = null;
         GameScreen.getInstance().setState((byte)4);
      }

   }

   /**
    * The delay starts on the first paint of each logo, so time spent loading it does not count.
    */
   public void paintLogoFrame(Graphics g) {
      RenderUtil.fillBackground(g, this.logoFills[this.logoIndex]);
      if (this.logoImage != null) {
         g.drawImage(this.logoImage, GameCanvas.centerX, GameCanvas.centerY, 3);
         if (!this.logoWaiting) {
            this.startLogoTimer();
         }
      }

   }

   /**
    * Every logo waits 2000 milliseconds on a fill colour of 0.
    */
   public void initLogo(int count) {
      this.logoCount = (byte)count;
      this.logoDelays = new short[this.logoCount];
      this.logoFills = new int[this.logoCount];

      for(int i = 0; i < this.logoCount; ++i) {
         this.logoDelays[i] = 2000;
         this.logoFills[i] = 0;
      }

   }

   /**
    * Nothing happens until the delay has run out; then the next logo loads, or the sequence ends
    * after the last one.
    */
   public void tickLogo() {
      if (this.logoWaiting && System.currentTimeMillis() - this.logoStart >= (long)this.logoDelay) {
         this.logoWaiting = false;
         if (this.logoIndex >= this.logoCount - 1) {
            this.logoDone = true;
         } else {
            this.nextLogo();
         }
      }

   }

   private void startLogoTimer() {
      this.logoStart = System.currentTimeMillis();
      this.logoDelay = this.logoDelays[this.logoIndex];
      this.logoWaiting = true;
   }

   /**
    * Logo files are numbered from 1: index 0 reads logo1.png from /r0.
    */
   private void nextLogo() {
      ++this.logoIndex;
      byte[] data = RenderUtil.openPack("/r0", false).readFile("logo" + (this.logoIndex + 1) + ".png");
      this.logoImage = RenderUtil.createImage(data);
   }

   /**
    * Group 1 with index 2 gives "m1_2.gdf".
    */
   public static String buildMapName(int group, int index) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("m");
      buffer.append(buildPairName(group, index));
      buffer.append(".gdf");
      return buffer.toString();
   }

   public static String buildPairName(int group, int index) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(group);
      buffer.append('_');
      buffer.append(index);
      return buffer.toString();
   }

   /**
    * Reads all images and sprite files of a set in one pack pass, names interleaved png then
    * sprite; each id is stored at slot id minus one, so ids must fit the arrays. An empty id list
    * opens nothing.
    */
   public static void loadSpriteSet(String folder, String prefix, short[] ids, Image[] images, SpriteData[] sprites) {
      int count = ids.length;
      if (count > 0) {
         RenderUtil pack = RenderUtil.openPack(folder, false);
         String[] names = new String[count * 2];

         for(int i = 0; i < count; ++i) {
            names[i * 2] = prefix + ids[i] + ".png";
            names[i * 2 + 1] = prefix + ids[i] + ".sprite";
         }

         byte[][] entries = pack.readEntries(names);

         for(int i = 0; i < count; ++i) {
            int slot = ids[i] - 1;
            images[slot] = RenderUtil.createImage(entries[i * 2]);
            sprites[slot] = new SpriteData(entries[i * 2 + 1]);
         }
      }

   }

   /**
    * Draws one line per colour, so thickness is the colour count; the fill length is width times
    * value over max in integer maths, so 60 * 37 / 100 gives 22. A zero fill skips both the fill
    * and the border, and reversed turns the colour order upside down.
    */
   public static void drawHBar(Graphics g, int x, int y, int width, int value, int max, int[] colors, int background, int border, boolean reversed) {
      int thickness = colors.length;
      if (background != -1) {
         g.setColor(background);
         g.fillRect(x, y, width, thickness);
      }

      int filled = width * value / max;
      if (filled != 0) {
         for(int i = 0; i < thickness; ++i) {
            int colorIndex;
            if (reversed) {
               colorIndex = thickness - i - 1;
            } else {
               colorIndex = i;
            }

            g.setColor(colors[colorIndex]);
            g.drawLine(x, y + i, x + filled, y + i);
         }

         if (border != -1) {
            g.setColor(border);
            g.drawRect(x - 1, y - 1, width + 1, thickness + 1);
         }

      }
   }

   /**
    * The vertical form of drawHBar: one column per colour, filled downward from y.
    */
   public static void drawVBar(Graphics g, int x, int y, int height, int value, int max, int[] colors, int background, int border, boolean reversed) {
      int thickness = colors.length;
      if (background != -1) {
         g.setColor(background);
         g.fillRect(x, y, thickness, height);
      }

      int filled = height * value / max;
      if (filled != 0) {
         for(int i = 0; i < thickness; ++i) {
            int colorIndex;
            if (reversed) {
               colorIndex = thickness - i - 1;
            } else {
               colorIndex = i;
            }

            g.setColor(colors[colorIndex]);
            g.drawLine(x + i, y, x + i, y + filled);
         }

         if (border != -1) {
            g.setColor(border);
            g.drawRect(x - 1, y - 1, thickness + 1, height + 1);
         }

      }
   }

   /**
    * An 80 pixel bar, two rows thick, centred 30 pixels above the screen bottom, with no border.
    */
   public static void drawProgress(Graphics g, int percent) {
      byte width = 80;
      short bottomOffset = 30;
      drawHBar(g, (GameCanvas.screenWidth - width) / 2, GameCanvas.screenHeight - bottomOffset, width, percent, 100, new int[]{14996656, 14996656}, 11305563, -1, false);
   }

   /**
    * Draws the world, then a panel 32 pixels wider and 20 pixels taller than the message, centred
    * on the given x, which the tween moves.
    */
   public void drawRecordedMsg(Graphics g, int centerX) {
      this.paintWorld(g);
      String message = "关卡已记录";
      Font font = g.getFont();
      int width = font.stringWidth(message) + 32;
      int fontHeight = font.getHeight();
      int height = fontHeight + 20;
      int left = centerX - width / 2;
      int top = this.centerYOf(height);
      int textY = top + (height - fontHeight) / 2;
      drawPanel(g, left, top, width, height);
      RenderUtil.drawShadowText(g, message, centerX - 1, textY, 16766038, 5913891, 17);
   }

   /**
    * Draws one menu text frame per row from the cursor's top to bottom index, at the cursor's x.
    */
   public static void drawRange(Graphics g, GridCursor cursor, byte[] frames) {
      int first = cursor.topIndex;
      int last = cursor.bottomIndex;
      int anchor = cursor.centerX;

      for(int i = first; i <= last; ++i) {
         int position = cursor.positionOf(i);
         byte frame = frames[i];
         GameScreen.menuTextSprite.drawFrame(g, frame, 0, anchor, position);
      }

   }

   /**
    * A 176 pixel screen gives 176 / 16 + 1 = 12 columns at x 0, 16, up to 176.
    */
   private void initSlideColumns() {
      int count = GameCanvas.screenWidth / this.slideWidth + 1;
      this.slideColumns = new short[count];

      for(int i = 0; i < count; ++i) {
         this.slideColumns[i] = (short)(i * this.slideWidth);
      }

   }

   /**
    * Direction 1 starts with full-width strips that shrink to open the view; direction 2 starts
    * empty and grows to cover it.
    */
   public void startSlide(byte direction) {
      if (direction == 1) {
         this.slideX = this.slideWidth;
      } else {
         this.slideX = 0;
      }

      this.slideDir = direction;
      this.sliding = true;
   }

   /**
    * Returns false on the first call that finds the strip already at its limit: opening from 16 in
    * steps of 1, that is the seventeenth call.
    */
   public boolean updateSlide() {
      switch(this.slideDir) {
      case 1:
         if (this.slideX <= 0) {
            this.sliding = false;
         }

         this.slideX = (short)(this.slideX - this.slideStep);
         break;
      case 2:
         if (this.slideX >= this.slideWidth) {
            this.sliding = false;
         }

         this.slideX = (short)(this.slideX + this.slideStep);
      }

      return this.sliding;
   }

   /**
    * Every column gets a black strip slideX wide at its left edge.
    */
   public void paintSlide(Graphics g) {
      if (this.sliding) {
         g.setColor(0);

         for(int i = 0; i < this.slideColumns.length; ++i) {
            g.fillRect(this.slideColumns[i], 0, this.slideX, GameCanvas.screenHeight);
         }
      }

   }

   public void startFlash() {
      this.flashFrame = 0;
      this.flashing = true;
   }

   /**
    * Each paint moves the four edge bands one pixel outward, starting fully on screen; after seven
    * frames the eighth paint ends the flash without drawing. Bottom and right bands use reversed
    * colour order, so the first colour always faces outward.
    */
   public void paintFlash(Graphics g) {
      if (this.flashing) {
         int depth = flashColors.length;
         ++this.flashFrame;
         if (this.flashFrame > depth) {
            this.flashing = false;
            return;
         }

         int horizontalStart = depth - this.flashFrame;
         int verticalStart = horizontalStart;
         int height = GameCanvas.screenHeight;
         int width = GameCanvas.screenWidth;
         drawHBar(g, horizontalStart, 0 - this.flashFrame, width, 1, 1, flashColors, -1, -1, false);
         drawHBar(g, horizontalStart, GameCanvas.screenHeight - depth + this.flashFrame, width, 1, 1, flashColors, -1, -1, true);
         drawVBar(g, 0 - this.flashFrame, verticalStart, height, 1, 1, flashColors, -1, -1, false);
         drawVBar(g, GameCanvas.screenWidth - depth + this.flashFrame, verticalStart, height, 1, 1, flashColors, -1, -1, true);
      }

   }

   /**
    * Returns false and leaves the panel closed when the id has no text. Otherwise each line, with
    * slashes turned into newlines, is wrapped to the inner width, split into pages of the inner
    * height, and the panel starts sliding in from the right.
    */
   public boolean openText(int textId) {
      this.textState = 0;
      Integer key = new Integer(textId);
      String[] lines = (String[])this.textTable.get(key);
      if (lines == null) {
         return false;
      } else {
         this.textRect = new Rect();
         this.textRect.x = 8;
         this.textRect.y = (short)this.centerYOf(60) - 16;
         this.textRect.width = GameCanvas.screenWidth - this.textRect.x * 2;
         this.textRect.height = 60;
         this.textMargins = new int[4];
         this.textMargins[0] = 6;
         this.textMargins[1] = 6;
         this.textMargins[2] = this.textRect.width - this.textMargins[0] * 2;
         this.textMargins[3] = this.textRect.height - this.textMargins[1] * 2;
         textBlock.setColor(13817245);
         int count = lines.length;
         this.textPages = new TextBlock[count][];

         for(int i = 0; i < count; ++i) {
            String text = lines[i].replace('/', '\n');
            TextBlock block = textFactory.appendText(text, this.textMargins[2]);
            this.textPages[i] = textFactory.splitPages(block, this.textMargins[3]);
         }

         this.pageIndex = 0;
         this.lineIndex = 0;
         startTween(GameCanvas.screenWidth + 100, 0, GameCanvas.centerX, 0);
         this.textState = 1;
         return true;
      }
   }

   /**
    * Points textBlock at the current page.
    */
   private void showTextPage() {
      TextBlock page = this.textPages[this.pageIndex][this.lineIndex];
      textBlock.setNext(page);
   }

   public boolean isTextOpen() {
      return this.textState != 0;
   }

   /**
    * Starts the slide out only once, however many times it is called.
    */
   public void closeText() {
      if (this.textState != 4) {
         startTween(GameCanvas.centerX, 0, -100, 0);
         this.textState = 4;
      }

   }

   /**
    * While the panel is open: after the slide-in the first page shows; fire first finishes the
    * page, then steps to the next page, next line or closes after the last; the right soft key
    * closes at once. Keys are cleared each frame so nothing else reacts to them.
    */
   public void updateText() {
      if (this.isTextOpen()) {
         boolean arrived = advanceTween();
         switch(this.textState) {
         case 1:
            if (arrived) {
               this.showTextPage();
               this.textState = 2;
            }
            break;
         case 2:
            if (GameCanvas.isPressed(GameCanvas.fireOrKey5Bits)) {
               if (textBlock.isFinished()) {
                  if (this.pageIndex == this.textPages.length - 1 && this.lineIndex == this.textPages[this.textPages.length - 1].length - 1) {
                     this.closeText();
                  } else {
                     ++this.lineIndex;
                     if (this.lineIndex >= this.textPages[this.pageIndex].length) {
                        this.lineIndex = 0;
                        ++this.pageIndex;
                     }

                     this.showTextPage();
                  }
               } else {
                  textBlock.markFinished();
               }
            } else if (GameCanvas.isPressed(GameCanvas.softRightOrMidBits)) {
               this.closeText();
            }
            break;
         case 4:
            if (arrived) {
               this.textPages = null;
               this.textState = 0;
            }
         }

         GameCanvas.resetKeys();
      }
   }

   /**
    * The panel's x follows the tween; its y is centred on the screen less one font height, not
    * taken from textRect.
    */
   public void paintText(Graphics g) {
      if (this.isTextOpen()) {
         int left = tweenCurrent - this.textRect.width / 2;
         int top = (GameCanvas.screenHeight - this.textRect.height - RenderUtil.fontHeight) / 2;
         drawPanel(g, left, top, this.textRect.width, this.textRect.height);
         if (this.textState == 2) {
            int textX = left + this.textMargins[0];
            int textY = top + this.textMargins[1];
            // Anchor 20 is top plus left, so the text starts at the inner margin.
            textBlock.draw(g, textX, textY, 20, null);
         }

         GameScreen.getInstance().drawSoftKeys(g, (byte)1, (byte)3);
         GameScreen.getInstance().drawSoftKeys(g, (byte)2, (byte)2);
      }
   }

   /**
    * With no record, defaults are set: maximum values stored, 60 lives, vibration on, map 1_1. A
    * read error is printed, and fields read before it keep their new values.
    */
   public static void loadSave() {
      try {
         byte[] data = RenderUtil.loadRecord("save");
         if (data == null) {
            Skill.saveMaxValues();
            saveLives = 60;
            vibrationOn = true;
            savedIndex = 1;
            savedGroup = 1;
         } else {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            saveHp = in.readShort();
            saveStamina = in.readShort();
            // Record order: health, stamina, group, index, the saved flag, the game menu's state,
            // lives, vibration.
            savedGroup = in.readShort();
            savedIndex = in.readShort();
            savedFlag = in.readBoolean();
            GameMenu.getInstance().readState(in);
            saveLives = in.readByte();
            vibrationOn = in.readBoolean();
            in.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Writes the same field order that loadSave reads.
    */
   public static void writeSave() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // Health and stamina are written as shorts, so values outside the short range do not
         // survive.
         out.writeShort(saveHp);
         out.writeShort(saveStamina);
         out.writeShort(savedGroup);
         out.writeShort(savedIndex);
         out.writeBoolean(savedFlag);
         GameMenu.getInstance().writeState(out);
         out.writeByte(saveLives);
         out.writeBoolean(vibrationOn);
         RenderUtil.saveRecord("save", bytes.toByteArray());
         out.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Deletes the record store, then restores the same map and value defaults loadSave uses when no
    * record exists.
    */
   public static void deleteSave() {
      try {
         RecordStore.deleteRecordStore("save");
      } catch (Exception e) {
         e.printStackTrace();
      }

      Skill.saveMaxValues();
      savedGroup = 1;
      savedIndex = 1;
      GameMenu.getInstance().reset();
   }

   /**
    * First track with the id, or null.
    */
   public ScriptTrack findById(int id) {
      ScriptTrack found = null;

      for(int i = 0; i < this.tracks.length; ++i) {
         if (this.tracks[i].trackId == id) {
            found = this.tracks[i];
            break;
         }
      }

      return found;
   }

   /**
    * A short count, then each track reads itself from the stream.
    */
   public void readTracks(DataInputStream in) throws IOException {
      short count = in.readShort();
      this.tracks = new ScriptTrack[count];

      for(int i = 0; i < count; ++i) {
         this.tracks[i] = new ScriptTrack();
         this.tracks[i].readFrom(in);
      }

   }

   /**
    * The script's stage picks the boss sprite slot, as spriteIndex minus one, before the script
    * starts.
    */
   public void updateBoss() {
      if (this.hasBoss) {
         int slot = this.script.stage.spriteIndex - 1;
         this.script.setSprites(this.bossSpriteImages[slot], this.bossSpriteData[slot]);
         this.script.start();
      }

   }

   /**
    * Loads boss<id> files from /r8 for the ids read by readBossIds.
    */
   public void loadBossSpriteSet() {
      if (this.hasBoss) {
         loadSpriteSet("/r8", "boss", this.bossSpriteIds, this.bossSpriteImages, this.bossSpriteData);
      }

   }

   /**
    * A short count followed by one short sprite id each.
    */
   public void readBossIds(DataInputStream in) throws IOException {
      short count = in.readShort();
      this.bossSpriteIds = new short[count];

      for(int i = 0; i < count; ++i) {
         this.bossSpriteIds[i] = in.readShort();
      }

   }

   /**
    * A boolean, followed by the script's data only when it is true.
    */
   public void readBossFlag(DataInputStream in) throws IOException {
      this.hasBoss = in.readBoolean();
      if (this.hasBoss) {
         this.script = new ActionScript();
         this.script.load(in);
      }

   }
}

/*
 * Plays line sequences over a bottom panel: loadData parses a pack entry into per-id UnitData
 * records and menu names, start picks a record, places the scene and slides the panel in, and
 * updatePhase then drives a phase machine once per frame while render draws it. The mode chosen at
 * start decides how lines advance: mode 1 waits for one of two buttons and takes a portal, mode 2
 * waits a short countdown, and any other mode waits for the secondary or tertiary button.
 * initScene must run before start, which uses the scene.
 */
package game;

import a.a.c.b.GameCanvas;
import a.a.c.b.ScreenConfig;
import lib.engine.core.util.IntMap;
import lib.engine.core.io.PackEntry;
import lib.engine.core.io.PackFile;
import app.ui.Rect;
import app.ui.AnimatedSprite;
import app.ui.SpriteData;
import a.a.c.g.SpriteImage;
import a.a.c.c.ActionIds;
import engine.core.lib.text.TextRenderer;
import app.ui.engine.menu.Listener;
import app.ui.engine.menu.MenuModel;
import engine.core.lib.text.TextLayout;
import game.battle.GridBoard;
import game.hud.ButtonBank;
import movement.AxisMover;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Unit {
   private MenuModel menuModel;
   private IntMap cache;
   private AnimatedSprite portrait;
   private int portraitX;
   private UnitData currentData;
   private byte mode;
   private boolean showFirst;
   private byte firstSlot;
   /**
    * Portal codes used by exitToMenu and returnToMap.
    */
   private short exitFirst;
   private boolean showSecond;
   private byte secondSlot;
   private short exitCode;
   /**
    * slideOut and a failed countdown both lead to phase 4. Phase 4 ends with stop, which returns to 0.
    */
   private byte phase = 0; // 0 = idle, 1 = sliding in, 2 = running mode, 3 = counting down, 4 = sliding out
   /**
    * Frames left in phase 3; set to 10 by startCountdown and decremented by countdown.
    */
   private byte timer;
    private TextRenderer effects;
   private Listener listener;
   /**
    * Animates the panel position; drawHud copies its current point onto the scene cursor on each
    * render.
    */
   private AxisMover timeline = new AxisMover();
    private GridBoard scene;
   private static final int[] SPRITE_IDS = new int[]{
         5006001, 5006002, 5006003,
         5006004, 5006005, 5006006
   };
   private int currentSprite;

    public void initScene() {
        SpriteData spriteData = SpriteCache.getSpriteData(5004002);
        SpriteImage spriteImage = SpriteCache.getFirstFrame(5004001);
        // Builds the panel from sprite data 5004002 and the first frame of 5004001, full screen
        // width and 100 pixels tall.
        this.scene = GridBoard.createSized(new AnimatedSprite(spriteImage.getImage(), spriteData), ScreenConfig.screenWidth, 100, 5, 5, 5, 5);
    }

   /**
    * Clears the scene too, so initScene is needed again before start.
    */
   public void release() {
      this.menuModel = null;
      this.cache = null;
      this.scene = null;
      this.portrait = null;
   }

   public Unit() {
      this.menuModel = new MenuModel();
      this.cache = new IntMap();
   }

   /**
    * Format: record count, then per record an id, a portrait name, a line count, and per line a
    * name, portrait id, side text, flag and frame byte. A failure prints the error and stops;
    * records stored before it stay.
    */
   public void loadData(String file, String entryName) {
      try {
         PackFile pack = new PackFile(file);
         PackEntry entry = pack.getEntry(entryName);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry.getData()));
         int records = in.readShort();
         for(int i = 0; i < records; ++i) {
            short id = in.readShort();
            String portraitName = in.readUTF();
            int count = in.readShort();
            int[] portraits = new int[count];
            byte[] sides = new byte[count];
            boolean[] mutates = new boolean[count];
            String[] names = new String[count];
            byte[] frames = new byte[count];

            for(int j = 0; j < count; ++j) {
               names[j] = in.readUTF();
               portraits[j] = in.readInt();
               String side = in.readUTF();
               sides[j] = (byte) this.parseSide(side);
               mutates[j] = in.readBoolean();
               frames[j] = in.readByte();
            }

            this.menuModel.setNames(id, names);
            this.storeData(id, portraits, sides, mutates, frames, portraitName);
         }

         in.close();
         in = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Any text other than exactly "left" gives 3.
    */
   private int parseSide(String text) {
      // 1 = left, 3 = right
      return text.equals("left") ? 1 : 3;
   }

   /**
    * Only ids in SPRITE_IDS load a portrait; any other id leaves the portrait null, and showLine
    * then skips drawing setup. currentSprite is never assigned here, so the early return fires
    * only when id equals its current value.
    */
   private void loadSprite(int id) {
      if (this.currentSprite == id) {
         return;
      } else {
         this.portrait = null;

         for(int i = 0; i < SPRITE_IDS.length; ++i) {
            if (id == SPRITE_IDS[i]) {
               PackFile pack = new PackFile("/r20");
               PackEntry[] entries = pack.getEntries(new String[]{id + ".png", id + ".sprite"});
               this.portrait = new AnimatedSprite(entries[0].getImage().getImage(), new SpriteData(entries[1].getData()));
               break;
            }
         }

      }
   }

    public void setEffects(TextRenderer effects) {
        this.effects = effects;
    }

   public void setListener(Listener h) {
      this.listener = h;
   }

   public boolean isActive() {
      // These are the two modes in which render draws buttons.
      return this.mode == 1 || this.mode == 3;
   }

   public boolean start(int index, byte mode) {
      // With no record, phase is still reset to 0 and false is returned; currentData keeps its
      // previous value.
      UnitData data = (UnitData)this.cache.get(index);
      this.phase = 0;
      if (data == null) {
         return false;
      } else {
         this.currentData = data;
         this.mode = mode;
         // Example: screen height 320 gives ty 220 and a cursor y of 197, 23 pixels above the
         // panel band.
         int ty = ScreenConfig.screenHeight - 100;
         this.scene.moveCursor(0, ty - 23);
         this.timeline.setSpeed(20, 20);
         Rect mrect = this.scene.getInnerRect();
         this.scene.getCursorRect();
         // The menu is anchored at the inner rectangle's origin before the record index is
         // selected.
         this.menuModel.setup(this.listener, mrect.x, mrect.y);
         this.menuModel.select(index);
          this.startPhaseOne();
         return true;
      }
   }

   public MenuModel getMenuModel() {
      return this.menuModel;
   }

   private void showLine() {
      int index = this.menuModel.getSelected();
      // Each line names its own portrait id, so the portrait can change from line to line.
      this.loadSprite(this.currentData.ids[index]);
      if (this.portrait != null) {
         this.portrait.setFrame(this.currentData.frames[index]);
         // A true flag restarts the portrait's sequence at state 0.
         if (this.currentData.flags[index]) {
            this.portrait.setSequenceState(0);
         }

         // Sides 1 and 2 place the portrait 50 pixels from the left edge; 3 and 4 place it 50
         // pixels from the right. Any other side keeps the previous portraitX.
         switch(this.currentData.sides[index]) {
            case 1:
            case 2:
               this.portraitX = 50;
               break;
            case 3:
            case 4:
               this.portraitX = ScreenConfig.screenWidth - 50;
         }
      }

      TextLayout effect = this.menuModel.layoutLine();
      // Text is shown even when no portrait loaded.
      this.effects.show(effect);
   }

   public boolean isRunning() {
      return this.phase != 0;
   }

   private void startPhaseOne() {
      // Slides from x equal to the screen width to 0 at the cursor's y; startPhaseFour below
      // slides from 0 to minus the screen width.
      this.timeline.moveTo(ScreenConfig.screenWidth, this.scene.getCursorY(), 0, scene.getCursorY());
       this.phase = 1;
   }

   private void startPhaseFour() {
      this.timeline.moveTo(0, this.scene.getCursorY(), -ScreenConfig.screenWidth, this.scene.getCursorY());
       this.phase = 4;
   }

   public void slideOut() {
      // Ignored when idle, and in phase 4 so an exit already under way is not restarted.
      if (this.isRunning()) {
         if (this.phase != 4) {
            this.startPhaseFour();
         }

      }
   }

   public void stop() {
      // Phase 0 makes isRunning false, so updatePhase and render then do nothing.
      this.effects.stop();
      this.menuModel.reset();
      this.phase = 0;
      this.portrait = null;
   }

   public void updatePhase() {
      if (this.isRunning()) {
         switch(this.phase) {
            case 1:
               this.waitAndCommit();
               break;
            case 2:
               this.runMode();
               break;
            case 3:
               this.countdown();
               break;
            case 4:
               this.waitTimeline();
         }

      }
   }

    private void waitTimeline() {
       if (this.timeline.advance()) {
          this.stop();
       }
    }

   private void countdown() {
      // Starting from 10, the timer reaches 0 on the tenth call; then the next line is shown, or
      // the panel slides out if none is left.
      --this.timer;
      if (this.timer <= 0) {
         if (this.menuModel.hasNextLine()) {
            this.menuModel.advance();
            this.showLine();
            this.phase = 2;
         } else {
            this.startPhaseFour();
         }

      }
   }

   private void waitAndCommit() {
      // The first line appears only once the slide-in ends.
      if (this.timeline.advance()) {
         this.showLine();
         this.phase = 2;
      }
   }

   private void runMode() {
      // Mode 3 and any value other than 1 or 2 fall to handleChoice.
      if (this.mode == 1) {
         this.applyChoices();
      } else if (this.mode == 2) {
         this.startCountdown();
      } else {
         this.handleChoice();
      }

   }

   public void render(Graphics g) {
      if (this.isRunning()) {
         this.drawHud(g);
         // Mode 1 draws two configurable slots; mode 3 draws fixed buttons 3 and 2.
         if (this.mode == 1) {
            if (this.showFirst) {
                ButtonBank.drawButton(g, this.firstSlot);
            }

            if (this.showSecond) {
                ButtonBank.drawButton(g, this.secondSlot);
            }
         } else if (this.mode == 3) {
             ButtonBank.drawButton(g, (byte)3);
             ButtonBank.drawButton(g, (byte)2);
         }

      }
   }

    private void applyChoices() {
        // Each branch sends its action id, resets all buttons, stops and takes its portal.
        if (showFirst && ButtonBank.getButton(firstSlot).isFinished()) {
            GameCanvas.inputHandler.handle(ActionIds.FIRST);
            ButtonBank.resetAll();
            this.exitToMenu();
        }

        if (showSecond && ButtonBank.getButton(secondSlot).isFinished()) {
            GameCanvas.inputHandler.handle(ActionIds.SECOND);
            ButtonBank.resetAll();
            this.returnToMap();
        }
    }

    public void exitToMenu() {
        this.stop();
        GameScreen.getInstance().usePortal(exitFirst);
    }

    public void returnToMap() {
        this.stop();
        GameScreen.getInstance().usePortal(exitCode);
    }

    private void startCountdown() {
        // If effects are not ready, phase stays 2 and this retries next frame.
        if (this.effects.isReady()) {
            this.timer = 10;
            this.phase = 3;
        }
    }

    private void handleChoice() {
       // The secondary button is checked first; input is cleared on every call whether or not a
       // button finished.
       if (ButtonBank.secondary.isFinished()) {
          ButtonBank.resetAll();
          this.reselect();
       } else if (ButtonBank.tertiary.isFinished()) {
          ButtonBank.resetAll();
          this.stop();
       }

       GameCanvas.inputHandler.clear();
    }

   /**
    * Sends the FIRST action, then advances a line only when effects are ready; otherwise it calls
    * effects.stop instead of advancing.
    */
   public void reselect() {
       GameCanvas.inputHandler.handle(ActionIds.FIRST);
      if (this.effects.isReady()) {
         if (this.menuModel.hasNextLine()) {
            this.menuModel.advance();
            this.showLine();
         } else {
            this.slideOut();
         }
      } else {
         this.effects.stop();
      }

   }

   private void drawHud(Graphics g) {
      this.scene.moveCursor(this.timeline.getCurrentX(), this.timeline.getCurrentY());
      // The portrait draws only in phases 2 and 3, 2 pixels below the cursor, stepping one frame
      // per render.
      if ((this.phase == 2 || this.phase == 3) && this.portrait != null) {
         this.portrait.draw(g, this.portraitX, this.scene.getCursorY() + 2);
         this.portrait.nextFrame();
      }

      this.scene.paintTiles(g, 0, 60);
      if (this.phase == 2 || this.phase == 3) {
         Rect inner = this.scene.getInnerRect();
         // Text is drawn sized to the panel's inner rectangle.
         this.effects.draw(g, inner.width, inner.height, 20, null);
      }

   }

   /**
    * The arrays run in parallel, one entry per line, and are read by showLine with the menu's
    * selected index.
    */
   private void storeData(int index, int[] ids, byte[] sides, boolean[] mirrors, byte[] frames, String mask) {
      UnitData data = new UnitData();
      data.ids = ids;
      data.sides = sides;
      data.flags = mirrors;
      data.frames = frames;
      this.cache.put(index, data);
   }
}

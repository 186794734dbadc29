package ui;

import game.GameScreen;
import game.MainCanvas;

import javax.microedition.lcdui.Graphics;

import script.ScriptQueue;

/**
 * Plays a cutscene: its /r29 script runs over the world, and play resumes when the commands the
 * script queued have all finished.
 */
public class StoryPlayer {

   private static StoryPlayer instance;

   public static StoryPlayer getInstance() {
      if (instance == null) {
         instance = new StoryPlayer();
      }
      return instance;
   }

   public void play(int script) {
      MainCanvas.runTalkScript(script);
   }

   public void update() {
      // Polled every frame. State 2 hands control back to play once runAll reports that every
      // queued command has finished.
      if (ScriptQueue.getInstance().runAll()) {
         GameScreen.getInstance().setState((byte)2);
      }
   }

   // the script's commands draw through the playfield, over the world already drawn
   public void draw(Graphics g) {
   }
}

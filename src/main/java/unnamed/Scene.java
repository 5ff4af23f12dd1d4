/*
 * Runs one screen through a script loaded into its own Interpreter. The host calls processInput,
 * update, paint and resume, each of which runs a numbered script function once the scene is
 * active. Once finished is set, all four stop running their script function. dispose alone always
 * runs function 5 and unloads the interpreter. A ChoiceMenu and a LoadingPopup can be layered over
 * the screen: the scene updates them, draws them above the script's output, and copies the chosen
 * menu item into result.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Scene {
   public String name;
   public Interpreter bridge;
   public ChoiceMenu menu;
   public LoadingPopup prompt;
   public boolean backgroundDrawn;
   public boolean active = true;
   public boolean finished;
   public boolean released;
   /**
    * Holds the chosen menu index for the update in which the menu finishes, and -1 otherwise.
    */
   public int result = -1;
   public static int backgroundColor = 9083018;

   public Scene(String name, byte[] code, byte[] extra) throws Exception {
	   
      this.name = name;
      this.bridge = new Interpreter(this);
      this.bridge.load(code);
   }

   public static Scene load(String name, byte[] code) throws Exception {
      return new Scene(name, code, null);
   }

   public void openMenu(String title, Object[] options, int x, int y, int type, boolean linkBridge, byte style, int selected) {
      this.menu = new ChoiceMenu(title, options, x, y, selected, type, true, 0, style);
      if (linkBridge) {
         this.menu.setBridge(this.bridge);
      }

      // Cleared so a selection from an earlier menu is not read as this menu's answer.
      this.result = -1;
      Game.refreshScene();
   }

   public void showPrompt(String message, boolean dismissible, boolean autoClose, boolean withCallback) {
      this.prompt = new LoadingPopup(message);
      if (dismissible) {
         this.prompt.enableDismiss();
      }

      if (autoClose) {
         this.prompt.setAutoCloseDelay(5000L);
      }

      if (withCallback) {
         this.prompt.setCallback(this.bridge);
      }

   }

   public void processInput() {
      if (this.bridge != null && !this.finished) {
         // Bridge function numbers: 1 resume, 2 input, 3 update, 4 paint, 5 dispose; most are
         // skipped once finished.
         this.bridge.runFunction(2);
      }
   }

   public void update() {
      if (this.finished) {
         return;
      }

      if (this.prompt != null) {
         this.prompt.handleInput();
         if (this.prompt.isClosed()) {
            this.prompt = null;
         }
      }

      // Runs before function 3, so the script sees result on the tick the menu finishes. With no
      // menu open, the next update resets it to -1.
      if (this.menu != null) {
         this.menu.update();
         if (this.menu.getFinished()) {
            this.result = this.menu.getSelected();
            this.menu = null;
         }
      } else {
         this.result = -1;
      }

      if (this.bridge != null) {
         this.bridge.runFunction(3);
      }

   }

   public static void drawBackground(Graphics g) {
      g.setColor(backgroundColor);
      g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
   }

   public void paint(Graphics g) {
      if (this.finished) {
         return;
      }

      // The fill is skipped once backgroundDrawn is set, leaving whatever is already on screen
      // beneath the script's drawing.
      if (!this.backgroundDrawn) {
         drawBackground(g);
      }

      if (this.bridge != null) {
         this.bridge.runFunction(4);
      }

      // Menu and prompt are drawn after the script, so they appear on top of it.
      if (this.menu != null) {
         this.menu.draw(g);
      }

      if (this.prompt != null) {
         this.prompt.draw(g);
      }

   }

   public void resume() {
      if (this.finished) {
         return;
      }

      if (this.bridge != null) {
         this.bridge.runFunction(1);
      }

   }

   public void dispose() {
      if (this.bridge != null) {
         this.bridge.runFunction(5);
         // The bridge is set to null after unloading, so a second dispose call does nothing.
         this.bridge.unload();
         this.bridge = null;
      }

   }

   public void setSelection(int slot) {
      if (this.menu != null) {
         // Only changes the menu's selected field; it has no effect when no menu is open.
         this.menu.selected = slot;
      }

   }
}

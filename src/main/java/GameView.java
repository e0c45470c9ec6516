/*
 * Full-screen canvas that passes key presses, key releases and being hidden to Main, and draws
 * each frame by having Main paint into the off-screen buffer and then flushing it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas {
   private final Main game;
   private Graphics graphics;
   
   GameView(Main main) {
      // False keeps key events flowing to keyPressed and keyReleased.
      super(false);
      game = main;
      setFullScreenMode(true);
      graphics = getGraphics();
   }

   protected final void showNotify() {
      GameFlow.markDirty(true);
   }

   protected final void hideNotify() {
      game.pauseGame();
   }

   protected final void keyPressed(int keyCode) {
      game.pressKey(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      game.releaseKey(keyCode);
   }

   public final void render() {
      game.paintGame(graphics, this.getWidth(), this.getHeight());
      // Copies the painted buffer to the display.
      flushGraphics();
   }

}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas {
   private final Main game;
   private Graphics graphics;
   
   GameView(Main gl) {
      // Passing false keeps key events flowing to keyPressed and keyReleased.
      super(false);
      game = gl;
      setFullScreenMode(true);
      graphics = getGraphics();
   }

   protected final void showNotify() {
      game.onShow();
   }

   protected final void hideNotify() {
      game.onHide();
   }

   protected final void keyPressed(int keyCode) {
      game.onKeyPressed(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      game.onKeyReleased(keyCode);
   }

   public final void render() {
      // Draws into the off-screen buffer, which flushGraphics then shows.
      game.paint(graphics, this.getWidth(), this.getHeight());
      flushGraphics();
   }

}

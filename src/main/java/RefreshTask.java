/*
 * Timer task that repaints the game, catching exceptions so the Timer thread keeps running.
 */
import java.util.TimerTask;

public final class RefreshTask extends TimerTask {
   private final Main game;

   public RefreshTask(Main game) {
      this.game = game;
   }

   public final void run() {
      try {
         this.game.repaint();
      } catch (Exception ignored) {
      }

   }
}

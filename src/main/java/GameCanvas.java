/*
 * Full-screen Nokia canvas that forwards painting and key events to Main, pauses the game when
 * hidden, and keeps the backlight on while the player is active.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {
   private final Main owner;
   private long lightWindowStart = 0L;

   public GameCanvas(Main owner) {
      this.owner = owner;
   }

   public final void paint(Graphics graphics) {
      this.keepLightsOn();
      this.owner.paintGame(graphics, this.getWidth(), this.getHeight());
   }

   public final void showNotify() {
   }

   public final void hideNotify() {
      this.owner.pauseGame();
   }

   public final void keyPressed(int keyCode) {
      // A key press restarts the five-second window, so the next refresh happens five seconds
      // after the press.
      this.lightWindowStart = GameFlow.getTime();
      this.owner.pressKey(keyCode);
   }

   public final void keyReleased(int keyCode) {
      this.owner.releaseKey(keyCode);
   }

   public final void repaintCanvas() {
      this.repaint();
   }

   // refresh the backlight at most every 5 s, and not once idle for a minute
   private void keepLightsOn() {
      long now;
      if ((now = GameFlow.getTime()) - this.lightWindowStart < 5000L) {
         return;
      }

      long lastPress;
      // A lastPressTime of 0 means no press has been recorded, so the light is still refreshed.
      if ((lastPress = this.owner.lastPressTime) > 0L && now - lastPress >= 60000L) {
         return;
      }

      // DeviceControl light 0 is the display backlight, set here to full level 100.
      DeviceControl.setLights(0, 100);
      this.lightWindowStart = now;
   }
}

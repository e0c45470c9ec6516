/*
 * Checks that hiding the canvas or opening the pause menu holds the game clock. Resuming with the
 * left soft key or with Continue must let the clock run on from the held value rather than jump by
 * the time spent paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest extends PlayHarness
{
	@Test
	public void hidingTheScreenOrMenuPausesAndResumeKeepsTheGameClock()
	{
		playFirstLevel();

		game.canvas.hideNotify();
		assertTrue("pause bar", game.isPaused());
		int held = gameTime();
		sleep(1500);
		assertEquals("clock held while hidden", held, gameTime());
		press(SOFT_LEFT);
		assertFalse("resumed", game.isPaused());
		assertEquals(1, GameFlow.getState());
		// The limit of 1000 ms allows for the 400 ms of sleeps inside press while the clock runs
		// again, but not for the 1500 ms spent hidden.
		assertTrue("clock goes on from where it stopped", gameTime() - held < 1000);

		press(SOFT_LEFT);
		assertEquals("pause menu", 25, GameFlow.getState());
		held = gameTime();
		sleep(1500);
		assertEquals("clock held in the pause menu", held, gameTime());
		pressAction(Canvas.FIRE);
		assertEquals("Continue", 1, GameFlow.getState());
		int now = gameTime();
		assertTrue("clock goes on from where it stopped", now > held && now - held < 1000);
	}
}

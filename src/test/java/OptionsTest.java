/*
 * Opens Options from the main menu and toggles Music, Autofire and Hard mode, with FIRE and also
 * with the left soft key. It then leaves the game through the pause menu's Exit and checks that
 * the stored options are read back in place of the defaults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest extends PlayHarness
{
	/** The list: Music, Autofire, Hard mode; 1 = on, 0 = off (the ring drawn beside the entry). */
	private static String shown()
	{
		return "" + game.getItemValue(0) + game.getItemValue(1) + game.getItemValue(2);
	}

	@Test
	public void eachToggleFlipsAndTheChoiceOutlivesTheMidlet()
	{
		// UP from Play wraps to Exit, and a second UP reaches the entry above it, Options (state
		// 15).
		pressAction(Canvas.UP);
		pressAction(Canvas.UP);
		pressAction(Canvas.FIRE);
		assertEquals(15, GameFlow.getState());
		assertEquals("Music", game.getItemName(0));
		assertEquals("Autofire", game.getItemName(1));
		assertEquals("Hard mode", game.getItemName(2));
		assertEquals("defaults", "110", shown());
		pressAction(Canvas.FIRE);
		assertEquals("010", shown());
		pressAction(Canvas.FIRE);
		assertEquals("110", shown());
		// Music goes off again (010), SOFT_LEFT on Autofire also toggles it (000), and FIRE on
		// Hard mode turns that on, which gives 001.
		pressAction(Canvas.FIRE);
		pressAction(Canvas.DOWN);
		press(SOFT_LEFT);
		pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
		assertEquals("001", shown());
		press(SOFT_RIGHT);
		assertEquals(9, GameFlow.getState());

		// leave through the pause menu's Exit
		while (!"Play".equals(GameFlow.getQueuedLabel(GameFlow.getCursor())))
			pressAction(Canvas.UP);
		playFirstLevel();
		press(SOFT_LEFT);
		assertEquals(25, GameFlow.getState());
		while (!"Exit".equals(GameFlow.getQueuedLabel(GameFlow.getCursor())))
			pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
		assertEquals(0, GameFlow.getState());

		// a new start begins from the defaults and reads "gamedata" back
		game.reloadOptions();
		game.loadSettings();
		assertFalse(game.isOptionOn(0));
		assertFalse(game.isOptionOn(2));
		assertTrue(game.isOptionOn(3));
	}
}

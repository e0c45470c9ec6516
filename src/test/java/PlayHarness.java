import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

/**
 * Brings a new player from the main menu into play and types codes on the keypad, as a player does.
 */
public abstract class PlayHarness extends MidletHarness
{
	/** Main menu: Play, Skip the story, FIRE on the briefing; the level card leads into play of level 1. */
	protected static void playFirstLevel()
	{
		pressAction(Canvas.FIRE);
		assertTrue("story", waitState(3, 3000));
		press(SOFT_RIGHT);
		assertTrue("briefing", waitState(6, 3000));
		pressAction(Canvas.FIRE);
		assertTrue("play", waitState(1, 6000));
	}

	/** '*', the digits, '#'. */
	protected static void typeCode(String digits)
	{
		press('*');
		for (int i = 0; i < digits.length(); i++)
			press(digits.charAt(i));
		press('#');
	}

	/** The game clock, brought up to date. */
	protected static int gameTime()
	{
		game.clock.refresh();
		return game.clock.getElapsed();
	}
}

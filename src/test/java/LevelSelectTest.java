/*
 * Wins level 1 by cheat code and goes back to the main menu through the pause menu. It then checks
 * that Play opens the level select, which lists the two unlocked levels with the last one played
 * under the cursor. FIRE on level 1 then leads through its briefing and level card into play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelSelectTest extends MidletHarness
{
	/**
	 * Presses each character as its key code, so '*', '#' and the digits reach the canvas as
	 * keypad keys.
	 */
	private static void type(String keys)
	{
		for (int i = 0; i < keys.length(); i++)
			press(keys.charAt(i));
	}

	@Test
	public void listsTheUnlockedLevelsAndFireStartsTheChosenOne()
	{
		// a new player: Play, skip the story, start level 1 and win it (code *7822#)
		pressAction(Canvas.FIRE);
		// SOFT_RIGHT skips the story, and SOFT_LEFT is the briefing's Start.
		press(SOFT_RIGHT);
		press(SOFT_LEFT);
		assertTrue(waitState(1, 5000));
		type("*7822#");
		assertEquals(32, GameFlow.getState());
		assertTrue("briefing of level 2", waitState(6, 8000));
		// back to the main menu through the pause menu
		press(SOFT_LEFT);
		assertTrue(waitState(1, 5000));
		press(SOFT_LEFT);
		while (!"Main menu".equals(GameFlow.getQueuedLabel(GameFlow.getCursor())))
			pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
		assertEquals(9, GameFlow.getState());

		pressAction(Canvas.FIRE);
		assertEquals("level select", 16, GameFlow.getState());
		assertEquals("levels 1 and 2 are unlocked", 2, game.getItemCount());
		assertEquals("1 Outpost", game.getItemName(0));
		assertEquals("2 Training", game.getItemName(1));
		// List positions count from 0, so position 1 is level 2.
		assertEquals("the last level played is under the cursor", 1, game.getPosition());
		pressAction(Canvas.UP);
		assertEquals(0, game.getPosition());
		pressAction(Canvas.FIRE);
		assertEquals(6, GameFlow.getState());
		assertEquals("Level 1", game.levelTitle);
		pressAction(Canvas.FIRE);
		assertEquals(22, GameFlow.getState());
		assertTrue(waitState(1, 5000));
		assertEquals(1, game.currentLevelNumber());
	}
}

/*
 * Plays two games ended by cheat code and checks the results screen. It checks the Score and Best
 * labels and both values as seven zero-padded digits. A lower second score must leave the best at
 * the first game's score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ResultsTest extends MidletHarness
{
	private static void type(String keys)
	{
		for (int i = 0; i < keys.length(); i++)
			press(keys.charAt(i));
	}

	/** From the main menu: Play, skip the story (typed out once, so the second time it opens on its pages), start level 1. */
	private static void startPlaying()
	{
		pressAction(Canvas.FIRE);
		// Only the first Play opens on state 3; a later Play waits for state 19 instead, and the
		// same soft keys then lead into play.
		if (GameFlow.getState() != 3)
			assertTrue(waitState(19, 3000));
		press(SOFT_RIGHT);
		press(SOFT_LEFT);
		assertTrue(waitState(1, 5000));
	}

	@Test
	public void resultsShowTheScoreAndTheBest()
	{
		startPlaying();
		type("*7267#"); // 5000 points
		int first = game.currentScore;
		assertTrue(first >= 50000);
		type("*3245#"); // game over
		assertEquals(33, GameFlow.getState());
		assertTrue(waitState(38, 6000));
		assertEquals("Score", game.getString(11));
		assertEquals("Best", game.getString(12));
		// Adding 10000000 and dropping the first digit pads the score to seven digits: 50000 gives
		// 10050000, then "0050000".
		assertEquals(String.valueOf(10000000 + first).substring(1), new String(game.scoreDigits));
		assertEquals(String.valueOf(10000000 + first).substring(1), new String(game.bestDigits));
		pressAction(Canvas.FIRE);
		assertEquals(9, GameFlow.getState());

		startPlaying();
		type("*3245#");
		assertTrue(waitState(38, 6000));
		assertEquals(String.valueOf(10000000 + game.currentScore).substring(1), new String(game.scoreDigits));
		// No points code is typed in this game, so its score stays below the first game's, and the
		// best must not change.
		assertTrue(game.currentScore < first);
		assertEquals("the best stays the first game's score", String.valueOf(10000000 + first).substring(1),
			new String(game.bestDigits));
	}
}

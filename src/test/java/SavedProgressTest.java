import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SavedProgressTest extends PlayHarness
{
	@Test
	public void unlockedLevelsAndBestScoreAreReadBackOnTheNextStart()
	{
		playFirstLevel();
		typeCode("7267");
		typeCode("4226"); // to the ending: every level unlocked and saved
		assertTrue("ending", waitState(37, 5000));
		int score = game.currentScore;
		press(SOFT_RIGHT);
		assertTrue("results", waitState(38, 3000));
		pressAction(Canvas.FIRE);
		assertTrue(waitState(9, 3000));

		// A new start of the MIDlet begins with nothing unlocked and no best score, then loads.
		game.unlockedLevels = new boolean[6];
		game.bestScore = 0;
		game.resetAll();
		for (int i = 0; i < 6; i++)
			assertTrue("level " + (i + 1) + " unlocked", game.unlockedLevels[i]);
		assertEquals("best score", score, game.bestScore);
		pressAction(Canvas.FIRE);
		assertTrue("Play offers the level select", waitState(16, 3000));
		assertEquals("six levels listed", 6, game.getItemCount());
	}
}

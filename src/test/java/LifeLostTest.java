import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LifeLostTest extends PlayHarness
{
	@Test
	public void lifeLostRestartsFromTheCheckpointAndGameOverKeepsTheBestScore()
	{
		playFirstLevel();
		typeCode("8653"); // unlock all, to play the turret level 4
		press(SOFT_LEFT);
		for (int i = 0; i < 3; i++)
			pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE); // Main menu
		assertTrue(waitState(9, 3000));
		pressAction(Canvas.FIRE);
		assertTrue("level select", waitState(16, 3000));
		for (int i = 0; i < 3; i++)
			pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
		assertTrue(waitState(6, 3000));
		pressAction(Canvas.FIRE);
		assertTrue(waitState(1, 6000));
		assertEquals(4, game.currentLevelNumber());
		typeCode("7443"); // shield, so that nothing ends the life before the checkpoint

		// The board loops after its first pass: sector 2 begins and the checkpoint is taken.
		for (int i = 0; i < 60 && !game.hasPrev; i++)
			sleep(1000);
		assertTrue("checkpoint", game.hasPrev);
		assertNotNull("turret healths captured", game.savedTiles);
		byte[] turrets = (byte[]) game.savedTiles.clone();
		int section = game.selectedLevel, scroll = game.savedScroll;
		assertTrue(waitState(1, 3000));
		sleep(2000);

		game.player.health = 0; // the ship is destroyed
		assertTrue("life lost", waitState(31, 5000));
		int score = game.frameIndex;
		assertTrue("level card", waitState(22, 6000));
		assertTrue("play again", waitState(1, 6000));
		assertEquals("one credit less", 1, game.credits);
		assertEquals("section", section, game.selectedLevel);
		assertTrue("from the checkpoint", game.baseY2 - scroll < 100);
		assertArrayEquals("turret healths", turrets, game.animData);
		assertEquals("score", score, game.frameIndex);
		assertEquals("full health", 32, game.player.health);
		sleep(3000);
		assertEquals("still playing", 1, GameFlow.getState());

		typeCode("5455"); // no credits left, ship destroyed
		assertTrue("game over", waitState(33, 5000));
		score = game.frameIndex;
		assertTrue("results", waitState(38, 6000));
		assertEquals("best score", score, game.gameMode);

		game.gameMode = 0; // as a new start of the MIDlet has it, before loading
		game.loadGame();
		assertEquals("best score read back from RMS", score, game.gameMode);
	}
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Level 4 lost by play after its checkpoint (the board wraps after 28.8 s): the retry starts there (section, score,
 * turret healths as captured) with a whole ship, one credit less, none of the lost attempt's actors, and the wave that
 * was still waiting to enter at the checkpoint. With no credits left, a lost ship ends the game and the results keep
 * the best score.
 */
public class CheckpointRetryTest extends Pilot
{
	static boolean hurt;

	@Test
	public void aLifeLostAfterTheCheckpointRestartsThereWithTheWaitingWave()
	{
		typeCode("8653");
		pressAction(Canvas.FIRE);
		startLevel(4);
		typeCode("7443"); // shield on until the checkpoint, so that it is reached
		assertEquals("board wrapped: checkpoint", 36, fly(SHOOT, 45000, () -> {}, 31, 32, 33, 36));
		byte[] turrets = (byte[]) game.savedSpriteHealth.clone();
		int section = game.sectionNumber;
		typeCode("7443"); // shield off
		assertTrue(waitState(1, 4000));

		// fly into the craft of the next wave: each contact costs health until the ship is lost
		assertEquals(31, fly(RAM, 30000, () -> hurt |= game.player.health > 0 && game.player.health < 32, 31, 32, 33));
		assertTrue("a contact cost health before the last one", hurt);

		int score = game.currentScore;
		Set<Actor> lost = new HashSet<Actor>();
		while (GameFlow.getState() == 31)
		{
			for (Actor a = game.actorList; a != null; a = a.nextActive())
				if (a != game.player)
					lost.add(a);
			sleep(20);
		}
		assertEquals(22, GameFlow.getState());
		assertTrue(waitState(1, 8000));
		assertEquals("one credit spent", 1, game.credits);
		assertEquals("section", section, game.sectionNumber);
		assertArrayEquals("turret healths", turrets, game.spriteHealth);
		assertEquals("score", score, game.currentScore);
		assertEquals(32, game.player.health);
		assertFalse(game.player.acted);
		for (Actor a = game.actorList; a != null; a = a.nextActive())
			assertFalse("type " + a.type + " left over from the lost attempt", lost.contains(a));

		// the wave waiting at the checkpoint (two craft 35 px either side) enters first
		int x = 0;
		for (long end = System.currentTimeMillis() + 8000; x == 0 && System.currentTimeMillis() < end; sleep(50))
			for (Actor a = game.actorList; a != null; a = a.nextActive())
				if (Actor.isEnemyCraft(a.type))
					x = Math.abs(screenX(a));
		assertTrue("first craft after the restart at " + x + " px", x >= 30);

		typeCode("5455"); // no credits left, and the ship is destroyed
		assertTrue("game over", waitState(33, 5000));
		score = game.currentScore;
		assertTrue("results", waitState(38, 6000));
		assertEquals("best score", score, game.bestScore);
	}
}

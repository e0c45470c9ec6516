import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The loss rules of their own: level 3 when the energy runs out, levels 5 and 6 when the escorted craft is lost. */
public class LevelLossTest extends Pilot
{
	private static void backToLevelSelect()
	{
		press(SOFT_LEFT);
		assertTrue(waitState(25, 3000));
		while (!"Main menu".equals(GameFlow.getQueuedLabel(GameFlow.getCursor())))
			pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
		assertTrue(waitState(9, 3000));
		pressAction(Canvas.FIRE);
		assertTrue(waitState(16, 3000));
	}

	@Test
	public void eachLevelIsLostByItsOwnRule()
	{
		typeCode("8653"); // unlock all six levels
		pressAction(Canvas.FIRE);
		startLevel(3);
		assertEquals(3, game.currentLevelNumber());
		game.drainEnergy(20); // seven craft let through at 3 each
		assertTrue("level 3: energy out, life lost", waitState(31, 4000));
		assertEquals(0, game.player.health);
		assertTrue(waitState(1, 10000));

		for (int level = 5; level <= 6; level++)
		{
			backToLevelSelect();
			startLevel(level);
			assertEquals(level, game.currentLevelNumber());
			sleep(1000);
			game.boss.health = 0; // the escorted craft is shot down
			assertTrue("level " + level + ": escort lost", waitState(31, 4000));
			assertTrue(waitState(1, 10000));
		}
	}
}

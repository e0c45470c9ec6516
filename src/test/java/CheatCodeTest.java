/*
 * Types each cheat code during level 1 play and checks its effect on the game fields: shield on
 * and off, score, full energy bars, all six levels unlocked, and then the level complete state 32.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatCodeTest extends PlayHarness
{
	@Test
	public void codesTypedDuringPlayDoWhatTheySay()
	{
		playFirstLevel();

		typeCode("7443");
		assertTrue("shield on", game.invulnerable && game.glowLevel == 3);
		int score = game.currentScore;
		typeCode("7267");
		// The check is for at least 50000 rather than exactly 50000, since the score is kept at
		// ten times the shown value and play goes on while the code is typed.
		assertTrue("+5000 points (shown x10)", game.currentScore - score >= 50000);
		typeCode("6249");
		assertEquals("full bars", 127, game.energyMax);
		assertEquals(127, game.energy);
		typeCode("7443");
		assertFalse("shield off", game.invulnerable || game.glowLevel != 0);
		typeCode("8653");
		for (int i = 0; i < 6; i++)
			assertTrue("level " + (i + 1) + " unlocked", game.unlockedLevels[i]);
		typeCode("7822");
		assertEquals("level complete", 32, GameFlow.getState());
	}
}

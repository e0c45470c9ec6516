import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The six levels played in turn from the level select, each to its own end.
 */
public class LevelPlayTest extends Pilot
{
	static boolean enemySeen, enemyShotSeen, pickupTaken;

	@Test
	public void eachLevelIsPlayedToItsOwnEnd()
	{
		typeCode("8653"); // unlock all six levels
		pressAction(Canvas.FIRE); // Play: more than one level unlocked -> level select
		assertEquals(16, GameFlow.getState());
		startLevel(1);
		assertEquals(1, GameFlow.getState());

		// the d-pad moves the ship, and the edge of the playfield stops it
		hold(game.canvas.getKeyCode(Canvas.LEFT));
		sleep(2500);
		hold(0);
		assertEquals(-48, screenX(game.player));

		// the shield stays on through every level (cheat code), so the automated player keeps its ship
		typeCode("7443");

		long[] seconds = { 60, 80, 60, 70, 40, 60 };
		for (int level = 1; level <= 6; level++)
		{
			assertEquals(level, game.currentLevelNumber());
			int score = game.currentScore;
			enemySeen = enemyShotSeen = false;
			int turrets = game.spriteCount;
			if (level == 6)
				game.blankRows = 1; // the only shortcut: the 78 blank rows before level 6's board are cut short
			assertEquals("level " + level + " won", 32, fly(SHOOT, seconds[level - 1] * 1000, () -> {
				for (Actor a = game.actorList; a != null; a = a.nextActive())
				{
					enemySeen |= Actor.isEnemyCraft(a.type);
					enemyShotSeen |= a.type == 12 || a.type == 14;
				}
				pickupTaken |= game.weaponLevel > 0 || game.comboLevel > 0;
			}, 31, 32, 33));
			assertTrue("level " + level + ": craft from the level data entered", enemySeen);
			assertTrue("level " + level + ": the craft fired", enemyShotSeen);
			assertTrue("level " + level + ": kills scored", game.currentScore > score + 2500);
			if (level == 4 || level == 6)
			{
				assertEquals("level " + level + ": three turrets on the board", 3, turrets);
				assertEquals("level " + level + ": every turret destroyed", 0, game.spriteCount);
			}
			if (level == 4)
				assertEquals("the energy bar follows the turrets left", 0, game.energy);
			if (level >= 5)
				assertTrue("level " + level + ": the escorted craft lives", game.boss != null && game.energy > 0);
			if (level == 6)
				assertEquals("the board's end was reached", 0, game.scrollSpeed);
			if (level < 6)
			{
				assertTrue("level " + level + " complete -> briefing of the next", waitState(6, 8000));
				enterLevel();
			}
		}
		assertTrue("a pickup was taken", pickupTaken);
		assertTrue("after the last level, the ending", waitState(35, 8000));
	}
}

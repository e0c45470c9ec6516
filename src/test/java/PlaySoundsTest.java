/*
 * Plays level 1 and polls the Nokia Sound objects in the game's sound slots. The level start, a
 * shot, a hit and a pickup must each be heard. After sound effects are switched off, no slot from
 * 12 to 17 may play while firing goes on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class PlaySoundsTest extends PlayHarness
{
	private static final int LEVEL_START = 3, SHOT = 12, HIT = 13, PICKUP = 14, ENEMY_SHOT = 17;

	/**
	 * A state of 0 counts as playing here; with effects off the test expects state 1.
	 */
	private static boolean playing(int slot)
	{
		return ((Sound) game.soundAt(slot)).getState() == 0;
	}

	@Test
	public void shotsHitsPickupsAndLevelStartSoundOnlyWithSoundEffectsOn()
	{
		playFirstLevel();
		sleep(300);
		assertTrue("level start", playing(LEVEL_START));

		sleep(800); // the game clock starts from 0 on the level card: the first shot after 750 ms
		pressAction(Canvas.FIRE);
		assertTrue("shot", playing(SHOT));
		boolean hit = false, pickup = false;
		// Polls every 5 ms for up to 40 s because a short sound can start and end between checks,
		// and stops as soon as both sounds have been seen.
		for (long end = System.currentTimeMillis() + 40000; !(hit && pickup) && System.currentTimeMillis() < end; sleep(5))
		{
			hit |= playing(HIT);
			pickup |= playing(PICKUP);
		}
		assertTrue("hit", hit);
		assertTrue("pickup", pickup);

		game.setSfxEnabled(false);
		int shots = game.lastShotTime;
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; sleep(5))
			for (int slot = SHOT; slot <= ENEMY_SHOT; slot++)
				assertEquals("slot " + slot + " with sound effects off", 1, ((Sound) game.soundAt(slot)).getState());
		// lastShotTime changing shows that shots are still fired, so the silence comes from the
		// switch and not from a lack of shots.
		assertTrue("still firing", game.lastShotTime != shots);
	}
}

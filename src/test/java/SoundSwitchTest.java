/*
 * Checks that switching Music off in Options stops the menu tune and keeps it from starting again
 * in the main menu. It also checks that with sound effects off a new shot leaves the shot slot
 * silent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class SoundSwitchTest extends PlayHarness
{
	private static final int PLAYING = 0, MENU_TUNE = 1, SHOT = 12;

	private static int soundState(int slot)
	{
		return ((Sound) game.soundAt(slot)).getState();
	}

	@Test
	public void aSwitchedOffSlotStartsNoSound()
	{
		assertEquals("the menu tune plays", PLAYING, soundState(MENU_TUNE));
		// Two UPs from Play reach Options, whose first entry is Music, so FIRE toggles Music.
		pressAction(Canvas.UP);
		pressAction(Canvas.UP);
		pressAction(Canvas.FIRE);
		assertEquals("Music", game.getItemName(0));
		pressAction(Canvas.FIRE);
		assertTrue("Music off stops it", soundState(MENU_TUNE) != PLAYING);
		press(SOFT_RIGHT);
		assertEquals(9, GameFlow.getState());
		assertTrue("back in the main menu it does not start again", soundState(MENU_TUNE) != PLAYING);

		// The main menu keeps its cursor on Options, so UP is pressed until Play is under it.
		while (!"Play".equals(GameFlow.getQueuedLabel(GameFlow.getCursor())))
			pressAction(Canvas.UP);
		playFirstLevel();
		sleep(800); // the game clock starts from 0 on the level card: the first shot after 750 ms
		pressAction(Canvas.FIRE);
		assertEquals("a shot is heard", PLAYING, soundState(SHOT));
		game.setSfxEnabled(false);
		// Switching effects off also stops the shot sound that is already playing.
		assertTrue(soundState(SHOT) != PLAYING);
		sleep(800);
		pressAction(Canvas.FIRE);
		assertTrue("sound effects off: the next shot is silent", soundState(SHOT) != PLAYING);
	}
}

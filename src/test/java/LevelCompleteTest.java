import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A level complete unlocks the next level, saves it to RMS "savegame" and offers it in the level select.
 */
public class LevelCompleteTest extends Pilot
{
	@Test
	public void completingALevelUnlocksTheNextSavesItAndOffersIt() throws Exception
	{
		// a new player has only level 1: Play opens the prologue, Skip leads to the briefing
		pressAction(Canvas.FIRE);
		assertEquals(3, GameFlow.getState());
		press(SOFT_RIGHT);
		assertTrue(waitState(6, 3000));
		pressAction(Canvas.FIRE);
		assertTrue(waitState(1, 6000));
		assertEquals(1, game.currentLevelNumber());

		typeCode("7822"); // complete the level (cheat code)
		assertTrue(waitState(32, 3000));
		RecordStore store = RecordStore.openRecordStore("savegame", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		assertEquals("level 2 unlocked in the save", 1, saved[1]);
		assertEquals("level 3 still locked", 0, saved[2]);

		// on to the briefing of level 2, then from its play back to the main menu
		assertTrue(waitState(6, 8000));
		assertEquals(2, game.currentLevelNumber());
		pressAction(Canvas.FIRE);
		assertTrue(waitState(1, 6000));
		press(SOFT_LEFT);
		assertEquals(25, GameFlow.getState());
		while (!"Main menu".equals(GameFlow.getQueuedLabel(GameFlow.getCursor())))
			pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
		assertEquals(9, GameFlow.getState());

		// Play now leads to the level select, which lists both levels
		pressAction(Canvas.FIRE);
		assertEquals(16, GameFlow.getState());
		assertEquals(2, game.getItemCount());
		assertEquals(game.getString(51), game.getItemName(1));
		startLevel(2);
		assertEquals(2, game.currentLevelNumber());
	}
}

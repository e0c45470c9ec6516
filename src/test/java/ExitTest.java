/*
 * Starts with no record stores, picks Exit in the main menu and checks three things: state 0, no
 * MIDlet context left, and RMS "gamedata" record 1 holding the three option bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends MidletHarness
{
	@Test
	public void exitInTheMainMenuSavesAndEndsTheMidlet() throws Exception
	{
		assertNull("nothing saved yet", RecordStore.listRecordStores());
		// UP from Play, the first entry, wraps to Exit, the last one.
		pressAction(Canvas.UP);
		assertEquals("Exit", GameFlow.getQueuedLabel(GameFlow.getCursor()));
		pressAction(Canvas.FIRE);
		assertEquals(0, GameFlow.getState());
		assertNull("notifyDestroyed ended the MIDlet", MIDletBridge.getMIDletContext(game));
		RecordStore store = RecordStore.openRecordStore("gamedata", false);
		assertArrayEquals("the options as they stand: Music, Autofire on, Hard mode off", new byte[] { 1, 1, 0 },
			store.getRecord(1));
		store.closeRecordStore();
	}
}

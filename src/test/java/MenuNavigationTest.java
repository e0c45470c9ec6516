/*
 * Walks the main menu by key presses. The cursor wraps from top to bottom, FIRE opens Help and
 * then Play, and each soft key acts by its label. An unlabelled soft key is ignored, and Back
 * returns to the menu with its cursor kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuNavigationTest extends MidletHarness
{
	private static String entryUnderCursor()
	{
		return GameFlow.getQueuedLabel(GameFlow.getCursor());
	}

	@Test
	public void cursorWrapsFireActivatesAndSoftKeysDoWhatTheirLabelsSay()
	{
		assertEquals("Play", entryUnderCursor());
		pressAction(Canvas.UP);
		assertEquals("UP from the top wraps to the bottom", "Exit", entryUnderCursor());
		// From Exit, the first DOWN wraps to Play and the next two reach Help, the third entry.
		pressAction(Canvas.DOWN);
		pressAction(Canvas.DOWN);
		pressAction(Canvas.DOWN);
		assertEquals("Help", entryUnderCursor());
		pressAction(Canvas.FIRE);
		assertEquals(12, GameFlow.getState());
		// Slot 0 is the left soft key and slot 1 the right one; Help labels only the right one.
		assertNull(GameFlow.getSlotLabel(0));
		assertEquals("Back", GameFlow.getSlotLabel(1));
		press(SOFT_LEFT);
		assertEquals("an unlabelled soft key does nothing", 12, GameFlow.getState());
		press(SOFT_RIGHT);
		assertEquals(9, GameFlow.getState());
		assertEquals("the menu keeps its cursor", "Help", entryUnderCursor());

		// Two UPs from Help lead back to Play.
		pressAction(Canvas.UP);
		pressAction(Canvas.UP);
		pressAction(Canvas.FIRE);
		assertEquals(3, GameFlow.getState());
		assertEquals("Next", GameFlow.getSlotLabel(0));
		assertEquals("Skip", GameFlow.getSlotLabel(1));
		press(SOFT_RIGHT);
		assertEquals("Skip goes to the briefing", 6, GameFlow.getState());
		assertEquals("Start", GameFlow.getSlotLabel(0));
		press(SOFT_LEFT);
		assertEquals("Start shows the level card", 22, GameFlow.getState());
	}
}

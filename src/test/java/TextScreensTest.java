/*
 * Drives the game with harness key presses and reads the Dialog's private fields by reflection to
 * check its text screens. It covers paging forward and back in one dialog, and a dialog whose
 * shown text changes to string 44 after a wait. It covers text revealed letter by letter that then
 * moves the flow on without a key press, and a slot label offered only on the last page. It also
 * covers how setText drops an underscore mark.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextScreensTest extends MidletHarness
{
	/** Reads a private counter of the dialog box (how much of its text is shown). */
	private static int dialogInt(Dialog dialog, String name) throws Exception
	{
		Field field = Dialog.class.getDeclaredField(name);
		// The fields are private, so getInt would throw IllegalAccessException without this.
		field.setAccessible(true);
		return field.getInt(dialog);
	}

	/** The text the dialog box has laid out (all boxes share one character buffer). */
	private static String dialogText(Dialog dialog) throws Exception
	{
		Field chars = Dialog.class.getDeclaredField("chars");
		chars.setAccessible(true);
		// The buffer is static, hence get(null); only its first textLength characters belong to
		// this box.
		return new String((char[]) chars.get(null), 0, dialogInt(dialog, "textLength"));
	}

	@Test
	public void helpPagesAboutTogglesAndTheStoryIsTypedThenPaged() throws Exception
	{
		pressAction(Canvas.DOWN);
		pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
		assertEquals("help", 12, GameFlow.getState());
		Dialog help = game.getStateDialog();
		assertTrue(help.pageCount() > 1);
		pressAction(Canvas.DOWN);
		assertEquals(1, help.currentPage);
		pressAction(Canvas.UP);
		assertEquals(0, help.currentPage);
		press(SOFT_RIGHT);

		pressAction(Canvas.UP);
		pressAction(Canvas.FIRE);
		assertEquals("about", 14, GameFlow.getState());
		Dialog about = game.getStateDialog();
		assertEquals(game.versionText(), dialogText(about));
		// Polls up to 80 times at 100 ms, so the assertion below waits about 8 seconds at most.
		for (int i = 0; i < 80 && !dialogText(about).equals(game.getString(44)); i++)
			sleep(100);
		assertEquals("the version line gives way to the about text", game.getString(44), dialogText(about));
		press(SOFT_RIGHT);

		pressAction(Canvas.UP);
		pressAction(Canvas.FIRE);
		assertEquals("a new player's Play starts the prologue", 3, GameFlow.getState());
		Dialog prologue = game.getStateDialog();
		sleep(1500);
		int typed = dialogInt(prologue, "revealed");
		// Mid-reveal the count must lie strictly between none and the whole text.
		assertTrue(typed > 0 && typed < dialogInt(prologue, "textLength"));
		sleep(1000);
		assertTrue("typed out letter by letter", dialogInt(prologue, "revealed") > typed);
		assertTrue("once typed out it moves on by itself", waitState(30, 40000));
		assertTrue(waitState(19, 3000));

		Dialog pages = game.getStateDialog();
		for (int i = 0; i < 30 && pages.pageCount() < 2; i++)
			sleep(100); // laid out into pages on its first frame
		assertTrue(pages.pageCount() > 1);
		assertNull("Start only on the last page", GameFlow.getSlotLabel(0));
		assertEquals("Skip", GameFlow.getSlotLabel(1));
		// Presses DOWN pageCount minus one times: with 3 pages, two presses land on page 2.
		for (int page = 1; page < pages.pageCount(); page++)
			pressAction(Canvas.DOWN);
		assertEquals(pages.pageCount() - 1, pages.currentPage);
		assertEquals("Start", GameFlow.getSlotLabel(0));
		pressAction(Canvas.FIRE);
		assertEquals("briefing of level 1", 6, GameFlow.getState());
	}

	@Test
	public void aSoftHyphenLeavesTheOtherLinesInPlace() throws Exception
	{
		Dialog box = new Dialog(game);
		box.init(844596736819221L, 1, 3);
		// Holding the game's monitor keeps other code that locks on game from rewriting the shared
		// buffer between setText and the read.
		synchronized (game)
		{
			box.setText("Con_trols|Arrows move");
			// Both strings are 21 characters: removing the underscore shortens the first line by
			// one, and a space after the bar restores the length.
			assertEquals("the mark goes, its line keeps its length", "Controls| Arrows move", dialogText(box));
		}
	}
}

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless device, in this JVM (Surefire gives every test class a JVM of its
 * own), and presses keys on its canvas as a player does.
 */
public abstract class MidletHarness
{
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	protected static Main game;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		if (game != null)
			return;
		Headless.main(new String[] { "--appclassloader", "system", "Main" });
		for (int i = 0; i < 200 && Main.instance == null; i++)
			Thread.sleep(50);
		game = Main.instance;
		assertTrue("main menu after splash and loading", waitState(9, 30000));
		sleep(500); // the menu's enter action runs after its first frame
	}

	protected static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	protected static void press(int keyCode)
	{
		game.canvas.keyPressed(keyCode);
		sleep(150);
		game.canvas.keyReleased(keyCode);
		sleep(250);
	}

	/** Presses the device key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
	protected static void pressAction(int gameAction)
	{
		press(game.canvas.getKeyCode(gameAction));
	}

	protected static boolean waitState(int state, long ms)
	{
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(50))
			if (GameFlow.getState() == state)
				return true;
		return false;
	}
}

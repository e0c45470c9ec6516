/*
 * Checks Main's angle and trigonometry helpers against known values, and the StopWatch's pause,
 * resume and reset, without starting the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The static rules the play rests on: angles and their tables, and the pausable game clock. */
public class RulesTest
{
	@Test
	public void anglesAndTrigonometryFollowTheTables()
	{
		assertEquals(0, Main.angleOf(Main.packPoint(40, 0)));
		assertEquals(270, Main.angleOf(Main.packPoint(0, -40)));
		assertEquals(45, Main.angleOf(Main.packPoint(40, 40)));
		// The off-axis angles are checked to within 1 degree: atan2 of (20, -40) is about 153.4.
		assertEquals(153, Main.angleOf(Main.packPoint(-40, 20)), 1);
		assertEquals(297, Main.angleOf(Main.packPoint(20, -40)), 1);
		assertEquals(500, Main.sinScaled(30, 1000));
		assertEquals(-500, Main.sinScaled(210, 1000));
		// Negative angles are accepted: -240 degrees is 120 degrees, whose cosine is -0.5, so the
		// result scaled by 1000 is -500.
		assertEquals(-500, Main.cosScaled(-240, 1000));
		assertEquals(1000, Main.sinScaled(90, 1000));
	}

	@Test
	public void theClockHoldsWhilePausedAndResumes() throws Exception
	{
		StopWatch watch = new StopWatch(null);
		watch.start();
		Thread.sleep(100);
		watch.pause();
		int atPause = watch.getElapsed();
		assertTrue(atPause >= 90);
		Thread.sleep(300);
		watch.refresh();
		assertEquals(atPause, watch.getElapsed());
		watch.start();
		Thread.sleep(50);
		watch.refresh();
		// After 50 ms of running again the time must grow by 40 to under 250 ms, so the 300 ms
		// spent paused were not counted.
		assertTrue(watch.getElapsed() >= atPause + 40 && watch.getElapsed() < atPause + 250);
		watch.reset();
		assertEquals(0, watch.getElapsed());
	}
}

/*
 * Checks that the game stops refreshing the backlight through DeviceControl after about a minute
 * without key presses, and that the next key press brings the refresh back with light 0 at level
 * 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

public class BacklightTest extends MidletHarness
{
	@Test
	public void aKeyPressBringsTheBacklightBackAfterAnIdleMinute()
	{
		pressAction(Canvas.DOWN);
		long pressed = System.currentTimeMillis();
		// Sleeps only what is left of 61 s counted from the press, so the time the press itself
		// took is not added twice.
		sleep(61000 - (System.currentTimeMillis() - pressed));
		int calls = DeviceControl.lightCalls;
		sleep(5500);
		assertEquals("idle for a minute: no refresh", calls, DeviceControl.lightCalls);

		pressAction(Canvas.UP);
		for (int i = 0; i < 70 && DeviceControl.lightCalls == calls; i++)
			sleep(100);
		assertTrue("the key press brings the refresh back", DeviceControl.lightCalls > calls);
		assertEquals(0, DeviceControl.lastLight);
		assertEquals(100, DeviceControl.lastLevel);
	}
}

/*
 * Checks that once the harness has started the game, the flow state reads 9.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends MidletHarness
{
	@Test
	public void splashAndLoadingLeadToTheMainMenu()
	{
		assertEquals(9, GameFlow.getState());
	}
}

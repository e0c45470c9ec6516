/**
 * A stopwatch tracks elapsed time with pause/resume support, preserving
 * accumulated time across pauses.
 */
final class StopWatch
{

	/**
	 * Elapsed time as of the last refresh.
	 */
	private int elapsed;
	/**
	 * Total accumulated pause time (sum of all pause periods).
	 */
	private long accumulated;
	/**
	 * Time when pause started; used to calculate pause duration on resume.
	 */
	private long pausedAt;
	/**
	 * Time when watch first started; base for elapsed calculation.
	 */
	private long startedAt;
	// current state: 0=reset, 1=running, 2=paused
	private int state;
	// parent stopwatch providing time source; if null, use System.currentTimeMillis()
	private StopWatch parent;
	// one random source shared by the whole game
	private static final java.util.Random generator = new java.util.Random();

	/**
	 * Initializes stopwatch in reset state with given parent time source.
	 * Call start() to begin tracking elapsed time.
	 *
	 * @param parent time source stopwatch, or null to use system clock
	 */
	StopWatch(StopWatch parent)
	{
		state = 0;
		this.parent = parent;
	}

	/**
	 * Returns the elapsed time computed by the last refresh (pause time excluded).
	 *
	 * @return elapsed time in milliseconds
	 */
	final int getElapsed()
	{
		return elapsed;
	}

	/**
	 * Starts the stopwatch from reset state,
	 * or resumes from paused state (adds pause duration to accumulated time).
	 */
	final void start()
	{
		long current = now();
		switch(state)
		{
			// first start
			case 0:
			startedAt = current;
			break;

			// resume
			case 2:
			// The whole pause should be excluded.
			accumulated += current - pausedAt;
			break;
		}
		// running
		state = 1;
		refresh();
	}

	/**
	 * Pauses the stopwatch, pausing time accumulation until resumed; only a running watch pauses.
	 */
	final void pause()
	{
		if(state != 1)
			return;
		refresh();
		pausedAt = now();
		state = 2;
	}

	/**
	 * Resets the stopwatch to zero, discarding all accumulated time.
	 */
	final void reset()
	{
		elapsed = 0;
		pausedAt = 0L;
		startedAt = 0L;
		accumulated = 0L;
		state = 0;
	}

	/**
	 * Updates the stored elapsed time. If stopwatch is running,
	 * calculates elapsed time since start (and subtracting any pause time).
	 */
	final void refresh()
	{
		if(state == 1)
			elapsed = (int)(now() - startedAt - accumulated);
	}

	/**
	 * Returns current time in milliseconds. Uses parent stopwatch if available, otherwise system clock.
	 *
	 * @return current time in ms
	 */
	private final long now()
	{
		if(parent == null)
			return System.currentTimeMillis();
		else
			return parent.getElapsed();
	}

	/**
	 * Returns a random non-negative int from the shared generator.
	 *
	 * @return random value in 0..Integer.MAX_VALUE
	 */
	static int random()
	{
		return generator.nextInt() >>> 1;
	}
}

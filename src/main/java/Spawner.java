/**
 * Entity that moves along a table of timed position steps and fires bolt volleys
 * for kinds 7, 8 and 9.
 *
 * @see Entity for base class
 */
public class Spawner extends Entity
{

	// base bolt speeds
	private static final short offsetA = (short)(Main.scale / 35);
	private static final short offsetB = (short)(Main.scale / 35);

	// animation frame tick offset [delays, positions, values]
	private int frames[][];
	private byte step;

	// timestamp for current step
	private int stepTime;

	// interval between volleys
	short pause;

	// time of the last volley
	int clock;

	// target hi word position of the current step
	private short target2;

	// current step's offset added to the lo word
	private byte frameValue;
	/**
	 * Aim selector for kind 7 volleys; reset to -1 after each volley.
	 */
	byte mode;

	byte kind2;
	/**
	 * Time at which holding began. While positive, movement follows prevTime
	 * instead of the step table.
	 */
	int holdTimer;

	// initial delay offset
	short delayOffset;
	/**
	 * Constructor: inherits Entity fields.
	 */
	public Spawner(Main game)
	{
		super(game);
	}

	/**
	 * Returns the current step's value, or 0 past the end of the table.
	 */
	final int getCurrent()
	{
		if(frames != null && step < frames[0].length)
			return frames[2][step];
		else
			return 0;
	}

	/**
	 * Sets up the step table and rewinds to its first step.
	 *
	 * @param newFrames 3 rows: [0]=delays, [1]=x offsets, [2]=y values
	 */
	final void setTable(int newFrames[][])
	{
		frames = newFrames;
		step = 0;
	}

	/**
	 * Reads the current step into target position and value.
	 */
	final void loadStep()
	{
		if(step < frames[0].length)
		{
			stepTime = game.clock.getElapsed();
			target2 = (short)(Main.hiWord(time) + frames[1][step]);
			frameValue = (byte)frames[2][step];
		}
	}

	/**
	 * Main update loop: step table movement, hold, auto-fire timer.
	 *
	 * @param timestamp current elapsed time in milliseconds
	 */
	final void update(int timestamp)
	{
		// health drops to 0 once holding has lasted over 1500 ms
		if(holdTimer > 0 && timestamp - holdTimer > 1500)
			health = 0;
		int hi = Main.hiWord(time);
		int lo = Main.loWord(time);
		int delta = 0;
		// End of the step table: no movement.
		if(step >= frames[0].length)
		{
			delta = 0;
		} else
		{
			// Check if current frame's delay has ellapsed
			int wait = timeToNext(timestamp - stepTime);
			// Delay has expired. Queue next frame.
			if(wait <= 0)
				delta = pickNext(hi);
			else
				// Delay still pending.
				delta = pick(hi, wait);
		}
		if(holdTimer > 0)
		{
			int drift = hi - Main.hiWord(prevTime);
			if(drift != 0)
			{
				delta = drift;
			} else
			{
				// default alternating
				delta = jitter % 2 != 0 ? -5 : 5;
				frameValue = -2;
			}
		}
		// Fire once the pause since the last volley has elapsed.
		if(pause > 0 && timestamp - clock > pause)
		{
			fire();
			clock = timestamp;
			if(kind == 7)
				mode = (byte)-1;
		}
		moveTo(this, Main.packLong(hi + delta, lo + frameValue));

		setState(delta);
	}

	/**
	 * Reset wave fire delay after firing gameBolts.
	 */
	final void resetClock()
	{
		clock = game.clock.getElapsed() - pause + delayOffset;
	}

	/**
	 * Checks if current time falls within the "prepare to fire" window.
	 * A prepare window is 480ms wide and starts before the volley fires.
	 *
	 * @param timestamp current elapsed time in milliseconds
	 * @return true if within prepare window, false otherwise
	 */
	final boolean isInWindow(int timestamp)
	{
		int sinceFire = timestamp - clock;
		if(sinceFire > pause - 480 && sinceFire < pause)
			return true;
		else
			return false;
	}

	/**
	 * Chooses the movement while the current step's delay is still running.
	 * Advances when on target and the step has an x offset.
	 *
	 * @param hi hi word of current position (x coordinate)
	 * @param ticks ticks until next frame should play
	 * @return position update delta (sign indicates direction)
	 */
	private final int pick(int hi, int ticks)
	{
		int result = 0;
		int gap = target2 - hi;
		if (gap == 0 && frames[1][step] != 0)
			result = advanceAndPick(hi);
		else
			result = scaledOffset(hi, ticks);
		return result;
	}

	/**
	 * Advances to the next step, then interpolates toward it using its delay.
	 *
	 * @param hi hi word of current position (x coordinate)
	 * @return result offset from scaledOffset(hi, nextDelay)
	 */
	private final int advanceAndPick(int hi)
	{
		advance2();
		return scaledOffset(hi, timeToNext(0));
	}

	/**
	 * Delay has expired. If not yet on target, moves the whole remaining gap;
	 * if exactly on target, advances.
	 *
	 * @param hi hi word of current position (x coordinate)
	 * @return remaining gap, or the offset after advancing
	 */
	private final int pickNext(int hi)
	{
		int gap = target2 - hi;
		int result;
		if(gap != 0)
		{
			result = gap;
			// reached exact match. Advance to next keyframe.
		} else
		{
			result = advanceAndPick(hi);
		}
		return result;
	}

	/**
	 * Moves to the next step and loads it unless holding.
	 */
	private final void advance2()
	{
		step++;
		if(holdTimer <= 0)
			loadStep();
	}
	/**
	 * Returns ticks remaining before the current step's delay expires.
	 * Values below 30 become 0; values from 30 to 59 become 60.
	 *
	 * @param elapsed ticks already elapsed this frame
	 * @return remaining ticks, or 0 if no delay
	 */
	private int timeToNext(int elapsed)
	{
		if(step >= frames[0].length)
			return 0;
		int remaining = frames[0][step] - elapsed;
		if(remaining < 60)
			if(remaining < 30)
				remaining = 0;
			else
				remaining = 60;
		return remaining;
	}

	/**
	 * Computes interpolation offset between current position and target keyframe position.
	 * Divides gap by delay duration to get per-frame offsets.
	 *
	 * @param hi hi word of current position
	 * @param ticks ticks until next frame
	 * @return integer offset for this interpolation step
	 */
	private int scaledOffset(int hi, int ticks)
	{
		if(step >= frames[0].length)
			return 0;
		int gap = target2 - hi;
		int steps = ticks / 60;
		int result;
		if(steps == 0)
			result = gap;
		else
			result = gap / steps;
		return result;
	}

	/**
	 * Fires projectiles based on kind.
	 * Each kind calls computeAimPoint for the origin, then spawnBolt with wave type.
	 * Updates bulletCount and armor2 for spawn counts.
	 */
	final void fire()
	{
		game.playSound(11);
		Main.playEffect(getRange());
		Spawner self = this;
		switch(kind)
		{
			case 7:
			{
				long aim;
				if(self.mode == 0)
					aim = computeAimPoint(true, false, 270);
				else if(self.mode == 1)
					aim = computeAimPoint(false, false, 270);
				else				
					aim = computeAimPoint(false, true, 270);
				game.armor2++;
				game.spawnBolt(this, aim, heading, scaleBy(offsetA, self.getCurrent()), (byte)12, false);
				break;
			}

			case 8:
			{
				short heading=(short)Main.angleOf(Main.subFixed(game.focus.time,time));
				if (heading>90&&heading<200)
					heading=200;
				else
					if (heading>0&&heading<90)
						heading=340;
				game.bulletCount += 2;
				spawnPair(scaleBy(offsetB, self.getCurrent()), (byte)14, heading);
				break;
			}

			case 9:
				game.armor2 += 2;
				spawnPair(scaleBy(offsetA, self.getCurrent()), (byte)12, heading);
				break;

		}
	}

	/**
	 * Computes projectile speed increment from interpolation delta.
	 *
	 * @param baseSpeed base projectile speed for this kind
	 * @param delta interpolation offset (0 = stable, signed = direction)
	 * @return final projectile speed truncated to short
	 */
	private short scaleBy(int baseSpeed, int delta)
	{
		return (short)(baseSpeed + Main.absValue(delta) / 2);
	}

	/**
	 * Spawns two gameBolts from separate origin points.
	 *
	 * @param speed projectile speed
	 * @param waveType bullet trajectory type (e.g., 12, 14)
	 * @param spread bolt direction in degrees
	 */
	private void spawnPair(short speed, byte waveType, short spread)
	{
		game.spawnBolt(this, computeAimPoint(true, false, 270), spread, speed, waveType, false);
		game.spawnBolt(this, computeAimPoint(false, true, 270), spread, speed, waveType, false);
	}

	/**
	 * Sets animation variant from the movement delta.
	 *
	 * @param delta movement delta (0 = still, <0 = variant 1, >0 = variant 3)
	 */
	final void setState(int delta)
	{
		game.clock.getElapsed();
		if(delta == 0)
			variant = (byte)2;
		else
			if(delta < 0)
				variant = (byte)1;
			else
				variant = (byte)3;
	}

}

import javax.microedition.lcdui.Canvas;

/**
 * An automated player for the level tests: it reads the actors on the playfield and holds the d-pad and the fire
 * key ('5') on the game's canvas as a player would, one decision every 50 ms.
 */
public abstract class Pilot extends PlayHarness
{
	/** Fire at what comes down (and dodge it), or fly into it without firing. */
	protected static final int SHOOT = 0, RAM = 1;

	private static int heldDirection;
	private static boolean fireHeld;

	/** From the level select (state 16): moves the list cursor to the level and starts it through the briefing. */
	protected static void startLevel(int level)
	{
		while (game.levelIndex != level - 1)
			pressAction(game.levelIndex < level - 1 ? Canvas.DOWN : Canvas.UP);
		pressAction(Canvas.FIRE);
		waitState(6, 3000);
		enterLevel();
	}

	/** From the briefing (state 6): FIRE shows the level card (22), a key press starts the level. */
	protected static void enterLevel()
	{
		pressAction(Canvas.FIRE);
		waitState(22, 3000);
		pressAction(Canvas.FIRE);
		waitState(1, 6000);
	}

	protected static int screenX(Actor a)
	{
		return Main.toScreenX(Main.unpackX(a.position), 0);
	}

	protected static int screenY(Actor a)
	{
		return Main.toScreenY(Main.unpackY(a.position), game.scrollLine);
	}

	protected static boolean isEnemy(Actor a)
	{
		return a.health > 0 && !a.acted
				&& (Actor.isEnemyCraft(a.type) || a.type == 6 || a.type == 18 && a.target == null
						|| a.type == 15 && game.currentLevelNumber() != 6);
	}

	private static boolean isHostile(Actor a)
	{
		return a.health > 0 && (Actor.isEnemyCraft(a.type) || a.type == 12 || a.type == 14 || a.type == 15
				|| a.type == 18 && a.target == null);
	}

	/**
	 * Flies in state 1 until the state is one of the given ones or the time is up, and returns the state.
	 */
	protected static int fly(int mode, long ms, Runnable eachTick, int... until)
	{
		long lastBomb = 0;
		int left = game.canvas.getKeyCode(Canvas.LEFT), right = game.canvas.getKeyCode(Canvas.RIGHT);
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(50))
		{
			int state = GameFlow.getState();
			for (int s : until)
				if (state == s)
				{
					release();
					return state;
				}
			if (state != 1)
			{
				release();
				continue;
			}
			eachTick.run();
			Actor target = null, pickup = null, danger = null;
			boolean latched = false;
			int px = screenX(game.player), py = screenY(game.player);
			for (Actor a = game.actorList; a != null; a = a.nextActive())
			{
				int x = screenX(a), y = screenY(a);
				if (mode == RAM)
				{
					if (Actor.isEnemyCraft(a.type) && a.health > 0 && y > -100
							&& (target == null || Math.abs(y - py) < Math.abs(screenY(target) - py)))
						target = a;
				}
				else if (isEnemy(a) && y < py - 6 && y > -100 && (target == null || y > screenY(target)))
					target = a;
				else if (Actor.isPickup(a.type) && y < py && (pickup == null || y > screenY(pickup)))
					pickup = a;
				if (mode == SHOOT && isHostile(a) && Math.abs(x - px) < 10 && y > py - 30 && y < py + 8)
					danger = a;
				latched |= a.type == 18 && a.target != null;
			}
			// a homer that has latched on is only cleared by the bomb (right soft key), which needs combo
			if (mode == SHOOT && latched && game.comboLevel > 0 && System.currentTimeMillis() - lastBomb > 1600)
			{
				game.canvas.keyPressed(SOFT_RIGHT);
				game.canvas.keyReleased(SOFT_RIGHT);
				lastBomb = System.currentTimeMillis();
			}
			if (target == null)
				target = pickup;
			int direction = 0;
			if (mode == RAM && target != null && Math.abs(screenY(target) - py) > 4)
				// meet the craft at its height, from the side (the autofire only shoots up)
				direction = game.canvas.getKeyCode(screenY(target) < py ? Canvas.UP : Canvas.DOWN);
			else if (danger != null)
				direction = screenX(danger) > px && px > -44 || px > 44 ? left : right;
			else if (target != null && screenX(target) < px - 2)
				direction = left;
			else if (target != null && screenX(target) > px + 2)
				direction = right;
			hold(direction);
			if (mode == SHOOT && !fireHeld)
			{
				game.canvas.keyPressed('5');
				fireHeld = true;
			}
		}
		release();
		return GameFlow.getState();
	}

	/** Holds one d-pad key (0 = none). */
	protected static void hold(int keyCode)
	{
		if (heldDirection == keyCode)
			return;
		if (heldDirection != 0)
			game.canvas.keyReleased(heldDirection);
		heldDirection = keyCode;
		if (keyCode != 0)
			game.canvas.keyPressed(keyCode);
	}

	protected static void release()
	{
		hold(0);
		if (fireHeld)
			game.canvas.keyReleased('5');
		fireHeld = false;
	}
}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
	public Graphics graphics;
	private int[] cellValues = new int[72];
	private boolean running = true;
	private boolean paused;
	public int counter = 1;
	private final String[] labels = new String[69];
	private final int[] values = new int[69];
	private static Font[] fonts;
	private long lastTime;
	private long startTime;
	private long elapsedTime2;
	public Actor entities;
	public Clock clock = new Clock(GameFlow.getClock());
	public int cursorPos;
	public int levelIndex;
	private Image[] images;
	/**
	 * Every self call acts on this same object.
	 */
	public final Main self = this;
	public byte baseY = 4;
	public int baseY2;
	public byte comboLevel;
	public boolean finished;
	public static byte[] saveData;
	public byte[] buffer2;
	public int[] cellOffsets;
	public int cursor;
	public byte kills;
	public int gameMode;
	private static final short SCROLL_X;
	private static final short SCROLL_Y;
	public static final short LIMIT_LOW;
	public static final short START_Y;
	public byte difficulty;
	public int lastShotTime;
	private boolean paintPending;
	public int lastHintTime;
	public Actor player;
	public byte glowLevel;
	public boolean drawPending = false;
	public byte ammo3;
	public int lastTarget;
	public static final short MIN_SPEED;
	public static final short MAX_SPEED;
	public static final short KEY_UP;
	public static final short KEY_DOWN;
	public Actor boss;
	public int lastUpdateTime;
	public short angle;
	public short angleVel;
	public short nextScore;
	public int lastHitTime;
	public boolean hasTarget;
	public boolean redraw = false;
	public static final short ANGLE_BASE;
	public int lastShot;
	public int timeout = 3000;
	public int lastHitTime2;
	public static final short TIMER_BASE;
	public int nextSpawnTime;
	public boolean canFire;
	public byte maxAds;
	public byte adCount;
	public short roundLength;
	private boolean bossAlive;
	public boolean ready;
	public ShooterActor activeMob;
	public byte bonusCount;
	public static String[] messages;
	public final void resetState() {
		this.difficulty = 0;
		this.lastShotTime = 0;
		this.lastHintTime = 0;
		if (this.player != null) {
			this.player.position = packPoint(0, this.START_Y);
			this.player.health = 32;
			this.player.acted = false;
			this.player.startTick = this.clock.time;
			this.player.jitter = (byte) randomBelow(127);
			this.player.previousPosition = 0L;
			this.self.bonusPoints = 0;
		}
	}
	public final void moveSprite(Actor actor, int time) {
		int log = this.self.currentLevelNumber();
		if (log == 6) {
			if (GameFlow.getState() == 31) {
				if (!this.self.isNearTarget(this.self.boss)) {
					int ex = unpackX(actor.position);
					int ey = unpackY(actor.position);
					// This keeps 90% of x per tick, so x=200 becomes 180, while y moves 30.
					int nx = (180 * ex / 200);
					actor.position = packPoint(nx, ey + 30);
					int diffX = nx - ex;
					this.difficulty = (byte) (diffX > 0 ? 1 : (diffX < 0 ? -1 : 0));
					return;
				}
			}
		}
		if (!actor.isReady()) {
			return;
		}
		int dir = this.dpadDirection();
		int stepX = dirDx(dir);
		int stepY = dirDy(dir);
		int moveX = stepX * this.SCROLL_X;
		int scrollY;
		if (stepY == 0) {
			scrollY = baseY;
		} else {
			scrollY = (baseY - (stepY * this.SCROLL_Y));
		}
		int nx = unpackX(actor.position) + moveX;
		int ny = unpackY(actor.position) + scrollY;
		int gx = fixedDiff(nx, 0);
		int hy = fixedNegDiff(ny, this.baseY2);
		// Keep the sprite inside the playfield.
		if (gx > 48) {
			nx = toFixed(48);
			// Zeroing moveX at the wall stops shots fired this tick from inheriting a sideways
			// offset the sprite never made.
			moveX = 0;
		} else if (gx < -48) {
			nx = toFixed(-48);
			moveX = 0;
		}
		if (hy < -84) {
			ny = this.baseY2 + toFixed(84);
		} else if (hy > 11) {
			ny = this.baseY2 + toFixed(-11);
		}
		// The move is committed only when hasEnemyAt is false for the current spot;
		// previousPosition always holds the last committed spot.
		if (!actor.hasEnemyAt(actor.position)) {
			actor.previousPosition = actor.position;
			actor.position = packPoint(nx, ny);
		}
		// lastTarget is set by markPause when a type 0 pickup is taken. For the next 500 ms a kind
		// 3 shot goes out every tick regardless of cooldown, and then lastTarget resets to -1.
		if (lastTarget != -1) {
			int sinceTarget;
			if ((sinceTarget = time - this.lastTarget) > 500) {
				lastTarget = -1;
			} else if (stepX == this.difficulty) {
				this.fireWeapon(time, moveX, 3);
			} else {
				this.fireWeapon(time, 0, 3);
			}
		} else {
			if (this.isOptionOn(2)) {
				this.self.drawMarker(time, stepX, moveX);
			}
			if (shouldFire()) {
				fireWeapon(time, stepX == this.difficulty ? moveX : 0, ammo3);
				this.self.finished = true;
			}
			// Needs comboLevel above 0, 1500 ms since the last use and a contact found. It costs 3
			// combo, floored at 0, and delays the boss's next retarget by 4000, capped at 6666.
			if (isPressed(9) && this.self.comboLevel > 0 && time - this.lastHintTime > 1500 && this.self.tryContact()) {
				this.self.setModeSafely(16);
				this.self.comboLevel = (byte) atLeast(this.self.comboLevel - 3, 0);
				this.lastHintTime = time;
				this.self.adjustNextScore(4000);
			}
		}
		// Stored after firing so the next tick can compare directions.
		this.difficulty = (byte) stepX;
	}
	private boolean shouldFire() {
		if ((!isPressed(8) && !isKeyDown(53)) && !isKeyDown(35)) {
			return false;
		} else {
			return true;
		}
	}
	public final void markPause() {
		this.lastTarget = this.clock.time;
	}
	/**
	 * The kind picks the cadence. 0 fires one alternating shot at most every 750 ms, 1 fires a
	 * pair every 750 ms and 2 a pair every 433 ms. 3 fires one alternating shot with no cooldown
	 * and leaves lastShotTime alone. Any other kind fires nothing.
	 */
	public final void fireWeapon(int time, int moveX, int kind) {
		int sinceShot = time - this.lastShotTime;
		int span = this.toFixed(this.player.typeCost());
		int span2 = this.toFixed(10);
		if (kind == 0) {
			if (sinceShot > 750) {
				this.fireBurst(moveX, span, span2);
				this.lastShotTime = time;
			}
			return;
		} else
				if (kind == 1) {
					this.fireIfReady(time, moveX, span, span2, sinceShot, 750);
				} else
						if (kind == 2) {
							this.fireIfReady(time, moveX, span, span2, sinceShot, 433);
						} else
								if (kind == 3) {
									this.fireBurst(moveX, span, span2);
								}
	}
	private final void fireIfReady(int time, int moveX, int span, int span2, int elapsed, int gap) {
		if (elapsed > gap) {
			this.self.setModeSafely(12);
			this.fireRight(moveX, span, span2);
			this.fireLeft(moveX, span, span2);
			this.lastShotTime = time;
		}
	}
	/**
	 * paintPending flips on each side fired, so successive bursts alternate right and left.
	 */
	private final void fireBurst(int moveX, int span, int span2) {
		this.self.setModeSafely(12);
		if (this.paintPending) {
			this.fireRight(moveX, span, span2);
		} else {
			this.fireLeft(moveX, span, span2);
		}
	}
	private final void fireLeft(int moveX, int span, int span2) {
		this.spawnEntity(this.player, packPoint(-span + moveX, span2), this.player.rotation,
				this.LIMIT_LOW, (byte) 10, true);
		this.paintPending = true;
	}
	private final void fireRight(int moveX, int span, int span2) {
		this.spawnEntity(this.player, packPoint(span + moveX, span2), this.player.rotation,
				this.LIMIT_LOW, (byte) 10, true);
		this.paintPending = false;
	}
	/**
	 * The boss restarts with the slowest retarget (6666) and a rising velocity from KEY_UP. In
	 * level 5 it starts 500 to a random side of the player.
	 */
	public final void spawnTarget() {
		int mode = this.self.currentLevelNumber();
		this.lastHitTime = 0;
		this.hasTarget = false;
		this.nextScore = 6666;
		this.angle = 0;
		this.redraw = true;
		this.angleVel = this.KEY_UP;
		this.boss = new Actor(this.self);
		this.boss.setTypeAndRange((byte) 16, (byte) 8);
		int ex = unpackX(this.player.position);
		if (mode == 5) {
			ex += (randomBelow(2) == 0 ? -500 : 500);
		}
		int ey = unpackY(this.player.position) + this.KEY_UP;
		this.boss.init((byte) (this.boss.flags | 2), (short) this.baseY, (short) 90, false, packPoint(ex, ey));
		this.boss.health = 40;
		this.boss.prepare();
		this.self.showHud = true;
		this.self.ammo = this.boss.health;
		this.self.energy = this.boss.health;
	}
	public final void swayTarget(Actor actor) {
		if (baseY == 0) {
			if (GameFlow.getState() == 31) {
				actor.direction = 20;
			} else {
				actor.direction = 0;
			}
		}
		int mode = this.self.currentLevelNumber();
		actor.moveTowardTarget();
		int now;
		// angle is the x the boss drifts toward. A new one is drawn every nextScore ms: 0 in level
		// 6, otherwise in [-MIN_SPEED/2, MIN_SPEED/2).
		if ((now = this.clock.time) - this.lastUpdateTime > this.nextScore) {
			if (mode == 6) {
				this.angle = 0;
			} else {
				this.angle = (short) (randomBelow(this.MIN_SPEED) - (this.MIN_SPEED / 2));
			}
			this.lastUpdateTime = now;
		}
		int ex = unpackX(actor.position);
		int moveX = 0;
		// The horizontal step is capped at 25 per tick either way.
		if (ex > this.angle) {
			moveX = this.atLeast(-25, this.angle - ex);
		} else if (ex < this.angle) {
			moveX = this.atMost(25, this.angle - ex);
		}
		// angleVel runs between KEY_UP and MAX_SPEED. It rises by 4 (1 in level 6) until it passes
		// MAX_SPEED, then falls by 4 (2 in level 6). Only the change from prevVel moves the actor,
		// so y bobs.
		short prevVel = this.angleVel;
		if (mode == 6 && this.self.ammo2 < 3) {
			// This eases 10% per tick toward KEY_DOWN, e.g. 100 toward 0 gives 90.
			this.angleVel = (short) ((180 * this.angleVel + 20 * KEY_DOWN) / 200);
		} else if (this.redraw) {
			this.angleVel = (short) (prevVel + (mode == 6 ? 1 : 4));
			if (this.angleVel > this.MAX_SPEED) {
				this.angleVel = (short) (prevVel - (mode == 6 ? 2 : 4));
				this.redraw = false;
			}
		} else {
			this.angleVel = (short) (prevVel - (mode == 6 ? 2 : 4));
			if (this.angleVel < this.KEY_UP) {
				this.angleVel = (short) (prevVel + (mode == 6 ? 1 : 4));
				this.redraw = true;
			}
		}
		actor.tryMove(actor,
				packPoint(unpackX(actor.position) + moveX, unpackY(actor.position) + this.angleVel - prevVel));
		this.trackTarget(actor, moveX, now);
	}
	/**
	 * Once hasTarget is set, the boss fires a pair at most every 1500 ms. It fires on 7 of 10
	 * rolls; a failed roll leaves lastHitTime unchanged, so it retries next tick.
	 */
	public final void trackTarget(Actor actor, int moveX, int now) {
		int sinceHit = now - this.lastHitTime;
		if (this.hasTarget && sinceHit > 1500) {
			if (this.randomBelow(10) > 2) {
				int span;
				int x1 = -(span = this.toFixed(actor.typeCost())) + moveX;
				int span2 = this.toFixed(22);
				this.spawnEntity(actor, packPoint(x1, span2), actor.rotation, this.LIMIT_LOW, (byte) 10, true);
				this.spawnEntity(actor, packPoint(span + moveX, span2), actor.rotation, this.LIMIT_LOW, (byte) 10, true);
				this.self.bonusPoints += 2;
				this.lastHitTime = now;
			}
		}
	}
	/**
	 * nextScore stays in 500..6666, which fits the short cast. Enemy spawns subtract 1000, homing
	 * hits 2000 and contacts add 4000.
	 */
	public final void adjustNextScore(int amount) {
		this.nextScore = (short) clampRange(this.nextScore + amount, 500, 6666);
	}
	/**
	 * At most 4 type 18 actors exist at once. When at is Long.MIN_VALUE, the spawn point comes
	 * from the rotation band chosen below.
	 */
	public final Actor spawnEnemy(long at) {
		if (countType(18) >= 4) {
			return null;
		}
		this.lastShot = clock.time;
		Actor enemy = createRecord();
		if (enemy == null) {
			return null;
		}
		int kind = 0;
		switch (kind = randomBelow(4)) {
			case 0:
				enemy.rotation = (short) (this.randomBelow(50) + 220);
			break;
			case 1:
				enemy.rotation = (short) (this.randomBelow(50) + 130);
			break;
			case 2:
				enemy.rotation = (short) (this.randomBelow(50) + 40);
			break;
			case 3:
				enemy.rotation = (short) (this.randomBelow(50) + -25);
			break;
		}
		enemy.init((byte) (enemy.flags | 2), this.ANGLE_BASE, (short) 0, true,
				(at == Long.MIN_VALUE ? offsetPosition(kind, 0, this.baseY2) : at));
		enemy.health = 1;
		enemy.prepare();
		// timeout drops by 100 per spawn and stops once it reaches 1000 (3000, 2900, ... 1000).
		if (this.timeout > 1000) {
			this.timeout -= 100;
		}
		this.adjustNextScore(-1000);
		if (self.currentLevelNumber() != 6) {
			this.hasTarget = true;
		}
		return enemy;
	}
	/**
	 * When there is no boss, homers already attached die. Attached homers wait 3000 ms, then hit
	 * for 2 every 2000 ms. Free homers attach when more than 3000 remains and they are closer than
	 * the target's damage value.
	 */
	public final void updateHoming(Actor actor) {
		if (this.boss == null) {
			if (actor.target != null) {
				actor.health = 0;
			}
			return;
		}
		if (actor.target != null) {
			int now;
			if ((now = clock.time) - actor.spawnTick > 3000) {
				if (now - actor.waitFrames > 2000) {
					actor.target.takeDamage(actor, 2, false);
					actor.waitFrames = now;
					this.adjustNextScore(-2000);
				}
			}
			return;
		}
		if (actor.moved) {
			actor.direction = (short) ((actor.direction + this.baseY) / 2);
			actor.rotation = (short) ((actor.rotation + 90) / 2);
		}
		// Even jitter values home on the player, odd ones on the boss.
		int useMain;
		long delta = subPoints(
				(useMain = (actor.jitter % 2 == 0 ? 1 : 0)) != 0 ? this.player.position : this.boss.position,
				actor.position);
		int ex = unpackX(delta);
		int ey = unpackY(delta);
		int dist = isqrt(ex * ex + ey * ey);
		if (actor.getRemaining() > 3000 && dist < (useMain != 0 ? ((Actor) this.player).damage : ((Actor) this.boss).damage)) {

			actor.direction = 0;
			actor.savedPosition = delta;
			actor.target = (useMain != 0 ? this.player : this.boss);
			actor.spawnTick = clock.time;
			return;
		}
		int bearing = angleOf(delta);
		int turn = this.angleDelta(actor.rotation, bearing);
		// Adding 360 keeps the result non-negative, e.g. rotation 5 and turn -60 give
		// (360+5-10)%360 = 355. The turn is 1/6 of the gap per tick.
		actor.rotation = (short) ((360 + actor.rotation + turn / 6) % 360);
	}
	public final boolean tryContact() {
		boolean found;
		if (found = this.scanContacts()) {
			this.lastHitTime2 = this.clock.time;
		}
		return found;
	}
	/**
	 * Marks every active type 18 actor within 85 of the player. clearContacts then kills exactly
	 * the marked ones, so the two calls work as a pair.
	 */
	public final boolean scanContacts() {
		boolean hit = false;
		int fixedDiff = this.fixedDiff(this.unpackX(this.player.position), 0);
		int px = fixedDiff;
		int fixedNegDiff = this.fixedNegDiff(this.unpackY(this.player.position), this.baseY2);
		int py = fixedNegDiff;
		Actor entity = this.entities;
		while (entity != null) {
			if (entity.type == 18) {
				if (entity.active) {
					int fixedDiff2 = this.fixedDiff(this.unpackX(entity.position), 0);
					int tx = fixedDiff2;
					int fixedNegDiff2 = this.fixedNegDiff(this.unpackY(entity.position), this.baseY2);
					int ty = fixedNegDiff2;
					int dx = px - tx;
					int dy = py - ty;
					int dist;
					if ((dist = this.isqrt(dx * dx + dy * dy)) < 85) {
						entity.moved = true;
						hit = true;
					}
				}
			}
			entity = entity.nextActive();
		}
		return hit;
	}
	public final void clearContacts() {
		Actor entity = this.entities;
		while (entity != null) {
			if (entity.type == 18) {
				if (entity.active) {
					if (entity.moved) {
						entity.health = 0;
					}
				}
			}
			entity = entity.nextActive();
		}
		this.lastHitTime2 = -1;
	}
	public final Actor findMarker() {
		Actor entity = this.entities;
		while (entity != null) {
			if (entity.type == 18) {
				return entity;
			}
			entity = entity.nextActive();
		}
		return null;
	}
	public final void drawIndicator(int time, int startX, int startY) {
		int elapsed;
		if ((elapsed = time - this.lastHitTime2) < 1000) {
			drawLinkedLine(startX, startY,
					fixedDiff(this.unpackX(this.player.position), 0),
					fixedNegDiff(this.unpackY(this.player.position), this.baseY2) + 5,
							10, 16777215, 39423);
		}
	}
	/**
	 * Each wave has a 50% chance to allow a bonus drop and the mode 15 cue.
	 */
	public final void startWave(int spawnTime) {
		this.nextSpawnTime = spawnTime;
		this.canFire = (this.randomBelow(2) == 0);
		this.bossAlive = false;
	}
	public final Actor spawnBonus(int kind) {
		if (adCount >= this.maxAds) {
			return null;
		}
		Actor bonus = createEmpty();
		if (bonus == null) {
			return null;
		}
		// Only an actor that was not already active raises adCount, so a reused active one is not
		// counted twice.
		if (!bonus.active) {
			this.adCount++;
		}
		bonus.init((byte) (bonus.flags | 0x04 | 0x10), TIMER_BASE, (short) this.randomBelow(360),
				true, offsetPosition(kind, 0, baseY2));
		bonus.setTypeAndRange((byte) 15, (byte) 11);
		bonus.maxWait = 17500;
		bonus.health = 1;
		bonus.prepare();
		return bonus;
	}
	public final void updateSpawns() {
		int now = this.clock.time;
		int remaining = this.roundLength - (now - this.nextSpawnTime);
		// The cue fires once per wave, in its last 1500 ms.
		if (!this.bossAlive && this.canFire && remaining < 1500) {
			this.self.setModeSafely(15);
			this.bossAlive = true;
		}
		if (now - this.nextSpawnTime < this.roundLength) {
			return;
		}
		if (this.canFire) {
			if (adCount < this.maxAds) {
				if (GameFlow.getState() == 1) {
					int kind;
					if ((kind = this.randomBelow(3)) == 0) {
						this.spawnBonus(1);
					} else if (kind == 1) {
						this.spawnBonus(2);
					} else {
						this.spawnBonus(3);
					}
				}
			}
		}
		// The wave restarts from now even when no bonus was spawned.
		this.startWave(now);
	}
	public final void alignToward(Actor actor) {
		if (actor.health == 0) {
			return;
		}
		Actor tracked;
		long from;
		if ((tracked = this.ready ? this.player : this.boss) != null) {
			int bearing;
			if ((bearing = angleOf(subPoints(from = tracked.position, actor.position))) != actor.rotation) {
				int turn = angleDelta(actor.rotation, bearing);
				// Same wrap as in updateHoming, but turning 1/5 of the gap per tick.
				actor.rotation = (short) ((360 + actor.rotation + turn / 5) % 360);
			}
		}
	}
	/**
	 * With no bonus out, the brackets show only in the last 1500 ms of a wave that may drop one,
	 * in state 1.
	 */
	public final void drawCrosshair(int time) {
		if (maxAds <= 0) {
			return;
		}
		if (adCount == 0) {
			int left = roundLength - (time - nextSpawnTime);
			if (!canFire || left <= 0 || left > 1500 || GameFlow.getState() != 1) {
				return;
			}
		}
		Actor focus;
		int radius = ((Actor) (focus = this.ready ? this.player : this.boss)).range + 5;
		int gx = fixedDiff(unpackX(focus.position), 0);
		int gy = fixedNegDiff(unpackY(focus.position), this.baseY2);
		int x0 = gx - radius;
		int x1 = gx + radius;
		int y0 = gy - radius;
		int y1 = gy + radius;
		int arm = atLeast(4, 6);
		// Dark outline first, then the blinking corner brackets on top.
		this.graphics.setColor(0);
		this.graphics.fillRect(x0 - arm + 2 - 1, y0 - 1, arm + 2, 4);
		this.graphics.fillRect(x0 - 1, y0 + 2 - arm - 1, 4, (arm - 2) + 2);
		this.graphics.fillRect(x1 - 2, y1 - 2 - 1, 4, arm + 2);
		// Outline rectangles are one pixel larger than the matching bright ones drawn next.
		this.graphics.fillRect(x1 - arm + arm, y1 - 2 - 1, (arm - 2) + 2, 4);
		this.graphics.setColor(this.scaleColor(16776960, this.clock.time, 3));
		this.graphics.fillRect(x0 - arm + 2, y0, arm, 2);
		this.graphics.fillRect(x0, y0 + 2 - arm, 2, arm - 2);
		this.graphics.fillRect(x1 - 2 + 1, y1 - 2, 2, arm);
		this.graphics.fillRect(x1 - arm + 1 + (arm), y1 - 2, arm - 2, 2);
	}
	/**
	 * A higher Actor.pendingCount gives a larger stride, so fewer stars are drawn. The vertical
	 * shift wraps with a period of 122.
	 */
	public final void drawStarField(int time, short[][] stars, int color, int size, int speed, boolean filled) {
		this.graphics.setColor(color);
		short[] xs = stars[0];
		short[] ys = stars[1];
		int shift = time / speed;
		int stride = (Actor.pendingCount + 1);
		int idx = xs.length - 1;
		while (idx >= 0) {
			short x = xs[idx];
			int y = (ys[idx] + shift) % 122 - 99;
			if (filled) {
				this.graphics.drawRect(x, y, size, size);
			} else {
				this.graphics.drawLine(x, y, x, y + size);
			}
			idx -= stride;
		}
	}
	/**
	 * The four quarters fill right/left halves across two bands 61 apart. x stays within -56..56.
	 */
	public static final void initStarField(short[][] stars) {
		int idx = 0;
		short[] xs = stars[0];
		short[] ys = stars[1];
		while (idx < (xs.length / 4)) {
			xs[idx] = (short) (randomBelow(114) / 2);
			ys[idx] = (short) (randomBelow(122) / 2 - 99 - 0);
			idx++;
		}
		while (idx < (xs.length / 2)) {
			xs[idx] = (short) (-randomBelow(114) / 2);
			ys[idx] = (short) (randomBelow(122) / 2 - 99 - 0);
			idx++;
		}
		while (idx < (xs.length * 3 / 4)) {
			xs[idx] = (short) (randomBelow(114) / 2);
			ys[idx] = (short) (randomBelow(122) / 2 - 99 - 61);
			idx++;
		}
		while (idx < xs.length) {
			xs[idx] = (short) (-randomBelow(114) / 2);
			ys[idx] = (short) (randomBelow(122) / 2 - 99 - 61);
			idx++;
		}
	}
	public final int colorFor(int kind) {
		switch (kind) {
			case 0:
				return 65280;
			case 1:
				return 65535;
			case 2:
				return 16711680;
			case 3:
				return 16711884;
			case 4:
				return 16763904;
			case 5:
				return 0;
		}
		return 16777215;
	}
	/**
	 * Pickups are taken only in states 1 and 23. Type 16 actors refuse pickups 0, 1 and 3. A
	 * refused pickup returns false and is not removed.
	 */
	public final boolean handleHit(Actor actor, Actor pickup) {
		int state;
		if ((state = GameFlow.getState()) != 1 && state != 23) {
			return false;
		}
		switch (pickup.type) {
			case 0:
				if (actor.type == 16) {
					return false;
				}
				this.markPause();
				if (this.ammo3 < 2) {
					this.ammo3++;
				}
			break;
			case 1:
				if (actor.type == 16) {
					return false;
				}
				if (this.glowLevel < 3) {
					this.glowLevel = 3;
				}
			break;
			case 2:
				self.setPendingMove(false, actor);
			break;
			case 3:
				if (actor.type == 16) {
					return false;
				}
				if (this.self.comboLevel < 16) {
					this.self.comboLevel = (byte) this.atMost(this.self.comboLevel + 12, 16);
				}
			break;
			case 4:
				if (actor.type == 17) {
					if (actor.health < 32) {
						// Type 17 heals up to 32, the same value resetState gives the player;
						// others heal up to 40.
						actor.health = (byte) this.atMost(actor.health + 12, 32);
					}
				} else {
					if (actor.health < 40) {
						actor.health = (byte) this.atMost(actor.health + 12, 40);
					}
				}
			break;
		}
		this.self.setModeSafely(14);
		if (pickup.type == 5) {
			this.addScore(250);
		} else {
			this.addScore(5);
		}
		pickup.onRemoved();
		return true;
	}
	/**
	 * Only rolls 0..6 of 19 can spawn anything. Roll 5 spawns only in levels 5 and 6.
	 */
	public final void spawnRandom(long position, byte fallbackType) {
		int kind = 0;
		switch (kind = this.randomBelow(19)) {
			case 0:
				this.spawnAt(position, (byte) 1);
			break;
			case 1:
				this.spawnAt(position, (byte) 2);
			break;
			case 2:
				this.spawnAt(position, (byte) 5);
			break;
			case 3:
				this.spawnAt(position, (byte) 4);
			break;
			case 4:
				this.spawnAt(position, (byte) 0);
			break;
			case 5:
				int mode;
				if ((mode = this.self.currentLevelNumber()) != 5 && mode != 6) {
					break;
				}
				this.spawnAt(position, (byte) 3);
			break;
			case 6:
				this.spawnAt(position, fallbackType);
			break;
		}
	}
	public final void spawnAt(long position, byte type) {
		// -1 means no drop; typeCode returns it for kind 0 and unknown kinds.
		if (type == -1) {
			return;
		}
		Actor item;
		(item = createSimple(type)).init((byte) 9, (short) 2, (short) 270, false, position);
		item.health = 1;
		item.maxWait = 10000;
		item.prepare();
	}
	public final static byte typeCode(int kind) {
		switch (kind) {
			case 0:
				return -1;
			case 1:
				return 4;
			case 2:
				return 3;
			case 3:
				return 0;
			case 4:
				return 1;
			case 5:
				return 2;
			case 6:
				return 5;
		}
		return -1;
	}
	public final boolean reloadEffect() {
		if (this.self.deathTime > 0) {
			return false;
		}
		if (this.activeMob == null) {
			return false;
		}
		this.activeMob.prepare();
		this.activeMob.resetBase();
		this.activeMob.loadStep();
		while (this.bonusCount > 0) {
			ShooterActor mob;
			(mob = this.readEntity()).prepare();
			mob.resetBase();
			mob.loadStep();
		}
		this.activeMob = this.readEntity();
		return true;
	}
}

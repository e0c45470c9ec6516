/**
 * Game object that moves, collides and takes damage, with its behaviour chosen almost entirely by
 * the byte type code. Actors sit in a doubly linked scene list kept sorted by getPriority;
 * nextActive and prevActive skip inactive entries. The usual order is reset, init and setType,
 * then prepare, which adds an inactive actor to the scene. After that, update runs each frame: it
 * calls act to move or collide, and for timed actors it also calls trigger. The static activeCount
 * and pendingCount counters are shared by all actors and cap spawnEffect; onRemoved undoes
 * per-type counters kept on Main.
 */
public class Actor {
  public short rotation = 0;
  public short moveSpeed = 0;
  /**
   * Packed point: computeNextPosition moves the high 32 bits along sinScaled(rotation + 90) and
   * the low 32 bits along sinScaled(rotation).
   */
  public long position;
  public long previousPosition;
  /**
   * Scene list links, set through link, insertActor and unlinkActor; deactivate clears only prev.
   */
  public Actor next;
  public Actor prev;
  public byte type;

  static {
    byte[] defaultCollisionRanges = new byte[] {5, 4, 2};
    byte[] turnFrameIndices0 = new byte[] {4, 3, 2};
    byte[] turnFrameIndices1 = new byte[] {8, 6, 3};
  }

  public byte range;
  public boolean acted;
  public byte flags;
  public byte health;
  public byte hitRadius;
  public byte strength;
  public int lifeSpan;
  public int lastStrikeTick;
  public int startTick;
  public byte jitter;
  public long targetOffset;
  public Actor target;
  public int spawnTick;
  public boolean active;
  public boolean timed;
  /**
   * Raised by activate and lowered by deactivate; spawnEffect creates nothing while it exceeds 25.
   */
  public static int activeCount;
  /**
   * Raised when a type 7 actor starts its hit pause in takeDamage, and lowered in onRemoved;
   * spawnEffect creates nothing while it exceeds 4.
   */
  public static byte pendingCount;
  public boolean contactMarked;
  public Main game;
  /**
   * Time of the last trigger (or of activation), compared with getWaitLimit in update.
   */
  private int lastTick;

  public Actor(Main game) {
    this.game = game;
    this.timed = false;
  }

  public final void init(byte flags, short moveSpeed, short rotation, boolean timed, long position) {
    this.flags = flags;
    this.moveSpeed = moveSpeed;
    this.rotation = rotation;
    this.timed = timed;
    this.position = position;
  }

  public final void setType(byte type) {
    this.setTypeAndRange(type, (byte)-128);
  }

  /**
   * The range is the collision radius in whole units, and hitRadius is the same value passed
   * through Main.toFixed and narrowed to a byte.
   */
  public final void setTypeAndRange(byte type, byte range) {
    this.type = type;
    byte value = 0;
    // -128 means the range is derived from the sprite's frame size
    if (range == -128) {
      int code;
      if ((code = Main.imageIndexFor(type)) != -1) {
        // Half the larger frame side plus one: a 20 by 14 frame gives max(10, 7) + 1 = 11. An
        // unknown image index leaves the range at 0.
        value = (byte)(Main.maxOf(this.game.frameWidth(code) / 2, this.game.frameHeight(code) / 2) + 1);
      }
    } else {
      value = range;
    }

    this.range = value;
    this.hitRadius = (byte)Main.toFixed(value);
  }

  /**
   * Sort key for the scene list: rebalance keeps lower values before higher ones, so kind 20
   * (priority 1) comes before kind 6 (priority 4). Kinds not listed give -1.
   */
  public final byte priorityOf(byte kind) {
    switch(kind) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 7:
      case 8:
      case 9:
        return 6;
      case 6:
        return 4;
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
        return 7;
      case 15:
        return 8;
      case 16:
        return 9;
      case 17:
        return 10;
      case 18:
        return 11;
      case 19:
        return 14;
      case 20:
        return 1;
      case 21:
        return 2;
      case 22:
        return 3;
      case 23:
        return 5;
      case 24:
        return 15;
      case 25:
        return 12;
      case 26:
        return 13;
      default:
        return -1;
    }
  }

  public final void activate() {
    this.active = true;
    // Restarting lastTick means a timed actor waits a full getWaitLimit after activation before
    // its first trigger.
    this.lastTick = this.currentTime();
    ++activeCount;
  }

  public final void deactivate() {
    this.active = false;
    this.prev = null;
    --activeCount;
  }

  public final void reset() {
    this.rotation = 0;
    this.moveSpeed = 0;
    // Health starts at 1, so a fresh actor counts as alive for canAttack and act. A spawnTick of
    // -1 marks it as not spawned by spawnEffect.
    this.health = 1;
    this.startTick = 0;
    this.jitter = 0;
    this.acted = false;
    this.targetOffset = 0L;
    this.target = null;
    this.spawnTick = -1;
    this.contactMarked = false;
    this.lastStrikeTick = 0;
    // A hitTime of -1 means not paused. takeDamage starts a pause only while it is negative.
    if (this instanceof ShooterActor) {
      ((ShooterActor)this).hitTime = -1;
    }

  }

  /**
   * Records the start time used by getAge. An inactive actor is placed through moveTo, which
   * also adds it to the scene.
   */
  public final void prepare() {
    this.startTick = this.currentTime();
    this.jitter = (byte)Main.randomBelow(127);
    if (!this.active) {
      this.moveTo(this.position);
    }

  }

  /**
   * Takes the actor off the scene, then reverses the bookkeeping for its type. A paused
   * ShooterActor and types 23 and 26 lower pendingCount. Type 15 lowers bonusItems and then either
   * re-rolls tracksPlayer on level 6 or starts a wave. Type 16 clears the boss, and type 6 clears
   * shootingSprite if it is this actor. Shot types 10, 14 and 12 lower their own counters.
   */
  public final void onRemoved() {
    this.removeFromScene();
    if (this instanceof ShooterActor && ((ShooterActor)this).hitTime > 0) {
      --pendingCount;
    } else if (this.type != 26 && this.type != 23) {
      if (this.type == 15) {
        if (this.game.currentLevelNumber() == 6) {
          this.game.tracksPlayer = Main.randomBelow(2) == 0;
        } else {
          this.game.startWave(this.game.clock.getElapsed());
        }

        --this.game.bonusItems;
      } else if (this.type == 16) {
        this.game.boss = null;
      } else if (this.type == 6) {
        if (this == this.game.shootingSprite) {
          this.game.shootingSprite = null;
        }
      } else if (this.type == 10) {
        --this.game.friendlyShotCount;
      } else if (this.type == 14) {
        --this.game.bulletCount;
      } else if (this.type == 12) {
        --this.game.shotCount;
      }
    } else {
      --pendingCount;
    }

  }

  public final void removeFromScene() {
    this.game.removeActor(this);
  }

  public final boolean isCollidable() {
    return this.type == 17 || isShot(this.type) || isEnemyCraft(this.type) || isPickup(this.type) || this.type == 15 || this.type == 6 || this.type == 16 || this.type == 18 || this.type == 19;
  }

  public final int getHitRadius() {
    // The player (type 17) gets a larger radius while glowing: a hitRadius of 8 becomes 8 * 3 / 2
    // = 12.
    return this.type == 17 && this.game.glowLevel > 0 ? this.hitRadius * 3 / 2 : this.hitRadius;
  }

  /**
   * Hits are resolved only while the game state is 1 or 23, and only between two actors that
   * still have health.
   */
  public final boolean canAttack(Actor other) {
    int state;
    if ((state = GameFlow.getState()) != 1 && state != 23) {
      return false;
    }
    if (this.health != 0 && other.health != 0) {
      return this.collide(other);
    }
    return false;
  }

  /**
   * Dispatches on this actor's type as the one moving into other. True means the contact was
   * handled and, through tryMove, stops the move. A friendly shot damages anything shootable and
   * removes itself, except type 18 while it has a target.
   */
  private boolean collide(Actor other) {
    byte otherType = other.type;
    if (isFriendlyShot(this.type)) {
      if (isShootable(otherType)) {
        if (otherType == 18 && other.target != null) {
          return false;
        }
        other.takeDamage(this, this.strength, true);
        return true;
      }
    } else {
      if (isEnemyShot(this.type)) {
        return other.hitByEnemyShot(this);
      }
      if (!isEnemyCraft(this.type) && this.type != 15) {
        if (isPickup(this.type)) {
          if (otherType == 17 || otherType == 16) {
            return this.game.handleHit(other, this);
          }
        } else {
          if (this.type == 19) {
            other.takeDamage(this, 4, true);
            return true;
          }
          if (this.type == 16) {
            return other.tryEvade(this);
          }
        }
      } else {
        // Two ShooterActors that are both unpaused (hitTime <= 0) pass through each other.
        if (this instanceof ShooterActor && other instanceof ShooterActor && ((ShooterActor)this).hitTime <= 0 && ((ShooterActor)other).hitTime <= 0) {
          return false;
        }
        if (otherType == 15 && this.type == 15) {
          return false;
        }
        if (!isFriendlyShot(otherType)) {
          return other.tryHit(this);
        }
        // An enemy craft struck by a friendly shot takes the shot's strength and removes it, but
        // still reports false.
        this.takeDamage(other, other.strength, true);
      }
    }
    return false;
  }

  /**
   * Only the player and type 16 can be hit by enemy shots: the player takes the shot's full
   * strength and type 16 takes 1.
   */
  public final boolean hitByEnemyShot(Actor other) {
    if (this.type == 17) {
      this.takeDamage(other, other.strength, true);
      return true;
    } else if (this.type == 16) {
      this.takeDamage(other, 1, true);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Called on other when type 16 runs into it. The player takes contact damage and hits back for
   * 30, or kills it outright with option 3. Enemy craft deal 1 and report no hit.
   */
  private boolean tryEvade(Actor other) {
    if (this.type == 17) {
      this.takeContactDamage(other);
      if (this.game.isOptionOn(3)) {
        other.health = 0;
      } else {
        other.takeDamage(this, 30, false);
      }

      return true;
    } else {
      if (isEnemyCraft(this.type)) {
        other.takeDamage(this, 1, false);
      }

      return false;
    }
  }

  /**
   * Called on the actor that an enemy craft or type 15 ran into. The player takes contact damage
   * and destroys the attacker. Type 16 takes 10 from type 15 or 1 from others and also destroys
   * it. Other actors, apart from enemy shots, type 18 and type 6, die together with the attacker;
   * a craft that destroys a type 15 scores 100.
   */
  private boolean tryHit(Actor other) {
    if (this.type == 17) {
      this.takeContactDamage(other);
      other.health = 0;
      this.spawnEffect(other.position, this, (byte)25, (short)500);
    } else if (this.type == 16) {
      this.game.trackTarget(this.game.boss, 0, this.game.clock.getElapsed());
      this.takeDamage(other, other.type == 15 ? 10 : 1, false);
      other.health = 0;
    } else {
      if (!isEnemyShot(this.type) && this.type != 18 && this.type != 6) {
        if (isEnemyCraft(this.type) && other.type == 15) {
          this.game.addScore(100);
        }

        this.health = 0;
        other.health = 0;
        this.spawnEffect(other.position, this, (byte)25, (short)500);
        return true;
      }

      return false;
    }

    return true;
  }

  /**
   * Glow absorbs the whole hit, and option 3 kills outright. Otherwise the damage is 20 from type
   * 15 or 24 from others, and double damage turns 24 into 48.
   */
  private void takeContactDamage(Actor other) {
    if (this.game.glowLevel > 0) {
      this.clearGlow();
    } else if (this.game.isOptionOn(3)) {
      this.health = 0;
    } else {
      int amount;
      if (other.type == 15) {
        amount = 20;
      } else {
        amount = 24;
      }

      if (this.game.isDoubleDamage()) {
        amount *= 2;
      }

      this.takeDamage(other, amount, false);
    }
  }

  private void clearGlow() {
    if (!this.game.invulnerable) {
      this.game.glowLevel = 0;
    }

  }

  /**
   * Periodic behaviour fired by update for timed actors; type 18 falls through to a default that
   * does nothing.
   */
  public final void trigger() {
    switch(this.type) {
      case 6:
        this.game.updateSprite(this, this.game.player.position);
        return;
      case 15:
        this.game.alignToward(this);
        return;
      case 18:
        this.game.updateHoming(this);
      default:
    }
  }

  /**
   * Only one branch runs per call: a dead actor that has not acted is destroyed; otherwise the
   * actor moves according to its type, and shots, enemy craft and mobile types check isTimedOut
   * first. An expired enemy craft calls onBaseReached when its low-half coordinate is below
   * scrollLine.
   */
  public final void act() {
    int ticks = this.game.clock.getElapsed();
    // A destroyed actor runs onDestroyed once; acted then blocks any repeat.
    if (this.health == 0 && this.isReady()) {
      this.onDestroyed(ticks);
    } else if (this.type == 17) {
      this.game.movePlayer(this, ticks);
    } else {
      if (isShot(this.type)) {
        if (!this.isTimedOut()) {
          this.tryMove(this, this.computeNextPosition(this));
        }
      } else if (isEnemyCraft(this.type)) {
        ShooterActor shooter = (ShooterActor)this;
        if (!this.isTimedOut()) {
          shooter.advance(ticks);
        } else {
          if (Main.unpackY(this.position) < this.game.scrollLine) {
            this.game.onBaseReached();
          }
        }
      } else if (this.type == 18) {
        this.moveTowardTarget();
      } else if (this.type == 16) {
        this.game.swayTarget(this);
      } else if (!this.isTimedOut() && isMobile(this.type)) {
        this.moveTowardTarget();
      }

    }
  }

  public final int currentTime() {
    return this.game.getClockTime();
  }

  /**
   * Checks only the nearest active neighbours, so the list stays sorted after one actor's key
   * changes; out-of-order actors are unlinked and reinserted between the same neighbours.
   */
  public final void rebalance() {
    Actor before = this.prevActive();
    Actor after = this.nextActive();
    int priority = this.getPriority();
    // keep the scene list sorted by priority
    if (after != null && after.getPriority() < priority || before != null && before.getPriority() > priority) {
      this.game.unlinkActor(this);
      this.game.insertActor(this, before, after);
    }

  }

  public final Actor nextActive() {
    // Recurses once per inactive node it skips, and returns null at the end of the list.
    return this.next == null ? null : (this.next.active ? this.next : this.next.nextActive());
  }

  public final Actor prevActive() {
    return this.prev == null ? null : (this.prev.active ? this.prev : this.prev.prevActive());
  }

  public static final void link(Actor first, Actor second) {
    if (first != null) {
      first.next = second;
    }

    if (second != null) {
      second.prev = first;
    }

  }

  public final int getPriority() {
    return this.priorityOf(this.type);
  }

  public final void moveTo(long pos) {
    this.setPosition(pos);
    this.game.addActor(this);
  }

  /**
   * An unchanged position returns early without reordering. An inactive actor only stores the
   * value, since it is not yet in the sorted list.
   */
  public final void setPosition(long pos) {
    if (this.position == pos) {
      return;
    }

    this.position = pos;
    if (!this.active) {
      return;
    }

    this.rebalance();
  }

  /**
   * update calls trigger once more than 75 clock units have passed since lastTick.
   */
  public final int getWaitLimit() {
    return 75;
  }

  /**
   * Table of which pairs of kinds may interact, with kind as the actor moving and otherKind as the
   * one it meets.
   */
  private static final boolean canCombine(byte kind, byte otherKind) {
    if (kind == 17) {
      return isEnemyShot(otherKind) || isEnemyCraft(otherKind) || isPickup(otherKind) || otherKind == 15 || otherKind == 16 || otherKind == 18 || otherKind == 19;
    } else if (isFriendlyShot(kind)) {
      return isShootable(otherKind);
    } else if (isEnemyShot(kind)) {
      return otherKind == 17 || otherKind == 16;
    } else if (isEnemyCraft(kind)) {
      return isEnemyCraft(otherKind) || otherKind == 17 || otherKind == 16 || isFriendlyShot(otherKind) || otherKind == 15 || otherKind == 19;
    } else if (kind == 6) {
      return isFriendlyShot(otherKind) || otherKind == 19;
    } else if (kind == 16) {
      return otherKind == 17 || isEnemyCraft(otherKind) || isEnemyShot(otherKind) || isPickup(otherKind) || otherKind == 18 || otherKind == 15 || otherKind == 19;
    } else if (isPickup(kind)) {
      return otherKind == 17 || otherKind == 16;
    } else if (kind == 18) {
      return otherKind == 17 || otherKind == 16;
    } else if (kind == 19) {
      return isEnemyCraft(otherKind) || otherKind == 17 || otherKind == 16 || otherKind == 6 || otherKind == 15;
    } else if (kind == 15) {
      return otherKind == 17 || otherKind == 16 || isEnemyCraft(otherKind);
    } else {
      return false;
    }
  }

  /**
   * Arguments are swapped: the other actor's type is passed as the mover, so canReach's call
   * other.canInteract(this) checks canCombine(this.type, other.type). Types above 19 never
   * interact.
   */
  public final boolean canInteract(Actor other) {
    byte otherType;
    if ((otherType = other.type) <= 19 && this.type <= 19) {
      return canCombine(otherType, this.type);
    } else {
      return false;
    }
  }

  /**
   * Walks the scene list from its head and stops at the first actor that canReach accepts. This is
   * not a pure test, because canReach goes through canAttack and collide, which apply damage and
   * removals.
   */
  public final boolean hasEnemyAt(long pos) {
    Actor actor = this.game.actorList;

    while(actor != null) {
      if (actor != this && this.canReach(actor, pos)) {
        return true;
      }

      actor = actor.nextActive();
    }

    return false;
  }

  /**
   * The checks run in this order: kind table, then distance, then the game-state gate and collide;
   * the more costly and side-effecting steps run only when the earlier ones pass.
   */
  public final boolean canReach(Actor other, long pos) {
    boolean hit;
    if (!(hit = other.canInteract(this))) {
      return false;
    } else {
      if (hit = this.isInRange(other, pos, 0)) {
        hit = this.canAttack(other);
      }

      return hit;
    }
  }

  /**
   * An inactive actor is never in range. The reach passed to withinRange is both getHitRadius values
   * plus margin.
   */
  public final boolean isInRange(Actor other, long pos, int margin) {
    return !other.active ? false : Main.withinRange(other.position, pos, this.getHitRadius() + other.getHitRadius() + margin);
  }

  public final boolean isReady() {
    return !this.acted;
  }

  /**
   * Ranged types show frame 0 until they act and -1 after. Flag 1 counts frames since startTick,
   * and flag 2 pins frame 0. Flag 4 maps rotation onto the image's frames: rotation 90 with 8
   * frames gives 90 * 8 / 360 = 2. With none of these, the result is -1.
   */
  public final int getFrame() {
    if (isRanged(this.type)) {
      return !this.isReady() ? -1 : 0;
    } else if ((this.flags & 1) != 0) {
      return this.game.clock.getElapsed() - this.startTick;
    } else if ((this.flags & 2) != 0) {
      return 0;
    } else {
      int frames;
      // animation frame follows the rotation
      if ((this.flags & 4) != 0) {
        if ((frames = this.game.frameCount(Main.imageIndexFor(this.type))) == 1) {
          return 0;
        } else {
          return this.rotation * frames / 360;
        }
      } else {
        return -1;
      }
    }
  }

  public final int getAge() {
    return this.currentTime() - this.startTick;
  }

  /**
   * Expires strictly after lifeSpan: with startTick 1000 and lifeSpan 500, elapsed 1500 is still
   * live and 1501 expires. Flag 16 spawns a hit effect before removal.
   */
  private boolean isTimedOut() {
    int now;
    // A lifeSpan of -1 means the actor never times out.
    if (this.lifeSpan != -1 && (now = this.game.clock.getElapsed()) - this.startTick > this.lifeSpan) {
      // With flag 8, an expired actor lives on while it stays within range of the point (0,
      // scrollLine).
      if ((this.flags & 8) != 0) {
        return this.removeIfOffScreen();
      } else {
        if ((this.flags & 16) != 0) {
          this.game.spawnHitEffect(this);
        }

        this.onRemoved();
        return true;
      }
    } else {
      return false;
    }
  }

  private boolean removeIfOffScreen() {
    // The actor's range is the margin, so it is removed only once its whole radius is out of
    // bounds.
    if (!Main.isWithinBounds(Main.toScreenX(Main.unpackX(this.position), 0), Main.toScreenY(Main.unpackY(this.position), this.game.scrollLine), this.range)) {
      this.onRemoved();
      return true;
    } else {
      return false;
    }
  }

  /**
   * One step of moveSpeed along rotation; sinScaled of rotation + 90 plays the role of the cosine
   * term for the high half.
   */
  public final long computeNextPosition(Actor actor) {
    return Main.packPoint((int)(actor.position >> 32) + Main.sinScaled(actor.rotation + 90, actor.moveSpeed), (int)(actor.position & 4294967295L) + Main.sinScaled(actor.rotation, actor.moveSpeed));
  }

  /**
   * The collision test runs at the current position, before moving. Any handled contact cancels
   * the move and leaves both position and previousPosition as they were.
   */
  public final void tryMove(Actor actor, long pos) {
    if (actor.isCollidable()) {
      if (actor.hasEnemyAt(actor.position)) {
        return;
      }
    }

    actor.previousPosition = actor.position;
    actor.position = pos;
  }

  /**
   * While the target is alive, the actor keeps a fixed offset (targetOffset) from it; otherwise
   * it moves straight ahead.
   */
  public final void moveTowardTarget() {
    long pos;
    if (this.target != null && this.target.health > 0) {
      // spawnEffect stores targetOffset as subPoints(source.position, pos), so this recomputes the
      // effect's place from wherever its source is now.
      pos = Main.subPoints(this.target.position, this.targetOffset);
    } else {
      pos = this.computeNextPosition(this);
    }

    this.tryMove(this, pos);
  }

  /**
   * The player's damage goes through applyDamage; other actors take damage only while on screen,
   * and invulnerable shields only type 16. Health is clamped at 0: health 5 hit for 30 gives
   * max(0, -25) = 0. A type 7 actor's first hit starts its pause instead of showing a hit effect.
   */
  public final void takeDamage(Actor source, int amount, boolean removeSource) {
    if (this.game.isOptionOn(3)) {
      if (this.type == 17 || this.type == 16) {
        amount *= 2;
      }
    }

    int paused = 0;
    if (this.type == 17) {
      this.applyDamage(source, amount, removeSource);
    } else if (this.game.isOnScreen(this)) {
      if (!this.game.invulnerable || this.type != 16) {
        this.health = (byte)Main.maxOf(0, this.health - amount);
      }

      if (this.type == 7) {
        ShooterActor shooter;
        if ((shooter = (ShooterActor)this).hitTime < 0) {
          shooter.hitTime = this.game.clock.getElapsed();
          ++pendingCount;
          paused = 1;
        }
      } else if (this.type == 16) {
        // Type 16's health is mirrored into the game's energy value.
        this.game.energy = this.health;
      }

      if (removeSource) {
        source.onRemoved();
      }
    }

    if (this.health > 0 && paused == 0) {
      this.spawnEffect(source.position, this, (byte)25, (short)500);
    }

  }

  /**
   * While glowing, the player deflects shots instead of losing health. Glow drops by one unless
   * invulnerable, enemy shot 14 becomes friendly 13 (lowering bulletCount), and other shots become
   * 11. The source turns around: rotation 270 becomes (270 + 180) % 360 = 90.
   */
  private void applyDamage(Actor source, int amount, boolean removeSource) {
    if (this.game.glowLevel > 0) {
      if (!this.game.invulnerable) {
        --this.game.glowLevel;
      }

      if (isShot(source.type)) {
        if (source.type == 14) {
          source.type = 13;
          --this.game.bulletCount;
        } else {
          source.type = 11;
        }

        this.target = this;
      }

      source.rotation = (short)((source.rotation + 180) % 360);
    } else {
      this.health = (byte)Main.maxOf(0, this.health - amount);
      // Unlike a glow deflection, a real hit sets borderPending on the game.
      this.game.borderPending = true;
      if (removeSource) {
        source.onRemoved();
      }
    }

  }

  public final void update() {
    this.act();
    // act may have removed the actor, so timing stops here for actors that are no longer active.
    if (!this.active) {
      return;
    }

    int now = this.currentTime();
    if (!this.timed) {
      // Untimed actors keep lastTick current, so turning timed on later does not fire trigger at
      // once.
      this.lastTick = now;
    } else {
      int limit = this.getWaitLimit();
      if (now - this.lastTick > limit) {
        this.trigger();
        this.lastTick = now;
      }

    }
  }

  /**
   * Moves forwardSpeed along angle, then sideSpeed at right angles to it; turn90 wins if both
   * flags are set. With angle 300 and turn90, the side angle is (300 + 90) % 360 = 30.
   */
  public final long computeStep(boolean turn90, boolean turn270, int angle) {
    long step = Main.offsetPosition(0L, angle, Main.toFixed(this.forwardSpeed()));
    int side = Main.toFixed(this.sideSpeed());
    int sideAngle = -1;
    if (turn90) {
      sideAngle = (angle + 90) % 360;
    } else if (turn270) {
      sideAngle = (angle + 270) % 360;
    }

    if (sideAngle != -1) {
      step = Main.offsetPosition(step, sideAngle, side);
    }

    return step;
  }

  public final int forwardSpeed() {
    switch(this.type) {
      case 6:
        return 8;
      case 7:
        return 3;
      case 8:
      case 9:
        return 11;
      case 16:
        return 22;
      case 17:
        return 10;
      default:
        return 0;
    }
  }

  public final int sideSpeed() {
    switch(this.type) {
      case 6:
        return 2;
      case 7:
        return 8;
      case 8:
      case 9:
        return 4;
      case 16:
      case 17:
        return 5;
      default:
        return 0;
    }
  }

  /**
   * Runs the type's death effects, then sets acted so isReady blocks a repeat, then awards the
   * bonus and removes the actor. An enemy craft drops its dropType only when destroyed on screen.
   * Type 15 spawns three enemies on level 6 while the boss is on screen. Destroying type 16 zeroes
   * energy, glow and weapon level and kills the player.
   */
  private void onDestroyed(int ticks) {
    if (isEnemyCraft(this.type)) {
      if (this.game.isOnScreen(this)) {
        this.game.spawnAt(this.position, ((ShooterActor)this).dropType);
        this.game.spawnHitEffect(this);
      }
    } else if (this.type == 17) {
      this.game.addScore(-100);
      this.game.spawnHitEffect(this);
      // With credits left, the player's glow and weapon level are reset.
      if (this.game.credits > 0) {
        this.clearGlow();
        this.game.weaponLevel = 0;
      }
    } else if (this.type == 6) {
      this.game.spawnHitEffect(this);
    } else if (this.type == 15) {
      this.game.spawnHitEffect(this);
      if (this.game.isOnScreen(this.game.boss) && this.game.currentLevelNumber() == 6) {
        for(int i = 0; i < 3; ++i) {
          this.game.spawnEnemy(this.position);
        }
      }

      this.game.spawnRandom(this.position, (byte)4);
    } else if (this.type == 18) {
      this.game.spawnHitEffect(this);
      this.game.adjustRetargetDelay(1000);
      this.game.spawnRandom(this.position, (byte)3);
    } else if (this.type == 16) {
      this.game.spawnHitEffect(this);
      this.game.energy = 0;
      this.game.glowLevel = 0;
      this.game.player.health = 0;
      this.game.weaponLevel = 0;
    }

    this.acted = true;
    this.game.awardBonus(this.type);
    // Type 6 is handed back through removeSprite, not onRemoved.
    if (this.type == 6) {
      this.game.removeSprite(this);
    } else {
      this.onRemoved();
    }
  }

  /**
   * Shots are kinds 10 to 14; 10, 11 and 13 are friendly and 12 and 14 are enemy.
   */
  public static final boolean isShot(byte kind) {
    return kind == 10 || kind == 11 || kind == 12 || kind == 14 || kind == 13;
  }

  public static final boolean isFriendlyShot(byte kind) {
    return kind == 10 || kind == 13 || kind == 11;
  }

  public static final boolean isEnemyShot(byte kind) {
    return kind == 12 || kind == 14;
  }

  /**
   * Kinds 7, 8 and 9 are enemy craft and are cast to ShooterActor elsewhere.
   */
  public static final boolean isEnemyCraft(byte kind) {
    return kind == 9 || kind == 8 || kind == 7;
  }

  public static final boolean isRanged(byte kind) {
    if (kind != 17 && kind != 16 && !isEnemyCraft(kind)) {
      return false;
    } else {
      return true;
    }
  }

  public static final boolean isShootable(byte kind) {
    if (!isEnemyCraft(kind) && kind != 15 && kind != 18 && kind != 6) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Kinds 0 to 5 are pickups, which only the player and type 16 can collect.
   */
  public static final boolean isPickup(byte kind) {
    return kind == 4 || kind == 2 || kind == 3 || kind == 5 || kind == 1 || kind == 0;
  }

  public static final boolean isMobile(byte kind) {
    return kind != 6 && kind != 23 && kind != 25;
  }

  /**
   * Creates nothing while more than 4 actors are paused or more than 25 are active. The effect
   * copies the source's speed and rotation, follows it through target and targetOffset, and with
   * flags 0 is removed without a hit effect when lifetime ends. prepare adds it to the scene if it
   * is not already active.
   */
  public final void spawnEffect(long pos, Actor source, byte kind, short lifetime) {
    // limit the number of effects alive at once
    if (pendingCount > 4) {
      return;
    }

    Actor effect;

    if (activeCount > 25) {
      return;
    }

    (effect = this.game.createEffect(kind)).moveSpeed = source.moveSpeed;
    effect.rotation = source.rotation;
    effect.position = pos;
    effect.lifeSpan = lifetime;
    effect.flags = 0;
    effect.targetOffset = Main.subPoints(source.position, pos);
    effect.target = source;
    effect.spawnTick = this.game.clock.getElapsed();
    effect.prepare();
  }

}

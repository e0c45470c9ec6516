/**
 * Models one game object kept in a doubly linked list owned by Main and ordered by the category
 * derived from its kind. Main links and unlinks it through activate/deactivate, drives it through
 * tick, and gets back periodic trigger calls for timed objects. Movement runs in act; before an
 * attacker moves, it scans the active list through hasTargetAt, canTargetAt and canAttack, and
 * that scan can itself resolve combat and deal damage. When health reaches 0, act runs
 * performAction once and destroy then adjusts Main's counters by kind. The static activeCount and
 * burstCount are shared by all instances and cap spawnEffect.
 */
class Entity {
    /**
     * True between activate and deactivate; findPrevActive/findNextActive skip nodes where it is
     * false, inRange rejects them, and setTime only reorders and notifies Main while it is true.
     */
    boolean linked;

    /**
     * When true, tick calls trigger each time more than getLimit() ticks have passed since the
     * last firing.
     */
    boolean timed;

    protected Main game;

    /**
     * Raw neighbour link set through linkPair; it may point at an unlinked entity, which is why
     * the find methods walk past such nodes.
     */
    private Entity prev;

    private Entity next;

    /**
     * Tick of the last trigger for timed objects; untimed objects refresh it every tick.
     */
    private int lastTick;

    /**
     * Raised by activate and lowered by deactivate, so it counts linked entities; spawnEffect does
     * nothing once it exceeds 25.
     */
    static int activeCount;

    static final int keyOne = Main.fixedFromInt(Main.unpackWidth(15728934L));

    static final int keyTwo = Main.fixedFromInt(Main.unpackHeight(15728934L));

    /**
     * Packed position: getOffsetPoint reads x from the upper 32 bits and y from the lower 32, and
     * tryExpire reads them through hiWord/loWord.
     */
    long time;

    /**
     * getRange indexes these tables with |2 - variant|, so variants 0..4 map to indices 2,1,0,1,2;
     * any other variant falls outside the three entries.
     */
    static final byte[] rangeTableA = {8, 7, 4};

    static final byte[] rangeTableB = {11, 8, 6};

    static final byte[] rangeTableC = {14, 11, 6};

    /* Kind-pair compatibility table, filled once by initCompat(); see canTarget(). */
    static boolean[][] compat;

    byte kind;

    /**
     * Direction in degrees; absorbDamage and computeAimPoint keep it modulo 360.
     */
    short heading = 0;

    short speed = 0;

    /**
     * Clamped at 0 by takeDamage and absorbDamage; 0 makes act run performAction on the next step.
     */
    byte health;

    /**
     * Bits read elsewhere: 1, 2 and 4 choose how getRemaining picks a frame, 8 makes a timeout
     * expire only out of range, and 0x10 plays the destroy effect on timeout.
     */
    public byte flags;

    byte tier;

    /**
     * Set from tier by setKind; getPower scales it, and inRange adds both objects' values to form
     * the distance threshold.
     */
    byte power;

    byte jitter;

    /**
     * Lifetime in ticks measured from spawnTick; -1 disables expiry in checkTimeout.
     */
    short timeout;

    int spawnTick;

    /**
     * Set once performAction has run, so isReady turns false and the death handling is not
     * repeated.
     */
    protected boolean done;

    /**
     * Position before the last successful moveTo.
     */
    long prevTime;

    /**
     * Counts objects in a burst: raised when a kind-7 spawner is first hit, lowered when a held
     * spawner or a kind 23/26 object is destroyed; spawnEffect stops above 4.
     */
    public static byte burstCount;

    /**
     * Offset subtracted from target.time by advance, so a spawned effect keeps its starting offset
     * from the source that created it.
     */
    long travelTime;

    Entity target;

    int launchTick;

    /**
     * Amount this object deals when resolveCombat or tryCombineWith make the other side take
     * damage.
     */
    byte damage;

    int hitTick;

    /**
     * Selects the getPower fraction, the range table entry and the tower frame returned by
     * getRemaining.
     */
    byte variant;

    /**
     * -1 makes the next onHit record hitTick and reset this to 0.
     */
    byte shotCount;

    boolean moving;

    static {
        // Builds the table at class load, before any canTarget call indexes it.
        initCompat();
    }

    final void setNext(Entity next) {
        this.next = next;
    }

    final void setPrev(Entity prev) {
        this.prev = prev;
    }

    /**
     * Recurses once per unlinked neighbour, so a long run of unlinked nodes costs one stack frame
     * each.
     */
    final Entity findPrevActive() {
        if (prev == null) return null;
        if (prev.linked) return prev;
        return prev.findPrevActive();
    }

    final Entity findNextActive() {
        if (next == null) return null;
        if (next.linked) return next;
        return next.findNextActive();
    }

    final void unlinkFromGame() {
        game.removeObject(self());
    }

    /**
     * lastTick is reset here, so a timed object's first trigger comes a full limit after linking.
     */
    final void activate() {
        linked = true;
        lastTick = now();
        onStart();
        onMoved();
        activeCount++;
    }

    /**
     * Only prev is cleared; next still points into the list.
     */
    final void deactivate() {
        linked = false;
        prev = null;
        onStop();
        activeCount--;
    }

    /**
     * With limit 75 and lastTick 100, trigger fires at tick 176 (176 - 100 = 76 > 75), not at 175.
     * Untimed objects keep lastTick current, so a later switch to timed starts counting from the
     * latest tick.
     */
    final void tick() {
        act();
        int currentTick = now();
        if (timed) {
            int limit = getLimit();
            if (currentTick - lastTick > limit) {
                trigger();
                lastTick = currentTick;
            }
        } else {
            lastTick = currentTick;
        }
    }

    final Entity self() {
        return this;
    }

    final int now() {
        return game.getElapsed();
    }

    /**
     * Moves the object only when an active neighbour breaks ascending category order; for example,
     * category 6 followed by an active category 4 gets reinserted, while equal categories stay
     * put.
     */
    protected final void reorder() {
        Entity prevActive = findPrevActive();
        Entity nextActive = findNextActive();
        int category = getCategory();
        if (
                ((nextActive != null) && (nextActive.getCategory() < category))
                        || ((prevActive != null) && (prevActive.getCategory() > category))) {
            game.unlinkObject(self());
            game.insertSorted(self(), prevActive, nextActive);
        }
    }

    /**
     * Either side may be null, which lets callers splice at the ends of the list.
     */
    static final void linkPair(Entity prev, Entity next) {
        if (prev != null) {
            prev.setNext(next);
        }
        if (next != null) {
            next.setPrev(prev);
        }
    }

    /**
     * Stores the position before addObject so Main receives the object with its final time.
     */
    final void relocate(long newTime) {
        setTime(newTime);
        game.addObject(self());
    }

    /**
     * An unchanged value returns at once with no notification; unlinked objects only store the
     * value. Main's onTick gets the old time so it can compare it with the new one.
     */
    final void setTime(long time) {
        if (this.time == time) {
            return;
        }

        long oldTime = this.time;

        this.time = time;

        if (!linked) return;

        reorder();

        game.onTick(self(), oldTime);

        onMoved();
    }

    public final void onMoved() {
    }

    /**
     * The threshold is both objects' effective power plus extra; for example, powers 10 and 6 with
     * extra 0 call isNear with 16.
     */
    public final boolean inRange(Entity other, long at, int extra) {
        if (!other.linked) return false;

        boolean r =
                Main.isNear(
                        other.time, at, this.getPower() + other.getPower() + extra);

        return r;
    }

    /**
     * Only game and timed are set; kind, flags and the rest stay at their defaults until init,
     * setKind and reset.
     */
    protected Entity(Main game) {
        this.game = game;

        timed = false;
    }

    final void init(byte flags, short speed, short heading, boolean timed, long time) {
        this.flags = flags;
        this.speed = speed;
        this.heading = heading;
        this.timed = timed;
        this.time = time;
    }

    /**
     * -128 is a sentinel for deriving the tier. A 30x20 sprite gives min(15, 10) = 10 and tier 11.
     * When unpackY returns -1 the tier stays 0; any other value is used as given.
     */
    final void setKind(byte kind, byte tierArg) {
        this.kind = kind;
        byte tierValue = 0;
        if (tierArg == -128) {
            /* -128: derive the tier from the sprite size. */
            int index = Main.unpackY(this.kind);
            if (index != -1) {
                int half = Main.minOf(game.getSpriteWidth(index) / 2, game.getSpriteHeight(index) / 2);
                tierValue = (byte) (half + 1);
            }
        } else {
            tierValue = tierArg;
        }
        tier = tierValue;
        this.power = (byte) Main.scale(tierValue);
    }

    final void setKindAuto(byte kind) {
        setKind(kind, (byte) -128);
    }

    /**
     * Produces the sort key used by reorder. Unknown kinds get -1 and sort before everything else;
     * the mapping does not follow kind order (for example 18 maps to 11 and 24 to 15).
     */
    final byte toCategory(byte kind) {
        switch (kind) {
            case 20:
                return 1;
            case 21:
                return 2;
            case 22:
                return 3;
            case 6:
                return 4;
            case 23:
                return 5;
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
            case 24:
                return 15;
            case 18:
                return 11;
            case 19:
                return 14;
            case 25:
                return 12;
            case 26:
                return 13;
        }
        return -1;
    }

    /**
     * Clears per-life state only; kind, time, flags, timeout, variant, damage and linked are kept.
     * holdTimer -1 marks a spawner that has not yet been hit, the case takeDamage tests for with <
     * 0.
     */
    final void reset() {
        heading = 0;

        speed = 0;

        health = 1;

        spawnTick = 0;

        jitter = 0;

        done = false;

        travelTime = 0L;

        target = null;

        launchTick = -1;

        moving = false;

        hitTick = 0;

        if (this instanceof Spawner) {
            ((Spawner) this).holdTimer = -1;
        }
    }

    /**
     * jitter takes a fresh Main.randomBelow(127) value each start; an already linked object is not
     * added a second time.
     */
    protected final void start() {
        spawnTick = now();
        jitter = (byte) Main.randomBelow(127);
        if (!linked) {
            relocate(time);
        }
    }

    /**
     * The object is unlinked first, and then at most one bookkeeping branch runs: a held spawner
     * only lowers burstCount and skips the kind checks. A kind-6 object clears game.player only if
     * it is that player.
     */
    final void destroy() {
        unlinkFromGame();
        if ((this instanceof Spawner)
                && (((Spawner) this).holdTimer > 0)) {
            burstCount--;
        } else {
            if ((kind == 26)
                    || (kind == 23)) {
                burstCount--;
            } else {
                if (kind == 15) {
                    if (game.selectedNumber() == 6) {
                        game.followPlayer = (Main.randomBelow(2) == 0);
                    } else {
                        game.setFireTime(game.clock.getElapsed());
                    }
                    game.releaseCount--;
                } else {
                    if (kind == 16) {
                        game.target = null;
                    } else {
                        if (kind == 6) {
                            if (this == game.player) {
                                game.player = null;
                            }
                        } else {
                            if (kind == 10) {
                                game.minX--;
                            } else {
                                if (kind == 14) {
                                    game.bulletCount--;
                                } else {
                                    if (kind == 12) {
                                        game.armor2--;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every kind from 0 to 19 falls into one of these checks, so the result is false only for
     * kinds 20 and above.
     */
    public final boolean isAttacker() {
        if ((kind == 17)
                || (isEffectKind(kind))
                || (isTowerKind(kind))
                || (isCreepKind(kind))
                || (kind == 15)
                || (kind == 6)
                || (kind == 16)
                || (kind == 18)
                || (kind == 19)) {
            return true;
        }
        return false;
    }

    /**
     * Kind 17 with fireDelay > 0 gets 1.5x (power 10 gives 15). Otherwise kinds 7, 8, 9, 16 and 17
     * scale by variant: 0 and 4 halve, 1 and 3 take three quarters, and 2 keeps full power.
     * Integer division truncates, so power 7 with variant 1 gives 21 / 4 = 5.
     */
    public final int getPower() {
        if ((kind == 17)
                && (game.fireDelay > 0)) {
            return power * 3 / 2;
        }
        if (isTower(kind)) {
            switch (variant) {
                case 0:
                case 4:
                    return power / 2;
                case 1:
                case 3:
                    return power * 3 / 4;
            }
        }
        return power;
    }

    public boolean canAttack(Entity other) {
        int state = StateMachine.getState();
        /* Combat is only resolved in states 30 and 32. */
        if ((state == 30)
                || (state == 32)) {
            // A dead participant never fights, even before performAction has removed it.
            if ((this.health == 0) || (other.health == 0)) {
                return false;
            }
            return resolveCombat(other);
        }
        return false;
    }

    /**
     * Dispatches on this object's kind and returns true when the contact was consumed. Slow kinds
     * damage combat kinds and pass destroyOther, so the target's takeDamage destroys this object
     * when the target is on screen. A kind 18 with a target is left alone. Towers and kind 15 hand
     * non-slow opponents to tryCounter; against a slow opponent they take its damage and still
     * return false.
     */
    private final boolean resolveCombat(Entity other) {
        byte otherKind = other.kind;
        if (isSlowKind(this.kind)) {
            if (isCombatKind(otherKind)) {
                if ((otherKind == 18) && (other.target != null)) {
                    return false;
                }
                other.takeDamage(this, this.damage, true);
                return true;
            }
        } else if (isAreaKind(this.kind)) {
            return other.tryCombineWith(this);
        } else if (isTowerKind(this.kind) || (this.kind == 15)) {
            if ((otherKind == 15) && (this.kind == 15)) {
                return false;
            }
            if (!isSlowKind(otherKind)) {
                return other.tryCounter(this);
            }
            this.takeDamage(other, other.damage, true);
        } else if (isCreepKind(this.kind)) {
            if ((otherKind != 17) && (otherKind != 16)) {
                return false;
            }
            return game.collide(other, this);
        } else if (this.kind == 19) {
            other.takeDamage(this, 6, true);
            return true;
        } else if (this.kind == 16) {
            return other.tryAttackBack(this);
        }
        return false;
    }

    /**
     * Reached from area kinds: 17 takes the attacker's full damage, 16 takes a single point, and
     * every other kind ignores the contact.
     */
    final boolean tryCombineWith(Entity other) {
        if (this.kind == 17) {
            this.takeDamage(other, other.damage, true);
            return true;
        } else if (this.kind == 16) {
            this.takeDamage(other, 1, true);
            return true;
        }
        return false;
    }

    /**
     * Kind 17 first pays applyDamage, then kills the kind 16 under option 3 or deals it 30. A
     * tower deals 1 but still returns false.
     */
    private final boolean tryAttackBack(Entity other) {
        if (this.kind == 17) {
            this.applyDamage(other);
            if (game.isOptionEnabled(3)) {
                other.health = 0;
            } else {
                other.takeDamage(this, 30, false);
            }
            return true;
        } else if (isTowerKind(this.kind)) {
            other.takeDamage(this, 1, false);
        }
        return false;
    }

    /**
     * Returns true except for the refusals of area kinds, 18 and 6. Kind 16 takes 20 from a kind
     * 15 and 1 from anything else. The default case kills both sides, and a tower that kills a
     * kind 15 adds 100 to the score.
     */
    private final boolean tryCounter(Entity other) {
        if (this.kind == 17) {
            this.applyDamage(other);
            other.health = 0;
            spawnEffect(other.time, this, (byte) 25, (short) 500);
        } else if (this.kind == 16) {
            game.applyRecoil(game.target, 0, game.clock.getElapsed());
            this.takeDamage(other, other.kind == 15 ? 20 : 1, false);
            other.health = 0;
        } else {
            if (isAreaKind(this.kind)) return false;
            if (this.kind == 18) return false;
            if (this.kind == 6) return false;
            if (isTowerKind(this.kind)) {
                if (other.kind == 15) game.addScore(100);
            }
            this.health = 0;
            other.health = 0;
            spawnEffect(other.time, this, (byte) 25, (short) 500);
        }
        return true;
    }

    /**
     * While fireDelay is positive no damage is taken, only charges are cleared. Otherwise the hit
     * is 20 from kind 15 and 24 from others, doubled to 40 or 48 with sound on.
     */
    private final void applyDamage(Entity other) {
        if (game.fireDelay > 0) {
            clearCharges();
            return;
        }
        if (game.isOptionEnabled(3)) {
            this.health = 0;
        } else {
            int amount;
            if (other.kind == 15) {
                amount = 20;
            } else {
                amount = 24;
            }
            if (game.isSoundOn()) {
                amount *= 2;
            }
            this.takeDamage(other, amount, false);
        }
    }

    private final void clearCharges() {
        // While game.dirty is set the charges are kept.
        if (!game.dirty) {
            game.fireDelay = 0;
        }
    }

    /**
     * Only kinds 6, 15, 18 and 22 react; every other kind does nothing when the timer fires.
     */
    public final void trigger() {
        switch (kind) {
            case 6:
                game.updateUnit(this, game.focus.time);
                return;
            case 15:
                game.aimAt(this);
                return;
            case 18:
                game.steerTo(this);
                return;
            case 22:
                game.handleTimer(this);
                return;
        }
    }

    public final void onStart() {
    }

    public final void onStop() {
    }

    /* Per-step update, chosen by the object's kind. */
    public final void act() {
        int currentTime = game.clock.getElapsed();

        // A dead object not yet handled runs performAction once and skips movement; after done is
        // set, the kind branches below run again.
        if ((this.health == 0) && (isReady())) {
            performAction(currentTime);
            return;
        }

        if (this.kind == 17) {
            game.updatePlayerMove(this, currentTime);
        } else if (isEffectKind(this.kind)) {
            if (!checkTimeout()) {
                moveTo(self(), getOffsetPoint(self()));
            }
        } else if (isTowerKind(this.kind)) {
            Spawner spawner = (Spawner) this;
            if (checkTimeout()) {
                // An expired tower stays in place and only asks Main to check spawning while its y
                // word is below cameraY.
                if (Main.loWord(time) < game.cameraY) {
                    game.checkSpawn();
                }
            } else {
                spawner.update(currentTime);
            }
        } else if (this.kind == 18) {
            advance();
        } else if (this.kind == 16) {
            game.isPlayerStarted(this);
        } else if (!checkTimeout() && isMobile(this.kind)) {
            advance();
        }
    }

    /**
     * With spawnTick 1000 and timeout 500, expiry happens when the clock reads 1501. With bit 8
     * set, the object may survive, and false is returned while it stays in range.
     */
    private final boolean checkTimeout() {
        int currentTime = game.clock.getElapsed();
        if ((timeout != -1) && (currentTime - spawnTick > timeout)) {
            if ((flags & 8) != 0) {
                return tryExpire();
            } else if ((flags & 0x10) != 0) {
                game.playDestroyEffect(self());
            }
            destroy();
            return true;
        }
        return false;
    }

    private final boolean tryExpire() {
        if (!Main.isInRange(Main.toScreenX(Main.hiWord(time), 0),
                Main.toScreenY(Main.loWord(time), game.cameraY), tier)) {
            destroy();
            return true;
        }
        return false;
    }

    /**
     * Only the first hit after shotCount is set to -1 records the tick.
     */
    void onHit(Entity other, int damage) {
        if (shotCount == -1) {
            hitTick = game.clock.getElapsed();

            shotCount = 0;
        }
    }

    /**
     * Kind 17 always goes to absorbDamage. Other kinds are only damaged while on screen, and a
     * kind 16 keeps its health while game.dirty is set. Health 5 hit by 24 is clamped to 0. A
     * kind-7 spawner's first hit starts its holdTimer and suppresses the hit effect.
     */
    public final void takeDamage(Entity other, int amount, boolean destroyOther) {
        if (game.isOptionEnabled(3)) {
            if ((this.kind == 17) || (this.kind == 16)) {
                amount *= 2;
            }
        }
        boolean front = false;
        if (this.kind == 17) {
            absorbDamage(other, amount, destroyOther);
        } else if (game.isOnScreen(this)) {
            if ((!game.dirty) || (this.kind != 16)) {
                this.health = (byte) Main.maxOf(0, this.health - amount);
            }
            if (this.kind == 7) {
                Spawner spawner = (Spawner) this;
                if (spawner.holdTimer < 0) {
                    spawner.holdTimer = game.clock.getElapsed();
                    Entity.burstCount++;
                    front = true;
                }
            } else if (this.kind == 16) {
                game.difficulty = this.health;
            }
            if (destroyOther) {
                other.destroy();
            }
        }
        if ((this.health > 0) && (!front)) {
            spawnEffect(other.time, this, (byte) 25, (short) 500);
        }
    }

    /**
     * With fireDelay positive the hit is deflected instead: a charge is spent unless dirty, an
     * effect attacker becomes kind 13 (from 14) or 11, and its heading flips (90 becomes 270).
     * Otherwise health drops and the attacker may be destroyed.
     */
    private final void absorbDamage(Entity other, int amount, boolean destroyOther) {
        if (game.fireDelay > 0) {
            if (!game.dirty) {
                game.fireDelay--;
            }
            if (isEffectKind(other.kind)) {
                if (other.kind == 14) {
                    other.kind = 13;
                } else {
                    other.kind = 11;
                }
                target = self();
            }
            other.heading = (short) ((other.heading + 180) % 360);
        } else {
            this.health = (byte) Main.maxOf(0, this.health - amount);
            game.busy = true;
            if (this.health > 0) {
                onHit(other, 10);
            }
            if (destroyOther) {
                other.destroy();
            }
        }
    }

    /**
     * True for kinds 7, 8, 9, 16 and 17.
     */
    static final boolean isTower(byte kind) {
        if ((kind == 17)
                || (kind == 16)
                || (isTowerKind(kind))) {
            return true;
        }
        return false;
    }

    static final boolean isMobile(byte kind) {
        if ((kind == 6)
                || (kind == 23)
                || (kind == 25)) {
            return false;
        }
        return true;
    }

    /**
     * The kind groups overlap: 12 is both area and projectile, 14 is area, beam and effect, and 13
     * is slow and beam, so the order of tests in callers matters.
     */
    static final boolean isAreaKind(byte kind) {
        if ((kind == 12)
                || (kind == 14)) {
            return true;
        }
        return false;
    }

    static final boolean isBeamKind(byte kind) {
        if ((kind == 13)
                || (kind == 14)) {
            return true;
        }
        return false;
    }

    static final boolean isProjectileKind(byte kind) {
        if ((kind == 10)
                || (kind == 12)
                || (kind == 11)) {
            return true;
        }
        return false;
    }

    static final boolean isSlowKind(byte kind) {
        if ((kind == 10)
                || (kind == 13)
                || (kind == 11)) {
            return true;
        }
        return false;
    }

    static final boolean isEffectKind(byte kind) {
        if ((kind == 10)
                || (kind == 11)
                || (kind == 12)
                || (kind == 14)
                || (kind == 13)) {
            return true;
        }
        return false;
    }

    static final boolean isCombatKind(byte kind) {
        if ((isTowerKind(kind))
                || (kind == 15)
                || (kind == 18)
                || (kind == 6)) {
            return true;
        }
        return false;
    }

    static final boolean isTowerKind(byte kind) {
        if ((kind == 9)
                || (kind == 8)
                || (kind == 7)) {
            return true;
        }
        return false;
    }

    static final boolean isCreepKind(byte kind) {
        if ((kind == 4)
                || (kind == 2)
                || (kind == 3)
                || (kind == 5)
                || (kind == 1)
                || (kind == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Nothing spawns when burstCount is over 4 or activeCount is over 25. The new object copies
     * the source's motion, and its travelTime offset lets advance keep it at the same distance
     * from the source.
     */
    final void spawnEffect(long time, Entity source, byte effectKind, short timeout) {
        if ((Entity.burstCount > 4)
                || (Entity.activeCount > 25)) {
            return;
        }
        Entity lethalAng = game.obtainObject(effectKind);
        lethalAng.speed = source.speed;
        lethalAng.heading = source.heading;
        lethalAng.time = time;
        lethalAng.timeout = timeout;
        lethalAng.flags = 0;
        lethalAng.travelTime = Main.subFixed(source.time, time);
        lethalAng.target = source;
        lethalAng.launchTick = game.clock.getElapsed();
        lethalAng.start();
    }

    /**
     * Towers return -1 once done, otherwise their variant. Other objects test flags in the order
     * 1, 2, 4. With bit 4, a frame count of 8 and heading 90, the result is 90 * 8 / 360 = 2.
     */
    public int getRemaining() {
        if (isTower(kind)) {
            if (!isReady()) {
                return -1;
            } else {
                return variant;
            }
        } else {
            if ((flags & 1) != 0) {
                return game.clock.getElapsed() - spawnTick;
            } else if ((flags & 2) != 0) {
                return 0;
            } else if ((flags & 4) != 0) {
                int period = game.getFrameCount(Main.unpackY(kind));
                if (period == 1) {
                    return 0;
                } else {
                    return heading * period / 360;
                }
            } else {
                return -1;
            }
        }
    }

    final int getAge() {
        return now() - spawnTick;
    }

    protected final boolean isReady() {
        return !done;
    }

    /**
     * Inverse of the heading-based frame: frame 2 of 8 gives 90. The frame count must not be 0,
     * and a -1 from getRemaining yields a negative angle.
     */
    final int getProgressAngle() {
        int period = game.getFrameCount(Main.unpackY(kind));
        return getRemaining() * 360 / period;
    }

    /**
     * Starts at the scaled radius along angle and adds a sideways offset of the scaled range.
     * clockwise takes precedence when both flags are set: angle 300 clockwise turns to 30, and
     * counterclockwise turns to 210.
     */
    final long computeAimPoint(boolean clockwise, boolean counterClockwise, int angle) {
        long point = Main.packLong(0L, angle, Main.scale(getRadius()));
        int scale = Main.scale(getRange());
        int turned = -1;
        if (clockwise) {
            turned = (angle + 90) % 360;
        } else if (counterClockwise) {
            turned = (angle + 270) % 360;
        }
        if (turned != -1) {
            point = Main.packLong(point, turned, scale);
        }
        return point;
    }

    final int getRadius() {
        switch (kind) {
            case 16:
                return 41;
            case 17:
                return 28;
            case 6:
                return 15;
            case 8:
            case 9:
                return 19;
            case 7:
                return 6;
        }
        return 0;
    }

    final int getRange() {
        switch (kind) {
            case 16:
            case 17:
                return rangeTableA[Math.abs(2 - variant)];
            case 8:
            case 9:
                return rangeTableB[Math.abs(2 - variant)];
            case 7:
                return rangeTableC[Math.abs(2 - variant)];
            case 6:
                return 4;
        }
        return 0;
    }

    /**
     * Runs each kind's death side effects, then marks the object done and awards the bonus. A kind
     * 6 leaves through removeUnit rather than destroy.
     */
    private final void performAction(int now) {
        if (isTowerKind(kind)) {
            if (game.isOnScreen(this)) {
                game.drawMarker(time, ((Spawner) this).kind2);
                game.playDestroyEffect(this);
                game.stopPlayer(this);
            }
            game.onTowerKilled();
        } else {
            if (kind == 17) {
                game.addScore(-100);
                game.playDestroyEffect(this);
                if (game.menuSelection > 0) {
                    clearCharges();
                    game.bonusCount2 = 0;
                }
            } else {
                if (kind == 6) {
                    game.playDestroyEffect(this);
                } else {
                    if (kind == 15) {
                        game.playDestroyEffect(this);
                        if (game.isOnScreen(game.target)) {
                            if (game.selectedNumber() == 6) {
                                // Three extra enemies appear only when game.target is on screen
                                // and option 6 is selected.
                                for (int i1 = 0; i1 < 3; i1++) {
                                    game.spawnEnemy(time);
                                }
                            }
                        }
                        game.spawnRandom(time, (byte) 4);
                    } else {
                        if (kind == 18) {
                            game.playDestroyEffect(this);
                            game.adjustSpawnDelay(1000);
                            game.spawnRandom(time, (byte) 3);
                        } else {
                            if (kind == 16) {
                                game.playDestroyEffect(this);
                                game.difficulty = 0;
                                game.fireDelay = 0;
                                game.focus.health = 0;
                                game.bonusCount2 = 0;
                            }
                        }
                    }
                }
            }
        }
        done = true;

        game.awardBonus(kind);
        if (kind == 6) {
            game.removeUnit(self());
        } else {
            destroy();
        }
    }

    /**
     * Moves one step by speed: the x term uses the heading shifted by 90 degrees, and the y term
     * uses the heading itself.
     */
    final long getOffsetPoint(Entity other) {
        return Main.makePoint(
                (int) (other.time >> 32) + Main.sinScaled((other.heading + 90), other.speed),
                (int) other.time + Main.sinScaled(other.heading, other.speed));
    }

    final void moveTo(Entity other, long newTime) {
        // The check uses the object's current position, not newTime, so an attacker that can hit
        // something where it stands does not move. Because every kind 0..19 counts as an attacker,
        // almost all objects make this check.
        if ((other.isAttacker()) && (other.hasTargetAt(other.time))) {
            return;
        } else {
            other.prevTime = other.time;

            other.time = newTime;
        }
    }

    /**
     * While the target is alive the object is pinned at the target position minus travelTime;
     * otherwise it steps along its own heading.
     */
    final void advance() {
        long point;
        if ((target == null) || (target.health <= 0)) {
            point = getOffsetPoint(self());
        } else {
            point = Main.subFixed(target.time, travelTime);
        }

        moveTo(self(), point);
    }

    /**
     * Kinds above 19 are rejected, but kinds must not be negative, because the table index is used
     * directly. In canTargetAt the lookup becomes compat[acting kind][hit kind].
     */
    public final boolean canTarget(Entity other) {
        byte otherKind = other.kind;
        byte ownKind = this.kind;
        if ((otherKind > 19) || (ownKind > 19)) return false;
        return compat[otherKind][ownKind];
    }

    /**
     * Not a pure query: each candidate goes through canAttack, which can deal damage. The scan
     * stops at the first contact that resolves.
     */
    public final boolean hasTargetAt(long at) {
        for (Entity other = game.getObjectHead(); other != null; other = other.findNextActive()) {
            if ((other != this) && (canTargetAt(other, at))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cheap table and range checks come first, so combat and damage only happen when both
     * pass.
     */
    public final boolean canTargetAt(Entity other, long at) {
        if (!other.canTarget(self())) return false;
        boolean ok = inRange(other, at, 0);
        if (ok) {
            ok = canAttack(other);
        }
        return ok;
    }

    /**
     * Fills all 20 x 20 pairs, so canTarget is a single array lookup.
     */
    private static final void initCompat() {
        compat = new boolean[20][20];
        for (byte first = 0; first <= 19; first++) {
            for (byte second = 0; second <= 19; second++) {
                compat[first][second] = isCompatible(first, second);
            }
        }
    }

    /**
     * The first kind is the acting one and the second is the kind it may hit. The relation is not
     * symmetric: 6 only acts on slow kinds and 19, while 19 may hit 6.
     */
    private static final boolean isCompatible(byte first, byte second) {
        if (first == 17) {
            if ((isAreaKind(second))
                    || (isTowerKind(second))
                    || (isCreepKind(second))
                    || (second == 15)
                    || (second == 16)
                    || (second == 18)
                    || (second == 19)) {
                return true;
            }
            return false;
        }
        if (isSlowKind(first)) {
            return isCombatKind(second);
        }
        if (isAreaKind(first)) {
            if ((second == 17)
                    || (second == 16)) {
                return true;
            }
            return false;
        }
        if (isTowerKind(first)) {
            if ((isTowerKind(second))
                    || (second == 17)
                    || (second == 16)
                    || (isSlowKind(second))
                    || (second == 15)
                    || (second == 19)) {
                return true;
            }
            return false;
        }
        if (first == 6) {
            if ((isSlowKind(second))
                    || (second == 19)) {
                return true;
            }
            return false;
        }
        if (first == 16) {
            if ((second == 17)
                    || (isTowerKind(second))
                    || (isAreaKind(second))
                    || (isCreepKind(second))
                    || (second == 18)
                    || (second == 15)
                    || (second == 19)) {
                return true;
            }
            return false;
        }
        if (isCreepKind(first)) {
            if ((second == 17)
                    || (second == 16)) {
                return true;
            }
            return false;
        }
        if (first == 18) {
            if ((second == 17)
                    || (second == 16)) {
                return true;
            }
            return false;
        }
        if (first == 19) {
            if ((isTowerKind(second))
                    || (second == 17)
                    || (second == 16)
                    || (second == 6)
                    || (second == 15)) {
                return true;
            }
            return false;
        }
        if (first == 15) {
            if ((second == 17)
                    || (second == 16)
                    || (isTowerKind(second))) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Not final, so subclasses may change the list order.
     */
    public int getCategory() {
        return toCategory(kind);
    }

    /**
     * Constant, so a timed object triggers once every 76 or more ticks.
     */
    public final int getLimit() {
        return 75;
    }
}

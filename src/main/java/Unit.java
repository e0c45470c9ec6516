class Unit {
  boolean active;               // unit is active
  boolean timed;                // unit is time based
  protected Main game;
  private Unit prev;              // previous active unit
  private Unit next;              // next active unit
  private int stamp;           // last time update
  static int activeCount;      // number of currently active units
  static final int cycleA =
     Main.rectH(Main.rectW(11534543L)),
     cycleB = Main.rectH(Main.rectH(11534543L));
  // high = x position, low = y position
  long pos;
  /**
   * Indexed by abs(2 - stage). Stages 0..4 map to 2,1,0,1,2, and any other stage throws
   * ArrayIndexOutOfBoundsException.
   */
  static final byte[] rangeA = {6, 5, 3},
                      rangeB = {8, 6, 4},
                      rangeC = {10, 8, 4};
  static boolean[][] attackTable;
  byte type;
  short heading = 0;            // angle of unit, 0-359
  short turn = 0;
  byte health;                  // unit health
  public byte mode;               // behaviour flags
  byte range;                   // radius derived from the icon size
  byte power;                   // scaled range
  byte jitter;                 // random value set on start
  int timeout;            // lifetime, -1 for none
  int startTime;       // time the unit was started
  protected boolean acted;           // set once the unit has finished
  long lastPos;             // last position
  public static byte engaged;          // counter checked before spawning effects
  long aimOffset;          // position = target position - aimOffset
  Unit target;                  // unit followed by this one
  int spawnTime;       // time when the unit was spawned
  byte strength;                // attack strength
  int lastTime;
  byte stage;                   // stage used to scale the range
  byte phase;
  boolean dying;

  static {
     initAttackTable();
  }
  
	final void setNext(Unit unit) {
      next = unit;
   }
	
   final void setPrev(Unit unit) {
	   prev = unit;
   }
   
   /**
    * Skips inactive neighbours recursively. The depth grows with each consecutive inactive unit.
    */
   final Unit prevActive() {
	      return prev == null? null : (prev.active ? prev:prev.prevActive());
	   }
   
   final Unit nextActive() {
      return next == null ? null : (next.active ? next : next.nextActive());
   }
   
   final void reportPos() {
      game.releaseUnit(self());   
   }
	   
   final void activate() {
      active = true;
      // Sets stamp so a timed unit waits a full interval before its first effect.
      stamp = currentTime();
      onSpawn();
      onIdle();
      activeCount++;  
   }

   final void deactivate() {
      active = false;
      // Only prev is cleared. next stays set.
      prev = null;
      onDespawn();
      activeCount--;
   }
   
   /**
    * act runs first. Timed units fire triggerEffect at most once per call, only after more than
    * getSpeed() units since stamp. Any surplus time is dropped when stamp resets.
    */
   final void update() {
      act();
      int now = currentTime();
      if (!timed) {
          stamp = now;
          return;
      }
      int limit = getSpeed();
      if (now - stamp > limit) {
          triggerEffect();
          stamp = now;
      }
   }

   final Unit self() {
	   return this;
   }

   final int currentTime() {
	   return game.currentState();
   }

   /*
    * Swaps a unit position within the sorted list of active units when
    * neighbour items are not properly sorted.
    */
   protected final void resort() {
	      Unit prevUnit = prevActive();
	      Unit nextUnit = nextActive();
	      int typeIndex = getTypeIndex();
	      // Equal indices count as ordered, so units of the same type never trigger a re-link.
	      if (nextUnit != null && nextUnit.getTypeIndex() < typeIndex
	       || prevUnit != null && prevUnit.getTypeIndex() > typeIndex) {
	            game.unlink(self());
	            game.insertBetween(self(), prevUnit, nextUnit);
	      }
	   }

   /**
    * Either side may be null at the ends of the list.
    */
   static final void link(Unit prev, Unit next) {
      if (prev != null) {
          prev.setNext(next);
      }
      if (next != null) {
          next.setPrev(prev);
      }
   }

   final void moveTo(long pos) {
      setPos(pos);
      game.addUnit(self());
   }

   /**
    * Leaves inactive units without resort or notification. oldPos is kept so unitMoved receives
    * the previous position.
    */
   final void setPos(long pos) {
      if (this.pos == pos) {
          return;
      }
      long oldPos = this.pos;
      this.pos = pos;
      if (!active) {
          return;
      }
      resort();
      game.unitMoved(self(), oldPos);
      onIdle();
   }
 
   public final void onIdle() {
      // stub
   }

   /*
    * Determines if the other unit is in range for a potential attack.
    */
   public final boolean inRange(Unit other, long now, int extra) {
      if (!other.active) {
          return false;
      }
      return Main.withinDistance(other.pos, now,
                   effectiveRange() + other.effectiveRange() + extra);
   }

   protected Unit(Main game) {
      this.game = game;
      timed = false;
   }

   final void init(byte mode, short turn, short heading, boolean timed,
                       long pos) {
      this.mode = mode;
      this.turn = turn;
      this.heading = heading;
      this.timed = timed;
      this.pos = pos;
   }

   /*
    * Sets the unit type and range; a range of -128 derives the range
    * from the icon size.
    */
   final void setTypeAndRange(byte type, byte r) {
      this.type = type;
      byte result = 0;
      if (r == -128) {
         int icon = Main.iconIndex(type);
         if (icon != -1) {
            result = (byte) (
                 Main.maxOf(
                    game.iconWidth(icon) / 2,
                    game.iconHeight(icon) / 2)
                  + 1);
         }
      }
      else {
         result = r;
      }
      range = result;
      power = (byte) Main.scale(result);
   }

   final void setType(byte t) {
      setTypeAndRange(t, (byte) -128);
   }

   /*
    * Maps a unit type to its sort order in the active list.
    */
   final byte typeToIndex(byte type) {
      switch (type) {
         case 0: case 1: case 2: case 3:
         case 4: case 5: case 7: case 8:
         case 9:
            return 6;
         case 6:
            return 4;
         case 10: case 11: case 12: case 13:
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

   /**
    * hitTime -1 lets the next hit on a Track count toward engaged again.
    */
   final void reset() {
      heading = 0;
      turn = 0;
      health = 1;
      startTime = 0;
      jitter = 0;
      acted = false;
      aimOffset = 0;
      target = null;
      spawnTime = -1;
      dying = false;
      lastTime = 0;
      if (this instanceof Track) {
          ((Track) this).hitTime = -1;
      }
   }

   protected final void start() {
       startTime = currentTime();
       // Only an inactive unit is re-added, so restarting an active unit keeps its list position.
       jitter = (byte) Main.randomBelow(127);
       if (!active) {
           moveTo(pos);
       }
   }

   /*
    * Reports the unit to the game and updates the counters tied to its
    * type.
    */
   final void release() {
      reportPos();
      // Decrements engaged only for a Track whose hitTime is positive, pairing with the increment
      // in takeDamage.
      if (this instanceof Track && ((Track) this).hitTime > 0) {
         engaged--;
      }
      else if (type == 26
       || type == 23) {
          
         engaged--;
      }
      else if (type == 15) {
         if (game.getLevelNumber() == 6) {
             game.chaseFlag = Main.randomBelow(2) == 0;
         }
         else {
             game.setLastTime(game.clock.getTime());
         }
         game.bulletsLeft--;
      }
      else if (type == 16) {
         game.chaser = null;   
      }
      else if (type == 6) {
         if (this == game.focusItem) {
            game.focusItem = null;
         }  
      }
      else if (type == 10) {
    	 game.type10Count--;
      }
      else if (type == 14) {
    	 game.type14Count--;
      }
      else if (type == 12) {
    	  game.type12Count--;
      }
   }

   /*
    * Determines if a unit can attack another unit.
    */
   public final boolean canAttack() {
      return type == 17
             || isMounted(type)
             || isSiege(type)
             || isInfantry(type)
             || type == 15
             || type == 6
             || type == 16
             || type == 18
             || type == 19;
   }

   /*
    * Returns the collision range, widened for type 17 while the game mode
    * is set and scaled by the stage for ranged types.
    */
   public final int effectiveRange() {
      if (type == 17 && game.mode > 0) {
          return power*3/2;
      }
      if (isRanged(type)) {
         switch (stage) {
            case 0: case 4:
               return power/2;
            case 1: case 3:
               return power*3/4;
            case 2: default:
               return power;
         }
      }
      return power;
   }

   /*
    * Determines if a unit can be engaged in combat on the current screen.
    * Returns false if any of the units are dead.
    */
   public boolean canEngage(Unit other) {
      int screenId = Screen.getCurrentId();
      if (screenId != 30
          && screenId != 32) {
          return false;
      }
      if (health != 0 && other.health != 0) {
          return resolveCombat(other);
      }
      return false;
   }

   /*
    * Handles combat interaction between two units based on their types.
    * Returns true if the combat was resolved by the handler.
    */
   private final boolean resolveCombat(Unit other) {
      byte otherType = other.type;
      
      if (isHorse(this.type)) {
            if (isDirect(otherType)) {
                if (otherType == 18
                    && other.target != null)
                    return false;
                other.takeDamage(this, strength, true);
                return true;
           }
      }
      else if (isHeavy(this.type)) {
          return other.tryCounter(this);
      }
      else if (isSiege(this.type) || this.type == 15) {
          if (otherType == 15
              && this.type == 15)
              return false;
          if (isHorse(otherType))
             takeDamage(other, other.strength, true);
          else
             return other.tryAttack(this);
      }
      else if (isInfantry(this.type)) {
         if (otherType == 17
             || otherType == 16)
             return game.collide(other, this);
      }
      else if (this.type == 19) {
            other.takeDamage(this, 8, true);
            return true;
      }
      else if (this.type == 16)
            return other.tryRetaliate(this);

      return false;
   }
   
   /*
    * Applies damage from a heavy attacker to a unit of type 17 or 16.
    */
   final boolean tryCounter(Unit other) {
      if (type == 17) {
         takeDamage(other, other.strength, true);
         return true;
      }
      else if (type == 16) {
         takeDamage(other, 1, true);
         return true;
      }
      return false;
   }
   
   private final boolean tryRetaliate(Unit other) {
      if (type == 17) {
         applyDamage(other);
         if (game.hasOption(3)) {
             other.health = 0;
         }
         else {
             other.takeDamage(this, 30, false);
         }
         return true;
      }
      // A siege unit damages the attacker but still reports the interaction as unhandled.
      if (isSiege(type)) {
         other.takeDamage(this, 1, false);
      }
      return false;
   }

   /*
    * Resolves an attack by the other unit on this unit.
    * 
    *  @param other a combat participant
    *  @return true if the attack was handled, false otherwise
    */
   private final boolean tryAttack(Unit other) {
      if (type == 17) {
         applyDamage(other);
         other.health = 0;
         spawnEffect(other.pos, this, (byte) 25,
              (short) 500);   
      }
      else if (type == 16) {
         game.updateChaser(game.chaser, 0, game.clock.getTime());
         takeDamage(other, other.type == 15 ? 13 : 1, false);
         other.health = 0;
      }
      else if (!isHeavy(type) && type != 18
                && type != 6) {
         if (isSiege(type) && other.type == 15) {
            game.addScore(100);
         }
         health = 0;
         other.health = 0;
      	spawnEffect(other.pos, this, (byte) 25,
            (short) 500); 
      }
      else {
    	  return false;
      }
      
      return true;
   }

  /*
   * Applies damage to this unit from the other unit, depending on the
   * game mode and options.
   */
   private final void applyDamage(Unit other) {
      if (game.mode > 0) {
          resetSpecial();
      }
      else if (game.hasOption(3)) {
          health = 0;
      }
      else {
          int amount;
          if (other.type == 15) {
              amount = 20;
          }
          else {
              amount = 24;
          }
          // Base damage is 20 from type 15 and 24 otherwise, doubled to 40 or 48.
          if (game.isDoubleDamage()) {
              amount *= 2;
          }
          takeDamage(other, amount, false);
      }
   }

   /*
    * Normal game mode is restored unless the game has finished.
    */
   private final void resetSpecial() {
	      if (!game.finished) {
	          game.mode = 0;
	      }
	   }

   /*
    * Performs a special effect for a tower or unit based on the unit type.
    */
   public final void triggerEffect() {
      switch (type) {
         case 6:
            game.cycleTick(this, game.ball.pos);
            break;
         case 15:
            game.bulletTick(this);
            break;
         case 18:
            game.phoenixTick(this);
            break;
         case 22:
            game.tickType22(this);
            break;
      }
   }

   public final void onSpawn() {
      // stub
   }

   public final void onDespawn() {
      // stub
   }

   public final void act() {
      int now = game.clock.getTime();
      // finishTurn sets acted, so it runs at most once per unit.
      if (health == 0 && isReady()) {
          finishTurn(now);
          return;
      }
      if (type == 17) {
          game.updateBall(this, now); 
      }
      else if (isMounted(type)) {
          if (!isTimedOut())
             moveUnitTo(this, targetPos(this));
      }
      else if (isSiege(type)) {
          // Siege types must be Track instances, or this cast throws ClassCastException.
          Track t = (Track) this;
          if (!isTimedOut())
             t.advanceTrack(now);
          else if (Main.getLow(pos) < game.baseY)
             game.onBaseReached();
      }
      else if (type == 18) {
          advance();
      }
      else if (type == 16) {
          game.updateSnake(this);
      }
      else if (!isTimedOut() && isMobile(type))
          advance();
   }

   /*
    * Returns the unit's sort index, used for keeping the active list
    * ordered by type.
    */
    public int getTypeIndex() {
        return typeToIndex(type);
    }

   public final int getSpeed() {
      return 75;
   }

   private static final void initAttackTable() {
      // Covers types 0..19, with the attacker on the first index. It is filled in the static
      // initializer before any canHit call.
      Unit.attackTable = new boolean[20][20];
      byte i;
      byte j;
      for (i = 0; i <= 19; i++) {
          for (j = 0; j <= 19; j++) {
              Unit.attackTable[i][j] = canInteract (i, j);
          }
      }
   }

   /*
    * Determines whether a unit type can interact with another unit type.
    * Used to fill the preloaded table of all type combinations.
    */
   private static final boolean canInteract(byte attacker, byte target) {
      if (attacker == 17) {
         return isHeavy(target) 
            || isSiege(target) 
            || isInfantry(target)
            || target == 15 
            || target == 16
            || target == 18
            || target == 19;
      }
      if (isHorse(attacker)) {
          return isDirect(target);
      }
      if (isHeavy(attacker)) {
         return target == 17
            || target == 16;
      }
      if (isSiege(attacker)) {
          return isSiege(target) 
          || target == 17 
          || target == 16 
          || isHorse(target)
          || target == 15
          || target == 19;
      }
      if (attacker == 6) {
          return isHorse(target) 
          || target == 19;
      }
      if (attacker == 16) {
          return target == 17 
             || isSiege(target) 
             || isHeavy(target) 
             || isInfantry(target)
             || target == 18
             || target == 15
             || target == 19;
      }
      if (isInfantry(attacker)) {
          return target == 17 
          || target == 16;
      }
      if (attacker == 18) {
          return target == 17 
          || target == 16;
      }
      if (attacker == 19) {
          return target == 17 
          || target == 16 
          || isSiege(target) 
          || target == 6 
          || target == 15;
      }
      if (attacker == 15) {
          return target == 17 
          || target == 16 
          || isSiege(target);
      }
      return false;
   }
   
   /*
    * Determines if a unit can be attacked by another unit.
    */
   public final boolean canHit(Unit other) {
      byte otherType = other.type;
      byte myType = this.type;
      // Types above 19 never hit or get hit.
      return (otherType > 19
             || myType > 19) ? 
                     false : attackTable[otherType][myType];     
   }

   /*
    * Checks if another active unit can strike this unit at the given
    * position.
    *
    * @return true if threatened
    */
   public final boolean isThreatened(long now) {
      int count = 0;
      for (Unit unit = game.getRootNode();
                              unit != null; unit = unit.nextActive()) {
          if (unit != this && canStrike(unit, now)) {
              return true;
          }
      }
      return false;
   }

   /*
    * Determines if a unit can be attacked by another unit and that the
    * two will act as combat participants.
    */
   public final boolean canStrike(Unit other, long now) {
      if (!other.canHit(this)) {
          return false;
      }
      boolean ok = inRange(other, now, 0);
      if (ok) {
          ok = canEngage(other);
      }
      return ok;
   }

   /*
    * Converts the current animation frame to an angle.
    */
   final int getAngle() {
      // For frame 3 of 12 frames this gives 90. A frame count of 0 divides by zero.
      int frames = game.getFrameCount(Main.iconIndex(type));
      return getRemaining() * 360 / frames;
   }

   /*
    * Offset along the angle, optionally shifted sideways by the speed
    * scale.
    */
   final long positionAt(
              boolean plus90, boolean plus270, int angle) {
      long offset = Main.move(0L, angle, Main.scale(getBaseRange()));
      int scale = Main.scale(getSpeedScale());
      int turnOffset = -1;
      if (plus90) {
          // Angles wrap modulo 360, so 350 with plus90 gives 80.
          turnOffset = (angle + 90) % 360;
      }
      else if (plus270) {
          turnOffset = (angle + 270) % 360;
      }
      if (turnOffset != -1) {
          offset = Main.move(
             offset, turnOffset, scale);
      }
      return offset;
   }

   final int getBaseRange() {
      switch (type) {
         case 6:
            return 11;
         case 7:
            return 4;
         case 8: case 9:
            return 14;
         case 16:
            return 30;
         case 17:
            return 20;
      }
      return 0;
   }
   
   final int getSpeedScale() {
      switch (type) {
         case 6:
            return 3;
         case 7:
            return rangeC[Math.abs(2 - stage)];
         case 8: case 9:
            return rangeB[Math.abs(2 - stage)];
         case 16: case 17:
            return rangeA[Math.abs(2 - stage)];
      }
      return 0;
   }

   /*
    * Handles a unit whose health reached zero and removes it.
    *
    * @param now the current time
    */
   private final void finishTurn(int now) {
      if (isSiege(type)) {
         if (game.isTracked(this)) {
            game.dropCargo(pos, ((Track) this).cargo);
            game.onDestroyed(this);
            game.siegeDestroyed(this);
         }
         // Runs even when the unit is not tracked.
         game.checkSiegeEnd();
      }
      else if (type == 17) {
         game.addScore(-100);
         game.onDestroyed(this);
         
         if (game.speed > 0) {
            resetSpecial();
            game.bombCount = 0;
         }
      }
      else if (type == 6){
         game.onDestroyed(this);
      }
      else if (type == 15) {
         game.onDestroyed(this);
         if (game.isTracked(game.chaser)
               && game.getLevelNumber() == 6) {
            for (int shot = 0; shot < 3; shot++)
               game.spawnAt(pos);
         }
         game.burst(pos, (byte) 4);
      }
      else if (type == 18) {
         game.onDestroyed(this);
         game.award(1000);
         game.burst(pos, (byte) 3);
      }
      else if (type == 16) {
         game.onDestroyed(this);
         game.energy = 0;
         game.mode = 0;
         game.ball.health = 0;
         game.bombCount = 0;
      }
      // acted is set before unitFinished and release. Type 6 is recycled instead of released.
      acted = true;
      game.unitFinished(type);
      
      if (type == 6) {
         game.recycle(this);
      }
      else {
      	release();
      }
   }

   final long targetPos(Unit unit) {
       // The high half is x and steps along heading+90. The low half is y and steps along heading.
       return Main.pack((int) (unit.pos >> 32)
           + Main.dirStep(unit.heading + 90, unit.turn),
           (int) (unit.pos & 0xffffffffL)
           + Main.dirStep(unit.heading, unit.turn));
  }

   /*
    * Moves the unit to a new position unless it can attack and is
    * threatened at its current position.
    *
    * @param pos a new position
    */
   final void moveUnitTo(Unit unit, long pos) {
       if (!unit.canAttack() || !unit.isThreatened(unit.pos)) {
           unit.lastPos = unit.pos;
           unit.pos = pos;
       }
   }

   /**
    * Without a live target, the unit steps along its heading.
    */
   final void advance() {
      long dest;
      if (target != null && target.health > 0) {
          dest = Main.subLong(target.pos, aimOffset);
      }
      else {
          dest = targetPos(this);
      }
      moveUnitTo(this, dest);
   }

   /*
    * Releases the unit once it is no longer within its range of the base
    * line.  Returns true if the unit was released.
    */
   private final boolean tryEscape() {
      if (!Main.isInRange(
            Main.shiftDiff(Main.getHigh(pos), 0),
            Main.cellDelta(Main.getLow(pos), game.baseY),
            range)) {
         release();
         return true;
      }
      return false;
   }
 
   /*
    * Checks if a unit has expired based on the idle time and triggers the
    * cleanup routine if the timeout has been reached.
    */
   private final boolean isTimedOut() {
      int now = game.clock.getTime();
      // A timeout of -1 never expires. Expiry needs strictly more than timeout elapsed, and it
      // releases the unit inside this check.
      if (timeout == -1 || now - startTime <= timeout) {
          return false;
      }
      // Mode bit 8 releases only after the unit leaves range of the base line. Bit 16 also reports
      // it destroyed.
      if ((mode & 8) != 0) {
          return tryEscape();
      }
      if ((mode & 16) != 0) {
          game.onDestroyed(this);
      }
      release();
      return true;
   }
 
   void markPhase(Unit other, int value) {
      // Only the first call, while phase is -1, records the time.
      if (phase == -1) {
         this.lastTime = game.clock.getTime();
         this.phase = 0;
      }
   }
   
   /*
    * A damage amount is applied to this unit and an effect is spawned
    * while it survives.
    *
    * @param attacker attacker
    * @param amount the amount of damage to apply
    * @param alive releases the attacker when true
    */
   public final void takeDamage(Unit attacker, int amount, boolean alive) {
      if (game.hasOption(3)
              && (type == 17
                  || type == 16)) {
          amount *= 2;
      }
      int counted = 0;
      if (type == 17) {
          takeHit(attacker, amount, alive);
      }
      else if (game.isTracked(this)) {
          if (!(game.finished && type == 16)) {
              health = (byte) Main.atLeast(0, health - amount);
          }
    	   // The first hit on a type 7 track records its time and raises engaged, which release
    	   // lowers again. No effect is spawned on that call.
    	   if (type == 7) {
	         Track track = (Track) this;
	         if (track.hitTime < 0) {
                track.hitTime = game.clock.getTime();
	            engaged += 1;
                counted = 1;
	         }
          }
          else if (type == 16) {
              game.energy = health;
          }
          if (alive) {
              attacker.release();
          }
      }
      if (health > 0 && counted == 0) {
    	  spawnEffect(attacker.pos, this, (byte) 25,
            (short) 500);
      }
   }

   private final void takeHit(Unit attacker, int amount, boolean alive) {
      // While game.mode is above 0 the hit is absorbed. Mounted attackers are converted to type 13
      // or 11. The attacker turns around, so heading 270 becomes 90.
      Unit self = this;
      if (game.mode > 0) {
          if (!game.finished) {
              game.mode--;
          }
          if (isMounted(attacker.type)) {
              if (attacker.type == 14) {
                  attacker.type = 13;
              }
              else {
                  attacker.type = 11;
              }
              target = self;
          }
          attacker.heading = (short) ((attacker.heading + 180) % 360);
      }
      else {
          health = (byte) Main.atLeast(0, health - amount);
          game.borderDirty = true;
          if (health > 0) {
              markPhase(attacker, 10);
          }
          if (alive) {
              attacker.release();
          }
      }
   }

   /*
    * Types whose range depends on the stage.
    */
   static final boolean isRanged(byte kind) {
      return kind == 17 || kind == 16 || isSiege(kind);
   }

   static final boolean isMobile(byte kind) {
      return kind != 6 && kind != 23 && kind != 25;
   }

   static final boolean isHeavy(byte kind) {
      return kind == 12 || kind == 14;
   }

   static final boolean isSpecial(byte kind) {
      return kind == 13 || kind == 14;
   }

   static final boolean isBlockType(byte kind) {
      return kind == 10 || kind == 12 || kind == 11;
   }

   static final boolean isHorse(byte kind) {
      return kind == 10 || kind == 13 || kind == 11;
   }

   static final boolean isMounted(byte kind) {
      return kind == 10 || kind == 11 || kind == 12
                || kind == 14 || kind == 13;
   }

   static final boolean isDirect(byte kind) {
      return isSiege(kind) || kind == 15 || kind == 18 || kind == 6;
   }

   static final boolean isSiege(byte kind) {
      return kind == 9 || kind == 8 || kind == 7;
   }

   static final boolean isInfantry(byte kind) {
      return kind == 4 || kind == 2 || kind == 3
                || kind == 5 || kind == 1 || kind == 0;
   }

   /*
    * Activates a special effect unit that follows the given unit.  No
    * effect is created when the engaged or active counters are too high.
    */
   final void spawnEffect(long pos, Unit from, byte kind, short timeout) {
      if (engaged > 4
          || activeCount > 25) {
          return;
      }
      Unit effect = game.obtainUnit(kind);
      effect.turn = from.turn;
      effect.heading = from.heading;
      effect.pos = pos;
      effect.timeout = timeout;
      effect.mode = 0;
      // advance targets target.pos - aimOffset. Storing from.pos - pos keeps the effect at pos at
      // first, then moving with its target by the same offset.
      effect.aimOffset = Main.subLong(from.pos, pos);
      effect.target = from;
      effect.spawnTime = game.clock.getTime();
      effect.start();
   }

   /*
    * Returns the current animation frame, or -1 if there is none.
    */
   public int getRemaining() {
      // Ranged types report their stage until they have acted. Mode bits are checked in the order
      // 1, 2, 4.
      if (isRanged(type)) {
          return isReady() ? stage : -1;
      }
      if ((mode & 1) != 0) {
          return game.clock.getTime() - startTime;
      }
      else if ((mode & 2) != 0) {
          return 0;
      }
      else if ((mode & 4) != 0) {
          int frames = game.getFrameCount(Main.iconIndex(type));
          if (frames == 1) {
              return 0;
          }
          // Heading 90 with 8 frames gives frame 2.
          return heading * frames / 360;
      }
      return -1;
   }

	final int elapsed() {
		return currentTime()-startTime;
	}
	protected final boolean isReady() {
		return !acted;
	}
}

/**
 * Moves a shooting enemy along a timed schedule and fires its volleys. For each step, schedule[0],
 * [1] and [2] hold a duration, an x change and a y velocity. loadStep turns the current step into
 * a target x. advance, called with the clock time, moves a share of the remaining distance toward
 * that target and moves on when time runs out. It fires when fireInterval has passed. setSchedule
 * and then loadStep must run before advance, which reads schedule without a null check.
 */
public final class ShooterActor extends Actor {

 /**
  * Base shot speed scales with screen height, e.g. 320 gives 9.
  */
 private static final short shotSpeed = (short)(Main.screenH / 35);
 private static final short bulletSpeed = (short)(Main.screenH / 35);
 private int[][] schedule;
 private byte stepIndex;
 private int startTime;
 public short fireInterval;
 public int lastShotTime;
 private short targetX;
 private byte velocityY;
 public byte mode;
 public byte dropType;
 public int hitTime;
 public short timerOffset;

 public ShooterActor(Main main) {
  super(main);
 }

 /**
  * Zero without a schedule or after the last step; it speeds up shots through scaledOffset.
  */
 public final int getStepVelocityY() {
  if (schedule != null && stepIndex < schedule[0].length) {
   return schedule[2][stepIndex];
  }
  return 0;
 }

 /**
  * Resets the step but leaves startTime and the target until loadStep runs.
  */
 public final void setSchedule(int[][] newSchedule) {
  this.schedule = newSchedule;
  stepIndex = 0;
 }

 public final void loadStep() {
  if (stepIndex < schedule[0].length) {
   startTime = game.clock.getElapsed();
   targetX = (short)(Main.unpackX(position) + schedule[1][stepIndex]);
   velocityY = (byte)schedule[2][stepIndex];
  }
 }

 public final void advance(int now) {
  int offset;
  // A hit actor loses its health once more than 1500 clock units pass after the hit.
  if (hitTime > 0 && now - hitTime > 1500) {
   health = 0;
  }
  int x = Main.unpackX(position);
  int y = Main.unpackY(position);
  if (stepIndex >= schedule[0].length) {
   offset = 0;
  } else {
   int remaining;
   if ((remaining = remainingDelay(now - startTime)) <= 0) {
    offset = finishStep(x);
   } else {
    offset = computeSpan(x, remaining);
   }
  }
  // While hit, the actor keeps last tick's x motion; without any, it shakes 5 either way by jitter
  // and rises by 2.
  if (hitTime > 0) {
   int diff;
   if ((diff = x - Main.unpackX(previousPosition)) != 0) {
    offset = diff;
   } else {
    offset = jitter % 2 == 0 ? 5 : -5;
    velocityY = -2;
   }
  }
  if (fireInterval > 0) {
   // Fires each time more than fireInterval has passed since the last shot.
   if (now - lastShotTime > fireInterval) {
    fireVolley();
    lastShotTime = now;
    if (type == 7) {
     mode = -1;
    }
   }
  }
  tryMove(this, Main.packPoint(x + offset, y + velocityY));
 }

 public final void resetFireTimer() {
  // Makes the next volley come once more than timerOffset has passed; with offset 0 it fires on
  // the next later tick.
  lastShotTime = game.clock.getElapsed() - fireInterval + timerOffset;
 }

 private final int computeSpan(int x, int remaining) {
  int diff;
  int result;
  // Already at the target of a step that moves x, so the step ends early and the next one starts.
  if ((diff = targetX - x) == 0) {
   if (diff == 0 && schedule[1][stepIndex] != 0) {
    result = advanceAndCompute(x);
   } else {
    result = scaledDelta(x, remaining);
   }
  } else {
   result = scaledDelta(x, remaining);
  }
  return result;
 }

 private final int advanceAndCompute(int x) {
  nextStep();
  return scaledDelta(x, remainingDelay(0));
 }

 private final int finishStep(int x) {
  int diff;
  int result;
  // Time is up but the target is not reached, so the rest of the distance is covered this tick.
  if ((diff = targetX - x) != 0) {
   result = diff;
   nextStep();
  } else {
   result = advanceAndCompute(x);
  }
  return result;
 }

 private final void nextStep() {
  stepIndex++;
  // A hit actor keeps its old target and velocity instead of loading new steps.
  if (hitTime <= 0) {
   loadStep();
  }
 }

 private int remainingDelay(int elapsed) {
  if (stepIndex >= schedule[0].length) {
   return 0;
  }
  int remaining;
  // Example with duration 1000: elapsed 940 leaves 60, raised to 100; elapsed 960 leaves 40, cut
  // to 0.
  if ((remaining = schedule[0][stepIndex] - elapsed) < 100) {
   if (remaining < 50) {
    remaining = 0;
   } else {
    remaining = 100;
   }
  }
  return remaining;
 }

 private int scaledDelta(int x, int span) {
  if (stepIndex >= schedule[0].length) {
   return 0;
  }
  int diff = targetX - x;
  int divisor;
  int result;
  // Distance is split over the remaining hundreds, e.g. 50 away with 500 left moves 10; under 100
  // left moves the whole way.
  if ((divisor = span / 100) == 0) {
   result = diff;
  } else {
   result = diff / divisor;
  }
  return result;
 }

 public final void fireVolley() {
  game.playSoundSafely(17);
  switch (type) {
   case 7:
    {
     long offset;
     // advance sets mode to -1 after each type 7 volley, so modes 0 and 1 shape only the first
     // one.
     if (mode == 0) {
      offset = computeStep(true, false, 270);
     } else if (mode == 1) {
      offset = computeStep(false, false, 270);
     } else {
      offset = computeStep(false, true, 270);
     }
     game.shotCount++;
     game.spawnEntity(this, offset, rotation, scaledOffset(shotSpeed, getStepVelocityY()), (byte)12, false);
     return;
    }
   case 8:
    {
     short angle;
     // The aim toward the player is clamped: angles 91 to 199 become 200, and 1 to 89 become 340.
     if ((angle = (short)Main.angleOf(Main.subPoints(game.player.position, position))) > 90 && angle < 200) {
      angle = 200;
     } else if (angle > 0 && angle < 90) {
      angle = 340;
     }
     game.bulletCount += 2;
     emitPair(scaledOffset(bulletSpeed, getStepVelocityY()), (byte)14, angle);
     break;
    }
   case 9:
    game.shotCount += 2;
    emitPair(scaledOffset(shotSpeed, getStepVelocityY()), (byte)12, rotation);
    return;
   default:
    break;
  }
 }

 private short scaledOffset(int baseValue, int value) {
  // A vertical mover shoots faster, e.g. base 9 with velocity -4 gives 11.
  return (short)(baseValue + Main.absValue(value) / 2);
 }

 private void emitPair(short speed, byte kind, short angle) {
  game.spawnEntity(this, computeStep(true, false, 270), angle, speed, kind, false);
  game.spawnEntity(this, computeStep(false, true, 270), angle, speed, kind, false);
 }
}

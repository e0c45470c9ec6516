/*
 * Runs a table-driven screen state machine for the game. Rows of Main's tables give each of 42
 * states its enter, exit, per-tick and one-shot actions, a time limit, a redraw flag and the entry
 * codes it offers. Keys, slots and the cursor all lead into selectOption, which checks an entry's
 * condition and runs its action through runAction. If that action left the state unchanged,
 * dispatchResult follows the entry's target to a new state, a conditional transition, the cursor
 * entry or app exit. update runs per tick and render per frame, sharing the dirty and first-frame
 * flags. initialize must run first, since it stores app and enters state 4.
 */
import javax.microedition.lcdui.Graphics;

public final class GameFlow {

 /**
  * One mask per state: bit n set means entry code n may be offered there, subject to its condition
  * in collectActiveEntries; index 0 keeps its default of 0, so state 0 offers nothing.
  */
 private static long[] entryMasks = new long[42];
 /**
  * Queue position kept per state, so each state keeps its own selection across visits.
  */
 private static int[] cursors = new int[42];
 private static Main app;
 private static final StopWatch clock = new StopWatch(null);
 private static int state = 0;
 /**
  * Maps each of the four slots to an entry code, or -1 when empty; enqueue fills it for codes
  * whose table 1 target is not 2, which must then be 0 to 3.
  */
 private static int[] slotMap = new int[4];
 /**
  * Codes whose table 1 target is 2, in ascending code order; at most 16 fit, so a state may list
  * no more than 16 such entries.
  */
 private static int[] queue = new int[16];
 private static int queueSize;
 /**
  * Clock reading taken by updateDeadline when the current state was entered.
  */
 private static int baseTime;
 /**
  * Clock value after which update selects entry 26; Integer.MAX_VALUE means the state has no
  * limit.
  */
 private static int deadline = Integer.MAX_VALUE;
 private static boolean dirty;
 /**
  * A full-redraw request; render moves it into lastRedraw only while drawing, which is when
  * isRedrawPending reports it.
  */
 private static boolean pendingRedraw;
 private static boolean lastRedraw;
 /**
  * Dialog loaded for states whose kind column is 1; update passes it page keys each tick.
  */
 private static Dialog overlay;
 /**
  * Item count and index used only in kind 2 states; both are zeroed on exit.
  */
 private static int listCount;
 private static int listIndex;
 /**
  * Whether the state's column 0 action has run during this visit.
  */
 private static boolean oneShotDone;
 private static boolean secondaryDone;
 /**
  * Cleared on entry and set after render, so update starts one-shot actions only once the state
  * has been shown.
  */
 private static boolean firstFrameDrawn;
 /**
  * Set during changeState so initIfNeeded does not rebuild entries in the middle of a change.
  */
 private static boolean transitioning = false;
 /**
  * While set, keys are consumed without acting; game-driven selectOption still runs.
  */
 private static boolean blocked;

 public static final int getTime() {
  return clock.getElapsed();
 }

 public static final int getElapsedTime() {
  // Time since the state was entered, e.g. entered at 4000 and read at 5500 gives 1500.
  return getTime() - baseTime;
 }

 public static final int getRemainingTime() {
  // Stays very large when the state has no limit, because deadline is then Integer.MAX_VALUE.
  return deadline - getTime();
 }

 public static final int getState() {
  return state;
 }

 public static final StopWatch getClock() {
  return clock;
 }

 public static final String getSlotLabel(int slot) {
  int entry;
  // An empty slot yields null instead of a help line.
  if ((entry = slotMap[slot]) == -1) {
   return null;
  }
  return app.getHelpLine(entry);
 }

 public static final void activateSlot(int slot) {
  int entry;
  if (blocked) {
   return;
  }
  if ((entry = slotMap[slot]) == -1) {
   return;
  }
  selectOption(entry);
 }

 public static final void setBlocking(boolean block) {
  blocked = block;
 }

 public static final int getQueueSize() {
  return queueSize;
 }

 public static final int getCursor() {
  return cursors[state];
 }

 public static final void setCursor(int position) {
  // Stored under the current state and marked for a plain repaint, not a full redraw.
  cursors[state] = position;
  markDirty(false);
 }

 public static final String getQueuedLabel(int position) {
  return app.getHelpLine(queue[position]);
 }

 public static final void markDirty(boolean redraw) {
  dirty = true;
  pendingRedraw = pendingRedraw || redraw;
 }

 public static final boolean needsRedraw() {
  // A frame is needed when something marked dirty, the state's column 3 asks for redraw every
  // frame, or the app is paused.
  boolean alwaysRedraw = Main.tableValue(0, state, 3) != 0;
  if (!dirty && !alwaysRedraw && !app.isPaused()) {
   return false;
  }
  return true;
 }

 public static final boolean isRedrawPending() {
  // True only inside render after a full-redraw request, or while paused.
  if (!lastRedraw && !app.isPaused()) {
   return false;
  }
  return true;
 }

 public static final void resumeClock() {
  clock.start();
 }

 public static final void suspendClock() {
  // stopClock below behaves the same; both pause only while the app can continue.
  if (!app.canContinue()) {
   return;
  }
  clock.pause();
 }

 public static final void stopClock() {
  if (!app.canContinue()) {
   return;
  }
  clock.pause();
 }

 private static final void enterDefaultState() {
  changeState(4);
 }

 /**
  * Order matters: the old state's exit work runs while state still holds its number, then the new
  * number is set and its enter work runs.
  */
 public static final void changeState(int newState) {
  int previous = state;
  transitioning = true;
  exitState();
  state = newState;
  enterState();
  transitioning = false;
  // Asks for a full redraw only on a real change; re-entering the same state still runs its exit
  // and enter actions but gets a plain repaint.
  markDirty(previous != newState);
 }

 private static final boolean tryConfirm() {
  int action;
  // Column 4 names an entry code to select on key 8; -1 means none, and the key falls through to
  // the per-state switch.
  if ((action = Main.tableValue(0, state, 4)) != -1) {
   selectOption(action);
   app.clearHeld();
   return true;
  }
  return false;
 }

 /**
  * Returns true when the key was consumed; while blocked every key is consumed.
  */
 public static final boolean handleKey(int key) {
  if (blocked) {
   return true;
  }
  if (key == 8) {
   if (tryConfirm()) {
    return true;
   }
  }
  // Per-state shortcuts: key 8 in states 3, 19 and 37 runs action 28 directly, skipping the entry
  // table and its conditions; key 5 selects entry 4 and key 2 selects entry 7.
  switch (state) {
   case 3:
    switch (key) {
     case 8:
      runAction(28);
      return true;
     default:
      break;
    }
	break;
   case 10:
    switch (key) {
     case 5:
      selectOption(4);
      return true;
     default:
      break;
    }
	break;
   case 12:
    switch (key) {
     case 2:
      selectOption(7);
      return true;
     default:
      break;
    }
	break;
   case 14:
    switch (key) {
     case 2:
      selectOption(7);
      return true;
     default:
      break;
    }
	break;
   case 15:
    switch (key) {
     case 2:
      selectOption(7);
      return true;
     default:
      break;
    }
	break;
   case 16:
    switch (key) {
     case 2:
      selectOption(7);
      return true;
     default:
      break;
    }
	break;
   case 19:
    switch (key) {
     case 8:
      runAction(28);
      return true;
     default:
      break;
    }
	break;
   case 25:
    switch (key) {
     case 5:
      selectOption(4);
      return true;
     default:
      break;
    }
	break;
   case 26:
    switch (key) {
     case 2:
      selectOption(7);
      return true;
     default:
      break;
    }
	break;
   case 27:
    switch (key) {
     case 2:
      selectOption(7);
      return true;
     default:
      break;
    }
	break;
   case 37:
    switch (key) {
     case 8:
      runAction(28);
      return true;
     default:
      break;
    }
	break;
   default:
    break;
  }
  return false;
 }

 public static final void selectOption(int code) {
  int action;
  if (!app.canContinue()) {
   return;
  }
  int cond;
  // In list states each selection first moves the list index via app.navigate; a changed index is
  // repainted and pushed back to app.
  if (listCount > 0) {
   int previousIndex = listIndex;
   listIndex = app.navigate(listIndex, listCount, true);
   if (listIndex != previousIndex) {
    markDirty(false);
    app.setPosition(listIndex);
   }
  }
  // If the action changes state, the entry's target is dropped, so the action's own transition
  // wins.
  int startState = state;
  // Condition 0 means unconditional; a failed condition drops the selection, with neither action
  // nor target run.
  if ((cond = getEntryCondition(code)) != 0) {
   if (!checkCondition(cond)) {
    return;
   }
  }
  if ((action = getEntryAction(code)) != 0) {
   runAction(action);
  }
  if (startState == state) {
   dispatchResult(getEntryTarget(code));
  }
 }

 /**
  * Maps action codes to app calls; 0, 31 and unlisted codes do nothing, which is how table columns
  * say "no action".
  */
 private static final void runAction(int action) {
  switch (action) {
   case 1:
    app.startLoading();
    return;
   case 2:
    app.playMenuMusic();
    return;
   case 3:
    app.closePanel();
    return;
   case 4:
    app.toggleSelected();
    return;
   case 5:
    app.openMainMenu();
    return;
   case 6:
    app.announceLevel();
    return;
   case 7:
    app.clampLevelIndex();
    return;
   case 8:
    app.refreshScore();
    return;
   case 9:
    app.showVersionPanel();
    return;
   case 10:
    app.checkLastLevel();
    return;
   case 11:
    app.requestReset();
    return;
   case 12:
    app.stopAll();
    return;
   case 13:
    app.loadGame();
    return;
   case 14:
    app.saveGame();
    return;
   case 15:
    app.resetAll();
    return;
   case 16:
    app.pauseClock();
    return;
   case 17:
    app.setTypingSpeed();
    return;
   case 18:
    app.updateFrame();
    return;
   case 19:
    app.enterPlay();
    return;
   case 20:
    app.startMenu();
    return;
   case 21:
    app.stopAndReset();
    return;
   case 22:
    app.restoreCheckpoint();
    return;
   case 23:
    app.unlockNextLevel();
    return;
   case 24:
    app.advanceLevel();
    return;
   case 25:
    app.resetPlayer();
    return;
   case 26:
    app.restartLevel();
    return;
   case 27:
    app.resetLevelState();
    return;
   case 28:
    app.returnToMenu();
    return;
   case 29:
    app.onGameOver();
    return;
   case 30:
    app.enableDoubleDamage();
    return;
   case 31:
    return;
   case 32:
    app.useBomb();
    break;
   default:
    break;
  }
 }

 /**
  * Codes 1 and 2 start worker 0 or worker 1; others do nothing.
  */
 private static final void runSecondaryAction(int action) {
  switch (action) {
   case 1:
    app.startWorker(0);
    return;
   case 2:
    app.startWorker(1);
    break;
   default:
    break;
  }
 }

 public static final void activateCursor() {
  if (!app.canContinue()) {
   return;
  }
  if (blocked) {
   return;
  }
  // Selects whatever queued code the current state's cursor points at.
  int position = cursors[state];
  selectOption(queue[position]);
 }

 /**
  * Results: 0 and -3 do nothing, -2 selects the cursor entry, -1 leaves the app, 42 and up index
  * table 2, others are state numbers. Example: 45 uses row 3 of table 2, 7 enters state 7.
  */
 private static final void dispatchResult(int result) {
  if (result == 0) {
   return;
  }
  if (result == -3) {
   return;
  }
  if (result == -2) {
   activateCursor();
   return;
  }
  if (result == -1) {
   returnToStart();
   return;
  }
  if (result >= 42) {
   runTransition(result);
   return;
  }
  changeState(result);
 }

 private static final void returnToStart() {
  // Sets the state directly, so the current state's exit and column 0 actions do not run.
  state = 0;
  clearSlots();
  app.exitApp();
 }

 /**
  * Row code-42 of table 2 holds a condition in column 0, targets in columns 1 and 2 and actions in
  * 3 and 4, for pass and fail. The action runs before its target is dispatched, and a target of 42
  * or more chains another transition.
  */
 private static final void runTransition(int code) {
  int base = code - 42;
  boolean ok = checkCondition(Main.tableValue(2, base, 0));
  runAction(Main.tableValue(2, base, ok ? 3 : 4));
  dispatchResult(Main.tableValue(2, base, ok ? 1 : 2));
 }

 /**
  * Each negative code is the negation of the matching positive one; 0 and unlisted codes return
  * false, so a condition of 0 here takes a transition's fail branch.
  */
 private static final boolean checkCondition(int code) {
  switch (code) {
   case -9:
    if (!app.isDoubleDamage()) {
     return true;
    }
    return false;
   case -8:
    if (!app.isDone()) {
     return true;
    }
    return false;
   case -7:
    if (!app.isOnLastPage()) {
     return true;
    }
    return false;
   case -6:
    if (!app.isLastPageNotFinal()) {
     return true;
    }
    return false;
   case -5:
    if (!app.isLastPageOnFinal()) {
     return true;
    }
    return false;
   case -4:
    if (!app.isPastLastPage()) {
     return true;
    }
    return false;
   case -3:
    if (!app.isLastLevel()) {
     return true;
    }
    return false;
   case -2:
    if (!app.hasMultipleUnlocked()) {
     return true;
    }
    return false;
   case -1:
    if (!app.hasOptions()) {
     return true;
    }
    return false;
   case 1:
    return app.hasOptions();
   case 2:
    return app.hasMultipleUnlocked();
   case 3:
    return app.isLastLevel();
   case 4:
    return app.isPastLastPage();
   case 5:
    return app.isLastPageOnFinal();
   case 6:
    return app.isLastPageNotFinal();
   case 7:
    return app.isOnLastPage();
   case 8:
    return app.isDone();
   case 9:
    return app.isDoubleDamage();
   default:
    return false;
  }
 }

 /**
  * Draws only when the app can continue and needsRedraw agrees.
  */
 public static final void render(Graphics graphics) {
  if (!app.canContinue()) {
   return;
  }
  if (!needsRedraw()) {
   return;
  }
  dirty = false;
  lastRedraw = pendingRedraw;
  pendingRedraw = false;
  app.attachGraphics(graphics);
  // The state number picks one app drawing routine; states without a case draw nothing but still
  // count as shown.
  switch (state) {
   case 1:
    app.showScene();
    break;
   case 2:
    app.showBlankScreen();
    break;
   case 3:
    app.showPanel();
    break;
   case 4:
    app.updateLoading();
    break;
   case 5:
    app.showSceneAndPrompt();
    break;
   case 6:
    app.showLevelIntroWaiting();
    break;
   case 7:
    app.proceedGame();
    break;
   case 8:
    app.showSceneWithoutPrompt();
    break;
   case 9:
    app.showBackdrop();
    break;
   case 10:
    app.refreshBackdrop();
    break;
   case 11:
    app.showLastPictureAndFinish();
    break;
   case 12:
    app.showBlankPanel();
    break;
   case 13:
    app.clearLowerArea();
    break;
   case 14:
    app.showInfoPanel();
    break;
   case 15:
    app.redrawBackdropIfNeeded();
    break;
   case 16:
    app.showBackdrop();
    break;
   case 17:
    app.showLevelIntroAndFinish();
    break;
   case 18:
    app.showSceneOnly();
    break;
   case 19:
    app.showPenultimatePicture();
    break;
   case 20:
    app.stepGame();
    break;
   case 21:
    app.repeatBlankScreen();
    break;
   case 22:
    app.showLevelIntro();
    break;
   case 23:
    app.showSceneAndStep();
    break;
   case 24:
    app.advanceGame();
    break;
   case 25:
    app.showSceneWithCaption();
    break;
   case 26:
    app.repeatBlankPanel();
    break;
   case 27:
    app.repeatSceneWithCaption();
    break;
   case 28:
    app.showAltSceneDelayed();
    break;
   case 29:
    app.showSceneBlocking();
    break;
   case 30:
    app.clearPanelArea();
    break;
   case 31:
    app.showSceneWithDelay();
    break;
   case 32:
    app.showAltSceneWithCaption();
    break;
   case 33:
    app.showSceneWithMessage();
    break;
   case 34:
    app.tickGame();
    break;
   case 35:
    app.showTitle();
    break;
   case 36:
    app.showSceneWithStatus();
    break;
   case 37:
    app.showLastPicture();
    break;
   case 38:
    app.drawResults();
    break;
   case 39:
    app.updateGame();
    break;
   case 40:
    app.continueGame();
    break;
   case 41:
    app.resumePlay();
    break;
   default:
    break;
  }
  app.detachGraphics();
  lastRedraw = false;
  // Lets update start this state's one-shot actions.
  firstFrameDrawn = true;
 }

 public static final void refreshClock() {
  clock.refresh();
 }

 public static final void update() {
  // Past the deadline, entry 26 of the current state acts as the timeout entry, and the rest of
  // the tick is skipped.
  if (getTime() > deadline) {
   selectOption(26);
   return;
  }
  // Column 7 runs every tick; 0 runs nothing.
  runAction(Main.tableValue(0, state, 7));
  int pending = Main.tableValue(0, state, 0);
  // The column 0 action runs at most once per visit. oneShotDone also stops exitState from running
  // it again.
  if (firstFrameDrawn && !oneShotDone && pending != 0) {
   oneShotDone = true;
   runAction(pending);
  }
  int pendingSecondary = Main.tableValue(0, state, 1);
  // secondaryDone is never reset by enterState, so this secondary action runs only once until
  // something else clears the flag.
  if (firstFrameDrawn && !secondaryDone && pendingSecondary != 0) {
   secondaryDone = true;
   runSecondaryAction(pendingSecondary);
  }
  if (overlay != null) {
   overlay.handlePageKeys();
  }
 }

 public static final void initIfNeeded() {
  // Skipped during changeState because enterState collects entries itself; otherwise the entries
  // are rebuilt so changed conditions show, with a full redraw.
  if (!transitioning) {
   clearSlots();
   collectActiveEntries();
   markDirty(true);
  }
 }

 private static final void enterState() {
  oneShotDone = false;
  firstFrameDrawn = false;
  // The enter action runs before the dialog, list and entries are set up, so it can change what
  // their conditions see.
  runAction(Main.tableValue(0, state, 6));
  int kind;
  if ((kind = Main.tableValue(0, state, 5)) == 1) {
   overlay = app.loadStateDialog();
  } else if (kind == 2) {
   // Count and position come from app and are clamped so the index is not past the last item.
   listCount = app.getItemCount();
   listIndex = app.getPosition();
   if (listIndex >= listCount) {
    // With listCount 0 this leaves listIndex at -1.
    listIndex = listCount - 1;
    app.setPosition(listIndex);
   }
  }
  collectActiveEntries();
  updateDeadline();
 }

 private static final void exitState() {
  // A column 0 action that update never reached runs here, so it still runs once in the visit.
  int action = Main.tableValue(0, state, 0);
  if (!oneShotDone && action != 0) {
   runAction(action);
   oneShotDone = true;
  }
  // Column 8 is the exit action; afterwards the dialog, list and entries of the state are dropped.
  runAction(Main.tableValue(0, state, 8));
  overlay = null;
  listCount = 0;
  listIndex = 0;
  clearSlots();
 }

 private static final int findEntry(int code) {
  // Linear scan of table 3; the first row matching both the current state and the code wins, and
  // -1 means the state has no such entry.
  int total = Main.tableRowCount(3);
  for (int entry = 0; entry < total; entry++) {
   if (Main.tableValue(3, entry, 0) == state) {
    if (Main.tableValue(3, entry, 1) == code) {
     return entry;
    }
   }
  }
  return -1;
 }

 private static final int getEntryTarget(int code) {
  int entry;
  // These getters return 0 for a missing entry, read as no target, no action or no condition.
  if ((entry = findEntry(code)) == -1) {
   return 0;
  }
  return Main.tableValue(3, entry, 2);
 }

 private static final int getEntryAction(int code) {
  int entry;
  if ((entry = findEntry(code)) == -1) {
   return 0;
  }
  return Main.tableValue(3, entry, 3);
 }

 private static final int getEntryCondition(int code) {
  int entry;
  if ((entry = findEntry(code)) == -1) {
   return 0;
  }
  return Main.tableValue(3, entry, 4);
 }

 public static final void initialize(Main main, GameCanvas canvas) {
  app = main;
  clearSlots();
  entryMasks[1] = 17563648L;
  entryMasks[2] = 16777216L;
  entryMasks[3] = 18874380L;
  entryMasks[4] = 0L;
  entryMasks[5] = 16777216L;
  entryMasks[6] = 16777217L;
  entryMasks[7] = 16777216L;
  entryMasks[8] = 16777216L;
  entryMasks[9] = 16896256L;
  entryMasks[10] = 16904464L;
  entryMasks[11] = 16777216L;
  entryMasks[12] = 16777344L;
  entryMasks[13] = 16777216L;
  entryMasks[14] = 16777344L;
  entryMasks[15] = 16908416L;
  entryMasks[16] = 17825920L;
  entryMasks[17] = 16777216L;
  entryMasks[18] = 16777216L;
  entryMasks[19] = 19923040L;
  entryMasks[20] = 16777216L;
  entryMasks[21] = 16777216L;
  entryMasks[22] = 16777216L;
  entryMasks[23] = 16777216L;
  entryMasks[24] = 16777216L;
  entryMasks[25] = 16837264L;
  entryMasks[26] = 16777344L;
  entryMasks[27] = 16908416L;
  entryMasks[28] = 16777216L;
  entryMasks[29] = 16777216L;
  entryMasks[30] = 16777216L;
  entryMasks[31] = 16777216L;
  entryMasks[32] = 16777216L;
  entryMasks[33] = 16777216L;
  entryMasks[34] = 16777216L;
  entryMasks[35] = 16777216L;
  entryMasks[36] = 16777216L;
  entryMasks[37] = 18874370L;
  entryMasks[38] = 16777346L;
  entryMasks[39] = 16777216L;
  entryMasks[40] = 16777216L;
  entryMasks[41] = 16777216L;
  // This first change exits state 0, so row 0's column 0 and column 8 actions run before state 4
  // is entered.
  enterDefaultState();
 }

 private static final void collectActiveEntries() {
  int code = 0;
  // each set bit of the state's mask marks an entry that may be offered
  for (long mask = entryMasks[state]; mask != 0L; mask >>= 1) {
   int cond;
   // The code is the bit index; e.g. a mask of 5 (binary 101) offers codes 0 and 2.
   if (mask % 2L != 0L) {
    if ((cond = getEntryCondition(code)) == 0) {
     enqueue(code);
    } else if (checkCondition(cond)) {
     enqueue(code);
    }
   }
   code++;
  }
  int cursor;
  // A positive cursor past the end moves to the last item, e.g. 5 with 3 queued becomes 2; with
  // nothing queued it becomes -1.
  if ((cursor = cursors[state]) > 0) {
   if (cursor > queueSize - 1) {
    cursors[state] = queueSize - 1;
   }
  }
 }

 public static final void enqueue(int code) {
  int target;
  // Column 0 of table 1 sends the code to the queue when it is 2, otherwise to that slot.
  if ((target = Main.tableValue(1, code, 0)) == 2) {
   queue[queueSize++] = code;
   return;
  }
  slotMap[target] = code;
 }

 private static final void updateDeadline() {
  // Refreshed first so baseTime and the deadline start from the current time.
  clock.refresh();
  baseTime = getTime();
  deadline = Integer.MAX_VALUE;
  int cond;
  // When entry 26 has a condition that fails, the state has no time limit.
  if ((cond = getEntryCondition(26)) == 0) {
   int limit;
   if ((limit = Main.tableValue(0, state, 2)) > 0) {
    deadline = baseTime + limit;
   } else {
    deadline = Integer.MAX_VALUE;
   }
  } else if (checkCondition(cond)) {
   int limit;
   if ((limit = Main.tableValue(0, state, 2)) > 0) {
    deadline = baseTime + limit;
   } else {
    deadline = Integer.MAX_VALUE;
   }
  }
 }

 private static final void clearSlots() {
  // Only the count is reset; old queue contents stay until overwritten.
  queueSize = 0;
  for (int i = 0; i < slotMap.length; i++) {
   slotMap[i] = -1;
  }
 }
}

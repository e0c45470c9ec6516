/*
 * Runs a table-driven state machine for game scenes, with all state held in static fields. Main's
 * table 0 gives each state its enter, exit, per-frame and timeout actions, its timeout, its pager
 * type and its skip target, and table 3 maps a (state, action index) pair to a condition, an
 * action and a result. Key presses, slot use and queue selection all go through advanceTo, which
 * checks the condition, runs the action and, if the action left the state unchanged, applies the
 * result. Entering a state rebuilds the offered actions from flagsTable and restarts the timer,
 * and paint and checkTimeout work on that shared state. init must run first, because gameView
 * stays null until it does.
 */
import javax.microedition.lcdui.Graphics;

final class StateMachine
{
	private static final int CONDITION_BLACKBERRY		= 1;
	private static final int CONDITION_HENRIKSEN		= 2;
	private static final int CONDITION_DELIVERED		= 3;
	private static final int CONDITION_FOUND_KEYS		= 4;
	private static final int CONDITION_IN_LEVEL2		= 5;
	private static final int CONDITION_SIGN				= 6;
	private static final int CONDITION_SONNY			= 7;
	private static final int CONDITION_MOTEL_ROBBED		= 8;
	private static final int CONDITION_FOUND_SATCHEL	= 9;
	private static final int CONDITION_MOTEL_POP_VAL2	= 10;
	private static final int CONDITION_MOTEL_POP_VAL1	= 11;
	private static final int CONDITION_JEBUS			= 12;


	/**
	 * Indexed by action index, 0 to 24, with one bit per state: bit s set means the action is
	 * offered in state s. A long holds 64 bits, so states 0 to 50 all fit.
	 */
	private static final long[] flagsTable = new long[ 25 ];	// state machine slot info
	/**
	 * Remembered queue selection, one entry per state from 0 to 50, so each state keeps its cursor
	 * between visits.
	 */
	private static final int[] stateDataTable = new int[ 51 ];
	private static Main gameView;
	private static final StopWatch clock = new StopWatch( null );

	private static int state = 0;		// current state

	private static final int SLOT_C = 2, SLOT_D = 3;
	/**
	 * Fixed action slots 0 to 3, each holding an action index or -1 when empty. Slot SLOT_C is
	 * never written here, because addSlot sends those actions to the queue instead.
	 */
	private static final int[] slots = new int[ SLOT_D + 1 ];
	/**
	 * Selectable actions offered in the current state, in flagsTable order. More than 16 queued
	 * actions in one state would overflow the array in addSlot.
	 */
	private static final int[] queue = new int[ 16 ];
	private static int queueSize;

	private static int stateStartTime;
	/**
	 * Absolute clock time at which the current state times out. Integer.MAX_VALUE means no
	 * timeout, since currentTime() can never exceed it.
	 */
	private static int deadline = Integer.MAX_VALUE;

	private static boolean dirty, forceRedraw;
	private static TextPager textPager;
	private static int scrollMax, scrollX;

	/**
	 * Makes sure the state's timeout event action runs at most once per entry, whether
	 * checkTimeout or exitState runs it.
	 */
	private static boolean timeoutEventExecuted;
	/**
	 * Stays false after entering a state until the first paint, so checkTimeout holds back the
	 * timeout event until the new state has been drawn.
	 */
	private static boolean allowUserInput;


	static final int currentTime() { return clock.getTime(); }

	static final int elapsedTime() { return currentTime() - stateStartTime; }

	static final int remainingTime() { return deadline - currentTime();	}

	static final int getState() { return state; }

	static final StopWatch getClock() { return clock; }

	/**
	 * Returns null for an empty slot, so callers can skip drawing it.
	 */
	static final String getSlotText( int slot )
	{
		final int actionStringIndex = slots[ slot ];
		if ( actionStringIndex == -1 )
			return null;
		else
			return gameView.getText( actionStringIndex );
	}

	static final void useSlot( int slot )
	{
		final int action = slots[ slot ];	
		if ( action == -1 )
			return;
		
		advanceTo( action );
	}

	static final int getQueueSize() { return queueSize; }

	static final int getSelection() { return stateDataTable[ state ];	}

	/**
	 * Only the current state's entry changes; markDirty(false) asks for a repaint without forcing
	 * a full redraw.
	 */
	static final void setSelection( int _selection )
	{
		stateDataTable[ state ] = _selection;
		markDirty( false );
	}

	static final String getQueueText( int index )
	{
		return gameView.getText( queue[ index ] );
	}

	/**
	 * forceRedraw is sticky: once any caller asks for it, it stays set until paint clears it, even
	 * if later calls pass false.
	 */
	static final void markDirty( boolean redraw )
	{
		dirty = true;
		forceRedraw = forceRedraw || redraw;			
	}

	static final boolean needsPaint()
	{
		// Column 2 of the state's row in table 0 marks states that repaint every frame while their
		// pager animates, even when nothing has marked them dirty.
		final boolean hasTextPager = ( Main.getTableValue( 0, state, 2 ) != 0 );
		return ( dirty || hasTextPager );
	}

	static final boolean isForceRedraw() { return forceRedraw; }

	static final void updateClock() { clock.update(); }

	static final void advanceClock()
	{
		// block clock updates if game isnt running
		if ( !gameView.isGameRunning() )
			return;

		clock.advance();
	}

	static final void stepClock()
	{
		// block clock updates if game isnt running
		if ( !gameView.isGameRunning() )
			return;

		clock.step();
	}

	private static final void enterMenu() { changeState( 50 ); }	

	/**
	 * The old state's exit work must run before state changes, because exitState reads table 0 by
	 * the current state. A change to the same state runs exit and enter again but only requests a
	 * plain repaint.
	 */
	private static final void changeState( int _state )
	{
		final int prevState = state;

		exitState();
		state = _state;
		enterState();
		gameView.onStateChanged();
		
		markDirty( prevState != _state );
	}

	private static final boolean tryAction()
	{
		// Column 3 of the state's row holds a skip target, and -1 means the state cannot be
		// skipped. The target goes through advanceTo as an action index, so it still meets its
		// condition and result.
		final int skipState = Main.getTableValue( 0, state, 3 );
		if ( skipState != -1 )
		{
			advanceTo( skipState );
			gameView.onSkip();
			return true;
		}
		
		return false;
	}

	static final boolean handleKey( int key )
	{
		// Key 8 first tries the state's skip. Only when no skip exists does it fall through to the
		// per-state handling below.
		if ( key == 8 )
		{
			if ( tryAction() )
				return true;
		}
		
		switch ( state )
		{
			case 10:
			case 11:
			case 20:
			case 22:
			case 23:
			case 24:
			case 35:
			case 36:
				if ( key == 2 )
				{
					advanceTo( 7 );
					return true;
				}
				break;
			case 12:
			case 27:
			case 46:
				if ( key == 8 )
				{
					runAction( 32 );
					return true;
				}
				break;
			case 18:
			case 34:
				if ( key == 5 )
				{
					advanceTo( 4 );
					return true;
				}
				break;
			
			default:
		}

		return false;
	}

	/**
	 * Returns at once while the game is not running. Otherwise it advances any text pager and
	 * scroll, then finds the table 3 entry for (current state, actionStringsIndex). A failing
	 * condition stops everything, although the pager and scroll have already moved.
	 */
	static final void advanceTo( int actionStringsIndex )
	{
		// block actions if game isnt running
		if ( !gameView.isGameRunning() )
			return;

		if ( textPager != null )
			textPager.advance();

		if ( scrollMax > 0 )
		{
			final int prevScrollX = scrollX;
			scrollX = gameView.scroll( scrollX, scrollMax, true );
			if ( scrollX != prevScrollX )
			{
				markDirty( false );
				gameView.setScrollPosition( scrollX );
			}
		}

		// If the action itself changed state, for example through a callback that ends in
		// changeState, the table result is skipped so the new state is not overridden.
		final int originalState = state;

		final int condition = getCondition( actionStringsIndex );
		if ( condition != 0 )
		{
			if ( !checkCondition( condition ) )
				return;
		}

		final int action = getAction( actionStringsIndex );
		if ( action != 0 )
		{
			runAction( action );
		}

		if ( originalState == state )
			applyResult( getNextState( actionStringsIndex ) );
	}


	/**
	 * Action 0, or any number outside 1 to 36, does nothing, so table cells can use 0 for "no
	 * action".
	 */
	private static final void runAction( int action )
	{
		switch ( action )
		{
			case 1: gameView.onAction1(); break;
			case 2: gameView.onAction2(); break;
			case 3: gameView.onAction3(); break;
			case 4: gameView.onAction4(); break;
			case 5: gameView.onAction5(); break;
			case 6: gameView.onAction6(); break;
			case 7: gameView.onAction7(); break;
			case 8: gameView.onAction8(); break;
			case 9: gameView.onAction9(); break;
			case 10: gameView.onAction10(); break;
			case 11: gameView.onAction11(); break;
			case 12: gameView.onAction12(); break;
			case 13: gameView.onAction13(); break;
			case 14: gameView.onAction14(); break;
			case 15: gameView.onAction15(); break;
			case 16: gameView.onAction16(); break;
			case 17: gameView.onAction17(); break;
			case 18: gameView.onAction18(); break;
			case 19: gameView.onAction19(); break;
			case 20: gameView.onAction20(); break;
			case 21: gameView.onAction21(); break;
			case 22: gameView.onAction22(); break;
			case 23: gameView.onAction23(); break;
			case 24: gameView.onAction24(); break;
			case 25: gameView.onAction25(); break;
			case 26: gameView.onAction26(); break;
			case 27: gameView.onAction27(); break;
			case 28: gameView.onAction28(); break;
			case 29: gameView.onAction29(); break;
			case 30: gameView.onAction30(); break;
			case 31: gameView.onAction31(); break;
			case 32: gameView.onAction32(); break;
			case 33: gameView.onAction33(); break;
			case 34: gameView.onAction34(); break;
			case 35: gameView.onAction35(); break;
			case 36: gameView.onAction36(); break;
		}
	}

	/**
	 * The remembered selection indexes the queue, and the queued action index then runs like any
	 * other action. Example: selection 1 with queue {4, 9} runs advanceTo(9).
	 */
	static final void activateSelection()
	{
		// block input if game isnt running
		if ( !gameView.isGameRunning() )
			return;

		final int selectionIndex = stateDataTable[ state ];
		final int action = queue[ selectionIndex ];
		advanceTo( action );
	}

	/**
	 * Result codes: 0 and -3 do nothing, -2 activates the queue selection, -1 resets, 51 and above
	 * name a sequence row, and any other value is a target state from 1 to 50.
	 */
	private static final void applyResult( int result )
	{
		if ( result == 0 )
			return;

		if ( result == -3 )
			return;

		if ( result == -2 )
			activateSelection();
		else if ( result == -1 )
			reset();
		else if ( result >= 51 )
			playSequence( result );
		else
			changeState( result );
	}

	/**
	 * Sets state to 0 directly, without exitState or enterState, so no enter, exit or timeout
	 * actions run and the timer is left alone.
	 */
	private static final void reset()
	{
		state = 0;
		clearSlots();

		gameView.onRestart();
	}

	private static final void playSequence( int sequenceId )
	{
		// Sequence ids start at 51, so id 53 reads row 2 of table 2.
		final int sequenceIndex = sequenceId - 51;

		final int condition = Main.getTableValue( 2, sequenceIndex, 0 );
		// Column 0 holds the condition. Because checkCondition(0) returns false, a row with
		// condition 0 always takes the false branch in columns 4 and 2.
		final boolean cValue = checkCondition( condition );

		final int action = Main.getTableValue( 2, sequenceIndex, cValue ? 3 : 4 );
		runAction( action );

		// The result can itself be another sequence id, so sequences can chain through
		// applyResult.
		final int result = Main.getTableValue( 2, sequenceIndex, cValue ? 1 : 2 );
		applyResult( result );
	}

	private static final boolean checkCondition( int condition )
	{
		switch ( condition )
		{
			case CONDITION_BLACKBERRY:			return gameView.checkBlackberry();
			case CONDITION_HENRIKSEN:			return gameView.checkHenriksen();
			case CONDITION_DELIVERED:			return gameView.checkDelivered();
			case CONDITION_FOUND_KEYS: 			return gameView.checkFoundKeys();
			case CONDITION_IN_LEVEL2: 			return gameView.checkInLevel2();
			case CONDITION_SIGN: 				return gameView.checkSign();
			case CONDITION_SONNY: 				return gameView.checkSonny();
			case CONDITION_MOTEL_ROBBED: 		return gameView.checkMotelRobbed();
			case CONDITION_FOUND_SATCHEL: 		return gameView.checkFoundSatchel();
			case CONDITION_MOTEL_POP_VAL2: 		return gameView.checkMotelPopVal2();
			case CONDITION_MOTEL_POP_VAL1:		return gameView.checkMotelPopVal1();
			case CONDITION_JEBUS:				return gameView.checkJebus();
		}

		// Unknown conditions, 0 among them, count as false. Callers that mean 0 as "no condition"
		// test for 0 before calling.
		return false;
	}


	static final void paint( Graphics g )
	{
		// block paints if game isnt running
		if ( !gameView.isGameRunning() )
			return;

		if ( !needsPaint() )
			return;

		// dirty is cleared before the state painters run, so a markDirty call made while painting
		// keeps the next frame dirty.
		dirty = false;
		gameView.beginPaint( g );

		switch ( state )
		{
			case 1: gameView.paintState1(); break;
			case 2: gameView.paintState2(); break;
			case 3: gameView.paintState3(); break;
			case 4: gameView.paintState4(); break;
			case 5: gameView.paintState5(); break;
			case 6: gameView.paintState6(); break;
			case 7: gameView.paintState7(); break;
			case 8: gameView.paintState8(); break;
			case 9: gameView.paintState9(); break;
			case 10: gameView.paintState10(); break;
			case 11: gameView.paintState11(); break;
			case 12: gameView.paintState12(); break;
			case 13: gameView.paintState13(); break;
			case 14: gameView.paintState14(); break;
			case 15: gameView.paintState15(); break;
			case 16: gameView.paintState16(); break;
			case 17: gameView.paintState17(); break;
			case 18: gameView.paintState18(); break;
			case 19: gameView.paintState19(); break;
			case 20: gameView.paintState20(); break;
			case 21: gameView.paintState21(); break;
			case 22: gameView.paintState22(); break;
			case 23: gameView.paintState23(); break;
			case 24: gameView.paintState24(); break;
			case 25: gameView.paintState25(); break;
			case 26: gameView.paintState26(); break;
			case 27: gameView.paintState27(); break;
			case 28: gameView.paintState28(); break;
			case 29: gameView.paintState29(); break;
			case 30: gameView.paintState30(); break;
			case 31: gameView.paintState31(); break;
			case 32: gameView.paintState32(); break;
			case 33: gameView.paintState33(); break;
			case 34: gameView.paintState34(); break;
			case 35: gameView.paintState35(); break;
			case 36: gameView.paintState36(); break;
			case 37: gameView.paintState37(); break;
			case 38: gameView.paintState38(); break;
			case 39: gameView.paintState39(); break;
			case 40: gameView.paintState40(); break;
			case 41: gameView.paintState41(); break;
			case 42: gameView.paintState42(); break;
			case 43: gameView.paintState43(); break;
			case 44: gameView.paintState44(); break;
			case 45: gameView.paintState45(); break;
			case 46: gameView.paintState46(); break;
			case 47: gameView.paintState47(); break;
			case 48: gameView.paintState48(); break;
			case 49: gameView.paintState49(); break;
			case 50: gameView.paintState50(); break;
		}

		gameView.endPaint();
		forceRedraw = false;
		// Once the state has been drawn, checkTimeout may fire the timeout event.
		allowUserInput = true;
	}

	static final void tick()
	{
		clock.reset();
	}

	/**
	 * Expiry goes through advanceTo with action index 25, so the table 3 entry for (state, 25)
	 * decides what a timeout does. Example: a deadline of 4000 fires on the first check where
	 * currentTime() is 4001 or more.
	 */
	static final void checkTimeout()
	{
		// check overall timeout
		if ( currentTime() > deadline )
		{
			advanceTo( 25 );
			return;
		}

		// run per-frame action
		runAction( Main.getTableValue( 0, state, 6 ) );
		final int id = Main.getTableValue( 0, state, 0 );
		if ( allowUserInput && !timeoutEventExecuted )
		{
			if ( id != 0 )
			{
				timeoutEventExecuted = true;
				runAction( id );
			}
		}
	}

	/**
	 * Slots are cleared before applyFlags refills them; otherwise the queue would gain duplicate
	 * entries.
	 */
	static final void restart()
	{
		clearSlots();
		applyFlags();
		gameView.onStateChanged();
		markDirty( true );
	}

	private static final void enterState()
	{
		timeoutEventExecuted = false;
		allowUserInput = false;

		// Column 5 holds the enter action, which runs before the slots are built, so conditions
		// tested in applyFlags see its effects.
		runAction( Main.getTableValue( 0, state, 5 ) );

		// Column 4 holds the pager type: 1 creates a text pager, 2 sets up horizontal scrolling,
		// and anything else uses neither.
		final int pagerType = Main.getTableValue( 0, state, 4 );
		if ( pagerType == 1 )
			textPager = gameView.createTextPager();
		else if ( pagerType == 2 )
		{
			scrollMax = gameView.getScrollMax();
			scrollX = gameView.getScrollPosition();
			// Keeps the scroll position inside 0 to scrollMax - 1. Example: scrollMax 3 with a
			// stored position of 5 becomes 2.
			if ( scrollX >= scrollMax )
				scrollX = scrollMax - 1;
		}
		
		applyFlags();

		startTimer();
	}

	private static final void exitState()
	{
		final int id = Main.getTableValue( 0, state, 0 );
		// If the timeout event has not fired yet, it runs now, so leaving early still carries out
		// the state's event action.
		if ( !timeoutEventExecuted && id != 0 )
		{
			runAction( id );
			timeoutEventExecuted = true;
		}

		// Column 7 holds the exit action.
		runAction( Main.getTableValue( 0, state, 7 ) );

		textPager = null;
		scrollMax = scrollX = 0;

		clearSlots();
	}

	/**
	 * Linear scan of table 3 for the first row matching the current state and the given action
	 * index; -1 when none matches. getNextState, getAction and getCondition each scan again.
	 */
	private static final int findEntry( int _action )
	{
		final int count = Main.getRowCount( 3 );
		for ( int i = 0; i < count; ++i )
		{
			if ( Main.getTableValue( 3, i, 0 ) == state
					&& Main.getTableValue( 3, i, 1 ) == _action )
			{
				return i;
			}
		}

		return -1;
	}

	private static final int getNextState( int _action )
	{
		final int index = findEntry( _action );
		if ( index == -1 )
			return 0;

		return Main.getTableValue( 3, index, 2 );
	}

	private static final int getAction( int _action )
	{
		final int index = findEntry( _action );
		if ( index == -1 )
			return 0;

		return Main.getTableValue( 3, index, 3 );
	}

	private static final int getCondition( int _action )
	{
		final int index = findEntry( _action );
		if ( index == -1 )
			return 0;

		return Main.getTableValue( 3, index, 4 );
	}

	static void init( Main parent, GameCanvas view )
	{
		gameView = parent;
		clearSlots();

		// each action entry holds a bit per state in which it is offered
		flagsTable[ 24 ] |= ( 1L << 1 );
		flagsTable[ 24 ] |= ( 1L << 3 );
		flagsTable[ 24 ] |= ( 1L << 4 );
		flagsTable[ 1 ] |= ( 1L << 5 );
		flagsTable[ 22 ] |= ( 1L << 5 );
		flagsTable[ 24 ] |= ( 1L << 5 );
		flagsTable[ 1 ] |= ( 1L << 6 );
		flagsTable[ 24 ] |= ( 1L << 6 );
		flagsTable[ 1 ] |= ( 1L << 7 );
		flagsTable[ 1 ] |= ( 1L << 7 );
		flagsTable[ 7 ] |= ( 1L << 7 );
		flagsTable[ 24 ] |= ( 1L << 7 );
		flagsTable[ 24 ] |= ( 1L << 7 );
		flagsTable[ 1 ] |= ( 1L << 8 );
		flagsTable[ 22 ] |= ( 1L << 8 );
		flagsTable[ 24 ] |= ( 1L << 8 );
		flagsTable[ 1 ] |= ( 1L << 9 );
		flagsTable[ 24 ] |= ( 1L << 9 );
		flagsTable[ 7 ] |= ( 1L << 10 );
		flagsTable[ 24 ] |= ( 1L << 10 );
		flagsTable[ 7 ] |= ( 1L << 11 );
		flagsTable[ 24 ] |= ( 1L << 11 );
		flagsTable[ 21 ] |= ( 1L << 12 );
		flagsTable[ 2 ] |= ( 1L << 12 );
		flagsTable[ 3 ] |= ( 1L << 12 );
		flagsTable[ 24 ] |= ( 1L << 12 );
		flagsTable[ 24 ] |= ( 1L << 13 );
		flagsTable[ 0 ] |= ( 1L << 14 );
		flagsTable[ 24 ] |= ( 1L << 14 );
		flagsTable[ 24 ] |= ( 1L << 15 );
		flagsTable[ 24 ] |= ( 1L << 16 );
		flagsTable[ 12 ] |= ( 1L << 17 );
		flagsTable[ 15 ] |= ( 1L << 17 );
		flagsTable[ 14 ] |= ( 1L << 17 );
		flagsTable[ 16 ] |= ( 1L << 17 );
		flagsTable[ 8 ] |= ( 1L << 17 );
		flagsTable[ 24 ] |= ( 1L << 17 );
		flagsTable[ 12 ] |= ( 1L << 18 );
		flagsTable[ 15 ] |= ( 1L << 18 );
		flagsTable[ 14 ] |= ( 1L << 18 );
		flagsTable[ 13 ] |= ( 1L << 18 );
		flagsTable[ 16 ] |= ( 1L << 18 );
		flagsTable[ 8 ] |= ( 1L << 18 );
		flagsTable[ 24 ] |= ( 1L << 18 );
		flagsTable[ 4 ] |= ( 1L << 18 );
		flagsTable[ 24 ] |= ( 1L << 19 );
		flagsTable[ 7 ] |= ( 1L << 20 );
		flagsTable[ 24 ] |= ( 1L << 20 );
		flagsTable[ 24 ] |= ( 1L << 21 );
		flagsTable[ 7 ] |= ( 1L << 22 );
		flagsTable[ 24 ] |= ( 1L << 22 );
		flagsTable[ 7 ] |= ( 1L << 23 );
		flagsTable[ 24 ] |= ( 1L << 23 );
		flagsTable[ 17 ] |= ( 1L << 23 );
		flagsTable[ 20 ] |= ( 1L << 24 );
		flagsTable[ 7 ] |= ( 1L << 24 );
		flagsTable[ 24 ] |= ( 1L << 24 );
		flagsTable[ 24 ] |= ( 1L << 25 );
		flagsTable[ 24 ] |= ( 1L << 26 );
		flagsTable[ 21 ] |= ( 1L << 27 );
		flagsTable[ 20 ] |= ( 1L << 27 );
		flagsTable[ 5 ] |= ( 1L << 27 );
		flagsTable[ 6 ] |= ( 1L << 27 );
		flagsTable[ 24 ] |= ( 1L << 27 );
		flagsTable[ 24 ] |= ( 1L << 28 );
		flagsTable[ 24 ] |= ( 1L << 29 );
		flagsTable[ 18 ] |= ( 1L << 30 );
		flagsTable[ 19 ] |= ( 1L << 30 );
		flagsTable[ 24 ] |= ( 1L << 30 );
		flagsTable[ 24 ] |= ( 1L << 31 );
		flagsTable[ 24 ] |= ( 1L << 32 );
		flagsTable[ 24 ] |= ( 1L << 33 );
		flagsTable[ 9 ] |= ( 1L << 34 );
		flagsTable[ 11 ] |= ( 1L << 34 );
		flagsTable[ 14 ] |= ( 1L << 34 );
		flagsTable[ 13 ] |= ( 1L << 34 );
		flagsTable[ 15 ] |= ( 1L << 34 );
		flagsTable[ 7 ] |= ( 1L << 34 );
		flagsTable[ 24 ] |= ( 1L << 34 );
		flagsTable[ 4 ] |= ( 1L << 34 );
		flagsTable[ 7 ] |= ( 1L << 35 );
		flagsTable[ 24 ] |= ( 1L << 35 );
		flagsTable[ 7 ] |= ( 1L << 36 );
		flagsTable[ 7 ] |= ( 1L << 36 );
		flagsTable[ 24 ] |= ( 1L << 36 );
		flagsTable[ 17 ] |= ( 1L << 36 );
		flagsTable[ 24 ] |= ( 1L << 37 );
		flagsTable[ 24 ] |= ( 1L << 38 );
		flagsTable[ 24 ] |= ( 1L << 39 );
		flagsTable[ 24 ] |= ( 1L << 40 );
		flagsTable[ 24 ] |= ( 1L << 41 );
		flagsTable[ 24 ] |= ( 1L << 42 );
		flagsTable[ 24 ] |= ( 1L << 43 );
		flagsTable[ 24 ] |= ( 1L << 44 );
		flagsTable[ 24 ] |= ( 1L << 45 );
		flagsTable[ 21 ] |= ( 1L << 46 );
		flagsTable[ 1 ] |= ( 1L << 46 );
		flagsTable[ 24 ] |= ( 1L << 46 );
		flagsTable[ 24 ] |= ( 1L << 47 );
		flagsTable[ 24 ] |= ( 1L << 48 );
		flagsTable[ 24 ] |= ( 1L << 49 );

		// Enters menu state 50 through changeState, so state 0's exit work runs first and state
		// 50's enter work builds its slots and timer.
		enterMenu();
	}


	/**
	 * Walks action indexes 0 to 24 in order, which fixes the queue order. Each action flagged for
	 * the current state is added unless its table 3 condition for this state fails.
	 */
	private static final void applyFlags()
	{
		for ( int i = 0; i < flagsTable.length; ++i )
		{
			long mask = 1L << state;
			if ( ( flagsTable[ i ] & mask ) != 0 )
			{	
				final int condition = getCondition( i );
				if ( condition == 0 || checkCondition( condition ) )
				{
					addSlot( i );
				}
			}
		}
		
		// fix up selection if it moved out of range
		final int selection = stateDataTable[ state ];
		// Example: a stored selection of 3 with only 2 queued actions becomes 1, the last entry.
		if ( selection > 0 && selection > ( queueSize - 1 ) )
			stateDataTable[ state ] = queueSize - 1;
	}

	static final void addSlot( int actionStringsIndex )
	{
		// Column 0 of table 1 names the slot, which must be 0 to 3. SLOT_C actions are appended to
		// the queue, while any other slot keeps only the last action assigned to it.
		final int slot = Main.getTableValue( 1, actionStringsIndex, 0 );
		if ( slot == SLOT_C )
		{
			queue[ queueSize++ ] = actionStringsIndex;
		}
		else
		{
			slots[ slot ] = actionStringsIndex;	
		}
	}

	private static final void startTimer()
	{
		// Resetting the clock before reading it makes stateStartTime the base for elapsedTime() in
		// the new state.
		clock.reset();
		stateStartTime = currentTime();
		deadline = Integer.MAX_VALUE;

		// The timer runs only if the (state, 25) entry has no condition or its condition holds.
		// Example: start 1000 with a column 1 timeout of 3000 gives a deadline of 4000, while a
		// timeout of 0 or less means no deadline.
		final int timerCondition = getCondition( 25 );
		if ( timerCondition == 0 || checkCondition( timerCondition ) )
		{
			final int timeout = Main.getTableValue( 0, state, 1 );
			if ( timeout > 0 )
				deadline = stateStartTime + timeout;
			else
				deadline = Integer.MAX_VALUE;
		}
	}

	/**
	 * Empties the queue and marks every fixed slot empty with -1, which getSlotText and useSlot
	 * treat as "no action".
	 */
	private static final void clearSlots()
	{
		queueSize = 0;

		for ( int i = 0; i < slots.length; ++i )
			slots[ i ] = -1;
	}

}

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements Runnable {
    private int[] lookupTable = new int[72];
    private int stateValue;
    private boolean enabled = true;
    private boolean paused;
    public int displayMode = 1;
    private final String[] labels = new String[69];
    private final int[] values = new int[69];
    public final byte[] buffer = new byte[3400];
    private static Font[] fonts;
    private int pendingIndex = -1;
    private long lastTick;
    private long elapsedTime;
    // Head of the linked list of actors in play.
    public Actor actorList;
    private boolean initialized;
    public Clock clock = new Clock(GameFlow.getClock());
    private static final byte[] staticData;
    public int levelIndex;
    private int inputState;
    private volatile int pendingKey = 0;
    private byte[] resourceData;
    public final Main self = this;
    public static final byte[] codeTable;
    public static final byte defaultFlag;
    public static final short scaleBase;
    public byte baseY = 4;
    public int baseY2;
    public byte comboLevel;
    public byte maxLives = 16;
    public byte energy;
    public byte ammo;
    public int[][] animData;
    public byte animFrame;
    public boolean finished;
    public static final short LIMIT_LOW;
    public byte health;
    public int targetIndex;
    public Actor lockedTarget;
    public byte[] tiles;
    public short lastCall;
    public byte[] cellOffsets;
    public int[] pathData;
    public int hudValue;
    public int hudTimer;
    public byte selectedLevel;
    public byte bonusType;
    public int gameMode;
    public int frameIndex;
    public char[] inputChars = new char[7];
    public static final short START_Y;
    public byte levelFlags;
    public int shotCount;
    public int lastContactTime;
    public Actor player;
    public byte credits = 2;
    public byte menuIndex = 0;
    public byte glowLevel;
    public boolean drawPending = false;
    public byte scoreBonus;
    public int lastTarget;
    public static final short LIMIT_HIGH;
    public static final short LIMIT_LEFT;
    public Actor boss;
    public int elapsedFrames;
    public short comboTimer;
    public boolean stageCleared;
    public int spawnTimer;
    public int spawnDelay = 3000;
    public int lastHitTime2;
    public int hintTime;
    public byte waveState;
    public byte penalty;
    public short roundLength;
    private boolean soundEnabled;
    public boolean canShoot;
    public short[][] cells;
    public short[][] overlayGrid;
    // Next entity waiting to enter the field.
    public ShooterActor nextSpawn;
    public byte waveCount;
    public byte extraLives;
    public byte bonusCount;
    public static final short maxDistance;
    public boolean levelUp = false;
    public boolean[] keyStates = new boolean[6];
    public int lastTime;
    public int lastKeyTime;
    public boolean markerFlag;
    public boolean atCurrent;
    public int clearTime;
    public boolean requestQueue;
    public boolean gameOverPending;
    public boolean resetRequested;
    public short bonusPoints;
    public short bonus;
    public short drain;
    public static int[] highScores;
    public static String[] messages;
    public static String[] levelNames;
    public char[] nameBuffer = new char[7];
    public byte bonusLevel;
    public int savedScroll;
    public byte initialSpeed = 1;
    public byte[] savedTiles;
    public byte savedEnergy = 20;
    public long savedAnchor;
    public boolean hasPrev;
    public int pickupCount;
    public boolean tutorialShown;

    // Reads the next entity record from the level data; records come in groups counted down here.
    public final ShooterActor readEntity() {
        // extraLives counts the record groups still to open and bonusCount the records left in the
        // current group; when both are zero the level has no more entities and null is returned.
        if (extraLives == 0) {
            if (bonusCount == 0)
                return null;

            --bonusCount;
        } else if (bonusCount == 0) {
            --extraLives;
            // A new group starts with a short count; one is taken off because the record read just
            // below is the first of the group, so a count of 5 leaves 4. The cast to byte wraps
            // counts above 128.
            bonusCount = (byte) (self.readShort() - 1);
        } else
            --bonusCount;

        // Field order is fixed (kind, type, x, y as a short, s, speed, speedY, then ct triples)
        // and every read advances bytePos, so reordering these lines shifts every later record.
        final byte kind = self.levelBytes[self.bytePos++];
        final byte type = self.levelBytes[self.bytePos++];
        // Source x is rescaled by 10*114/176 with integer division toward zero: a byte of 88 gives
        // 570, and a byte of -88 gives -570.
        final int x = self.levelBytes[self.bytePos++] * 10 * 114 / 176;
        // y is scaled to three quarters, so 400 becomes 300.
        final int y = self.readShort() * 12 / 16;
        final byte s = self.levelBytes[self.bytePos++];
        // Speed bytes are scaled by 10000/60: 6 becomes 1000 and 3 becomes 500.
        final int speed = self.levelBytes[self.bytePos++] * 100 * 100 / 60;
        // The widest inputs give 21166 and -21333, so the short cast never wraps.
        final short speedY = (short) (self.levelBytes[self.bytePos++] * 100 * 100 / 60);

        final long position = packPoint(x, y);
        ShooterActor entity = createShot(mapEntityKind(kind), typeCode(type), position, speed, speedY);

        final byte ct = self.levelBytes[self.bytePos++];

        // A ct of zero gives an empty schedule; a byte above 127 reads as negative, and Java then
        // throws NegativeArraySizeException.
        final int[][] params = new int[3][ct];

        for (int i = 0; i < ct; i++) {
            params[0][i] = self.levelBytes[self.bytePos++] * 100 * 100 / 60;
            params[1][i] = self.levelBytes[self.bytePos++] * 10 * 114 / 176;
            // Third schedule value is scaled by 115/190, so 38 becomes 23.
            params[2][i] = self.levelBytes[self.bytePos++] * 115 / 190;
        }

        entity.setSchedule(params);

        // When s exceeds 1 the following record is read as well and its entity is returned
        // instead; this is null if no records remain.
        if (s > 1) {
            entity = readEntity();
        }
        return entity;
    }

    private final byte mapEntityKind(byte kind) {
        switch (kind) {
            case 0:
                return 9;
            case 1:
                return 7;
            case 2:
                return 8;
            default:
                // Kinds other than 0, 1 and 2 reach createShot as -1.
                return -1;
        }
    }

    public final int readLevelValue(byte[] buffer, int offset) {
        return this.loadOptions(buffer, offset);
    }

    public final int readSaveValue(byte[] buffer, int offset) {
        return this.saveOptions(buffer, offset);
    }

    public final void reloadOptions() {
        this.ensureOptionValues();
        this.resetOptions();
    }

    public final void setModeSafely(int mode) {
        // Any Exception from setMode is discarded, so callers get no sign that the mode did not
        // change.
        try {
            this.setMode(mode);
        } catch (Exception ignored) {

        }
    }

    public final void updateSafely() {
        try {
            this.update();
        } catch (Exception ignored) {

        }
    }

    public final void awardBonus() {
        final int directed = this.dpadDirection();

        final Dialog list = getLevelForState();

        final int now = GameFlow.getTime();
        // Direction 0, 1 and 4 start the dialog at 150, 250 and 75; any other direction starts
        // nothing.
        switch (directed) {
            case 0:
                list.start(150, now);
                return;
            case 1:
                list.start(250, now);
                return;
            case 4:
                list.start(75, now);
                break;
            default:
                break;
        }
    }

    public final void updateFrame() {
        clock.tick();
        int score = clock.now;

        int directed = self.currentLevelNumber();
        if (GameFlow.getState() == 1) {
            // A pending game over skips the rest of the frame, so nothing scrolls, spawns or
            // updates.
            if (this.gameOverPending) {
                GameFlow.selectOption(29);
                return;
            }
            // One-shot request: cleared as soon as it is sent.
            if (self.requestQueue) {
                GameFlow.selectOption(36);
                self.requestQueue = false;
            }
            // Win and loss checks run at most once per 2300 ms of clock time, not every frame.
            if (score - this.lastTime > 2300) {
                this.handleLevelSelect(score, directed);
                this.lastTime = score;
            }
        }

        // Scroll advances by baseY per frame; a baseY of 0 freezes the scroll and the level-6
        // spawns.
        this.baseY2 += this.baseY;

        // Bring in the pending entities that have scrolled into range.
        ShooterActor spawn;
        // The low 32 bits of a packed position hold y. The loop has no body, so pollPool must
        // either move nextSpawn on or return false, or the loop never ends.
        while (this.player.isReady() && (spawn = self.nextSpawn) != null
                && (int) (spawn.position & 0xffffffffL) - baseY2 < maxDistance
                && this.pollPool()) {
        }

        updateActors();

        // lastKeyTime of -1 means idle. From 334 to 1000 ms after setPendingMove, clearHazards
        // runs every frame; after 1000 ms the window closes.
        if (lastKeyTime != -1) {
            int elapsed;
            if ((elapsed = score - lastKeyTime) > 1000) {
                lastKeyTime = -1;
            } else if (elapsed > 1000 / 3) {
                clearHazards();
            }
        }

        // lastHitTime2 is not reset here, so clearContacts repeats every frame until something
        // else sets it back to -1.
        if (lastHitTime2 != -1 && score - self.lastHitTime2 > 1000) {
            clearContacts();
        }

        switch (directed) {
            case 2:
                updateSpawns();
                break;
            case 3:
                handleStartTimer(score);
                break;
            case 4:
                handleWaveTimer(score);
                break;
            case 5:
                checkBossSpawn(score);
                break;
            case 6:
                if (baseY != 0) {
                    updateSpawns();
                }
                break;
            default:
                break;
        }

        if (self.levelLoaded) {
            self.scrollLevel();
        }
    }

    public final void recoverFromTimeout() {
        // Runs at most once per 1500 ms; the combo drops by 3 but never below 0.
        if (clock.now - lastContactTime > 1500 && self.tryContact()) {
            self.setModeSafely(16);
            self.comboLevel = (byte) max(self.comboLevel - 3, 0);
            lastContactTime = clock.now;
            self.startCooldown(4000);
        }
    }

    private void checkBossSpawn(int currentTime) {
        // Needs spawnDelay ms since spawnTimer, a live boss and a queued entity all at once.
        if (currentTime - spawnTimer > spawnDelay && boss != null && self.nextSpawn != null) {
            spawnEnemy(Long.MIN_VALUE);
        }
    }

    private void handleWaveTimer(int currentTime) {
        // clearTime of 0 means not yet set, so this block runs once. A clock value of exactly 0
        // would leave it looking unset and repeat the block.
        if (this.clearTime == 0 && health == 0) {
            clearHazards();
            destroyByKind(6);
            destroyByKind(23);
            this.clearTime = currentTime;
        }

        updateSpawns();
        // Field empty: switch to the wave state.
        if (self.nextSpawn == null && waveState == 0 && findActiveEnemy() == null) {
            waveState = 2;
            roundLength = 100;
            hintTime = clock.now + 7000;
        }
    }

    private void handleStartTimer(int currentTime) {
        if (this.clearTime == 0 && self.energy <= 0) {
            player.health = 0;
            clearHazards();
            destroyByKind(23);
            this.clearTime = currentTime;
        }
    }

    private void handleLevelSelect(int l1, int l2) {
        if (GameFlow.getState() != 1) return;

        // Check loss condition
        if (player.health == 0) {
            if (self.credits == 0) {
                GameFlow.selectOption(33);
                return;
            }
            GameFlow.selectOption(31);
            return;
        }

        // Handle level-specific completion logic
        switch (l2) {
            // In level 1, when the field is not yet clear nothing is selected and play goes on.
            case 1:
                if (isFieldClear()) {
                    completeLevel();
                    return;
                }
                break;
            case 2:
                checkLevelTwo();
                return;
            case 3:
                checkLevelThree(l1);
                return;
            case 4:
                checkEndTimer(l1);
                return;
            case 5:
                checkLevelFive();
                return;
            case 6:
                checkLevelSix();
                return;
            default:
                System.err.println("Invalid level selection: " + l2);
                break;
        }
    }

    private void checkLevelSix() {
        if (energy > 0 && baseY == 0 && health <= 0) {
            completeLevel();
        } else if (energy <= 0) {
            GameFlow.selectOption(31);
        }
    }

    private void checkLevelFive() {
        if (isFieldClear() && findMarker() == null) {
            completeLevel();
        } else if (self.energy <= 0) {
            GameFlow.selectOption(31);
        }
    }

    private void checkEndTimer(int currentTime) {
        // Check win: timer exceeded
        if (isTimedOut(currentTime)) {
            completeLevel();
        }
    }

    private void checkLevelTwo() {
        // Check win: field clear and penalty zero
        if (isFieldClear() && penalty == 0) {
            completeLevel();
        }
    }

    private void checkLevelThree(int currentTime) {
        // Check win: field clear, energy positive, not yet cleared
        if (isFieldClear() && energy > 0 && clearTime == 0) {
            completeLevel();
        } else if (isTimedOut(currentTime)) {
            GameFlow.selectOption(31);
        }
    }

    private boolean isFieldClear() {
        return self.nextSpawn == null && findActiveEnemy() == null;
    }

    private boolean isTimedOut(int currentTime) {
        // True only once clearTime is set and more than 2000 ms have passed: with clearTime 5000
        // it first holds at 5001+2000.
        return clearTime > 0 && currentTime - clearTime > 2000;
    }

    public final void clearOverlay() {
        self.overlay = null;
    }

    public final void completeLevel() {
        addScore(250);
        GameFlow.selectOption(32);
    }

    public final void resetAll() {
        this.clearHeld();
        this.clearPressed();
        this.resetLevelState();
        self.loadGame();
    }

    public final void enterMenu() {
        this.setModeSafely(1);
    }

    public final void unlockCurrent() {
        int firstLocked;
        if ((firstLocked = nextUnlockedIndex(findUnlockedIndex(levelIndex))) != -1) {
            keyStates[firstLocked] = true;
        }
        // glowLevel survives while drawPending is set.
        if (!drawPending) glowLevel = 0;
        self.resetSaveDefaults();
        self.saveGame();
    }

    public final void advanceLevel() {
        int i;
        // Only moves on from slots below 5; levelIndex is stored as a count of unlocked slots, not
        // a slot number.
        if (findUnlockedIndex(levelIndex) < 5 && (i = nextUnlockedIndex(findUnlockedIndex(levelIndex))) != -1) {
            levelIndex = countUnlockedUpTo(i);
        }
        if (!drawPending) glowLevel = 0;
        scoreBonus = 0;
    }

    public final int findFirstUnlocked() {
        for (int i = 0; i < keyStates.length; i++) {
            if (keyStates[i]) return i;
        }
        return -1;
    }

    public final int findLastUnlocked() {
        int index = -1;

        for (int i = 0; i < 6; i++) {
            if (isUnlocked(i)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Maps an unlocked-slot count to a slot. A count past the last slot wraps: 6 walks to slot 5,
     * gets -1, then restarts at slot 0 and returns 0.
     */
    public final int findUnlockedIndex(final int level) {
        int s_level = 0;
        int remaining = level;
        while (!isUnlocked(s_level) || remaining > 0) {
            s_level = nextUnlockedIndex(s_level);
            remaining--;
        }
        return s_level;
    }

    /**
     * Inverse of findUnlockedIndex: the zero-based count of unlocked slots up to limit, inclusive;
     * -1 if none are unlocked. A limit outside 0..5 never breaks the loop, so all unlocked slots
     * are counted.
     */
    public final int countUnlockedUpTo(final int limit) {
        int count = -1;
        for (int i = 0; i < 6; i++) {
            if (isUnlocked(i)) count++;
            if (limit == i) break;
        }
        return count;
    }

    public final int currentLevelNumber() {
        return findUnlockedIndex(levelIndex) + 1;
    }

    private final int nextUnlockedIndex(int current) {
        int index = current;
        // Stops at index 6, which isUnlocked rejects, so -1 means no later slot.
        do {
            index++;
        } while (!isUnlocked(index) && index < 6);
        if (isUnlocked(index)) {
            return index;
        }
        return -1;
    }

    /**
     * Slots 0 to 5 are always unlocked here; keyStates holds the saved unlock flags separately.
     */
    private final boolean isUnlocked(final int pos) {
        final int level = pos + 1;
        if (level == 1) {
            return true;
        } else if (level == 2) {
            return true;
        } else if (level == 3) {
            return true;
        } else if (level == 4) {
            return true;
        } else if (level == 5) {
            return true;
        } else if (level == 6) {
            return true;
        }
        return false;
    }

    public final void resetPlayer() {
        comboLevel = 0;
        if (!drawPending) {
            glowLevel = 0;
        }
        if (credits > 0) {
            // Consumed by restoreCheckpoint, which takes a credit for it.
            levelUp = true;
        }
    }

    public final void restartGame2() {
        this.updateHighScore();
        this.resetPlayer();
        this.drawCounters();
        self.resetSaveDefaults();
    }

    public final void restartFromStart() {
        this.updateHighScore();
        this.setModeSafely(6);
    }

    public final void resetLevelState() {
        releaseCache();
        if (player == null) initCursor();
        else resetState();
        if (!drawPending) glowLevel = 0;
        comboLevel = 0;
        credits = 2;
        scoreBonus = 0;
        lastTarget = -1;
        frameIndex = 0;
        self.resetSaveDefaults();
    }

    public final void requestReset() {
        this.resetRequested = true;
    }

    public final void pauseClock() {
        clock.pause();
    }

    public final void tickLoop() {
        clock.resume();
        this.updateSafely();
        // The reset is applied after the update, so the update runs once more in the old position.
        if (this.resetRequested) {
            this.setPosition(0);
            this.resetRequested = false;
        }
    }

    public final void startMenu() {
        clock.pause();
        this.showMenu();
    }

    public final void stopAndReset() {
        clock.reset();
        this.resetGameState();
    }

    public final void ensureFlagThree() {
        if (!this.isOptionOn(3)) {
            this.toggleOption(3);
        }
    }

    public final boolean hasFlagThree() {
        return this.isOptionOn(3);
    }

    public final boolean hasMultipleUnlocked() {
        if (countUnlocked() > 1) {
            return true;
        }
        return false;
    }

    public final boolean isLastLevel() {
        if (nextUnlockedIndex(findUnlockedIndex(levelIndex)) == -1) {
            return true;
        }
        return false;
    }

    public final void handleCheat(int code) {
        int directed = GameFlow.getState();

        // Codes that test state 1 only act during play; codes without that test act in any state.
        if (directed == 1 && code == 30754) {
            completeLevel();
            return;
        }

        if (directed == 1 && code == 12869) {
            this.restartGame2();
            GameFlow.selectOption(33);
            return;
        }

        if (code == 34387) {
            this.unlockAll();
            return;
        }

        if (directed == 1 && code == 16934) {
            this.unlockAll();
            self.saveGame();
            stopAndReset();
            levelIndex = countUnlockedUpTo(findLastUnlocked());
            unlockCurrent();
            GameFlow.selectOption(35);
            return;
        }

        if (directed == 1 && code == 25719) {
            spawnBonus(3);
            return;
        }

        if (directed == 1 && code == 21589) {
            credits = 0;
            player.health = 0;
            return;
        }

        if (code == 29763) {
            if (drawPending) {
                drawPending = false;
                glowLevel = 0;
                return;
            }
            drawPending = true;
            glowLevel = 3;
            return;
        }
        if (code == 25161) {
            if (this.boss != null) this.boss.health = 127;

            // 127 is the largest byte value.
            ammo = 127;
            energy = 127;
            return;
        }
        if (code == 29234) {
            comboLevel = 127;
            maxLives = 127;
            ammo = 127;
            energy = 127;
            return;
        }

        if (code == 33335) {
            drawPending = true;
            glowLevel = 3;
            if (this.boss != null) this.boss.health = 127;

            comboLevel = 127;
            maxLives = 127;
            ammo = 127;
            energy = 127;
            return;
        }

        if (code == 29287) {
            addScore(5000);
        }
    }

    public final int getMaxLevel() {
        int count = 0;
        return 6;
    }

    public final int countUnlocked() {
        int count = 0;
        for (int i = 0; i < keyStates.length; i++) {
            if (keyStates[i]) count++;
        }
        return count;
    }

    public final void unlockAll() {
        for (int i = 0; i < 6; i++) {
            if (isUnlocked(i)) {
                keyStates[i] = true;
            }
        }
    }

    public final void showMenu() {
        this.updateSafely();
        this.setModeSafely(3);
    }

    // Zeroes the health of vehicles and actors of kind 15 and 18.
    public final void clearHazards() {
        for (Actor current = this.actorList; current != null; current = current.nextActive()) {
            byte d;
            if (Actor.isVehicle(d = current.kind) || d == 18 || d == 15) {
                current.health = 0;
            }
        }
    }

    public final void setPendingMove(final boolean start, final Actor finger) {
        lastKeyTime = clock.now;
        this.markerFlag = start;
        this.atCurrent = finger == this.player;
    }

    public final void syncLevelState() {
        if (self.currentLevelNumber() == 3) {
            this.drainEnergy(3);
            self.addRandomTiles(3);
        }
    }

    private final void resetGameState() {
        drawScenes();

        bonusPoints = 0;
        bonus = 0;
        drain = 0;

        boss = null;

        baseY2 = 0;

        this.resetState();

        // startWave reuses roundLength, which this method does not reset.
        startWave(roundLength);
        spawnTimer = 0;
        animData = null;
        tiles = null;
        cellOffsets = null;
        pathData = null;

        cells = null;
        overlayGrid = null;

        self.offGraphics = null;
        self.logoImage = null;
    }

    public final ShooterActor findActiveEnemy() {
        for (Actor a = this.actorList; a != null; a = a.nextActive()) {
            if (a instanceof ShooterActor && a.isReady()) {
                return (ShooterActor) a;
            }
        }
        return null;
    }

    public final boolean isNearTarget(final Actor t) {
        if (t == null) return false;
        // x is measured from 0 and y from the scroll line baseY2.
        return isWithinBounds(fixedDiff(unpackX(t.position), 0), fixedNegDiff(unpackY(t.position), baseY2), t.radius);
    }

    public static final boolean isWithinBounds(final int x, final int y, final int t) {
        // The box is wider upward than downward, and the radius widens every edge: with t of 10, y
        // may run from -109 to 33 and x from -67 to 67.
        if (y >= -99 - t && y <= 23 + t && x <= 57 + t && x >= -57 - t) {
            return true;
        }
        return false;
    }

    public final boolean isDone() {
        return false;
    }

    public final void loadGame() {
        try {
            // Passing false makes a missing store throw; the catch below turns that, and any other
            // failure, into defaults.
            final RecordStore store = RecordStore.openRecordStore("savegame", false);

            if (store == null) {
                resetToDefaults();
                return;
            }

            final int num = store.getNumRecords();
            if (num == 0) {
                resetToDefaults();
                return;
            }

            // Only record 1 is read, and it must fit the 3400-byte buffer.
            store.getRecord(1, this.buffer, 0);

            readSaveData(this.buffer, 0);

            store.closeRecordStore();
        } catch (final Exception ignored) {
            resetToDefaults();
        }
    }

    public final void saveGame() {
        try {
            final int len = writeSaveData(this.buffer, 0);
            final RecordStore store = RecordStore.openRecordStore("savegame", true);

            // The first save creates record 1; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(this.buffer, 0, len);
            } else {
                store.setRecord(1, this.buffer, 0, len);
            }

            store.closeRecordStore();
        } catch (final Exception ignored) {
        }
    }

    // Save layout: unlock flags, 4 skipped bytes, game mode, level names, high scores.
    public final int readSaveData(final byte[] buffer, int p) {
        for (int i = 0; i < self.keyStates.length; i++) {
            keyStates[i] = buffer[p++] == 1;
        }

        p += 4;
        gameMode = readInt(buffer, p);
        p += 4;

        for (int i = 0; i < levelNames.length; i++) {
            byte len = buffer[p];

            levelNames[i] = readString(buffer, p);
            // Each name takes its length byte plus its content, so writeString must return len+1
            // for the offsets to line up.
            p += (len + 1);
        }

        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = readInt(buffer, p);
            writeDecimal(this.nameBuffer, highScores[i]);
            // Score text is rebuilt from the numbers, not stored.
            messages[i] = new String(this.nameBuffer);

            p += 4;
        }

        return p;
    }

    public final int writeSaveData(final byte[] buffer, int p) {
        for (int i = 0; i < self.keyStates.length; i++) {
            buffer[p++] = self.keyStates[i] ? (byte) 1 : (byte) 0;
        }

        p += 4;
        writeInt(gameMode, buffer, p);
        p += 4;

        for (int i = 0; i < levelNames.length; i++) {
            p += writeString(buffer, p, levelNames[i]);
        }

        for (int i = 0; i < highScores.length; i++) {
            writeInt(highScores[i], buffer, p);
            p += 4;
        }

        return p;
    }

    public final void resetToDefaults() {
        this.gameMode = 0;
        // Only slot 0 is forced on; other unlock flags keep their current values.
        keyStates[0] = true;
    }

    public final void captureCheckpoint() {
        // Stores how many record groups have been opened so far.
        bonusLevel = (byte) (waveCount - extraLives);
        savedScroll = this.baseY2;
        initialSpeed = selectedLevel;

        if (tiles == null) {
            this.savedTiles = null;
        } else {
            // The tiles are copied, so later changes to tiles do not alter the checkpoint.
            this.savedTiles = new byte[tiles.length];
            System.arraycopy(tiles, 0, this.savedTiles, 0, tiles.length);
        }

        this.savedEnergy = energy;
        this.savedAnchor = this.player.position;
        this.hasPrev = true;
    }

    public final void resetSaveDefaults() {
        self.bonusLevel = 0;
        self.savedScroll = 0;
        self.initialSpeed = 1;
        self.savedTiles = null;
        self.savedEnergy = 20;
        // These values match the field initialisers, so a fresh game and a cleared checkpoint
        // restart alike.
        self.savedAnchor = packPoint(0, START_Y);
        self.hasPrev = false;
    }

    public final void restoreCheckpoint() {
        System.gc();
        this.showMenu();

        elapsedFrames = 0;
        lastTime = 0;
        self.pickupCount = 0;
        self.clearTime = 0;
        Actor.spawnCounter = 0;
        lastKeyTime = -1;
        lastHitTime2 = -1;
        baseY2 = savedScroll;
        shotCount = 0;
        lastContactTime = 0;
        finished = false;
        lastTarget = -1;
        targetIndex = -1;
        lastCall = 5833;
        lockedTarget = null;
        roundLength = 4500;
        canShoot = true;
        startWave(roundLength);

        selectedLevel = initialSpeed;
        // When resuming a checkpoint, updateFrame sends option 36 once.
        requestQueue = hasPrev;

        baseY = 4;
        penalty = 0;
        self.ticks = clock.now;
        self.roundOver = false;

        this.player.position = savedAnchor;
        if (!this.player.active) {
            this.player.moveTo(this.player.position);
        }

        if (levelUp) {
            // Credits never go below 0.
            if (credits > 0) credits--;
            levelUp = false;
        }

        self.ammo2 = 9;

        if (overlayGrid == null) {
            overlayGrid = new short[2][3];
        }

        initStarField(overlayGrid);

        switch (self.currentLevelNumber()) {
            case 1:
                resetToStart();
                return;
            case 2:
                exitToMenu();
                return;
            case 3:
                enterLevelState();
                return;
            case 4:
                initLevelFour();
                return;
            case 5:
                initLevelFive();
                return;
            case 6:
                initLevelSix();
                return;
            default:
                System.err.println("Invalid level selection: " + self.currentLevelNumber());
                return;
        }
    }

    private void initLevelSix() {
        loadLevel(levelIndex, startSection());
        animData = null;
        animFrame = 0;
        spawnTimer = 0;
        spawnDelay = 3000;

        spawnTarget();
        waveState = 1;

        // A cellOffsets length of 44 gives 11 per item plus 2, that is 6.
        int itemWidth = self.cellOffsets.length / 11 + 2;
        // defaultFlag must be nonzero or this division throws.
        self.ammo2 = (short) (scaleBase / defaultFlag - itemWidth);

        ensureGrid();
        self.resetBoard(initialSpeed);
        loadTiles(cellOffsets, null);
        lastCall = 2916;
    }

    private void initLevelFive() {
        loadLevel(levelIndex, -1);

        waveState = 0;
        spawnTimer = 0;
        spawnDelay = 3000;

        spawnTarget();
        ensureGrid();
    }

    private void initLevelFour() {
        loadLevel(levelIndex, nextFrame());
        waveState = 0;

        self.resetBoard(initialSpeed);
        // The returned byte becomes ammo, and energy is taken from health.
        byte loaded = loadTiles(cellOffsets, savedTiles);

        self.showHud = true;
        self.ammo = loaded;
        self.energy = health;
    }
}

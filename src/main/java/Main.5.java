import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

    private boolean sfxEnabled = true;
    private boolean musicEnabled = true;
    public int counter = 1;

    private final String[] labels = new String[69];
    private final int[] values = new int[69];
    public final byte[] buffer = new byte[3400];
    public Graphics graphics;
    private static Font[] fonts;
    public int width, height;
    private long lastTime;

    private long startTime;
    private long elapsedTime2;
    public Clock engine = new Clock(GameFlow.getClock());

    public final Main self = this;

    public static final byte[] codeTable;

    public static final byte[] colorTableB;

    public byte baseY = (byte) 0x4;
    public int baseY2;

    public short offsetX;
    public short offsetY;
    public short gridStep;
    public boolean showHud;
    public byte comboLevel;
    public byte maxLives = (byte) 0x10;
    public byte energy;
    public byte ammo;
    public int[][] collisionMap;
    public byte animFrame;
    public boolean finished;
    public static final short spawnDelay;
    public byte health;
    public int lastSpawn;
    public Actor current;
    public byte[] animData;
    public short timer2;
    public static int[] numberTiles;
    public static byte[] saveData;
    public static int[] frameOffsets;
    public static int[] menuOrder;
    public static int[] menuIndices;
    private static byte[] patchBuffer;
    public static final short tileSize;

    public byte[] buffer2;
    public int[] cellOffsets;

    public int offsetX2;
    public int cursor;
    public int bonusTimer;
    public byte selectedLevel;
    public short ammo2;

    public byte kills;
    public Image[] icons;
    public int gameMode;
    public int frameIndex;
    public char[] digitBuffer2 = new char[7];
    public char[] bestLabels = new char[7];
    public static final short LIMIT_HIGH;
    private boolean paintPending;
    public int lastHintTime;
    public Actor player;

    public byte credits = 2;
    public byte ammo3;
    public int lastUpdateTime;
    public String currentText;

    private final void drawRing(Graphics grap, int i, int j, int i2, int j2, int i3, int j3, int myIndex, byte ai[], byte ai1[]) {
        int k2 = 105 + myIndex % 40;
        int l2 = j2 * (16 * i2) / i3;
        int k3 = i3 - j2;
        // blend the start colour towards the second colour as time runs out
        int i4 = (ai[0] & 0xff) + k3 * (ai1[0] & 0xff) / i3 << 16 | (ai[1] & 0xff) + k3 * (ai1[1] & 0xff) / i3 << 8 | (ai[2] & 0xff) + k3 * (ai1[2] & 0xff) / i3;
        // Keeps all j3 points for the first half of i3, then drops linearly to none at the end.
        // With j3 30, i3 1000 and j2 750, 15 points remain. Past the halfway mark, i3 must be at
        // least 2 or i3 / 2 divides by zero.
        int j4 = j2 <= i3 / 2 ? j3 : j3 - (j2 - i3 / 2) * j3 / (i3 / 2);
        grap.setColor(i4);
        for (int i5 = 0; i5 < j4; i5++) {
            int i6 = Main.sinScaled(myIndex + k2 * i5, l2);
            int i7 = 360 * i5 / j3;
            int j7 = i + Main.cosScaled(i7, i6);
            int k7 = j - Main.sinScaled(i7, i6);
            // Point size follows i2: a 4-pixel disc above 8, a 2x2 square above 2, otherwise a
            // single pixel.
            if (i2 > 8) {
                grap.fillArc(j7 - 2, k7 - 2, 4, 4, 0, 360);
                continue;
            }
            if (i2 > 2) {
                grap.fillRect(j7, k7, 2, 2);
                continue;
            }
            grap.drawLine(j7, k7, j7, k7);
        }

    }

    public final void drainEnergy(int amount) {
        if (energy > 0 && GameFlow.getState() == 1) {
            // Only the starting value is checked, so a large amount can leave energy below zero.
            energy -= amount;
        }
    }

    public final void updateBars(boolean f) {
        gridStep = drawBar(self.player.health, (byte) 32, 562958543552626L, 458869L, 16763904, gridStep, f, false);
        offsetY = drawBar(comboLevel, maxLives, 34621430725542002L, 34058472182448256L, 16711884, offsetY, f, false);
        if (showHud) {
            offsetX = drawBar(energy, ammo, 1970333434380291L, 1407374891286535L, self.self.currentLevelNumber() == 4 ? 16711748 : 65433, offsetX, true, true);
        }
    }

    public final short drawBar(byte curValue, byte maxValue, long bgConfig, long fillConfig, int fillColor, short prevScaled, boolean f, boolean flag) {

        beginFrame(bgConfig);

        int screenSize;
        if (flag) {
            screenSize = width;
        } else {
            screenSize = height;
        }

        endDraw();

        int effectWindow = screenSize / 25;
        int scaledAmount;
        // The fill length is curValue scaled to the bar length. For example, 16 of 32 on a
        // 100-pixel bar gives 50. maxValue must not be 0.
        short currentScaled = (short) (scaledAmount = curValue * screenSize / maxValue);

        drawFrame(fillConfig, 0);

        beginFrame(bgConfig);
        setDrawColor(4473941);

        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipW = graphics.getClipWidth();
        int oldClipH = graphics.getClipHeight();

        // A horizontal bar fills from the left; a vertical bar fills from the bottom up.
        if (flag) {
            graphics.setClip(0, 0, currentScaled, height);
        } else {
            graphics.setClip(0, height - currentScaled, width, currentScaled);
        }

        if (currentScaled - scaledAmount > effectWindow) {
            fillColor = 16711680;
        }

        setDrawColor(fillColor);
        // Restores the saved clip so later drawing is not cut to the bar.
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

        endDraw();

        return currentScaled;
    }

    public final void drawLives(int amount) {
        drawRows(amount);
    }

    public final void drawRows(int amount) {
        drawFrame(502511632395L, 0);
        beginFrame(563461054726152L);
        graphics.setColor(16763904);
        int y = height - width;
        // Lit rows first, then grey rows up to two in total. Rows stack upward, each one width
        // tall with a 2-pixel gap.
        for (int a = 0; a < amount; a++) {
            graphics.fillRect(0, y, width, y + width);
            y = y - width - 2;
        }
        graphics.setColor(4473941);
        for (int a = amount; a < 2; a++) {
            graphics.fillRect(0, y, width, y + width);
            y = y - width - 2;
        }
        endDraw();
    }

    public final void spawnEffect(long position, byte strength) {
        spawnTimedEffect(position, strength, (byte) 8, (short) 3000);
    }

    public final void spawnTimedEffect(long pos, byte strength, byte vis, short z) {
        // Zero strength spawns nothing. At most 3 effects can be pending at once.
        if (strength == 0 || Actor.pendingCount > 2) {
            return;
        }
        Actor la;
        (la = spawn((byte) 23)).init((byte) (la.flags | vis), (short) 0, (short) 0, false, pos);
        la.maxWait = z;
        la.strength = strength;
        la.prepare();
        Actor.pendingCount++;
        return;
    }

    public final void recordPoint(int px, int py) {
        if (collisionMap == null) {
            collisionMap = new int[2][2];
        }
        // Two-slot ring: animFrame alternates between 0 and 1 and overwrites the older point.
        collisionMap[animFrame][0] = px;
        collisionMap[animFrame][1] = py;
        animFrame = (byte) ((animFrame + 1) % collisionMap.length);
    }

    public final void drawRecordedPoint(int idx) {
        if (collisionMap == null) {
            return;
        }

        int px = collisionMap[idx][0];
        int py = collisionMap[idx][1];

        // 0x80000000 in both coordinates marks an empty slot.
        if (px != 0x80000000 || py != 0x80000000) {
            px = fixedDiff(px, 0);
            py = fixedNegDiff(py, baseY2);
            self.drawLinkedLine(px, py, px + 6 * 6, py, 6, 0xff00, 0);
        }
    }

    public final void drawMarker(int x, int y, int startX) {
        if (finished) {
            self.fireWeapon(x, y == self.difficulty ? startX : 0, self.ammo3);
        }
    }

    public final byte loadTiles(byte[] spawnMap, byte[] grid) {
        health = 0;
        // The count is a byte, so more than 127 marked tiles would wrap it.
        byte total = countMatches(spawnMap);
        this.animData = new byte[total];

        if (grid == null) {
            this.health = total;
            // With no saved grid, every counted sprite starts alive with health 10.
            for (int i = animData.length - 1; i >= 0; i--) {
                this.animData[i] = (byte) 0xa;
            }
        } else {
            // grid must be no longer than the number of marked tiles, or the copy throws. The live
            // count is then rebuilt from the copied healths.
            System.arraycopy(grid, 0, this.animData, 0, grid.length);
            this.health = countPositive(this.animData);
        }
        return total;
    }

    public final byte countPositive(byte[] arr) {
        byte count = 0;
        for (int i = arr.length - 1; i >= 0; i--) {
            if (arr[i] > 0) {
                count++;
            }
        }
        return count;
    }

    public final byte countMatches(byte[] arr) {
        byte count = 0;
        for (int i = 0; i < arr.length; i++) {
            int value;
            // signed byte to unsigned tile code
            if (self.indexOfInt(menuOrder, value = arr[i] - -128) != -1) {
                count++;
            }
        }
        return count;
    }

    private final Actor createSprite(byte type) {
        Actor la;
        (la = new Actor(self)).strength = type;
        la.setType((byte) 6);
        la.init((byte) (la.flags | 4 | 8), (short) 0, (short) 0, true, 0L);
        la.maxWait = 1000;
        return la;
    }

    public final Actor spawnSprite(byte index, int dx, int dy) {
        Actor la;
        (la = createSprite(index)).position = packPoint(dx, dy);
        // strength holds this sprite's slot in animData. A slot saved with health 0 is an
        // already-destroyed sprite: it is marked acted, drawn as a wreck and never aims or fires.
        la.health = this.animData[index];
        if (la.health == 0) {
            la.acted = true;
        }
        la.prepare();
        return la;
    }

    public final void removeSprite(Actor la) {
        // Writes the health back to its slot so a later loadTiles from this grid restores it.
        self.animData[la.strength] = la.health;
        health--;
        // On level 4, energy mirrors the number of sprites left, which feeds the horizontal bar.
        if (self.currentLevelNumber() == 4) {
            energy = health;
        }
        if (randomBelow(3) == 0) {
            self.spawnRandom(la.position, (byte) 0x4);
        }
        if (current == la) {
            current = null;
        }
        if (randomBelow(3) == 0) {
            spawnEffect(la.position, (byte) (randomBelow(2) + 1));
        }
    }

    public final void updateSprite(Actor la, long playerPos) {
        if (la.acted) {
            return;
        }
        long delta = subPoints(playerPos, la.position);
        int angle = angleOf(delta);
        int diff;
        // Turns half of angleDelta toward the player on each update; the 360 keeps the sum
        // non-negative before the modulo. For example, if angleDelta gives 20 from rotation 350,
        // then (360 + 350 + 10) % 360 = 0.
        short rawRot = (short) ((360 + la.rotation + (diff = angleDelta(la.rotation, angle)) / 2) % 360);
        la.rotation = rawRot;
        int time = engine.time;

        // Only one sprite at a time is chosen as the shooter. It is chosen on one update and fires
        // on a later one, and no new shooter is picked until timer2 has passed since lastSpawn.
        if (this.current == null && time - lastSpawn > timer2 && randomBelow(3) == 0) {
            this.current = la;
            return;
        }

        if (this.current == la) {
            int i = angle;
            self.penalty += 2;
            // Two shots spread 2 degrees either side of the aim; (i + 358) % 360 is i - 2 wrapped
            // into 0..359.
            spawnEntity(la, la.computeTarget(true, false, i), (short) ((i + 2) % 360), spawnDelay, (byte) 0xe, false);
            spawnEntity(la, la.computeTarget(false, true, i), (short) ((i + 358) % 360), spawnDelay, (byte) 0xe, false);
            lastSpawn = time;
            this.current = null;
        }
    }

    public final void drawSprite(Actor a, int mode, int xx, int yy, int delta) {
        if (a.acted) {
            drawImageFrame(graphics, 7, mode - 5, xx - 5, 0);
            return;
        }
        drawImageFrame(graphics, delta, mode, xx, yy);
    }

    public final void resetBoard(byte gridLevel) {
        Graphics g;
        (g = self.getOffGraphics()).setColor(0);
        // 114 by 132 is the off-screen board: eleven 12-pixel rows high.
        g.fillRect(0, 0, 114, 132);

        int offset = 0;
        drawDots(g, 0, 0 - offset, 0, 114, 132, 5, 5, 6710937);
        drawDots(g, 0, 0 - offset, 1, 114, 132, 5, 5, 11184861);
        this.cursor = 0;
        this.offsetX2 = 0;
        this.kills = 0;
        this.bonusTimer = 0;
        this.selectedLevel = gridLevel;
    }

    public final void setLevelData(byte[] levelData) {
        this.buffer2 = levelData;
        this.cellOffsets = new int[0];
    }

    private final void drawBackdrop() {
        graphics.setColor(0);
        int i = -111 + fromFixed(baseY2) % 12;
        // The off-screen board is drawn twice, one board height (132) apart, so the wrapped ring
        // buffer looks continuous while it scrolls.
        graphics.drawImage(self.getOffImage(), -57, i - cursor, 20);
        graphics.drawImage(self.getOffImage(), -57, i + (132 - cursor), 20);
    }

    public final void scrollLevel() {
        int xx = fromFixed(baseY2);
        int rem = xx % 12;

        // Draws a new row only when the scroll position lands on a 12-pixel row boundary.
        // bonusTimer stores that position so a frame that does not scroll cannot draw the same row
        // twice.
        if (rem == 0) {
            if (this.bonusTimer != xx) {
                this.bonusTimer = xx;
                // Moves the ring-buffer row up one row with wraparound: (cursor + 120) % 132, so 0
                // becomes 120.
                this.cursor = (this.cursor + 132 - 12) % 132;
                int rowY = this.cursor;
                Graphics g = self.getOffGraphics();
                if (this.ammo2 > 0) {
                    drawClearedRow(g, rowY);
                } else {
                    drawRowSprites(g, rowY);
                }
            }
        }
    }

    private final void drawRowSprites(Graphics g, int rowY) {
        // 11 cells per row, 12 px apart
        int xx = -9;
        for (int i = 0; i < 11; i++) {
            // Each row uses 11 bytes of buffer2, so the row can only be read in full if buffer2's
            // length is a multiple of 11.
            byte cell = this.buffer2[this.offsetX2];
            int tile = cell - -128;
            drawCell(g, xx, rowY, this.offsetX2, tile);
            xx += 12;
            this.offsetX2++;
        }

        // Past the end of the data, level 6 stops by setting baseY to 0. Any other level restarts
        // the data as the next level, resets kills, and first scrolls 9 blank rows.
        if (this.offsetX2 > buffer2.length - 1) {
            if (self.currentLevelNumber() == 6) {
                this.baseY = 0;
            } else {
                this.selectedLevel++;
                this.offsetX2 = 0;
                this.kills = 0;
                this.ammo2 = 9;
                self.setHudScore(selectedLevel);
                self.hintShown = true;
                self.captureCheckpoint();
            }
        }
    }

    private final void drawClearedRow(Graphics g, int rowY) {
        g.setColor(0);
        g.fillRect(0, rowY, 114, 12);
        drawDots(g, 0, rowY, 0, 114, 12, 3, 5, 6710937);
        drawDots(g, 0, rowY, 1, 114, 12, 3, 5, 11184861);
        this.ammo2--;
    }

    private final void drawCell(Graphics g, int x, int y, int offsetX, int mode) {
        int jointIndex;
        // Lookup order matters: plain colour tiles come first, then sprite-spawning tiles, then
        // number tiles. Anything else is drawn as an image frame.
        if ((jointIndex = indexOfByte(saveData, mode)) != -1) {
            fillSquare(g, frameOffsets[jointIndex], x, y);
            if (mode == 99) {
                drawDots(g, x, y, 1, 11, 11, 0, 1, randomBelow(2) == 0 ? 11184861 : 6710937);
            }
        } else {
            int buttonIndex;
            if ((buttonIndex = indexOfInt(menuOrder, mode)) != -1) {
                fillSquare(g, menuIndices[buttonIndex], x, y);
                drawMarkedTile(g, x, y, mode);
            } else if (indexOfInt(numberTiles, mode) != -1) {
                if (self.currentLevelNumber() == 6) {
                    recordPoint(fixedScaleAdd(x + 12 - 57, 0), baseY2 + tileSize);
                }
                drawNumberTile(g, x, y, mode);
            } else {
                drawNumberTile(g, x, y, mode);
            }
        }

        // Burning cells are matched by data offset and drawn last, so they sit on top of the tile.
        if (indexOfInt(cellOffsets, offsetX) != -1) {
            drawCursor(g, x, y);
        }
    }

    /**
     * Tiles 18-21, 29-34, 48-67 and 99 are never picked for burning.
     */
    private final boolean isSolidTile(byte tile) {
        if (tile >= 18 && tile <= 21) {
            return false;
        }
        if (tile >= 29 && tile <= 34) {
            return false;
        }
        if (tile >= 48 && tile <= 67) {
            return false;
        }
        if (tile >= 48 && tile <= 67) {
            return false;
        }
        if (tile == 99) {
            return false;
        }
        return true;
    }

    public final void addRandomTiles(int amount) {
        int pos = cellOffsets.length;
        int[] n = new int[cellOffsets.length + amount];

        System.arraycopy(cellOffsets, 0, n, 0, cellOffsets.length);

        int i = 0;
        while (i < amount) {
            // Starts at a random offset and walks forward with wraparound to the first tile
            // isSolidTile accepts. If none is found in a full pass, that entry keeps the default
            // 0. The same offset can be picked twice.
            int idx = randomBelow(this.buffer2.length);

            for (int j = 0; j < buffer2.length; j++) {
                byte tile = (byte) (this.buffer2[idx] - -128);
                if (isSolidTile(tile)) {
                    n[pos++] = idx;
                    break;
                }
                idx = (idx + 1) % this.buffer2.length;
            }
            i++;
        }
        this.cellOffsets = n;
    }

    private final void drawNumberTile(Graphics g, int x, int y, int value) {
        int group;
        int frame;
        // The hundreds digit picks the image and the rest picks the frame: 105 uses image 28,
        // frame 4.
        switch (group = value / 100) {
            case 1:
                frame = 28;
                break;
            case 2:
                frame = 29;
                break;
            default:
                frame = 27;
                break;
        }
        drawImageFrame(g, frame, x, y, (value - 1) % 100);
    }

    private final void drawMarkedTile(Graphics g, int x, int y, int offsetX2) {
        // No sprites are spawned while deathTime is non-zero.
        if (self.deathTime != 0) {
            return;
        }
        // kills is the running index into animData. It must stay below the count loadTiles sized
        // animData with, so the marked tiles met while scrolling must match those it counted.
        Actor a = spawnSprite(this.kills, fixedScaleAdd(x + 6 - 57, 0), baseY2 + tileSize);
        this.kills++;
        if (a.health == 0 && randomBelow(3) == 0) {
            self.spawnEffect(a.position, (byte) 0x1);
        }
    }

    private final void drawCursor(Graphics g, int x, int y) {
        drawGlow(g, 3, x + 6, y + 3, 1000, 3000, 30, 0, randomBelow(1000), codeTable, colorTableB, (byte) -1, patchBuffer, patchBuffer);
        drawImageFrame(g, 7, x, y, randomBelow(8));
        if (randomBelow(3) == 0) {
            // The smoke grows with spent energy: (ammo - energy) * 3 / ammo, plus 0 or 1. With
            // ammo 30 and energy 10 that is 2 or 3. ammo must not be 0. A result of 0 spawns
            // nothing.
            int smoke = this.ammo - this.energy;
            spawnEffect(packPoint(fixedScaleAdd(x + 6 - 57, 0), baseY2 + tileSize), (byte) (smoke * 3 / this.ammo + randomBelow(2)));
        }
    }

    private final void fillSquare(Graphics g, int color, int x, int y) {
        g.setColor(color);
        g.fillRect(x, y, 12, 12);
    }

    private final void drawDots(Graphics g, int x, int y, int layer, int areaW, int areaH, int baseCount, int spread, int color) {
        int count = combine(baseCount, randomBelow(spread + 1));
        g.setColor(color);
        int i = 0;
        while (i < count) {
            int a = x + randomBelow(areaW);
            int b = y + randomBelow(areaH);
            g.drawLine(a, b, a, b);
            i++;
        }

    }

    public final void redrawBackdrop() {
        drawBackdrop();
    }

    public final void initIcons() {
        if (icons == null) {
            icons = new Image[self.getMaxLevel() + 2];
        }
    }

    public final void drawMessage(String labelWidget, String message, boolean showDialog, int iconIndex) {
        drawFrame(8388723L, 0);
        if (labelWidget != null) {
            drawTextFrame(562954256515082L, 2, labelWidget, 0x4 | getAnchorTop());
        }
        drawTextFrame(562997206188043L, 1, message, 0x4 | getAnchorTop());
        beginFrame(563048745795586L);

        drawBorder();

        endDraw();

        if (showDialog) {
            drawScreen(563070220632145L, false);
        }
    }

    public final int getLevel() {
        return self.countUnlocked();
    }

    public final int getMaxSlots(int running) {
        return 2;
    }

    public final String getLabel(int levelNumber) {
        return getString(50 + self.findUnlockedIndex(levelNumber));
    }

    public final void drawBoard(boolean drawWidgetFrame) {
        if (drawWidgetFrame) {
            drawFrame(356490674208L, 0);
        }
        beginFrame(360785641502L);
        int v3 = getPosition();
        int v4 = getScrollValue();

        int position = v3 - 1;

        int slot = 0;
        // the selected row and its neighbours above and below
        for (int a = position; a <= v3 + 1; ++a) {
            // slot advances even for skipped rows, so the selected row always lands in the middle
            // slot.
            if (a >= 0 && a <= v4 - 1) {
                drawRow(a, slot, v3);
            }
            slot++;
        }
        drawSelectionFrame(v3);

        endDraw();

    }

    public final void drawRow(int i, int fff, int v6) {
        setFrameOffset(7881660131049482L, 0, fff * unpackStep(7881660131049482L));
        String s18 = getItemName(i);

        int v13 = 0x4 | getAnchorTop();
        drawTextLine(2, s18, v13);
        if (i != v6) {
            // hatch over rows that are not selected
            int a2 = textWidth(2, s18);
            graphics.setColor(0);

            for (int i3 = 1; i3 < height; i3 += 2) {
                graphics.drawLine(0, i3, a2, i3);
            }
            for (int i3 = 1; i3 < a2; i3 += 2) {
                graphics.drawLine(i3, 0, i3, height);
            }
        }
        endDraw();

    }

    private final void drawSelectionFrame(int selectionIndex) {
        beginFrame(416620216323L);

        int marginX = 26;
        int textW = textWidth(2, getItemName(selectionIndex));
        int itemHeight = height;

        int rightStart = marginX + textW + 2;

        int totalWidth = width;
        int j = 1;
        // Drawn from the bottom up. The notch around the text widens by one pixel per row, and the
        // top row gets the lighter edge colour.
        for (int a = itemHeight - 1; a >= 0; a--) {
            graphics.setColor(a == 0 ? 7820680 : 4465237);

            int leftEnd = marginX - j;
            int rightBegin = rightStart + j;
            graphics.drawLine(0, a, leftEnd - 1, a);
            graphics.drawLine(rightBegin + 1, a, totalWidth - 1, a);

            graphics.setColor(7820680);

            graphics.drawLine(leftEnd, a, leftEnd, a);
            graphics.drawLine(rightBegin, a, rightBegin, a);
            j++;
        }

        int val;
        // Value 2 draws no indicator, a non-positive value draws a hollow ring, and a positive
        // value adds a white centre.
        if ((val = getItemValue(selectionIndex)) != 2) {

            beginFrame(2533669928239117L);
            graphics.setColor(5583718);

            graphics.fillArc(0, 0, width, height, 0, 360);
            graphics.setColor(0);
            graphics.fillArc(2, 2, width - 3, height - 3, 0, 360);
            if (val > 0) {
                // second circle
                graphics.setColor(0xffffff);
                graphics.fillArc(4, 4, width - 6, height - 6, 0, 360);
            }
            endDraw();
        }
        endDraw();
    }

    public final void refreshScore() {
        drawCounters();
    }

    public final void showTitle() {
        drawFrame(8388736L, 0);
    }

    public final void drawResults() {
        drawMenuPanels(true, false, true);
        int var = icons != null ? icons.length - 1 : -1;
        drawMessage(null, getString(0x9), false, var);
        drawTimeLine(281689733333002L, 281732683005962L, false);
    }

    public final void drawCounters() {
        // gameMode holds the best score and frameIndex the current one.
        writeDecimal(bestLabels, gameMode);
        writeDecimal(digitBuffer2, frameIndex);
    }

    public final void drawTimeLine(long cur, long high, boolean center) {
        String liveString = this.getString(0xb);
        String bestString = this.getString(0xc);
        int w = unpackWidth(cur);
        int labelWidth = combine(textWidth(1, liveString), textWidth(1, bestString));
        int padding = w / 15;

        int digitWidth = textWidth(1, "0000000");
        int indent = (labelWidth + padding + digitWidth);

        int startX = center ? (w - indent) / 2 : 0;

        beginFrame(cur);
        drawTextAt(1, liveString, startX, 0,  0x4 | getAnchorTop());
        drawGlyphs(1, graphics, digitBuffer2, 0, 7, startX + labelWidth + padding, 0,  0x4 | getAnchorTop());

        endDraw();

        beginFrame(high);

        drawTextAt(1, bestString, startX, 0,  0x4 | getAnchorTop());
        drawGlyphs(1, graphics, bestLabels, 0, 7, startX + labelWidth + padding, 0,  0x4 | getAnchorTop());

        endDraw();
    }

    public final boolean addScore(int scoreAmount) {
        int amount = scoreAmount * 10;
        // Points count only in state 1; the caller sees false otherwise.
        if (GameFlow.getState() != 1) {
            return false;
        }
        if (isOptionOn(3)) {
            amount *= 2;
        }
        this.frameIndex += amount;
        // Clamped to seven digits so it fits digitBuffer2 and bestLabels.
        if (this.frameIndex > 9999999) {
            this.frameIndex = 9999999;
        } else if (this.frameIndex < 0) {
            this.frameIndex = 0;
        }
        return true;
    }

    public final void awardBonus(byte itemCode) {
        switch (itemCode) {
            case 18 -> addScore(10);
            case 15 -> addScore(50);
            case 8 -> addScore(40);
            case 6 -> addScore(60);
            case 7 -> addScore(30);
            case 9 -> addScore(20);
        }

    }

    public final void updateHighScore() {
        if (this.frameIndex > this.gameMode) {
            this.gameMode = this.frameIndex;
        }
    }

    public final void drawSwatch(int centerX, int centerY, int rectW, int rectH) {
        int t = engine.time;
        int wave = sinScaled(t, 128);
        int red = wave + 128;
        int green = wave + 128;
        int blue = 128;
        int color = (red << 16) | (green << 8) | blue;
        graphics.setColor(color);
        graphics.fillRect(centerX - rectW / 2 + 1, centerY - rectH / 2 + 1, rectW - 2, rectH - 2);
    }

    public final void initCursor() {
        player = new Actor(self);
        player.setTypeAndRange((byte) 17, (byte) 8);
        player.init((byte) (player.flags | 2), (short) baseY, (short) 90, false, 0L);
        player.health = 32;
        // Health 32 matches the maximum the player bar is scaled against. credits 2 matches the
        // two slots drawRows shows.
        player.position = packPoint(0, LIMIT_HIGH);
        player.prepare();
        credits = 2;
        self.bonusPoints = 0;
    }
}

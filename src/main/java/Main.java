import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

// Main MIDlet: its fields and static setup, the clip stack helpers, sound playback,
// string loading, text wrapping and small math helpers.
public class Main extends MIDlet implements Runnable
{
	public GameCanvas canvas;

	public Display display;

	public static Main instance;

	// Cached graphics context for drawing
	public Graphics graphics;

	// Display width and height in pixels
	// set by push/pop
	public int width;

	public int height;

	private int[] clipStack = new int[0x48];

	private int clipTop; // index into stack

	private int originX;

	private int originY;

	public final byte[] buffer = new byte[3400];

	private byte[][] frameData = new byte[38][];

	private Object[] frameSources = new Object[38];

	private static byte[][] fontData;

	private static Font[] fonts;

	private int cheatCode = -1;

	private long pressedActions;

	private long releasedActions;

	private long heldKeys;

	private long heldNegKeys;

	private long releasedKeys;

	private long releasedNegKeys;

	public long lastPressTime;

	private static int[][] dbTables;

	private static int[] tableColumns;

	// Head of the linked list of actors in play.
	public Actor actorList;

	private boolean dirty;

	// Game clock
	public StopWatch clock = new StopWatch(GameFlow.getClock());

	private static final int[] tanTable;

	private Timer timer;

	private RefreshTask task;

	private final Dialog[] layers = new Dialog[7];

	private static final byte[] paletteChunk;

	public int cursorPos;

	public int levelIndex;

	private Thread[] threads = new Thread[2];

	private Image[] splashImages;

	private int splashIndex;

	private int splashTime;

	public volatile boolean busy;

	private int[] loadProgress = new int[2];

	// 0 = not started, 1 = running, 2 = paused
	private volatile int appState = 0;

	private boolean[] optionValues;

	private byte[] optionIndex;

	/* Game Constants */

	public static final byte[] ringBase;

	public static final byte[] ringFade;

	public static final byte[] plainRingBase;

	public static final byte[] plainRingFade;

	public static final byte defaultFlag;

	public static final short scaleBase;

	public static final short screenW;

	public static final short screenH;

	public static final short mainAreaWidth;

	public static final short deltaDown;

	public static final short deltaRight;

	public static final short deltaLeft;

	public byte scrollSpeed = (byte) 0x4;

	public int scrollLine;

	public short energyBarLength;

	public short comboBarLength;

	public short healthBarLength;

	public boolean hudVisible;

	public byte comboLevel;

	public byte comboMax = 16;

	public byte energy;

	public byte energyMax;

	public int[][] recordedPoints;

	public byte pointIndex;

	public boolean hasFired;

	public static final short spriteShotSpeed;

	public byte spriteCount;

	public int lastSpriteShot;

	public Actor shootingSprite;

	public byte[] spriteHealth;

	public short spriteShotGap;

	public static int[] gateTiles;

	public static byte[] plainTiles;

	public static int[] plainTileColors;

	public static int[] spriteTiles;

	public static int[] spriteTileColors;

	private static byte[] burnGlow;

	public static final short rowEntryOffset;

	public byte[] levelTiles;

	public int[] burningCells;

	public int tileReadPos;

	public int boardRow;

	public int lastRowDrawn;

	public byte sectionNumber;

	public short blankRows;

	public byte spriteSlot;

	public Image[] icons;

	public int bestScore;

	public int currentScore;

	public char[] scoreDigits = new char[7];

	public char[] bestDigits = new char[7];

	private static final short MOVE_STEP_X;

	private static final short MOVE_STEP_Y;

	public static final short SHOT_SPEED;

	public static final short START_Y;

	public byte lastStepX;

	public int lastShotTime;

	private boolean nextShotRight;

	public int lastContactTime;

	public Actor player;

	public byte credits = 2;

	public byte livesShown = 0;

	public byte glowLevel;

	public boolean invulnerable = false;

	public byte weaponLevel;

	public int rapidFireTime;

	public static final short DRIFT_RANGE;

	public static final short MAX_SPEED;

	public static final short LOW_SPEED;

	public static final short SETTLE_SPEED;

	public Actor boss;

	public int lastDriftTime;

	public short driftX;

	public short bobSpeed;

	public short retargetDelay;

	public int lastBossShot;

	public boolean bossShooting;

	public boolean bobRising = false;

	public static final short ENEMY_SPEED;

	public int spawnTimer;

	public int spawnDelay = 3000;

	public int contactTime;

	public static final short BONUS_SPEED;

	public int waveStart;

	public boolean waveHasBonus;

	public byte maxBonus;

	public byte bonusItems;

	public short waveLength;

	private boolean waveCueDone;

	public boolean tracksPlayer;

	public short[][] brightStars;

	public short[][] dimStars;

	// Next entity waiting to enter the field.
	public ShooterActor pendingMob;

	public byte groupCount;

	public byte groupsLeft;

	public byte recordsLeft;

	public static final short maxDistance;

	public boolean retryPending = false;

	public boolean[] unlockedLevels = new boolean[6];

	public int lastOutcomeCheck;

	public int flashTime;

	public boolean flashAlt;

	public boolean flashOnPlayer;

	public int clearTime;

	public boolean sectorCuePending;

	public boolean gameOverPending;

	public boolean resetRequested;

	public short friendlyShotCount;

	public short shotCount;

	public short drain;

	public static int[] highScores;

	public static String[] highScoreTexts;

	public static String[] levelNames;

	public char[] nameBuffer = new char[7];

	public byte[] levelBytes;

	public int bytePos;

	public byte skipCount;

	public int savedScroll;

	public byte savedSection = 1;

	public byte[] savedSpriteHealth;

	public byte savedEnergy = 20;

	public long savedPlayerPos;

	public boolean hasCheckpoint;

	private static final int[] PALETTE_RAMP;

	public boolean boardLoaded;

	public String levelTitle;

	public String statusText;

	public Image offscreen;

	public Graphics offscreenGraphics;

	public Image logo;

	public int lastFlash;

	public boolean borderPending;

	public int entryTime;

	public boolean settled;

	private boolean showVersion;


	static
	{
		hashName("IDAT");
		hashName("IEND");
		hashName("");
		hashName("PLTE");
		hashName("");
		fontData = new byte[4][];
		fonts = new Font[4];
		tanTable = new int[] { 0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739, 13930, 15130, 16340, 17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964, 33392, 34846, 36327, 37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991, 56970, 59009, 61113, 63287, 65536 };
		toBytes("");
		toBytes("");
		toBytes("");
		toBytes("IEND");
		toBytes("");
		paletteChunk = new byte[772];
		paletteChunk[0] = 80;
		paletteChunk[1] = 76;
		paletteChunk[2] = 84;
		paletteChunk[3] = 69;
		ringBase = new byte[] { -1, 0, 0 };
		ringFade = new byte[] { 0, -1, 0 };
		plainRingBase = new byte[] { 64, 64, 64 };
		plainRingFade = new byte[] { -65, -65, -65 };
		byte[] extraBytes = {};
		byte[] moreBytes = {};
		defaultFlag = (byte) toFixed(12);
		scaleBase = (short) (100 * defaultFlag);
		screenW = (short) toFixed(122);
		screenH = (short) toFixed(114);
		mainAreaWidth = (short) (screenW * 13 / 16);
		deltaDown = (short) (screenW - mainAreaWidth);
		deltaRight = (short) (screenW / 2);
		deltaLeft = (short) (screenW - deltaRight);
		spriteShotSpeed = (short) (screenH / 40);
		plainTiles = new byte[] { 94, 95, 96, 97, 98, 99 };
		plainTileColors = new int[] { 3368499, 6697779, 3355494, 6710835, 3368550, 2236962 };
		spriteTiles = new int[] { 196, 197, 198 };
		spriteTileColors = new int[] { 6710886, 7829367, 8947848 };
		gateTiles = new int[] { 68 };
		burnGlow = new byte[] { 17, 17, 17 };
		rowEntryOffset = (short) toFixed(105);
		MOVE_STEP_X = (short) (screenH / 20);
		MOVE_STEP_Y = (short) (screenH / 20);
		SHOT_SPEED = (short) (screenH / 10);
		byte[][] byteTable = {};
		START_Y = (short) (screenW / 5);
		DRIFT_RANGE = (short) (screenH * 3 / 8);
		MAX_SPEED = (short) (mainAreaWidth * 8 / 16);
		LOW_SPEED = (short) (mainAreaWidth * 6 / 16);
		SETTLE_SPEED = (short) (mainAreaWidth * 4 / 16);
		ENEMY_SPEED = (short) (screenW / 40);
		BONUS_SPEED = (short) (screenH / 30);
		maxDistance = (short) (screenW * 1 / 1);
		highScores = new int[] {};
		highScoreTexts = new String[] { "", "", "", "", "", "", "", "" };
		levelNames = new String[] { "", "", "", "", "", "", "", "" };
		String[] digits = { "0", "1", "", "", "", "", "", "", "", "" };
		PALETTE_RAMP = new int[] { 30583, 43690, 65535 };
	}

	public Main()
	{
		instance = this;
		initResources();
		startTimer();
		loadData();
		initSplash();
	}

	public final void exitApp()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	public final void initResources()
	{
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
	}

	public final void attachGraphics(Graphics graphics)
	{
		this.graphics = graphics;
		resetClipStack();
	}

	public final void detachGraphics()
	{
		graphics = null;
	}

	// Current clip region as a packed rectangle.
	public final long currentClip()
	{
		int i;
		if ((i = clipTop) < 6)
			return packRect(0, 0, 128, 128);
		return packRect(clipStack[i - 6], clipStack[i - 5], clipStack[i - 2], clipStack[i - 1]);
	}

	// Push a clip region given as a packed rectangle.
	public final void pushClip(long l)
	{
		pushClipAt(l, 0, 0);
	}

	public final void pushClipAt(long rect, int dx, int dy)
	{
		int h = (int) rect & 0xffff;
		int w = (int) (rect >> 16) & 0xffff;
		int y = ((int) (rect >> 32) & 0xffff) - originY;
		int x = ((int) (rect >> 48) & 0xffff) - originX;
		pushFrame(x + dx, y + dy, w, h, x, y);
	}

	public final void restoreClip()
	{
		clipTop -= 2;
		int dy = clipStack[--clipTop];
		int dx = clipStack[--clipTop];
		int y = clipStack[--clipTop];
		int x = clipStack[--clipTop];
		int h = height = clipStack[clipTop - 1];
		int w = width = clipStack[clipTop - 2];
		graphics.translate(-x, -y);
		graphics.setClip(0, 0, w, h);
		originX -= dx;
		originY -= dy;
	}

	// Pop the frame pushed above the root, if there is one.
	public final void resetClip()
	{
		if (clipTop > 2)
			restoreClip();
	}

	public final void fillBackground(int color)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
	}

	// Draw text aligned inside the current clip according to the flags.
	public final int drawText(int font, String text, int flags)
	{
		if (text == null)
			return 0;
		int x = 0;
		int y = 0;
		if ((flags & Graphics.RIGHT) != 0)
			x += width;
		else if ((flags & Graphics.HCENTER) != 0)
			x += width / 2;
		if ((flags & Graphics.BOTTOM) != 0)
			y += height;
		else if ((flags & Graphics.VCENTER) != 0)
			y += height / 2;
		else if ((flags & Graphics.BASELINE) != 0)
			y += fontAscent(font);
		return drawTextAt(font, text, x, y, flags);
	}

	// Push a translated clip frame onto the stack.
	private final void pushFrame(int x, int y, int w, int ht, int dx, int dy)
	{
		clipStack[clipTop++] = x;
		clipStack[clipTop++] = y;
		clipStack[clipTop++] = dx;
		clipStack[clipTop++] = dy;
		clipStack[clipTop++] = w;
		this.width = w;
		clipStack[clipTop++] = ht;
		this.height = ht;
		graphics.translate(x, y);
		graphics.setClip(0, 0, w, ht);
		originX += dx;
		originY += dy;
	}

	public static final long packRect(int x, int y, int w, int h)
	{
		return (long) x << 48 | (long) y << 32 | w << 16 | h;
	}

	public static final int rectX(long l)
	{
		return (int) (l >> 48) & 0xffff;
	}

	public static final int rectY(long l)
	{
		return (int) (l >> 32) & 0xffff;
	}

	public static final int rectWidth(long l)
	{
		return (int) (l >> 16) & 0xffff;
	}

	public static final int rectHeight(long l)
	{
		return (int) l & 0xffff;
	}

	private final void resetClipStack()
	{
		clipTop = 0;
		originX = 0;
		originY = 0;
		clipStack[clipTop++] = 128;
		width = 128;
		clipStack[clipTop++] = 128;
		height = 128;
	}

	private final Object[] slotObjects = new Object[18];

	private final byte[] soundFlags = new byte[18];

	private int currentSound = -1; // slot being played

	private int deferredSound = -1; // deferred play

	private Object playingSound;

	private boolean sfxEnabled = true; // SFX flag

	private boolean musicEnabled = true; // Music flag

	private boolean soundsLoaded; // set once sounds are loaded

	private boolean audioPaused; // deferred pause

	public int counter = 1;

	private final String[] labels = new String[69];

	private final int[] stringOffsets = new int[69];

	private String langPath;

	public final void loadSounds()
	{
		try
		{
			Class cls = getClass();
			InputStream is;
			if ((is = cls.getResourceAsStream("/audio")) == null)
				return;
			DataInputStream dis;
			dis = new DataInputStream(is);
			dis.skipBytes(3); // header
			int slotCount = dis.readUnsignedByte(); // slot count
			for (int i = 0; i < slotCount; i++)
			{
				if (!dis.readBoolean())
					continue;
				boolean repeating = dis.readBoolean();
				int priority = dis.readUnsignedByte();
				soundFlags[i] = (byte) (priority | (repeating ? 2 : 0));
				byte sharedIdx;
				if ((sharedIdx = dis.readByte()) == -1)
				{
					// create new sound
					int size = dis.readUnsignedShort();
					if (slotObjects[i] == null)
						slotObjects[i] = readSound(i, dis, size);
					else
						dis.skipBytes(size);
				}
				else
					// point to existing sound
					slotObjects[i] = slotObjects[sharedIdx];
			}
			dis.close();
		}
		catch (Throwable e1)
		{
		}
		soundsLoaded = true;
	}

	public final void pauseAudio()
	{
		if (soundsLoaded || currentSound != -1)
		{
			int i = currentSound;
			stopAll();
			if (i != -1 && isRepeating(i))
				deferredSound = i;
			audioPaused = true;
		}
		else
			audioPaused = true;
	}

	public final void resumeAudio() // resume audio
	{
		if (!soundsLoaded)
		{
			audioPaused = false;
			return;
		}
		if (!audioPaused)
		{
			pauseAudio();
		}
		audioPaused = false;
		if (deferredSound != -1)
		{
			playSound(deferredSound);
		}
		deferredSound = -1;
	}

	public final void refreshSound()
	{
		if (currentSound == -1)
			return;
		if (!canPlay(currentSound))
		{
			if (playingSound != null)
			{
				stopSound(playingSound);
				playingSound = null;
			}
		}
		else if (isRepeating(currentSound))
		{
			int i = currentSound;
			stopAll();
			playSound(i);
		}
	}

	public final void stopAll()
	{
		if (playingSound != null)
		{
			stopSound(playingSound);
			playingSound = null;
		}
		deferredSound = -1;
		currentSound = -1;
	}

	public final void playSound(int i)
	{
		if (soundAt(i) == null)
			return;
		if (isLooping(i))
		{
			if (isSoundActive(i))
				return; // already playing
			if (currentSound != -1 && slotObjects[i] == slotObjects[currentSound] && isSoundActive(currentSound)
					&& isLooping(currentSound))
			{
				currentSound = i;
				return;
			}
		}
		stopAll();
		if (audioPaused) // audio paused
		{
			// remember repeating sounds for later
			if (isRepeating(i))
				deferredSound = i;
			return;
		}
		currentSound = i;
		if (!canPlay(i))
			return;
		playingSound = startSound(i);
	}

	private final boolean isSoundActive(int i)
	{
		if (currentSound == i && playingSound != null)
		{
			if (isRepeating(i))
				return true;
			if (isStopped(playingSound))
				return true;
		}
		return false;
	}

	public final Object soundAt(int i)
	{
		return slotObjects[i];
	}

	public final boolean isLooping(int i)
	{
		return (soundFlags[i] & 1) == 1;
	}

	public final boolean isRepeating(int i)
	{
		return (soundFlags[i] & 2) != 0;
	}

	public final boolean canPlay(int i)
	{
		if (!hasSound())
			return false;
		return isLooping(i) ? sfxEnabled : musicEnabled;
	}

	public final void setSfxEnabled(boolean sfx)
	{
		if (sfx != sfxEnabled)
		{
			sfxEnabled = sfx;
			refreshSound();
		}
	}

	public final void setMusicEnabled(boolean music)
	{
		if (music != musicEnabled)
		{
			musicEnabled = music;
			refreshSound();
		}
	}

	public final boolean hasSound()
	{
		if (counter > 0)
			return true;
		return false;
	}

	public final void initSounds()
	{
		loadSounds();
	}

	public final Object readSound(int index, DataInputStream dis, int size)
	{
		Object result = null;
		try
		{
			byte[] data = new byte[size]; // sound size
			readBytes(dis, data, 0, size);
			result = new Sound(data, 1);
		}
		catch (Throwable e1)
		{
		} // error
		return result;
	}

	public final Object startSound(int i)
	{
		Sound sound;
		if ((sound = (Sound) soundAt(i)) != null)
		{
			sound.play(isRepeating(i) ? 0 : 1);
		}
		return sound;
	}

	public final void stopSound(Object o)
	{
		((Sound) o).stop();
	}

	public final boolean isStopped(Object o)
	{
		if (((Sound) o).getState() == 0)
		{
			return true;
		}
		return false;
	}

	public final String getString(int i)
	{
		String s;
		if ((s = labels[i]) == null && stringOffsets[i] != 0)
			s = readStringAt(i); // read from file
		return s;
	}

	public final String getHelpLine(int i)
	{
		return getString(17 + i);
	}

	public final void loadStrings(int[] ints)
	{
		langPath = new StringBuffer().append('/').append(getLanguage()).toString(); // lang code
		readStrings(ints);
	}

	private final void readStrings(int[] ints) // init strings from lang file
	{
		try
		{
			Class cls = getClass();
			int offset = 0;
			DataInputStream dis;
			dis = new DataInputStream(cls.getResourceAsStream(langPath)); // lang file
			dis.readUnsignedByte();
			dis.readUnsignedByte();
			dis.readUnsignedByte();
			offset += 3;
			int count = dis.readUnsignedShort();
			offset += 2;
			for (int index = 0; index < count; index++)
			{
				int id = dis.readUnsignedShort();
				offset += 2;
				int length = dis.readUnsignedShort(); // payload length
				offset += 2;
				if (length <= 32)
					labels[id] = dis.readUTF(); // read inline
				else
				{
					// defer read (large string)
					stringOffsets[id] = offset;
					dis.skipBytes(length); // skip payload
				}
				offset += length;
			}
			dis.close();
		}
		catch (IOException e1)
		{
		}
	}

	private final String readStringAt(int i)
	{
		String s = null;
		try
		{
			Class cls = getClass();
			DataInputStream dis;
			dis = new DataInputStream(cls.getResourceAsStream(langPath)); // lang file
			dis.skipBytes(stringOffsets[i]);
			s = dis.readUTF(); // read UTF string
			dis.close();
		}
		catch (IOException e1)
		{
		}
		return s;
	}

	// Split text into line start offsets. Returns the line count.
	public final int wrapLines(char[] cs, int len, int maxWidth, short[] out, int font, int lineLimit, boolean wrap)
	{
		int count = 0;
		int next;
		for (int start = 0; start < len; start = next + 1)
		{
			out[count++] = (short) start;
			next = measureLine(cs, len, start, maxWidth, font);
			if (wrap && count % lineLimit == 1) // wrap mode
			{
				for (; next == start && cs[start] == '|'; start++, next = measureLine(cs, len, start, maxWidth, font))
				{
				}
			}
		}
		return count;
	}

	// Measure one fitted line. Returns end position.
	public final int measureLine(char[] cs, int end, int from, int maxWidth, int font)
	{
		int breakAt = -1;
		int lineWidth = 0;
		int dashWidth = charWidthOf(font, '-'); // hyphen
		for (int pos = from; pos < end; pos++)
		{
			char ch = cs[pos];
			if (pos > from || ch != '\u00a7')
			{
				if (ch == '|')
					return pos;
				char nextCh;
				if (ch == '_')
				{
					if (lineWidth + dashWidth <= maxWidth)
						breakAt = pos;
				}
				else
				{
					if (ch == ' ' || ch == '-')
					{
						// break after space (non-punctuation)
						if (pos < end - 1)
						{
							if ((nextCh = cs[pos + 1]) != ':' && nextCh != '?' && nextCh != '!')
								breakAt = pos;
						}
						else
							breakAt = pos;
					}
					lineWidth += charWidthOf(font, ch); // glyph width
				}
				if (lineWidth >= maxWidth)
					if (breakAt < from)
						return maxOf(pos - 1, from);
					else
						return breakAt;
			}
		}
		return end;
	}

	// =================================================================
	// math helpers
	// =================================================================
	public static final int absValue(int i)
	{
		if (i < 0)
			return -i;
		else
			return i;
	}

	public static final int maxOf(int a, int b)
	{
		if (a > b)
			return a;
		else
			return b;
	}

	public static final int minOf(int a, int b)
	{
		if (a < b)
			return a;
		else
			return b;
	}

	public static final int clampInt(int v, int lo, int hi)
	{
		if (v < lo)
			return lo;
		if (v > hi)
			return hi;
		return v;
	}

	// Integer square root, computed bit by bit.
	public static final int isqrt(int v)
	{
		int rem = 0;
		int root = 0;
		int spare = 0;
		for (int k = 0; k < 16; k++)
		{
			root <<= 1;
			rem = (rem << 2) + (v >>> 30);
			v <<= 2;
			if ((spare = (root << 1) + 1) <= rem)
			{
				rem -= spare;
				root++;
			}
		}
		return root;
	}

	// Cosine via sine table with 90-degree offset
	public static final int cosScaled(int angle, int scale)
	{
		return sinScaled(angle + 90, scale);
	}

	// Table-driven sine approximation with quadrant symmetry
	public static final int sinScaled(int degrees, int scale)
	{
		int norm = degrees % 360;
		long value = 0;
		if (norm < 0)
			norm = 360 + norm;
		switch (norm / 90)
		{
		default:
			break;
		case 0: // Q1: +sin(x)
			value = sinTable[norm];
			break;
		case 1: // Q2: +sin(180-x)
			value = sinTable[180 - norm];
			break;
		case 2: // Q3: -sin(x-180)
			value = -1 * sinTable[norm - 180];
			break;
		case 3: // Q4: -sin(360-x)
			value = -1 * sinTable[360 - norm];
			break;
		}
		return (int) (value * scale >> 16);
	}

	public static final int[] sinTable = { 0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 65536 };

 private static final String DATA_RECORD = "gamedata";

 public static final int randomBelow(int n) {
  // n must be positive; 0 throws ArithmeticException.
  return absValue(StopWatch.random()) % n;
 }

 /**
  * Fills chars right to left, zero-padded. digits counts only significant digits, so a width-4
  * array with 42 becomes "0042" with digits 2, and 0 gives digits 0.
  */
 public static final int writeDecimal(char[] chars, int value) {
  int digits = 0;
  for (int i = chars.length - 1; i >= 0; i--) {
   if (value > 0) {
    digits++;
   }
   chars[i] = (char) ('0' + value % 10);
   value /= 10;
  }
  return maxOf(1, digits);
 }

 public static final byte[] toBytes(String s) {
  byte[] bytes = new byte[s.length()];
  for (int i = 0; i < s.length(); i++) {
   // Only the low 8 bits of each char are kept.
   bytes[i] = (byte) (s.charAt(i) & 0xFF);
  }
  return bytes;
 }

 /**
  * Replaces "$d" tokens, where d is 0 to 9, or A to F for digits 10 to 15; digit 11 matches "$B".
  * The index then jumps past the inserted text, so a '$' inside the replacement is not expanded
  * again.
  */
 public static final void replaceTokens(StringBuffer buffer, int digit, String replacement) {
  for (int i = 0; i < buffer.length() - 1; i++) {
   char ch;
   char next;
   if ((ch = buffer.charAt(i)) == '$'
     && (((next = buffer.charAt(i + 1)) >= '0' && next <= '9' && next == '0' + digit)
       || (next >= 'A' && next <= 'F' && next == 'A' + digit - 10))) {
    buffer.delete(i, i + 2);
    buffer.insert(i, replacement);
    i += replacement.length() - 1;
   }
  }
 }

 /**
  * Returns the field-th piece split on sep, or null when there are fewer pieces or the string is
  * empty.
  */
 public static final String splitField(String s, int field, char sep) {
  int length = s.length();
  for (int start = 0; start < length; ) {
   int end;
   if ((end = s.indexOf(sep, start)) == -1) {
    end = length;
   }
   if (field == 0) {
    return s.substring(start, end);
   }
   field--;
   start = end + 1;
  }
  return null;
 }

 public static final int rotatedOffset(int value, int period, int radius) {
  int angle;
  // angle is 0 to 179 over one period; with period 100 and value 25 it is 45. The second half
  // mirrors the first against radius.
  if ((angle = 180 * (value % period) / period) < 90) {
   return sinScaled(angle, radius / 2);
  }
  return radius - sinScaled(angle, radius / 2);
 }

 public static final int dirDx(int dir) {
  // Direction bits: 1 up, 2 right, 4 down, 8 left. Opposite bits cancel to 0.
  return ((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1);
 }

 public static final int dirDy(int dir) {
  return ((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1);
 }

 // x in the high 32 bits, y in the low 32 bits
 public static final long packPoint(int x, int y) {
  // y is masked to 32 bits so a negative y does not sign-extend over x; packPoint(1, -1) is
  // 0x00000001FFFFFFFF.
  return (long) x << 32 | (long) y & 4294967295L;
 }

 public static final int unpackX(long p) {
  // The arithmetic shift keeps a negative x negative.
  return (int) (p >> 32);
 }

 public static final int unpackY(long p) {
  return (int) (p & 4294967295L);
 }

 public static final long addPoints(long a, long b) {
  // Each component is added on its own, so overflow in y never carries into x.
  return packPoint(unpackX(a) + unpackX(b), unpackY(a) + unpackY(b));
 }

 public static final long subPoints(long a, long b) {
  return packPoint(unpackX(a) - unpackX(b), unpackY(a) - unpackY(b));
 }

 public static final boolean withinRange(long p, long q, int range) {
  return isInCircle(unpackX(p), unpackY(p), unpackX(q), unpackY(q), range);
 }

 public static final int angleOf(long p) {
  int x = unpackX(p);
  int y = unpackY(p);
  if (x == 0) {
   if (y > 0) {
    return 90;
   }
   return 270;
  }
  if (y == 0) {
   if (x > 0) {
    return 0;
   }
   return 180;
  }
  int ax = absValue(x);
  // Each branch divides the smaller magnitude by the larger, so findSortedIndex only covers one
  // octant; the result is then mirrored into place. Angles run 0 to 359 with positive y at 90, and
  // (0, 0) gives 270.
  int ay = absValue(y);
  if (x > 0) {
   if (y > 0) {
    if (ax > ay) {
     return findSortedIndex(divideFixed(ay, ax));
    }
    return 90 - findSortedIndex(divideFixed(ax, ay));
   }
   if (ax > ay) {
    return 360 - findSortedIndex(divideFixed(ay, ax));
   }
   return 270 + findSortedIndex(divideFixed(ax, ay));
  }
  if (y > 0) {
   if (ax > ay) {
    return 180 - findSortedIndex(divideFixed(ay, ax));
   }
   return 90 + findSortedIndex(divideFixed(ax, ay));
  }
  if (ax > ay) {
   return 180 + findSortedIndex(divideFixed(ay, ax));
  }
  return 270 - findSortedIndex(divideFixed(ax, ay));
 }

 public final Image readImage(DataInputStream stream) throws IOException {
  // The image bytes go through the shared buffer, so they must fit in its 3400 bytes.
  int length = stream.readUnsignedShort();
  readBytes(stream, buffer, 0, length);
  return loadImageBytes(buffer, length);
 }

 private static final int hashName(String s) {
  int hash = 0;
  for (int i = 0; i < s.length(); i++) {
   // Each char shifts the hash 8 bits, so for chars below 256 only the last four chars affect the
   // result.
   hash = hash << 8 | s.charAt(i);
  }
  return hash;
 }

 public final int readBytes(DataInputStream stream, byte[] bytes, int offset, int length) throws IOException {
  stream.readFully(bytes, offset, length);
  return length;
 }

 public final int loadResource(String path) {
  DataInputStream stream = null;
  int length = 0;
  try {
   stream = new DataInputStream(this.getClass().getResourceAsStream(path));
   length = stream.read(buffer);
   stream.close();
  } catch (IOException e) {
  } catch (Throwable e) {
   // Any failure other than IOException, such as a missing resource, is rethrown with the path
   // prefixed. An IOException returns the length read so far.
   throw new RuntimeException(new StringBuffer().append(path).append(":").append(e.getMessage()).toString());
  }
  return length;
 }

 public final int loadChunk(String path, int index) {
  return loadChunkAt(path, index, false);
 }

 /**
  * The file is a list of chunks, each an unsigned 16-bit length followed by that many bytes, ended
  * by a zero length. The result is the length of chunk index, read into buffer, or 0 if the list
  * ends first.
  */
 public final int loadChunkAt(String path, int index, boolean skipHeader) {
  int result = 0;
  DataInputStream stream = null;
  try {
   stream = new DataInputStream(this.getClass().getResourceAsStream(path));
   if (skipHeader) {
    stream.skipBytes(3);
   }
   int length;
   result = length = stream.readUnsignedShort();
   for (int i = 0; length > 0; i++) {
    if (i == index) {
     stream.readFully(buffer, 0, length);
     break;
    }
    stream.skipBytes(length);
    result = length = stream.readUnsignedShort();
   }
   stream.close();
  } catch (IOException e) {
  }
  return result;
 }

 public final void loadTable(String path, int[] table) {
  DataInputStream stream = null;
  try {
   stream = new DataInputStream(this.getClass().getResourceAsStream(path));
   readTable(stream, table);
   stream.close();
  } catch (IOException e) {
  }
 }

 private final void readTable(DataInputStream stream, int[] table) throws IOException {
  // three header bytes are skipped
  stream.readUnsignedByte();
  stream.readUnsignedByte();
  stream.readUnsignedByte();
  byte[][] bytes = readByteBlocks(stream);
  Object[] objects = readObjects(stream, bytes, table);
  int count = stream.readUnsignedShort();
  for (int i = 0; i < count; i++) {
   readEntry(stream, objects);
  }
 }

 private final void readEntry(DataInputStream stream, Object[] objects) throws IOException {
  int id = stream.readUnsignedShort();
  int length;
  byte[] bytes = new byte[length = stream.readUnsignedShort()];
  readBytes(stream, bytes, 0, length);
  stream.readUnsignedByte();
  int index = stream.readUnsignedShort();
  Object target = objects[index];
  setFrame(id, target, bytes);
 }

 private byte[][] readByteBlocks(DataInputStream stream) throws IOException {
  int count;
  byte[][] blocks = new byte[count = stream.readUnsignedShort()][];
  for (int i = 0; i < count; i++) {
   int n;
   byte[] block = new byte[(n = stream.readUnsignedShort()) * 3];
   readBytes(stream, block, 0, n * 3);
   blocks[i] = block;
  }
  return blocks;
 }

 private Object[] readObjects(DataInputStream stream, byte[][] blocks, int[] table) throws IOException {
  int count;
  Object[] objects = new Object[count = stream.readUnsignedShort()];
  if (table != null) {
   // table[0] gets the total object count and table[1] counts those read so far, so the pair can
   // serve as load progress.
   table[0] = count;
   table[1] = 0;
  }
  for (int i = 0; i < objects.length; i++) {
   Object o = null;
   int type;
   // Type 1 is a short grid. Any other type has one extra byte and then an image.
   if ((type = stream.readUnsignedByte()) == 1) {
    o = readShortGrid(stream);
   }
   if (o == null) {
    stream.readUnsignedByte();
    o = readImage(stream);
   }
   objects[i] = o;
   if (table != null) {
    table[1]++;
   }
  }
  return objects;
 }

 private final short[] readShortGrid(DataInputStream stream) throws IOException {
  short width = (short) stream.readUnsignedShort();
  short height = (short) stream.readUnsignedShort();
  short[] grid = new short[width * height + 2];
  int index;
  for (index = 0; index < width * height; index++) {
   grid[index] = stream.readShort();
  }
  // Width and height go after the cells so widthOf and heightOf can find them. A 3 by 2 grid makes
  // 8 shorts, with [6] = 3 and [7] = 2.
  grid[index++] = width;
  grid[index] = height;
  return grid;
 }

 public static final int widthOf(Object o) {
  if (o instanceof short[]) {
   short[] grid;
   return (grid = (short[]) o)[grid.length - 2];
  }
  return ((Image) o).getWidth();
 }

 public static final int heightOf(Object o) {
  if (o instanceof short[]) {
   short[] grid;
   return (grid = (short[]) o)[grid.length - 1];
  }
  return ((Image) o).getHeight();
 }

 public final void loadOutfits(int[] table) {
  loadTable("outfits", table);
 }

 public final void setFrame(int id, Object frame, byte[] bytes) {
  // Byte 6 of the record is overwritten with the frame count, so every frame record needs at least
  // 7 bytes. Bytes 0 to 5 hold flags, rate, signed x and y offsets, and unsigned width and height.
  // Any further bytes are 4-byte steps of index, extra, dx and dy.
  bytes[6] = (byte) computeFrames(bytes, frame);
  frameData[id] = bytes;
  frameSources[id] = frame;
 }

 public final void drawFrame(Graphics graphics, int id, int x, int y, int tick) {
  paintFrame(graphics, id, frameData[id], frameSources[id], x, y, tick);
 }

 private final void paintFrame(Graphics graphics, int id, byte[] bytes, Object frame, int x, int y, int tick) {
  int left = x + bytes[2];
  int top = y + bytes[3];
  int w = bytes[4] & 255;
  int h = bytes[5] & 255;
  byte flags = bytes[0];
  int count = bytes[6] & 255;
  byte mode;
  int rate;
  // With the high bit set the rate is in tens of ticks: 0x83 means 30 ticks per frame, and 0x05
  // means 5.
  if (((mode = bytes[1]) & 128) != 0) {
   rate = (mode & 127) * 10;
  }
  else {
   rate = mode & 127;
  }
  int index = rate > 0 ? tick / rate % count : 0;
  byte extra = 0;
  if (bytes.length != 7) {
   int base = 7 + index * 4;
   extra = bytes[1 + base];
   left += bytes[2 + base];
   top += bytes[3 + base];
   index = bytes[0 + base];
  }
  if (w == 0) {
   drawRotated(graphics, frameSource(frame, index), left, top, flags, extra);
   return;
  }
  // The anchor bits match the Graphics constants RIGHT 8, HCENTER 1, BOTTOM 32 and VCENTER 2. They
  // use the unswapped size.
  if ((flags & Graphics.RIGHT) > 0) {
   left -= w;
  }
  else if ((flags & Graphics.HCENTER) > 0) {
   left -= w / 2;
  }
  if ((flags & Graphics.BOTTOM) > 0) {
   top -= h;
  }
  else if ((flags & Graphics.VCENTER) > 0) {
   top -= h / 2;
  }
  // An odd extra is a quarter turn, so width and height swap.
  if (extra % 2 == 1) {
   int temp = w;
   w = h;
   h = temp;
  }
  Object image;
  if ((image = frameSource(frame, 0)) == null) {
   return;
  }
  drawTiled(graphics, left, top, w, h, image, index, extra);
 }

 public final int frameCount(int id) {
  return frameData[id][6] & 255;
 }

 public final int frameWidth(int id) {
  int w;
  if ((w = frameData[id][4] & 255) == 0) {
   return widthOf(frameImage(id, 0));
  }
  return w;
 }

 public final int frameHeight(int id) {
  int h;
  if ((h = frameData[id][5] & 255) == 0) {
   return heightOf(frameImage(id, 0));
  }
  return h;
 }

 public final Object frameImage(int id, int index) {
  return frameSource(frameSources[id], index);
 }

 private final Object frameSource(Object frame, int index) {
  return frame;
 }

 private final int computeFrames(byte[] bytes, Object frame) {
  int length;
  if ((length = bytes.length) != 7) {
   // A 15-byte record holds 2 steps.
   return (length - 7) / 4;
  }
  if (frame == null) {
   return 1;
  }
  int w = bytes[4] & 255;
  int h = bytes[5] & 255;
  if (w == 0) {
   return 1;
  }
  Object image;
  // Tiles in a grid; a 64 by 32 image with 16 by 16 tiles gives 4 * 2 = 8 frames.
  return widthOf(image = frameSource(frame, 0)) / w * (heightOf(image) / h);
 }

 public final void initFonts() {
  loadFontData();
  createFonts();
 }

 public final Font defaultFont() {
  return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
 }

 public final int drawTextAt(int font, String text, int x, int y, int flags) {
  return drawString(font, graphics, text, x, y, flags);
 }

 public final int drawGlyphs(int font, Graphics graphics, Object text, int start, int length, int x, int y, int flags) {
  if (fontFlag(font) == 0) {
   return renderText(font, graphics, text, start, length, x, y, flags);
  }
  return 0;
 }

 public final int drawString(int font, Graphics graphics, String text, int x, int y, int flags) {
  return drawGlyphs(font, graphics, text, 0, text.length(), x, y, flags);
 }

 public final int charAdvance(int font, char ch) {
  if (fontFlag(font) == 0) {
   return charWidthOf(font, ch);
  }
  return 0;
 }

 public final int textWidth(int font, Object text) {
  if (text instanceof String) {
   return measureText(font, text, 0, ((String) text).length());
  }
  return measureText(font, text, 0, ((char[]) text).length);
 }

 public final int measureText(int font, Object text, int start, int length) {
  if (fontFlag(font) == 0) {
   if (length == 0) {
    return 0;
   }
   byte spacing = fontData[font][5];
   int width;
   if (text instanceof String) {
    width = fonts[font].substringWidth((String) text, start, length) + length * fontData[font][5];
   }
   else {
    width = fonts[font].charsWidth((char[]) text, start, length) + length * fontData[font][5];
   }
   // The last character's spacing is not counted, as in renderText.
   return width - spacing;
  }
  return 0;
 }

 public final int fontAscent(int font) {
  if (fontFlag(font) == 0) {
   return fonts[font].getBaselinePosition() + fontData[font][6];
  }
  return 0;
 }

 public final int fontHeight(int font) {
  if (fontFlag(font) == 0) {
   return fonts[font].getHeight();
  }
  return 0;
 }

 private final int renderText(int font, Graphics graphics, Object text, int start, int length, int x, int y, int flags) {
  if (length == 0) {
   return 0;
  }
  byte[] info = fontData[font];
  graphics.setColor((info[2] & 255) << 16 | (info[3] & 255) << 8 | info[4] & 255);
  Font f = fonts[font];
  graphics.setFont(f);
  // vertical centering: draw from the top, shifted up by half the font height
  if ((flags & Graphics.VCENTER) != 0) {
   // Text drawing does not accept VCENTER, so it is replaced by TOP after shifting y up by half
   // the font height.
   flags = (flags ^ 2) | 16;
   y -= fontHeight(font) / 2;
  }
  int baseline = y + info[6];
  boolean isString = text instanceof String;
  byte spacing;
  if ((spacing = info[5]) != 0) {
   int startX = x;
   for (; length > 0; length--) {
    char ch = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
    graphics.drawChar(ch, x, baseline, flags);
    x += f.charWidth(ch) + spacing;
    start++;
   }
   // The last character's spacing is not counted: three 5-pixel chars with spacing 1 give 17.
   return x - startX - spacing;
  }
  if (isString) {
   String s = (String) text;
   graphics.drawSubstring(s, start, length, x, baseline, flags);
   return f.substringWidth(s, start, length);
  }
  char[] chars = (char[]) text;
  graphics.drawChars(chars, start, length, x, baseline, flags);
  return f.charsWidth(chars, start, length);
 }

 private final int charWidthOf(int font, char ch) {
  return fonts[font].charWidth(ch);
 }

 public final int fontFlag(int font) {
  return fontData[font][0];
 }

 private final Font makeFont(int style) {
  // The style byte packs the face (bits 32 and 64), the style (bits 1, 2 and 4) and the size (bits
  // 8 and 16), as defined by Font.
  return Font.getFont(style & 96, style & 7, style & 24);
 }

 private final void loadFontData() {
  loadResource("/fnt");
  int index = 3;
  // Byte 3 holds the font count. Each font is a big-endian 16-bit size followed by its bytes.
  byte count = this.buffer[index++];
  for (int i = 0; i < count; i++) {
   int size =
     (this.buffer[index++] & 255) << 8
    | (this.buffer[index++] & 255) << 0;
   fontData[i] = new byte[size];
   System.arraycopy(this.buffer, index, fontData[i], 0, size);
   index += size;
  }
 }

 private final void createFonts() {
  // Only the first four fonts get a system Font, and only those whose flag byte is 0. The other
  // fonts measure and draw as 0.
  for (int i = 0; i < 4; i++) {
   if (fontFlag(i) == 0) {
    fonts[i] = makeFont(fontData[i][1]);
   }
  }
 }

 public final int dpadDirection() {
  // Maps the Canvas game actions UP, DOWN, LEFT and RIGHT to the direction bits used by dirDx and
  // dirDy. Up wins when several are pressed.
  if (isPressed(Canvas.UP)) {
   return 1;
  }
  if (isPressed(Canvas.DOWN)) {
   return 4;
  }
  if (isPressed(Canvas.LEFT)) {
   return 8;
  }
  if (isPressed(Canvas.RIGHT)) {
   return 2;
  }
  return 0;
 }

 // key codes >= 0 live in heldKeys, negative ones in heldNegKeys
 public final boolean isKeyDown(int key) {
  if (key >= 0) {
   if ((heldKeys & 1L << key) > 0L) return true;
   return false;
  }
  if ((heldNegKeys & 1L << -key) > 0L) return true;
  return false;
 }

 public final boolean isPressed(int action) {
  if ((pressedActions & 1L << action) > 0L) return true;
  return false;
 }

 public final void clearPressed() {
  pressedActions = 0L;
 }

 public final void clearHeld() {
  heldKeys = 0L;
  heldNegKeys = 0L;
 }

 public final void releaseKeys() {
  // Releases recorded by releaseKey are applied here, so a key pressed and released between two
  // calls is still seen as pressed until now.
  pressedActions &= ~releasedActions;
  releasedActions = 0L;
  heldKeys &= ~releasedKeys;
  releasedKeys = 0L;
  heldNegKeys &= ~releasedNegKeys;
  releasedNegKeys = 0L;
 }

 public final int navigate(int cursor, int count, boolean wrap) {
  switch (dpadDirection()) {
   case 1:
    if (--cursor < 0) {
     cursor = wrap ? count - 1 : 0;
    }
    // All pressed actions are cleared, so one press moves the cursor one step. Going up from 0
    // with wrap and count 5 gives 4.
    clearPressed();
    break;
   case 4:
    if ((cursor += 1) > count - 1) {
     cursor = wrap ? 0 : count - 1;
    }
    clearPressed();
    break;
  }
  return cursor;
 }

 public final synchronized void pressKey(int key) {
  if (key == 0) {
   return;
  }
  // Held bits are recorded only while canContinue holds, and only for key codes -63 to 63.
  if (canContinue()) {
   lastPressTime = GameFlow.getTime();
   if (key >= 0 && key <= 63) {
    heldKeys |= 1L << key;
   }
   else if (key < 0 && key >= -63) {
    heldNegKeys |= 1L << -key;
   }
  }
  if (handleKeyEvent(key)) {
   return;
  }
  if (!busy && isKeyLocked(key)) {
   return;
  }
  if (!canContinue()) {
   return;
  }
  int action;
  if ((action = keyToAction(key)) != 0) {
   pressedActions |= 1 << action;
  }
  handleDigit(key);
  if (consumeAction(key)) {
   return;
  }
  if (action != 0 && GameFlow.handleKey(action)) {
   return;
  }
  GameFlow.selectOption(27);
 }

 public final synchronized void releaseKey(int key) {
  if (key == 0) {
   return;
  }
  if (key >= 0 && key <= 63) {
   releasedKeys |= 1L << key;
  }
  else if (key < 0 && key >= -63) {
   releasedNegKeys |= 1L << -key;
  }
  int action;
  if ((action = keyToAction(key)) != 0) {
   releasedActions |= 1L << action;
  }
 }

 private final boolean consumeAction(int key) {
  // While the queue has entries, up and down move its cursor with wrap, and FIRE (action 8)
  // activates the entry.
  if (GameFlow.getQueueSize() == 0) {
   return false;
  }
  int cursor = GameFlow.getCursor();
  int next;
  if ((next = navigate(GameFlow.getCursor(), GameFlow.getQueueSize(), true)) != cursor) {
   GameFlow.setCursor(next);
   return true;
  }
  if (isPressed(Canvas.FIRE)) {
   GameFlow.activateCursor();
   return true;
  }
  return false;
 }

 public final int keyToAction(int key) {
  if (key == 0) {
   // Key 0 maps to FIRE. The codes -6 and -7 map to no action.
   return Canvas.FIRE;
  }
  if (key == -6) {
   return 0;
  }
  if (key == -7) {
   return 0;
  }
  return canvas.getGameAction(key);
 }

 // '*' starts a code, digits are collected as hex nibbles, '#' submits it
 public final void handleDigit(int key) {
  if (key == Canvas.KEY_STAR) {
   cheatCode = 0;
   return;
  }
  if (key == '#') {
   handleCheat(cheatCode);
   cheatCode = -1;
   return;
  }
  if (key >= '0' && key <= '9') {
   // Each digit shifts in as a hex nibble, so "*12#" submits 0x12 = 18. More than eight digits
   // push the earliest ones out.
   cheatCode <<= 4;
   cheatCode |= key - '0';
  }
 }

 public final void loadSettings() {
  RecordStore store = null;
  try {
   // When the store does not exist, openRecordStore with false throws, and the counters are reset
   // in the catch block.
   if ((store = RecordStore.openRecordStore(DATA_RECORD, false)) == null) {
    reloadOptions();
    return;
   }
   if (store.getNumRecords() == 0) {
    reloadOptions();
    return;
   }
   // Only record 1 is read.
   store.getRecord(1, buffer, 0);
   readOptions(buffer, 0);
   store.closeRecordStore();
  } catch (Exception e) {
   reloadOptions();
  }
 }


   public final void saveSettings() {
      try {
         int n = this.writeOptions(this.buffer, 0);
         RecordStore store;
         // Record 1 holds the whole save. The first save adds it and later saves overwrite it. Any
         // failure is ignored, so the save is silently lost.
         if ((store = RecordStore.openRecordStore(DATA_RECORD, true)).getNumRecords() == 0) {
            store.addRecord(this.buffer, 0, n);
         } else {
            store.setRecord(1, this.buffer, 0, n);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public static final int tableRowCount(int tableIndex) {
      // The row count is the value count divided by the column count stored for that table.
      return dbTables[tableIndex].length / tableColumns[tableIndex];
   }

   /**
    * The second argument picks the row and the third the column. This
    * needs `loadData` to have run first.
    */
   public static final int tableValue(int tableIndex, int row, int col) {
      return dbTables[tableIndex][tableColumns[tableIndex] * row + col];
   }

   // Table layout: count at offset 3, then per table the column byte widths,
   // a 16-bit row count and big-endian values (first byte signed).
   public final void loadData() {
      this.loadResource("/db");
      int p = 3;
      byte tableCount = this.buffer[p++];
      dbTables = new int[tableCount][];
      tableColumns = new int[tableCount];

      for(int i = 0; i < tableCount; ++i) {
         int cols = this.buffer[p++];
         byte[] colWidths = new byte[cols];

         for(int k = 0; k < cols; ++k) {
            colWidths[k] = this.buffer[p++];
         }

         // The row count is unsigned big-endian, so bytes 0x01 0x2C give 300 rows.
         int rows = ((this.buffer[p++] & 255) << 8) + (this.buffer[p++] & 255);
         // Values are stored row by row, `cols` per row, which is why `tableValue` multiplies by the
         // column count.
         int[] data = new int[cols * rows];
         int ndata = 0;

         for(int j = 0; j < rows; ++j) {
            for(int k = 0; k < cols; ++k) {
               int val = 0;

               for(int m = 0; m < colWidths[k]; ++m) {
                  val <<= 8;
                  int raw;
                  // Only the first byte of a value keeps its sign and later bytes are masked to
                  // 0..255, so multi-byte values are signed big-endian. For example, width 2 with
                  // bytes 0xFF 0x10 gives -1, then -256 | 16 = -240.
                  val |= (raw = this.buffer[p++]) < 0 && m > 0 ? raw & 255 : raw;
               }

               data[ndata++] = val;
            }
         }

         dbTables[i] = data;
         tableColumns[i] = cols;
      }

   }

   public final void updateActors() {
      this.dirty = false;

      // Iteration stops as soon as `dirty` is set during an update, so a changed list is not
      // walked further.
      for(Actor actor = this.actorList; actor != null; actor = actor.nextActive()) {
         actor.update();
         if (this.dirty) {
            return;
         }
      }

   }

   public final void removeAllActors() {
      // Each `onRemoved()` takes the head out of the list, so this loop ends.
      while(this.actorList != null) {
         this.actorList.onRemoved();
      }

   }

   public final void addActor(Actor actor) {
      this.insertActor(actor, null, this.actorList);
      actor.activate();
   }

   public final void removeActor(Actor actor) {
      this.unlinkActor(actor);
      actor.deactivate();
   }

   public final void insertActor(Actor toAdd, Actor prev, Actor next) {
      int priority = toAdd.getPriority();

      // The list is kept in ascending priority with its head in `actorList`. Starting from the
      // head, a new actor goes ahead of existing ones with the same priority.
      for(; next != null && next.getPriority() < priority; next = next.nextActive()) {
         prev = next;
      }

      // This walks back when the starting point was already past the right place.
      for(; prev != null && prev.getPriority() > priority; prev = prev.prevActive()) {
         next = prev;
      }

      Actor.link(prev, toAdd);
      Actor.link(toAdd, next);
      if (prev == null) {
         this.actorList = toAdd;
      }

   }

   public final void unlinkActor(Actor actor) {
      // The head is moved on before relinking, so `actorList` never points at a removed actor.
      if (actor == this.actorList) {
         this.actorList = actor.nextActive();
      }

      Actor.link(actor.prevActive(), actor.nextActive());
   }

   public final int getClockTime() {
      return this.clock.getElapsed();
   }

   public static final int divideFixed(int a, int b) {
      // This is 12-bit fixed point, so a=1, b=2 gives 2048. The long keeps `a << 12` from
      // overflowing, and b == 0 throws ArithmeticException.
      return (int)(((long)a << 12) / (long)b);
   }

   // Binary search for the entry close to value << 4.
   public static final int findSortedIndex(int value) {
      int v = value << 4;
      int low = 0;
      int high = tanTable.length - 1;
      int mid = (0 + high) / 2;
      int key;

      // The search stops once `absValue` of the difference drops below 572 or the range
      // collapses. The returned index is the last probe, which need not be an exact match.
      // `tanTable` must not be empty.
      while(absValue((key = tanTable[mid]) - v) >= 572) {
         if (key > v) {
            high = mid - 1;
         } else {
            low = mid + 1;
         }

         mid = (low + high) / 2;
         if (low >= high) {
            break;
         }
      }

      return mid;
   }

   public static final boolean isInCircle(int x1, int y1, int x2, int y2, int r) {
      // Longs keep the squares from overflowing int. The edge counts as inside, so (3,4) from the
      // centre with r=5 is true.
      long dx = x1 - x2;
      long dy = y1 - y2;
      long r2 = r;
      return dx * dx + dy * dy <= r2 * r2;
   }

   public static final void drawRotated(Graphics gr, Object image, int x, int y, int anchor, int transform) {
      // Bits 0-1 give quarter turns, and bits 2 and 3 become the DirectGraphics horizontal (8192)
      // and vertical (16384) flip flags. For example, transform 5 gives 90 | 8192.
      int rotation = (transform & 3) * 90 | (transform & 12) << 11;
      if (image instanceof short[]) {
         // Raw pixel data carries its width and height in the last two entries.
         short[] img = (short[])image;
         short width = img[img.length - 2];
         short height = img[img.length - 1];
         // `drawPixels` takes no anchor, so right/centre and bottom/centre anchors are applied to
         // x and y by hand here.
         if (anchor != 0) {
            if ((anchor & 8) > 0) {
               x -= width;
            } else if ((anchor & 1) > 0) {
               x -= width / 2;
            }

            if ((anchor & 32) > 0) {
               y -= height;
            } else if ((anchor & 2) > 0) {
               y -= height / 2;
            }
         }

         DirectUtils.getDirectGraphics(gr).drawPixels(img, true, 0, width, x, y, width, height, rotation, 4444);
      } else {
         Image im = (Image)image;
         // A zero value here means no turn and no flip, so the plain MIDP call is enough.
         if (rotation == 0) {
            gr.drawImage(im, x, y, anchor);
         } else {
            DirectUtils.getDirectGraphics(gr).drawImage(im, x, y, anchor, rotation);
         }
      }

   }

   public final Image loadImage(String pathFile) {
      try {
         return Image.createImage(pathFile);
      } catch (IOException e) {
         return null;
      }
   }

   public static final Image loadImageBytes(byte[] buff, int length) {
      return Image.createImage(buff, 0, length);
   }

   // Draws one frame of a sprite sheet, clipped to the frame's cell.
   public static final void drawTiled(Graphics g, int x, int y, int width, int height, Object image, int frame, int transformation) {
      int clip_x = g.getClipX();
      int clip_y = g.getClipY();
      int clip_w = g.getClipWidth();
      int clip_h = g.getClipHeight();
      int img_w = widthOf(image);
      int img_h = heightOf(image);
      // Frames run left to right, then down. A 64-wide sheet of 16-wide frames has 4 per row, so
      // frame 5 starts at (16, height). The frame width must not exceed the sheet width, or this
      // divides by zero.
      int img_count_x = img_w / width;
      int img_dx = frame % img_count_x * width;
      int img_dy = frame / img_count_x * height;
      int clip_left = maxOf(x, clip_x);
      int clip_top = maxOf(y, clip_y);
      // The clip is the intersection of the old clip and the frame cell, so nothing outside the
      // cell shows. The old clip is put back at the end.
      g.setClip(clip_left, clip_top, minOf(x + width, clip_x + clip_w) - clip_left, minOf(y + height, clip_y + clip_h) - clip_top);
      boolean rotated = false;
      // The whole sheet is turned when drawn, so the frame's source offset is moved to where that
      // frame ends up after the turn or flip.
      switch(transformation & 3) {
      case 1: {
         int tmp = img_dy;
         img_dy = img_w - img_dx - width;
         img_dx = tmp;
         rotated = true;
         break;
      }
      case 2:
         img_dx = img_w - img_dx - width;
         img_dy = img_h - img_dy - height;
         break;
      case 3: {
         int tmp = img_h - img_dy - height;
         img_dy = img_dx;
         img_dx = tmp;
         rotated = true;
         break;
      }
      default:
         break;
      }

      int draw_x;
      int draw_y;
      switch(transformation & 12) {
      case 4:
         draw_x = x - (rotated ? img_h - (img_dx + height) : img_w - (img_dx + width));
         draw_y = y - img_dy;
         break;
      case 8:
         draw_x = x - img_dx;
         draw_y = y - (rotated ? img_w - (img_dy + width) : img_h - (img_dy + height));
         break;
      case 12:
         draw_x = x - (rotated ? img_h - (img_dx + height) : img_w - (img_dx + width));
         draw_y = y - (rotated ? img_w - (img_dy + width) : img_h - (img_dy + height));
         break;
      default:
         draw_x = x - img_dx;
         draw_y = y - img_dy;
         break;
      }

      // Anchor 20 is TOP|LEFT, because `draw_x` and `draw_y` are already the sheet's top-left
      // corner.
      drawRotated(g, image, draw_x, draw_y, 20, transformation);
      g.setClip(clip_x, clip_y, clip_w, clip_h);
   }

   public final void startTimer() {
      this.timer = new Timer();
   }

   public final void scheduleRefresh() {
      this.task = new RefreshTask(this);
      // `startTimer` must have run first. The refresh fires every 100 ms after a 100 ms delay.
      this.timer.schedule(this.task, 100L, 100L);
   }

   public final void cancelTimer() {
      if (this.task != null) {
         this.task.cancel();
         this.task = null;
      }

   }

   public final void renderFrame(Graphics graphics, int width, int height) {
      // Logic runs only while not paused, but the frame is always rendered so the pause screen
      // still shows.
      if (!this.isPaused()) {
         GameFlow.refreshClock();
         GameFlow.update();
         this.releaseKeys();
      }

      graphics.setClip(0, 0, width, height);
      GameFlow.render(graphics);
   }

   public final void updateCanvas() {
      this.canvas.repaintCanvas();
   }

   public final boolean handleKeyEvent(int keyCode) {
      if (this.isPaused()) {
         // On Nokia devices -6 and -7 are the left and right soft keys. While paused every key is
         // swallowed and only -6 resumes.
         if (keyCode == -6) {
            this.resumeGame();
         }

         return true;
      } else if (this.isBusy()) {
         return keyCode == -6;
      } else if (!this.canContinue()) {
         return false;
      } else {
         if (keyCode == -6) {
            GameFlow.activateSlot(0);
         } else if (keyCode == -7) {
            GameFlow.activateSlot(1);
         } else {
            if (keyCode != 0) {
               return false;
            }

            GameFlow.activateSlot(3);
         }

         return true;
      }
   }

   public final void drawBackgroundWith(Graphics graphics, int screenWidth, int screenHeight) {
      this.clearScreen(graphics, screenWidth, screenHeight);
   }

   public final String getLanguage() {
      return "en";
   }

   public final int getMenuStyle() {
      return 0;
   }

   public final void clearScreen(Graphics graphics, int screenWidth, int screenHeight) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   public final boolean isKeyLocked(int keyCode) {
      return false;
   }

   public final boolean isBusy() {
      return false;
   }

   public final void drawLine(Graphics g, int pointX1, int pointY1, int pointX2, int pointY2) {
      g.drawLine(pointX1, pointY1, pointX2, pointY2);
   }

   public final synchronized Dialog loadStateDialog() {
      Dialog dialog = this.getStateDialog();
      dialog.setText(this.getStateTextOrDefault());
      return dialog;
   }

   public final Dialog getStateDialog() {
      // Column 5 must be 1 for the state to have a level. Column 9 then picks one of the seven
      // layers filled in `initLayers`.
      if (tableValue(0, GameFlow.getState(), 5) != 1) {
         return null;
      } else {
         return this.layers[tableValue(0, GameFlow.getState(), 9)];
      }
   }

   private final String getStateTextOrDefault() {
      int idx = tableValue(0, GameFlow.getState(), 10);
      // Column 10 holds 0 for the built-in name, otherwise a 1-based offset from string 42. For
      // example, 1 gives string 42.
      return idx == 0 ? this.getStateText() : this.getString(42 + idx - 1);
   }

   public final void loadLayer(Dialog layer, int slot, long rect, int normalFont, int highlightFont) {
      this.initDialog(layer, rect, normalFont, highlightFont);
      this.layers[slot] = layer;
   }

   public final void initDialog(Dialog dialog, long rect, int normalFont, int highlightFont) {
      dialog.init(rect, normalFont, highlightFont);
   }

   public final void initLayers() {
      this.loadLayer(new Dialog(this), 0, 844596736819221L, 1, 3);
      this.loadLayer(new Dialog(this), 1, 844437823029358L, 2, 3);
      this.loadLayer(new Dialog(this), 2, 844437823029358L, 2, 3);
      this.loadLayer(new Dialog(this), 3, 1970354909282410L, 2, 3);
      this.loadLayer(new Dialog(this), 4, 563070220632145L, 2, 3);
      this.loadLayer(new Dialog(this), 5, 563070220632145L, 2, 3);
      this.loadLayer(new Dialog(this), 6, 563070220632145L, 2, 3);
   }

   public final String getStateText() {
      switch(GameFlow.getState()) {
      case 3:
         return this.firstCaption();
      case 6:
         return this.levelHint();
      case 12:
         return this.headerText();
      case 14:
         return this.versionText();
      case 19:
         return this.secondCaption();
      case 26:
         return this.headerTextAlias();
      case 37:
         return this.thirdCaption();
      default:
         return null;
      }
   }

   public final int getPosition() {
      switch(GameFlow.getState()) {
      case 15:
         return this.cursorPos;
      case 16:
         return this.levelIndex;
      case 27:
         return this.cursorPos;
      default:
         return GameFlow.getCursor();
      }
   }

   public final void setPosition(int position) {
      // Menu states 15, 16 and 27 keep their cursor in fields here, while all other states use the
      // cursor in GameFlow.
      switch(GameFlow.getState()) {
      case 15:
         this.cursorPos = position;
         break;
      case 16:
         this.levelIndex = position;
         break;
      case 27:
         this.cursorPos = position;
         break;
      default:
         GameFlow.setCursor(position);
      }

   }

   public final int getItemCount() {
      switch(GameFlow.getState()) {
      case 15:
         return this.getOptionCount();
      case 16:
         return this.getLevelCount();
      case 27:
         return this.getOptionCount();
      default:
         return GameFlow.getQueueSize();
      }
   }

   public final int getItemValue(int index) {
      switch(GameFlow.getState()) {
      case 15:
         return this.getOptionFlag(index);
      case 16:
         return this.getMaxSlots(index);
      case 27:
         return this.getOptionFlag(index);
      default:
         return this.getColumns(index);
      }
   }

   public final String getItemName(int index) {
      switch(GameFlow.getState()) {
      case 15:
         return this.getOptionLabel(index);
      case 16:
         return this.getLabel(index);
      case 27:
         return this.getOptionLabel(index);
      default:
         return GameFlow.getQueuedLabel(index);
      }
   }

   public final void runTask(int taskCode) {
      switch(taskCode) {
      case 0:
         this.loadAssetsTask();
         break;
      default:
      }

   }

   public final void run() {
      int index;
      // A worker finds its task by locating itself in `threads`. A thread not listed there does
      // nothing.
      synchronized(this.threads) {
         if ((index = this.currentWorkerIndex()) == -1) {
            return;
         }
      }

      try {
         this.runTask(index);
      } catch (Exception e) {
      }

      synchronized(this.threads) {
         // The slot is cleared only if this thread still owns it, so a newer worker started in the
         // same slot is not wiped.
         if (!this.isWorkerStale(index)) {
            this.clearWorker(index);
         }
      }
   }

   public final boolean isWorkerStale(int index) {
      synchronized(this.threads) {
         return this.threads[index] != Thread.currentThread();
      }
   }

   public final void clearWorker(int index) {
      synchronized(this.threads) {
         this.threads[index] = null;
      }
   }

   public final void startWorker(int index) {
      this.startThread(index, 1);
   }

   public final void startThread(int index, int priority) {
      Thread worker = new Thread(this);
      worker.setPriority(priority);
      synchronized(this.threads) {
         // The slot is filled before `start()`, so the new thread's lookup in `run` finds itself.
         this.threads[index] = worker;
      }

      worker.start();
   }

   private final int currentWorkerIndex() {
      Thread current = Thread.currentThread();

      for(int i = 0; i < this.threads.length; ++i) {
         if (this.threads[i] == current) {
            return i;
         }
      }

      return -1;
   }

   public final void startLoading() {
      this.startWorker(0);
   }

   public final void updateLoading() {
      if (!this.busy) {
         this.drawBackgroundWith(this.graphics, 128, 128);
      } else {
         this.drawSplash();
         // `notifyAll` needs the caller to hold this object's monitor, or it throws
         // IllegalMonitorStateException.
         this.notifyAll();
      }

   }

   public final void loadAssetsTask() {
      try {
         try {
            Thread.sleep(500L);
         } catch (InterruptedException e) {
         }

         // `busy` turns the loading screen from a blank fill to the splash images.
         this.busy = true;
         int loadStart = GameFlow.getElapsedTime();
         this.initFonts();
         this.loadOutfits(this.loadProgress);
         this.initLayers();
         this.initSounds();
         this.loadSettings();
         this.loadStrings(null);
         long waitTime;
         // Keep the splash screens up for at least eight seconds in total.
         if ((waitTime = 8000 - GameFlow.getElapsedTime() + loadStart) >= 100L) {
            try {
               Thread.sleep(waitTime);
            } catch (InterruptedException e) {
            }
         }

         // This holds the same lock as `paintGame`, so the state does not change in the middle of
         // a paint.
         synchronized(this) {
            GameFlow.selectOption(28);
         }
      } catch (Exception e) {
      }
   }

   public final void initSplash() {
      this.splashImages = new Image[2];
      this.splashImages[0] = this.loadImage("/splash.png");

      for(int i = 1; i < this.splashImages.length; ++i) {
         this.splashImages[i] = this.loadImage("/splash.png" + (i + 1));
      }

      GameFlow.initialize(this, this.canvas);
   }

   public final boolean canContinue() {
      return true;
   }

   private final void drawSplash() {
      if (this.splashIndex < this.splashImages.length) {
         int elapsedTime = GameFlow.getElapsedTime();
         // Each image is drawn once and then dropped. The next one follows 4000 ms later, so two
         // images fill the eight-second minimum.
         if (this.splashImages[this.splashIndex] != null) {
            this.clearSplashArea();
            // Anchor 3 is HCENTER|VCENTER, which centres the image on the 128x128 screen.
            this.graphics.drawImage(this.splashImages[this.splashIndex], 64, 64, 3);
            this.splashImages[this.splashIndex] = null;
            this.splashTime = elapsedTime;
            return;
         }

         if (GameFlow.isRedrawPending()) {
            this.clearSplashArea();
         }

         if (elapsedTime - this.splashTime > 4000) {
            ++this.splashIndex;
         }
      } else {
         this.clearSplashArea();
      }

   }

   private final void clearSplashArea() {
      this.graphics.setClip(0, 0, 128, 128);
      this.graphics.setColor(16777215);
      this.graphics.fillRect(0, 0, 128, 128);
   }

   public final void destroyApp(boolean unconditional) {
      GameFlow.stopClock();
      this.cancelTimer();
      // In state 4 the game is neither saved nor stopped.
      if (GameFlow.getState() == 4) {
         return;
      }
      this.saveSettings();
      this.stopAll();
   }

   public final void startApp() {
      if (this.appState == 0) {
         // Going through state 2 is needed because `startGame` only acts from the paused state.
         // Later `startApp` calls do nothing, so after `pauseApp` only the resume key restarts
         // play.
         this.appState = 2;
         this.startGame();
         this.display.setCurrent(this.canvas);
      }

   }

   public final void pauseApp() {
      this.stopGame();
   }

   public final void repaint() {
      this.updateCanvas();
   }

   public final synchronized void pauseGame() {
      this.stopGame();
   }

   public final boolean isPaused() {
      if (this.appState == 2) {
         return true;
      } else {
         return false;
      }
   }

   public final void resumeGame() {
      this.startGame();
   }

   private final void startGame() {
      this.clearPressed();
      this.clearHeld();
      if (this.appState == 2) {
         this.appState = 1;
         GameFlow.resumeClock();
         this.scheduleRefresh();
         this.resumeAudio();
         GameFlow.markDirty(true);
         this.canvas.repaintCanvas();
      }

   }

   private final void stopGame() {
      if (this.appState == 1) {
         // The state is set first so the repaint below already sees the pause and draws the pause
         // menu.
         this.appState = 2;
         this.clearPressed();
         this.clearHeld();
         this.pauseAudio();
         GameFlow.markDirty(true);
         this.canvas.repaintCanvas();
         GameFlow.suspendClock();
         this.cancelTimer();
      }

   }

   public final synchronized void paintGame(Graphics gr, int w, int h) {
      this.renderFrame(gr, w, h);
      if (this.isPaused()) {
         this.drawPauseMenu(gr);
      }

   }

   public final void drawPauseMenu(Graphics gr) {
      byte barHeight = 44;
      int menuHeight = maxOf(barHeight, 42);
      gr.setColor(0);
      // The 44-pixel bar sits at the bottom of the 128-pixel screen. Text anchors are 17
      // (TOP|HCENTER) and 36 (BOTTOM|LEFT).
      gr.fillRect(0, 128 - menuHeight, 128, menuHeight);
      gr.setColor(13421772);
      this.drawLine(gr, 1, 128 - menuHeight + 2, 126, 128 - menuHeight + 2);
      gr.setFont(this.defaultFont());
      gr.drawString(splitField("Paused", this.getMenuStyle(), ','), 64, 128 - menuHeight + 6, 17);
      gr.drawString(splitField("Resume", this.getMenuStyle(), ','), 2, 126, 36);
   }

   public final boolean isOptionOn(int option) {
      int index;
      return (index = this.findOptionSlot(option)) == -1 ? false : this.optionValues[index];
   }

   public final void toggleOption(int option) {
      int index;
      this.optionValues[index = this.findOptionSlot(option)] = !this.optionValues[index];
      if (option == 1) {
         this.setSfxEnabled(this.optionValues[index]);
      } else if (option == 0) {
         this.setMusicEnabled(this.optionValues[index]);
      }

   }

   public final String getOptionLabel(int index) {
      switch(this.getOptionIndex(index)) {
      case 0:
         return this.getString(1);
      case 1:
         return this.getString(2);
      case 2:
         return this.getString(0);
      case 3:
         return this.getString(4);
      default:
         return "<invalid option>";
      }
   }

   public final int loadOptions(byte[] data, int p) {
      this.ensureOptionValues();

      for(int i = 0; i < this.optionValues.length; ++i) {
         // One byte per option, where only 1 means on. The return value is the offset after the
         // last byte read, matching `saveOptions`.
         this.optionValues[i] = data[p++] == 1;
         int opt;
         if ((opt = this.getOptionIndex(i)) == 1) {
            this.setSfxEnabled(this.optionValues[i]);
         } else if (opt == 0) {
            this.setMusicEnabled(this.optionValues[i]);
         }
      }

      return p;
   }

   public final int saveOptions(byte[] data, int p) {
      for(int i = 0; i < this.optionValues.length; ++i) {
         data[p++] = (byte)(this.optionValues[i] ? 1 : 0);
      }

      return p;
   }

   private void ensureOptionIndex() {
      if (this.optionIndex == null) {
         this.optionIndex = new byte[this.getOptionCount()];
         this.optionIndex[0] = 0;
         // Slots map to option ids 0, 2 and 3, so option 1 has no slot and `isOptionOn(1)` is
         // false.
         this.optionIndex[1] = 2;
         this.optionIndex[2] = 3;
      }

   }

   public final boolean hasOptions() {
      return true;
   }

   public final void toggleSelected() {
      int option = this.getOptionIndex(this.getPosition());
      this.toggleOption(option);
      // Options 0 and 1 are kept exclusive: if the other one is on, it is turned off.
      if (option == 1) {
         if (this.isOptionOn(0)) {
            this.toggleOption(0);
         }
      } else if (option == 0 && this.isOptionOn(1)) {
         this.toggleOption(1);
      }

      GameFlow.markDirty(true);
   }

   public final int getOptionCount() {
      return 3;
   }

   public final int getOptionFlag(int index) {
      return this.isOptionOn(this.getOptionIndex(index)) ? 1 : 0;
   }

   public final void ensureOptionValues() {
      if (this.optionValues == null) {
         this.optionValues = new boolean[this.getOptionCount()];
      }

   }

   public final void resetOptions() {
      this.optionValues[this.findOptionSlot(0)] = true;
      this.setMusicEnabled(true);
      this.optionValues[this.findOptionSlot(2)] = true;
   }

   private final int findOptionSlot(int option) {
      this.ensureOptionIndex();

      for(int i = 0; i < this.optionIndex.length; ++i) {
         if (this.optionIndex[i] == option) {
            return i;
         }
      }

      return -1;
   }

   private final int getOptionIndex(int index) {
      this.ensureOptionIndex();
      return this.optionIndex[index];
   }

   // Moves a packed (x << 32 | y) point by distance in the given direction.
   public static final long offsetPosition(long position, int angle, int distance) {
      return packPoint((int)(position >> 32) + sinScaled(angle + 90, distance), (int)(position & 0xffffffffL) + sinScaled(angle, distance));
   }

   public static final int angleDelta(int fromAngle, int toAngle) {
      // This is the signed shortest turn for angles in 0..359. 350 to 10 gives 20, 10 to 350 gives
      // -20, equal angles give 0 and a half turn gives -180.
      return (toAngle > fromAngle ? toAngle - fromAngle : toAngle + 360 - fromAngle) < 360 - (toAngle > fromAngle ? toAngle - fromAngle : toAngle + 360 - fromAngle) ? (toAngle > fromAngle ? toAngle - fromAngle : toAngle + 360 - fromAngle) : -(360 - (toAngle > fromAngle ? toAngle - fromAngle : toAngle + 360 - fromAngle));
   }


    /**
     * Scales the RGB components of a colour by a sine value that changes with the tick
     *
     * @param baseColour    RGB colour
     * @param tick          current tick
     * @param period        ticks per sine step
     *
     * @return              Colour modified with the timer (different over time)
     */

    public static final int scaleColor(int baseColour, int tick, int period)
    {
        // Extract colour components from input color.
        int colorR = (baseColour >> 16) & 0xff;
        int colorG = (baseColour >> 8) & 0xff;
        int colorB = (baseColour >> 0) & 0xff;

        // Scale: read value from sinus table.
        int value = sinScaled((tick / period) % 180, 1000);

        // Each component stays within its 8 bits only while value is at most 1000, the scale
        // passed above.
        return ( ((colorR * value / 1000) << 16) | ((colorG * value / 1000) << 8) | ((colorB * value / 1000) << 0) );
    }

    /**
     * Store an integer in a byte array index (index is raised by four bytes to fit integer)
     *
     * @param   value  integer to store
     * @param   bytes  byte array receiving
     * @param   index  position in byte array
     *
     * @return         N/A
     */

    public static final void writeInt(int value, byte[] bytes, int index)
    {
        // Big-endian, filling index..index+3, which must all lie inside the array. readInt
        // reverses it.
        bytes[index] = (byte)((value & (0xff << 24)) >>> 24);
        bytes[index+1] = (byte)((value & (0xff << 16)) >>> 16);
        bytes[index+2] = (byte)((value & (0xff << 8)) >>> 8);
        bytes[index+3] = (byte)(value & 0xff);
    }

    /**
     * Read an integer from a byte array at the given index (index is raised by four bytes to fit integer)
     *
     * @param   bytes  byte array giving
     * @param   index  position in byte array
     *
     * @return         value
     */

    public static final int readInt(byte[] bytes, int index)
    {
        int value = 0;
        int a = bytes[index];
        int b = bytes[index+1];
        int c = bytes[index+2];
        int d = bytes[index+3];

        // Only b, c and d need masking back to 0..255, because a's sign bits are pushed out by the
        // shift of 24 below. Unmasked, the bytes 0x00 0x00 0x01 0xFF would read as -1 instead of
        // 511.
        if (b < 0) b = (b << 24) >>> 24;
        if (c < 0) c = (c << 24) >>> 24;
        if (d < 0) d = (d << 24) >>> 24;

        value = (a << 24) | (b << 16) | (c << 8) | (d);

        return value;
    }

    /**
     * Write a string to a byte array at the given index. Prepends length of string
     *
     * @param   bytes  byte array receiving
     * @param   index  position in byte array
     * @param   string string to write
     *
     * @return         length of string
     */

    public static final byte writeString(byte[] bytes, int index, String string)
    {
        // getBytes and readString both use the platform default encoding, so the length counts
        // encoded bytes rather than characters. Example: "abc" writes 3, 'a', 'b', 'c' and returns
        // 4, the amount the caller advances by.
        byte[] strBytes = string.getBytes();

        // The length takes one byte, and readString reads it back signed, so only strings of
        // 0..127 encoded bytes round-trip.
        bytes[index] = (byte)strBytes.length;
        ++index;

        System.arraycopy(strBytes, 0, bytes, index, strBytes.length);

        // +1 to cover the length, as well as string itself
        return (byte)(strBytes.length+1);
    }

    /**
     * Read a string from a byte array at the given index.
     *
     * @param   bytes  byte array giving
     * @param   index  position in byte array
     *
     * @return         read string
     */

    public static final String readString(byte[] bytes, int index)
    {
        int length = bytes[index];

        return new String(bytes, ++index, length);
    }

    /**
     * Read a 16-bit short from a byte array at the given index (index is raised by two bytes to fit short)
     *
     * @param   bytes  byte array giving
     * @param   index  position in byte array
     *
     * @return         value
     */

    public static final short readShort(byte[] bytes, int index)
    {
        int value = 0;
        int a = bytes[index];
        int b = bytes[index+1];

        // Masking b is what matters, since a negative b would OR ones into the high byte. The
        // short cast drops any high bits from a. The result is signed: 0xFF 0xFF reads as -1.
        if (a < 0) a = (a << 24) >>> 24;
        if (b < 0) b = (b << 24) >>> 24;

        value = (a << 8 | b);

        return (short)value;
    }

    /**
     * Finds the index of a value in an array
     *
     * @param   array   byte array
     * @param   value   value to search for
     *
     * @return          index where value found, or -1 if not in array
     */

    public final int indexOfByte(byte array[], int value)
    {
        int result = -1;
        for (int i=0; i<array.length; ++i)
        {
            // Elements are signed bytes, so searching for 200 never matches; pass -56 instead.
            if (array[i] == value)
            {
                return i;
            }
        }
        return result;
    }

    /**
     * Finds the index of a value in an array
     *
     * @param   array   integer array
     * @param   value   value to search for
     *
     * @return          index where value found, or -1 if not in array
     */

    public final int indexOfInt(int array[], int value)
    {
        int result = -1;
        for (int i=0; i<array.length; ++i)
        {
            if (array[i] == value)
            {
                return i;
            }
        }
        return result;
    }

    /**
     * Remove all actors in game of the given type
     *
     * @param   type    actor type to remove
     */

    public final void expireType(int type)
    {
        Actor cursor = actorList;

        while (cursor != null)
        {
            if (cursor.type == type)
            {
                // Every matching actor in the list gets onRemoved. The walk then continues from
                // that actor's nextActive.
                cursor.onRemoved();
            }

            cursor = cursor.nextActive();
        }
    }

    /**
     * Count the number of actors of the given type
     *
     * @param   type    actor type to count
     *
     * @return          number of actors of given type in the game
     */

    public final int countType(int type)
    {
        int count = 0;

        Actor cursor = actorList;

        while (cursor != null)
        {
            if (cursor.type == type)
            {
                ++count;
            }

            cursor = cursor.nextActive();
        }

        return count;
    }

    /**
     * Create a new position given by a specific direction and position
     *
     * @param   direction   0 and 2: vertical move, 1 and 3: horizontal move
     * @param   x           current horizontal position
     * @param   y           current vertical position
     *
     * @return              packed coordinate containing new coordinates.
     */

    public final long offsetPosition(int direction, int x, int y)
    {
        int offsetX = x;
        int offsetY = y;

        switch (direction)
        {
            // Directions outside 0..3 return the point unchanged.
            case 0: offsetY += mainAreaWidth; break;
            case 1: offsetX += deltaRight; break;
            case 2: offsetY -= deltaDown; break;
            case 3: offsetX -= deltaLeft; break;
        }

        return packPoint(offsetX, offsetY);
    }

    // Horizontal screen offset of a fixed-point value relative to an origin
    public static final int toScreenX(int value, int origin)
    {
        // The arithmetic shift rounds down, so a difference of -1 gives -1, not 0. Example: value
        // 10, origin 2 gives 2.
        return (value - origin) >> 2;
    }

    // Vertical screen offset of a fixed-point value relative to an origin (screen y grows downwards)
    public static final int toScreenY(int value, int origin)
    {
        // The negation comes after the shift, so a difference of 1 gives 0 and a difference of -1
        // gives 1.
        return -((value - origin) >> 2);
    }

    // Scales a value up by four and adds a fractional part
    public static final int toFixedOffset(int value, int fraction)
    {
        // Fractions 0..3 keep the result within one unit. Example: (3, 1) gives 13.
        return (value << 2) + fraction;
    }

    // The positional fields in each actor are stored as an integral four times "greater" than they actually are
    // This allows us to differ between scaled and unscaled positions/distances
    public static final int toFixed(int value)
    {
        // Values beyond about ±2^29 overflow.
        return (value << 2);
    }

    // Inverse of above: divides by four to return to "unscaled" values
    public static final int fromFixed(int value)
    {
        // The result rounds down: -5 gives -2, where -5/4 would give -1.
        return (value >> 2);
    }

    public final void ensureTitleImage()
    {
        // The image loads on the first call and is reused until cleared.
        if (logo == null)
        {
            logo = loadImage("/title");
        }
    }

    /**
     * Release the cached icons
     */

    public final void releaseCache()
    {
        // The reference is dropped before System.gc so the icons can be reclaimed. gc is only a
        // request.
        this.icons = null;
        System.gc();
    }

    /* Actor management */

    //return the icon index, or -1 for skipping icon drawing
    public static final int imageIndexFor(byte type)
    {
        // Types 23 and anything not listed return -1, so callers must check before using the
        // result as an icon index.
        switch (type)
        {
            case 0: return 4;
            case 1: return 4;
            case 2: return 4;
            case 3: return 4;
            case 4: return 4;
            case 5: return 4;
            case 6: return 32;
            case 7: return 31;
            case 8: return 33;
            case 9: return 33;
            case 10: return -1;
            case 11: return -1;
            case 12: return -1;
            case 13: return -1;
            case 14: return -1;
            case 15: return 30;
            case 16: return 0;
            case 17: return 0;
            case 18: return 5;
            case 19: return 10;
            case 20: return 1;
            case 21: return 2;
            case 22: return 3;
            case 24: return 25;
            default: return -1;
        }
    }

    /**
     * Create an actor with the specified type, targeting the given origin
     *
     * @param origin        actor to target
     * @param type          type of actor
     * @param playerFlag    not used
     *
     * @return              created actor
     */

    public final Actor createEntity(Actor origin,  byte type, boolean playerFlag)
    {
        // playerFlag is never read here. Types 12 and 14 get strength 4; every other type gets 1.
        Actor result = new Actor(this);
        result.reset();
        result.target = origin;
        result.setType(type);
        switch (type)
        {
            case 10:
                result.strength = 1;
                break;

            case 12:
                result.strength = 4;
                break;

            case 14:
                result.strength = 4;
                break;

            default:
                result.strength = 1;
                break;
        }

        return result;
    }

    /**
     * Create an actor with the specified type, placed relative to a parent actor
     *
     * @param   parent      actor to start from
     * @param   offset      packed offset added to the parent's position
     * @param   rotation    rotation of the new actor
     * @param   speed       added to the parent's direction
     * @param   type        type of actor
     * @param   playerFlag  passed on to createEntity
     *
     * @return              created actor
     */

    public final Actor spawnEntity(Actor parent, long offset, short rotation, short speed, byte type, boolean playerFlag)
    {
        Actor result = createEntity(parent, type, playerFlag);

        // Adds flag value 8. Direction is the parent's direction plus speed, cut to a short, and
        // position is the parent's position plus offset.
        result.init((byte) (result.flags | 8), (short) (parent.moveSpeed + speed), rotation, false, addPoints(parent.position, offset));

        result.hitRadius = 4;

        result.lifeSpan = 500;
        result.lifeSpan = 500;

        result.rotation = rotation;

        // Runs only after every field above has been set.
        result.prepare();

        return result;
    }

    /* Actions */

    public final Actor createEffect(byte type)
    {
        Actor result = new Actor(this);
        result.setType(type);
        result.reset();
        // For types 26 and 23, an actor that comes out of reset active lowers Actor.pendingCount
        // by one.
        if (result.type == 26 || result.type == 23)
        {
            if (result.active)
            {
                --Actor.pendingCount;
            }
        }

        return result;
    }

    /**
     * Create an projectile with the specified type
     *
     * @param   type    type of projectile
     *
     * @return          created actor (not yet declared)
     */

    public final ShooterActor createShooter(byte type)
    {
        ShooterActor result = new ShooterActor(this);
        result.reset();
        result.setType(type);
        result.lastShotTime = 0;
        return result;
    }

    /**
     * Create an actor with the specified type
     *
     * @param   type    type of actor
     *
     * @return          created actor (not yet declared)
     */

    public final Actor createPickup(byte type)
    {

        Actor result = new Actor(this);
        result.setTypeAndRange(type, (byte) 3);

        return result;
    }

    /**
     * Create an actor of type 18, its range depending on option 3.
     */

    public final Actor createEnemy()
    {
        Actor result = new Actor(this);
        // Range is 8 when option 3 is on, otherwise 10.
        result.setTypeAndRange((byte) 18, isOptionOn(3) ? (byte) 8 : (byte) 10);
        result.reset();
        return result;
    }

    public final Actor createBonus()
    {
        Actor result = new Actor(this);
        result.setType((byte) 15);
        return result;
    }

    public final ShooterActor createCraft(byte type, byte drop, long position, int fireInterval, short timerOffset)
    {
        ShooterActor result = createShooter(type);

        // Adds flag values 2 and 8, with direction 0.
        result.init((byte) (result.flags | 2 | 8), (short)0, (short)270, false, position);

        result.dropType = drop;

        if (type == 9)
        {
            result.health = 1;
        }
        else if (type == 8)
        {
            result.health = 1;
        }
        else
        {
            result.health = 1;
        }

        result.lastStrikeTick = 0;
        result.lifeSpan = 100 * 40;
        // fireInterval is cut to a short, so values above 32767 wrap.
        result.fireInterval = (short) fireInterval;
        result.timerOffset = timerOffset;

        return result;
    }

    /**
     * Draw a circle
     *
     * @param   x           horizontal point of centre
     * @param   y           vertical point of centre
     * @param   color       fill colour of circle
     * @param   size      circle diameter
     * @param   animated    does the diameter get scaled?
     *
     * @return              N/A
     */

    public final void drawCircle(int x, int y, int color, int size, boolean animated)
    {
        int r = size;

        if (animated)
        {
            // size is used as a diameter. When animated, three quarters of it is drawn:
            // 16 becomes 12.
            r = maxOf(3, size*12/16);
        }

        graphics.setColor(color);
        graphics.fillArc(x-r/2, y-r/2, r, r, 0, 360);
        // The outline is one pixel wider so it sits on the edge of the fill.
        ++r;

        // The outline colour never equals the fill colour.
        boolean colourFlag = color == 0;

        graphics.setColor(colourFlag ? 11184810 : 0);
        graphics.drawArc(x-r/2, y-r/2, r, r, 0, 360);
    }

    public final void fillArea(long rect, int color)
    {
        pushClip(rect);
        fillBackground(color);
        restoreClip();
    }

    public final void drawTextFrame(long rect, int font, String text, int anchor)
    {
        pushClip(rect);
        drawText(font, text, anchor);
        restoreClip();
    }

    /**
     * Draw a line bent at a randomly displaced midpoint, in one of two colours.
     */

    public final void drawLinkedLine(int startX, int startY, int endX, int endY, int radius, int colourA, int colourB)
    {
        // Midpoint
        long midpoint = offsetPosition(packPoint((startX + endX) / 2, (startY + endY) / 2), randomBelow(360), radius);

        // Store the horizontal and vertical positions in increments to avoid many method calls
        int midpointX = unpackX(midpoint);
        int midpointY = unpackY(midpoint);

        // Colour selection
        int colour = randomBelow(2) == 0 ? colourA : colourB;

        // Both halves share one colour. The midpoint is found with integer division before it is
        // displaced.
        graphics.setColor(colour);
        graphics.drawLine(endX, endY, midpointX, midpointY);
        graphics.drawLine(midpointX, midpointY, startX, startY);
    }

    /**
     * Draw a gradient line along the top and bottom edges of the screen.
     */

    public final void drawBorder()
    {
        int width = this.width;
        int height = this.height;

        graphics.setColor(0x333333);

        // On the first pass the segment is a single point at x = 0.
        int lastX  = 0;

        for (int x=0; x<width; x+=3)
        {
            graphics.drawLine(lastX, 0, x, 0);
            graphics.drawLine(lastX, height-1, x, height-1);

            int blue = graphics.getBlueComponent();
            int red = graphics.getRedComponent();

            // Red gains 1 and blue gains 2 per 3-pixel step, and blue starts at 0x33. Blue stays
            // within setColor's 0..255 only for widths up to 306 pixels.
            graphics.setColor(red + 1, graphics.getGreenComponent(), blue + 2);

            lastX  = x;
        }

        // The loop stops at the last multiple of 3 below width, so these lines carry both edges
        // out to width-1 in the final colour.
        graphics.drawLine(width-3, 0, width-1, 0);
        graphics.drawLine(width-3, height-1, width-1, height-1);
    }

    public final void drawMenuPanels(boolean withPanel, boolean plainPanel, boolean showLabels)
    {
        pushClip(489634660366L);

        if (withPanel == true)
        {
            if (plainPanel)
            {
                pushClip(1689339494137870L);

                fillBackground(0);

                restoreClip();
            }
            else
            {
                graphics.setColor(0);
                graphics.drawLine(0,0,this.width-1,0);
                graphics.setColor(0x775588);
                graphics.drawLine(0,1,this.width-1,1);
                graphics.setColor(0x442255);
                graphics.fillRect(0,2,this.width-1,this.height-2);
            }
        }

        if (showLabels)
        {
            pushClip(563452472721418L);

            graphics.setColor(0xffcc99);

            String left = GameFlow.getSlotLabel(0);
            String right = GameFlow.getSlotLabel(1);

            // These anchors match Graphics.LEFT and Graphics.RIGHT combined with Graphics.TOP.
            drawText(1, left, 4 | getAnchorTop());
            drawText(1, right, 8 | getAnchorTop());

            restoreClip();
        }

        // Closes the clip pushed at the top of the method. Each inner clip is closed by its own
        // restoreClip.
        restoreClip();
    }

    public final void drawScreen(long rect, boolean overlay)
    {
        Dialog dialog = getStateDialog();
        pushClip(rect);

        // Once the dialog has finished, slot 0 is redrawn only when a redraw is pending or the
        // dialog is waiting.
        if (dialog.ready)
        {
            if (GameFlow.isRedrawPending() || dialog.dirty)
            {
                fillBackground(0);
            }
        }
        else
        {
            fillBackground(0);
        }

        dialog.paint(this.graphics, overlay);

        restoreClip();

        // Stripes are shown only while the dialog is unfinished and has further entries.
        if (!dialog.ready && dialog.currentPage < dialog.pageCount()-1)
        {
            drawMoreArrow();
        }
    }

    public final void drawMoreArrow()
    {
        pushClip(16326059750785028L);

        graphics.setColor(0xffffff);

        int row = 0;

        // Row r spans r..width-1-r, forming a centred triangle. A width of 10 gives 5 rows, the
        // last spanning 4..5.
        for (int i=this.width-1; i>=0; i-=2)
        {
            graphics.drawLine(row, row, row+i, row);
            row += 1;
        }

        restoreClip();
    }

    public final void drawBlindsClosing()
    {
        int elapsedTime = GameFlow.getElapsedTime();
        long stripRect = 8388619L;
        int totalTime = elapsedTime + GameFlow.getRemainingTime();
        int height = rectHeight(stripRect);
        // totalTime must be at least 2, or the division by zero throws. Elapsed time is measured
        // against half the total. Example: height 10, elapsed 5, total 20 gives 5.
        int length = rotatedOffset(height * elapsedTime / (totalTime/2), 2*height, height);

        fillStrips(length, stripRect, 8388736L);
    }

    public final void drawBlindsOpening()
    {
        int timeRemaining = GameFlow.getRemainingTime();
        long stripRect = 8388619L;
        int totalTime = GameFlow.getElapsedTime() + timeRemaining;
        int height = rectHeight(stripRect);
        // The same rule as drawBlindsClosing, using the remaining time.
        int length = rotatedOffset(height * timeRemaining / (totalTime/2), 2*height, height);

        fillStrips(length, stripRect, 8388736L);
    }

    private final void fillStrips(int length, long stripRect, long rect)
    {
        pushClip(rect);

        int height = rectHeight(rect);
        int pitch = rectHeight(stripRect);

        graphics.setColor(0x000000);

        // The pitch step from stripRect must be positive, or this loop never ends.
        for (int y=0; y<height; y+=pitch)
        {
            graphics.fillRect(0, y, this.width, length);
        }

        restoreClip();
    }

    public final void drawClipped(long rect, int delay, boolean reverse)
    {
        int progress = GameFlow.getElapsedTime();

        // Nothing is drawn until the elapsed time reaches delay, and progress counts from there.
        if (progress < delay)
        {
            return;
        }

        progress -= delay;

        int timeRemaining = GameFlow.getRemainingTime();

        // total must be non-zero, so elapsed and remaining time cannot both be zero here.
        int total = progress + timeRemaining;

        pushClip(rect);

        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();

        int x, w;

        if (reverse)
        {
            x = this.width * timeRemaining / total / 2;
            w = (this.width * progress) / total;
        }
        else
        {
            // Example: width 100, progress 25, remaining 75 gives x 12 and w 75.
            x = this.width * progress / total / 2;
            w = (this.width * timeRemaining) / total;
        }

        // setClip replaces the clip rather than intersecting it, and only the horizontal span
        // changes. It is restored afterwards so later drawing is not cropped.
        graphics.setClip(x, cy, w, ch);

        drawFrameBorder();

        graphics.setClip(cx, cy, cw, ch);

        restoreClip();
    }

    public final void drawTitledFrame(long rect, long titleRect, String title)
    {
        pushClip(rect);

        drawFrameBorder();

        restoreClip();

        drawTextFrame(titleRect, 1, title, 1 | getAnchorTop());
    }

    public final int getAnchorTop()
    {
        return 16;
    }

    private final void drawFrameBorder()
    {
        graphics.setColor(0);
        graphics.drawLine(0, 0, this.width-1, 0);
        graphics.drawLine(0, this.height-1, this.width-1, this.height-1);
        graphics.drawLine(0, 0, 0, this.height-1);
        graphics.drawLine(this.width-1, 0, this.width-1, this.height-1);

        graphics.setColor(0x775588);
        graphics.drawLine(1, 1, this.width-2, 1);

        graphics.setColor(0x442255);
        graphics.fillRect(1, 2, this.width-2, this.height-3);
    }

    /**
     * Add a hit effect for the given actor.
     *
     * @param target    The actor being hit.
     *
     * @return          N/A
     */

    public final void spawnHitEffect(Actor target)
    {
        // Every target except type 18 switches the mode to 13.
        if (target.type != 18)
        {
            this.playSoundSafely(13);
        }

        Actor effect = this.createEffect((byte) 26);

        if (target.type == 17)
        {
            effect.rotation = target.rotation;
            effect.moveSpeed = target.moveSpeed;
        }
        else if (Actor.isMobile(target.type))
        {
            // Angle and length of the last movement
            long velocity = subPoints(target.position, target.previousPosition);
            // direction holds the length of the last move: a move of (3, 4) gives 5. vx*vx + vy*vy
            // fits in an int only while each component stays within about 32767.
            effect.rotation = (short)angleOf(velocity);
            int vx = unpackX(velocity);
            int vy = unpackY(velocity);
            effect.moveSpeed = (short)isqrt((vx * vx) + (vy * vy));
        }
        else
        {
            effect.rotation = 0;
            effect.moveSpeed = 0;
        }

        effect.position = target.position;
        effect.flags = 0;
        effect.target = target;

        // This raises the count even though createEffect may have lowered it for type 26.
        ++Actor.pendingCount;

        if (target.type == 17)
        {
            // Effects on type 17 last 3000 rather than 1500.
            effect.lifeSpan = 3000;
        }
        else
        {
            effect.lifeSpan = 1500;
        }

        effect.prepare();
    }

    /**
     * Draw an actor ability shadow
     *
     * @param   cx          Target horizontal position
     * @param   cy          Target vertical position (+ service bar height)
     * @param   duration    Length of the animation
     * @param   base        Creation time of actor
     *
     * @return              N/A
     */

    public final void drawShadow(int cx, int cy, int duration, int base)
    {
        int tick = clock.getElapsed() - base;


        // Draw sprites around field of actor
        drawGlow(graphics, 3, cx, cy, tick, duration, 0, 1, base, ringBase, ringFade, (byte)-1, plainRingBase, plainRingFade);
    }

    /**
     * Draw an entity
     *
     * @param   cx          Target horizontal position
     * @param   cy          Target vertical position (+ service bar height)
     * @param   duration    Length of the animation
     * @param   base        Creation time of actor
     * @param   target      Actor to draw
     *
     * @return              N/A
     */

    public final void drawEntityAt(int cx, int cy, int duration, int base, Actor target)
    {
        int tick = clock.getElapsed() - base;

        // Animation draw
        if (target instanceof Actor && tick < 200)
        {
            byte type = target.type;

            int frame = target.getFrame();

            int imageID = imageIndexFor(type);

            if (frameImage(imageID, 0) != null)
            {
                drawFrame(this.graphics, imageID, cx, cy, frame);
            }
        }

        // Draw sprites around field of actor
        int radius;
        int plainCount;
        int ringCount;

        // Types 16 and 17 use fixed sizes. For all other types the ring counts fall as
        // Actor.pendingCount rises.
        if (target.type != 17 && target.type != 16)
        {
            if (target.type == 18)
            {
                radius = 2;
            }
            else
            {
                radius = 5;
            }

            plainCount = maxOf(5, 11 - Actor.pendingCount);
            ringCount = maxOf(5, 10 - Actor.pendingCount);
        }
        else
        {
            radius = 5;
            plainCount = 11;
            ringCount = 10;
        }

        drawGlow(graphics, radius, cx, cy, tick, duration, plainCount, ringCount, base, ringBase, ringFade, (byte)-1, plainRingBase, plainRingFade);
    }

    public final void drawEntity(Actor entity, int cx, int cy, int age, int radius)
    {
        drawEntityParts(entity, cx, cy, age, radius, ringBase, ringFade, (byte)-1, 4);
    }

    private final void drawEntityParts(Actor entity, int screenX, int screenY, int age, int radius, byte[]ringRgb, byte[]ringFadeRgb, byte coreRed, int baseCount)
    {
        // For type 19, entity.lifeSpan is used as a modulus below and must not be zero.
        int period = (entity.type == 19) ? entity.lifeSpan : 2000;

        int cx;
        int cy;

        // Integer.MIN_VALUE in screenX means "no screen position given". The position is then
        // taken from previousPosition, with x in the high 32 bits and y in the low 32, and y is
        // flipped about scrollLine.
        if (screenX != Integer.MIN_VALUE)
        {
            cx = screenX;
            cy = screenY;
        }
        else
        {
            int x = (int)(entity.previousPosition >> 32);
            int y = (int)(entity.previousPosition & 0xFFFFFFFFL);

            cx = fromFixed(x - 0);
            cy = -fromFixed(y - this.scrollLine);
        }

        /* Render */

        int ringCount = maxOf(1, baseCount - Actor.pendingCount);

        // Draw sprites just behind entity

        int tick = (age) % period;

        // Three passes a third of the cycle apart, each shifted one pixel diagonally. With period
        // 2000 the ticks are t, t+666 and t+1332, all taken mod 2000.
        drawGlow(graphics, radius, cx - 1, cy - 1, tick, period, 0, ringCount, entity.startTick, ringRgb, ringFadeRgb, coreRed, plainRingBase, plainRingFade);

        // Draw sprites on entity

        tick = (tick + period/3) % period;

        drawGlow(graphics, radius, cx, cy, tick, period, 0, ringCount, entity.startTick, ringRgb, ringFadeRgb, coreRed, plainRingBase, plainRingFade);

        // Draw sprites just in front of entity

        tick = (tick + period/3) % period;

        drawGlow(graphics, radius, cx + 1, cy + 1, tick, period, 0, ringCount, entity.startTick, ringRgb, ringFadeRgb, coreRed, plainRingBase, plainRingFade);
    }

    public final void drawGlow(Graphics graphics, int ringRadius, int cx, int cy, int tick, int duration, int plainCount, int ringCount, int phase, byte[] ringRgb, byte[] ringFadeRgb, byte coreRed, byte[] plainRgb, byte[] plainFadeRgb)
    {
        /* Validate */

        if (tick < 0)
        {
            return;
        }

        // Nothing is drawn once fewer than 150 ticks remain. With duration 2000, drawing stops
        // after tick 1850.
        if ((duration - tick) < 50 * 3)
        {
            return;
        }

        // Main ring draw

        int wave = tick;

        // With duration 2000, the main ring shows for waves 0..1499, the ringCount-3 ring for 251..915
        // and the ringCount-4 ring for 501..1499.
        if (wave < duration * 3/4)
        {
            drawRing(graphics, cx, cy, ringRadius, wave, duration * 3/4, ringCount, 45+phase, ringRgb, ringFadeRgb, coreRed);
        }

        // Smaller delayed ring

        int small = ringCount - 3;

        if (small > 0)
        {
            if (wave > duration/8 && wave < duration/8 + duration/3)
            {
                drawRing(graphics, cx, cy, ringRadius, wave - duration/8, duration/3, small, 130+phase*2, ringRgb, ringFadeRgb, coreRed);
            }
        }

        // Second delayed ring

        int larger = ringCount - 4;

        if (larger > 0)
        {
            if (wave > duration/4 && wave < duration/4 + duration/2)
            {
                drawRing(graphics, cx, cy, ringRadius, wave - duration/4, duration/2, larger, 90+phase*3, ringRgb, ringFadeRgb, coreRed);
            }
        }

        // Ring in the second palette

        if (plainCount > 0)
        {
            drawPlainRing(graphics, cx, cy, ringRadius, wave, duration, plainCount, 45+phase, plainRgb, plainFadeRgb);
        }
    }

    private final void drawRing(Graphics graphics, int cx, int cy, int ringRadius, int wave, int duration, int count, int phase, byte[] ringRgb, byte[] fadeRgb, byte coreRed)
    {
        // Angular step between particles

        int angleStep = 145 + (phase % 50);

        // duration here must be non-zero.
        int maxDist = (wave * 3 * ringRadius) / duration;
        int remaining = duration - wave;

        // Addition binds tighter than the shift, so each channel is min plus the faded max term,
        // then shifted. The max term falls from its full value at wave 0 to nothing at the end.
        // Each channel stays in its own 8 bits only while its two table entries sum to at most
        // 255.
        int colour = (ringRgb[0] & 0xff) + remaining * (fadeRgb[0] & 0xff) / duration << 16
                | (ringRgb[1] & 0xff) + remaining * (fadeRgb[1] & 0xff) / duration << 8
                | (ringRgb[2] & 0xff) + remaining * (fadeRgb[2] & 0xff) / duration;

        int coreColor = remaining * coreRed / duration << 16;

        int bearing;
        int dist;

        int maxDotRadius = 5 * ringRadius;
        int dotRadius;

        // The second half counts back down from maxDotRadius.
        if (wave < duration / 2)
        {
            dotRadius = rotatedOffset(wave, duration, maxDotRadius);
        }
        else
        {
            dotRadius = maxDotRadius - rotatedOffset(wave, duration, maxDotRadius);
        }

        int diameter = 2 * dotRadius;

        // Fill ring particles

        if (Actor.pendingCount < 3)
        {
            graphics.setColor(colour);

            for (int i=0; i<count; ++i)
            {
                dist = cosScaled(phase + angleStep*i, maxDist);
                // This spreads the particles evenly around the circle. A count of 0 skips the
                // loop, so there is no division by zero.
                bearing = 360 * i / count;

                graphics.fillArc(cx+cosScaled(bearing, dist)-dotRadius, cy-sinScaled(bearing, dist)-dotRadius, diameter, diameter, 0, 360);
            }

            graphics.setColor(coreColor);

            for (int i=0; i<count; ++i)
            {
                dist = cosScaled(phase + angleStep*i, maxDist);
                bearing = 360 * i / count;

                int dotX = cx+cosScaled(bearing, dist);
                int dotY = cy-sinScaled(bearing, dist);

                // The core grows from nothing at wave 0 to the full particle radius at the end.
                int coreRadius = dotRadius*wave/duration;
                int coreDiameter = 2 * coreRadius;

                graphics.fillArc(dotX-coreRadius, dotY-coreRadius, coreDiameter, coreDiameter, 0, 360);
            }
        }
        else
        {
            for (int i=0; i<count; ++i)
            {
                dist = cosScaled(phase + angleStep*i, maxDist);
                bearing = 360 * i / count;

                int dotX = cx+cosScaled(bearing, dist);
                int dotY = cy-sinScaled(bearing, dist);

                graphics.setColor(colour);
                graphics.fillArc(dotX-dotRadius, dotY-dotRadius, diameter, diameter, 0, 360);

                int coreRadius = dotRadius*wave/duration;
                int coreDiameter = 2 * coreRadius;

                graphics.setColor(coreColor);

                graphics.fillArc(dotX-coreRadius, dotY-coreRadius, coreDiameter, coreDiameter, 0, 360);
            }
        }
    }


    private final void drawPlainRing(Graphics g, int cx, int cy, int ringRadius, int wave, int duration, int count, int phase, byte baseRgb[], byte fadeRgb[]) {
        int angleStep = 105 + phase % 40;
        int maxDist = wave * (16 * ringRadius) / duration;
        int remaining = duration - wave;
        // blend the start colour towards the second colour as time runs out
        int pointColour = (baseRgb[0] & 0xff) + remaining * (fadeRgb[0] & 0xff) / duration << 16 | (baseRgb[1] & 0xff) + remaining * (fadeRgb[1] & 0xff) / duration << 8 | (baseRgb[2] & 0xff) + remaining * (fadeRgb[2] & 0xff) / duration;
        // Keeps all count points for the first half of duration, then drops linearly to none at the end.
        // With count 30, duration 1000 and wave 750, 15 points remain. Past the halfway mark, duration must be at
        // least 2 or duration / 2 divides by zero.
        int shown = wave <= duration / 2 ? count : count - (wave - duration / 2) * count / (duration / 2);
        g.setColor(pointColour);
        for (int n = 0; n < shown; n++) {
            int dist = Main.sinScaled(phase + angleStep * n, maxDist);
            int bearing = 360 * n / count;
            int px = cx + Main.cosScaled(bearing, dist);
            int py = cy - Main.sinScaled(bearing, dist);
            // Point size follows ringRadius: a 4-pixel disc above 8, a 2x2 square above 2, otherwise a
            // single pixel.
            if (ringRadius > 8) {
                g.fillArc(px - 2, py - 2, 4, 4, 0, 360);
                continue;
            }
            if (ringRadius > 2) {
                g.fillRect(px, py, 2, 2);
                continue;
            }
            g.drawLine(px, py, px, py);
        }

    }

    public final void drainEnergy(int amount) {
        if (energy > 0 && GameFlow.getState() == 1) {
            // Only the starting value is checked, so a large amount can leave energy below zero.
            energy -= amount;
        }
    }

    public final void updateBars(boolean full) {
        healthBarLength = drawBar(player.health, (byte) 32, 562958543552626L, 458869L, 16763904, healthBarLength, full, false);
        comboBarLength = drawBar(comboLevel, comboMax, 34621430725542002L, 34058472182448256L, 16711884, comboBarLength, full, false);
        if (hudVisible) {
            energyBarLength = drawBar(energy, energyMax, 1970333434380291L, 1407374891286535L, currentLevelNumber() == 4 ? 16711748 : 65433, energyBarLength, true, true);
        }
    }

    public final short drawBar(byte curValue, byte maxValue, long bgConfig, long fillConfig, int fillColor, short prevScaled, boolean full, boolean isHorizontal) {

        pushClip(bgConfig);

        int screenSize;
        if (isHorizontal) {
            screenSize = width;
        } else {
            screenSize = height;
        }

        restoreClip();

        int flashDrop = screenSize / 25;
        int scaledAmount;
        // The fill length is curValue scaled to the bar length. For example, 16 of 32 on a
        // 100-pixel bar gives 50. maxValue must not be 0.
        short currentScaled = (short) (scaledAmount = curValue * screenSize / maxValue);

        fillArea(fillConfig, 0);

        pushClip(bgConfig);
        fillBackground(4473941);

        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipW = graphics.getClipWidth();
        int oldClipH = graphics.getClipHeight();

        // A horizontal bar fills from the left; a vertical bar fills from the bottom up.
        if (isHorizontal) {
            graphics.setClip(0, 0, currentScaled, height);
        } else {
            graphics.setClip(0, height - currentScaled, width, currentScaled);
        }

        if (prevScaled - scaledAmount > flashDrop) {
            fillColor = 16711680;
        }

        fillBackground(fillColor);
        // Restores the saved clip so later drawing is not cut to the bar.
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

        restoreClip();

        return currentScaled;
    }

    public final void drawLives(int amount) {
        drawRows(amount);
    }

    public final void drawRows(int amount) {
        fillArea(502511632395L, 0);
        pushClip(563461054726152L);
        graphics.setColor(16763904);
        int y = height - width;
        // Lit rows first, then grey rows up to two in total. Rows stack upward, each one width
        // tall with a 2-pixel gap.
        for (int a = 0; a < amount; a++) {
            graphics.fillRect(0, y, width, width);
            y = y - width - 2;
        }
        graphics.setColor(4473941);
        for (int a = amount; a < 2; a++) {
            graphics.fillRect(0, y, width, width);
            y = y - width - 2;
        }
        restoreClip();
    }

    public final void spawnEffect(long position, byte strength) {
        spawnTimedEffect(position, strength, (byte) 8, (short) 3000);
    }

    public final void spawnTimedEffect(long pos, byte strength, byte extraFlags, short lifetime) {
        // Zero strength spawns nothing. At most 3 effects can be pending at once.
        if (strength == 0 || Actor.pendingCount > 2) {
            return;
        }
        Actor effect;
        (effect = createEffect((byte) 23)).init((byte) (effect.flags | extraFlags), (short) 0, (short) 0, false, pos);
        effect.lifeSpan = lifetime;
        effect.strength = strength;
        effect.prepare();
        Actor.pendingCount++;
        return;
    }

    public final void recordPoint(int px, int py) {
        if (recordedPoints == null) {
            recordedPoints = new int[][] { { 0x80000000, 0x80000000 }, { 0x80000000, 0x80000000 } };
        }
        // Two-slot ring: pointIndex alternates between 0 and 1 and overwrites the older point.
        recordedPoints[pointIndex][0] = px;
        recordedPoints[pointIndex][1] = py;
        pointIndex = (byte) ((pointIndex + 1) % recordedPoints.length);
    }

    public final void drawRecordedPoint(int idx) {
        if (recordedPoints == null) {
            return;
        }

        int px = recordedPoints[idx][0];
        int py = recordedPoints[idx][1];

        // 0x80000000 in both coordinates marks an empty slot.
        if (px != 0x80000000 || py != 0x80000000) {
            px = toScreenX(px, 0);
            py = toScreenY(py, scrollLine);
            drawLinkedLine(px, py, px + 6 * 6, py, 6, 0xff00, 0);
        }
    }

    public final void autoFire(int time, int stepX, int moveX) {
        if (hasFired) {
            fireWeapon(time, stepX == lastStepX ? moveX : 0, weaponLevel);
        }
    }

    public final byte loadTiles(byte[] board, byte[] savedHealths) {
        spriteCount = 0;
        // The count is a byte, so more than 127 marked tiles would wrap it.
        byte total = countTurretTiles(board);
        this.spriteHealth = new byte[total];

        if (savedHealths == null) {
            this.spriteCount = total;
            // With no savedHealths, every counted sprite starts alive with health 10.
            for (int i = spriteHealth.length - 1; i >= 0; i--) {
                this.spriteHealth[i] = (byte) 0xa;
            }
        } else {
            // savedHealths must be no longer than the number of marked tiles, or the copy throws. The live
            // count is then rebuilt from the copied healths.
            System.arraycopy(savedHealths, 0, this.spriteHealth, 0, savedHealths.length);
            this.spriteCount = countPositive(this.spriteHealth);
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

    public final byte countTurretTiles(byte[] arr) {
        byte count = 0;
        for (int i = 0; i < arr.length; i++) {
            // signed byte to unsigned tile code
            if (indexOfInt(spriteTiles, arr[i] - -128) != -1) {
                count++;
            }
        }
        return count;
    }

    private final Actor createSprite(byte slotIndex) {
        Actor turret;
        (turret = new Actor(this)).strength = slotIndex;
        turret.setType((byte) 6);
        turret.init((byte) (turret.flags | 4 | 8), (short) 0, (short) 0, true, 0L);
        turret.lifeSpan = 1000;
        return turret;
    }

    public final Actor spawnSprite(byte slotIndex, int x, int y) {
        Actor turret;
        (turret = createSprite(slotIndex)).position = packPoint(x, y);
        // strength holds this sprite's slot in spriteHealth. A slot saved with health 0 is an
        // already-destroyed sprite: it is marked acted, drawn as a wreck and never aims or fires.
        turret.health = this.spriteHealth[slotIndex];
        if (turret.health == 0) {
            turret.acted = true;
        }
        turret.prepare();
        return turret;
    }

    public final void removeSprite(Actor turret) {
        // Writes the health back to its slot so a later loadTiles from this grid restores it.
        spriteHealth[turret.strength] = turret.health;
        spriteCount--;
        // On level 4, energy mirrors the number of sprites left, which feeds the horizontal bar.
        if (currentLevelNumber() == 4) {
            energy = spriteCount;
        }
        if (randomBelow(3) == 0) {
            spawnRandom(turret.position, (byte) 0x4);
        }
        if (shootingSprite == turret) {
            shootingSprite = null;
        }
        if (randomBelow(3) == 0) {
            spawnEffect(turret.position, (byte) (randomBelow(2) + 1));
        }
    }

    public final void updateSprite(Actor turret, long playerPos) {
        if (turret.acted) {
            return;
        }
        long delta = subPoints(playerPos, turret.position);
        int angle = angleOf(delta);
        // Turns half of angleDelta toward the player on each update; the 360 keeps the sum
        // non-negative before the modulo. For example, if angleDelta gives 20 from rotation 350,
        // then (360 + 350 + 10) % 360 = 0.
        turret.rotation = (short) ((360 + turret.rotation + angleDelta(turret.rotation, angle) / 2) % 360);
        int time = clock.getElapsed();

        // Only one sprite at a time is chosen as the shooter. It is chosen on one update and fires
        // on a later one, and no new shooter is picked until spriteShotGap has passed since lastSpriteShot.
        if (this.shootingSprite == null && time - lastSpriteShot > spriteShotGap && randomBelow(3) == 0) {
            this.shootingSprite = turret;
            return;
        }

        if (this.shootingSprite == turret) {
            bulletCount += 2;
            // Two shots spread 2 degrees either side of the aim; (angle + 358) % 360 is angle - 2 wrapped
            // into 0..359.
            spawnEntity(turret, turret.computeStep(true, false, angle), (short) ((angle + 2) % 360), spriteShotSpeed, (byte) 0xe, false);
            spawnEntity(turret, turret.computeStep(false, true, angle), (short) ((angle + 358) % 360), spriteShotSpeed, (byte) 0xe, false);
            lastSpriteShot = time;
            this.shootingSprite = null;
        }
    }

    public final void drawSprite(Actor turret, int x, int y, int frame, int image) {
        if (turret.acted) {
            drawFrame(graphics, 7, x - 5, y - 5, 0);
            return;
        }
        drawFrame(graphics, image, x, y, frame);
    }

    public final void resetBoard(byte gridLevel) {
        Graphics g;
        (g = getOffscreenGraphics()).setColor(0);
        // 114 by 132 is the off-screen board: eleven 12-pixel rows high.
        g.fillRect(0, 0, 114, 132);

        drawDots(g, 0, 0, 0, 114, 132, 5, 5, 6710937);
        drawDots(g, 0, 0, 1, 114, 132, 5, 5, 11184861);
        this.boardRow = 0;
        this.tileReadPos = 0;
        this.spriteSlot = 0;
        this.lastRowDrawn = 0;
        this.sectionNumber = gridLevel;
    }

    public final void setLevelData(byte[] levelData) {
        this.levelTiles = levelData;
        this.burningCells = new int[0];
    }

    private final void drawGuide() {
        graphics.setColor(0);
        int top = -111 + fromFixed(scrollLine) % 12;
        // The off-screen board is drawn twice, one board height (132) apart, so the wrapped ring
        // buffer looks continuous while it scrolls.
        graphics.drawImage(getOffscreenImage(), -57, top - boardRow, 20);
        graphics.drawImage(getOffscreenImage(), -57, top + (132 - boardRow), 20);
    }

    public final void scrollLevel() {
        int scrolled = fromFixed(scrollLine);
        int rem = scrolled % 12;

        // Draws a new row only when the scroll position lands on a 12-pixel row boundary.
        // lastRowDrawn stores that position so a frame that does not scroll cannot draw the same row
        // twice.
        if (rem == 0) {
            if (this.lastRowDrawn != scrolled) {
                this.lastRowDrawn = scrolled;
                // Moves the ring-buffer row up one row with wraparound: (cursor + 120) % 132, so 0
                // becomes 120.
                this.boardRow = (this.boardRow + 132 - 12) % 132;
                int rowY = this.boardRow;
                Graphics g = getOffscreenGraphics();
                if (this.blankRows > 0) {
                    drawClearedRow(g, rowY);
                } else {
                    drawBoardRow(g, rowY);
                }
            }
        }
    }

    private final void drawBoardRow(Graphics g, int rowY) {
        // 11 cells per row, 12 px apart
        int cellX = -9;
        for (int i = 0; i < 11; i++) {
            // Each row uses 11 bytes of levelTiles, so the row can only be read in full if levelTiles's
            // length is a multiple of 11.
            byte cell = this.levelTiles[this.tileReadPos];
            int tile = cell - -128;
            drawCell(g, cellX, rowY, this.tileReadPos, tile);
            cellX += 12;
            this.tileReadPos++;
        }

        // Past the end of the data, level 6 stops by setting scrollSpeed to 0. Any other level restarts
        // the data as the next level, resets spriteSlot, and first scrolls 9 blank rows.
        if (this.tileReadPos > levelTiles.length - 1) {
            if (currentLevelNumber() == 6) {
                this.scrollSpeed = 0;
            } else {
                this.sectionNumber++;
                this.tileReadPos = 0;
                this.spriteSlot = 0;
                this.blankRows = 9;
                setStatusNumber(sectionNumber);
                sectorCuePending = true;
                captureCheckpoint();
            }
        }
    }

    private final void drawClearedRow(Graphics g, int rowY) {
        g.setColor(0);
        g.fillRect(0, rowY, 114, 12);
        drawDots(g, 0, rowY, 0, 114, 12, 3, 5, 6710937);
        drawDots(g, 0, rowY, 1, 114, 12, 3, 5, 11184861);
        this.blankRows--;
    }

    private final void drawCell(Graphics g, int x, int y, int dataOffset, int tileCode) {
        int colourIndex;
        // Lookup order matters: plain colour tiles come first, then sprite-spawning tiles, then
        // number tiles. Anything else is drawn as an image frame.
        if ((colourIndex = indexOfByte(plainTiles, tileCode)) != -1) {
            fillSquare(g, plainTileColors[colourIndex], x, y);
            if (tileCode == 99) {
                drawDots(g, x, y, 1, 11, 11, 0, 1, randomBelow(2) == 0 ? 11184861 : 6710937);
            }
        } else {
            int turretIndex;
            if ((turretIndex = indexOfInt(spriteTiles, tileCode)) != -1) {
                fillSquare(g, spriteTileColors[turretIndex], x, y);
                spawnTurret(g, x, y, tileCode);
            } else if (indexOfInt(gateTiles, tileCode) != -1) {
                if (currentLevelNumber() == 6) {
                    recordPoint(toFixedOffset(x + 12 - 57, 0), scrollLine + rowEntryOffset);
                }
                drawImageTile(g, x, y, tileCode);
            } else {
                drawImageTile(g, x, y, tileCode);
            }
        }

        // Burning cells are matched by data offset and drawn last, so they sit on top of the tile.
        if (indexOfInt(burningCells, dataOffset) != -1) {
            drawBurningCell(g, x, y);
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

    public final void addBurningCells(int amount) {
        int pos = burningCells.length;
        int[] offsets = new int[burningCells.length + amount];

        System.arraycopy(burningCells, 0, offsets, 0, burningCells.length);

        int i = 0;
        while (i < amount) {
            // Starts at a random offset and walks forward with wraparound to the first tile
            // isSolidTile accepts. If none is found in a full pass, that entry keeps the default
            // 0. The same offset can be picked twice.
            int idx = randomBelow(this.levelTiles.length);

            for (int j = 0; j < levelTiles.length; j++) {
                byte tile = (byte) (this.levelTiles[idx] - -128);
                if (isSolidTile(tile)) {
                    offsets[pos++] = idx;
                    break;
                }
                idx = (idx + 1) % this.levelTiles.length;
            }
            i++;
        }
        this.burningCells = offsets;
    }

    private final void drawImageTile(Graphics g, int x, int y, int tileCode) {
        int imageId;
        // The hundreds digit picks the image and the rest picks the imageId: 105 uses image 28,
        // imageId 4.
        switch (tileCode / 100) {
            case 1:
                imageId = 28;
                break;
            case 2:
                imageId = 29;
                break;
            default:
                imageId = 27;
                break;
        }
        drawFrame(g, imageId, x, y, (tileCode - 1) % 100);
    }

    private final void spawnTurret(Graphics g, int x, int y, int tileCode) {
        // No sprites are spawned while clearTime is non-zero.
        if (clearTime != 0) {
            return;
        }
        // spriteSlot is the running index into spriteHealth. It must stay below the count loadTiles sized
        // spriteHealth with, so the marked tiles met while scrolling must match those it counted.
        Actor turret = spawnSprite(this.spriteSlot, toFixedOffset(x + 6 - 57, 0), scrollLine + rowEntryOffset);
        this.spriteSlot++;
        if (turret.health == 0 && randomBelow(3) == 0) {
            spawnEffect(turret.position, (byte) 0x1);
        }
    }

    private final void drawBurningCell(Graphics g, int x, int y) {
        drawGlow(g, 3, x + 6, y + 3, 1000, 3000, 30, 0, randomBelow(1000), ringBase, ringFade, (byte) -1, burnGlow, burnGlow);
        drawFrame(g, 7, x, y, randomBelow(8));
        if (randomBelow(3) == 0) {
            // The smoke grows with spent energy: (energyMax - energy) * 3 / energyMax, plus 0 or 1. With
            // energyMax 30 and energy 10 that is 2 or 3. energyMax must not be 0. A result of 0 spawns
            // nothing.
            int smoke = this.energyMax - this.energy;
            spawnEffect(packPoint(toFixedOffset(x + 6 - 57, 0), scrollLine + rowEntryOffset), (byte) (smoke * 3 / this.energyMax + randomBelow(2)));
        }
    }

    private final void fillSquare(Graphics g, int color, int x, int y) {
        g.setColor(color);
        g.fillRect(x, y, 12, 12);
    }

    private final void drawDots(Graphics g, int x, int y, int layer, int areaW, int areaH, int baseCount, int spread, int color) {
        int count = maxOf(baseCount, randomBelow(spread + 1));
        g.setColor(color);
        int i = 0;
        while (i < count) {
            int px = x + randomBelow(areaW);
            int py = y + randomBelow(areaH);
            g.drawLine(px, py, px, py);
            i++;
        }

    }

    public final void redrawBackdrop() {
        drawGuide();
    }

    public final void initIcons() {
        if (icons == null) {
            icons = new Image[getMaxLevel() + 2];
        }
    }

    public final void drawMessage(String title, String message, boolean showDialog, int iconIndex) {
        fillArea(8388723L, 0);
        if (title != null) {
            drawTextFrame(562954256515082L, 2, title, 0x4 | getAnchorTop());
        }
        drawTextFrame(562997206188043L, 1, message, 0x4 | getAnchorTop());
        pushClip(563048745795586L);

        drawBorder();

        restoreClip();

        if (showDialog) {
            drawScreen(563070220632145L, false);
        }
    }

    public final int getLevelCount() {
        return countUnlocked();
    }

    public final int getMaxSlots(int index) {
        return 2;
    }

    public final String getLabel(int levelNumber) {
        return getString(50 + findUnlockedIndex(levelNumber));
    }

    public final void drawBoard(boolean drawWidgetFrame) {
        if (drawWidgetFrame) {
            fillArea(356490674208L, 0);
        }
        pushClip(360785641502L);
        int selectedRow = getPosition();
        int itemCount = getItemCount();

        int first = selectedRow - 1;

        int slot = 0;
        // the selected row and its neighbours above and below
        for (int item = first; item <= selectedRow + 1; ++item) {
            // slot advances even for skipped rows, so the selected row always lands in the middle
            // slot.
            if (item >= 0 && item <= itemCount - 1) {
                drawRow(item, slot, selectedRow);
            }
            slot++;
        }
        drawSelectionFrame(selectedRow);

        restoreClip();

    }

    public final void drawRow(int item, int slot, int selectedItem) {
        pushClipAt(7881660131049482L, 0, slot * rectHeight(7881660131049482L));
        String name = getItemName(item);

        int anchor = 0x4 | getAnchorTop();
        drawText(2, name, anchor);
        if (item != selectedItem) {
            // hatch over rows that are not selected
            int nameWidth = textWidth(2, name);
            graphics.setColor(0);

            for (int p = 1; p < height; p += 2) {
                graphics.drawLine(0, p, nameWidth, p);
            }
            for (int p = 1; p < nameWidth; p += 2) {
                graphics.drawLine(p, 0, p, height);
            }
        }
        restoreClip();

    }

    private final void drawSelectionFrame(int selectionIndex) {
        pushClip(416620216323L);

        int marginX = 26;
        int textW = textWidth(2, getItemName(selectionIndex));
        int itemHeight = height;

        int rightStart = marginX + textW + 2;

        int totalWidth = width;
        int inset = 1;
        // Drawn from the bottom up. The notch around the text widens by one pixel per row, and the
        // top row gets the lighter edge colour.
        for (int lineY = itemHeight - 1; lineY >= 0; lineY--) {
            graphics.setColor(lineY == 0 ? 7820680 : 4465237);

            int leftEnd = marginX - inset;
            int rightBegin = rightStart + inset;
            graphics.drawLine(0, lineY, leftEnd - 1, lineY);
            graphics.drawLine(rightBegin + 1, lineY, totalWidth - 1, lineY);

            graphics.setColor(7820680);

            graphics.drawLine(leftEnd, lineY, leftEnd, lineY);
            graphics.drawLine(rightBegin, lineY, rightBegin, lineY);
            inset++;
        }

        int itemValue;
        // Value 2 draws no indicator, lineY non-positive value draws lineY hollow ring, and lineY positive
        // value adds lineY white centre.
        if ((itemValue = getItemValue(selectionIndex)) != 2) {

            pushClip(2533669928239117L);
            graphics.setColor(5583718);

            graphics.fillArc(0, 0, width, height, 0, 360);
            graphics.setColor(0);
            graphics.fillArc(2, 2, width - 3, height - 3, 0, 360);
            if (itemValue > 0) {
                // second circle
                graphics.setColor(0xffffff);
                graphics.fillArc(4, 4, width - 6, height - 6, 0, 360);
            }
            restoreClip();
        }
        restoreClip();
    }

    public final void refreshScore() {
        drawCounters();
    }

    public final void showTitle() {
        fillArea(8388736L, 0);
    }

    public final void drawResults() {
        drawMenuPanels(true, false, true);
        int lastIcon = icons != null ? icons.length - 1 : -1;
        drawMessage(null, getString(0x9), false, lastIcon);
        drawTimeLine(281689733333002L, 281732683005962L, false);
    }

    public final void drawCounters() {
        // bestScore holds the best score and currentScore the current one.
        writeDecimal(bestDigits, bestScore);
        writeDecimal(scoreDigits, currentScore);
    }

    public final void drawTimeLine(long cur, long high, boolean center) {
        String liveString = this.getString(0xb);
        String bestString = this.getString(0xc);
        int w = rectWidth(cur);
        int labelWidth = maxOf(textWidth(1, liveString), textWidth(1, bestString));
        int padding = w / 15;

        int digitWidth = textWidth(1, "0000000");
        int indent = (labelWidth + padding + digitWidth);

        int startX = center ? (w - indent) / 2 : 0;

        pushClip(cur);
        drawTextAt(1, liveString, startX, 0,  0x4 | getAnchorTop());
        drawGlyphs(1, graphics, scoreDigits, 0, 7, startX + labelWidth + padding, 0,  0x4 | getAnchorTop());

        restoreClip();

        pushClip(high);

        drawTextAt(1, bestString, startX, 0,  0x4 | getAnchorTop());
        drawGlyphs(1, graphics, bestDigits, 0, 7, startX + labelWidth + padding, 0,  0x4 | getAnchorTop());

        restoreClip();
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
        this.currentScore += amount;
        // Clamped to seven digits so it fits scoreDigits and bestDigits.
        if (this.currentScore > 9999999) {
            this.currentScore = 9999999;
        } else if (this.currentScore < 0) {
            this.currentScore = 0;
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
        if (this.currentScore > this.bestScore) {
            this.bestScore = this.currentScore;
        }
    }

    public final void drawSwatch(int centerX, int centerY, int rectW, int rectH) {
        int t = clock.getElapsed();
        int wave = sinScaled(t, 128);
        int red = wave + 128;
        int green = wave + 128;
        int blue = 128;
        int color = (red << 16) | (green << 8) | blue;
        graphics.setColor(color);
        graphics.fillRect(centerX - rectW / 2 + 1, centerY - rectH / 2 + 1, rectW - 2, rectH - 2);
    }

    public final void createPlayer() {
        player = new Actor(this);
        player.setTypeAndRange((byte) 17, (byte) 8);
        player.init((byte) (player.flags | 2), scrollSpeed, (short) 90, false, 0L);
        player.health = 32;
        // Health 32 matches the maximum the player bar is scaled against. credits 2 matches the
        // two slots drawRows shows.
        player.position = packPoint(0, START_Y);
        player.prepare();
        credits = 2;
        friendlyShotCount = 0;
    }

	public final void resetPlayerState() {
		this.lastStepX = 0;
		this.lastShotTime = 0;
		this.lastContactTime = 0;
		if (this.player != null) {
			this.player.position = packPoint(0, this.START_Y);
			this.player.health = 32;
			this.player.acted = false;
			this.player.startTick = this.clock.getElapsed();
			this.player.jitter = (byte) randomBelow(127);
			this.player.previousPosition = 0L;
			this.friendlyShotCount = 0;
		}
	}
	public final void movePlayer(Actor actor, int time) {
		int levelNumber = this.currentLevelNumber();
		if (levelNumber == 6) {
			if (GameFlow.getState() == 31) {
				if (!this.isOnScreen(this.boss)) {
					int ex = unpackX(actor.position);
					int ey = unpackY(actor.position);
					// This keeps 90% of x per tick, so x=200 becomes 180, while y moves 30.
					int nx = (180 * ex / 200);
					actor.position = packPoint(nx, ey + 30);
					int diffX = nx - ex;
					this.lastStepX = (byte) (diffX > 0 ? 1 : (diffX < 0 ? -1 : 0));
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
		int moveX = stepX * this.MOVE_STEP_X;
		int moveY;
		if (stepY == 0) {
			moveY = scrollSpeed;
		} else {
			moveY = (scrollSpeed - (stepY * this.MOVE_STEP_Y));
		}
		int nx = unpackX(actor.position) + moveX;
		int ny = unpackY(actor.position) + moveY;
		int screenX = toScreenX(nx, 0);
		int screenY = toScreenY(ny, this.scrollLine);
		// Keep the sprite inside the playfield.
		if (screenX > 48) {
			nx = toFixed(48);
			// Zeroing moveX at the wall stops shots fired this tick from inheriting a sideways
			// offset the sprite never made.
			moveX = 0;
		} else if (screenX < -48) {
			nx = toFixed(-48);
			moveX = 0;
		}
		if (screenY < -84) {
			ny = this.scrollLine + toFixed(84);
		} else if (screenY > 11) {
			ny = this.scrollLine + toFixed(-11);
		}
		// The move is committed only when hasEnemyAt is false for the current spot;
		// previousPosition always holds the last committed spot.
		if (!actor.hasEnemyAt(actor.position)) {
			actor.previousPosition = actor.position;
			actor.position = packPoint(nx, ny);
		}
		// rapidFireTime is set by startRapidFire when a type 0 pickup is taken. For the next 500 ms a kind
		// 3 shot goes out every tick regardless of cooldown, and then rapidFireTime resets to -1.
		if (rapidFireTime != -1) {
			if (time - this.rapidFireTime > 500) {
				rapidFireTime = -1;
			} else if (stepX == this.lastStepX) {
				this.fireWeapon(time, moveX, 3);
			} else {
				this.fireWeapon(time, 0, 3);
			}
		} else {
			if (this.isOptionOn(2)) {
				this.autoFire(time, stepX, moveX);
			}
			if (shouldFire()) {
				fireWeapon(time, stepX == this.lastStepX ? moveX : 0, weaponLevel);
				this.hasFired = true;
			}
			// Needs comboLevel above 0, 1500 ms since the last use and a contact found. It costs 3
			// combo, floored at 0, and delays the boss's next retarget by 4000, capped at 6666.
			if (isPressed(9) && this.comboLevel > 0 && time - this.lastContactTime > 1500 && this.tryContact()) {
				this.playSoundSafely(16);
				this.comboLevel = (byte) maxOf(this.comboLevel - 3, 0);
				this.lastContactTime = time;
				this.adjustRetargetDelay(4000);
			}
		}
		// Stored after firing so the next tick can compare directions.
		this.lastStepX = (byte) stepX;
	}
	private boolean shouldFire() {
		if ((!isPressed(8) && !isKeyDown(53)) && !isKeyDown(35)) {
			return false;
		} else {
			return true;
		}
	}
	public final void startRapidFire() {
		this.rapidFireTime = this.clock.getElapsed();
	}
	/**
	 * The kind picks the cadence. 0 fires one alternating shot at most every 750 ms, 1 fires a
	 * pair every 750 ms and 2 a pair every 433 ms. 3 fires one alternating shot with no cooldown
	 * and leaves lastShotTime alone. Any other kind fires nothing.
	 */
	public final void fireWeapon(int time, int moveX, int kind) {
		int sinceShot = time - this.lastShotTime;
		int side = this.toFixed(this.player.sideSpeed());
		int ahead = this.toFixed(10);
		if (kind == 0) {
			if (sinceShot > 750) {
				this.fireBurst(moveX, side, ahead);
				this.lastShotTime = time;
			}
			return;
		} else
				if (kind == 1) {
					this.fireIfReady(time, moveX, side, ahead, sinceShot, 750);
				} else
						if (kind == 2) {
							this.fireIfReady(time, moveX, side, ahead, sinceShot, 433);
						} else
								if (kind == 3) {
									this.fireBurst(moveX, side, ahead);
								}
	}
	private final void fireIfReady(int time, int moveX, int side, int ahead, int elapsed, int gap) {
		if (elapsed > gap) {
			this.playSoundSafely(12);
			this.fireRight(moveX, side, ahead);
			this.fireLeft(moveX, side, ahead);
			this.lastShotTime = time;
		}
	}
	/**
	 * nextShotRight flips on each side fired, so successive bursts alternate right and left.
	 */
	private final void fireBurst(int moveX, int side, int ahead) {
		this.playSoundSafely(12);
		if (this.nextShotRight) {
			this.fireRight(moveX, side, ahead);
		} else {
			this.fireLeft(moveX, side, ahead);
		}
	}
	private final void fireLeft(int moveX, int side, int ahead) {
		this.spawnEntity(this.player, packPoint(-side + moveX, ahead), this.player.rotation,
				this.SHOT_SPEED, (byte) 10, true);
		this.nextShotRight = true;
	}
	private final void fireRight(int moveX, int side, int ahead) {
		this.spawnEntity(this.player, packPoint(side + moveX, ahead), this.player.rotation,
				this.SHOT_SPEED, (byte) 10, true);
		this.nextShotRight = false;
	}
	/**
	 * The boss restarts with the slowest retarget (6666) and a rising velocity from LOW_SPEED. In
	 * level 5 it starts 500 to a random side of the player.
	 */
	public final void spawnBoss() {
		int levelNumber = this.currentLevelNumber();
		this.lastBossShot = 0;
		this.bossShooting = false;
		this.retargetDelay = 6666;
		this.driftX = 0;
		this.bobRising = true;
		this.bobSpeed = this.LOW_SPEED;
		this.boss = new Actor(this);
		this.boss.setTypeAndRange((byte) 16, (byte) 8);
		int ex = unpackX(this.player.position);
		if (levelNumber == 5) {
			ex += (randomBelow(2) == 0 ? -500 : 500);
		}
		int ey = unpackY(this.player.position) + this.LOW_SPEED;
		this.boss.init((byte) (this.boss.flags | 2), this.scrollSpeed, (short) 90, false, packPoint(ex, ey));
		this.boss.health = 40;
		this.boss.prepare();
		this.hudVisible = true;
		this.energyMax = this.boss.health;
		this.energy = this.boss.health;
	}
	public final void swayTarget(Actor actor) {
		if (scrollSpeed == 0) {
			if (GameFlow.getState() == 31) {
				actor.moveSpeed = 20;
			} else {
				actor.moveSpeed = 0;
			}
		}
		int levelNumber = this.currentLevelNumber();
		actor.moveTowardTarget();
		int now;
		// driftX is the x the boss drifts toward. A new one is drawn every retargetDelay ms: 0 in level
		// 6, otherwise in [-DRIFT_RANGE/2, DRIFT_RANGE/2).
		if ((now = this.clock.getElapsed()) - this.lastDriftTime > this.retargetDelay) {
			if (levelNumber == 6) {
				this.driftX = 0;
			} else {
				this.driftX = (short) (randomBelow(this.DRIFT_RANGE) - (this.DRIFT_RANGE / 2));
			}
			this.lastDriftTime = now;
		}
		int ex = unpackX(actor.position);
		int moveX = 0;
		// The horizontal step is capped at 25 per tick either way.
		if (ex > this.driftX) {
			moveX = this.maxOf(-25, this.driftX - ex);
		} else if (ex < this.driftX) {
			moveX = this.minOf(25, this.driftX - ex);
		}
		// bobSpeed runs between LOW_SPEED and MAX_SPEED. It rises by 4 (1 in level 6) until it passes
		// MAX_SPEED, then falls by 4 (2 in level 6). Only the change from prevVel moves the actor,
		// so y bobs.
		short prevVel = this.bobSpeed;
		if (levelNumber == 6 && this.blankRows < 3) {
			// This eases 10% per tick toward SETTLE_SPEED, e.g. 100 toward 0 gives 90.
			this.bobSpeed = (short) ((180 * this.bobSpeed + 20 * SETTLE_SPEED) / 200);
		} else if (this.bobRising) {
			this.bobSpeed = (short) (prevVel + (levelNumber == 6 ? 1 : 4));
			if (this.bobSpeed > this.MAX_SPEED) {
				this.bobSpeed = (short) (prevVel - (levelNumber == 6 ? 2 : 4));
				this.bobRising = false;
			}
		} else {
			this.bobSpeed = (short) (prevVel - (levelNumber == 6 ? 2 : 4));
			if (this.bobSpeed < this.LOW_SPEED) {
				this.bobSpeed = (short) (prevVel + (levelNumber == 6 ? 1 : 4));
				this.bobRising = true;
			}
		}
		actor.tryMove(actor,
				packPoint(unpackX(actor.position) + moveX, unpackY(actor.position) + this.bobSpeed - prevVel));
		this.trackTarget(actor, moveX, now);
	}
	/**
	 * Once bossShooting is set, the boss fires a pair at most every 1500 ms. It fires on 7 of 10
	 * rolls; a failed roll leaves lastBossShot unchanged, so it retries next tick.
	 */
	public final void trackTarget(Actor actor, int moveX, int now) {
		int sinceHit = now - this.lastBossShot;
		if (this.bossShooting && sinceHit > 1500) {
			if (this.randomBelow(10) > 2) {
				int side;
				int x1 = -(side = this.toFixed(actor.sideSpeed())) + moveX;
				int ahead = this.toFixed(22);
				this.spawnEntity(actor, packPoint(x1, ahead), actor.rotation, this.SHOT_SPEED, (byte) 10, true);
				this.spawnEntity(actor, packPoint(side + moveX, ahead), actor.rotation, this.SHOT_SPEED, (byte) 10, true);
				this.friendlyShotCount += 2;
				this.lastBossShot = now;
			}
		}
	}
	/**
	 * retargetDelay stays in 500..6666, which fits the short cast. Enemy spawns subtract 1000, homing
	 * hits 2000 and contacts add 4000.
	 */
	public final void adjustRetargetDelay(int amount) {
		this.retargetDelay = (short) clampInt(this.retargetDelay + amount, 500, 6666);
	}
	/**
	 * At most 4 type 18 actors exist at once. When at is Long.MIN_VALUE, the spawn point comes
	 * from the rotation band chosen below.
	 */
	public final Actor spawnEnemy(long at) {
		if (countType(18) >= 4) {
			return null;
		}
		this.spawnTimer = clock.getElapsed();
		Actor enemy = createEnemy();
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
		enemy.init((byte) (enemy.flags | 2), this.ENEMY_SPEED, (short) 0, true,
				(at == Long.MIN_VALUE ? offsetPosition(kind, 0, this.scrollLine) : at));
		enemy.health = 1;
		enemy.prepare();
		// spawnDelay drops by 100 per spawn and stops once it reaches 1000 (3000, 2900, ... 1000).
		if (this.spawnDelay > 1000) {
			this.spawnDelay -= 100;
		}
		this.adjustRetargetDelay(-1000);
		if (currentLevelNumber() != 6) {
			this.bossShooting = true;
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
			if ((now = clock.getElapsed()) - actor.spawnTick > 3000) {
				if (now - actor.lastStrikeTick > 2000) {
					actor.target.takeDamage(actor, 2, false);
					actor.lastStrikeTick = now;
					this.adjustRetargetDelay(-2000);
				}
			}
			return;
		}
		if (actor.contactMarked) {
			actor.moveSpeed = (short) ((actor.moveSpeed + this.scrollSpeed) / 2);
			actor.rotation = (short) ((actor.rotation + 90) / 2);
		}
		// Even jitter values home on the player, odd ones on the boss.
		int onPlayer;
		long delta = subPoints(
				(onPlayer = (actor.jitter % 2 == 0 ? 1 : 0)) != 0 ? this.player.position : this.boss.position,
				actor.position);
		int ex = unpackX(delta);
		int ey = unpackY(delta);
		int dist = isqrt(ex * ex + ey * ey);
		if (actor.getAge() > 3000 && dist < (onPlayer != 0 ? this.player.hitRadius : this.boss.hitRadius)) {

			actor.moveSpeed = 0;
			actor.targetOffset = delta;
			actor.target = (onPlayer != 0 ? this.player : this.boss);
			actor.spawnTick = clock.getElapsed();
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
			this.contactTime = this.clock.getElapsed();
		}
		return found;
	}
	/**
	 * Marks every active type 18 actor within 85 of the player. clearContacts then kills exactly
	 * the marked ones, so the two calls work as a pair.
	 */
	public final boolean scanContacts() {
		boolean hit = false;
		int px = this.toScreenX(this.unpackX(this.player.position), 0);
		int py = this.toScreenY(this.unpackY(this.player.position), this.scrollLine);
		Actor entity = this.actorList;
		while (entity != null) {
			if (entity.type == 18) {
				if (entity.active) {
					int tx = this.toScreenX(this.unpackX(entity.position), 0);
					int ty = this.toScreenY(this.unpackY(entity.position), this.scrollLine);
					int dx = px - tx;
					int dy = py - ty;
					if (this.isqrt(dx * dx + dy * dy) < 85) {
						entity.contactMarked = true;
						hit = true;
					}
				}
			}
			entity = entity.nextActive();
		}
		return hit;
	}
	public final void clearContacts() {
		Actor entity = this.actorList;
		while (entity != null) {
			if (entity.type == 18) {
				if (entity.active) {
					if (entity.contactMarked) {
						entity.health = 0;
					}
				}
			}
			entity = entity.nextActive();
		}
		this.contactTime = -1;
	}
	public final Actor findHomer() {
		Actor entity = this.actorList;
		while (entity != null) {
			if (entity.type == 18) {
				return entity;
			}
			entity = entity.nextActive();
		}
		return null;
	}
	public final void drawIndicator(int time, int startX, int startY) {
		if (time - this.contactTime < 1000) {
			drawLinkedLine(startX, startY,
					toScreenX(this.unpackX(this.player.position), 0),
					toScreenY(this.unpackY(this.player.position), this.scrollLine) + 5,
							10, 16777215, 39423);
		}
	}
	/**
	 * Each wave has a 50% chance to allow a bonus drop and the mode 15 cue.
	 */
	public final void startWave(int spawnTime) {
		this.waveStart = spawnTime;
		this.waveHasBonus = (this.randomBelow(2) == 0);
		this.waveCueDone = false;
	}
	public final Actor spawnBonus(int kind) {
		if (bonusItems >= this.maxBonus) {
			return null;
		}
		Actor bonus = createBonus();
		if (bonus == null) {
			return null;
		}
		// Only an actor that was not already active raises bonusItems, so a reused active one is not
		// counted twice.
		if (!bonus.active) {
			this.bonusItems++;
		}
		bonus.init((byte) (bonus.flags | 0x04 | 0x10), BONUS_SPEED, (short) this.randomBelow(360),
				true, offsetPosition(kind, 0, scrollLine));
		bonus.setTypeAndRange((byte) 15, (byte) 11);
		bonus.lifeSpan = 17500;
		bonus.health = 1;
		bonus.prepare();
		return bonus;
	}
	public final void updateSpawns() {
		int now = this.clock.getElapsed();
		int remaining = this.waveLength - (now - this.waveStart);
		// The cue fires once per wave, in its last 1500 ms.
		if (!this.waveCueDone && this.waveHasBonus && remaining < 1500) {
			this.playSoundSafely(15);
			this.waveCueDone = true;
		}
		if (now - this.waveStart < this.waveLength) {
			return;
		}
		if (this.waveHasBonus) {
			if (bonusItems < this.maxBonus) {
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
		if ((tracked = this.tracksPlayer ? this.player : this.boss) != null) {
			int bearing;
			if ((bearing = angleOf(subPoints(tracked.position, actor.position))) != actor.rotation) {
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
		if (maxBonus <= 0) {
			return;
		}
		if (bonusItems == 0) {
			int left = waveLength - (time - waveStart);
			if (!waveHasBonus || left <= 0 || left > 1500 || GameFlow.getState() != 1) {
				return;
			}
		}
		Actor focus;
		int radius = (focus = this.tracksPlayer ? this.player : this.boss).range + 5;
		int gx = toScreenX(unpackX(focus.position), 0);
		int gy = toScreenY(unpackY(focus.position), this.scrollLine);
		int x0 = gx - radius;
		int x1 = gx + radius;
		int y0 = gy - radius;
		int y1 = gy + radius;
		int arm = maxOf(4, 6);
		// Dark outline first, then the blinking corner brackets on top.
		this.graphics.setColor(0);
		this.graphics.fillRect(x0 - arm + 2 - 1, y0 - 1, arm + 2, 4);
		this.graphics.fillRect(x0 - 1, y0 + 2 - arm - 1, 4, (arm - 2) + 2);
		this.graphics.fillRect(x1 - 2, y1 - 2 - 1, 4, arm + 2);
		// Outline rectangles are one pixel larger than the matching bright ones drawn next.
		this.graphics.fillRect(x1 - arm + arm, y1 - 2 - 1, (arm - 2) + 2, 4);
		this.graphics.setColor(this.scaleColor(16776960, this.clock.getElapsed(), 3));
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
				this.startRapidFire();
				if (this.weaponLevel < 2) {
					this.weaponLevel++;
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
				startShockwave(false, actor);
			break;
			case 3:
				if (actor.type == 16) {
					return false;
				}
				if (this.comboLevel < 16) {
					this.comboLevel = (byte) this.minOf(this.comboLevel + 12, 16);
				}
			break;
			case 4:
				if (actor.type == 17) {
					if (actor.health < 32) {
						// Type 17 heals up to 32, the same value resetPlayerState gives the player;
						// others heal up to 40.
						actor.health = (byte) this.minOf(actor.health + 12, 32);
					}
				} else {
					if (actor.health < 40) {
						actor.health = (byte) this.minOf(actor.health + 12, 40);
					}
				}
			break;
		}
		this.playSoundSafely(14);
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
		switch (this.randomBelow(19)) {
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
				int levelNumber;
				if ((levelNumber = this.currentLevelNumber()) != 5 && levelNumber != 6) {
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
		(item = createPickup(type)).init((byte) 9, (short) 2, (short) 270, false, position);
		item.health = 1;
		item.lifeSpan = 10000;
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
	public final boolean spawnNextGroup() {
		if (this.clearTime > 0) {
			return false;
		}
		if (this.pendingMob == null) {
			return false;
		}
		this.pendingMob.prepare();
		this.pendingMob.resetFireTimer();
		this.pendingMob.loadStep();
		while (this.recordsLeft > 0) {
			ShooterActor mob;
			(mob = this.readEntity()).prepare();
			mob.resetFireTimer();
			mob.loadStep();
		}
		this.pendingMob = this.readEntity();
		return true;
	}

    public byte bulletCount;

    // Reads the next entity record from the level data; records come in groups counted down here.
    public final ShooterActor readEntity() {
        // groupsLeft counts the record groups still to open and recordsLeft the records left in the
        // current group; when both are zero the level has no more entities and null is returned.
        if (groupsLeft == 0) {
            if (recordsLeft == 0)
                return null;

            --recordsLeft;
        } else if (recordsLeft == 0) {
            --groupsLeft;
            // A new group starts with a short count; one is taken off because the record read just
            // below is the first of the group, so a count of 5 leaves 4. The cast to byte wraps
            // counts above 128.
            recordsLeft = (byte) (nextShort() - 1);
        } else
            --recordsLeft;

        // Field order is fixed (kind, drop, x, y as a short, skip, fireInterval, firstShot, then stepCount triples)
        // and every read advances bytePos, so reordering these lines shifts every later record.
        final byte kind = levelBytes[bytePos++];
        final byte drop = levelBytes[bytePos++];
        // Source x is rescaled by 10*114/176 with integer division toward zero: a byte of 88 gives
        // 570, and a byte of -88 gives -570.
        final int x = levelBytes[bytePos++] * 10 * 114 / 176;
        // y is scaled to three quarters, so 400 becomes 300.
        final int y = nextShort() * 12 / 16;
        final byte skip = levelBytes[bytePos++];
        // Speed bytes are scaled by 10000/60: 6 becomes 1000 and 3 becomes 500.
        final int fireInterval = levelBytes[bytePos++] * 100 * 100 / 60;
        // The widest inputs give 21166 and -21333, so the short cast never wraps.
        final short firstShot = (short) (levelBytes[bytePos++] * 100 * 100 / 60);

        final long position = packPoint(x, y);
        ShooterActor entity = createCraft(mapEntityKind(kind), typeCode(drop), position, fireInterval, firstShot);

        final byte stepCount = levelBytes[bytePos++];

        // A stepCount of zero gives an empty schedule; a byte above 127 reads as negative, and Java then
        // throws NegativeArraySizeException.
        final int[][] stepTable = new int[3][stepCount];

        for (int i = 0; i < stepCount; i++) {
            stepTable[0][i] = levelBytes[bytePos++] * 100 * 100 / 60;
            stepTable[1][i] = levelBytes[bytePos++] * 10 * 114 / 176;
            // Third schedule value is scaled by 115/190, so 38 becomes 23.
            stepTable[2][i] = levelBytes[bytePos++] * 115 / 190;
        }

        entity.setSchedule(stepTable);

        // When skip exceeds 1 the following record is read as well and its entity is returned
        // instead; this is null if no records remain.
        if (skip > 1) {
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
                // Kinds other than 0, 1 and 2 reach createCraft as -1.
                return -1;
        }
    }

    public final int readOptions(byte[] buffer, int offset) {
        return this.loadOptions(buffer, offset);
    }

    public final int writeOptions(byte[] buffer, int offset) {
        return this.saveOptions(buffer, offset);
    }

    public final void reloadOptions() {
        this.ensureOptionValues();
        this.resetOptions();
    }

    public final void playSoundSafely(int slot) {
        // Any Exception from playSound is discarded, so callers get no sign that the slot did not
        // change.
        try {
            this.playSound(slot);
        } catch (Exception ignored) {

        }
    }

    public final void refreshSoundSafely() {
        try {
            this.refreshSound();
        } catch (Exception ignored) {

        }
    }

    public final void setTypingSpeed() {
        final int dpad = this.dpadDirection();

        final Dialog panel = getStateDialog();

        final int now = GameFlow.getTime();
        // Direction 0, 1 and 4 start the dialog at 150, 250 and 75; any other direction starts
        // nothing.
        switch (dpad) {
            case 0:
                panel.setInterval(150, now);
                return;
            case 1:
                panel.setInterval(250, now);
                return;
            case 4:
                panel.setInterval(75, now);
                break;
            default:
                break;
        }
    }

    public final void updateFrame() {
        clock.refresh();
        int now = clock.getElapsed();

        int levelNumber = currentLevelNumber();
        if (GameFlow.getState() == 1) {
            // A pending game over skips the rest of the frame, so nothing scrolls, spawns or
            // updates.
            if (this.gameOverPending) {
                GameFlow.selectOption(29);
                return;
            }
            // One-shot request: cleared as soon as it is sent.
            if (sectorCuePending) {
                GameFlow.selectOption(36);
                sectorCuePending = false;
            }
            // Win and loss checks run at most once per 2300 ms of clock time, not every frame.
            if (now - this.lastOutcomeCheck > 2300) {
                this.checkLevelEnd(now, levelNumber);
                this.lastOutcomeCheck = now;
            }
        }

        // Scroll advances by scrollSpeed per frame; a scrollSpeed of 0 freezes the scroll and the level-6
        // spawns.
        this.scrollLine += this.scrollSpeed;

        // Bring in the pending entities that have scrolled into range.
        ShooterActor spawn;
        // The low 32 bits of a packed position hold y. The loop has no body, so spawnNextGroup must
        // either move pendingMob on or return false, or the loop never ends.
        while (this.player.isReady() && (spawn = pendingMob) != null
                && (int) (spawn.position & 0xffffffffL) - scrollLine < maxDistance
                && this.spawnNextGroup()) {
        }

        updateActors();

        // flashTime of -1 means idle. From 334 to 1000 ms after startShockwave, clearHazards
        // runs every frame; after 1000 ms the window closes.
        if (flashTime != -1) {
            int elapsed;
            if ((elapsed = now - flashTime) > 1000) {
                flashTime = -1;
            } else if (elapsed > 1000 / 3) {
                clearHazards();
            }
        }

        // contactTime is not reset here, so clearContacts repeats every frame until something
        // else sets it back to -1.
        if (contactTime != -1 && now - contactTime > 1000) {
            clearContacts();
        }

        switch (levelNumber) {
            case 2:
                updateSpawns();
                break;
            case 3:
                updateLevelThree(now);
                break;
            case 4:
                updateLevelFour(now);
                break;
            case 5:
                checkBossSpawn(now);
                break;
            case 6:
                if (scrollSpeed != 0) {
                    updateSpawns();
                }
                break;
            default:
                break;
        }

        if (boardLoaded) {
            scrollLevel();
        }
    }

    public final void useBomb() {
        // Runs at most once per 1500 ms; the combo drops by 3 but never below 0.
        if (clock.getElapsed() - lastContactTime > 1500 && tryContact()) {
            playSoundSafely(16);
            comboLevel = (byte) maxOf(comboLevel - 3, 0);
            lastContactTime = clock.getElapsed();
            adjustRetargetDelay(4000);
        }
    }

    private void checkBossSpawn(int currentTime) {
        // Needs spawnDelay ms since spawnTimer, a live boss and a queued entity all at once.
        if (currentTime - spawnTimer > spawnDelay && boss != null && pendingMob != null) {
            spawnEnemy(Long.MIN_VALUE);
        }
    }

    private void updateLevelFour(int currentTime) {
        // clearTime of 0 means not yet set, so this block runs once. A clock value of exactly 0
        // would leave it looking unset and repeat the block.
        if (this.clearTime == 0 && spriteCount == 0) {
            clearHazards();
            expireType(6);
            expireType(23);
            this.clearTime = currentTime;
        }

        updateSpawns();
        // Field empty: switch to the wave state.
        if (pendingMob == null && maxBonus == 0 && findActiveEnemy() == null) {
            maxBonus = 2;
            waveLength = 100;
            waveStart = clock.getElapsed() + 7000;
        }
    }

    private void updateLevelThree(int currentTime) {
        if (this.clearTime == 0 && energy <= 0) {
            player.health = 0;
            clearHazards();
            expireType(23);
            this.clearTime = currentTime;
        }
    }

    private void checkLevelEnd(int now, int levelNumber) {
        if (GameFlow.getState() != 1) return;

        // Check loss condition
        if (player.health == 0) {
            if (credits == 0) {
                GameFlow.selectOption(33);
                return;
            }
            GameFlow.selectOption(31);
            return;
        }

        // Handle level-specific completion logic
        switch (levelNumber) {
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
                checkLevelThree(now);
                return;
            case 4:
                checkLevelFour(now);
                return;
            case 5:
                checkLevelFive();
                return;
            case 6:
                checkLevelSix();
                return;
            default:
                System.err.println("Invalid level selection: " + levelNumber);
                break;
        }
    }

    private void checkLevelSix() {
        if (energy > 0 && scrollSpeed == 0 && spriteCount <= 0) {
            completeLevel();
        } else if (energy <= 0) {
            GameFlow.selectOption(31);
        }
    }

    private void checkLevelFive() {
        if (isFieldClear() && findHomer() == null) {
            completeLevel();
        } else if (energy <= 0) {
            GameFlow.selectOption(31);
        }
    }

    private void checkLevelFour(int currentTime) {
        // Check win: timer exceeded
        if (isTimedOut(currentTime)) {
            completeLevel();
        }
    }

    private void checkLevelTwo() {
        // Check win: field clear and bulletCount zero
        if (isFieldClear() && bulletCount == 0) {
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
        return pendingMob == null && findActiveEnemy() == null;
    }

    private boolean isTimedOut(int currentTime) {
        // True only once clearTime is set and more than 2000 ms have passed: with clearTime 5000
        // it first holds at 5001+2000.
        return clearTime > 0 && currentTime - clearTime > 2000;
    }

    public final void clearOverlay() {
        dimStars = null;
    }

    public final void completeLevel() {
        addScore(250);
        GameFlow.selectOption(32);
    }

    public final void resetAll() {
        this.clearHeld();
        this.clearPressed();
        this.resetLevelState();
        loadGame();
    }

    public final void playMenuMusic() {
        this.playSoundSafely(1);
    }

    public final void unlockNextLevel() {
        int nextSlot;
        if ((nextSlot = nextUnlockedIndex(findUnlockedIndex(levelIndex))) != -1) {
            unlockedLevels[nextSlot] = true;
        }
        // glowLevel survives while invulnerable is set.
        if (!invulnerable) glowLevel = 0;
        clearCheckpoint();
        saveGame();
    }

    public final void advanceLevel() {
        int nextSlot;
        // Only moves on from slots below 5; levelIndex is stored as a count of unlocked slots, not
        // a slot number.
        if (findUnlockedIndex(levelIndex) < 5 && (nextSlot = nextUnlockedIndex(findUnlockedIndex(levelIndex))) != -1) {
            levelIndex = countUnlockedUpTo(nextSlot);
        }
        if (!invulnerable) glowLevel = 0;
        weaponLevel = 0;
    }

    public final int findFirstUnlocked() {
        for (int i = 0; i < unlockedLevels.length; i++) {
            if (unlockedLevels[i]) return i;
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
        int slot = 0;
        int remaining = level;
        while (!isUnlocked(slot) || remaining > 0) {
            slot = nextUnlockedIndex(slot);
            remaining--;
        }
        return slot;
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
     * Slots 0 to 5 are always unlocked here; unlockedLevels holds the saved unlock flags separately.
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
        if (!invulnerable) {
            glowLevel = 0;
        }
        if (credits > 0) {
            // Consumed by restoreCheckpoint, which takes a credit for it.
            retryPending = true;
        }
    }

    public final void restartLevel() {
        this.updateHighScore();
        this.resetPlayer();
        this.drawCounters();
        clearCheckpoint();
    }

    public final void onGameOver() {
        this.updateHighScore();
        this.playSoundSafely(6);
    }

    public final void resetLevelState() {
        releaseCache();
        if (player == null) createPlayer();
        else resetPlayerState();
        if (!invulnerable) glowLevel = 0;
        comboLevel = 0;
        credits = 2;
        weaponLevel = 0;
        rapidFireTime = -1;
        currentScore = 0;
        clearCheckpoint();
    }

    public final void requestReset() {
        this.resetRequested = true;
    }

    public final void pauseClock() {
        clock.pause();
    }

    public final void enterPlay() {
        clock.start();
        this.refreshSoundSafely();
        // The reset is applied after the update, so the update runs once more in the old position.
        if (this.resetRequested) {
            this.setPosition(0);
            this.resetRequested = false;
        }
    }

    public final void startMenu() {
        clock.pause();
        this.playLevelStartSound();
    }

    public final void stopAndReset() {
        clock.reset();
        this.resetGameState();
    }

    public final void enableDoubleDamage() {
        if (!this.isOptionOn(3)) {
            this.toggleOption(3);
        }
    }

    public final boolean isDoubleDamage() {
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
        int flowState = GameFlow.getState();

        // Codes that test state 1 only act during play; codes without that test act in any state.
        if (flowState == 1 && code == 30754) {
            completeLevel();
            return;
        }

        if (flowState == 1 && code == 12869) {
            this.restartLevel();
            GameFlow.selectOption(33);
            return;
        }

        if (code == 34387) {
            this.unlockAll();
            return;
        }

        if (flowState == 1 && code == 16934) {
            this.unlockAll();
            saveGame();
            stopAndReset();
            levelIndex = countUnlockedUpTo(findLastUnlocked());
            unlockNextLevel();
            GameFlow.selectOption(35);
            return;
        }

        if (flowState == 1 && code == 25719) {
            spawnBonus(3);
            return;
        }

        if (flowState == 1 && code == 21589) {
            credits = 0;
            player.health = 0;
            return;
        }

        if (code == 29763) {
            if (invulnerable) {
                invulnerable = false;
                glowLevel = 0;
                return;
            }
            invulnerable = true;
            glowLevel = 3;
            return;
        }
        if (code == 25161) {
            if (this.boss != null) this.boss.health = 127;

            // 127 is the largest byte value.
            energyMax = 127;
            energy = 127;
            return;
        }
        if (code == 29234) {
            comboLevel = 127;
            comboMax = 127;
            energyMax = 127;
            energy = 127;
            return;
        }

        if (code == 33335) {
            invulnerable = true;
            glowLevel = 3;
            if (this.boss != null) this.boss.health = 127;

            comboLevel = 127;
            comboMax = 127;
            energyMax = 127;
            energy = 127;
            return;
        }

        if (code == 29287) {
            addScore(5000);
        }
    }

    public final int getMaxLevel() {
        return 6;
    }

    public final int countUnlocked() {
        int count = 0;
        for (int i = 0; i < unlockedLevels.length; i++) {
            if (unlockedLevels[i]) count++;
        }
        return count;
    }

    public final void unlockAll() {
        for (int i = 0; i < 6; i++) {
            if (isUnlocked(i)) {
                unlockedLevels[i] = true;
            }
        }
    }

    public final void playLevelStartSound() {
        this.refreshSoundSafely();
        this.playSoundSafely(3);
    }

    // Zeroes the health of vehicles and actors of kind 15 and 18.
    public final void clearHazards() {
        for (Actor current = this.actorList; current != null; current = current.nextActive()) {
            byte kind;
            if (Actor.isEnemyCraft(kind = current.type) || kind == 18 || kind == 15) {
                current.health = 0;
            }
        }
    }

    public final void startShockwave(final boolean alt, final Actor collector) {
        flashTime = clock.getElapsed();
        this.flashAlt = alt;
        this.flashOnPlayer = collector == this.player;
    }

    public final void onBaseReached() {
        if (currentLevelNumber() == 3) {
            this.drainEnergy(3);
            addBurningCells(3);
        }
    }

    private final void resetGameState() {
        removeAllActors();

        friendlyShotCount = 0;
        shotCount = 0;
        drain = 0;

        boss = null;

        scrollLine = 0;

        this.resetPlayerState();

        // startWave reuses waveLength, which this method does not reset.
        startWave(waveLength);
        spawnTimer = 0;
        recordedPoints = null;
        spriteHealth = null;
        levelTiles = null;
        burningCells = null;

        brightStars = null;
        dimStars = null;

        offscreenGraphics = null;
        offscreen = null;
    }

    public final ShooterActor findActiveEnemy() {
        for (Actor a = this.actorList; a != null; a = a.nextActive()) {
            if (a instanceof ShooterActor && a.isReady()) {
                return (ShooterActor) a;
            }
        }
        return null;
    }

    public final boolean isOnScreen(final Actor actor) {
        if (actor == null) return false;
        // x is measured from 0 and y from the scroll line scrollLine.
        return isWithinBounds(toScreenX(unpackX(actor.position), 0), toScreenY(unpackY(actor.position), scrollLine), actor.range);
    }

    public static final boolean isWithinBounds(final int x, final int y, final int margin) {
        // The box is wider upward than downward, and the radius widens every edge: with margin of 10, y
        // may run from -109 to 33 and x from -67 to 67.
        if (y >= -99 - margin && y <= 23 + margin && x <= 57 + margin && x >= -57 - margin) {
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
        for (int i = 0; i < unlockedLevels.length; i++) {
            unlockedLevels[i] = buffer[p++] == 1;
        }

        p += 4;
        bestScore = readInt(buffer, p);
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
            highScoreTexts[i] = new String(this.nameBuffer);

            p += 4;
        }

        return p;
    }

    public final int writeSaveData(final byte[] buffer, int p) {
        for (int i = 0; i < unlockedLevels.length; i++) {
            buffer[p++] = unlockedLevels[i] ? (byte) 1 : (byte) 0;
        }

        p += 4;
        writeInt(bestScore, buffer, p);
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
        this.bestScore = 0;
        // Only slot 0 is forced on; other unlock flags keep their current values.
        unlockedLevels[0] = true;
    }

    public final void captureCheckpoint() {
        // Stores how many record groups have been opened so far.
        skipCount = (byte) (groupCount - groupsLeft - (pendingMob != null ? 1 : 0));
        savedScroll = this.scrollLine;
        savedSection = sectionNumber;

        if (spriteHealth == null) {
            this.savedSpriteHealth = null;
        } else {
            // The tiles are copied, so later changes to tiles do not alter the checkpoint.
            this.savedSpriteHealth = new byte[spriteHealth.length];
            System.arraycopy(spriteHealth, 0, this.savedSpriteHealth, 0, spriteHealth.length);
        }

        this.savedEnergy = energy;
        this.savedPlayerPos = this.player.position;
        this.hasCheckpoint = true;
    }

    public final void clearCheckpoint() {
        skipCount = 0;
        savedScroll = 0;
        savedSection = 1;
        savedSpriteHealth = null;
        savedEnergy = 20;
        // These values match the field initialisers, so a fresh game and a cleared checkpoint
        // restart alike.
        savedPlayerPos = packPoint(0, START_Y);
        hasCheckpoint = false;
    }

    public final void restoreCheckpoint() {
        System.gc();
        this.playLevelStartSound();

        lastDriftTime = 0;
        lastOutcomeCheck = 0;
        lastFlash = 0;
        clearTime = 0;
        Actor.pendingCount = 0;
        flashTime = -1;
        contactTime = -1;
        scrollLine = savedScroll;
        lastShotTime = 0;
        lastContactTime = 0;
        hasFired = false;
        rapidFireTime = -1;
        lastSpriteShot = -1;
        spriteShotGap = 5833;
        shootingSprite = null;
        waveLength = 4500;
        tracksPlayer = true;
        startWave(waveLength);

        sectionNumber = savedSection;
        // When resuming a checkpoint, updateFrame sends option 36 once.
        sectorCuePending = hasCheckpoint;

        scrollSpeed = 4;
        bulletCount = 0;
        entryTime = clock.getElapsed();
        settled = false;

        this.player.position = savedPlayerPos;
        if (!this.player.active) {
            this.player.moveTo(this.player.position);
        }

        if (retryPending) {
            // Credits never go below 0.
            if (credits > 0) credits--;
            retryPending = false;
        }

        blankRows = 9;

        if (dimStars == null) {
            dimStars = new short[2][3];
        }

        initStarField(dimStars);

        switch (currentLevelNumber()) {
            case 1:
                startPlainLevel();
                return;
            case 2:
                startTrainingLevel();
                return;
            case 3:
                startGuidedLevel();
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
                System.err.println("Invalid level selection: " + currentLevelNumber());
                return;
        }
    }

    private void initLevelSix() {
        loadLevel(levelIndex, thirdGuideChunk());
        recordedPoints = null;
        pointIndex = 0;
        spawnTimer = 0;
        spawnDelay = 3000;

        spawnBoss();
        maxBonus = 1;

        // A levelTiles length of 44 gives 11 per item plus 2, that is 6.
        int paddedRows = levelTiles.length / 11 + 2;
        // defaultFlag must be nonzero or this division throws.
        blankRows = (short) (scaleBase / defaultFlag - paddedRows);

        resetBrightStars();
        resetBoard(savedSection);
        loadTiles(levelTiles, null);
        spriteShotGap = 2916;
    }

    private void initLevelFive() {
        loadLevel(levelIndex, -1);

        maxBonus = 0;
        spawnTimer = 0;
        spawnDelay = 3000;

        spawnBoss();
        resetBrightStars();
    }

    private void initLevelFour() {
        loadLevel(levelIndex, secondGuideChunk());
        maxBonus = 0;

        resetBoard(savedSection);
        // The returned byte becomes energyMax, and energy is taken from spriteCount.
        byte turretCount = loadTiles(levelTiles, savedSpriteHealth);

        hudVisible = true;
        energyMax = turretCount;
        energy = spriteCount;
    }


	/**
	 * Each of these three helpers returns getMaxLevel() plus 0, 1 or 2. For example, a maximum of
	 * 4 gives 4, 5 and 6.
	 */
	private final int firstGuideChunk() {
		return getMaxLevel();
	}

	private final int secondGuideChunk() {
		int level = getMaxLevel();
		level++;
		return level;
	}

	private final int thirdGuideChunk() {
		int level = getMaxLevel();
		level++;
		level++;
		return level;
	}

	/**
	 * Loads levelIndex with the resource at the current maximum level number as guide data. It
	 * then restores the board section and energy kept in savedSection and savedEnergy, with energy capped
	 * at 20.
	 */
	private void startGuidedLevel() {
		loadLevel(levelIndex, firstGuideChunk());
		maxBonus = 0;
		resetBoard(savedSection);
		hudVisible = true;
		energyMax = 20;
		energy = savedEnergy;
	}

	private void startTrainingLevel() {
		loadLevel(levelIndex, -1);
		maxBonus = 1;
		hudVisible = false;
		resetBrightStars();
	}

	private final void startPlainLevel() {
		loadLevel(levelIndex, -1);
		maxBonus = 0;
		hudVisible = false;
		resetBrightStars();
	}

	/**
	 * Reuses the 2x5 brightStars array once it exists, so repeated level starts do not allocate it
	 * again.
	 */
	private void resetBrightStars() {
		if (brightStars == null) {
			brightStars = new short[2][5];
		}
		initStarField(brightStars);
	}

	// guideLevel of -1 loads no guide data
	private final void loadLevel(int level, int guideLevel) {
		if (guideLevel != -1) {
			loadChunk("/levels", guideLevel);
			levelBytes = buffer;
			bytePos = 0;
			short length;
			byte[] guideData = new byte[length = nextShort()];
			for (int i = 0; i < length; i++) {
				guideData[i] = levelBytes[bytePos++];
			}
			setLevelData(guideData);
			boardLoaded = true;
		} else {
			boardLoaded = false;
		}
		loadChunk("/levels", level);
		levelBytes = buffer;
		bytePos = 0;
		nextShort();
		groupCount = (byte) nextShort();
		groupsLeft = groupCount;
		readNextGroup();
		// Groups that skipCount says to pass over are consumed here, after the first group is
		// read.
		if (skipCount > 0) {
			skipGroups(skipCount);
		}
	}

	/**
	 * A group counts as passed only when groupsLeft drops below the count seen so far, so one
	 * group may take several readEntity() calls. The loop stops early when readEntity() returns
	 * null.
	 */
	private final void skipGroups(int count) {
		if (count == 0) {
			return;
		}
		int remaining = this.groupsLeft;
		while (count > 0) {
			pendingMob = readEntity();
			if (pendingMob == null) {
				return;
			}
			if (remaining > this.groupsLeft) {
				count--;
				remaining--;
			}
		}
	}

	/**
	 * A group of size zero reads no entity, so pendingMob keeps its previous value.
	 */
	private final void readNextGroup() {
		if (groupsLeft > 0) {
			groupsLeft--;
			recordsLeft = (byte) nextShort();
			if (recordsLeft > 0) {
				pendingMob = readEntity();
			}
		}
	}

	/**
	 * Always advances two bytes, whatever the value read.
	 */
	public final short nextShort() {
		short value = readShort(levelBytes, bytePos);
		bytePos += 2;
		return value;
	}

	public final void drawPost(int outerColor, int color, int x, int y) {
		// Draws a post two pixels wide, reaching from y up to y - 7. Only color is used.
		int top = y - 7;
		graphics.setColor(color);
		graphics.drawLine(x, y, x, top);
		graphics.drawLine(x + 1, y, x + 1, top);
	}

	public final void openMainMenu() {
		ensureTitleImage();
		playSoundSafely(1);
	}

	public final void clampLevelIndex() {
		if (currentLevelNumber() > countUnlocked()) {
			levelIndex = findFirstUnlocked();
		}
	}

	public final String firstCaption() {
		return getString(45);
	}

	private final void drawBackdrop() {
		fillArea(8388736L, 0);
		ensureTitleImage();
		pushClip(8388689L);
		fillBackground(4465237);
		graphics.setColor(0);
		int y = 0;
		// Line spacing grows by one each row, so rows fall on 0, 0, 1, 3, 6, 10, 15 and so on. The
		// lines thin out toward the bottom.
		for (int row = 0; row < height; row++) {
			graphics.drawLine(0, y, width - 1, y);
			y += row;
		}
		graphics.drawImage(logo, width / 2, height / 2, 3);
		restoreClip();
		resetClip();
		drawMenuPanels(true, false, true);
	}

	public final void showBackdrop() {
		if (GameFlow.isRedrawPending()) {
			drawBackdrop();
		}
		drawBoard(true);
	}

	public final void clearPanelArea() {
		fillArea(8388736L, 0);
	}

	public final void showPanel() {
		Dialog panel;
		if (!(panel = getStateDialog()).ready) {
			openPanel(120, 4);
		}
		if (panel.isFinished()) {
			GameFlow.selectOption(30);
			return;
		}
		drawPanel(panel, 8388736L);
		drawMenuPanels(false, false, true);
	}

	public final void showLastPicture() {
		drawMenuPanels(true, false, true);
		int picture = icons != null ? icons.length - 1 : -1;
		drawMessage(null, getString(10), true, picture);
	}

	public final void showPenultimatePicture() {
		drawMenuPanels(true, false, true);
		initIcons();
		int picture = icons != null ? icons.length - 2 : -1;
		drawMessage(null, getString(10), true, picture);
	}

	public final void refreshBackdrop() {
		if (GameFlow.isRedrawPending()) {
			drawBackdrop();
		}
		drawBoard(true);
	}

	public final void showBlankScreen() {
		clearScreen();
		drawMenuPanels(true, false, false);
		fillArea(4303356017L, 0);
	}

	public final void repeatBlankScreen() {
		showBlankScreen();
	}

	public final void showBlankPanel() {
		drawBlankPanel();
	}

	public final void repeatBlankPanel() {
		showBlankPanel();
	}

	public final void showInfoPanel() {
		clearScreen();
		drawMenuPanels(true, false, true);
		Dialog panel;
		if ((panel = getStateDialog()).isFinished()) {
			toggleVersionText();
		}
		drawPanel(panel, 4303356017L);
	}

	public final void drawPanel(Dialog panel, long area) {
		pushClip(area);
		panel.update(GameFlow.getTime(), graphics, true, 0, this);
		resetClip();
		if (GameFlow.isRedrawPending()) {
			fillArea(area, 0);
			drawScreen(area, false);
			return;
		}
		drawScreen(area, true);
	}

	private void drawBlankPanel() {
		clearScreen();
		drawMenuPanels(true, false, true);
		drawScreen(4303356017L, false);
	}

	private void clearScreen() {
		pushClip(8388609L);
		fillBackground(0);
		restoreClip();
		resetClip();
	}

	public final void clearLowerArea() {
		fillArea(8388736L, 0);
	}

	public final void showScene() {
		drawScene();
	}

	public final void showSceneWithCaption() {
		drawScene();
		drawTopBar();
		drawTitledFrame(1689008781656090L, 2533468071133194L, getString(5));
		drawBoard(true);
		drawMenuPanels(true, false, true);
	}

	private final void drawTopBar() {
		pushClip(347900739618L);
		fillBackground(1114146);
		graphics.setColor(4465237);
		graphics.drawLine(0, 0, width - 1, 0);
		resetClip();
	}

	public final void repeatSceneWithCaption() {
		showSceneWithCaption();
	}

	public final void showSceneWithDelay() {
		drawScene();
		drawClipped(1689008781656090L, 2500, true);
	}

	public final void showSceneOnly() {
		drawScene();
	}

	public final void showSceneAndPrompt() {
		drawScene();
		drawClipped(1689008781656090L, 0, true);
	}

	public final void showSceneWithoutPrompt() {
		drawScene();
		drawClipped(1689008781656090L, 0, false);
	}

	public final void advanceGame() {
		drawBoard(true);
	}

	public final void proceedGame() {
		drawBoard(true);
	}

	public final void stepGame() {
		drawBoard(true);
	}

	public final void showSceneWithMessage() {
		drawScene();
		drawTitledFrame(1689008781656090L, 2533468071133194L, getString(7));
	}

	public final void showSceneAndStep() {
		drawScene();
		drawBoard(true);
	}

	public final void showAltSceneDelayed() {
		drawScene();
		drawClipped(563057335730224L, 2500, true);
	}

	public final void showAltSceneWithCaption() {
		drawScene();
		drawTitledFrame(563057335730224L, 1407499445338122L, getString(6));
		drawTimeLine(1407568164814858L, 1407611114487818L, true);
	}

	public final void showLastPictureAndFinish() {
		int picture = icons != null ? icons.length - 1 : -1;
		drawMessage(null, getString(10), false, picture);
		showPanel();
	}

	public final void showSceneBlocking() {
		GameFlow.setBlocking(true);
		drawScene();
		showPanel();
	}

	public final void tickGame() {
		drawBoard(true);
	}

	public final void updateGame() {
		drawBoard(true);
	}

	public final void continueGame() {
		drawBoard(true);
	}

	public final void resumePlay() {
		drawBoard(true);
	}

	public final void showBackdropAndFinish() {
		showBackdrop();
		showPanel();
	}

	public final void showLevelIntroAndFinish() {
		drawMessage(levelTitle, getString(56 + findUnlockedIndex(levelIndex)), false, levelIndex);
		showPanel();
	}

	/**
	 * A page count of currentPage + 1 counts as the last page. Only a higher count is past it.
	 */
	public final boolean isPastLastPage() {
		Dialog panel;
		if ((panel = getStateDialog()).pageCount() > panel.currentPage + 1) {
			return true;
		}
		return false;
	}

	public final boolean isLastPageOnFinal() {
		if (isOnLastPage() && isFirstLevelOnly()) {
			return true;
		}
		return false;
	}

	public final boolean isLastPageNotFinal() {
		if (isOnLastPage() && !isFirstLevelOnly()) {
			return true;
		}
		return false;
	}

	/**
	 * True only when the selected level is the first unlocked one and it is the only one unlocked.
	 */
	private final boolean isFirstLevelOnly() {
		if (findUnlockedIndex(levelIndex) == findFirstUnlocked() && countUnlocked() == 1) {
			return true;
		}
		return false;
	}

	public final boolean isOnLastPage() {
		Dialog panel;
		if ((panel = getStateDialog()).pageCount() == panel.currentPage + 1) {
			return true;
		}
		return false;
	}

	/**
	 * Each call flips between the version text and label 44. The version comes from the
	 * MIDlet-Version attribute, or label 68 when that attribute is absent.
	 */
	public final void toggleVersionText() {
		showVersion = !showVersion;
		Dialog panel = getStateDialog();
		String s;
		if (showVersion) {
			String template = getString(43);
			String appProperty;
			if ((appProperty = getAppProperty("MIDlet-Version")) == null) {
				appProperty = getString(68);
			}
			StringBuffer text;
			replaceTokens(text = new StringBuffer(template), 0, appProperty);
			s = text.toString();
		} else {
			s = getString(44);
		}
		panel.setText(s);
		panel.reset(GameFlow.getTime(), 150);
		panel.endDelay = 100;
	}

	public final void closePanel() {
		getStateDialog().revealAll();
		GameFlow.initIfNeeded();
		GameFlow.setBlocking(false);
	}

	public final void returnToMenu() {
		GameFlow.activateSlot(0);
	}

	public final void showLevelIntro() {
		drawMenuPanels(true, false, true);
		drawMessage(levelTitle, getString(56 + findUnlockedIndex(levelIndex)), false, levelIndex);
	}

	public final void showLevelIntroWaiting() {
		drawMenuPanels(true, false, true);
		drawMessage(levelTitle, getString(56 + findUnlockedIndex(levelIndex)), true, levelIndex);
	}

	public final Image getOffscreenImage() {
		if (offscreen == null) {
			createOffscreen();
		}
		return offscreen;
	}

	public final Graphics getOffscreenGraphics() {
		if (offscreenGraphics == null) {
			createOffscreen();
		}
		return offscreenGraphics;
	}

	/**
	 * Both lazy getters go through here, so the image and its Graphics are always created
	 * together. The image starts out filled black.
	 */
	private final void createOffscreen() {
		offscreen = Image.createImage(114, 132);
		offscreenGraphics = offscreen.getGraphics();
		offscreenGraphics.setColor(0);
		offscreenGraphics.fillRect(0, 0, 114, 132);
	}

	public final void setStatusNumber(int number) {
		StringBuffer text;
		replaceTokens(text = new StringBuffer(getString(15)), 0, new StringBuffer().append(number).append("").toString());
		statusText = text.toString();
	}

	public final void setLevelTitle(int number) {
		StringBuffer text;
		replaceTokens(text = new StringBuffer(getString(16)), 0, new StringBuffer().append(number).append("").toString());
		levelTitle = text.toString();
	}

	public final void checkLastLevel() {
		if (findUnlockedIndex(levelIndex) != findLastUnlocked()) {
			playSoundSafely(11);
		}
	}

	public final void announceLevel() {
		setLevelTitle(levelIndex + 1);
		playSoundSafely(9);
	}

	public final void showVersionPanel() {
		openPanel(20, 4);
		playSoundSafely(7);
		showVersion = true;
	}

	/**
	 * Style is set before open() so that it is in place for that call.
	 */
	public final void openPanel(int panelHeight, int style) {
		Dialog panel;
		(panel = getStateDialog()).align = style;
		panel.configure(false, 0, 0, 0, panelHeight, GameFlow.getTime(), 150);
	}

	private final void drawScene() {
		int world = currentLevelNumber();
		int now = clock.getElapsed();
		pushClip(1970324844445818L);
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// The saved clip is restored after drawing, so this narrowing affects only the playfield.
		if (hudVisible) {
			// keep the playfield below the HUD strip
			int top = rectHeight(1970333434380291L);
			graphics.setClip(clipX, clipY + top, clipWidth, clipHeight - top);
		}
		drawBackground(now);
		// Playfield coordinates are relative to this origin. The translation must be undone before
		// the saved clip is restored, because the clip is kept in untranslated coordinates.
		graphics.translate(57, 99);
		if (world == 1) {
			drawStarField(now, brightStars, 16777011, 0, 15, false);
		} else if (world == 2) {
			drawStarField(now, brightStars, 16777011, 0, 15, false);
		} else if (world == 5) {
			drawStarField(now, brightStars, 16777011, 0, 15, false);
		} else if (world == 6) {
			drawStarField(now, brightStars, 16777215, 0, 15, false);
		}
		drawActors(world, now);
		// collectibles must be non-null in world 6. Progress 1 is marked once anything is
		// collected, and progress 0 once more than half is collected. For example, 3 collected out
		// of 4 marks both.
		if (world == 6) {
			if (spriteCount > 0) {
				drawRecordedPoint(1);
			}
			if (spriteCount > spriteHealth.length / 2) {
				drawRecordedPoint(0);
			}
		}
		if (scrollSpeed > 0) {
			drawStarField(now, dimStars, 14540253, 3, 4, false);
		}
		graphics.translate(-57, -99);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		if (borderPending) {
			drawAlertBorder();
		}
		resetClip();
		fillArea(1970848830455814L, 0);
		updateAfterScene();
	}

	/**
	 * For the first 2000 ms after entryTime, the HUD is redrawn and the softkeys are set on every
	 * frame. After that, the HUD is redrawn once on the first frame, or when not yet settled. From
	 * then on only a change of lives redraws them.
	 */
	private final void updateAfterScene() {
		if (clock.getElapsed() - entryTime < 2000) {
			redrawHud();
			drawMenuPanels(true, false, true);
			return;
		}
		if (!GameFlow.isRedrawPending() && settled) {
			updateHud();
			return;
		}
		redrawHud();
		settled = true;
	}

	/**
	 * livesShown is updated only here. redrawHud() draws the lives without recording them.
	 */
	private final void updateHud() {
		updateBars(false);
		if (livesShown == credits) {
			return;
		}
		livesShown = credits;
		drawLives(credits);
	}

	private final void redrawHud() {
		drawLives(credits);
		updateBars(true);
		drawLives(credits);
	}

	private final void drawAlertBorder() {
		graphics.setColor(14483456);
		graphics.fillRect(0, 0, width, 5);
		graphics.fillRect(0, 0, 5, height);
		graphics.fillRect(width - 5, 0, width, height);
		graphics.fillRect(0, height - 5, width, 5);
		// The border is drawn once for each request.
		borderPending = false;
	}

	private void drawActors(int world, int now) {
		for (Actor actor = this.actorList; actor != null; actor = actor.nextActive()) {
			// position packs x in the high and y in the low 32 bits
			int px = (int) (actor.position >> 32);
			int py = (int) (actor.position & 0xffffffffL);
			// Positions are scaled down by 4 with an arithmetic shift, so negative values round
			// downward: -3 >> 2 is -1. Screen y is the negated distance above scrollLine; py =
			// scrollLine + 40 gives y = -10.
			int x = px - 0 >> 2;
			int y = -(py - scrollLine >> 2);
			if (isWithinBounds(x, y, actor.range)) {
				int flashAge;
				// The flash shows only on whichever of the primary or secondary actor is selected,
				// for 1000 ms after flashTime. A flashTime of -1 turns it off.
				if (flashTime != -1 && (actor == player && flashOnPlayer || actor == boss && !flashOnPlayer) && (flashAge = now - flashTime) < 1000) {
					drawFlash(flashAge, x, y, flashAlt);
				}
				int frame = actor.getFrame();
				int image = -1;
				if (frame != -1) {
					image = imageIndexFor(actor.type);
				}
				// Actors with no frame or no image fall back to primitives chosen by type. Types
				// 21, 22 and 25 are hidden at detail level 3 and above.
				if (frame != -1 && image != -1) {
					drawSprite(world, now, actor, x, y, frame, image);
				} else if (actor.type == 10) {
					drawPost(65280, 65280, x, y);
				} else if (actor.type != 12 && actor.type != 11) {
					if (actor.type != 14 && actor.type != 13) {
						if (actor.type == 26) {
							drawEntityAt(x, y, actor.lifeSpan, actor.startTick, actor.target);
						} else if (actor.type == 25) {
							if (Actor.pendingCount < 3) {
								drawShadow(x, y, actor.lifeSpan, actor.startTick);
							}
						} else if (actor.type == 23) {
							drawEntity(actor, x, y, now - actor.startTick, actor.strength);
						}
					} else {
						drawCircle(x, y, 16724889, 4, true);
					}
				} else {
					drawPost(16711731, 16711731, x, y);
				}
			}
		}
	}

	/**
	 * The order of checks matters. Type 17 is drawn as glowing even if it is a LevelActor, and any
	 * LevelActor is handled before the ball, ring and other cases. Type 19 draws nothing.
	 */
	private void drawSprite(int world, int now, Actor actor, int x, int y, int frame, int image) {
		if (actor.type != 10 && actor.type != 11 && actor.type != 12) {
			if (actor.type == 17) {
				drawGlowingActor(now, actor, x, y, frame, image);
				return;
			}
			if (actor instanceof ShooterActor) {
				drawShooterActor(actor, x, y, frame, image, now);
				return;
			}
			if (actor.type == 6) {
				drawSprite(actor, x, y, frame, image);
				return;
			}
			if (actor.type == 19) {
				return;
			}
			if (image == 4) {
				drawCircle(x, y, scaleColor(colorFor(actor.type), clock.getElapsed(), 3), 6, false);
				return;
			}
			if (actor.type == 24) {
				drawShadow(x, y, 0, 0);
				drawFrame(graphics, image, x, y, isOptionOn(3) ? 1 : 0);
				return;
			}
			if (actor.type == 18) {
				drawTimedActor(now, actor, x, y, image);
				return;
			}
			if (actor.type == 16) {
				drawBossActor(world, now, actor, x, y, frame, image);
				return;
			}
			if (actor.type != 22 && actor.type != 21) {
				drawFrame(graphics, image, x, y, frame);
			} else if (Actor.pendingCount < 3) {
				drawFrame(graphics, image, x, y, frame);
				return;
			}
			return;
		}
		// Types 10, 11 and 12 ignore the actor frame: type 10 uses frame 0 and the other two use
		// frame 1.
		drawFrame(graphics, image, x, y, actor.type == 10 ? 0 : 1);
	}

	private void drawBossActor(int world, int now, Actor actor, int x, int y, int frame, int image) {
		drawFrame(graphics, image, x, y, frame);
		if (!tracksPlayer) {
			drawCrosshair(now);
		}
	}

	private void drawTimedActor(int now, Actor actor, int x, int y, int image) {
		int age = now - actor.spawnTick;
		int frame;
		// Untriggered (-1) or under 1000 ms uses frame 0, 1000 to 1999 ms uses frame 1, and later
		// uses frame 2.
		if (actor.spawnTick != -1 && age >= 1000) {
			if (age < 2000) {
				frame = 1;
			} else {
				frame = 2;
			}
		} else {
			frame = 0;
		}
		if (contactTime != -1 && actor.contactMarked) {
			drawIndicator(now, x, y);
		}
		drawFrame(graphics, image, x, y, frame);
	}

	private void drawShooterActor(Actor actor, int x, int y, int frame, int image, int now) {
		drawFrame(graphics, image, x, y, frame);
		ShooterActor shooter;
		if ((shooter = (ShooterActor) actor).hitTime > 0) {
			drawHitEffect(x, y, shooter);
		}
	}

	private void drawGlowingActor(int now, Actor actor, int x, int y, int frame, int image) {
		if (glowLevel > 0) {
			drawGlow(now, x, y, actor.range * 3 / 2, glowLevel);
		}
		drawFrame(graphics, image, x, y, frame);
		if (tracksPlayer) {
			drawCrosshair(now);
		}
		if (contactTime != -1) {
			drawIndicator(now, x + randomBelow(10) - 5, y + randomBelow(10) - 5);
		}
	}

	private final void drawHitEffect(int x, int y, ShooterActor shooter) {
		int age = clock.getElapsed() - shooter.hitTime;
		// Phase by age: under 300 ms is 2, 300 to 374 ms is 1, 375 to 499 ms is 2, and 500 ms or
		// more is 3.
		int phase = 3;
		if (age < 300) {
			phase = 2;
		} else if (age < 375) {
			phase = 1;
		} else if (age < 500) {
			phase = 2;
		}
		drawEntity(shooter, x, y, age, phase);
	}

	private final void drawBackground(int now) {
		// For one second after a crash, the flash colour is redrawn at most every 100 ms. On the
		// frames in between, the normal background is drawn.
		if (clearTime > 0 && now - clearTime < 1000 && now - lastFlash > 100) {
			lastFlash = now;
			fillBackground(scaleColor(16755200, GameFlow.getTime(), 3));
			return;
		}
		if (boardLoaded) {
			// In replay mode the screen goes black from 666 ms after a crash.
			if (clearTime > 0 && now - clearTime > 666) {
				fillBackground(0);
				return;
			}
			clearBackground();
			pushClip(1970354909216883L);
			graphics.translate(57, 99);
			drawGuide();
			graphics.translate(-57, -99);
			resetClip();
			return;
		}
		fillBackground(0);
	}

	public final void showSceneWithStatus() {
		drawScene();
		drawTitledFrame(1689008781656090L, 2533468071133194L, statusText);
	}

	private final void clearBackground() {
		fillArea(1970848830455814L, 0);
	}

	private final void drawFlash(int age, int x, int y, boolean alt) {
		// The radius grows from 0 to 121 over the first second (999 * 122 / 1000 = 121), while the
		// arcs turn one degree every 2 ms.
		drawArcs(2, false, x, y, age * 122 / 1000, 45, age / 2 % 360, alt ? 16711884 : 16711680, age);
	}

	private final void drawGlow(int now, int x, int y, int radius, int level) {
		int angle = now / 2 % 360;
		int colorIndex;
		// The ramp index is (level - 1) * length / 3, clamped to the last entry. With 9 entries,
		// level 2 gives 3 and level 5 gives 12, clamped to 8.
		if ((colorIndex = (level - 1) * PALETTE_RAMP.length / 3) > PALETTE_RAMP.length - 1) {
			colorIndex = PALETTE_RAMP.length - 1;
		}
		drawArcs(3, true, x, y, radius, 45, angle, PALETTE_RAMP[colorIndex], now);
	}

	private void drawArcs(int count, boolean flicker, int x, int y, int radius, int sweep, int angle, int color, int time) {
		// Arcs are spaced evenly around the circle: 2 arcs sit 180 degrees apart and 3 sit 120
		// degrees apart.
		int step = 360 / count;
		graphics.setColor(color);
		for (int arc = 0; arc < count; arc++) {
			for (int ring = 0; ring < 1; ring++) {
				int r;
				int diameter = (r = radius - ring) * 2;
				int left = x - r - 1;
				int top = y - r + 1;
				graphics.drawArc(left + 1, top, diameter, diameter, angle, sweep);
				if (flicker) {
					// When flicker is on, the inner arc turns the other way and is black about one
					// time in four. The colour chosen here stays set for the next outer arc.
					graphics.setColor(randomBelow(4) == 0 ? 0 : color);
					graphics.drawArc(left + 2, top + 2, diameter - 4, diameter - 4, -angle, sweep);
				}
			}
			angle = (angle + step) % 360;
		}
	}

	public final String secondCaption() {
		return getString(47);
	}

	public final String levelHint() {
		return getString(62 + findUnlockedIndex(levelIndex));
	}

	public final String versionText() {
		String template = getString(43);
		String appProperty;
		if ((appProperty = getAppProperty("MIDlet-Version")) == null) {
			appProperty = getString(68);
		}
		StringBuffer text;
		replaceTokens(text = new StringBuffer(template), 0, appProperty);
		return text.toString();
	}

	public final String headerText() {
		return getString(42);
	}

	public final String headerTextAlias() {
		return headerText();
	}

	public final String thirdCaption() {
		return getString(46);
	}

	public final void redrawBackdropIfNeeded() {
		if (GameFlow.isRedrawPending()) {
			drawBackdrop();
		}
		drawBoard(true);
	}

	/**
	 * Always 2, whatever the index.
	 */
	public final int getColumns(int index) {
		return 2;
	}
}

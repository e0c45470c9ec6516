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

// Main MIDlet: its fields and static setup, the clip stack helpers, sound playback,
// string loading, text wrapping and small math helpers.
public class Main extends MIDlet implements Runnable
{
	public GameCanvas canvas;

	public Display display;

	public static Main instance;

	public Graphics graphics;

	// set by push/pop
	public int width;

	public int height;

	private int[] cellValues = new int[0x48];

	private int cursorX; // index into stack

	private int cursorY;

	private int scrollOffset;

	public final byte[] dataBuffer = new byte[3400];

	private byte[][] resourceData = new byte[38][];

	private Object[] resourceObjects = new Object[38];

	private static byte[][] fontData;

	private static Font[] fonts;

	private int activeIndex = -1;

	private long frameStart;

	private long frameEnd;

	private long elapsedTime;

	private long pauseTime;

	private long lastTick;

	private long nextTick;

	public long currentTime;

	private static int[][] lookupTables;

	private static int[] lookup;

	public Entity mainEntity;

	private boolean ready;

	public Ticker state = new Ticker(Clock.getClock());

	private static final int[] keyMap;

	private Timer timer;

	private TickTask task;

	private final Layer[] layers = new Layer[7];

	private static final byte[] paletteChunk;

	public int offsetX;

	public int offsetY;

	private Thread[] threads = new Thread[2];

	private Image[] images;

	private int loadedCount;

	private int totalCount;

	public volatile boolean quitRequested;

	private int[] threadStates = new int[2];

	private volatile int threadCount = 0;

	private boolean[] flags;

	private byte[] buffer;

	public final Main self = this;

	public static final byte[] redRgb;

	public static final byte[] sequenceBytes;

	public static final byte[] patternBytes;

	public static final byte[] maskBytes;

	public static final byte scale;

	public static final short unitStep;

	public static final short screenW;

	public static final short screenH;

	public static final short mainAreaWidth;

	public static final short sideAreaWidth;

	public static final short halfWidth;

	public static final short otherHalfWidth;

	public byte speed = 4;

	public int score;

	public short cursorCol;

	public short cursorRow;

	public short cursorLayer;

	public boolean active;

	public byte mode;

	public byte gridSize = 16;

	public byte rows;

	public byte columns;

	public int[][] grid;

	public byte direction;

	public boolean moving;

	public static final short rowGap;

	public byte stage;

	public int ticks;

	public Entity target;

	public byte[] tiles;

	public short tileCount;

	public static int[] resourceIds;

	public static byte[] iconIds;

	public static int[] colors;

	public static int[] frameIds;

	public static int[] grayColors;

	private static byte[] spacing;

	public static final short menuWidth;

	public byte[] levelData;

	public int[] scores;

	public int menuIndex;

	public int menuTop;

	public int menuCount;

	public byte menuState;

	public short menuOffset;

	public byte menuType;

	public Image[] sprites;

	public int spriteX;

	public int spriteY;

	public char[] nameChars = new char[7];

	public char[] inputChars = new char[7];

	private static final short marginTop;

	private static final short marginBottom;

	public static final short lineHeight;

	public static final short columnWidth;

	public byte selection;

	public int timerValue;

	private boolean blink;

	public int frameCount;

	public Entity selected;

	public byte lives = 2;

	public byte bonus = 0;

	public byte combo;

	public boolean gameOver = false;

	public byte phase;

	public int phaseTimer;

	public static final short panelHeight;

	public static final short barLarge;

	public static final short barMedium;

	public static final short barSmall;

	public Entity hovered;

	public int hoverTime;

	public short targetX;

	public short targetY;

	public short targetZ;

	public int animFrame;

	public boolean animating;

	public boolean finished = false;

	public static final short borderWidth;

	public int bestScore;

	public int delay = 3000;

	public int elapsed;

	public static final short smallGap;

	public int bonusScore;

	public boolean showHint;

	public byte hintType;

	public byte hintStep;

	public short hintTimer;

	private boolean dirty;

	public boolean redraw;

	public short[][] textLines;

	public short[][] helpLines;

	public Level level;

	public byte textPage;

	public byte textPages;

	public byte textLine;

	public static final short fullWidth;

	public boolean soundMenu = false;

	public boolean[] options = new boolean[6];

	public int scrollX;

	public int scrollY;

	public boolean pressedLeft;

	public boolean pressedRight;

	public int keyState;

	public boolean pressedUp;

	public boolean pressedDown;

	public boolean pressedFire;

	public short keyRepeat;

	public short keyDelay;

	public short keyTimer;

	public static int[] levelScores;

	public static String[] names;

	public static String[] texts;

	public char[] editChars = new char[7];

	public byte[] saveData;

	public int saveSize;

	public byte difficulty;

	public int seed;

	public byte unlocked = 1;

	public byte[] progress;

	public byte volume = 20;

	public long startTime;

	public boolean hasSave;

	private static final int[] patterns;

	public boolean loaded;

	public String caption;

	public String subtitle;

	public Image offscreen;

	public Graphics offscreenGraphics;

	public Image background;

	public int loadProgress;

	public boolean loading;

	public int loadStep;

	public boolean paintPending;

	private boolean shown;

	static
	{
		hashName("IDAT");
		hashName("IEND");
		hashName("");
		hashName("PLTE");
		hashName("");
		fontData = new byte[4][];
		fonts = new Font[4];
		keyMap = new int[] {};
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
		redRgb = new byte[] { -1, 0, 0 };
		sequenceBytes = new byte[] {};
		patternBytes = new byte[] {};
		maskBytes = new byte[] {};
		byte[] extraBytes = {};
		byte[] moreBytes = {};
		scale = (byte) toFixed(12);
		unitStep = (short) (100 * scale);
		screenW = (short) toFixed(122);
		screenH = (short) toFixed(114);
		mainAreaWidth = (short) (screenW * 13 / 16);
		sideAreaWidth = (short) (screenW - mainAreaWidth);
		halfWidth = (short) (screenW / 2);
		otherHalfWidth = (short) (screenW - halfWidth);
		rowGap = (short) (screenH / 40);
		iconIds = new byte[] { 94, 95, 96, 97, 98, 99 };
		colors = new int[] {};
		frameIds = new int[] { 196, 197, 198 };
		grayColors = new int[] { 6710886, 7829367, 8947848 };
		resourceIds = new int[] { 68 };
		spacing = new byte[] { 17, 17, 17 };
		menuWidth = (short) toFixed(105);
		marginTop = (short) (screenH / 20);
		marginBottom = (short) (screenH / 20);
		lineHeight = (short) (screenH / 10);
		byte[][] byteTable = {};
		columnWidth = (short) (screenW / 5);
		panelHeight = (short) (screenH * 3 / 8);
		barLarge = (short) (mainAreaWidth * 8 / 16);
		barMedium = (short) (mainAreaWidth * 6 / 16);
		barSmall = (short) (mainAreaWidth * 4 / 16);
		borderWidth = (short) (screenW / 40);
		smallGap = (short) (screenH / 30);
		fullWidth = (short) (screenW * 1 / 1);
		levelScores = new int[] {};
		names = new String[] { "", "", "", "", "", "", "", "" };
		texts = new String[] { "", "", "", "", "", "", "", "" };
		String[] digits = { "0", "1", "", "", "", "", "", "", "", "" };
		patterns = new int[] { 30583, 43690, 65535 };
	}

	public Main()
	{
		initResources();
		createTimer();
		loadData();
		initSplash();
	}

	public final void exitApp()
	{
		Main main;
		(main = getMain()).destroyApp(true);
		main.notifyDestroyed();
	}

	public final void initResources()
	{
		Main main = getMain();
		display = Display.getDisplay(Main.this);
		canvas = new GameCanvas(main);
	}

	public final Main getMain()
	{
		return this;
	}

	public final void attachGraphics(Graphics graphics)
	{
		this.graphics = graphics;
		resetState();
	}

	public final void detachGraphics()
	{
		graphics = null;
	}

	// Current clip region as a packed rectangle.
	public final long currentClip()
	{
		int i;
		if ((i = cursorX) < 6)
			return packRect(0, 0, 128, 128);
		return packRect(cellValues[i - 6], cellValues[i - 5], cellValues[i - 2], cellValues[i - 1]);
	}

	// Push a clip region given as a packed rectangle.
	public final void applyOffset(long l)
	{
		applyOffsetAt(l, 0, 0);
	}

	public final void applyOffsetAt(long l, int dx, int dy)
	{
		int i2 = (int) l & 0xffff;
		int i3 = (int) (l >> 16) & 0xffff;
		int i4 = ((int) (l >> 32) & 0xffff) - scrollOffset;
		int i5 = ((int) (l >> 48) & 0xffff) - cursorY;
		pushFrame(i5 + dx, i4 + dy, i3, i2, i5, i4);
	}

	public final void restoreClip()
	{
		cursorX -= 2;
		int i = cellValues[--cursorX];
		int i1 = cellValues[--cursorX];
		int i2 = cellValues[--cursorX];
		int i3 = cellValues[--cursorX];
		int i4 = height = cellValues[cursorX - 1];
		int i5 = width = cellValues[cursorX - 2];
		graphics.translate(-i3, -i2);
		graphics.setClip(0, 0, i5, i4);
		cursorY -= i1;
		scrollOffset -= i;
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
		Main main = getMain();
		if ((flags & 8) != 0)
			x += width;
		else if ((flags & 1) != 0)
			x += width / 2;
		if ((flags & 0x20) != 0)
			y += height;
		else if ((flags & 2) != 0)
			y += height / 2;
		else if ((flags & 0x40) != 0)
			y += main.fontAscent(font);
		return main.drawTextAt(font, text, x, y, flags);
	}

	// Push a translated clip frame onto the stack.
	private final void pushFrame(int x, int y, int w, int ht, int dx, int dy)
	{
		cellValues[cursorX++] = x;
		cellValues[cursorX++] = y;
		cellValues[cursorX++] = dx;
		cellValues[cursorX++] = dy;
		cellValues[cursorX++] = w;
		this.width = w;
		cellValues[cursorX++] = ht;
		this.height = ht;
		graphics.translate(x, y);
		graphics.setClip(0, 0, w, ht);
		cursorY += dx;
		scrollOffset += dy;
	}

	public static final long packRect(int x, int y, int w, int h)
	{
		return (long) x << 48 | (long) y << 32 | w << 16 | h;
	}

	public static final int unpackW(long l)
	{
		return (int) (l >> 48) & 0xffff;
	}

	public static final int unpackH(long l)
	{
		return (int) (l >> 32) & 0xffff;
	}

	public static final int unpackMid(long l)
	{
		return (int) (l >> 16) & 0xffff;
	}

	public static final int unpackLow(long l)
	{
		return (int) l & 0xffff;
	}

	private final void resetState()
	{
		cursorX = 0;
		cursorY = 0;
		scrollOffset = 0;
		cellValues[cursorX++] = 128;
		width = 128;
		cellValues[cursorX++] = 128;
		height = 128;
	}

	private final Object[] slotObjects = new Object[18];

	private final byte[] soundFlags = new byte[18];

	private int pendingKey = -1; // slot being played

	private int pendingAction = -1; // deferred play

	private Object playingSound;

	private boolean running = true; // SFX flag

	private boolean visible = true; // Music flag

	private boolean paused; // set once sounds are loaded

	private boolean paused2; // deferred pause

	public int counter = 1;

	private final String[] labels = new String[69];

	private final int[] values = new int[69];

	private String title;

	public final void loadSounds()
	{
		Object data = null;
		try
		{
			Class cls = getClass();
			InputStream is;
			if ((is = cls.getResourceAsStream("/audio")) == null)
				return;
			DataInputStream dis;
			dis = new DataInputStream(is);
			dis.skipBytes(3); // header
			int countRemaining = dis.readUnsignedByte(); // slot count
			for (int i = 0; i < countRemaining; i++)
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
		paused = true;
	}

	public final void playPending()
	{
		if (paused || pendingKey != -1)
		{
			int i = pendingKey;
			Object data = null;
			stopAll();
			if (i != -1 && isRepeating(i))
				pendingAction = i;
			paused2 = true;
		}
		else
			paused2 = true;
	}

	public final void stopPending() // resume audio
	{
		if (!paused)
		{
			paused2 = false;
			return;
		}
		if (!paused2)
		{
			playPending();
		}
		paused2 = false;
		if (pendingAction != -1)
		{
			playSound(pendingAction);
		}
		pendingAction = -1;
	}

	public final void refreshSound()
	{
		if (pendingKey == -1)
			return;
		if (!canPlay(pendingKey))
		{
			if (playingSound != null)
			{
				stopSound(playingSound);
				playingSound = null;
			}
		}
		else if (isRepeating(pendingKey))
		{
			int i = pendingKey;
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
		pendingAction = -1;
		pendingKey = -1;
	}

	public final void playSound(int i)
	{
		if (soundAt(i) == null)
			return;
		if (isLooping(i))
		{
			if (isSoundActive(i))
				return; // already playing
			if (pendingKey != -1 && slotObjects[i] == slotObjects[pendingKey] && isSoundActive(pendingKey)
					&& isLooping(pendingKey))
			{
				pendingKey = i;
				return;
			}
		}
		stopAll();
		if (paused2) // audio paused
		{
			// remember repeating sounds for later
			if (isRepeating(i))
				pendingAction = i;
			return;
		}
		pendingKey = i;
		if (!canPlay(i))
			return;
		playingSound = startSound(i);
	}

	private final boolean isSoundActive(int i)
	{
		if (pendingKey == i && playingSound != null)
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
		return isLooping(i) ? running : visible;
	}

	public final void setSfxEnabled(boolean sfx)
	{
		if (sfx != running)
		{
			running = sfx;
			refreshSound();
		}
	}

	public final void setMusicEnabled(boolean music)
	{
		if (music != visible)
		{
			visible = music;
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
		Sound sound;
		sound = (Sound) o;
		sound.stop();
	}

	public final boolean isStopped(Object o)
	{
		Sound sound;
		if ((sound = (Sound) o).getState() == 0)
		{
			return true;
		}
		return false;
	}

	public final String getString(int i)
	{
		String s;
		if ((s = labels[i]) == null && values[i] != 0)
			s = readStringAt(i); // read from file
		return s;
	}

	public final String getHelpLine(int i)
	{
		return labels[17 + i];
	}

	public final void loadStrings(int[] ints)
	{
		title = new StringBuffer().append('/').append(getLanguage()).toString(); // lang code
		readStrings(ints);
	}

	private final void readStrings(int[] ints) // init strings from lang file
	{
		try
		{
			Class cls = getClass();
			int offset = 0;
			DataInputStream dis;
			dis = new DataInputStream(cls.getResourceAsStream(title)); // lang file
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
					values[id] = offset;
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
			dis = new DataInputStream(cls.getResourceAsStream(title)); // lang file
			dis.skipBytes(values[i]);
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
		for (int i6 = from; i6 < end; i6++)
		{
			char c1 = cs[i6];
			if (i6 > from || c1 != '\u00a7')
			{
				if (c1 == '|')
					return i6;
				char c2;
				if (c1 == '_')
				{
					if (lineWidth + dashWidth <= maxWidth)
						breakAt = i6;
				}
				else
				{
					if (c1 == ' ' || c1 == '-')
					{
						// break after space (non-punctuation)
						if (i6 < end - 1)
						{
							if ((c2 = cs[i6 + 1]) != ':' && c2 != '?' && c2 != '!')
								breakAt = i6;
						}
						else
							breakAt = i6;
					}
					lineWidth += charWidthOf(font, c1); // glyph width
				}
				if (lineWidth >= maxWidth)
					if (breakAt < from)
						return maxOf(i6 - 1, from);
					else
						return breakAt;
			}
		}
		return cs.length;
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

	public static final int maxOf(int i, int i1)
	{
		if (i > i1)
			return i;
		else
			return i1;
	}

	public static final int minOf(int i, int i1)
	{
		if (i < i1)
			return i;
		else
			return i1;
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

	public static final int[] sinTable = {};

}

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements Runnable {
 public MainCanvas canvas;
 public Display display;
 public Graphics graphics;
 private int[] cellValues = new int[72];
 private boolean running = true;
 private final byte[] keyStates2 = new byte[18];
 private final Object[] slotObjects = new Object[18];
 public int counter = 1;
 private final String[] labels = new String[69];
 private final int[] values = new int[69];
 private String title;
 public final byte[] buffer = new byte[3400];
 private byte[][] frameData = new byte[38][];
 private Object[] frameSources = new Object[38];
 private static byte[][] fontData;
 private static Font[] fonts;
 private static final String DATA_RECORD = "gamedata";
 private int digitBuffer = -1;
 private long elapsedTime;
 private long lastTime;
 private long heldMask;
 private long startTime;
 private long elapsedTime2;
 private long bestTime;
 public long lastPressTime;
 private static int[] scratchInts;
 public Actor currentScreen;
 public Clock engine = new Clock(GameFlow.getClock());
 private static final int[] sortedKeys;
 private Timer timer;
 private RefreshTask task;
 private final Dialog[] pool = new Dialog[7];
 private static final byte[] fontTable;
 public int state;
 public int subState;
 private Thread[] threads = new Thread[2];
 public volatile boolean busy;
 private int[] loadProgress = new int[2];
 private byte[] saveBuffer;
 public static final byte[] primaryBytes;
 public static final byte[] secondaryBytes;
 public static final short limitLow;
 public static final short limitMid;
 public static final short limitHigh;
 public int stage;
 private static byte[] sharedBytes;
 public static final short limitTop;

 public static final int randomBelow(int n) {
  // n must be positive; 0 throws ArithmeticException.
  return absolute(Clock.random()) % n;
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
  return spanEnd(1, digits);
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
    i += replacement.length();
   }
  }
 }

 /**
  * Returns the field-th piece split on sep, or null when there are fewer pieces or the string is
  * empty.
  */
 public static final String splitField(String s, int field, char sep) {
  int length = s.length();
  for (int start = 0; start < length - 1; ) {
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
   return angleScale(angle, radius / 2);
  }
  return radius - angleScale(angle, radius / 2);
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
  int ax = absolute(x);
  // Each branch divides the smaller magnitude by the larger, so findSortedIndex only covers one
  // octant; the result is then mirrored into place. Angles run 0 to 359 with positive y at 90, and
  // (0, 0) gives 270.
  int ay = absolute(y);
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
  main().readBytes(stream, buffer, 0, length);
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
  main().setFrame(id, target, bytes);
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
  if ((flags & 8) > 0) {
   left -= w;
  }
  else if ((flags & 1) > 0) {
   left -= w / 2;
  }
  if ((flags & 32) > 0) {
   top -= h;
  }
  else if ((flags & 2) > 0) {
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
  int name = 0;
  return Font.getFont(name, 0, 0);
 }

 public final int drawTextAt(int font, String text, int x, int y, int flags) {
  return drawString(font, graphics, text, x, y, flags);
 }

 public final int drawGlyphs(int font, Graphics graphics, Object text, int start, int length, int x, int y, int flags) {
  int flag;
  if ((flag = fontFlag(font)) == 0) {
   return renderText(font, graphics, text, start, length, x, y, flags);
  }
  return 0;
 }

 public final int drawString(int font, Graphics graphics, String text, int x, int y, int flags) {
  return drawGlyphs(font, graphics, text, 0, text.length(), x, y, flags);
 }

 public final int charAdvance(int font, char ch) {
  int flag;
  if ((flag = fontFlag(font)) == 0) {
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
  int flag;
  if ((flag = fontFlag(font)) == 0) {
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
   return width + spacing * (length - 1);
  }
  return 0;
 }

 public final int fontAscent(int font) {
  int flag;
  if ((flag = fontFlag(font)) == 0) {
   return fonts[font].getBaselinePosition() + fontData[font][6];
  }
  return 0;
 }

 public final int fontHeight(int font) {
  int flag;
  if ((flag = fontFlag(font)) == 0) {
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
  if ((flags & 2) != 0) {
   int masked;
   // Text drawing does not accept VCENTER, so it is replaced by TOP after shifting y up by half
   // the font height.
   flags = (masked = flags ^ 2) | 16;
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
   int flag;
   if ((flag = fontFlag(i)) == 0) {
    fonts[i] = makeFont(fontData[i][1]);
   }
  }
 }

 public final int dpadDirection() {
  // Maps the Canvas game actions UP, DOWN, LEFT and RIGHT to the direction bits used by dirDx and
  // dirDy. Up wins when several are pressed.
  if (isPressed(1)) {
   return 1;
  }
  if (isPressed(6)) {
   return 4;
  }
  if (isPressed(2)) {
   return 8;
  }
  if (isPressed(5)) {
   return 2;
  }
  return 0;
 }

 // key codes >= 0 live in heldMask, negative ones in startTime
 public final boolean isKeyDown(int key) {
  if (key >= 0) {
   if ((heldMask & 1L << key) > 0L) return true;
   return false;
  }
  if ((startTime & 1L << -key) > 0L) return true;
  return false;
 }

 public final boolean isPressed(int key) {
  if ((elapsedTime & 1L << key) > 0L) return true;
  return false;
 }

 public final void clearPressed() {
  elapsedTime = 0L;
 }

 public final void clearHeld() {
  heldMask = 0L;
  startTime = 0L;
 }

 public final void releaseKeys() {
  // Releases recorded by releaseKey are applied here, so a key pressed and released between two
  // calls is still seen as pressed until now.
  elapsedTime &= ~lastTime;
  lastTime = 0L;
  heldMask &= ~elapsedTime2;
  elapsedTime2 = 0L;
  startTime &= ~bestTime;
  bestTime = 0L;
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
  Main main;
  // Held bits are recorded only while canContinue holds, and only for key codes -63 to 63.
  if ((main = main()).canContinue()) {
   lastPressTime = GameFlow.getTime();
   if (key >= 0 && key <= 63) {
    heldMask |= 1L << key;
   }
   else if (key < 0 && key >= -63) {
    startTime |= 1L << -key;
   }
  }
  if (handleKey(key)) {
   return;
  }
  if (!main.busy && main.isOptionLocked(key)) {
   return;
  }
  if (!main.canContinue()) {
   return;
  }
  int action;
  if ((action = keyToAction(key)) != 0) {
   elapsedTime |= (long) (1 << action);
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
   elapsedTime2 |= 1L << key;
  }
  else if (key < 0 && key >= -63) {
   bestTime |= 1L << -key;
  }
  int action;
  if ((action = keyToAction(key)) != 0) {
   lastTime |= 1L << action;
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
  if (isPressed(8)) {
   GameFlow.activateCursor();
   return true;
  }
  return false;
 }

 public final int keyToAction(int key) {
  if (key == 0) {
   // Key 0 maps to FIRE. The codes -6 and -7 map to no action.
   return 8;
  }
  if (key == -6) {
   return 0;
  }
  if (key == -7) {
   return 0;
  }
  return ((Canvas) canvas).getGameAction(key);
 }

 // '*' starts a code, digits are collected as hex nibbles, '#' submits it
 public final void handleDigit(int key) {
  if (key == 42) {
   digitBuffer = 0;
   return;
  }
  if (key == '#') {
   main().handleCheat(digitBuffer);
   digitBuffer = -1;
   return;
  }
  if (key >= '0' && key <= '9') {
   // Each digit shifts in as a hex nibble, so "*12#" submits 0x12 = 18. More than eight digits
   // push the earliest ones out.
   digitBuffer <<= 4;
   digitBuffer |= key - '0';
  }
 }

 public final void loadGame2() {
  RecordStore store = null;
  try {
   // When the store does not exist, openRecordStore with false throws, and the counters are reset
   // in the catch block.
   if ((store = RecordStore.openRecordStore(DATA_RECORD, false)) == null) {
    resetCounters();
    return;
   }
   if (store.getNumRecords() == 0) {
    resetCounters();
    return;
   }
   // Only record 1 is read.
   store.getRecord(1, buffer, 0);
   readLevelValue(buffer, 0);
   store.closeRecordStore();
  } catch (Exception e) {
   resetCounters();
  }
 }

}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/* MIDlet entry point */
public class Main extends MIDlet implements Runnable
{
    // Cached graphics context for drawing
    public Graphics graphics;

    // Display width and height in pixels
    public int width;
    public int height;
    private int[] cellValues = new int[72];
    private boolean running = true;
    public int counter = 1;
    private final String[] labels = new String[69];
    private final int[] values = new int[69];
    private static Font[] fonts;

    private long lastTime;
    private long startTime;
    private long elapsedTime2;
    private long bestTime;
    // Head of the actor list
    public Actor currentScreen;

    // Game clock
    public Clock clock = new Clock(GameFlow.getClock());

    private RefreshTask effects;

    private Image[] images;

    private int pendingAction2;

    private volatile int appState = 0;

    // Reference to this instance
    public final Main self = this;

    /* Game Constants */

    public static final byte[] codeTable;

    public static final byte[] colorTableB;

    public static final byte[] iconData;

    public static final byte[] mapData;

    public static final byte paletteIndex;
    public static final short deltaUp;
    public static final short deltaLeft;
    public static final short deltaRight;
    public static final short deltaDown;
    public byte levelSetting = 4;
    public int baseY2;
    public static final short spanLimit;
    public int viewOffset;
    public int selection;
    public static final short rangeLimit;
    public static final short stepSize;
    public ShooterActor shooter;
    public boolean[] toggles = new boolean[6];
    public static String[] texts;
    public String message;
    public Image bannerImage;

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
        byte[] additional = string.getBytes();

        // The length takes one byte, and readString reads it back signed, so only strings of
        // 0..127 encoded bytes round-trip.
        bytes[index] = (byte)additional.length;
        ++index;

        System.arraycopy(additional, 0, bytes, index, additional.length);

        // +1 to cover the length, as well as string itself
        return (byte)(additional.length+1);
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
        Actor cursor = currentScreen;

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

        Actor cursor = currentScreen;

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
            case 0: offsetY += deltaUp; break;
            case 1: offsetX += deltaRight; break;
            case 2: offsetY -= deltaLeft; break;
            case 3: offsetX -= deltaDown; break;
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
        if (self.splash == null)
        {
            self.splash = loadImage("/title");
        }
    }

    /**
     * Release the cached icons
     */

    public final void releaseCache()
    {
        // The reference is dropped before System.gc so the icons can be reclaimed. gc is only a
        // request.
        this.self.icons = null;
        System.gc();
    }

    /* Actor management */

    //return the icon index, or -1 for skipping icon drawing
    public static final int getTypeCode(byte type)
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
        Actor result = new Actor(self);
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
        result.init((byte) (result.flags | 8), (short) (parent.direction + speed), rotation, false, addPoints(parent.position, offset));

        result.damage = 4;

        result.maxWait = 500;
        result.maxWait = 500;

        result.rotation = rotation;

        // Runs only after every field above has been set.
        result.prepare();

        return result;
    }

    /* Actions */

    public final Actor createFlagged(byte type)
    {
        Actor result = new Actor(self);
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

    public final ShooterActor createProjectile(byte type)
    {
        ShooterActor result = new ShooterActor(self);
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

    public final Actor createSimple(byte type)
    {
        int count = 0;

        Actor result = new Actor(this.self);
        result.setTypeAndRange(type, (byte) 3);

        return result;
    }

    /**
     * Create an actor of type 18, its range depending on option 3.
     */

    public final Actor createRecord()
    {
        Actor result = new Actor(self);
        // Range is 8 when option 3 is on, otherwise 10.
        result.setTypeAndRange((byte) 18, isOptionOn(3) ? (byte) 8 : (byte) 10);
        result.reset();
        return result;
    }

    public final Actor createEmpty()
    {
        Actor result = new Actor(self);
        result.setType((byte) 15);
        return result;
    }

    public final ShooterActor createShot(byte type, byte radius, long position, int timer, short timerOffset)
    {
        ShooterActor result = createProjectile(type);

        // Adds flag values 2 and 8, with direction 0.
        result.init((byte) (result.flags | 2 | 8), (short)0, (short)270, false, position);

        result.phase = radius;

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

        result.waitFrames = 0;
        result.maxWait = 100 * 40;
        // timer is cut to a short, so values above 32767 wrap.
        result.delayTicks = (short) timer;
        result.timerOffset = timerOffset;

        return result;
    }

    /**
     * Draw a circle
     *
     * @param   x           horizontal point of centre
     * @param   y           vertical point of centre
     * @param   color       fill colour of circle
     * @param   radius      circle diameter
     * @param   animated    does the diameter get scaled?
     *
     * @return              N/A
     */

    public final void drawCircle(int x, int y, int color, int radius, boolean animated)
    {
        int r = radius;

        if (animated)
        {
            // radius is used as a diameter. When animated, three quarters of it goes to scaleBy:
            // 16 becomes 12.
            r = scaleBy(3, radius*12/16);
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

    public final void drawLayerSlot(long layer, int slot)
    {
        drawLayer(layer);
        drawSlot(slot);
        flushFrame();
    }

    public final void drawTextFrame(long layer, int slot, String text, int anchor)
    {
        drawLayer(layer);
        drawLabel(slot, text, anchor);
        flushFrame();
    }

    /**
     * Draw a line bent at a randomly displaced midpoint, in one of two colours.
     */

    public final void drawLinkedLine(int startX, int startY, int endX, int endY, int radius, int colourA, int colourB)
    {
        // Midpoint
        long midpoint = polarOffset(packPoint((startX + endX) / 2, (startY + endY) / 2), randomBelow(360), radius);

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
        int scriptLast  = 0;

        for (int x=0; x<width; x+=3)
        {
            graphics.drawLine(scriptLast, 0, x, 0);
            graphics.drawLine(scriptLast, height-1, x, height-1);

            int blue = graphics.getBlueComponent();
            int red = graphics.getRedComponent();

            // Red gains 1 and blue gains 2 per 3-pixel step, and blue starts at 0x33. Blue stays
            // within setColor's 0..255 only for widths up to 306 pixels.
            graphics.setColor(red + 1, graphics.getGreenComponent(), blue + 2);

            scriptLast  = x;
        }

        // The loop stops at the last multiple of 3 below width, so these lines carry both edges
        // out to width-1 in the final colour.
        graphics.drawLine(width-3, 0, width-1, 0);
        graphics.drawLine(width-3, height-1, width-1, height-1);
    }

    public final void drawMenuPanels(boolean screen, boolean leftRightVisible, boolean menuAvailable)
    {
        drawLayer(489634660366L);

        if (screen == true)
        {
            if (leftRightVisible)
            {
                drawLayer(1689339494137870L);

                drawSlot(0);

                flushFrame();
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

        if (menuAvailable)
        {
            drawLayer(563452472721418L);

            graphics.setColor(0xffcc99);

            String left = GameFlow.getSlotLabel(0);
            String right = GameFlow.getSlotLabel(1);

            // These anchors match Graphics.LEFT and Graphics.RIGHT combined with Graphics.TOP.
            drawLabel(1, left, 4 | getAnchorTop());
            drawLabel(1, right, 8 | getAnchorTop());

            flushFrame();
        }

        // Closes the drawLayer at the top of the method. Each inner drawLayer is closed by its own
        // flushFrame.
        flushFrame();
    }

    public final void drawScreen(long screenData, boolean repeatable)
    {
        Dialog dialog = getLevelForState();
        drawLayer(screenData);

        // Once the dialog has finished, slot 0 is redrawn only when a redraw is pending or the
        // dialog is waiting.
        if (dialog.finished)
        {
            if (GameFlow.isRedrawPending() || dialog.waiting)
            {
                drawSlot(0);
            }
        }
        else
        {
            drawSlot(0);
        }

        dialog.draw(this.graphics, repeatable);

        flushFrame();

        // Stripes are shown only while the dialog is unfinished and has further entries.
        if (!dialog.finished && dialog.index < dialog.size()-1)
        {
            drawStripes();
        }
    }

    public final void drawStripes()
    {
        drawLayer(16326059750785028L);

        graphics.setColor(0xffffff);

        int row = 0;

        // Row r spans r..width-1-r, forming a centred triangle. A width of 10 gives 5 rows, the
        // last spanning 4..5.
        for (int i=this.width-1; i>=0; i-=2)
        {
            graphics.drawLine(row, row, row+i, row);
            row += 1;
        }

        flushFrame();
    }

    public final void drawLeftHud()
    {
        int elapsedTime = GameFlow.getElapsedTime();
        long layer = 8388619L;
        int totalTime = elapsedTime + GameFlow.getRemainingTime();
        int height = unpackLength(layer);
        // totalTime must be at least 2, or the division by zero throws. Elapsed time is measured
        // against half the total. Example: height 10, elapsed 5, total 20 gives 5.
        int length = rotatedOffset(height * elapsedTime / (totalTime/2), height);

        fillStrips(length, layer, 8388736L);
    }

    public final void drawRightHud()
    {
        int timeRemaining = GameFlow.getRemainingTime();
        long layer = 8388619L;
        int totalTime = GameFlow.getElapsedTime() + timeRemaining;
        int height = unpackLength(layer);
        // The same rule as drawLeftHud, using the remaining time.
        int length = rotatedOffset(height * timeRemaining / (totalTime/2), height);

        fillStrips(length, layer, 8388736L);
    }

    private final void fillStrips(int length, long layerA, long layerB)
    {
        drawLayer(layerB);

        int height = unpackLength(layerB);
        int row = unpackLength(layerA);

        graphics.setColor(0x000000);

        // The row step from layerA must be positive, or this loop never ends.
        for (int y=0; y<height; y+=row)
        {
            graphics.fillRect(0, y, this.width, length);
        }

        flushFrame();
    }

    public final void drawClipped(long layerData, int row, boolean reverse)
    {
        int progress = GameFlow.getElapsedTime();

        // Nothing is drawn until the elapsed time reaches row, and progress counts from there.
        if (progress < row)
        {
            return;
        }

        progress -= row;

        int timeRemaining = GameFlow.getRemainingTime();

        // total must be non-zero, so elapsed and remaining time cannot both be zero here.
        int total = progress + timeRemaining;

        drawLayer(layerData);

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

        flushFrame();
    }

    public final void drawTitledFrame(long layerData, long layerTitled, String title)
    {
        drawLayer(layerData);

        drawFrameBorder();

        flushFrame();

        drawTextFrame(layerTitled, 1, title, 1 | getAnchorTop());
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
            this.self.setModeSafely(13);
        }

        Actor effect = this.self.createFlagged((byte) 26);

        if (target.type == 17)
        {
            effect.rotation = target.rotation;
            effect.direction = target.direction;
        }
        else if (Actor.isNonBlocking(target.type))
        {
            // Angle and length of the last movement
            long velocity = subPoints(target.position, target.previousPosition);
            // direction holds the length of the last move: a move of (3, 4) gives 5. vx*vx + vy*vy
            // fits in an int only while each component stays within about 32767.
            effect.rotation = (short)angleOf(velocity);
            int vx = unpackX(velocity);
            int vy = unpackY(velocity);
            effect.direction = (short)isqrt((vx * vx) + (vy * vy));
        }
        else
        {
            effect.rotation = 0;
            effect.direction = 0;
        }

        effect.position = target.position;
        effect.flags = 0;
        effect.target = target;

        // This raises the count even though createFlagged may have lowered it for type 26.
        ++Actor.pendingCount;

        if (target.type == 17)
        {
            // Effects on type 17 last 3000 rather than 1500.
            effect.maxWait = 3000;
        }
        else
        {
            effect.maxWait = 1500;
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
        int tick = clock.ticks - base;

        int range = 0;
        int scale = 0;
        int size = 0;

        // Draw sprites around field of actor
        drawGlow(graphics, 3, cx, cy, tick, duration, 0, 1, base, codeTable, colorTableB, (byte)-1, iconData, mapData);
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
        int tick = clock.ticks - base;

        // Animation draw
        if (target instanceof Actor && tick < 200)
        {
            byte type = target.type;

            int delay = target.getDelay();

            int imageID = getTypeCode(type);

            if (frameImage(imageID, 0) != null)
            {
                drawFrame(this.graphics, imageID, cx, cy, delay);
            }
        }

        // Draw sprites around field of actor
        int range;
        int size;
        int scaler;

        // Types 16 and 17 use fixed sizes. For all other types the scaleBy arguments fall as
        // Actor.pendingCount rises.
        if (target.type != 17 && target.type != 16)
        {
            if (target.type == 18)
            {
                range = 2;
            }
            else
            {
                range = 5;
            }

            size = scaleBy(5, 11 - Actor.pendingCount);
            scaler = scaleBy(5, 10 - Actor.pendingCount);
        }
        else
        {
            range = 5;
            size = 11;
            scaler = 10;
        }

        drawGlow(graphics, range, cx, cy, tick, duration, size, scaler, base, codeTable, colorTableB, (byte)-1, iconData, mapData);
    }

    public final void drawEntity(Actor entity, int cx, int cy, int period, int radius)
    {
        drawEntityParts(entity, cx, cy, period, radius, codeTable, colorTableB, (byte)-1, 4);
    }

    private final void drawEntityParts(Actor entity, int screenX, int screenY, int period, int radius, byte[]codeTable, byte[]colourAB, byte direction, int partial)
    {
        // For type 19, entity.maxWait is used as a modulus below and must not be zero.
        int maxWait = (entity.type == 19) ? entity.maxWait : 2000;

        int cx;
        int cy;

        // Integer.MIN_VALUE in screenX means "no screen position given". The position is then
        // taken from previousPosition, with x in the high 32 bits and y in the low 32, and y is
        // flipped about baseY2.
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
            cy = -fromFixed(y - this.baseY2);
        }

        /* Render */

        int size = scaleBy(1, partial - Actor.pendingCount);

        // Draw sprites just behind entity

        int tick = (period) % maxWait;

        // Three passes a third of the cycle apart, each shifted one pixel diagonally. With maxWait
        // 2000 the ticks are t, t+666 and t+1332, all taken mod 2000.
        drawGlow(graphics, radius, cx - 1, cy - 1, tick, maxWait, 0, size, entity.startTick, codeTable, colourAB, direction, iconData, mapData);

        // Draw sprites on entity

        tick = (tick + maxWait/3) % maxWait;

        drawGlow(graphics, radius, cx, cy, tick, maxWait, 0, size, entity.startTick, codeTable, colourAB, direction, iconData, mapData);

        // Draw sprites just in front of entity

        tick = (tick + maxWait/3) % maxWait;

        drawGlow(graphics, radius, cx + 1, cy + 1, tick, maxWait, 0, size, entity.startTick, codeTable, colourAB, direction, iconData, mapData);
    }

    public final void drawGlow(Graphics graphics, int maxWait, int cx, int cy, int tick, int startTime, int plainRings, int size, int period, byte[] colourAA, byte[] colourAB, byte direction, byte[] colourBA, byte[] colourBB)
    {
        /* Validate */

        if (tick < 0)
        {
            return;
        }

        // Nothing is drawn once fewer than 150 ticks remain. With startTime 2000, drawing stops
        // after tick 1850.
        if ((startTime - tick) < 50 * 3)
        {
            return;
        }

        // Main ring draw

        int wave = tick;

        // With startTime 2000, the main ring shows for waves 0..1499, the size-3 ring for 251..915
        // and the size-4 ring for 501..1499.
        if (wave < startTime * 3/4)
        {
            drawRing(graphics, cx, cy, maxWait, wave, startTime * 3/4, size, 45+period, colourAA, colourAB, direction);
        }

        // Smaller delayed ring

        int small = size - 3;

        if (small > 0)
        {
            if (wave > startTime/8 && wave < startTime/8 + startTime/3)
            {
                drawRing(graphics, cx, cy, maxWait, wave - startTime/8, startTime/3, small, 130+period*2, colourAA, colourAB, direction);
            }
        }

        // Second delayed ring

        int larger = size - 4;

        if (larger > 0)
        {
            if (wave > startTime/4 && wave < startTime/4 + startTime/2)
            {
                drawRing(graphics, cx, cy, maxWait, wave - startTime/4, startTime/2, larger, 90+period*3, colourAA, colourAB, direction);
            }
        }

        // Ring in the second palette

        if (plainRings > 0)
        {
            drawPlainRing(graphics, cx, cy, maxWait, wave, startTime, plainRings, 45+period, colourBA, colourBB);
        }
    }

    private final void drawRing(Graphics graphics, int cx, int cy, int maxWait, int wave, int startTime, int count, int period, byte[] minInput, byte[] maxInput, byte maxConstant)
    {
        // Angular step between particles

        int trii = 145 + (period % 50);

        // startTime here must be non-zero.
        int cycle = (wave * 3 * maxWait) / startTime;
        int cycleDelta = startTime - wave;

        // Addition binds tighter than the shift, so each channel is min plus the faded max term,
        // then shifted. The max term falls from its full value at wave 0 to nothing at the end.
        // Each channel stays in its own 8 bits only while its two table entries sum to at most
        // 255.
        int colour = (minInput[0] & 0xff) + cycleDelta * (maxInput[0] & 0xff) / startTime << 16
                | (minInput[1] & 0xff) + cycleDelta * (maxInput[1] & 0xff) / startTime << 8
                | (minInput[2] & 0xff) + cycleDelta * (maxInput[2] & 0xff) / startTime;

        int maxColor = cycleDelta * maxConstant / startTime << 16;

        int index;
        int angle;

        int unitsMax = 5 * maxWait;
        int sided;

        // The second half counts back down from unitsMax.
        if (wave < startTime / 2)
        {
            sided = interpolate(wave, startTime, unitsMax);
        }
        else
        {
            sided = unitsMax - interpolate(wave, startTime, unitsMax);
        }

        int diameter = 2 * sided;

        // Fill ring particles

        if (Actor.pendingCount < 3)
        {
            graphics.setColor(colour);

            for (int i=0; i<count; ++i)
            {
                angle = cosScaled(period + trii*i, cycle);
                // This spreads the particles evenly around the circle. A count of 0 skips the
                // loop, so there is no division by zero.
                index = 360 * i / count;

                graphics.fillArc(cx+cosScaled(index, angle)-sided, cy-sinScaled(index, angle)-sided, diameter, diameter, 0, 360);
            }

            graphics.setColor(maxColor);

            for (int i=0; i<count; ++i)
            {
                angle = cosScaled(period + trii*i, cycle);
                index = 360 * i / count;

                int center = cx+cosScaled(index, angle);
                int middle = cy-sinScaled(index, angle);

                // The core grows from nothing at wave 0 to the full particle radius at the end.
                int split = sided*wave/startTime;
                int cross = 2 * split;

                graphics.fillArc(center-split, middle-split, cross, cross, 0, 360);
            }
        }
        else
        {
            for (int i=0; i<count; ++i)
            {
                angle = cosScaled(period + trii*i, cycle);
                index = 360 * i / count;

                int center = cx+cosScaled(index, angle);
                int middle = cy-sinScaled(index, angle);

                graphics.setColor(colour);
                graphics.fillArc(center-sided, middle-sided, diameter, diameter, 0, 360);

                int split = sided*wave/startTime;
                int cross = 2 * split;

                graphics.setColor(maxColor);

                graphics.fillArc(center-split, middle-split, cross, cross, 0, 360);
            }
        }
    }
}

import com.nokia.mid.ui.DirectUtils;
import java.io.IOException;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements Runnable {
   private int soundState;
   private int soundStartTime;
   private int soundRepeat;
   private boolean sfxEnabled = true;
   private boolean musicEnabled = true;
   private final byte[] soundFlags = new byte[18];
   private int currentSoundIndex = -1;
   private int pendingSoundIndex = -1;
   private boolean soundsLoaded;
   private boolean soundsPaused;
   public int counter = 1;
   private final int[] stringOffsets = new int[69];
   public final byte[] buffer = new byte[3400];
   private static Font[] fonts;
   private int digitBuffer = -1;
   private long elapsedTime;
   private long lastTime;
   private long startTime;
   private long elapsedTime2;
   private long bestTime;
   public long lastPressTime;
   private static int[][] tileData;
   private static int[] scratchInts;
   public Actor currentScreen;
   private boolean dirty;
   public GameClock clock = new GameClock(GameFlow.getClock());
   private static final int[] sortedKeys;
   private Timer timer;
   private RefreshTask task;
   private final LevelDialog[] layers = new LevelDialog[7];
   private static final byte[] fontTable;
   public int cursorPos;
   public int levelIndex;
   private Thread[] threads = new Thread[2];
   private Image[] images;
   private int splashIndex;
   private int pendingAction2;
   public volatile boolean busy;
   private int[] pairBuffer = new int[2];
   // 0 = not started, 1 = running, 2 = paused
   private volatile int appState = 0;
   private boolean[] optionValues;
   private byte[] optionIndex;
   public static Main instance;
   public Display display;
   public final Main self = this;
   public MainCanvas canvas;
   public Graphics graphics;
   public static final byte[] codeTable;
   public static final byte[] colorTableB;
   public static final byte defaultFlag;
   public static final short scaleBase;
   public static final short spriteSize;
   public static final short spriteMargin;
   public static final short deltaUp;
   public static final short deltaLeft;
   public static final short deltaDown;
   public int baseY2;
   public short offsetX;
   public short offsetY;
   public short gridStep;
   public byte maxLives = 16;
   public byte energy;
   public byte ammo;
   public int[][] collisionMap;
   public byte animFrame;
   public byte health;
   public byte[] animData;
   public static int[] frameOffsets;
   public static int[] menuOrder;
   public static int[] menuIndices;
   private static byte[] patchBuffer;
   public int offsetX2;
   public int cursor;
   public int bonusTimer;
   public short ammo2;
   public Image[] icons;
   public char[] digitBuffer2 = new char[7];
   public static final short LIMIT_LOW;
   public static final short LIMIT_HIGH;
   private boolean paintPending;
   public static final short MIN_SPEED;
   public static final short MAX_SPEED;
   public static final short ANGLE_BASE;
   public static final short TIMER_BASE;
   public boolean canFire;
   public short roundLength;
   public short[][] levelGrid;
   public static final short maxDistance;
   public short bonusPoints;
   public byte[] levelBytes;

   public final void saveGame2() {
      try {
         int n = this.writeSaveData(this.buffer, 0);
         RecordStore store;
         // Record 1 holds the whole save. The first save adds it and later saves overwrite it. Any
         // failure is ignored, so the save is silently lost.
         if ((store = RecordStore.openRecordStore("gamedata", true)).getNumRecords() == 0) {
            store.addRecord(this.buffer, 0, n);
         } else {
            store.setRecord(1, this.buffer, 0, n);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public static final int tileRowCount(int layer) {
      // The row count is the value count divided by the column count stored for that table.
      return tileData[layer].length / scratchInts[layer];
   }

   /**
    * The second argument picks the row and the third the column, whatever the names say. This
    * needs `loadData` to have run first.
    */
   public static final int getTile(int layer, int tileX, int tileY) {
      return tileData[layer][scratchInts[layer] * tileX + tileY];
   }

   // Table layout: count at offset 3, then per table the column byte widths,
   // a 16-bit row count and big-endian values (first byte signed).
   public final void loadData() {
      this.loadResource("/db");
      int p = 3;
      byte nlayers = this.buffer[p++];
      tileData = new int[nlayers][];
      scratchInts = new int[nlayers];

      for(int i = 0; i < nlayers; ++i) {
         int cols = this.buffer[p++];
         byte[] ncols = new byte[cols];

         for(int k = 0; k < cols; ++k) {
            ncols[k] = this.buffer[p++];
         }

         // The row count is unsigned big-endian, so bytes 0x01 0x2C give 300 rows.
         int rows = ((this.buffer[p++] & 255) << 8) + (this.buffer[p++] & 255);
         // Values are stored row by row, `cols` per row, which is why `getTile` multiplies by the
         // column count.
         int[] data = new int[cols * rows];
         int ndata = 0;

         for(int j = 0; j < rows; ++j) {
            for(int k = 0; k < cols; ++k) {
               int val = 0;

               for(int m = 0; m < ncols[k]; ++m) {
                  val <<= 8;
                  int aux;
                  // Only the first byte of a value keeps its sign and later bytes are masked to
                  // 0..255, so multi-byte values are signed big-endian. For example, width 2 with
                  // bytes 0xFF 0x10 gives -1, then -256 | 16 = -240.
                  val |= (aux = this.buffer[p++]) < 0 && m > 0 ? aux & 255 : aux;
               }

               data[ndata++] = val;
            }
         }

         tileData[i] = data;
         scratchInts[i] = cols;
      }

   }

   public final void updateActors() {
      this.dirty = false;

      // Iteration stops as soon as `dirty` is set during an update, so a changed list is not
      // walked further.
      for(Actor actor = this.currentScreen; actor != null; actor = actor.nextActive()) {
         actor.update();
         if (this.dirty) {
            return;
         }
      }

   }

   public final void removeAllActors() {
      // Each `reset()` must take the head out of the list, or this loop never ends.
      while(this.currentScreen != null) {
         this.currentScreen.reset();
      }

   }

   public final void addScene(Actor scene) {
      this.insertScene(scene, (Actor)null, this.currentScreen);
      scene.activate();
   }

   public final void removeScene(Actor scene) {
      this.unlinkScene(scene);
      scene.deactivate();
   }

   public final void insertScene(Actor toAdd, Actor prev, Actor next) {
      int priority = toAdd.getPriority();

      // The list is kept in ascending priority with its head in `currentScreen`. Starting from the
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
         this.currentScreen = toAdd;
      }

   }

   public final void unlinkScene(Actor actor) {
      // The head is moved on before relinking, so `currentScreen` never points at a removed actor.
      if (actor == this.currentScreen) {
         this.currentScreen = actor.nextActive();
      }

      Actor.link(actor.prevActive(), actor.nextActive());
   }

   public final int getSettingValue() {
      return this.clock.time;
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
      int high = sortedKeys.length - 1;
      int mid = (0 + high) / 2;
      int key;

      // The search stops once `lookupAngle` of the difference drops below 572 or the range
      // collapses. The returned index is the last probe, which need not be an exact match.
      // `sortedKeys` must not be empty.
      while(lookupAngle((key = sortedKeys[mid]) - v) >= 572) {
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
      long dx = (long)(x1 - x2);
      long dy = (long)(y1 - y2);
      long r2 = (long)r;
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
      this.task = new RefreshTask(this.getMain());
      // `startTimer` must have run first. The refresh fires every 100 ms after a 100 ms delay.
      this.timer.schedule(this.task, 100L, 100L);
   }

   public final void cancelTimer() {
      if (this.task != null) {
         this.task.cancel();
         this.task = null;
      }

   }

   public final void stopLoopTask() {
      if (this.task != null) {
         this.task.cancel();
         this.task = null;
      }

   }

   public final void renderFrame(Graphics graphics, int width, int height) {
      // Logic runs only while not paused, but the frame is always rendered so the pause screen
      // still shows.
      if (!this.getMain().isPaused()) {
         GameFlow.clearClockState();
         GameFlow.update();
         this.getMain().releaseKeys();
      }

      graphics.setClip(0, 0, width, height);
      GameFlow.render(graphics);
   }

   public final void updateCanvas() {
      this.canvas.repaintCanvas();
   }

   public final boolean handleKeyEvent(int keyCode) {
      Main main = this.getMain();
      if (main.isPaused()) {
         // On Nokia devices -6 and -7 are the left and right soft keys. While paused every key is
         // swallowed and only -6 resumes.
         if (keyCode == -6) {
            main.resumeGame();
         }

         return true;
      } else if (main.isBusy()) {
         return keyCode == -6;
      } else if (!main.canContinue()) {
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

   public final boolean isOptionLocked(int optionIndex) {
      return false;
   }

   public final boolean isBusy() {
      return false;
   }

   public final void drawLine(Graphics g, int pointX1, int pointY1, int pointX2, int pointY2) {
      g.drawLine(pointX1, pointY1, pointX2, pointY2);
   }

   public final synchronized LevelDialog loadCurrentLevel() {
      LevelDialog level = this.getLevelForState();
      level.setTitle(this.getStateNameOrDefault());
      return level;
   }

   public final LevelDialog getLevelForState() {
      // Column 5 must be 1 for the state to have a level. Column 9 then picks one of the seven
      // layers filled in `initLayers`.
      if (getTile(0, GameFlow.getState(), 5) != 1) {
         return null;
      } else {
         return this.layers[getTile(0, GameFlow.getState(), 9)];
      }
   }

   private final String getStateNameOrDefault() {
      int idx = getTile(0, GameFlow.getState(), 10);
      // Column 10 holds 0 for the built-in name, otherwise a 1-based offset from string 42. For
      // example, 1 gives string 42.
      return idx == 0 ? this.getStateName() : this.getString(42 + idx - 1);
   }

   public final void loadLayer(LevelDialog layer, int levelIndex, long level, int tileRatio, int pf) {
      this.setLevel(layer, level, tileRatio, pf);
      this.layers[levelIndex] = layer;
   }

   public final void setLevel(LevelDialog dialog, long level, int tileRatio, int pbf) {
      dialog.setLevel(level, tileRatio, pbf);
   }

   public final void initLayers() {
      Main main = this.getMain();
      main.loadLayer(new LevelDialog(main), 0, 844596736819221L, 1, 3);
      main.loadLayer(new LevelDialog(main), 1, 844437823029358L, 2, 3);
      main.loadLayer(new LevelDialog(main), 2, 844437823029358L, 2, 3);
      main.loadLayer(new LevelDialog(main), 3, 1970354909282410L, 2, 3);
      main.loadLayer(new LevelDialog(main), 4, 563070220632145L, 2, 3);
      main.loadLayer(new LevelDialog(main), 5, 563070220632145L, 2, 3);
      main.loadLayer(new LevelDialog(main), 6, 563070220632145L, 2, 3);
   }

   public final String getStateName() {
      switch(GameFlow.getState()) {
      case 3:
         return this.getTitle();
      case 6:
         return this.getHelpText();
      case 12:
         return this.getAuthor();
      case 14:
         return this.getVersionText();
      case 19:
         return this.getSubtitle();
      case 26:
         return this.getAuthorLine();
      case 37:
         return this.getFooter();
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

   public final int getScrollValue() {
      switch(GameFlow.getState()) {
      case 15:
         return this.getOptionCount();
      case 16:
         return this.getLevel();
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
         this.getMain().drawBackgroundWith(this.graphics, 128, 128);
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
         int st = GameFlow.getElapsedTime();
         this.initFonts();
         this.loadOutfits(this.pairBuffer);
         this.initLayers();
         this.loadStages();
         this.loadExtras();
         this.resetTable((int[])null);
         long nSt;
         // Keep the splash screens up for at least eight seconds in total.
         if ((nSt = (long)(8000 - GameFlow.getElapsedTime() + st)) >= 100L) {
            try {
               Thread.sleep(nSt);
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
      this.images = new Image[2];
      this.images[0] = this.loadImage("/splash.png");

      for(int i = 1; i < this.images.length; ++i) {
         this.images[i] = this.loadImage("/splash.png" + (i + 1));
      }

      GameFlow.initialize(this.getMain(), this.canvas);
   }

   public final boolean canContinue() {
      return true;
   }

   private final void drawSplash() {
      if (this.splashIndex < this.images.length) {
         int elapsedTime = GameFlow.getElapsedTime();
         // Each image is drawn once and then dropped. The next one follows 4000 ms later, so two
         // images fill the eight-second minimum.
         if (this.images[this.splashIndex] != null) {
            this.clearSplashArea();
            // Anchor 3 is HCENTER|VCENTER, which centres the image on the 128x128 screen.
            this.graphics.drawImage(this.images[this.splashIndex], 64, 64, 3);
            this.images[this.splashIndex] = null;
            this.pendingAction2 = elapsedTime;
            return;
         }

         if (GameFlow.isRedrawPending()) {
            this.clearSplashArea();
         }

         if (elapsedTime - this.pendingAction2 > 4000) {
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
      this.stopLoopTask();
      // In state 4 the game is neither saved nor stopped.
      if (GameFlow.getState() == 4) {
         return;
      }
      this.saveGame2();
      this.stopLoadAll();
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
         GameFlow.resetClock();
         this.scheduleRefresh();
         this.initState();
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
         this.suspendTimers();
         GameFlow.markDirty(true);
         this.canvas.repaintCanvas();
         GameFlow.startClock();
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
      byte l = 44;
      int menuHeight = maxOf(l, 42);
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
         this.setSfx(this.optionValues[index]);
      } else if (option == 0) {
         this.setMusic(this.optionValues[index]);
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
            this.setSfx(this.optionValues[i]);
         } else if (opt == 0) {
            this.setMusic(this.optionValues[i]);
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
      int index = this.getOptionIndex(this.getPosition());
      this.toggleOption(index);
      // Options 0 and 1 are kept exclusive: if the other one is on, it is turned off.
      if (index == 1) {
         if (this.isOptionOn(0)) {
            this.toggleOption(0);
         }
      } else if (index == 0 && this.isOptionOn(1)) {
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
      this.setMusic(true);
      this.optionValues[this.findOptionSlot(2)] = true;
   }

   private final int findOptionSlot(int key) {
      this.ensureOptionIndex();

      for(int i = 0; i < this.optionIndex.length; ++i) {
         if (this.optionIndex[i] == key) {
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
      return packPoint((int)(position >> 32) + wrapAngle(angle + 90, distance), (int)(position & 0xffffffffL) + wrapAngle(angle, distance));
   }

   public static final int angleDelta(int fromAngle, int toAngle) {
      // This is the signed shortest turn for angles in 0..359. 350 to 10 gives 20, 10 to 350 gives
      // -20, equal angles give 0 and a half turn gives -180.
      return (toAngle > fromAngle ? toAngle - fromAngle : toAngle + 360 - fromAngle) < 360 - (toAngle > fromAngle ? toAngle - fromAngle : toAngle + 360 - fromAngle) ? (toAngle > fromAngle ? toAngle - fromAngle : toAngle + 360 - fromAngle) : -(360 - (toAngle > fromAngle ? toAngle - fromAngle : toAngle + 360 - fromAngle));
   }
}

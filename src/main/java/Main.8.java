import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
	public Graphics graphics;
	public int width;
	public int height;
	private int offsetX;
	private int offsetY;
	private boolean paused;
	public int counter = 1;
	private final String[] labels = new String[69];
	public final byte[] buffer = new byte[3400];
	private long lastTime;
	private long startTime;
	private long elapsedTime2;
	private long bestTime;
	public Actor entities;
	public Clock clock = new Clock(Flow.getClock());
	public int levelIndex;
	private int pendingAction2;
	public final Main self = this;
	public static final byte[] codeTable;
	public byte effectCount = 4;
	public int scrollY;
	public boolean hudVisible;
	public byte collectedCount;
	public byte[] collectibles;
	public static int[] frameOffsets;
	public static final short LIMIT_LOW;
	public int points;
	public int lifeCount;
	public byte difficulty;
	public Image[] images;
	public int selection;
	public int menuIndex;
	public Actor primaryActor;
	public byte musicTrack = 2;
	public byte playingTrack = 0;
	public byte glowLevel;
	public boolean drawPending = false;
	public byte stage;
	public int scoreTotal;
	public static final short LIMIT_MID;
	public static final short LIMIT_HIGH;
	public Actor secondaryActor;
	public short savedX;
	public short savedY;
	public boolean levelDone;
	public boolean redraw = false;
	public static final short LIMIT_MAX;
	public int timeLimit = 3000;
	public int markerTime;
	public boolean ready;
	public byte playMode;
	public boolean swapped;
	public short[][] outline;
	public short[][] trail;
	public LevelActor lastRead;
	public byte groupCount;
	public byte groupsLeft;
	public byte groupSize;
	public int flashStart;
	public boolean flashAlt;
	public boolean primarySelected;
	public int crashTime;
	public boolean completed;
	public boolean failed;
	public byte[] readData;
	public int readPos;
	public byte skipCount;
	public byte initialSpeed = 1;
	public byte savedEnergy = 20;
	public boolean showHud;
	private static final int[] PALETTE_RAMP;
	public boolean replayLoaded;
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

	/**
	 * Each of these three helpers returns getMaxLevel() plus 0, 1 or 2. For example, a maximum of
	 * 4 gives 4, 5 and 6.
	 */
	private final int currentLevelNumber() {
		return getMaxLevel();
	}

	private final int nextLevelNumber() {
		int level = getMaxLevel();
		level++;
		return level;
	}

	private final int levelAfterNext() {
		int level = getMaxLevel();
		level++;
		level++;
		return level;
	}

	/**
	 * Loads levelIndex with the resource at the current maximum level number as guide data. It
	 * then restores the speed and energy kept in initialSpeed and savedEnergy, with energy capped
	 * at 20.
	 */
	private void startGuidedLevel() {
		loadLevel(levelIndex, currentLevelNumber());
		playMode = 0;
		self.setSpeed(initialSpeed);
		self.hudVisible = true;
		self.maxEnergy = 20;
		self.energy = savedEnergy;
	}

	private void startTrainingLevel() {
		loadLevel(levelIndex, -1);
		playMode = 1;
		self.hudVisible = false;
		resetOutline();
	}

	private final void startPlainLevel() {
		loadLevel(levelIndex, -1);
		playMode = 0;
		self.hudVisible = false;
		resetOutline();
	}

	/**
	 * Reuses the 2x5 outline array once it exists, so repeated level starts do not allocate it
	 * again.
	 */
	private void resetOutline() {
		if (outline == null) {
			outline = new short[2][5];
		}
		initShape(outline);
	}

	// guideLevel of -1 loads no guide data
	private final void loadLevel(int level, int guideLevel) {
		if (guideLevel != -1) {
			loadResource("/levels", guideLevel);
			readData = buffer;
			readPos = 0;
			short length;
			byte[] bs = new byte[length = nextShort()];
			for (int i = 0; i < length; i++) {
				bs[i] = readData[readPos++];
			}
			self.setGuideData(bs);
			self.replayLoaded = true;
		} else {
			self.replayLoaded = false;
		}
		loadResource("/levels", level);
		readData = buffer;
		readPos = 0;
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
			lastRead = readEntity();
			if (lastRead == null) {
				return;
			}
			if (remaining > this.groupsLeft) {
				count--;
				remaining--;
			}
		}
	}

	/**
	 * A group of size zero reads no entity, so lastRead keeps its previous value.
	 */
	private final void readNextGroup() {
		if (groupsLeft > 0) {
			groupsLeft--;
			groupSize = (byte) nextShort();
			if (groupSize > 0) {
				lastRead = readEntity();
			}
		}
	}

	/**
	 * Always advances two bytes, whatever the value read.
	 */
	public final short nextShort() {
		short value = readShort(readData, readPos);
		readPos += 2;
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
		prepareFrame();
		setModeSafely(1);
	}

	public final void clampLevelIndex() {
		if (self.getWorld() > countUnlocked()) {
			levelIndex = findFirstUnlocked();
		}
	}

	public final String firstCaption() {
		return getLabel(45);
	}

	private final void drawBackdrop() {
		fillRegion(8388736L, 0);
		prepareFrame();
		clipTo(8388689L);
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
		flushFrame();
		resetClip();
		setSoftkeys(true, false, true);
	}

	public final void showBackdrop() {
		if (Flow.isFirstFrame()) {
			drawBackdrop();
		}
		setRepaint(true);
	}

	public final void clearPanelArea() {
		fillRegion(8388736L, 0);
	}

	public final void showPanel() {
		TextPanel panel;
		if (!(panel = getTextPanel()).shown) {
			self.openPanel(120, 4);
		}
		if (panel.isDone()) {
			Flow.setState(30);
			return;
		}
		drawPanel(panel, 8388736L);
		setSoftkeys(false, false, true);
	}

	public final void showLastPicture() {
		setSoftkeys(true, false, true);
		int picture = images != null ? images.length - 1 : -1;
		showLevelCard(null, getLabel(10), true, picture);
	}

	public final void showPenultimatePicture() {
		setSoftkeys(true, false, true);
		prepareEnding();
		int picture = images != null ? images.length - 2 : -1;
		showLevelCard(null, getLabel(10), true, picture);
	}

	public final void refreshBackdrop() {
		if (Flow.isFirstFrame()) {
			drawBackdrop();
		}
		setRepaint(true);
	}

	public final void showBlankScreen() {
		clearScreen();
		setSoftkeys(true, false, false);
		fillRegion(4303356017L, 0);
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
		setSoftkeys(true, false, true);
		TextPanel panel;
		if ((panel = getTextPanel()).isDone()) {
			toggleVersionText();
		}
		drawPanel(panel, 4303356017L);
	}

	public final void drawPanel(TextPanel panel, long area) {
		clipTo(area);
		panel.paint(Flow.getFont(), graphics, true, 0, self);
		resetClip();
		if (Flow.isFirstFrame()) {
			fillRegion(area, 0);
			drawLabelBar(area, false);
			return;
		}
		drawLabelBar(area, true);
	}

	private void drawBlankPanel() {
		clearScreen();
		setSoftkeys(true, false, true);
		drawLabelBar(4303356017L, false);
	}

	private void clearScreen() {
		clipTo(8388609L);
		fillBackground(0);
		flushFrame();
		resetClip();
	}

	public final void clearLowerArea() {
		fillRegion(8388736L, 0);
	}

	public final void showScene() {
		drawScene();
	}

	public final void showSceneWithCaption() {
		drawScene();
		drawTopBar();
		drawCaption(1689008781656090L, 2533468071133194L, getLabel(5));
		setRepaint(true);
		setSoftkeys(true, false, true);
	}

	private final void drawTopBar() {
		clipTo(347900739618L);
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
		drawPrompt(1689008781656090L, 2500, true);
	}

	public final void showSceneOnly() {
		drawScene();
	}

	public final void showSceneAndPrompt() {
		drawScene();
		drawPrompt(1689008781656090L, 0, true);
	}

	public final void showSceneWithoutPrompt() {
		drawScene();
		drawPrompt(1689008781656090L, 0, false);
	}

	public final void advanceGame() {
		updatePlayfield();
	}

	public final void proceedGame() {
		updatePlayfield();
	}

	public final void stepGame() {
		updatePlayfield();
	}

	public final void showSceneWithMessage() {
		drawScene();
		drawCaption(1689008781656090L, 2533468071133194L, getLabel(7));
	}

	public final void showSceneAndStep() {
		drawScene();
		updatePlayfield();
	}

	public final void showAltSceneDelayed() {
		drawScene();
		drawPrompt(563057335730224L, 2500, true);
	}

	public final void showAltSceneWithCaption() {
		drawScene();
		drawCaption(563057335730224L, 1407499445338122L, getLabel(6));
		drawPrompt(1407568164814858L, 1407611114487818L, true);
	}

	public final void showLastPictureAndFinish() {
		int picture = images != null ? images.length - 1 : -1;
		showLevelCard(null, getLabel(10), false, picture);
		finishStep();
	}

	public final void showSceneBlocking() {
		Flow.setBlocking(true);
		drawScene();
		finishStep();
	}

	public final void tickGame() {
		updatePlayfield();
	}

	public final void updateGame() {
		updatePlayfield();
	}

	public final void continueGame() {
		updatePlayfield();
	}

	public final void resumeGame() {
		updatePlayfield();
	}

	public final void showBackdropAndFinish() {
		showBackdrop();
		finishStep();
	}

	public final void showLevelIntroAndFinish() {
		int i = 0;
		showLevelCard(levelTitle, getLabel(56 + self.levelNumber(levelIndex)), false, levelIndex);
		finishStep();
	}

	/**
	 * A page number of lastPage + 1 counts as the last page. Only a higher number is past it.
	 */
	public final boolean isPastLastPage() {
		TextPanel panel;
		if ((panel = getTextPanel()).getPage() > panel.lastPage + 1) {
			return true;
		}
		return false;
	}

	public final boolean isLastPageOnFinal() {
		if (isOnLastPage() && isFinalLevelSelected()) {
			return true;
		}
		return false;
	}

	public final boolean isLastPageNotFinal() {
		if (isOnLastPage() && !isFinalLevelSelected()) {
			return true;
		}
		return false;
	}

	/**
	 * True only when the selected level is the first unlocked one and it is the only one unlocked.
	 */
	private final boolean isFinalLevelSelected() {
		if (self.levelNumber(levelIndex) == findFirstUnlocked() && countUnlocked() == 1) {
			return true;
		}
		return false;
	}

	public final boolean isOnLastPage() {
		TextPanel panel;
		if ((panel = getTextPanel()).getPage() == panel.lastPage + 1) {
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
		TextPanel panel = getTextPanel();
		String s;
		if (showVersion) {
			String template = getLabel(43);
			String appProperty;
			if ((appProperty = getAppProperty("MIDlet-Version")) == null) {
				appProperty = getLabel(68);
			}
			StringBuffer text;
			fillPlaceholder(text = new StringBuffer(template), 0, appProperty);
			s = text.toString();
		} else {
			s = getLabel(44);
		}
		panel.setText(s);
		panel.layout(Flow.getFont(), 150);
		panel.timer = 100;
	}

	public final void closePanel() {
		TextPanel panel;
		(panel = getTextPanel()).reset();
		Flow.resetKeys();
		Flow.setBlocking(false);
	}

	public final void returnToMenu() {
		Flow.openMenu(0);
	}

	public final void showLevelIntro() {
		setSoftkeys(true, false, true);
		showLevelCard(levelTitle, getLabel(56 + self.levelNumber(levelIndex)), false, levelIndex);
	}

	public final void showLevelIntroWaiting() {
		setSoftkeys(true, false, true);
		showLevelCard(levelTitle, getLabel(56 + self.levelNumber(levelIndex)), true, levelIndex);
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
		fillPlaceholder(text = new StringBuffer(getLabel(15)), 0, new StringBuffer().append(number).append("").toString());
		self.statusText = text.toString();
	}

	public final void setLevelTitle(int number) {
		StringBuffer text;
		fillPlaceholder(text = new StringBuffer(getLabel(16)), 0, new StringBuffer().append(number).append("").toString());
		levelTitle = text.toString();
	}

	public final void checkLastLevel() {
		if (self.levelNumber(levelIndex) != findLastUnlocked()) {
			setModeSafely(11);
		}
	}

	public final void announceLevel() {
		setLevelTitle(levelIndex + 1);
		setModeSafely(9);
	}

	public final void showVersionPanel() {
		openPanel(20, 4);
		setModeSafely(7);
		showVersion = true;
	}

	/**
	 * Style is set before open() so that it is in place for that call.
	 */
	public final void openPanel(int panelHeight, int style) {
		TextPanel panel;
		(panel = getTextPanel()).style = style;
		panel.open(false, 0, 0, 0, panelHeight, Flow.getFont(), 150);
	}

	private final void drawScene() {
		int world = self.getWorld();
		int now = clock.ms;
		clipTo(1970324844445818L);
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// The saved clip is restored after drawing, so this narrowing affects only the playfield.
		if (hudVisible) {
			// keep the playfield below the HUD strip
			int top = unpackHeight(1970333434380291L);
			graphics.setClip(clipX, clipY + top, clipWidth, clipHeight - top);
		}
		drawBackground(now);
		// Playfield coordinates are relative to this origin. The translation must be undone before
		// the saved clip is restored, because the clip is kept in untranslated coordinates.
		graphics.translate(57, 99);
		if (world == 1) {
			drawShape(now, outline, 16777011, 0, 15, false);
		} else if (world == 2) {
			drawShape(now, outline, 16777011, 0, 15, false);
		} else if (world == 5) {
			drawShape(now, outline, 16777011, 0, 15, false);
		} else if (world == 6) {
			drawShape(now, outline, 16777215, 0, 15, false);
		}
		drawActors(world, now);
		// collectibles must be non-null in world 6. Progress 1 is marked once anything is
		// collected, and progress 0 once more than half is collected. For example, 3 collected out
		// of 4 marks both.
		if (world == 6) {
			if (collectedCount > 0) {
				markProgress(1);
			}
			if (collectedCount > collectibles.length / 2) {
				markProgress(0);
			}
		}
		if (effectCount > 0) {
			drawShape(now, trail, 14540253, 3, 4, false);
		}
		graphics.translate(-57, -99);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		if (borderPending) {
			drawAlertBorder();
		}
		resetClip();
		fillRegion(1970848830455814L, 0);
		updateAfterScene();
	}

	/**
	 * For the first 2000 ms after entryTime, music is restarted and the softkeys are set on every
	 * frame. After that, music is restarted once on the first frame, or when not yet settled. From
	 * then on only a change of track starts playback.
	 */
	private final void updateAfterScene() {
		if (clock.ms - entryTime < 2000) {
			restartMusic();
			setSoftkeys(true, false, true);
			return;
		}
		if (!Flow.isFirstFrame() && settled) {
			keepMusic();
			return;
		}
		restartMusic();
		settled = true;
	}

	/**
	 * playingTrack is updated only here. restartMusic() plays the track without recording it.
	 */
	private final void keepMusic() {
		setAudioState(false);
		if (playingTrack == musicTrack) {
			return;
		}
		playingTrack = musicTrack;
		playMusic(musicTrack);
	}

	private final void restartMusic() {
		loadMusic(musicTrack);
		setAudioState(true);
		playMusic(musicTrack);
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
		for (Actor actor = this.entities; actor != null; actor = actor.next()) {
			// position packs x in the high and y in the low 32 bits
			int px = (int) (actor.position >> 32);
			int py = (int) (actor.position & 0xffffffffL);
			// Positions are scaled down by 4 with an arithmetic shift, so negative values round
			// downward: -3 >> 2 is -1. Screen y is the negated distance above scrollY; py =
			// scrollY + 40 gives y = -10.
			int x = px - 0 >> 2;
			int y = -(py - scrollY >> 2);
			if (isWithinBounds(x, y, actor.radius)) {
				int flashAge;
				// The flash shows only on whichever of the primary or secondary actor is selected,
				// for 1000 ms after flashStart. A flashStart of -1 turns it off.
				if (flashStart != -1 && (actor == primaryActor && primarySelected || actor == secondaryActor && !primarySelected) && (flashAge = now - flashStart) < 1000) {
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
							drawBeam(x, y, actor.primaryValue, actor.secondaryValue, actor.extraValue);
						} else if (actor.type == 25) {
							if (Actor.detailLevel < 3) {
								drawLink(x, y, actor.primaryValue, actor.secondaryValue);
							}
						} else if (actor.type == 23) {
							drawBurst(actor, x, y, now - actor.secondaryValue, actor.variant);
						}
					} else {
						drawRing(x, y, 16724889, 4, true);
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
			if (actor instanceof LevelActor) {
				drawLevelActor(actor, x, y, frame, image, now);
				return;
			}
			if (actor.type == 6) {
				drawBall(actor, x, y, frame, image);
				return;
			}
			if (actor.type == 19) {
				return;
			}
			if (image == 4) {
				drawRing(x, y, scaleColor(colorFor(actor.type), clock.ms, 3), 6, false);
				return;
			}
			if (actor.type == 24) {
				drawShadowAt(x, y, 0, 0);
				drawSpriteFrame(graphics, image, x, y, isOptionOn(3) ? 1 : 0);
				return;
			}
			if (actor.type == 18) {
				drawTimedActor(now, actor, x, y, image);
				return;
			}
			if (actor.type == 16) {
				drawSoundActor(world, now, actor, x, y, frame, image);
				return;
			}
			if (actor.type != 22 && actor.type != 21) {
				drawSpriteFrame(graphics, image, x, y, frame);
			} else if (Actor.detailLevel < 3) {
				drawSpriteFrame(graphics, image, x, y, frame);
				return;
			}
			return;
		}
		// Types 10, 11 and 12 ignore the actor frame: type 10 uses frame 0 and the other two use
		// frame 1.
		drawSpriteFrame(graphics, image, x, y, actor.type == 10 ? 0 : 1);
	}

	private void drawSoundActor(int world, int now, Actor actor, int x, int y, int frame, int image) {
		drawSpriteFrame(graphics, image, x, y, frame);
		if (!swapped) {
			playSound(now);
		}
	}

	private void drawTimedActor(int now, Actor actor, int x, int y, int image) {
		int age = now - actor.triggerTime;
		int frame;
		// Untriggered (-1) or under 1000 ms uses frame 0, 1000 to 1999 ms uses frame 1, and later
		// uses frame 2.
		if (actor.triggerTime != -1 && age >= 1000) {
			if (age < 2000) {
				frame = 1;
			} else {
				frame = 2;
			}
		} else {
			frame = 0;
		}
		if (markerTime != -1 && actor.marked) {
			drawMarker(now, x, y);
		}
		drawSpriteFrame(graphics, image, x, y, frame);
	}

	private void drawLevelActor(Actor actor, int x, int y, int frame, int image, int now) {
		drawSpriteFrame(graphics, image, x, y, frame);
		LevelActor levelActor;
		if ((levelActor = (LevelActor) actor).hitTime > 0) {
			drawHitEffect(x, y, levelActor);
		}
	}

	private void drawGlowingActor(int now, Actor actor, int x, int y, int frame, int image) {
		if (glowLevel > 0) {
			drawGlow(now, x, y, actor.radius * 3 / 2, glowLevel);
		}
		drawSpriteFrame(graphics, image, x, y, frame);
		if (swapped) {
			playSound(now);
		}
		if (markerTime != -1) {
			drawMarker(now, x + randomBelow(10) - 5, y + randomBelow(10) - 5);
		}
	}

	private final void drawHitEffect(int x, int y, LevelActor levelActor) {
		int age = clock.ms - levelActor.hitTime;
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
		drawBurst(levelActor, x, y, age, phase);
	}

	private final void drawBackground(int now) {
		// For one second after a crash, the flash colour is redrawn at most every 100 ms. On the
		// frames in between, the normal background is drawn.
		if (crashTime > 0 && now - crashTime < 1000 && now - lastFlash > 100) {
			lastFlash = now;
			fillBackground(scaleColor(16755200, Flow.getTime(), 3));
			return;
		}
		if (replayLoaded) {
			// In replay mode the screen goes black from 666 ms after a crash.
			if (crashTime > 0 && now - crashTime > 666) {
				fillBackground(0);
				return;
			}
			clearBackground();
			clipTo(1970354909216883L);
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
		drawCaption(1689008781656090L, 2533468071133194L, statusText);
	}

	private final void clearBackground() {
		fillRegion(1970848830455814L, 0);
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
		return getLabel(47);
	}

	public final String levelHint() {
		return getLabel(62 + self.levelNumber(levelIndex));
	}

	public final String versionText() {
		String template = getLabel(43);
		String appProperty;
		if ((appProperty = getAppProperty("MIDlet-Version")) == null) {
			appProperty = getLabel(68);
		}
		StringBuffer text;
		fillPlaceholder(text = new StringBuffer(template), 0, appProperty);
		return text.toString();
	}

	public final String headerText() {
		return getLabel(42);
	}

	public final String headerTextAlias() {
		return headerText();
	}

	public final String thirdCaption() {
		return getLabel(46);
	}

	public final void redrawBackdropIfNeeded() {
		if (Flow.isFirstFrame()) {
			drawBackdrop();
		}
		setRepaint(true);
	}

	/**
	 * Always 2, whatever the index.
	 */
	public final int getColumns(int index) {
		return 2;
	}
}

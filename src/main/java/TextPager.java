import javax.microedition.lcdui.Graphics;

final class TextPager implements Runnable
{

	/**
	 * Game engine reference. Falls back to Main.instance when none was given.
	 */
	private Main game;

	/**
	 * Text character buffer (max 2000 chars). Filled from the source text and rewritten during layout.
	 */
	private char chars[] = new char[2000];

	/**
	 * Actual length of text in chars[].
	 */
	private int textLength;

	/**
	 * Line start positions. Maps each line index to its character offset in chars[]. Max 300 lines.
	 */
	private short linestarts[] = new short[300];

	/**
	 * Total number of lines after word wrapping.
	 */
	private int lineCount;

	/**
	 * Current page index.
	 */
	private int page;

	/**
	 * Base font index (game fonts array).
	 */
	private int baseFont;

	/**
	 * Highlight font index (game fonts array). Used for text after a '\u00a7' marker until a '|' marker.
	 */
	private int highlightFont;

	/**
	 * Base text color (Graphics color value). -1 means no change.
	 */
	private int baseColor;

	/**
	 * Highlight text color (Graphics color value). -1 means no change.
	 */
	private int highlightColor;

	/**
	 * Line height in pixels; each row advances by this plus one.
	 */
	private int lineSpacing;

	/**
	 * When set, the clip is applied with the offset of the current clip.
	 */
	private boolean timed;

	/**
	 * Packed bounds of the text area.
	 */
	private long timestamp;

	/**
	 * Available draw width in pixels.
	 */
	private int width;

	/**
	 * Number of visible lines per page.
	 */
	private int linesPerPage;

	/**
	 * Text alignment: 1=center, 8=right, 4=left (default).
	 */
	private int alignment;

	/**
	 * Source text string. Cleared to null after layout.
	 */
	private String text;

	/**
	 * Set once timed reveal has been configured.
	 */
	private boolean wordWrap;

	/**
	 * Timed reveal advances whole pages when set, otherwise scrolls line by line.
	 */
	private boolean paced;

	/**
	 * Frames between character reveals. Controls revealing pace speed.
	 */
	private int delay;

	/**
	 * Frames delay at end of page before advancing to next page (pace mode).
	 */
	private int pageBreakDelay;

	/**
	 * Frames delay at start. Wait before first character reveals (wordWrap mode).
	 */
	private int startDelay;

	/**
	 * Frames delay at end of text. Wait after reveal completes before finishing (wordWrap mode).
	 */
	private int endDelay;

	/**
	 * Characters revealed so far (wordWrap mode). Incremented per character up to textLength.
	 */
	private int charsShown;

	/**
	 * Frames remaining before next character reveals (wordWrap mode).
	 */
	private int pauseCounter;

	/**
	 * Starting line index for visible scroll window (wordWrap mode). Incremented by scrollDown.
	 */
	private int scrollPos;

	/**
	 * Lines revealed in current scroll window (wordWrap mode).
	 */
	private int lineCounter;

	/**
	 * Lock object for synchronizing layout updates.
	 */
	private String lock;

	/**
	 * Text Dirty Flag. Set true when text is modified; cleared when redrawn.
	 */
	private boolean dirty;

	/**
	 * Reset to 0 whenever new text is set.
	 */
	private int textVersion;

	/**
	 * Ticks per character drawn. Controls text reveal pace.
	 */
	private int ticksPerChar;

	/**
	 * Tick value when current timing period started (used to detect timing changes).
	 */
	private int startTick;

	/**
	 * Base char count accumulated at current ticksPerChar rate (used to calculate dynamic limits).
	 */
	private int baseChars;

	/**
	 * Default constructor. Initializes alignment and wordWrap.
	 */
	TextPager()
	{
		lock = "UL";
		alignment = 4;
		wordWrap = false;
		paced = false;
	}

	TextPager(Main main)
	{
		lock = "UL";
		alignment = 4;
		wordWrap = false;
		paced = false;
		game = main;
	}

	/**
	 * Sets the delay after the last character has been revealed.
	 *
	 * @param d delay in frames
	 */
	final void setEndDelay(int d)
	{
		endDelay = d;
	}

	/**
	 * Sets timing parameters for the reveal.
	 *
	 * @param ticksPerChar ticks per character draw
	 * @param framePtr tick at which the new rate starts
	 */
	final void setTiming(int ticksPerChar, int framePtr)
	{
		if(ticksPerChar != this.ticksPerChar)
		{
			this.ticksPerChar = ticksPerChar;
			startTick = framePtr;
			baseChars = charsShown;
		}
	}

	/**
	 * Checks if timed reveal has been configured.
	 *
	 * @return true once setPacing has been called
	 */
	final boolean isWordWrap()
	{
		return wordWrap;
	}

	/**
	 * Returns the total number of pages required to display all text.
	 *
	 * @return page count
	 */
	final int getPageCount()
	{
		return (lineCount + linesPerPage - 1) / linesPerPage;
	}

	/**
	 * Returns the current page index.
	 *
	 * @return current page
	 */
	final int getPage()
	{
		return page;
	}

	/**
	 * Advances to the next page of text, if available.
	 */
	final void nextPage()
	{
		if(page < getPageCount() - 1)
		{
			page++;
			dirty = true;
		}
	}

	/**
	 * Scrolls the text down by one line.
	 */
	final void scrollDown()
	{
		scrollPos++;
		dirty = true;
	}

	/**
	 * Sets the text area and fonts; the line height is the larger of both fonts' heights.
	 */
	final void start(long bounds, int baseFont, int highFont)
	{
		if(game == null)
			game = Main.instance;
		configure(bounds, baseFont, highFont, -1, -1, Main.maxOf(game.fontLineHeight(baseFont), game.fontLineHeight(highFont)));
	}

	private final void configure(long oldTimestamp, int baseFont, int highFont, int baseColor, int highColor, int lineSpacing)
	{
		timestamp = oldTimestamp;
		width = Main.unpackWidth(oldTimestamp);
		this.baseFont = baseFont;
		highlightFont = highFont;
		this.baseColor = baseColor;
		highlightColor = highColor;
		this.lineSpacing = lineSpacing;
		linesPerPage = Main.maxOf(1, Main.unpackHeight(oldTimestamp) / (this.lineSpacing + 1));
	}

	/**
	 * Sets the source text to be displayed. Resets scroll/page state and triggers text layout.
	 *
	 * @param text string to display.
	 */
	final void setText(String text)
	{
		synchronized(lock)
		{
			this.text = text;
			textLength = 0;
			page = 0;
			lineCount = 0;
			textLength = text.length();
			textVersion = 0;
		}
		layout();
	}

	/**
	 * Configures timed reveal mode (pace).
	 *
	 * @param revealOne  advance whole pages during the reveal instead of scrolling lines
	 * @param charDelay  number of game frames to wait between each character reveal
	 * @param pageDelay  number of game frames to wait before advancing to the next page
	 * @param initDelay1  frames to wait before the first character reveals
	 * @param stopDelay  frames to wait after the last character reveals
	 * @param initDelay2  tick at which the reveal starts
	 * @param ticksPerChar  ticks per character draw
	 */
	final void setPacing(boolean revealOne, int charDelay, int pageDelay, int initDelay1, int stopDelay, int initDelay2, int ticksPerChar)
	{
		paced = revealOne;
		delay = charDelay;
		pageBreakDelay = pageDelay;
		startDelay = initDelay1;
		pauseCounter = initDelay1;
		endDelay = stopDelay;
		restart(initDelay2, ticksPerChar);
		wordWrap = true;
	}

	/**
	 * Checks if text needs to be redrawn (e.g., after scroll, page change, or text change).
	 */
	final boolean isDirty()
	{
		return dirty;
	}

	/**
	 * Resets scroll and timed reveal state to the start of the text.
	 */
	final void restart(int startTick, int ticksPerChar)
	{
		charsShown = 0;
		pauseCounter = startDelay;
		scrollPos = 0;
		lineCounter = 0;
		dirty = true;
		this.startTick = startTick;
		baseChars = 0;
		this.ticksPerChar = ticksPerChar;
	}

	/**
	 * Sets the horizontal text alignment mode.
	 *
	 * @param alignment 1=center, 8=right, 4=left (default)
	 */
	final void setAlignment(int alignment)
	{

		this.alignment = alignment;
	}

	/**
	 * Returns true if the full text has been revealed and the end delay has run out.
	 */
	final boolean isComplete()
	{
		if(textLength > 0 && charsShown == textLength && pauseCounter == 0)
			return true;
		return false;
	}

	/**
	 * Cycles the page when timed reveal is not configured.
	 */
	final void ensureWrapped()
	{
		if(!wordWrap)
			updatePage();
	}

	/**
	 * Timed reveal. When called each game frame, reveals characters based on current frame
	 * and manages scrolling. Respects pause delays.
	 */
	final void tick(int frame, Graphics g, boolean diff, int fillColor, Main main)
	{
		if(pauseCounter > 0)
		{
			pauseCounter--;
			return;
		}

		int currentTick = frame;
		int ticksElapsed = currentTick - startTick;
		int charsFromCurrentRate = ticksElapsed / ticksPerChar;
		int dynamicLimit = baseChars + charsFromCurrentRate;
		int targetCharsToShow = Main.minOf(textLength, dynamicLimit);
		while(charsShown < targetCharsToShow)
		{
			revealNext();
			if(isDirty())
			{
				main.fillScreen(fillColor);
				render(g, false);
			} else
				render(g, diff);
		}
	}

	/**
	 * Internal: reveals the next character in timed mode. Triggers pauses at page boundaries and updates
	 * scroll position when lines wrap.
	 */
	private final void revealNext()
	{
		if(charsShown < textLength)
		{
			charsShown++;
			if(charsShown == textLength)
				pauseCounter = endDelay;
			else
				pauseCounter = delay;
			if(paced)
			{
				if(pageOf(charsShown) > page)
					nextPage();
				else
					if(pageOf(charsShown + 1) > page)
						pauseCounter = pageBreakDelay;
			} else
				if(lineOf(charsShown) > lineOf(charsShown - 1))
				{
					lineCounter++;
					if(lineCounter >= linesPerPage)
						scrollDown();
				}
		}
	}

	/**
	 * Moves the page through game.cycleIndex and refreshes the state machine when it changes.
	 */
	final void updatePage()
	{
		int previous = page;
		page = game.cycleIndex(page, getPageCount(), false);
		if(page != previous)
		{
			StateMachine.restart();
			StateMachine.markDirty(false);
		}
	}

	/**
	 * Renders current page/scroll. Applies clipping and position offset, then delegates to renderCurrent.
	 * Restores graphics state after.
	 * 
	 * @param g graphics context
	 * @param diff smart redraw parameter for optimization
	 */
	final synchronized void render(Graphics g, boolean diff)
	{
		if(timed)
		{
			long clip = game.currentClip();
			game.applyClipOffset(timestamp, Main.unpackX(clip), Main.unpackY(clip));
		} else
			game.applyClip(timestamp);
		renderCurrent(g, diff);
		game.popClip();
	}

	private final void renderCurrent(Graphics g, boolean diff)
	{
		int first;
		int last;
		if(wordWrap)
			if(paced)
			{
				first = page * linesPerPage;
				last = lineOf(charsShown);
			} else
			{
				first = scrollPos;
				last = lineCounter;
			}
		else
		{
			first = page * linesPerPage;
			last = Main.minOf(first + linesPerPage, lineCount) - 1;
		}
		renderLines(g, diff, first, last);
	}

	/**
	 * Renders lines while processing format markers. Supports:
	 * - | markers: skipped at line start; at line end they end the highlight
	 * - § markers: Switch to highlight font
	 * - Alignment (center/right)
	 * - Smart redraw optimization
	 */
	private final void renderLines(Graphics g, boolean diff, int firstLine, int lastLine)
	{
		int y = 0;
		int line = firstLine;
		boolean isHighlighted = isHighlightedAt(line);

		// Render each visible line
		while(line <= lastLine)
		{
			int start = lineStart(line);
			int end = lineEnd(line);

			// Skip leading markers
			while(chars[start] == '|')
			{
				start++;
				if(start == textLength)
					return;
			}

			// § switches to the highlight font
			if(chars[start] == '\247')
			{
				start++;
				isHighlighted = true;
			}
			int font = 0;
			if(isHighlighted)
			{
				font = highlightFont;
				if(highlightColor != -1)
					g.setColor(highlightColor);
			} else
			{
				font = baseFont;
				if(baseColor != -1)
					g.setColor(baseColor);
			}

			// termination marker
			if(end > 0 && chars[end - 1] == '|')
			{
				end--;
				isHighlighted = false;
			}
			int charCount = 0;
			if(wordWrap && line == lastLine)
				charCount = paddingFor(end - start);
			else
				charCount = end - start;
			renderSegment(g, font, diff, dirty, lastLine, y, line, start, end, charCount);
			y += lineSpacing + 1;
			line++;
		}

		if(dirty)
			dirty = false;
	}
	/**
	 * Renders a single line segment with specified font and position. Supports alignment and smart redraw.
	 */
	private final void renderSegment(Graphics g, int font, boolean diff, boolean state, int lastLine, int y, int line, int start, int end, int charCount)
	{
		if(end > start && charCount > 0)
		{
			int x = 0;
			if(alignment == 1)
			{
				int lineWidth = measureLine(font, line);
				x = (width - lineWidth) / 2;
			} else
				if(alignment == 8)
				{
					int lineWidth = measureLine(font, line);
					x = width - lineWidth;
				}
			if(diff && !state)
			{
				if(line == lastLine)
				{
					int prefixWidth = game.textWidthRange(font, chars, start, charCount - 1);
					game.drawGlyphs(font, g, chars, (start + charCount) - 1, 1, x + prefixWidth, y, 20);
				}
			} else
				game.drawGlyphs(font, g, chars, start, charCount, x, y, 20);
		}
	}

	/**
	 * Checks whether the given line starts highlighted. Walks backwards from the line start
	 * to the nearest marker: § means highlighted, | means not.
	 */
	private final boolean isHighlightedAt(int line)
	{
		int pos = lineStart(line);
		do
		{
			if(chars[pos] == '\247')
				return true;
			if(chars[pos] == '|')
				return false;
		} while(--pos >= 0);
		return false;
	}

	/**
	 * Returns the character offset in chars[] where the line starts.
	 */
	private final int lineStart(int line)
	{
		return linestarts[line];
	}

	/**
	 * Returns the character offset in chars[] where the line ends: the next line's start,
	 * or textLength for the last line.
	 */
	private final int lineEnd(int line)
	{
		if(line + 1 < lineCount)
			return linestarts[line + 1];
		else
			return textLength;
	}

	/**
	 * Removes '_' marks from a line, turning one at the line's last position into '-',
	 * and pads the freed room with spaces.
	 */
	private void hyphenateLine(int line)
	{
		int end = lineEnd(line);
		int index = lineStart(line);
		int cursor = index;
		while(index < end)
		{
			char replacement = (cursor < end) ? chars[cursor] : ' ';
			if(replacement == '_')
				if(cursor != end - 1)
				{
					cursor++;
					continue;
				} else
					replacement = '-';
			chars[index] = replacement;
			index++;
			cursor++;
		}
	}

	/**
	 * Copies the source text into the buffer, wraps it into lines and resolves '_' marks.
	 */
	void layout()
	{
		synchronized(lock)
		{
			// The text is already laid out when run() follows setText.
			if(text == null)
				return;
			for(int i = 0; i < textLength; i++)
				chars[i] = text.charAt(i);
			int newLineCount;
			newLineCount = game.wrapText(chars, textLength, width, linestarts, baseFont, linesPerPage, !isWordWrap());
			synchronized(this)
			{
				page = 0;
				text = null;
				lineCount = newLineCount;
			}
			// Each line's end is read from the new line starts.
			for(int i = 0; i < newLineCount; i++)
				hyphenateLine(i);
		}

		StateMachine.markDirty(true);
	}

	/**
	 * Returns the page that holds the given character offset.
	 */
	private int pageOf(int pos)
	{
		return lineOf(pos) / linesPerPage;
	}

	/**
	 * Returns the line index whose startChar is <= pos. Useful for timed reveal tracking and padding calculations.
	 */
	
	private int lineOf(int pos)
	{
		int line;
		for(line = 0; line < lineCount; line++)
		{
			if(linestarts[line] == pos)
				return line;
			if(linestarts[line] > pos)
				return line-1;
		}
		return line-1;
	}

	/**
	 * Returns how many characters of the line being revealed are shown, at most maxWidth.
	 */
	private int paddingFor(int maxWidth)
	{
		if(charsShown == 0)
			return 0;
		int line = lineOf(charsShown);
		if(line==-1)
			return 0;
		return Main.minOf(maxWidth, charsShown - linestarts[line]);
	}

	/**
	 * Measures the rendered width of a single line in pixels. Includes all characters from index to last non-space.
	 */
	private final int measureLine(int font, int line)
	{
		short start = linestarts[line];
		int nextLine = line + 1;
		int last;
		if(nextLine > lineCount - 1)
			last = textLength - 1;
		else
			last = linestarts[nextLine] - 1;
		for(; last > 0; last--)
			if(chars[last] != ' ')
				break;
		return game.textWidthRange(font, chars, start, (last - start) + 1);
	}

	/**
	 * Runnable entry point. Runs layout() and StateMachine.restart().
	 */
	public void run()
	{
		layout();
		StateMachine.restart();
	}

	
}

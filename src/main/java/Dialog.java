/*
 * Shows a block of text in a clipped box, either paged for manual reading or revealed character by
 * character like a typewriter. setText stores the string, and layout copies it into a character
 * buffer, has the app wrap it into line starts and strips underscore markers; run performs the
 * same layout when executed as a Runnable. After configure enables timed reveal, update is called
 * each tick to reveal due characters, turn pages or scroll, and paint them. Drawing runs through
 * paint, drawLines and drawRange, which tracks highlighted runs marked in the text and draws one
 * segment per line. The character and line-start buffers are static, so all instances share them.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog implements Runnable {
    private Main app;

    /**
     * Static and shared by every Dialog; text longer than 1000 characters makes the copy loop in
     * layout throw ArrayIndexOutOfBoundsException.
     */
    private static char[] chars = new char[1000];
    private int textLength;
    /**
     * Index in chars of each wrapped line's first character, written by wrapLines; there is room
     * for 200 lines.
     */
    private static short[] lineStarts = new short[200];

    private int lineCount;

    public int currentPage;
    private int normalFont;
    private int highlightFont;
    private int normalColor;
    private int highlightColor;
    private int lineSpacing;
    private boolean offsetByClip;
    /**
     * Packed rectangle read through Main.rectWidth, rectHeight, rectX and rectY; it is also the
     * clip that paint pushes.
     */
    private long bounds;
    private int width;
    private int linesPerPage;
    public int align;

    private String pendingText;

    public boolean ready;

    private boolean paged;
    private int charDelay;
    private int pauseDelay;
    private int initialDelay;

    public int endDelay;
    /**
     * Number of characters shown so far, so chars[0..revealed) are visible and revealed is also
     * the position of the next hidden character.
     */
    private int revealed;
    /**
     * Count of update calls that still return early before any more characters are revealed.
     */
    private int delayLeft;
    /**
     * In scrolling mode, topLine and bottomLine are the first and last lines drawn.
     */
    private int topLine;
    private int bottomLine;
    public boolean dirty;

    private int startTick;

    private int charInterval;
    /**
     * Reveal count at startTick; update adds the characters due since then to this base.
     */
    private int baseRevealed;

    /**
     * A string literal is interned, so every Dialog locks the same monitor, which matches the
     * shared static buffers.
     */
    private String lock = "UL";

    public Dialog() {
        this.align = 4;
        this.ready = false;
        this.paged = false;
    }

    public Dialog(final Main application) {
        this.align = 4;
        this.ready = false;
        this.paged = false;
        this.app = application;
    }

    /**
     * Rebases the timer only when the rate changes, so characters already revealed are kept: with
     * revealed 10 and a new interval of 2 from tick 100, tick 106 makes 10 + 6 / 2 = 13 characters
     * due.
     */
    public final void setInterval(final int interval, final int startTick) {
        if (interval != this.charInterval) {
            this.charInterval = interval;
            this.startTick = startTick;
            this.baseRevealed = this.revealed;
        }
    }

    public final int pageCount() {
        // Rounds up: 7 lines at 3 per page give (7 + 2) / 3 = 3 pages, and 0 lines give 0 pages.
        return (this.lineCount + this.linesPerPage - 1) / this.linesPerPage;
    }

    public final void nextPage() {
        if (this.currentPage < this.pageCount() - 1) {
            ++this.currentPage;
            this.dirty = true;
        }
    }

    public final void advanceLine() {
        ++this.topLine;
        this.dirty = true;
    }

    /**
     * A Dialog built without a Main takes Main.instance here; both colours are -1, so drawRange
     * leaves the graphics colour untouched, and the line spacing is the taller of the two fonts.
     */
    public final void init(final long bounds, final int normalFont, final int highlightFont) {
        if (this.app == null) {
            this.app = Main.instance;
        }
        this.init(bounds, normalFont, highlightFont, -1, -1, Main.maxOf(this.app.fontHeight(normalFont), this.app.fontHeight(highlightFont)));
    }

    private final void init(final long bounds, final int normalFont, final int highFont, final int normalColor, final int highlightColor, final int lineSpacing) {
        this.bounds = bounds;
        this.width = Main.rectWidth(bounds);
        this.normalFont = normalFont;
        this.highlightFont = highFont;
        this.normalColor = normalColor;
        this.highlightColor = highlightColor;
        this.lineSpacing = lineSpacing;
        // Each line takes lineSpacing + 1 pixels, so a 60-pixel-high box with spacing 14 holds 60
        // / 15 = 4 lines; the result is at least 1, so pageCount never divides by zero.
        this.linesPerPage = Main.maxOf(1, Main.rectHeight(bounds) / (this.lineSpacing + 1));
    }

    public final void setText(final String pendingText) {
        synchronized (this.lock) {
            this.pendingText = pendingText;
            // Page and line count are cleared under the lock so no lines from the previous text
            // remain counted until layout runs.
            this.textLength = (this.currentPage = (this.lineCount = 0));
            this.textLength = pendingText.length();
        }
        this.layout();
    }

    /**
     * Setting ready switches drawLines, handlePageKeys and wrapLines from manual paging to timed
     * reveal.
     */
    public final void configure(final boolean paged, final int charDelay, final int pauseDelay, final int startDelay, final int endDelay, final int startTick, final int charInterval) {
        this.paged = paged;
        this.charDelay = charDelay;
        this.pauseDelay = pauseDelay;
        this.delayLeft = (this.initialDelay = startDelay);
        this.endDelay = endDelay;
        this.reset(startTick, charInterval);
        this.ready = true;
    }

    public final void reset(final int startTick, final int charInterval) {
        // Starts the reveal over from the first character with the start delay pending and forces
        // a full repaint.
        this.delayLeft = (this.bottomLine = (this.topLine = (this.revealed = 0)));
        this.delayLeft = this.initialDelay;
        this.dirty = true;
        this.startTick = startTick;
        this.baseRevealed = 0;
        this.charInterval = charInterval;
    }

    /**
     * Skips the typing: every character is shown with no delay left, and the last page (or the
     * last lines when scrolling) is in view, so isFinished holds.
     */
    public final void revealAll() {
        this.revealed = this.textLength;
        this.delayLeft = 0;
        this.currentPage = this.pageCount() - 1;
        this.bottomLine = this.lineCount - 1;
        this.topLine = Main.maxOf(0, this.bottomLine - this.linesPerPage + 1);
        this.dirty = true;
    }

    public final boolean isFinished() {
        // Empty text never counts as finished, and the end delay set by revealNext must also have
        // run out.
        return this.textLength > 0 && this.revealed == this.textLength && this.delayLeft == 0;
    }

    public final void handlePageKeys() {
        // Manual page keys apply only when no timed reveal is configured.
        if(!this.ready)
            this.navigatePage();
    }

    public final void update(final int currentTick, final Graphics graphics, final boolean overlay, final int fillColor, final Main main) {
        if (this.delayLeft > 0) {
            --this.delayLeft;
            return;
        }
        // Characters due at the current tick from the base set by reset or setInterval;
        // charInterval must not be zero because it divides here.
        int dueCount = this.baseRevealed + (currentTick - this.startTick) / this.charInterval;
        int limit = Main.minOf(this.textLength, dueCount);
        // Several characters can be revealed in one call when ticks have passed, each followed by
        // a paint.
        while (this.revealed < limit) {
            this.revealNext();
            // A page turn or scroll sets dirty, so the background is cleared and the whole box
            // repainted without the overlay shortcut.
            if (this.dirty) {
                main.fillBackground(fillColor);
                this.paint(graphics, false);
            }
            else {
                this.paint(graphics, overlay);
            }
        }
    }

    private final void revealNext() {
        if (this.revealed < this.textLength) {
            ++this.revealed;
            // The last character starts the end delay instead of the per-character one.
            if (this.revealed == this.textLength) {
                this.delayLeft = this.endDelay;
            }
            else {
                this.delayLeft = this.charDelay;
            }
            if (this.paged) {
                // If the next hidden character sits on a later page, the page is turned.
                if (this.pageOf(this.revealed) > this.currentPage) {
                    this.nextPage();
                }
                else if (this.pageOf(this.revealed + 1) > this.currentPage) {
                    this.delayLeft = this.pauseDelay;
                }
            }
            else if (this.lineIndexOf(this.revealed) > this.lineIndexOf(this.revealed - 1)) {
                ++this.bottomLine;
                if (this.bottomLine >= this.linesPerPage) {
                    this.advanceLine();
                }
            }
        }
    }

    public final void navigatePage() {
        int previousPage = this.currentPage;
        // The app returns the new page for the current page and page count; only a real change
        // reinitialises and marks the game flow dirty.
        this.currentPage = this.app.navigate(this.currentPage, this.pageCount(), false);
        if (this.currentPage != previousPage) {
            GameFlow.initIfNeeded();
            GameFlow.markDirty(false);
        }
    }

    /**
     * Synchronized on this, which layout also holds while it swaps in the new line count and page.
     */
    public final synchronized void paint(final Graphics g, final boolean overlay) {
        if (this.offsetByClip) {
            final long clip = this.app.currentClip();
            this.app.pushClipAt(this.bounds, Main.rectX(clip), Main.rectY(clip));
        }
        else {
            this.app.pushClip(this.bounds);
        }
        this.drawLines(g, overlay);
        this.app.restoreClip();
    }

    private final void drawLines(final Graphics graphics, final boolean overlay) {
        int firstLine;
        int lastLine;
        // Paged reveal draws from the page's first line to the line of the next hidden character;
        // scrolling draws the topLine to bottomLine window.
        if (this.ready) {
            if (this.paged) {
                firstLine = this.currentPage * this.linesPerPage;
                lastLine = this.lineIndexOf(this.revealed);
            }
            else {
                firstLine = this.topLine;
                lastLine = this.bottomLine;
            }
        }
        else {
            firstLine = this.currentPage * this.linesPerPage;
            lastLine = Main.minOf(firstLine + this.linesPerPage, this.lineCount) - 1;
        }
        drawRange(graphics, overlay, firstLine, lastLine);
    }

    // '|' marks the end of a highlighted run, '§' marks its start
    private final void drawRange(final Graphics graphics, final boolean overlay,
        final int firstLine, final int lastLine) {
        int lineY = 0;
        // Highlighting can carry over from earlier lines, so the starting state comes from a
        // backward search for the latest marker.
        boolean highlighted = this.startsHighlighted(firstLine);
        for (int lineNo = firstLine; lineNo <= lastLine; lineNo++) {
            int segStart = this.startOf(lineNo);
            final int lineEnd = this.endOf(lineNo);
            // Leading end markers are skipped; if they run to the end of the text nothing more is
            // drawn.
            while (chars[segStart] == '|') {
                segStart++;
                if (segStart == this.textLength) {
                    return;
                }
            }
            // Markers are handled only at a line's start ('§') or its end ('|'), and a highlight
            // stays on across lines until an end marker is met.
            if(chars[segStart] == '§') {
                segStart++;
                highlighted = true;
            }
            final int font = highlighted ? this.highlightFont : this.normalFont;
            if (highlighted) {
                if (this.highlightColor != -1)
                    graphics.setColor(this.highlightColor);
            }
            else if(this.normalColor != -1) {
                graphics.setColor(this.normalColor);
            }
            int segEnd = lineEnd;
            // A trailing end marker is left out of the drawn segment and turns highlighting off
            // for the following lines.
            if(segEnd > 0 && chars[segEnd - 1] == '|' ) {
                segEnd--;
                highlighted = false;
            }
            int shown = segEnd - segStart;
            // During reveal only the last drawn line can be partly shown, so only its count is cut
            // to the revealed characters.
            if (this.ready && lineNo == lastLine)
                shown = this.shownCount(segEnd - segStart);
            this.drawSegment(graphics, font, overlay, this.dirty, lastLine, lineY, lineNo, segStart,
            segEnd, shown);
            lineY += this.lineSpacing + 1;
        }
        // Dirty is cleared only after a full pass, so update sees it once per page turn or scroll.
        if (this.dirty) {
            this.dirty = false;
        }
    }

    private final void drawSegment(final Graphics graphics, final int font, final boolean overlay, final boolean redrawing, final int lastLine, final int y, final int line, final int start, final int end, final int count) {
        if (end <= start || count <= 0) {
            return;
        }
        int lineX = 0;
        // Align values 1 and 8 match Graphics.HCENTER and Graphics.RIGHT and centre or right-align
        // by the trimmed line width; any other value draws from the left edge.
        if (this.align == 1) {
            lineX = (this.width - this.lineWidth(font, line)) / 2;
        }
        else if (this.align == 8) {
            lineX = this.width - this.lineWidth(font, line);
        }
        // In overlay mode earlier characters are already on screen, so only the newest character
        // of the last line is drawn: with count 5 it draws chars[start + 4] at lineX plus the
        // width of the first 4.
        if (overlay && !redrawing) {
            if (line == lastLine) {
                this.app.drawGlyphs(
                    font, graphics, chars, start + count - 1,
                    1, lineX + this.app.measureText(font, chars, start, count - 1),
                    y, 20
                );
            }
            return;
        }
        this.app.drawGlyphs(font, graphics, chars, start, count, lineX, y, 20);
    }

    private final boolean startsHighlighted(final int lineIndex) {
        int startPos = this.startOf(lineIndex);
        // Walks back from the line's first character; whichever marker it meets first decides, and
        // reaching the start of the text means not highlighted.
        do {
            if (chars[startPos] == '§')
                return true;
            if (chars[startPos] == '|')
                return false;
            --startPos;
        }
        while (startPos >= 0);
        return false;
    }

    private final int startOf(final int line) {
        return lineStarts[line];
    }

    private final int endOf(final int line) {
        // The last line ends at the end of the text; every other line ends where the next one
        // starts.
        if (line + 1 < this.lineCount)
            return lineStarts[line + 1];

        return this.textLength;
    }

    /**
     * Removes underscores from a line in place, moving later characters left and padding the freed
     * tail with spaces so the line keeps its length, except that an underscore as the line's last
     * character becomes '-': "ab_cd" becomes "abcd " and "ab_" becomes "ab-".
     */
    private void expandUnderscores(final int line) {
        int srcPos;
        final int end = this.endOf(line);
        int dstPos = srcPos = this.startOf(line);
        while(dstPos < end)
        {
            char ch;
            if(srcPos < end)
                ch = chars[srcPos];
            else
                ch = ' ';
            if(ch == '_')
            {
                if(srcPos == end - 1)
                {
                    ch = '-';
                }
                else
                {
                    ++srcPos;
                    continue;
                }
            }
            chars[dstPos] = ch;
            ++dstPos;
            ++srcPos;
        }
    }

    public final void layout() {
        synchronized (this.lock) {
            // The text is already laid out when run() follows setText.
            if (this.pendingText == null) {
                return;
            }
            // Copies the pending string into the shared buffer; textLength was set from it by
            // setText.
            for (int i = 0; i < this.textLength; chars[i] = this.pendingText.charAt(i), i++) {}
            // The last flag is true when no timed reveal is configured; the returned count is the
            // number of line starts written.
            final int newLineCount = this.app.wrapLines(chars, this.textLength, this.width, lineStarts, this.normalFont, this.linesPerPage, !ready);
            // Line count and page change under this object's monitor so a concurrent paint does
            // not see them mid-update.
            synchronized (this) {
                this.currentPage = 0;
                this.pendingText = null;
                this.lineCount = newLineCount;
            }
            // Each line's end is read from the new line starts.
            for(int ln = 0; ln < newLineCount; ++ln)
                this.expandUnderscores(ln);
        }
        // Runs outside the lock so the game flow is told to redraw only after the new layout is
        // complete.
        GameFlow.markDirty(true);
    }

    private int pageOf(final int pos) {
        // A position before every line gives -1, and -1 / linesPerPage is 0 in Java, so it counts
        // as page 0.
        return this.lineIndexOf(pos) / this.linesPerPage;
    }

    /**
     * Returns the line holding position pos; positions past the last start map to the last line, and
     * -1 means no line.
     */
    private int lineIndexOf(final int pos) {
        int line;
        for (line = 0; line < this.lineCount; ++line) {
            if (lineStarts[line] == pos) {
                return line;
            }
            if (lineStarts[line] > pos) {
                return line - 1;
            }
        }
        return line - 1;
    }

    private int shownCount(final int length) {
        if (this.revealed == 0) {
            return 0;
        }
        // Characters shown on the line holding the next hidden character: with starts 0 and 12 and
        // revealed 15, that is 15 - 12 = 3, capped at the segment length.
        int line = this.lineIndexOf(this.revealed);
        if (line == -1) {
            return 0;
        }
        return Main.minOf(length, this.revealed - lineStarts[line]);
    }

    private final int lineWidth(final int font, final int line) {
        final int start = lineStarts[line];
        final int nextLine = line + 1;
        int last = (nextLine > this.lineCount - 1) ? (this.textLength - 1) : (lineStarts[nextLine] - 1);
        // Trailing spaces are trimmed so centring and right alignment use the visible width only.
        while (last > 0 && chars[last] == ' ') {
            --last;
        }
        return this.app.measureText(font, chars, start, last - start + 1);
    }

    /**
     * Lets layout run on another thread; when setText has already laid the text out, layout
     * returns at once and only the game flow is initialised.
     */
    public final void run() {
        this.layout();
        GameFlow.initIfNeeded();
    }
}

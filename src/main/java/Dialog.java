import javax.microedition.lcdui.Graphics;

public final class Dialog implements Runnable {
    private Main app;

    /**
     * Shared by every Dialog instance and holds the laid-out text, so text must be at most 1000
     * characters and wrap to at most 200 lines.
     */
    private static char[] chars = new char[1000];
    private int textLength;
    private static short[] lineStarts = new short[200];

    private int lineCount;

    public int currentLine;
    private int normalFont;
    private int highlightFont;
    private int normalColor;
    private int highlightColor;
    private int lineSpacing;
    private boolean timed;
    private long time;
    private int width;
    private int linesPerPage;
    public int align;

    private String pendingText;

    public boolean ready;

    private boolean revealing;
    private int charDelay;
    private int pauseDelay;
    private int initialDelay;

    public int endDelay;
    private int revealed;
    private int delayLeft;
    private int pageStart;
    private int pageEnd;
    public boolean dirty;

    private int startTick;

    private int charInterval;
    private int baseRevealed;

    /**
     * A string literal is interned, so every Dialog locks the same object, which matches the
     * static buffers being shared.
     */
    private String lock = "UL";

    public Dialog() {
        this.align = 4;
        this.ready = false;
        this.revealing = false;
    }

    public Dialog(final Main application) {
        this.align = 4;
        this.ready = false;
        this.revealing = false;
        this.app = application;
    }

    /**
     * Rebases the reveal clock only when the speed changes, so characters already shown stay shown
     * and only later ones use the new interval.
     */
    public final void setInterval(final int n, final int startTick) {
        if (n != this.charInterval) {
            this.charInterval = n;
            this.startTick = startTick;
            this.baseRevealed = this.revealed;
        }
    }

    public final int pageCount() {
        // Ceiling division, e.g. 7 lines at 3 per page gives 3 pages.
        return (this.lineCount + this.linesPerPage - 1) / this.linesPerPage;
    }

    public final void nextPage() {
        if (this.currentLine < this.pageCount() - 1) {
            ++this.currentLine;
            this.dirty = true;
        }
    }

    public final void advanceLine() {
        ++this.pageStart;
        this.dirty = true;
    }

    public final void init(final long n, final int n2, final int n3) {
        if (this.app == null) {
            this.app = Main.instance;
        }
        this.init(n, n2, n3, -1, -1, Main.maxOf(this.app.fontHeight(n2), this.app.fontHeight(n3)));
    }

    private final void init(final long time, final int normalFont, final int n, final int normalColor, final int highlightColor, final int lineSpacing) {
        this.time = time;
        this.width = Main.unpackMid(time);
        this.normalFont = normalFont;
        this.highlightFont = n;
        this.normalColor = normalColor;
        this.highlightColor = highlightColor;
        this.lineSpacing = lineSpacing;
        // Each line takes lineSpacing+1 pixels, e.g. box height 50 with spacing 9 gives 5 lines;
        // the minimum of 1 keeps pageCount from dividing by zero.
        this.linesPerPage = Main.maxOf(1, Main.unpackLow(time) / (this.lineSpacing + 1));
    }

    public final void setText(final String pendingText) {
        synchronized (this.lock) {
            this.pendingText = pendingText;
            // The chained assignment zeroes all three counters before textLength gets its real
            // value.
            this.textLength = (this.currentLine = (this.lineCount = 0));
            this.textLength = pendingText.length();
        }
        this.layout();
    }

    public final void configure(final boolean revealing, final int charDelay, final int pauseDelay, final int n, final int endDelay, final int n2, final int n3) {
        this.revealing = revealing;
        this.charDelay = charDelay;
        this.pauseDelay = pauseDelay;
        this.delayLeft = (this.initialDelay = n);
        this.endDelay = endDelay;
        this.reset(n2, n3);
        this.ready = true;
    }

    public final void reset(final int startTick, final int charInterval) {
        // Chained zeroing; delayLeft is then replaced with the initial delay.
        this.delayLeft = (this.pageEnd = (this.pageStart = (this.revealed = 0)));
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
    public final void reset() {
        this.revealed = this.textLength;
        this.delayLeft = 0;
        this.currentLine = this.pageCount() - 1;
        this.pageEnd = this.lineCount - 1;
        this.pageStart = Main.maxOf(0, this.pageEnd - this.linesPerPage + 1);
        this.dirty = true;
    }

    public final boolean isFinished() {
        // Empty text is never finished; otherwise all characters must be shown and the end delay
        // used up.
        return this.textLength > 0 && this.revealed == this.textLength && this.delayLeft == 0;
    }

    public final void clampIfNeeded() {
        if(!this.ready)
            this.clampLine();
    }

    public final void update(final int paramInt1, final Graphics paramGraphics, final boolean paramBoolean, final int paramInt2, final Main paramExfty) {
        // Each pending delay tick absorbs one update call before any more characters appear.
        if (this.delayLeft > 0) {
            --this.delayLeft;
            return;
        }
        // Characters due by now, e.g. base 10, start tick 100, tick 130, interval 5 gives 16,
        // capped at the text length below.
        int i = this.baseRevealed + (paramInt1 - this.startTick) / this.charInterval;
        int j = Main.minOf(this.textLength, i);
        while (this.revealed < j) {
            this.revealNext();
            if (this.dirty) {
                paramExfty.fillBackground(paramInt2);
                this.paint(paramGraphics, false);
            }
            else {
                this.paint(paramGraphics, paramBoolean);
            }
        }
    }

    private final void revealNext() {
        if (this.revealed < this.textLength) {
            ++this.revealed;
            // The last character waits endDelay; every other one waits charDelay.
            if (this.revealed == this.textLength) {
                this.delayLeft = this.endDelay;
            }
            else {
                this.delayLeft = this.charDelay;
            }
            if (this.revealing) {
                // Paged mode turns the page once the new character lies on a later page, and
                // pauses one character before that.
                if (this.pageOf(this.revealed) > this.currentLine) {
                    this.nextPage();
                }
                else if (this.pageOf(this.revealed + 1) > this.currentLine) {
                    this.delayLeft = this.pauseDelay;
                }
            }
            else if (this.lineIndexOf(this.revealed) > this.lineIndexOf(this.revealed - 1)) {
                ++this.pageEnd;
                if (this.pageEnd >= this.linesPerPage) {
                    this.advanceLine();
                }
            }
        }
    }

    public final void clampLine() {
        int curLine = this.currentLine;
        this.currentLine = this.app.navigate(this.currentLine, this.pageCount(), false);
        if (this.currentLine != curLine) {
            GameFlow.initIfNeeded();
            GameFlow.markDirty(false);
        }
    }

    public final synchronized void paint(final Graphics g, final boolean overlay) {
        if (this.timed) {
            final long cycletime = this.app.currentClip();
            this.app.applyOffsetAt(this.time, Main.unpackW(cycletime), Main.unpackH(cycletime));
        }
        else {
            this.app.applyOffset(this.time);
        }
        this.drawLines(g, overlay);
        this.app.restoreClip();
    }

    private final void drawLines(final Graphics paramGraphics, final boolean paramBoolean) {
        int i;
        int j;
        if (this.ready) {
            if (this.revealing) {
                i = this.currentLine * this.linesPerPage;
                j = this.lineIndexOf(this.revealed);
            }
            else {
                i = this.pageStart;
                j = this.pageEnd;
            }
        }
        else {
            // Before configure, the whole current page is drawn, ending at the last existing line.
            i = this.currentLine * this.linesPerPage;
            final int k = Main.minOf(i + this.linesPerPage, this.lineCount);
            j = k - 1;
        }
        drawRange(paramGraphics, paramBoolean, i, j);
    }

    // '|' marks the end of a highlighted run, '§' marks its start
    private final void drawRange(final Graphics paramGraphics, final boolean paramBoolean,
        final int paramInt1, final int paramInt2) {
        int i = 0;
        // The highlight state is carried in from text before the first drawn line.
        boolean bool = this.startsHighlighted(paramInt1);
        for (int j = paramInt1; j <= paramInt2; j++) {
            int k = this.startOf(j);
            final int m = this.endOf(j);
            // Leading end markers are skipped; a line of only markers up to the end stops drawing.
            while (chars[k] == '|') {
                k++;
                if (k == this.textLength) {
                    return;
                }
            }
            if(chars[k] == '§') {
                k++;
                bool = true;
            }
            final int n = bool ? this.highlightFont : this.normalFont;
            if (bool) {
                if (this.highlightColor != -1)
                    paramGraphics.setColor(this.highlightColor);
            }
            else if(this.normalColor != -1) {
                paramGraphics.setColor(this.normalColor);
            }
            int i1 = m;
            // A trailing end marker is not drawn and turns highlighting off for the following
            // lines.
            if(i1 > 0 && chars[i1 - 1] == '|' ) {
                i1--;
                bool = false;
            }
            int i2 = i1 - k;
            // The last line is cut to the characters revealed so far.
            if (this.ready && j == paramInt2)
                i2 = this.spaceFor(i1 - k);
            this.drawSegment(paramGraphics, n, paramBoolean, this.dirty, paramInt2, i, j, k,
            i1, i2);
            // Lines are drawn from y 0, each lineSpacing+1 pixels below the previous one.
            i += this.lineSpacing + 1;
        }
        if (this.dirty) {
            this.dirty = false;
        }
    }

    private final void drawSegment(final Graphics graphics, final int font, final boolean overlay, final boolean redrawing, final int lastLine, final int y, final int line, final int start, final int end, final int count) {
        if (end <= start || count <= 0) {
            return;
        }
        int n6 = 0;
        // 1 centres, 8 right-aligns, anything else leaves x at 0.
        if (this.align == 1) {
            n6 = (this.width - this.lineWidth(font, line)) / 2;
        }
        else if (this.align == 8) {
            n6 = this.width - this.lineWidth(font, line);
        }
        // Overlay drawing adds only the newest character of the last line, placed after the
        // measured width of the characters before it.
        if (overlay && !redrawing) {
            if (line == lastLine) {
                this.app.drawGlyphs(
                    font, graphics, chars, start + count - 1,
                    1, n6 + this.app.measureText(font, chars, start, count - 1),
                    y, 20
                );
            }
            return;
        }
        this.app.drawGlyphs(font, graphics, chars, start, count, n6, y, 20);
    }

    private final boolean startsHighlighted(final int n) {
        int startPos = this.startOf(n);
        // The nearest marker at or before the line start decides the state; none means normal.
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

    private final int startOf(final int n) {
        return lineStarts[n];
    }

    private final int endOf(final int n) {
        if (n + 1 < this.lineCount)
            return lineStarts[n + 1];

        return this.textLength;
    }

    /**
     * Removes underscores in place and pads the tail with spaces so line length and the next
     * line's start stay unchanged, e.g. "ab_c" becomes "abc "; an underscore ending the line
     * becomes '-'.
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
            for (int i = 0; i < this.textLength; chars[i] = this.pendingText.charAt(i), i++) {}
            final int wrapText = this.app.wrapLines(chars, this.textLength, this.width, lineStarts, this.normalFont, this.linesPerPage, !ready);
            // The line count and page are published together under the same monitor paint uses.
            synchronized (this) {
                this.currentLine = 0;
                this.pendingText = null;
                this.lineCount = wrapText;
            }
            // Each line's end is read from the new line starts.
            for(int ln = 0; ln < wrapText; ++ln)
                this.expandUnderscores(ln);
        }
        GameFlow.markDirty(true);
    }

    private int pageOf(final int n) {
        return this.lineIndexOf(n) / this.linesPerPage;
    }

    /**
     * Returns the line holding position n; positions past the last start map to the last line, and
     * -1 means no line.
     */
    private int lineIndexOf(final int n) {
        int i;
        for (i = 0; i < this.lineCount; ++i) {
            if (lineStarts[i] == n) {
                return i;
            }
            if (lineStarts[i] > n) {
                return i - 1;
            }
        }
        return i - 1;
    }

    /**
     * Count of characters to show on the revealed line, never more than its length.
     */
    private int spaceFor(final int val1) {
        if (this.revealed == 0) {
            return 0;
        }
        int val2 = this.lineIndexOf(this.revealed);
        if (val2 == -1) {
            return 0;
        }
        return Main.minOf(val1, this.revealed - lineStarts[val2]);
    }

    private final int lineWidth(final int n, final int n2) {
        final int n3 = lineStarts[n2];
        final int n4 = n2 + 1;
        final int n5 = (n4 > this.lineCount - 1) ? (this.textLength - 1) : (lineStarts[n4] - 1);
        int i = n5;
        // Trailing spaces, including underscore padding, are left out of the width used for
        // alignment.
        while (i > 0 && chars[i] == ' ') {
            --i;
        }
        return this.app.measureText(n, chars, n3, i - n3 + 1);
    }

    public final void run() {
        this.layout();
        GameFlow.initIfNeeded();
    }
}

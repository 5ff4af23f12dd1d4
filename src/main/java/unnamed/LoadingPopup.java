package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text popup with word-wrapping, page scrolling, three interaction
 * modes (idle, dismissable, wait-for-response) and an auto-close timer.
 */
public class LoadingPopup {

    // ---- Layout ------------------------------------------------------------------

    /** The wrapped text lines. */
    private String[] lines;

    /** Position passed to the text renderer (always -1 here). */
    private int textX;
    private int textY;

    /** The popup width in pixels. */
    private int width;

    /** The line height in pixels. */
    private int lineHeight;

    /** How many lines fit in one visible page. */
    private int linesPerPage;

    /** Current first visible line index (for scrolling). */
    private int scrollIndex;

    /** Total number of wrapped lines. */
    private int lineCount;

    // ---- Dismiss mode ------------------------------------------------------------

    /** Mode 0 = idle (no keypress dismisses); 1 = dismissable; 2 = wait for response. */
    private static int MODE_IDLE        = 0;
    private static int MODE_DISMISSABLE  = 1;
    private static int MODE_WAITING      = 2;

    private int mode;

    // ---- State -------------------------------------------------------------------

    /** {@code true} to reset the game's input after each update. */
    private boolean restoreInput;

    /** {@code true} once the popup has decided to close. */
    private boolean finished;

    /** Absolute timestamp (ms) when the popup auto-closes; 0 = never. */
    private long autoCloseTime;

    // ---- Callback ----------------------------------------------------------------

    /** Interpreter that receives the close result. */
    private Interpreter callback;

    /** Creation time in milliseconds. */
    private long startTime;

    // ---- Creation ----------------------------------------------------------------

    /**
     * Creates a new loading popup with the given text.
     * The text is word-wrapped to the popup width.
     *
     * @param text  the text to display
     */
    public LoadingPopup(String text) {
        if (text == null) text = "";
        this.mode     = MODE_IDLE;
        this.restoreInput = true;
        this.width    = Game.popupWidth;
        this.lineHeight = ChatManager.lineHeight;
        this.scrollIndex = 0;
        // Wraps to the popup width less 10 pixels of margin.
        this.lines    = TextUtil.wrapText(text, width - 10, ChatManager.defaultFont);
        this.lineCount = this.lines.length;

        if (this.lineCount == 1) {
            this.linesPerPage = 1;
        } else {
            // A page holds 80% of the screen height; 320 pixels with 16-pixel lines gives 320 * 8
            // / 160 = 16 lines.
            int screenLines = Game.screenHeight * 8 / (10 * this.lineHeight);
            if (this.lineCount < screenLines) {
                this.linesPerPage = this.lineCount;
            } else {
                this.linesPerPage = screenLines;
            }
        }
        this.textX = -1;
        this.textY = -1;

        // Auto-close after about 60 seconds by default
        long now = System.currentTimeMillis();
        this.startTime    = now;
        // Without a later call, the popup closes itself 60.5 seconds after creation.
        this.autoCloseTime = now + 60000L + 500L;
    }

    // ---- Input handling ----------------------------------------------------------

    /**
     * Handles scroll buttons, mode-specific dismiss keys,
     * and auto-close timeout.
     */
    public void handleInput() {
        if (this.finished) return;

        // The finally block runs on every early return too, so with restoreInput set the keys read
        // here never reach the game.
        try {
            // --- Check auto-close timeout ---
            if (this.autoCloseTime != 0
             && System.currentTimeMillis() > this.autoCloseTime) {
                this.close(true);
                return;
            }

            // --- Scroll navigation ---
            if (Game.isKeyDown(0, false) || Game.isKeyDown(2, false)) {
                // Scroll up
                if (this.scrollIndex >= this.linesPerPage) {
                    this.scrollIndex -= this.linesPerPage;
                }
            } else if (Game.isKeyDown(1, false) || Game.isKeyDown(3, false)) {
                // Scroll down
                if (this.scrollIndex < this.lineCount - this.linesPerPage) {
                    this.scrollIndex += this.linesPerPage;
                }
            } else if (this.scrollIndex < this.lineCount - this.linesPerPage
                    && (Game.isKeyDown(4, false) || Game.isKeyDown(16, false))) {
                // Advance to next page via confirm
                this.scrollIndex += this.linesPerPage;
            }

            // --- Mode 1: any dismiss key closes ---
            if (this.mode == MODE_DISMISSABLE) {
                // In mode 1 the same confirm keys also close the popup in the same call.
                if (Game.isKeyDown(10, false)
                 || Game.isKeyDown(9, false)
                 || Game.isKeyDown(4, false)
                 || Game.isKeyDown(16, false)) {
                    this.close(true);
                    return;
                }
            }

            // --- Mode 2: wait for script response ---
            if (this.mode == MODE_WAITING) {
                if (Game.isKeyDown(9, false)
                 || Game.isKeyDown(4, false)
                 || Game.isKeyDown(16, false)) {
                    this.close(true);
                    return;
                }
                // Key 10 closes with result 0; keys 9, 4 and 16 close with result 1.
                if (Game.isKeyDown(10, false)) {
                    this.close(false);
                }
                return;
            }
        } finally {
            if (this.restoreInput) {
                Game.resetInput();
            }
        }
    }

    // ---- Drawing -----------------------------------------------------------------

    /**
     * Renders the visible page of lines.
     *
     * @param g  the graphics context
     */
    public void draw(Graphics g) {
        int startLine = this.scrollIndex;
        int endLine   = this.scrollIndex + this.linesPerPage;
        if (endLine > this.lineCount) endLine = this.lineCount;

        // The last page can be shorter than linesPerPage.
        String[] visible = new String[endLine - startLine];
        for (int i = startLine; i < endLine; ++i) {
            visible[i - startLine] = this.lines[i];
        }

        // The renderer style code depends on the mode: 8 when idle, 1 when dismissable, 3 when
        // waiting.
        int style = 8;
        if (this.mode == MODE_DISMISSABLE) {
            style = 1;
        } else if (this.mode == MODE_WAITING) {
            style = 3;
        }

        TextUtil.initQueue();
        TextUtil.sendTips(g, this.textX, this.textY, visible, null, style);
    }

    // ---- Public API --------------------------------------------------------------

    /** Sets the popup into dismissable mode and turns off the auto-close timer. */
    public void enableDismiss() {
        this.mode = MODE_DISMISSABLE;
        this.autoCloseTime = 0;
    }

    /** Sets the popup into wait-for-response mode and turns off the auto-close timer. */
    public void enableWait() {
        this.mode = MODE_WAITING;
        this.autoCloseTime = 0;
    }

    /**
     * Sets an auto-close delay.  The popup automatically closes
     * after the given number of milliseconds.
     *
     * @param delayMs  delay in milliseconds
     */
    public void setAutoCloseDelay(long delayMs) {
        // Replaces any earlier timer, including one cleared by enableDismiss or enableWait.
        this.autoCloseTime = System.currentTimeMillis() + delayMs;
    }

    /**
     * Attaches an interpreter that receives the close result.
     *
     * @param callback  the interpreter to notify
     */
    public void setCallback(Interpreter callback) {
        this.callback = callback;
    }

    /**
     * Removes the auto-close timeout so the popup stays visible
     * until explicitly closed, and stops resetting the game's input.
     */
    public void disableAutoHide() {
        this.autoCloseTime = 0;
        this.restoreInput  = false;   // input is no longer reset after each update
    }

    /** Marks the popup for removal. */
    private void close(boolean cleanClose) {
        this.finished = true;
        if (this.callback != null) {
            // The callback gets 1 for a normal close or timeout and 0 when the popup is cancelled
            // with key 10.
            this.callback.setResult(cleanClose ? 1 : 0);
        }
    }

    /**
     * Returns {@code true} if the popup should be removed.
     */
    public boolean isClosed() {
        return this.finished;
    }
}

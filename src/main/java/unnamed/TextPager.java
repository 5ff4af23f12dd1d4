/*
 * Wraps text to the panel width and shows it one page at a time. Each frame, update reads keys to
 * move back and forward through pages and to finish, and draw passes the current page's lines to
 * TextRenderer. The pager finishes on timeout or on mode-specific keys, and reports 1 or 0 to an
 * optional callback interpreter. Callers run update and draw each frame until isFinished returns
 * true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextPager {

    private String[] lines;

    private int x;
    private int y;
    private int maxWidth;
    private int lineHeight;
    private int linesPerPage;
    private int firstLine;
    private int lineCount;

    private static int MODE_NONE = 0;
    private static int MODE_AUTO = 1;
    private static int MODE_MANUAL = 2;

    private int page;
    private int pageCount;
    /**
     * When true, key state is reset after every update so a single press is not seen again on the
     * next frame.
     */
    private boolean restoreInput = true;

    private boolean finished;
    private int mode = MODE_NONE;
    /**
     * A value of 0 disables the timeout.
     */
    private long deadline;
    private ScriptInterpreter callback;
    private long startTime;
    private boolean multiPage = false;

    /**
     * Null text is treated as empty. The timeout starts at 60.5 seconds after creation; multiPage
     * is set only when the line count reaches a full page.
     */
    public TextPager(String text) {
        if (text == null) {
            text = "";
        }

        this.maxWidth = Game.panelWidth;
        this.lineHeight = GameUtil.lineHeight;
        this.firstLine = 0;
        this.lines = TextRenderer.wrapMarkupText(text, this.maxWidth - 10, GameUtil.font);
        this.lineCount = this.lines.length;
        this.page = 1;
        if (this.lineCount == 1) {
            this.linesPerPage = 1;
        } else {
            // A page is 80% of the screen height in lines. Example: height 320 and lineHeight 16
            // give 16 lines, so 40 lines make 3 pages.
            int screenLines = (Game.screenHeight << 3) / (10 * this.lineHeight);
            this.pageCount = 1 + ((this.lineCount - 1) / screenLines);
            if (this.lineCount < screenLines) {// 只有1页
                this.linesPerPage = lineCount;
            } else {
                this.linesPerPage = screenLines;
                this.multiPage = true;
            }
        }
        this.x = -1;
        this.y = -1;
        startTime = GameUtil.getTimeMillis();
        this.deadline = startTime + 60000L + 500L;
    }

    public final void update() {
        if (finished) {
            return;
        }
        try {
            if (this.deadline != 0 && GameUtil.getTimeMillis() > this.deadline) {
                finish(false);
                return;
            }

            // Keys 0 and 2 move back one page, and do nothing on the first page.
            if (Game.checkKey(0, false) || Game.checkKey(2, false)) {
                if (this.firstLine >= this.linesPerPage) {
                    this.firstLine -= this.linesPerPage;
                    this.page = this.page - 1 <= 0 ? 1 : this.page - 1;
                }
            } else if (Game.checkKey(1, false) || Game.checkKey(3, false)) {
                // Keys 1 and 3 move forward one page, and wrap from the last page to the first.
                if (this.firstLine < this.lineCount - this.linesPerPage) {
                    this.firstLine += this.linesPerPage;
                    this.page = this.page + 1 > this.pageCount ? this.pageCount
                            : this.page + 1;
                } else {
                    this.firstLine = 0;
                    this.page = 1;
                }
            } else if (this.firstLine < this.lineCount - this.linesPerPage
                    && (Game.checkKey(4, false) || Game.checkKey(16, false))) {
                this.firstLine += this.linesPerPage;
                this.page = this.page + 1 > this.pageCount ? this.pageCount
                        : this.page + 1;
                // Confirm only turns the page until the last one is shown.
                return;
            }

            // In MODE_NONE, the pager finishes only when the deadline passes.
            if ((this.mode == MODE_AUTO)) {// 自动模式

                // In auto mode, any of keys 10, 9, 4 or 16 finishes with result 1.
                if (Game.checkKey(10, false) || Game.checkKey(9, false) || Game.checkKey(4, false) || Game.checkKey(16, false)) {
                    finish(true);// 自动消息直接确定按钮
                    return;
                }

            } else if ((this.mode == MODE_MANUAL)) {// 手动模式

                // In manual mode, keys 9, 4 and 16 finish with 1, and key 10 finishes with 0.
                if (Game.checkKey(9, false) || Game.checkKey(4, false) || Game.checkKey(16, false)) {
                    finish(true);
                } else if (Game.checkKey(10, false)) {
                    finish(false);
                }
            }
        } finally {
            // Runs on every exit path, including the early returns above.
            if (restoreInput) {
                Game.resetKeyState();
            }
        }
    }

    /**
     * Copies only the visible slice of lines and passes a style code chosen by mode. For
     * multi-page text it publishes the page number and page count through GameVars.
     */
    public final void draw(Graphics g) {
        int firstItem = this.firstLine;
        int lastItem = this.firstLine + this.linesPerPage;
        if (lastItem > this.lineCount) {
            lastItem = this.lineCount;
        }
        final String[] lines = new String[lastItem - firstItem];
        for (int i = firstItem; i < lastItem; i++) {
            lines[i - firstItem] = this.lines[i];
        }
        int type = 8;
        if (this.mode == MODE_AUTO) {
            type = 1;
        } else if (this.mode == MODE_MANUAL) {
            type = 3;
        }

        if (multiPage) {
            GameVars.putInt("msg_currentPage", this.page);
            GameVars.putInt("msg_pageCount", this.pageCount);
        }

        TextRenderer.postDrawMessageTips(g, this.x, this.y, lines, null,
                type);
    }

    /**
     * Also disables the timeout.
     */
    public final void setAutoMode() {
        mode = MODE_AUTO;
        this.deadline = 0L;
    }

    public final void setManualMode() {
        mode = MODE_MANUAL;
        this.deadline = 0L;
    }

    /**
     * Replaces the deadline, which also turns the timeout back on after a mode setter cleared it.
     */
    public final void delay(long time) {
        this.deadline = GameUtil.getTimeMillis() + time;
    }

    public final void setCallback(ScriptInterpreter listener) {
        this.callback = listener;
    }

    /**
     * Also disables the timeout.
     */
    public final void disableRestore() {
        this.restoreInput = false;
        this.deadline = 0L;
    }

    /**
     * update returns early once finished, so through update the callback is notified at most once.
     */
    private void finish(boolean finishOK) {
        this.finished = true;
        if (this.callback != null) {
            callback.setResult(finishOK ? 1 : 0);
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }
}

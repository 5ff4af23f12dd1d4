/*
 * Runs one script module as a screen. The ScriptInterpreter built from the code is resumed with
 * one event code per callback: 1 for a tick, 2 for a packet, 3 after update, 4 for paint and 5 for
 * release. Code 0 comes from ScreenManager.loadScreen, and ScreenManager drives the other
 * callbacks for each screen in its stack. On top of the script, a screen holds at most one menu (a
 * GameEvent driven by keys or by the script handler) and one TextPager loading message. When the
 * menu is destroyed, update copies its focus index into result before resuming the script, so the
 * script reads the answer in that same resume(3).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Screen {

    public String name;
    public ScriptInterpreter engine;
    public GameEvent menu;
    public TextPager loading;
    /**
     * ScreenManager stops full updates below the first visible screen, and with a mode other than
     * 0 closeScreens closes only visible screens.
     */
    public boolean visible = true;
    /**
     * Set by ScreenManager, or after an exception from the script; onPacket, update, onTick and
     * paint return at once while it is set.
     */
    public boolean closed;
    /**
     * Newly inserted screens go below a top run of overlay screens, and overlays get network
     * events only after every non-overlay screen.
     */
    public boolean overlay;
    /**
     * When set, paint skips the background fill, and ScreenManager.paint starts drawing from the
     * topmost screen without it.
     */
    public boolean drawn;
    /**
     * -1 means no answer. It holds a closed menu's focus index for one update only, since the next
     * update with no menu resets it.
     */
    public int result = -1;

    /**
     * Static, so fillBackground uses the same colour for every screen.
     */
    public static int backgroundColor = 0x8A988A;

    private Screen(String name, byte[] code) {
        this.name = name;
        this.engine = new ScriptInterpreter(this);
        this.engine.load(code);
    }

    public static Screen create(String name, byte[] code) {
        return new Screen(name, code);
    }

    /**
     * Replaces any open menu. result is reset so the script cannot read an answer left by an
     * earlier menu, and with hasHost the menu gets this screen's engine as host.
     */
    public final void openMenu(String text, Object[] items, int defaultIdx, int timeout, int type, boolean hasHost, byte kind, int focus) {
        this.menu = new GameEvent(text, items, defaultIdx, timeout, focus, type, true, 0, kind);
        if (hasHost) {
            this.menu.host = this.engine;
        }
        this.result = -1;
        Game.instance.repaint();
    }

    /**
     * Same as openMenu but uses the longer GameEvent constructor; pageSize is passed through and
     * hasTitleBar is not used.
     */
    public final void openMenuScrollable(String text, Object[] items, int defaultIdx, int timeout, int type, boolean hasHost, byte kind, int focus, int pageSize, boolean hasTitleBar) {
        this.menu = new GameEvent(text, items, defaultIdx, timeout, focus, type, true, 0, kind, pageSize, false);
        if (hasHost) {
            this.menu.host = this.engine;
        }
        this.result = -1;
        Game.instance.repaint();
    }

    /**
     * Replaces any current pager. The flags call setAutoMode, add a 5000 ms delay and set a
     * callback into this screen's engine, and update drops the pager once isFinished is true.
     */
    public final void showLoading(String text, boolean autoClose, boolean delayedClose, boolean notifyOnClose) {
        this.loading = new TextPager(text);
        if (autoClose) {
            this.loading.setAutoMode();
        }
        if (delayedClose) {
            this.loading.delay(5000L);
        }
        if (notifyOnClose) {
            this.loading.setCallback(this.engine);
        }
    }

    /**
     * Closed screens and released engines (engine set to null by release) are skipped; resume code
     * 2 is the packet event.
     */
    public final void onPacket() {
        if (this.engine == null || this.closed) return;
        this.engine.resume(2);
    }

    public final void update() {
        if (this.closed) return;

        if (this.loading != null) {
            this.loading.update();
            if (this.loading.isFinished()) {
                this.loading = null;
            }
        }

        if (this.menu != null) {
            // Type 2 menus do not read keys here. Each update polls the handler's
            // Event_HandleQuestion export with the event id: -1 means still unanswered, and any
            // other value becomes the focus and closes the menu with true.
            if (this.menu.type == 2) {
                ScriptInterpreter handler = Game.getScriptHandler();
                int choice;
                // paint holds the same handler's lock around its export calls.
                synchronized (handler) {
                    choice = handler.callExport("Event_HandleQuestion", new int[]{this.menu.eventId});
                }
                if (choice != -1) {
                    this.menu.focusIndex = choice;
                    this.menu.close(true);
                }
            } else if (Game.hasKeyPressed()) {
                // In a type 4 menu, key 18 picks index 0 and key 20 picks index 1, and navigation
                // keys are still handled below.
                if (this.menu.type == 4) {
                    if (Game.checkKey(18, true)) {
                        this.menu.focusIndex = 0;
                        this.menu.close(true);
                    } else if (Game.checkKey(20, true)) {
                        this.menu.focusIndex = 1;
                        this.menu.close(true);
                    }
                } else if (Game.checkKey(11, true)) {
                    // Cancel: the focus is reported as a negative result
                    this.menu.focusIndex = -this.menu.focusIndex - 1;
                    // Focus 0 gives -1 and focus 2 gives -3, so the index is recovered as
                    // -result-1.
                    this.menu.close(true);
                } else {
                    // Digit key selection
                    int digitStart = 12 + this.menu.counter;
                    int idxOffset = 0;
                    // Up to ten visible options from startIndex map to keys counted from 12 +
                    // counter, wrapping from 20 back to 11. With counter 0 and startIndex 5, key
                    // 14 matches at idxOffset 2 and selects option 7.
                    while (idxOffset < this.menu.options.length - this.menu.startIndex && idxOffset < 10) {
                        if (Game.checkKey(digitStart, true)) {
                            this.menu.focusIndex = idxOffset + this.menu.startIndex;
                            this.menu.close(true);
                            break;
                        }
                        idxOffset++;
                        digitStart++;
                        if (digitStart > 20) {
                            digitStart = 11;
                        }
                    }
                }

                // Navigation is skipped once a selection above has closed the menu.
                if (!this.menu.destroyed) {
                    if (Game.checkKey(2, true)) {
                        // Key 2: previous page
                        if (this.menu.extraA > 0 || this.menu.extraB > 0) {
                            // extraA and extraB hold the short step of the last next-page move, so
                            // previous page undoes exactly that step; otherwise it goes back a
                            // full page, or to the start when less than a page is above.
                            this.menu.startIndex -= this.menu.extraA;
                            this.menu.focusIndex -= this.menu.extraB;
                            this.menu.extraA = 0;
                            this.menu.extraB = 0;
                        } else if (this.menu.startIndex >= this.menu.pageSize) {
                            this.menu.startIndex -= this.menu.pageSize;
                            this.menu.focusIndex -= this.menu.pageSize;
                        } else {
                            this.menu.focusIndex -= this.menu.startIndex;
                            this.menu.startIndex = 0;
                        }
                        Game.instance.repaint();
                    } else if (Game.checkKey(0, true)) {
                        // Key 0: previous item
                        this.menu.focusIndex--;
                        // Wrapping from the first item moves focus to the last item and shows the
                        // last full page. With 3 options and pageSize 5, startIndex would be -2
                        // and is clamped to 0.
                        if (this.menu.focusIndex < 0) {
                            this.menu.focusIndex = this.menu.options.length - 1;
                            this.menu.startIndex = this.menu.options.length - this.menu.pageSize;
                            if (this.menu.startIndex < 0) {
                                this.menu.startIndex = 0;
                            }
                        } else if (this.menu.focusIndex < this.menu.startIndex) {
                            this.menu.startIndex = this.menu.focusIndex;
                        }
                        // Any single-item move drops a pending short page step.
                        if (this.menu.extraA > 0 || this.menu.extraB > 0) {
                            this.menu.extraA = 0;
                            this.menu.extraB = 0;
                        }
                        Game.instance.repaint();
                    } else if (Game.checkKey(3, true)) {
                        // Key 3: next page
                        if (this.menu.extraA <= 0 && this.menu.extraB <= 0) {
                            // Next page does nothing, not even a repaint, while a short step is
                            // pending. With 12 options and pageSize 5, from startIndex 0 a full
                            // page fits (0+5+5 < 12) and startIndex becomes 5. The next press
                            // finds 5+10 >= 12, so both extras become 2, focus moves by 2 and
                            // startIndex becomes 7.
                            if (this.menu.options.length > this.menu.pageSize) {
                                if (this.menu.startIndex + this.menu.pageSize + this.menu.pageSize < this.menu.options.length) {
                                    this.menu.focusIndex += this.menu.pageSize;
                                    this.menu.startIndex += this.menu.pageSize;
                                } else {
                                    this.menu.extraA = this.menu.options.length - this.menu.pageSize - this.menu.startIndex;
                                    this.menu.extraB = this.menu.options.length - this.menu.pageSize - this.menu.startIndex;
                                    this.menu.focusIndex += this.menu.options.length - this.menu.pageSize - this.menu.startIndex;
                                    this.menu.startIndex = this.menu.options.length - this.menu.pageSize;
                                }
                            }
                            Game.instance.repaint();
                        }
                    } else {
                        if (Game.checkKey(1, true)) {
                            // Key 1: next item
                            this.menu.focusIndex++;
                            // Past the last option, focus and view return to the top; otherwise
                            // the view scrolls by one when focus moves past the page.
                            if (this.menu.focusIndex >= this.menu.options.length) {
                                this.menu.focusIndex = 0;
                                this.menu.startIndex = 0;
                            } else if (this.menu.focusIndex >= this.menu.startIndex + this.menu.pageSize) {
                                this.menu.startIndex++;
                            }
                            if (this.menu.extraA > 0 || this.menu.extraB > 0) {
                                this.menu.extraA = 0;
                                this.menu.extraB = 0;
                            }
                        } else if (Game.checkKey(4, true) || Game.checkKey(9, true)) {
                            // Key 4 or 9: confirm
                            this.menu.close(true);
                        } else if (Game.checkKey(10, true)) {
                            // Key 10: dismiss
                            this.menu.close(false);
                        }
                        Game.instance.repaint();
                    }
                } else {
                    Game.instance.repaint();
                }
            }

            // resume(3) below runs in the same update, so the script sees this answer there.
            if (this.menu.destroyed) {
                this.result = this.menu.focusIndex;
                this.menu = null;
            }
        } else {
            this.result = -1;
        }

        // Runs whether or not a menu is open, after all menu handling.
        if (this.engine != null) {
            this.engine.resume(3);
        }
    }

    /**
     * ScreenManager calls this on every screen each frame, including screens under a visible one
     * that get no full update.
     */
    public final void onTick() {
        if (this.closed) return;
        if (this.engine != null) {
            this.engine.resume(1);
        }
    }

    /**
     * Resume code 5 lets the script react before its code is cleared; after this the screen has no
     * engine and the null checks in onPacket, update, onTick and paint skip it.
     */
    public final void release() {
        if (this.engine != null) {
            this.engine.resume(5);
            this.engine.clearCode();
            this.engine = null;
        }
    }

    public static void fillBackground(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public final void paint(Graphics g) {
        if (this.closed) return;

        // Only screens without drawn clear the whole area before their script paints.
        if (!this.drawn) {
            fillBackground(g);
        }

        if (this.engine != null) {
            this.engine.resume(4);  // paint
        }

        if (this.menu != null) {
            GameEvent menu = this.menu;
            // Type 1 menus are drawn by the handler's drawMenuOpt export, which takes pageSize as
            // an extra argument, when paged, and by drawMenu otherwise. Objects are passed as
            // toHandle values in the int array.
            if (menu.type == 1) {
                // Menu rendering by the script
                ScriptInterpreter renderer = Game.getScriptHandler();
                synchronized (renderer) {
                    if (menu.paged) {
                        renderer.callExport("drawMenuOpt", new int[]{
                            ScriptInterpreter.toHandle(g),
                            ScriptInterpreter.toHandle(menu.text),
                            ScriptInterpreter.toHandle(menu.options),
                            menu.defaultAnswer, menu.timeout,
                            menu.startIndex, menu.focusIndex,
                            menu.active ? 1 : 0, menu.kind, menu.pageSize
                        });
                    } else {
                        renderer.callExport("drawMenu", new int[]{
                            ScriptInterpreter.toHandle(g),
                            ScriptInterpreter.toHandle(menu.text),
                            ScriptInterpreter.toHandle(menu.options),
                            menu.defaultAnswer, menu.timeout,
                            menu.startIndex, menu.focusIndex,
                            menu.active ? 1 : 0, menu.kind
                        });
                    }
                }
            } else if (menu.type == 2) {
                // Script event rendering
                ScriptInterpreter renderer = Game.getScriptHandler();
                synchronized (renderer) {
                    renderer.callExport("GameEvent_Draw", new int[]{menu.eventId, ScriptInterpreter.toHandle(g)});
                }
            }
        }

        // The loading pager is drawn last, above the script's output and any menu.
        if (this.loading != null) {
            this.loading.draw(g);
        }
    }

    public final void setSelection(int idx) {
        // Has no effect when no menu is open.
        if (this.menu != null) {
            this.menu.focusIndex = idx;
        }
    }
}

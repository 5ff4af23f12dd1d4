/*
 * Runs a paged choice list that shows nine entries at a time and turns input into a selected
 * index. The caller polls update() each frame and draw() to render, and reads getFinished(),
 * confirmed and getSelected() once finish() has run. When a bridge interpreter is set, finish()
 * also writes the outcome into it. Type 2 menus hand the whole question to interpreter exports:
 * they create an event in the constructor, poll it in update(), draw it in draw() and destroy it
 * in finish(). Every type except 2 takes touch, drag and key input in update(), but draw() renders
 * only types 1 and 2, and every interpreter call is made while holding the interpreter's lock.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ChoiceMenu {
    public String title;
    public Object[] items;
    public int left;
    public int top;
    /**
     * Menu mode: 1 draws through the drawMenu export, 2 is an interpreter question event, and 4
     * maps two keys to the choices 0 and 1; any other value gets key handling but no drawing.
     */
    public int type;
    public boolean wrap;
    /**
     * Set only by finish(); once it is true, update() skips the navigation keys for the rest of
     * that call.
     */
    private boolean finished;
    /**
     * Handle returned by createQuestionEvent, used only by type 2 menus.
     */
    private int eventId;
    /**
     * Absolute index into items; after key 11 it holds -(index + 1), so index 2 becomes -3.
     */
    public int selected;
    /**
     * Offset of the key that picks the first visible entry; see the number-key loop in update().
     */
    public int keyBase;
    private byte style;
    /**
     * Index of the first of the nine visible entries; the scroll code clamps it between 0 and
     * items.length - 9.
     */
    public int firstVisible;
    /**
     * Optional interpreter that receives the outcome in finish(); when it is null, no result is
     * written back.
     */
    private Interpreter bridge;
    public boolean confirmed;
    /**
     * Extra touch area that draw() queues for type 1 menus when it is not null.
     */
    public int[] touchRegion;

    public ChoiceMenu(String title, Object[] items, int left, int top, int selected, int type, boolean wrap, int keyBase, byte style) {
        this.title = title;
        this.items = items;
        this.left = left;
        this.top = top;
        this.type = type;
        this.wrap = wrap;
        this.keyBase = keyBase;
        this.selected = selected;
        this.firstVisible = 0;
        // Starts on the page that holds the initial selection: selected 20 gives firstVisible 18,
        // and with 22 items that page would overrun, so it is pulled back to 13 to keep nine full
        // rows.
        if (selected >= 9) {
            this.firstVisible = selected / 9 * 9;
            if (this.firstVisible + 9 > items.length) {
                this.firstVisible = items.length - 9;
            }
        }

        this.style = style;
        // For a question event, the title and each item are joined by newlines into one string,
        // and the interpreter gets that string, the item count and 0.
        if (type == 2) {
            String questionText = title;

            for(int i = 0; i < items.length; ++i) {
                questionText = questionText + "\n";
                questionText = questionText + items[i];
            }

            Interpreter interpreter = Game.getInterpreter();
            synchronized(interpreter) {
                this.eventId = interpreter.callExport("createQuestionEvent", new int[]{Interpreter.storeHeapObject(questionText), items.length, 0});
            }
        }
    }

    public int getSelected() {
        return this.selected;
    }

    public void update() {
        // Type 2 only polls the question event: -1 means no answer yet, and any other value is
        // taken as the chosen index and confirms the menu.
        if (this.type == 2) {
            int response = -1;
            Interpreter interpreter = Game.getInterpreter();
            synchronized(interpreter) {
                response = interpreter.callExport("Event_HandleQuestion", new int[]{this.eventId});
            }
            if (response != -1) {
                this.selected = response;
                this.finish(true);
            }
        } else {
            // Touch codes 2000 to 2999 map to item indices: hovering code 2003 highlights item 3,
            // and consuming it picks item 3 and confirms.
            int hoveredCode = TextUtil.hoveredValue();
            if (hoveredCode >= 2000 && hoveredCode < 3000) {
                this.selected = hoveredCode - 2000;
            }

            int code = TextUtil.consumeCode();
            if (code >= 2000 && code < 3000) {
                this.selected = code - 2000;
                this.finish(true);
            }

            // The drag direction is read once. Directions 0 and 1 scroll by one row per step of 7
            // + lineHeight pixels, and 2 and 3 jump a whole page of nine once a drag step of a
            // quarter of the screen width is taken.
            int direction = TextUtil.dragDirectionFor(7 + ChatManager.lineHeight);
            int dragCount = 0;
            if (direction == 0) {
                dragCount = TextUtil.takeDragSteps(7 + ChatManager.lineHeight);
                this.firstVisible += dragCount;
                // Clamps so the last page stays full, but never below 0 when there are fewer than
                // nine items.
                if (this.firstVisible + 9 > this.items.length) {
                    this.firstVisible = this.items.length - 9;
                    if (this.firstVisible < 0) {
                        this.firstVisible = 0;
                    }
                }
            } else if (direction == 1) {
                dragCount = TextUtil.takeDragSteps(7 + ChatManager.lineHeight);
                this.firstVisible -= dragCount;
                if (this.firstVisible < 0) {
                    this.firstVisible = 0;
                }
            }

            dragCount = 0;
            if (direction == 2) {
                dragCount = TextUtil.takeDragSteps(Game.width / 4);
                if (dragCount > 0 && this.items.length > 9) {
                    this.firstVisible += 9;
                    if (this.firstVisible + 9 > this.items.length) {
                        this.firstVisible = this.items.length - 9;
                    }
                }
            } else if (direction == 3) {
                dragCount = TextUtil.takeDragSteps(Game.width / 4);
                if (dragCount > 0) {
                    this.firstVisible -= 9;
                    if (this.firstVisible < 0) {
                        this.firstVisible = 0;
                    }
                }
            }

            int selectKey;
            if (Game.canInput()) {
                // Type 4 is a two-way choice: key 18 picks 0 and key 20 picks 1, and no other
                // selection key is read.
                if (this.type == 4) {
                    if (Game.consumeKey(18, true)) {
                        this.selected = 0;
                        this.finish(true);
                    } else if (Game.consumeKey(20, true)) {
                        this.selected = 1;
                        this.finish(true);
                    }
                } else if (Game.consumeKey(11, true)) {
                    this.selected = -this.selected - 1;
                    this.finish(true);
                } else {
                    // Keys are checked from 12 + keyBase upward, wrapping from 20 back to 11. With
                    // keyBase 0, keys 12 to 20 pick rows 0 to 8 and key 11 picks row 9, each
                    // counted from firstVisible; at most ten keys are checked, and fewer when
                    // there are fewer items.
                    selectKey = 12 + this.keyBase;

                    for(int i = 0; i < this.items.length && i < 10; ++i) {
                        if (Game.consumeKey(selectKey, true)) {
                            this.selected = i + this.firstVisible;
                            this.finish(true);
                            break;
                        }

                        ++selectKey;
                        if (selectKey > 20) {
                            selectKey = 11;
                        }
                    }
                }

                // Navigation runs only if nothing above has finished the menu in this call.
                if (!this.finished) {
                    if (Game.consumeKey(2, true)) {
                        // Page up moves the selection and the window together; near the top the
                        // window snaps to 0 and the selection keeps its row, so firstVisible 5 and
                        // selected 7 become 0 and 2.
                        if (this.firstVisible >= 9) {
                            this.firstVisible -= 9;
                            this.selected -= 9;
                        } else {
                            this.selected -= this.firstVisible;
                            this.firstVisible = 0;
                        }
                    } else if (Game.consumeKey(0, true)) {
                        --this.selected;
                        // Stepping back past the first item wraps to the last and shows the final
                        // page.
                        if (this.selected < 0) {
                            this.selected = this.items.length - 1;
                            this.firstVisible = this.items.length - 9;
                            if (this.firstVisible < 0) {
                                this.firstVisible = 0;
                            }
                        } else if (this.selected < this.firstVisible) {
                            this.firstVisible = this.selected;
                        }
                    } else if (Game.consumeKey(3, true)) {
                        // Page down needs more than nine items. If a whole further page does not
                        // fit, it moves to the last page and shifts the selection by the same
                        // amount: with 20 items, firstVisible 9 and selected 12, the offset is 2,
                        // giving 11 and 14.
                        if (this.items.length > 9) {
                            if (this.firstVisible + 9 + 9 < this.items.length) {
                                this.selected += 9;
                                this.firstVisible += 9;
                            } else {
                                this.selected += this.items.length - 9 - this.firstVisible;
                                this.firstVisible = this.items.length - 9;
                            }
                        }
                    } else if (Game.consumeKey(1, true)) {
                        ++this.selected;
                        // Stepping past the last item wraps to the top; otherwise the window
                        // slides by one row once the selection leaves it.
                        if (this.selected >= this.items.length) {
                            this.selected = 0;
                            this.firstVisible = 0;
                        } else if (this.selected >= this.firstVisible + 9) {
                            ++this.firstVisible;
                        }
                    } else if (!Game.consumeKey(4, true) && !Game.consumeKey(9, true)) {
                        if (Game.consumeKey(10, true)) {
                            this.finish(false);
                        }
                    } else {
                        this.finish(true);
                    }
                }
            }

            // Called on each update of a non-question menu, after all input has been read.
            Game.endFrame();
        }
    }

    /**
     * Clears the touch queue, then draws type 1 through drawMenu with the full screen as bounds
     * and wrap passed as 1 or 0, or type 2 through GameEvent_Draw; other types draw nothing.
     */
    public void draw(Graphics graphics) {
        TextUtil.initQueue();
        if (this.type == 1) {
            TextUtil.setBounds(new int[]{0, 0, Game.width, Game.height});
            Interpreter interpreter = Game.getInterpreter();
            synchronized(interpreter) {
                interpreter.callExport("drawMenu", new int[]{Interpreter.storeHeapObject(graphics), Interpreter.storeHeapObject(this.title), Interpreter.storeHeapObject(this.items), this.left, this.top, this.firstVisible, this.selected, (this.wrap ? 1 : 0), this.style});
            }

            if (this.touchRegion != null) {
                TextUtil.enqueue(this.touchRegion);
            }
        } else if (this.type == 2) {
            Interpreter interpreter = Game.getInterpreter();
            synchronized(interpreter) {
                interpreter.callExport("GameEvent_Draw", new int[]{this.eventId, Interpreter.storeHeapObject(graphics)});
            }
        }
    }

    /**
     * Must be set before the menu finishes for finish() to report its outcome.
     */
    public void setBridge(Interpreter bridge) {
        this.bridge = bridge;
    }

    /**
     * Marks the menu done and records whether it was confirmed. With a bridge, a confirmed menu
     * stores selected in bridge.scene.result and sets the bridge result to 1, while an unconfirmed
     * one sets only 0. Type 2 menus destroy their interpreter event here, so eventId refers to a
     * destroyed event afterwards.
     */
    private void finish(boolean confirmed) {
        this.finished = true;
        this.confirmed = confirmed;
        if (this.bridge != null) {
            if (confirmed) {
                this.bridge.scene.result = this.selected;
            }

            this.bridge.setResult(confirmed ? 1 : 0);
        }

        if (this.type == 2) {
            Interpreter interpreter = Game.getInterpreter();
            synchronized(interpreter) {
                interpreter.callExport("GameEvent_Destroy", new int[]{this.eventId});
            }
        }

    }

    public boolean getFinished() {
        return this.finished;
    }
}

/*
 * Holds the state of a dialog or menu event: prompt text, options, default answer, timeout, focus
 * and a paged window over the options. Both constructors put the first visible option (startIndex)
 * on the page that contains focusIndex. For type 2 they join the text and options with newlines
 * and register a question event with the interpreter, keeping its id. close marks the event
 * destroyed, reports the outcome to the host interpreter if one is set, and for type 2 destroys
 * the script-side event.
 */
package unnamed;

public final class GameEvent {

    public String text;
    public Object[] options;
    public int defaultAnswer;
    public int timeout;
    public int type;
    public boolean active;
    public int counter;
    /**
     * First option shown: a multiple of pageSize, or options.length - pageSize near the end of the
     * list.
     */
    int startIndex;
    int focusIndex;
    boolean destroyed;
    int eventId;
    byte kind;
    int extraA;
    int extraB;
    int pageSize;
    boolean paged;
    /**
     * Interpreter notified by close; when null, close reports nothing.
     */
    ScriptInterpreter host;

    /**
     * Takes its page size from size0, which must be non-zero because it divides focus.
     */
    public GameEvent(String text0, Object[] options0, int answer,
            int timeout0, int focus, int type0, boolean paged0, int image0,
            byte kind0, int size0, boolean cancelable) {

        this.text = text0;
        this.options = options0;
        this.defaultAnswer = answer;
        this.timeout = timeout0;
        this.type = type0;
        this.active = true;
        this.counter = 0;
        this.focusIndex = focus;
        this.startIndex = 0;
        this.pageSize = size0;
        this.paged = true;
        // Example: focus 11 and pageSize 5 give startIndex 10. With 12 options, 10 + 5 > 12, so
        // startIndex becomes 7 and a full page stays visible.
        if (this.focusIndex >= this.pageSize) {
            this.startIndex = this.focusIndex / this.pageSize
                    * this.pageSize;
            if (this.startIndex + this.pageSize > options.length) {
                this.startIndex = options.length - this.pageSize;
            }
        }
        this.kind = kind0;
        // The interpreter receives the handle of the joined text and the option count, and returns
        // the event id used by close.
        if (this.type == 2) {// 询问对话
            String text = text0;
            for (int i = 0; i < options.length; i++) {
                text += "\n";
                text += options[i];
            }
            ScriptInterpreter script = Game.getScriptHandler();
            synchronized (script) {
                int textHandle = ScriptInterpreter.toHandle(text);
                this.eventId = script.callExport("createQuestionEvent", new int[]{textHandle,
                        options.length, 0});
            }
        }
    }

    /**
     * Same setup with a fixed page of 9 options and paged false. Example: focus 9 gives startIndex
     * 9.
     */
    public GameEvent(String text0, Object[] options0, int answer,
            int timeout0, int focus, int type0, boolean paged0, int image0,
            byte kind0) {

        this.text = text0;
        this.options = options0;
        this.defaultAnswer = answer;
        this.timeout = timeout0;
        this.type = type0;
        this.active = true;
        this.counter = 0;
        this.focusIndex = focus;
        this.startIndex = 0;
        this.pageSize = 9;
        this.paged = false;
        if (this.focusIndex >= this.pageSize) {
            this.startIndex = this.focusIndex / this.pageSize
                    * this.pageSize;
            if (this.startIndex + this.pageSize > options.length) {
                this.startIndex = options.length - this.pageSize;
            }
        }
        this.kind = kind0;
        if (this.type == 2) {// 询问对话
            String text = text0;
            for (int i = 0; i < options.length; i++) {
                text += "\n";
                text += options[i];
            }
            ScriptInterpreter script = Game.getScriptHandler();
            synchronized (script) {
                int textHandle = ScriptInterpreter.toHandle(text);
                this.eventId = script.callExport("createQuestionEvent", new int[]{textHandle,
                        options.length, 0});
            }
        }
    }

    /**
     * destroyed is set first. With saveSelection true, focusIndex is written to host.host.result
     * and 1 is reported; with false, 0 is reported and the stored result is not touched.
     */
    void close(boolean saveSelection) {
        this.destroyed = true;
        if (this.host != null) {
            if (saveSelection) {
                this.host.host.result = this.focusIndex;
            }
            this.host.setResult(saveSelection ? 1 : 0);
        }
        if (this.type == 2) {
            ScriptInterpreter script = Game.getScriptHandler();
            synchronized (script) {
                script.callExport("GameEvent_Destroy",
                        new int[]{this.eventId});
            }
        }
    }
}

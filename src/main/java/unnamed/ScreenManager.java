package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Module/screen lifecycle manager.
 *
 * Manages the stack of {@link Screen} objects, loads modules from {@code .etf.gz} archives,
 * and runs a background loader thread for queued modules.
 *
 * <h3>Insertion convention</h3>
 * {@link #insertScreen} places a new screen just below the run of overlay screens at the
 * top of the stack, so overlays stay on top.
 */
public final class ScreenManager extends Thread {

    // ── Device identity ───────────────────────────────────────────────────────
    /** Model suffix for resource filenames (e.g. "NokiaE62" → "game_main_NokiaE62.etf.gz"). */
    public static String deviceModel = "NokiaE62";

    // ── State ──────────────────────────────────────────────────────────────────
    /** Loader thread state: -1=stopped, 1=running. */
    private static byte loaderState = -1;

    /** Stack of currently active screens (index 0 = bottom). */
    private static Vector screens = new Vector();

    /** Names of modules queued for background loading. */
    private static Vector pendingLoads = new Vector();

    /** Module name → Screen map of modules kept loaded after they close. */
    private static Hashtable loadedModules = new Hashtable();

    /** Loaded non-screen engines (library modules without their own Screen). */
    private static Vector engines = new Vector();

    /** Resource files requested and not yet arrived (key = name, value = name). */
    private static Hashtable enqueued = new Hashtable();

    /** Full-screen "loading" TextPager shown while modules load. */
    private static TextPager loadingDialog;

    // ── Module names ──────────────────────────────────────────────────────────

    static {
        // This local array is never read.
        String[] moduleNames = {
            "game_main", "ui_gamemenu", "game_battle", "ui_mainmenu", "ui_relogin"
        };
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Opens a module by name. If kept loaded, reuses the cached Screen; otherwise loads it
     * or queues it for background loading.
     *
     * @param name  module name (without .etf.gz suffix)
     * @param sync  true = try to load at once, falling back to the queue on failure;
     *              false = queue and push later from the loader thread
     */
    public static synchronized void open(String name, boolean sync) {
        // A kept-loaded module is reopened by clearing closed and inserting the cached Screen
        // again unless it is still in the stack, with no reload and no resume(0).
        if (loadedModules.containsKey(name)) {
            Screen screen = (Screen) loadedModules.get(name);
            screen.closed = false;
            if (!screens.contains(screen)) insertScreen(screen);
            return;
        }

        if (sync) {
            // Any failure of an immediate load falls through to the background queue instead of
            // reaching the caller.
            try {
                loadScreen(name, true);
                return;
            } catch (Exception ignored) {
            }
        }

        pendingLoads.addElement(name);
        // Only one loader thread runs at a time; it sets loaderState back to -1 when its queue is
        // empty or fails.
        if (loaderState == -1) {
            loaderState = 1;
            new ScreenManager().start();
        }
    }

    /**
     * Closes all screens and releases all cached modules.
     */
    public static void clearAll() {
        // Released top to bottom; pending loads are dropped too, but a loader thread already
        // running is not stopped.
        for (int i = screens.size() - 1; i >= 0; i--) {
            ((Screen) screens.elementAt(i)).release();
        }
        screens.removeAllElements();
        pendingLoads.removeAllElements();

        Enumeration keys = loadedModules.keys();
        while (keys.hasMoreElements()) {
            ((Screen) loadedModules.get(keys.nextElement())).release();
        }
        loadedModules.clear();

        // Each engine is removed before its code is cleared, so the list never holds a cleared
        // engine.
        for (int i = engines.size() - 1; i >= 0; i--) {
            ScriptInterpreter engine = (ScriptInterpreter) engines.elementAt(i);
            engines.removeElementAt(i);
            engine.clearCode();
        }
        engines.removeAllElements();

        enqueued.clear();
        loadingDialog = null;
        loaderState = -1;
    }

    /**
     * Per-frame update of every screen in the stack, top first. Closed screens are removed,
     * along with library engines no remaining screen imports. Screens are left alone while
     * the loader thread runs.
     */
    public static void update() {
        // Read once, as the loader thread may clear it at any time
        TextPager dialog = loadingDialog;
        if (dialog != null) {
            dialog.update();
            if (dialog.isFinished()) {
                loadingDialog = null;
            }
        }

        int count = screens.size();

        // Screens are not touched while the loader thread runs, because it changes the stack from
        // another thread.
        if (loaderState == -1 && count > 0) {
            // Only screens down to the first visible one get a full update
            boolean first = true;
            // Walks top down so removing the element at idx does not shift the elements still to
            // be visited.
            for (int idx = count - 1; idx >= 0; idx--) {
                Screen screen = (Screen) screens.elementAt(idx);
                try {
                    // Every screen receives the tick event; an exception from its script marks the
                    // screen closed instead of breaking the frame.
                    screen.onTick();
                } catch (Exception e) {
                    screen.closed = true;
                }
                // Full updates stop below the first visible screen, so screens covered by it get
                // the tick event only. Any visible screen resets Game.idleTime.
                if (first) {
                    try {
                        screen.update();
                    } catch (Exception e) {
                        screen.closed = true;
                    }
                    if (screen.visible) {
                        Game.idleTime = 0L;
                        first = false;
                    }
                }
                if (screen.closed) {
                    // Kept-loaded modules are only taken off the stack, never released, so they
                    // can be reopened from loadedModules.
                    if (!loadedModules.containsKey(screen.name)) {
                        // Imports are read before release, because release sets engine to null.
                        String[] imports = screen.engine.imports;
                        try { screen.release(); } catch (Exception ignored) {}
                        screens.removeElementAt(idx);

                        // Clean up orphaned engines
                        for (int mod = 0; mod < imports.length; mod++) {
                            String moduleName = imports[mod];
                            boolean inUse = false;
                            for (int j = screens.size() - 1; j >= 0 && !inUse; j--) {
                                Screen s = (Screen) screens.elementAt(j);
                                for (int k = 0; k < s.engine.imports.length; k++) {
                                    if (moduleName.equals(s.engine.imports[k])) { inUse = true; break; }
                                }
                            }
                            if (inUse) continue;
                            // Also check loaded modules
                            Enumeration loaded = loadedModules.keys();
                            while (loaded.hasMoreElements()) {
                                Screen s = (Screen) loadedModules.get(loaded.nextElement());
                                for (int k = 0; k < s.engine.imports.length; k++) {
                                    if (moduleName.equals(s.engine.imports[k])) { inUse = true; break; }
                                }
                                if (inUse) break;
                            }
                            if (inUse) continue;
                            // Check library engines
                            for (int k = engines.size() - 1; k >= 0; k--) {
                                ScriptInterpreter engine = (ScriptInterpreter) engines.elementAt(k);
                                if (engine.moduleName.equals(moduleName)) {
                                    engines.removeElementAt(k);
                                    engine.clearCode();
                                    break;
                                }
                            }
                        }
                    } else {
                        screens.removeElementAt(idx);
                    }
                }
            }
        }
    }

    /**
     * @return true if every screen currently has {@code drawn} set
     */
    public static boolean allDrawn() {
        int count = screens.size();
        for (int i = 0; i < count; i++) {
            if (!((Screen) screens.elementAt(i)).drawn) return false;
        }
        return true;
    }

    /**
     * Draws the screens from the topmost one without {@code drawn} set upward, then the
     * loading dialog.
     *
     * @param g  graphics context
     */
    public static void paint(Graphics g) {
        int count = screens.size();
        int idx;
        // Finds the topmost screen with drawn unset; screens below it are hidden by it and are not
        // painted. If all have drawn set, painting starts at the bottom.
        for (idx = count - 1; idx >= 0; idx--) {
            if (!((Screen) screens.elementAt(idx)).drawn) break;
        }
        if (idx < 0) idx = 0;

        for (; idx < count; idx++) {
            ((Screen) screens.elementAt(idx)).paint(g);
        }

        TextPager dialog = loadingDialog;
        if (dialog != null) {
            dialog.draw(g);
        }
    }

    // ── Event routing ─────────────────────────────────────────────────────────

    /**
     * Dispatches a network event to the non-overlay screens from the top down, then to the
     * overlay screens, until one of them consumes it.
     *
     * @param packet  the event packet; its readPos is reset to 6 before each screen
     */
    public static void dispatchEvent(Packet packet) {
        // Try non-overlay first (top screen)
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen screen = (Screen) screens.elementAt(i);
            if (screen.overlay) continue;
            packet.readPos = 6;
            screen.onPacket();
            if (packet.consumed) return;  // consumed
        }
        // Then overlays
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen screen = (Screen) screens.elementAt(i);
            if (!screen.overlay) continue;
            packet.readPos = 6;
            screen.onPacket();
            if (packet.consumed) return;
        }
    }

    // ── Screen stack management ───────────────────────────────────────────────

    /**
     * Closes screens from the top of the stack, optionally stopping at a particular screen.
     *
     * @param stopAt  with mode 1, closing stops on reaching this screen
     * @param mode    0 = close all screens; otherwise only visible screens are closed
     */
    public static void closeScreens(Screen stopAt, int mode) {
        // With mode 1 the screen stopAt and everything under it stay open; a null stopAt closes
        // down to the bottom like mode 0.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen screen = (Screen) screens.elementAt(i);
            if ((mode == 1 && screen == stopAt)) break;
            if (mode == 0 || screen.visible) {
                // A script waiting on a yield is given result 0 so it can continue before it is
                // closed.
                if (screen.engine.isYieldRequested()) screen.engine.setResult(0);
                screen.closed = true;
            }
        }
        // A Form on the display gives way to the game canvas, since it may belong to a screen just
        // closed.
        if (Game.display.getCurrent() instanceof Form) {
            Game.displayPending = true;
        }
    }

    /**
     * Finds a screen by name.
     *
     * @param name  screen/module name
     * @return the Screen, or null if not in the stack
     */
    public static Screen findScreen(String name) {
        int count = screens.size();
        for (int i = 0; i < count; i++) {
            Screen screen = (Screen) screens.elementAt(i);
            if (screen.name.equals(name)) return screen;
        }
        return null;
    }

    /**
     * Returns the ScriptInterpreter of the top screen in the stack.
     *
     * @return ScriptInterpreter, or null if the stack is empty
     */
    public static ScriptInterpreter getTopEngine() {
        if (screens.size() > 0) {
            return ((Screen) screens.elementAt(screens.size() - 1)).engine;
        }
        return null;
    }

    /**
     * Finds a library ScriptInterpreter by module name.
     *
     * @param moduleName  module name
     * @return ScriptInterpreter, or null if not found
     */
    public static ScriptInterpreter findEngine(String moduleName) {
        int count = engines.size();
        for (int i = 0; i < count; i++) {
            ScriptInterpreter engine = (ScriptInterpreter) engines.elementAt(i);
            if (engine.moduleName.equals(moduleName)) return engine;
        }
        return null;
    }

    /**
     * Checks whether a screen or pending load with the given name exists.
     *
     * @param name  screen name
     * @return true if open or pending
     */
    public static boolean isScreenOpen(String name) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen screen = (Screen) screens.elementAt(i);
            if (screen.name.equals(name) && !screen.closed) return true;
        }
        for (int i = pendingLoads.size() - 1; i >= 0; i--) {
            String pending = (String) pendingLoads.elementAt(i);
            if (pending.equals(name)) return true;
        }
        return false;
    }

    /**
     * @return true if there are any pending loads or visible screens
     */
    public static boolean hasPendingScreens() {
        if (pendingLoads.size() > 0) return true;
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (((Screen) screens.elementAt(i)).visible) return true;
        }
        return false;
    }

    /**
     * @return number of screens currently in the stack
     */
    public static int getScreenCount() {
        return screens.size();
    }

    // ── Background loader thread ──────────────────────────────────────────────

    /**
     * Background loader thread body. Processes {@link #pendingLoads} until empty, then stops.
     */
    public final void run() {
        try {
            // The loading dialog covers the whole load; update() reads it from the game thread.
            loadingDialog = new TextPager("正在加载，请稍候...");
            while (pendingLoads.size() > 0) {
                String name = (String) pendingLoads.elementAt(0);
                try {
                    loadScreen(name, false);
                } finally {
                    // The name is removed even when its load fails, so one bad module cannot make
                    // the loop repeat forever.
                    pendingLoads.removeElementAt(0);
                }
            }
            loadingDialog = null;
        } catch (Throwable t) {
            // Any error drops the rest of the queue and shows an error pager that closes on its
            // own after 5000 ms.
            pendingLoads.removeAllElements();
            loadingDialog = new TextPager("载入错误，请稍候重试。");
            loadingDialog.setAutoMode();
            loadingDialog.delay(5000L);
        }
        // Reset last, so update() resumes updating screens only once loading is over. Under
        // open()'s lock, so that a name it queued after the loop found the queue empty gets a
        // loader of its own.
        synchronized (ScreenManager.class) {
            if (pendingLoads.size() == 0) {
                loaderState = -1;
            } else {
                new ScreenManager().start();
            }
        }
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    /**
     * Loads a screen module from its {@code .etf.gz} archive.
     *
     * Loading sequence:
     * <ol>
     *   <li>Load root module's {@code .etf.gz} from {@link Game#resourceCache}</li>
     *   <li>Parse imports; for each import: find in loaded engines or load the resource</li>
     *   <li>Iterate 3 times fetching missing imports, then link all modules</li>
     *   <li>Call {@code engine.resume(0)} on the new screen</li>
     *   <li>Call {@link #insertScreen} to place the screen in the stack</li>
     * </ol>
     *
     * @param name      module name (without .etf.gz extension)
     * @param noYield   true = fail at once if the root archive or an import is not yet
     *                  available instead of requesting it and waiting
     */
    private static void loadScreen(String name, boolean noYield) throws Exception {
        // Archives are named module_model.etf.gz, for example game_main_NokiaE62.etf.gz.
        String filename = name + "_" + deviceModel + ".etf.gz";
        byte[] etfData = Game.resourceCache.getBytes(filename);

        if (etfData == null) {
            if (noYield) throw new Exception();
            // Blocks for up to 60 seconds; run only from the loader thread, since it sleeps the
            // calling thread.
            loadResources(new String[]{filename}, 60000);
            etfData = Game.resourceCache.getBytes(filename);
            if (etfData != null) etfData = GzipInflater.inflate(etfData);
        } else {
            etfData = GzipInflater.inflate(etfData);
        }

        if (etfData == null) throw new Exception();

        Screen screen = Screen.create(name, etfData);

        // Load imports in 3 passes (to resolve transitive imports)
        for (int pass = 0; pass < 3; pass++) {
            String[] imports = screen.engine.imports;
            Vector missing = new Vector();

            for (int i = 0; i < imports.length; i++) {
                ScriptInterpreter existing = findEngine(imports[i]);
                if (existing != null) {
                    if (pass == 2) existing.linkModules();
                } else {
                    String importFile = imports[i] + "_" + deviceModel + ".etf.gz";
                    byte[] importGz = Game.resourceCache.getBytes(importFile);
                    if (importGz == null) {
                        missing.addElement(importFile);
                    } else {
                        byte[] importEtf = GzipInflater.inflate(importGz);
                        Screen importScreen = Screen.create(imports[i], importEtf);
                        // Library engines have their host cleared and are kept only in engines;
                        // their Screen wrapper is dropped.
                        importScreen.engine.host = null;
                        engines.addElement(importScreen.engine);
                    }
                }
            }

            if (missing.size() > 0) {
                if (pass != 0 || noYield) throw new Exception();
                String[] toLoad = new String[missing.size()];
                missing.copyInto(toLoad);
                loadResources(toLoad, 60000);
            }
        }

        screen.engine.linkModules();
        screen.engine.resume(0);
        insertScreen(screen);

        // Only ui_mainmenu is kept loaded after it closes.
        if (name.equals("ui_mainmenu")) {
            loadedModules.put(name, screen);
        }
    }

    /**
     * Moves a screen to the top of the stack.
     *
     * @param screen  screen to bring to front
     */
    public static void bringToFront(Screen screen) {
        boolean found = false;
        for (int i = 0; i < screens.size(); i++) {
            if (screens.elementAt(i) == screen) {
                screens.removeElementAt(i);
                found = true;
                break;
            }
        }
        if (found) {
            screens.addElement(screen);
        }
    }

    /**
     * Inserts a screen into the screens stack, just below the overlay screens at the top
     * (or at the very top if the top screen is not an overlay).
     */
    private static void insertScreen(Screen screen) {
        // Walks down over the run of overlays at the top; insertAt ends at the lowest of them, so
        // the new screen goes just under all of them.
        int insertAt = -1;
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen s = (Screen) screens.elementAt(i);
            if (!s.overlay) break;
            insertAt = i;
        }
        if (insertAt == -1) {
            screens.addElement(screen);
        } else {
            screens.insertElementAt(screen, insertAt);
        }
    }

    /**
     * Requests resource names from {@link Game#resourceCache}, then waits up to 60 seconds for
     * them to arrive.
     *
     * @param filenames   array of .etf.gz resource names to load
     * @param timeoutMs   not used; the wait is always 60 seconds
     */
    private static void loadResources(String[] filenames, int timeoutMs) {
        for (int i = 0; i < filenames.length; i++) {
            enqueued.put(filenames[i], filenames[i]);
            Game.resourceCache.preload(filenames[i]);
        }
        // The wait ends once markLoaded has removed every name, or after 60 seconds; on timeout
        // the caller finds the bytes still null.
        long deadline = GameUtil.getTimeMillis() + 60000L;
        while (GameUtil.getTimeMillis() < deadline) {
            try {
                sleep(300L);
            } catch (Exception ignored) {
            }
            // Counts every name still waited on, including names from other calls.
            if (enqueued.size() == 0) break;
        }
        // Names that did not arrive in time are no longer waited on.
        for (int i = 0; i < filenames.length; i++) enqueued.remove(filenames[i]);
    }

    /**
     * Marks a resource as arrived and removes it from the waiting set.
     *
     * @param filename  .etf.gz resource name that has been fetched
     */
    public static void markLoaded(String filename) {
        enqueued.remove(filename);
    }
}

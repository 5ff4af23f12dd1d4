package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Manages the stack of loaded scenes, their shared script modules and the
 * background thread that loads scene files.
 *
 * Scene and module files are named {name}_{appTag}.etf.gz, read from the
 * slot cache, requested there when missing, and inflated before parsing.
 * A loading popup is shown while the background thread works.
 */
public class SceneManager
extends Thread {

    // ---- State constants -------------------------------------------------------

    /**
     * Application identifier used for file naming.
     * All scene/asset files are stored as {name}_{appTag}.etf.gz.
     */
    public static String appTag = "Midp2Touch";

    /** State of the loading thread. */
    private static byte loaderState = -1;
    private static final byte STATE_IDLE   = -1;
    private static final byte STATE_ACTIVE =  1;

    // ---- Internal state -------------------------------------------------------

    /** The scene stack, bottom-to-top. */
    private static java.util.Vector screenStack = new java.util.Vector();

    /** Queue of pending scene-load requests (scene names). */
    private static java.util.Vector pendingLoads = new java.util.Vector();

    /** Cache of fully-loaded scenes keyed by scene name. */
    private static Hashtable loadedScenes = new Hashtable();

    /** Loaded script modules shared by scenes. */
    private static java.util.Vector scriptSessions = new java.util.Vector();

    /** Requested files not yet received, keyed by file name. */
    private static Hashtable inFlightFiles = new Hashtable();

    /** Current loading popup (null when idle). */
    public static LoadingPopup loadingPopup;

    // ---- Scene names ----------------------------------------------------------

    public static final String[] PRELOAD_SCENES = {
        "game_main",
        "ui_gamemenu",
        "game_battle",
        "ui_mainmenu",
        "ui_relogin"
    };

    // ---- Public API: loading --------------------------------------------------

    /**
     * Requests that a scene with the given name be loaded (or put back on
     * the screen stack if it is cached).
     *
     * @param name      the scene name (used for cache lookup and file naming)
     * @param sync      {@code true} to first try loading synchronously from
     *                  the local cache; otherwise, or on failure, the load is
     *                  queued for the background thread
     */
    public static synchronized void requestLoad(String name, boolean sync) {
        // --- Already loaded? Put it back on the stack ---
        if (loadedScenes.containsKey(name)) {
            // A cached scene is reopened by clearing its released flag, which updateScenes uses to
            // drop it, and put back on the stack unless it is still there.
            Scene cached = (Scene) loadedScenes.get(name);
            cached.released = false;
            if (!screenStack.contains(cached)) insertScene(cached);
            return;
        }

        // --- Try local cache (fast path) ---
        if (sync) {
            try {
                // With the flag set, loadScene throws at once on a cache miss, of the scene or of a
                // module it imports, instead of waiting for a download, and the load is queued
                // instead.
                loadScene(name, true);
                return;
            } catch (Exception ex) {
                // Local cache miss — fall through to background loading
            }
        }

        // --- Queue for background loading ---
        pendingLoads.addElement(name);
        // Only one loader thread runs at a time; run sets the state back to idle when the queue is
        // empty or a load fails.
        if (loaderState == STATE_IDLE) {
            loaderState = STATE_ACTIVE;
            new SceneManager().start();
        }
    }

    // ---- Public API: per-frame -------------------------------------------------

    /**
     * Per-frame update: updates the loading popup, updates scenes and
     * removes released ones.
     */
    public static void updateScenes() {
        // Update the loading popup and drop it once closed; read once, as the loader thread may
        // clear it at any time
        LoadingPopup popup = loadingPopup;
        if (popup != null) {
            popup.handleInput();
            if (popup.isClosed()) {
                loadingPopup = null;
            }
        }

        int sceneCount = screenStack.size();
        // Scenes are neither resumed nor updated while the loader thread runs.
        if (loaderState == STATE_IDLE && sceneCount > 0) {
            boolean stopInput = true;

            // Walks from the top of the stack down, so removeElementAt(i) does not shift entries
            // not yet visited.
            for (int i = sceneCount - 1; i >= 0; --i) {
                Scene layer = (Scene) screenStack.elementAt(i);

                // --- 1. Resume the scene ---
                try {
                    // Every layer is resumed; a layer that throws is marked released and removed
                    // in the same pass.
                    layer.resume();
                } catch (Exception resumeEx) {
                    layer.released = true;
                }

                // --- 2. Update layers from the top down to the first active one ---
                if (stopInput) {
                    try {
                        layer.update();
                    } catch (Exception updateEx) {
                        layer.released = true;
                    }
                    if (layer.active) {
                        Game.idleTime = 0;
                        stopInput = false;
                    }
                }

                // --- 3. Clean up stale scene ---
                if (layer.released) {
                    // Scenes not kept in the cache are disposed and their imported modules
                    // released. The layer is taken off the stack first, because releaseScript
                    // keeps any module that a layer still on the stack imports.
                    if (!loadedScenes.containsKey(layer.name)) {
                        String[] scripts = layer.bridge.importNames;
                        try {
                            layer.dispose();
                        } catch (Exception ignored) {
                            // ignore cleanup errors
                        }
                        screenStack.removeElementAt(i);
                        // Release orphaned script dependencies
                        for (int assetIdx = 0; assetIdx < scripts.length; ++assetIdx) {
                            releaseScript(scripts[assetIdx]);
                        }
                    } else {
                        // Cached scene — just unlink from the stack
                        screenStack.removeElementAt(i);
                    }
                }
            }
        }
    }

    /**
     * @return {@code true} if every scene on the stack has its
     *         {@code backgroundDrawn} flag set
     */
    public static boolean allBackgroundsDrawn() {
        int len = screenStack.size();
        for (int i = 0; i < len; ++i) {
            Scene layer = (Scene) screenStack.elementAt(i);
            if (!layer.backgroundDrawn) return false;
        }
        return true;
    }

    /**
     * Renders the scene layers.
     * Walks from the topmost layer downward to the first layer without
     * {@code backgroundDrawn}, then renders from there upward.
     *
     * @param dc  the graphics context
     */
    public static void drawScenes(javax.microedition.lcdui.Graphics dc) {
        int len  = screenStack.size();
        int offs;
        // Walk downward to find base layer
        for (offs = len - 1; offs >= 0; --offs) {
            Scene layer = (Scene) screenStack.elementAt(offs);
            if (!layer.backgroundDrawn) break;
        }
        if (offs < 0) offs = 0;

        // Render from base to top
        for (int i = offs; i < len; ++i) {
            Scene layer = (Scene) screenStack.elementAt(i);
            layer.paint(dc);
        }

        // Draw the loading popup on top of everything
        LoadingPopup popup = loadingPopup;
        if (popup != null) {
            popup.draw(dc);
        }
    }

    /**
     * Dispatches an input event to the scenes from top to bottom, first to
     * those not marked topmost, then to the topmost ones.  Stops as soon as
     * the event is consumed.
     *
     * @param ev  the input event
     */
    public static void dispatchInput(DataWriter ev) {
        // Scenes not marked topmost first
        for (int i = screenStack.size() - 1; i >= 0; --i) {
            Scene layer = (Scene) screenStack.elementAt(i);
            if (!layer.topmost) {
                ev.prepare();
                layer.processInput();
                if (ev.consumed) return;
            }
        }

        // Then the topmost scenes
        for (int i = screenStack.size() - 1; i >= 0; --i) {
            Scene layer = (Scene) screenStack.elementAt(i);
            if (layer.topmost) {
                ev.prepare();
                layer.processInput();
                if (ev.consumed) return;
            }
        }
    }

    /**
     * Marks scene layers as released, from the top of the stack down.
     *
     * @param topScene  with {@code which == 1}, the scene at which to stop
     *                  (it stays open)
     * @param which     {@code 0}: release every layer;
     *                  otherwise only active layers, and with {@code 1}
     *                  only those above {@code topScene}
     */
    public static void closeScenesAbove(Scene topScene, int which) {
        for (int i = screenStack.size() - 1; i >= 0; --i) {
            Scene layer = (Scene) screenStack.elementAt(i);
            // With which == 1 the walk stops at topScene, so it and every layer below it stay
            // open.
            if (which == 1 && layer == topScene) break;
            if (which != 0 && !layer.active)     continue;

            // Resume any waiting script so it can shut down gracefully
            if (layer.bridge.isSuspended()) {
                layer.bridge.setResult(0);
            }
            layer.released = true;
        }
        // If any Form-based UI is on screen, request a UI refresh
        if (Game.display.getCurrent() instanceof javax.microedition.lcdui.Form) {
            Game.sceneChanged = true;
        }
    }

    // ---- Public API: scene lookup ----------------------------------------------

    /**
     * Finds a scene in the stack by name.
     *
     * @param sceneName  the scene name to search for
     * @return the matching scene, or {@code null} if not found
     */
    public static Scene findScene(String sceneName) {
        int len = screenStack.size();
        for (int i = 0; i < len; ++i) {
            Scene layer = (Scene) screenStack.elementAt(i);
            if (layer.name.equals(sceneName)) return layer;
        }
        return null;
    }

    /**
     * Returns the script of the scene at the top of the stack,
     * or {@code null} if the stack is empty.
     */
    public static Interpreter getTopScript() {
        if (screenStack.size() > 0) {
            Scene top = (Scene) screenStack.elementAt(screenStack.size() - 1);
            return top.bridge;
        }
        return null;
    }

    /**
     * Finds a loaded script module by name.
     *
     * @param moduleName  the module name to search for
     * @return the matching script session, or {@code null} if not loaded
     */
    public static Interpreter findScript(String moduleName) {
        int len = scriptSessions.size();
        for (int i = 0; i < len; ++i) {
            Interpreter session = (Interpreter) scriptSessions.elementAt(i);
            if (session.moduleName.equals(moduleName)) return session;
        }
        return null;
    }

    /**
     * Releases an orphaned script session.  If the script is still
     * referenced by any loaded scene, this is a no-op.
     *
     * @param moduleName  the module name to release
     */
    public static void releaseScript(String moduleName) {
        // Check if any loaded scene imports this script
        for (int i = screenStack.size() - 1; i >= 0; --i) {
            Scene layer = (Scene) screenStack.elementAt(i);
            String[] imports = layer.bridge.importNames;
            for (int j = 0; j < imports.length; ++j) {
                if (moduleName.equals(imports[j])) return;
            }
        }

        // Check cached scenes
        Enumeration e = loadedScenes.keys();
        while (e.hasMoreElements()) {
            Scene cached = (Scene) loadedScenes.get(e.nextElement());
            String[] imports = cached.bridge.importNames;
            for (int j = 0; j < imports.length; ++j) {
                if (moduleName.equals(imports[j])) return;
            }
        }

        // Release the script session
        for (int i = scriptSessions.size() - 1; i >= 0; --i) {
            Interpreter session = (Interpreter) scriptSessions.elementAt(i);
            if (session.moduleName.equals(moduleName)) {
                scriptSessions.removeElementAt(i);
                session.unload();
                break;
            }
        }
    }

    // ---- Public API: load state queries ----------------------------------------

    /**
     * Checks if a scene with the given name is open on the stack
     * or is in the pending queue.
     *
     * @param sceneName  the scene name
     * @return {@code true} if the scene is open or queued
     */
    public static boolean isSceneOpen(String sceneName) {
        int len = screenStack.size();
        for (int i = len - 1; i >= 0; --i) {
            Scene layer = (Scene) screenStack.elementAt(i);
            if (layer.name.equals(sceneName) && !layer.released) return true;
        }
        len = pendingLoads.size();
        for (int i = len - 1; i >= 0; --i) {
            String name = (String) pendingLoads.elementAt(i);
            if (name.equals(sceneName)) return true;
        }
        return false;
    }

    /**
     * Checks whether any pending load or active scene exists.
     *
     * @return {@code true} if there is outstanding work
     */
    public static boolean hasPendingWork() {
        if (pendingLoads.size() > 0) return true;
        for (int i = screenStack.size() - 1; i >= 0; --i) {
            Scene layer = (Scene) screenStack.elementAt(i);
            if (layer.active) return true;
        }
        return false;
    }

    /**
     * Checks if a scene with the given name should be kept in memory.
     * Only "ui_mainmenu" is.
     *
     * @param sceneName  the scene name
     * @return {@code true} if the scene should be cached
     */
    public static boolean isCacheable(String sceneName) {
        return sceneName.equals("ui_mainmenu");
    }

    // ---- Background loading thread ---------------------------------------------

    public void run() {
        try {
            loadingPopup = new LoadingPopup("\u6b63\u5728\u52a0\u8f7d\uff0c\u8bf7\u7a0d\u5019...");
            // The name is removed in finally, so a failing scene is not retried; the exception
            // then reaches the outer catch, which clears the rest of the queue.
            while (pendingLoads.size() > 0) {
                String name = (String) pendingLoads.elementAt(0);
                try {
                    loadScene(name, false);
                } finally {
                    pendingLoads.removeElementAt(0);
                }
            }
            loadingPopup = null;
        } catch (Throwable errReason) {
            // On any failure the popup becomes dismissable and closes itself after 5 seconds.
            // enableDismiss clears the timer, so the delay must be set after it.
            pendingLoads.removeAllElements();
            loadingPopup = new LoadingPopup("\u8f7d\u5165\u9519\u8bef\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5\u3002");
            loadingPopup.enableDismiss();
            loadingPopup.setAutoCloseDelay(5000L);
        }
        // Reached on success and on failure alike, so a later requestLoad can start a new thread.
        // Under requestLoad's lock, so that a name it queued after the loop found the queue empty
        // gets a loader of its own.
        synchronized (SceneManager.class) {
            if (pendingLoads.size() == 0) {
                loaderState = STATE_IDLE;
            } else {
                new SceneManager().start();
            }
        }
    }

    // ---- Private: load a single scene ------------------------------------------

    /**
     * Loads a scene by name from the slot cache, requesting missing files.
     *
     * @param sceneName  the scene name
     * @param cacheOnly      {@code true} to fail at once if the scene file
     *                       or a module it imports is not in the cache
     * @throws Exception if the scene cannot be loaded
     */
    private static void loadScene(String sceneName, boolean cacheOnly)
    throws Exception {
        String filename = sceneName + "_" + appTag + ".etf.gz";

        // --- Attempt local cache ---
        byte[] blob = Game.slotCache.readBytes(filename);
        if (blob == null) {
            if (cacheOnly) throw new Exception();   // cache miss — the caller queues a background load
            // Request the file and wait for it
            String[] fetchList = new String[]{ filename };
            // Waits up to 60 seconds; a file still missing afterwards leaves blob null and the
            // load fails below.
            fetchFiles(fetchList, 60000);
            blob = Game.slotCache.readBytes(filename);
            if (blob != null) {
                blob = GzipDecoder.inflate(blob);
            }
        } else {
            blob = GzipDecoder.inflate(blob);
        }

        if (blob == null) throw new Exception();

        // --- Parse the scene ---
        Scene scene = Scene.load(sceneName, blob);

        // --- Resolve dependencies (up to 3 passes) ---
        for (int pass = 0; pass < 3; ++pass) {
            String[] imports = scene.bridge.importNames;
            java.util.Vector neededAssets = new java.util.Vector();

            for (int assetIdx = 0; assetIdx < imports.length; ++assetIdx) {
                Interpreter existing = findScript(imports[assetIdx]);
                if (existing != null) {
                    // On the final pass, resolve function references
                    if (pass == 2) existing.linkModules();
                } else {
                    // Check local cache first
                    String depFile = imports[assetIdx] + "_" + appTag + ".etf.gz";
                    byte[] depData = Game.slotCache.readBytes(depFile);
                    if (depData == null) {
                        neededAssets.addElement(depFile);
                    } else {
                        byte[] decompressed = GzipDecoder.inflate(depData);
                        Scene dep = Scene.load(imports[assetIdx], decompressed);
                        dep.bridge.scene = null;
                        scriptSessions.addElement(dep.bridge);
                    }
                }
            }

            if (neededAssets.size() > 0) {
                if (pass != 0 || cacheOnly) throw new Exception();
                // Fetch all missing files
                String[] toFetch = new String[neededAssets.size()];
                neededAssets.copyInto(toFetch);
                fetchFiles(toFetch, 60000);
            }
        }

        // --- Final: resolve and run ---
        scene.bridge.linkModules();
        scene.bridge.runFunction(0);

        // --- Insert into the scene stack ---
        insertScene(scene);

        // --- Cache if applicable ---
        if (isCacheable(sceneName)) {
            // Only scenes that isCacheable accepts stay in memory after they are released; others
            // are disposed.
            loadedScenes.put(sceneName, scene);
        }
    }

    // ---- Private: scene insertion ------------------------------------------------

    /**
     * Moves a scene that is on the stack to the top; does nothing if it is
     * not on the stack.
     */
    public static void bringToFront(Scene scene) {
        for (int i = 0; i < screenStack.size(); ++i) {
            if (screenStack.elementAt(i) == scene) {
                screenStack.removeElementAt(i);
                screenStack.addElement(scene);
                return;
            }
        }
    }

    /**
     * Inserts a scene into the stack below any topmost scenes at the top.
     */
    private static void insertScene(Scene scene) {
        // Finds the lowest index of the run of topmost scenes at the top. For [A, B(topmost),
        // C(topmost)] the new scene goes in at index 1, below B and C.
        int insertPos = -1;
        for (int i = screenStack.size() - 1; i >= 0; --i) {
            Scene existing = (Scene) screenStack.elementAt(i);
            if (!existing.topmost) break;
            insertPos = i;
        }
        if (insertPos == -1) {
            screenStack.addElement(scene);
        } else {
            screenStack.insertElementAt(scene, insertPos);
        }
    }

    // ---- File transfer -----------------------------------------------------------

    /**
     * Requests one or more files through the slot cache and waits until all
     * have arrived or the timeout has passed.
     *
     * @param filenames  array of file names to fetch
     * @param timeout      maximum time to wait in milliseconds
     */
    public static void fetchFiles(String[] filenames, int timeout)
    throws Exception {
        // Register all files as in-flight and request them
        for (int i = 0; i < filenames.length; ++i) {
            // onFileLoaded removes entries from this shared table, so the wait covers every
            // outstanding request, including ones from other calls.
            inFlightFiles.put(filenames[i], filenames[i]);
            Game.slotCache.prefetch(filenames[i]);
        }

        // Wait for all to be received
        long startTime = System.currentTimeMillis();
        // Polls every 300 ms; when the time runs out it returns without an error, and callers find
        // out by reading the cache again.
        while (System.currentTimeMillis() < startTime + timeout) {
            try {
                Thread.sleep(300L);
            } catch (Exception ignored) {
                // ignore
            }
            if (inFlightFiles.size() == 0) return;
        }
    }

    // ---- Callbacks ---------------------------------------------------------------

    /**
     * Called when a requested file has arrived.
     *
     * @param filename  the file name
     * @param data      the file data
     */
    public static void onFileLoaded(String filename, byte[] data) {
        inFlightFiles.remove(filename);
    }

}

/*
 * Runs one background load per request on the loader's own thread and reports success or failure
 * to an Interpreter listener. Callers get an instance from obtain and may set postData, headers or
 * payload before calling trigger. The run loop then calls load, which fills result and sets state
 * to 2 on success or 0 on any throwable. Afterwards the loop waits up to ten seconds for another
 * trigger. A single static slot keeps at most one idle loader for reuse: recycle offers the
 * instance back, and the run loop ends the thread once the instance is neither requested, waiting
 * nor held in the slot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public class AsyncLoader extends Thread {
    /**
     * Single reuse slot, read and written by obtain, recycle and the exit check in run only while
     * holding the class lock.
     */
    private static AsyncLoader pool;
    /**
     * Chooses which case of load runs; a value outside the listed cases runs nothing and still
     * ends in state 2.
     */
    private byte type;
    /**
     * Read per type as a resource name, a cache key, a comma-free field string for map info, or an
     * HTTP address that may carry a leading p.
     */
    private String url;
    public Interpreter listener;
    // 0 = failed, 1 = requested, 2 = done, 3 = taken from the pool and waiting for a request
    private int state;
    private Object result;
    public byte[] postData;
    public Hashtable headers;
    /**
     * Consumed only by type 8 and cleared right after use.
     */
    public Object payload;
    // set under the class lock when the thread exits; such a loader is not pooled again
    private boolean ended;

    /**
     * Takes the pooled loader if present, marking it state 3 so its run loop keeps waiting until
     * trigger is called; otherwise creates a fresh, unstarted loader.
     */
    public static synchronized AsyncLoader obtain(byte type, String url, Interpreter listener) {
        AsyncLoader inst;
        if (pool != null) {
            pool.state = 3;
            inst = pool;
            pool = null;
        } else {
            inst = new AsyncLoader();
        }
        // setup clears postData, headers and payload, so the caller must set them after obtain and
        // before trigger.
        inst.setup(type, url, listener);
        return inst;
    }

    public void setup(byte type, String url, Interpreter listener) {
        this.type = type;
        this.url = url;
        this.listener = listener;
        result = null;
        postData = null;
        headers = null;
        payload = null;
    }

    /**
     * The state is set to requested before waking or starting the thread, so the run loop sees 1
     * at its next check; a pooled loader is alive and parked in a wait, while a fresh one is
     * started here.
     */
    public void trigger() {
        state = 1;
        if (isAlive()) {
            synchronized (this) {
                notify();
            }
        } else {
            start();
        }
    }

    public void run() {
        while (true) {
            // State 3 means the loader was handed out but not yet triggered, so it rechecks every
            // second or as soon as trigger notifies.
            if (state == 3) {
                try {
                    synchronized (this) {
                        wait(1000L);
                    }
                } catch (Exception e) {
                }
                continue;
            }
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
            // Only a requested loader loads; a wake-up in state 0 or 2 does no work and goes
            // straight back to waiting.
            if (state == 1) {
                load();
            }
            try {
                synchronized (this) {
                    // Gives trigger up to ten seconds to notify a new request before the exit
                    // check below runs.
                    wait(10000L);
                }
            } catch (Exception e) {
            }
            // a finished loader that was not returned to the pool ends its thread; it decides under
            // the lock of obtain and recycle
            synchronized (getClass()) {
                // For example, a loader in state 2 that was never recycled exits here; a recycled
                // one sits in the slot, so it loops, skips loading and waits again.
                if (state != 1 && state != 3 && this != pool) {
                    ended = true;
                    return;
                }
            }
        }
    }

    public void load() {
        HttpConnection conn;
        try {
            switch (type) {
                case 1:
                    result = Sprite.load(url);
                    break;
                case 2:
                    result = Game.assets.loadSheet(url);
                    break;
                case 3:
                    // If the cache has no bytes for url, the null array makes the stream
                    // constructor throw, and the load is reported as failed.
                    ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) Game.dataCache.get(url));
                    result = new DataInputStream(bais);
                    break;
                case 4:
                    loadMapInfo();
                    break;
                case 5:
                    conn = null;
                    try {
                        // a leading "p" selects the alternative connection mode
                        if (url.startsWith("p")) {
                            conn = DataWriter.openConnection(url.substring(1), true);
                        } else {
                            conn = DataWriter.openConnection(url, false);
                        }
                        // The method is POST exactly when a body is present, and the body is
                        // written after all headers are set.
                        if (postData != null) {
                            conn.setRequestMethod("POST");
                        } else {
                            conn.setRequestMethod("GET");
                        }
                        if (headers != null) {
                            Enumeration keys = headers.keys();
                            while (keys.hasMoreElements()) {
                                String key = (String) keys.nextElement();
                                conn.setRequestProperty(key, (String) headers.get(key));
                            }
                        }
                        if (postData != null) {
                            OutputStream os = conn.openOutputStream();
                            os.write(postData);
                            os.close();
                        }
                        int status = conn.getResponseCode();
                        // Any status outside 200 to 299 becomes an IOException; a 404, for
                        // example, ends in state 0.
                        if (status < 200 || status >= 300) {
                            throw new IOException();
                        }
                        DataInputStream dis = conn.openDataInputStream();
                        // The whole response body becomes the result as a byte array.
                        result = ByteUtil.readAll(dis);
                        dis.close();
                        if (conn != null) {
                            try {
                                conn.close();
                            } catch (IOException e) {
                            }
                        }
                    } catch (Throwable th) {
                        // On failure the connection is closed and the error rethrown, so the outer
                        // handler records state 0.
                        if (conn != null) {
                            try {
                                conn.close();
                            } catch (IOException e2) {
                            }
                        }
                        throw th;
                    }
                    break;
                case 6:
                    ChatManager.connect(url);
                    break;
                case 7:
                    String host = null;
                    int idx = url.indexOf('\n');
                    host = url.substring(0, idx);
                    String portStr = url.substring(idx + 1);
                    throw new IOException();
                case 8:
                    // The payload must be a DataWriter here, or the cast fails and the load ends
                    // in state 0.
                    ChatManager.onEnterMap((DataWriter) payload);
                    payload = null;
                    break;
            }
            state = 2;
        } catch (Throwable t) {
            // Every Throwable, runtime errors included, maps to state 0.
            state = 0;
        }
        if (listener != null) {
            // Called on the loader thread, with 1 for success and 0 for failure.
            listener.setResult(state == 2 ? 1 : 0);
        }
    }

    /**
     * Parses url into five fields: code, x, y, a minimap flag and an entering flag. The map id is
     * bits 4 to 15 of code and the layer is the low four bits. For example, code 291 gives map id
     * 18 and layer 3.
     */
    private void loadMapInfo() throws IOException {
        String[] parts = ChatManager.splitFields(5, url);
        short code = Short.parseShort(parts[0]);
        short x = Short.parseShort(parts[1]);
        short y = Short.parseShort(parts[2]);
        boolean showMiniMap = "1".equals(parts[3]);
        boolean isEntering = "1".equals(parts[4]);
        short newMapId = (short) ((code >> 4) & 4095);
        // The steps run in different orders. When entering, Game.enterMap runs before mapId and
        // spriteCode change; otherwise layerIndex and spriteCode are set first and mapId
        // afterwards.
        if (isEntering) {
            Game.enterMap(code, x, y, showMiniMap);

            Game.mapId = newMapId;
            Game.spriteCode = code;
            // Auto-movement is re-aimed at the new map; otherwise a tracked sprite on another map
            // is re-aimed.
            if (Game.autoMoving) {
                Game.setPlayerTarget(Game.spriteCode, Game.player.x, Game.player.y);
            } else if (Game.hasTarget) {
                BattleSprite target = Game.findSprite(Game.player.hitCount);
                if (target != null && target.spriteType != Game.spriteCode) {
                    Game.setSpriteTarget(target, Game.spriteCode, Game.player.x, Game.player.y);
                }
            }
        } else {
            Game.layerIndex = (byte) (code & 15);
            Game.spriteCode = code;
            Game.enterMap(code, x, y, showMiniMap);
            Game.mapId = newMapId;
            if (Game.hasTarget) {
                BattleSprite target2 = Game.findSprite(Game.player.hitCount);
                if (target2 != null && target2.spriteType != Game.spriteCode) {
                    Game.setSpriteTarget(target2, Game.spriteCode, Game.player.x, Game.player.y);
                }
            }
            // Only the non-entering path refreshes the map view and pauses chat.
            Game.mapView.refresh();
            ChatManager.paused = true;
        }
    }

    /**
     * Returns one of the codes listed in the state field comment.
     */
    public int getLoadState() {
        return state;
    }

    public Object getResult() {
        return result;
    }

    /**
     * Returns this loader to the pool only if the slot is empty and its thread has not ended;
     * otherwise it is dropped and its thread ends after its wait.
     */
    public void recycle() {
        // type and state are left as they are; obtain sets state 3 and setup replaces the rest on
        // reuse.
        url = null;
        listener = null;
        result = null;
        postData = null;
        headers = null;
        synchronized (getClass()) {
            if (pool == null && !ended) {
                pool = this;
            }
        }
    }
}

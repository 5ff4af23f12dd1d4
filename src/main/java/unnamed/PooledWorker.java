package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * A reusable background worker that performs typed tasks such as
 * loading resources, HTTP requests, stream reads or sending SMS
 * messages. One idle instance is kept for reuse.
 */
public final class PooledWorker extends Thread {
    private byte kind;
    private String argument;
    /** Callback invoked when the task completes. */
    public ScriptInterpreter callback;
    private int state;
    private Object result;
    /** Optional HTTP request body. */
    public byte[] body;
    /** Optional HTTP request headers. */
    public Hashtable headers;
    /** Generic payload object for the typed task. */
    public Object payload;
    /** Auxiliary metadata for the task. */
    public Object extra;

    private static PooledWorker idlePool;
    /** Set under the class lock when the thread exits; such a worker is not pooled again. */
    private boolean ended;

    /**
     * Obtains a recycled or new worker configured for the given task
     * type and argument, with an attached completion callback.
     *
     * @param type the task type
     * @param arg the primary string argument for the task
     * @param callback the callback invoked on completion, may be null
     * @return the configured worker instance
     */
    public static synchronized PooledWorker obtain(byte type, String arg,
            ScriptInterpreter callback) {
        PooledWorker w;
        if (idlePool != null) {
            // State 3 keeps the idle thread in its wait loop until trigger sets state 1.
            idlePool.state = 3;
            w = idlePool;
            idlePool = null;
        } else {
            w = new PooledWorker();
        }

        w.kind = type;
        w.argument = arg;
        w.callback = callback;
        w.result = null;
        w.body = null;
        w.headers = null;
        w.payload = null;

        return w;
    }

    /** Triggers the worker to begin executing its configured task. */
    public final void trigger() {
        // The state is set before notify or start so the thread sees state 1 when it wakes.
        state = 1;
        // A pooled thread is already alive, and starting it again would throw, so it is woken
        // instead.
        if (isAlive()) {
            synchronized (this) {
                notify();
            }
        } else {
            start();
        }
    }

    public final void run() {
        while (true) {
            // State 3 is idle: the thread polls every second until it gets work.
            if (state == 3) {
                try {
                    synchronized (this) {
                        wait(1000L);
                    }
                } catch (Exception e) {
                }
            } else {
                try {
                    // The short pause lets the caller finish setting body, headers or payload
                    // after trigger.
                    Thread.sleep(10L);
                } catch (Exception e) {
                }

                if (state == 1) {
                    PooledWorker self = this;
                    try {
                        switch (self.kind) {
                        case 1:
                        case 2:
                        case 3: {
                            self.result = openSource(self.kind, self.argument);
                            break;
                        }
                        case 4: {
                            // Kept true while the shared game state is changed; it is not reset if
                            // parsing throws.
                            Game.noCacheFlush = true;

                            String[] parts =
                                    GameUtil.splitDelimited(5, self.argument);
                            short mapKey = Short.parseShort(parts[0]);
                            short x = Short.parseShort(parts[1]);
                            short y = Short.parseShort(parts[2]);
                            boolean useTiles = "1".equals(parts[3]);
                            boolean flag2 = "1".equals(parts[4]);
                            // Bits 4-15 of the packed value give the map id and bits 0-3 go to
                            // mapIndex.
                            short mapId =
                                    (short) (mapKey >> 4 & 0xfff);

                            if (flag2) {
                                Game.loadMap(mapKey, x, y, useTiles);
                                Game.mapGroup = mapId;
                                Game.currentMapKey = mapKey;

                                if (Game.partyLocked) {
                                    Game.moveSelectedMembers(Game.currentMapKey,
                                            Game.player.x, Game.player.y);
                                } else {
                                    NetPlayerSprite remote;
                                    if (Game.partyActive
                                            && ((remote = Game.findPartyMember(Game.player.playerId)) != null)
                                            && remote != null && remote.mapKey != Game.currentMapKey) {
                                        Game.setMemberPosition(remote,
                                                Game.currentMapKey,
                                                Game.player.x, Game.player.y);
                                    }
                                }
                            } else {
                                Game.mapIndex = (byte) (mapKey & 0xf);
                                Game.currentMapKey = mapKey;
                                Game.loadMap(mapKey, x, y, useTiles);
                                Game.mapGroup = mapId;

                                NetPlayerSprite remote;
                                if (Game.partyActive
                                        && (remote = Game.findPartyMember(Game.player.playerId)) != null) {
                                    if (remote != null
                                            && remote.mapKey != Game.currentMapKey) {
                                        Game.setMemberPosition(remote,
                                                Game.currentMapKey,
                                                Game.player.x,
                                                Game.player.y);
                                    }
                                }

                                Game.instance.refreshVisibleObjects();
                                GameUtil.isReady = true;
                            }

                            Game.noCacheFlush = false;
                            break;
                        }
                        case 5: {
                            HttpConnection conn = null;
                            try {
                                // A "p" prefix is removed and passes true to openConnection.
                                if (self.argument.startsWith("p")) {
                                    conn = Packet.openConnection(
                                            self.argument.substring(1), true);
                                } else {
                                    conn = Packet.openConnection(
                                            self.argument, false);
                                }

                                if (self.body != null) {
                                    conn.setRequestMethod("POST");
                                } else {
                                    conn.setRequestMethod("GET");
                                }

                                if (self.headers != null) {
                                    Enumeration keys =
                                            self.headers.keys();
                                    while (keys.hasMoreElements()) {
                                        String key =
                                                (String) keys.nextElement();
                                        conn.setRequestProperty(key,
                                                (String) self.headers.get(key));
                                    }
                                }

                                if (self.body != null) {
                                    OutputStream os =
                                            conn.openOutputStream();
                                    os.write(self.body);
                                    os.close();
                                }

                                // Any status outside 2xx turns into the failure state through the
                                // catch below.
                                int code = conn.getResponseCode();
                                if (code < 200 || code >= 300) {
                                    throw new IOException();
                                }

                                DataInputStream dis =
                                        conn.openDataInputStream();
                                self.result = EtfFile.readAllBytes(dis);
                                dis.close();
                            } finally {
                                if (conn != null) {
                                    try {
                                        conn.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                            break;
                        }
                        case 6: {
                            GameUtil.connect(self.argument);
                            break;
                        }
                        case 7: {
                            // argument is "<address>\n<message text>"
                            int sep = self.argument.indexOf('\n');
                            // A missing newline gives -1, and substring then throws, which ends
                            // the task in state 0.
                            String addr = self.argument.substring(0, sep);
                            String body = self.argument.substring(sep + 1);

                            MessageConnection mc =
                                    (MessageConnection) Connector
                                            .open("sms://".concat(addr));
                            TextMessage msg =
                                    (TextMessage) mc.newMessage("text");
                            msg.setPayloadText(body);
                            mc.send(msg);
                            break;
                        }
                        case 8: {
                            GameUtil.handleReadPlayerPacket(
                                    (Packet) self.payload);
                            self.payload = null;
                            break;
                        }
                        case 9: {
                            String[] addrs = (String[]) self.payload;
                            byte[] types = (byte[]) self.extra;
                            Object[] results = new Object[addrs.length];
                            for (int i = 0; i < addrs.length; i++) {
                                // The types and addresses arrays are matched by index; an unknown
                                // type gives a null entry.
                                results[i] = openSource(types[i], addrs[i]);
                            }
                            self.result = results;
                            break;
                        }
                        case 10: {
                            StreamConnection sc = null;
                            try {
                                sc = (StreamConnection) Connector.open(
                                        self.argument, 3, true);
                                DataInputStream dis =
                                        sc.openDataInputStream();
                                self.result = EtfFile.readAllBytes(dis);
                                dis.close();
                            } finally {
                                if (sc != null) {
                                    try {
                                        sc.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                            break;
                        }
                        }
                        // State 2 is success and 0 failure; both are final states seen through
                        // getStatus.
                        self.state = 2;
                    } catch (Throwable t) {
                        self.state = 0;
                    }

                    if (self.callback != null) {
                        // The callback gets 1 on success and 0 on failure.
                        self.callback
                                .setResult(self.state == 2 ? 1 : 0);
                    }
                }

                try {
                    synchronized (this) {
                        // After a task the worker waits up to ten seconds for reuse before
                        // deciding to exit.
                        wait(10000L);
                    }
                } catch (Exception e) {
                }

                // The thread exits unless it was triggered again, was re-obtained with state 3, or
                // is the pooled instance. It decides under the lock of obtain and recycle.
                synchronized (getClass()) {
                    if (state != 1 && state != 3
                            && this != idlePool) {
                        ended = true;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Opens a resource of the given type under the given name.
     *
     * @param type the resource type
     * @param address the resource name
     * @return the opened resource object, or null for an unknown type
     */
    private static Object openSource(byte type, String address) {
        switch (type) {
        case 1:
            return SpriteFrames.load(address, false);
        case 2:
            return Game.resourceCache.getBundle(address, false);
        case 3:
            ByteArrayInputStream bais = new ByteArrayInputStream(
                    (byte[]) Game.resources.get(address));
            return new DataInputStream(bais);
        }
        return null;
    }

    /** Returns the current worker task state. */
    public final int getStatus() {
        return state;
    }

    /** Returns the result produced by the completed task. */
    public final Object getResult() {
        return result;
    }

    /**
     * Resets mutable references and stores this worker as the idle
     * instance if none is stored yet.
     */
    public final void recycle() {
        argument = null;
        callback = null;
        result = null;
        body = null;
        headers = null;

        // Locks the class object, the same monitor as the static synchronized obtain, so both see
        // idlePool consistently.
        synchronized (getClass()) {
            // Only one idle worker is kept; extra workers are dropped and their threads exit after
            // the wait. A worker whose thread has exited cannot be started again.
            if (idlePool == null && !ended) {
                idlePool = this;
            }
        }
    }
}

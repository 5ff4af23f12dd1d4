package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Brings the running client into the world the way a server would: it delivers a small
 * ui_loading and game_main, logs in with packet 8 and loads a made-up map with packet 11 and the
 * kind-4 loader. Each call logs in (or loads the map) afresh, so a test starts from the same
 * state whatever ran before it.
 *
 * <p>The map (group 3, map_2.m, key 50) is 20 x 16 tiles of 16 px with a wall at column 10, rows
 * 0 to 9, one tree, one NPC, one monster and one gate. game_main counts finished map loads in
 * GameVars world_maps and its MonsterSprite_GetTitle calls in world_titles; its BattleSprite_Create reads
 * the monster and NPC records of the map file (layout in mapPackage) and gives every sprite the
 * 16 x 16 world.png and the composite world.ctn.
 */
final class World {
    static final int ID = 4711;
    static final String NAME = "hero";
    static final int CAMP = 2;
    static final short MAP = 3 << 4 | 2;
    static final short X = 120;
    static final short Y = 100;
    static final int COLS = 20;
    static final int ROWS = 16;
    static final int WALL_COL = 10;
    static final int WALL_ROWS = 10;
    /** Packet 80 heads: bits 13-15 give the kind (0 NPC, 1 monster, 2 gate). */
    static final int NPC = 7;
    static final int MONSTER = 1 << 13 | 1;
    static final int GATE = 2 << 13 | 1;
    static final int NPC_COL = 3, NPC_ROW = 3;
    static final int MONSTER_COL = 6, MONSTER_ROW = 10;
    static final int GATE_COL = 15, GATE_ROW = 12;
    /** A tree, the map's one object: npc.p frame 0, 16 x 32, its box the bottom 16 x 16. */
    static final int TREE_COL = 5, TREE_ROW = 8;
    /** The colours of the stage.p frames (palette entries 1 and 4) and of the tree. */
    static final int FLOOR_RGB = 0x808080, WALL_RGB = 0xff0000, TREE_RGB = 0x00ff00;

    private World() {}

    /** Logs in afresh: ui_loading hands LoginPlayerData to the read-player worker (host 18048). */
    static synchronized void login() throws Exception {
        deliverResources();
        Packet login = new Packet((byte) 8);
        login.writeInt(ID);
        login.writeString(NAME);
        login.writeInt(0);
        login.writeShort(MAP);
        login.writeShort(X);
        login.writeShort(Y);
        login.writeByteArray(new byte[0]);
        login.writeInt(0);
        login.writeInt(0);
        login.writeByteArray(new byte[0]);
        login.writeString("next");
        login.writeByte((byte) CAMP);
        // The worker's last step stores IsMapXY 0; ui_loading resumes (and closes) only when the
        // screens are updated.
        GameVars.putInt("IsMapXY", -1);
        queue(login);
        until("the read-player worker did not finish", new Emulator.Condition() {
            public boolean holds() {
                return GameVars.getInt("IsMapXY") == 0;
            }
        }, 10000);
    }

    /** Logs in and loads the default map afresh. */
    static void loadMap() throws Exception {
        loadMap(mapPackage(new int[][] { { MONSTER, 1, MONSTER_COL, MONSTER_ROW, 0 } }));
    }

    /** Logs in and loads this package as 3.pkgem through packet 11 sub 1 and the kind-4 loader. */
    static synchronized void loadMap(byte[] mapPackage) throws Exception {
        login();
        Game.resourceCache.store("3.pkgem", 1, 1, mapPackage);
        Packet map = new Packet((byte) 11);
        map.writeShort((short) 3);
        map.writeShort((short) 1);
        map.writeBoolean(true);
        map.writeByteArray(new byte[2]); // a package of no task files
        map.writeByteArray(new byte[0]);
        map.writeString("");
        map.writeByte((byte) 1); // the map package is the local file 3.pkgem
        final int loaded = GameVars.getInt("world_maps");
        queue(map);
        until("the map did not load", new Emulator.Condition() {
            public boolean holds() {
                return GameVars.getInt("world_maps") > loaded;
            }
        }, 10000);
    }

    private static void until(String failure, Emulator.Condition condition, long ms) throws InterruptedException {
        if (!Emulator.waitFor(condition, ms)) throw new AssertionError(failure);
    }

    /** Queues packet 80 with rows {on, head, x, y} and waits until it has been handled. */
    static void show(int[][] rows) throws Exception {
        Packet p = new Packet((byte) 80);
        p.writeShort((short) rows.length);
        for (int i = 0; i < rows.length; i++) {
            p.writeByte((byte) rows[i][0]);
            p.writeInt(rows[i][1]);
            p.writeInt(rows[i][2] << 16 | rows[i][3]);
        }
        queue(p);
        frames(2);
    }

    static void queue(Packet packet) throws IOException {
        GameUtil.addMessage(Emulator.received(packet));
    }

    /** Waits for n more game frames, so that what was queued has been handled. */
    static void frames(int n) throws InterruptedException {
        final long end = Game.frameCounter + n;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Game.frameCounter >= end;
            }
        }, 5000);
    }

    /** A stand-in game server on a local socket: the client connects, the test reads its packets. */
    static final class Server {
        private final ServerSocket listener;
        private final Socket socket;
        private final DataInputStream in;

        Server() throws IOException {
            listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            listener.setSoTimeout(10000);
            GameUtil.connect("socket://127.0.0.1:" + listener.getLocalPort());
            socket = listener.accept();
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
        }

        /** The next packet of this type the client sends; others are skipped. */
        Packet next(int type) throws IOException {
            while (true) {
                in.skipBytes(5 + 4 + 4); // "UWAP1", session, packet id
                byte[] body = new byte[in.readInt() - 19];
                in.readShort();
                in.readFully(body);
                in.readByte();
                Packet packet = new Packet(body, 0, body.length);
                if (packet.type == type) return packet;
            }
        }

        /** The client hangs up first, so it takes the end for its own and opens no re-login. */
        void close() throws IOException {
            GameUtil.disconnect();
            socket.close();
            listener.close();
        }
    }

    private static boolean delivered;
    private static Module gameMain;

    /**
     * game_main as the first login delivers it: a test class adds its own exports here before
     * logging in (each test class runs in a JVM of its own).
     */
    static Module gameMain() {
        if (delivered) throw new IllegalStateException("game_main is delivered already");
        if (gameMain == null) gameMain = baseGameMain();
        return gameMain;
    }

    private static void deliverResources() throws Exception {
        if (delivered) return;
        Game.resourceCache.store("world.png", 1, 1, png(16, 16));
        Game.resourceCache.store("world.ctn", 1, 1, composite());
        // The login loads these (UiRenderer.loadBattleResources): res.pip draws gates.
        Game.resourceCache.store("menu.ctn", 1, 1, composite());
        Game.resourceCache.store("hmp.pip", 1, 1, png(16, 16));
        Game.resourceCache.store("buf.pip", 1, 1, png(16, 16));
        Game.resourceCache.store("res.pip", 1, 1, png(16, 16));
        deliver("ui_loading", uiLoading());
        deliver("game_main", gameMain());
        delivered = true;
    }

    static void deliver(String module, Module code) throws IOException {
        Emulator.deliver(module, code.bytes());
    }

    /**
     * init closes the visible screens (the menu), hands LoginPlayerData to host 18048, yields for
     * the worker's result, stores it as world_login and closes.
     */
    private static Module uiLoading() {
        Module m = new Module();
        Code init = m.code();
        init.push(2).host(4363, 1, false);
        init.str("LoginPlayerData").host(4101, 1, true).host(18048, 1, false);
        init.str("world_login").host(8193, 0, true).host(4097, 2, false).host(4354, 0, false);
        return m.function(0, init);
    }

    /**
     * init hides the screen and loops: it yields until a map packet (11 sub 1) has been handled,
     * runs the kind-4 loader on "NextMapID#NextX#NextY#0#0#" and adds its result to world_maps.
     */
    private static Module baseGameMain() {
        Module m = new Module();
        Code init = m.code();
        init.push(0).host(4367, 1, false).push(1).host(4353, 1, false);
        init.label("next").host(8193, 0, true).jz("closed");
        init.str("").str("NextMapID").host(4099, 1, true).host(38, 2, true);
        init.str("#").host(34, 2, true).str("NextX").host(4099, 1, true).host(38, 2, true);
        init.str("#").host(34, 2, true).str("NextY").host(4099, 1, true).host(38, 2, true);
        init.str("#0#0#").host(34, 2, true).push(4).host(16400, 2, false);
        init.str("world_maps").str("world_maps").host(4099, 1, true);
        init.host(8193, 0, true).op(1).host(4097, 2, false).jmp("next");
        init.label("closed").op(37);
        m.function(0, init);

        Code packet = m.code();
        packet.host(137, 0, true).host(114, 1, true).push(11).op(17).jz("done");
        packet.host(137, 0, true).host(117, 1, false).host(137, 0, true).host(117, 1, true).push(1).op(17).jz("done");
        packet.push(1).host(8194, 1, false);
        packet.label("done");
        m.function(2, packet);

        m.export("readPlayer", m.code().str("world_name").arg(0).host(4098, 2, false).push(0).op(38));
        m.export("readPlayerCamp", m.code().str("world_camp").arg(0).host(4097, 2, false).push(0).op(38));
        m.export("BattleSprite_GetAnimate", m.code().str("world.ctn").host(16640, 1, true).op(38));
        Code title = m.code().str("world_titles").str("world_titles").host(4099, 1, true).push(1).op(1);
        m.export("MonsterSprite_GetTitle", title.host(4097, 2, false).push(0).op(38));

        // (sprite, type, property): monsters (1) and NPCs (5) read their map record from the
        // property stream; the handle returned is the sprite's own.
        Code create = m.code();
        create.arg(2).jz("done").arg(0).str("world.png").host(65, 1, true).host(12546, 2, false);
        // Net players (2) read their packet 12 body {boolean slot, int id, short map key, short x,
        // short y}: init(slot, id, map key, x, y, 0, level 1, mode 0, 0, no pet, 0).
        create.arg(1).push(2).op(17).jz("monster").arg(0).arg(2).host(119, 1, true).arg(2).host(116, 1, true);
        create.arg(2).host(117, 1, true).arg(2).host(117, 1, true).arg(2).host(117, 1, true);
        create.push(0).push(1).push(0).push(0).push(0).push(0).host(13312, 12, false).jmp("done").label("monster");
        create.arg(1).push(1).op(17).jz("npc");
        // configure(key, slot, spawned, override, active, respawn s, col, row, 0, sight/aggro,
        // area, path, drops, chances)
        create.arg(0).arg(2).host(83, 1, true).push(0).arg(2).host(86, 1, true).push(0).push(1).push(1);
        create.arg(2).host(85, 1, true).arg(2).host(85, 1, true).push(0).arg(2).host(85, 1, true).push(0);
        create.push(0).op(56, 2).push(0).op(56, 1).push(0).op(56, 2).host(13835, 15, false).jmp("done");
        create.label("npc").arg(1).push(5).op(17).jz("done");
        // setNpcInfo(id, facing, col, row, 0, rank, blocking, shown, 0, name)
        create.arg(0).arg(2).host(83, 1, true).push(0).arg(2).host(85, 1, true).arg(2).host(85, 1, true);
        create.push(0).push(0).push(0).push(0).push(0).str("npc").host(14080, 11, false);
        create.label("done").arg(0).op(38);
        m.export("BattleSprite_Create", create);
        return m;
    }

    /**
     * The map package: "RPG" header, then map_2.m, stage.p (two 16 px frames), stage.s (frame 1
     * solid), and npc.p and npc.s (the tree). A monster record is {int key, boolean spawned, byte
     * col, byte row, byte sight << 3 | aggro}, as game_main reads it; an NPC record {int id, byte col, byte row}.
     */
    static byte[] mapPackage(int[][] monsters) throws IOException {
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(map);
        out.writeByte(1); // a grid of stage.p frames
        out.writeByte(COLS);
        out.writeByte(ROWS);
        out.writeUTF("test map");
        out.writeShort(COLS * ROWS);
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) out.writeByte(col == WALL_COL && row < WALL_ROWS ? 1 : 0);
        }
        out.writeShort(1); // map objects: col, row, npc.p frame
        out.writeByte(TREE_COL);
        out.writeByte(TREE_ROW);
        out.writeByte(0);
        out.writeShort(monsters.length);
        for (int i = 0; i < monsters.length; i++) {
            out.writeInt(monsters[i][0]);
            out.writeBoolean(monsters[i][1] == 1);
            out.writeByte(monsters[i][2]);
            out.writeByte(monsters[i][3]);
            out.writeByte(monsters[i][4]);
        }
        out.writeShort(1);
        out.writeInt(NPC);
        out.writeByte(NPC_COL);
        out.writeByte(NPC_ROW);
        out.writeShort(1);
        out.writeInt(GATE);
        out.writeByte(GATE_COL);
        out.writeByte(GATE_ROW);
        out.writeByte(0);
        out.writeByte(0); // kind
        out.writeByte(0);
        out.writeShort(0);
        out.writeByte(0); // signs
        out.writeByte(0); // zone type

        String[] names = { "map_2.m", "stage.p", "stage.s", "npc.p", "npc.s" };
        byte[][] files = { map.toByteArray(), png(32, 16, 0), { 1, 2, 16, 16, 0, 1 << 3, 1, (byte) (0x80 | 4 << 3) },
            png(16, 32, TREE_RGB), { 2, 1, 0, 0, 16, 32, 0, 1, 0, 16, 16, 16 } };
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        out = new DataOutputStream(body);
        out.writeShort(0);
        out.writeShort(3); // group
        out.writeUTF("pkg");
        out.writeByte(0);
        out.writeByte(2); // index
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(names.length);
        for (int i = 0; i < names.length; i++) out.writeUTF(names[i]);
        for (int i = 0; i < files.length; i++) {
            out.writeShort(files[i].length);
            out.write(files[i]);
        }
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        out = new DataOutputStream(pkg);
        out.writeBytes("RPG");
        out.writeByte(0);
        out.writeInt(12 + body.size());
        out.writeInt(0);
        out.write(body.toByteArray());
        return pkg.toByteArray();
    }

    static byte[] png(int w, int h) throws IOException {
        return png(w, h, 0);
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** world.ctn: one part (world.png, 8 px left and 16 up) and eight one-tick cells, one a facing. */
    private static byte[] composite() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeByte(1);
        out.writeInt((-8 & 511) << 9 | (-16 & 511));
        out.writeByte(8);
        for (int i = 0; i < 8; i++) {
            out.writeByte(1);
            out.writeInt(0 << 24 | 1);
        }
        out.writeByte(1);
        out.writeUTF("world.png");
        return bytes.toByteArray();
    }

    /** A root module: functions 0 to 5 are the screen's (init, hide, packet, update, paint, release). */
    static final class Module {
        private final Vector strings = new Vector();
        private final Vector bodies = new Vector();
        private final Vector exports = new Vector();
        private final Vector exportFunctions = new Vector();

        Module() {
            for (int i = 0; i < 6; i++) bodies.addElement(new byte[0]);
        }

        Code code() {
            return new Code(this);
        }

        Module function(int index, Code code) {
            bodies.setElementAt(code.bytes(), index);
            return this;
        }

        Module export(String name, Code code) {
            exports.addElement(name);
            exportFunctions.addElement(new Integer(bodies.size()));
            bodies.addElement(code.bytes());
            return this;
        }

        int string(String s) {
            if (!strings.contains(s)) strings.addElement(s);
            return strings.indexOf(s);
        }

        byte[] bytes() throws IOException {
            String[] s = new String[strings.size()];
            strings.copyInto(s);
            byte[][] b = new byte[bodies.size()][];
            bodies.copyInto(b);
            String[] e = new String[exports.size()];
            exports.copyInto(e);
            int[] f = new int[e.length];
            for (int i = 0; i < f.length; i++) f[i] = ((Integer) exportFunctions.elementAt(i)).intValue();
            return Emulator.module(s, b, e, f);
        }
    }

    /** One function's code; jumps name labels in the same function. */
    static final class Code {
        private final Module module;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final Hashtable labels = new Hashtable();
        private final Hashtable jumps = new Hashtable();

        Code(Module module) {
            this.module = module;
        }

        Code op(int op) {
            out.write(op);
            return this;
        }

        Code op(int op, int operand) {
            return op(op).op(operand);
        }

        private Code add(byte[] bytes) {
            out.write(bytes, 0, bytes.length);
            return this;
        }

        Code push(int v) {
            return add(Emulator.pushInt(v));
        }

        Code str(String s) {
            return add(Emulator.string(module.string(s)));
        }

        /** Pushes argument (or local) i. */
        Code arg(int i) {
            return op(27).add(new byte[] { 0, 0, 0, (byte) i });
        }

        Code host(int id, int argc, boolean result) {
            return add(Emulator.host(id, argc, result));
        }

        /** Pops T and jumps when it is 0. */
        Code jz(String label) {
            return jump(35, label);
        }

        Code jmp(String label) {
            return jump(33, label);
        }

        private Code jump(int op, String label) {
            op(op);
            jumps.put(new Integer(out.size()), label);
            return add(new byte[2]);
        }

        Code label(String name) {
            labels.put(name, new Integer(out.size()));
            return this;
        }

        byte[] bytes() {
            byte[] code = out.toByteArray();
            java.util.Enumeration at = jumps.keys();
            while (at.hasMoreElements()) {
                Integer pos = (Integer) at.nextElement();
                int target = ((Integer) labels.get(jumps.get(pos))).intValue();
                code[pos.intValue()] = (byte) (target >> 8);
                code[pos.intValue() + 1] = (byte) target;
            }
            return code;
        }
    }
}

package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // Scripts' side of the world: game_main exports that make the host calls.
        World.Module m = World.gameMain();
        m.export("cellAt", m.code().arg(0).arg(1).host(18017, 2, true).op(38));
        m.export("objectAt", m.code().arg(0).arg(1).host(18018, 2, true).op(38));
        m.export("activeMonsters", m.code().host(13833, 0, true).op(38));
        m.export("enterState", m.code().arg(0).host(12308, 1, false).host(12311, 0, true).op(38));
        m.export("leaveState", m.code().arg(0).host(12309, 1, false).host(12311, 0, true).op(38));
        m.export("refreshTasks", m.code().host(12310, 0, false).push(0).op(38));
        m.export("addTaskAsUnFinish", m.code().str("world_task").arg(1).host(4098, 2, false).push(0).op(38));
    }

    static Object call(String export, int[] args) {
        ScriptInterpreter main = Game.scriptInterpreter;
        return main.toObject(main.callExport(export, args));
    }

    /** What stands at the middle of a tile, as the script host tells it. */
    static Object at(int col, int row) {
        return call("objectAt", new int[] { col * 16 + 8, row * 16 + 8 });
    }

    /**
     * Packet 11 and the loader build the map around the player; packet 80 shows, hides and moves
     * the NPC, the gate and the monsters, and the script host finds them (and the map's cells)
     * where they stand. A monster's title is asked for again only when the view moves.
     */
    @Test
    public void mapPacketsBuildTheMapAndPlaceWhatScriptsFindThere() throws Exception {
        int other = World.MONSTER + 1;
        World.loadMap(World.mapPackage(new int[][] {
            { World.MONSTER, 1, 6, 10, 0 }, { other, 1, 8, 4, 0 } }));
        assertEquals(World.MAP, Game.currentMapKey);
        assertEquals(World.COLS, Game.mapCols);
        assertEquals(World.ROWS, Game.mapRows);
        assertEquals(16, Game.tileWidth);
        assertEquals(World.X, Game.player.x);
        assertEquals(World.Y, Game.player.y);
        World.frames(2);
        MonsterSprite monster = Game.getMonster(0);
        assertSame(monster, at(6, 10));
        assertSame(Game.getMonster(1), at(8, 4));

        World.show(new int[][] {
            { 1, World.NPC, 5 * 16, 2 * 16 },
            { 1, World.GATE, 12 * 16, 12 * 16 },
            { 1, World.MONSTER, 18 * 16, 2 * 16 }, // off screen
            { 0, other, 0, 0 },
        });
        assertSame(Game.getNpc(World.NPC), at(5, 2));
        assertSame(Game.gates[0], at(12, 12));
        assertNull("moved off screen", at(6, 10));
        assertNull(at(18, 2));
        assertNull("switched off", at(8, 4));
        Vector active = (Vector) call("activeMonsters", new int[0]);
        assertEquals(1, active.size());
        assertSame(monster, active.elementAt(0));

        int wallX = World.WALL_COL * 16 + 3;
        assertArrayEquals(new int[] { 1, 1 }, (int[]) call("cellAt", new int[] { wallX, 9 * 16 + 15 }));
        assertArrayEquals(new int[] { 0, 0 }, (int[]) call("cellAt", new int[] { wallX, 10 * 16 }));
        assertNull(call("cellAt", new int[] { World.COLS * 16, 0 }));

        int titles = GameVars.getInt("world_titles");
        World.frames(5);
        assertEquals("the view stood still", titles, GameVars.getInt("world_titles"));
    }

    /** A script's state holds the world as a battle does; the task list goes back to the script. */
    @Test
    public void scriptsEnterAndLeaveStatesAndHaveTheTaskListHandedBack() throws Exception {
        World.loadMap();
        ScriptInterpreter main = Game.scriptInterpreter;
        assertEquals(0, main.callExport("enterState", new int[] { 0 }));
        int right = Game.instance.getKeyCode(Canvas.RIGHT);
        Game.instance.keyPressed(right);
        World.frames(4);
        Game.instance.keyReleased(right);
        assertEquals("the world stands still", World.X, Game.player.x);
        assertEquals("another state stays", 0, main.callExport("leaveState", new int[] { 1 }));
        assertEquals(-1, main.callExport("leaveState", new int[] { 0 }));

        TaskManagerTest.deliver(303, "third");
        World.frames(2);
        main.callExport("refreshTasks", new int[0]);
        assertEquals("third", GameVars.getString("world_task"));
    }

    /**
     * An NPC's box is its frame's box (the bottom 16 x 16 of a 16 x 32 frame) where the frame is
     * drawn, standing on its tile: one tile above the player's, it touches the standing player.
     */
    @Test
    public void anNpcsBoxIsWhereItsFrameIsDrawn() throws Exception {
        World.loadMap();
        NpcSprite npc = Game.getNpc(World.NPC);
        byte[] frames = { 2, 1, 0, 0, 16, 32, 0, 1, 0, 16, 16, 16 };
        Game.setNpcImage(npc.facing, SpriteFrames.fromImageAndData(World.png(16, 32), frames, false, (short) 100));
        World.show(new int[][] { { 1, World.NPC, World.X, World.Y - 16 } });
        World.frames(2);
        assertEquals("the map's one NPC is touched", 0, NpcSprite.focusedIndex);
    }

    /** A composite in the 5/8/3/8/8 layout (mode 1, the top bits of its part count) keeps its part. */
    @Test
    public void aCompositeInTheEightBitLayoutKeepsItsPart() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1 << 14 | 1);
        out.writeByte(1);
        out.writeInt((-8 & 255) << 8 | (-16 & 255));
        out.writeByte(1);
        out.writeByte(1);
        out.writeInt(0 << 24 | 1);
        out.writeByte(1);
        out.writeUTF("world.png");
        SpriteFrames png = SpriteFrames.fromBytes(World.png(16, 16), false, (short) 100);
        CompositeSprite sprite = new CompositeSprite(new SpriteFrames[] { png }, bytes.toByteArray(), false, (short) 100);
        assertArrayEquals(new int[] { -8, -16, 16, 16 }, sprite.getBounds(0));
    }

    /** The minimap has one pixel per 16 x 16 tile, in the colour of the tile's stage.p frame. */
    @Test
    public void theMinimapHoldsEachTilesColour() throws Exception {
        World.loadMap();
        final java.lang.reflect.Field field = Game.class.getDeclaredField("minimapImage");
        field.setAccessible(true);
        // Built on the eighth refresh after the map loads.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return field.get(null) != null;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }, 5000);
        Image minimap = (Image) field.get(null);
        assertEquals(World.COLS, minimap.getWidth());
        assertEquals(World.ROWS, minimap.getHeight());
        int[] pixels = new int[World.COLS * World.ROWS];
        minimap.getRGB(pixels, 0, World.COLS, 0, 0, World.COLS, World.ROWS);
        for (int row = 0; row < World.ROWS; row++) {
            for (int col = 0; col < World.COLS; col++) {
                boolean wall = col == World.WALL_COL && row < World.WALL_ROWS;
                assertEquals(col + "," + row, wall ? World.WALL_RGB : World.FLOOR_RGB, pixels[row * World.COLS + col] & 0xffffff);
            }
        }
    }

    /** A map object's image stands on the base line of its box: row + 1 tiles down. */
    @Test
    public void aMapObjectIsDrawnWithItsBottomOnItsBase() throws Exception {
        World.loadMap();
        World.frames(2);
        final Image screen = Image.createImage(Game.instance.getWidth(), Game.instance.getHeight());
        final boolean[] painted = new boolean[1];
        // On the event thread, between the game's own paints.
        Game.display.callSerially(new Runnable() {
            public void run() {
                Game.instance.paint(screen.getGraphics());
                painted[0] = true;
            }
        });
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return painted[0];
            }
        }, 5000);
        int x = World.TREE_COL * 16 + 8 - Game.viewX;
        int[] column = new int[screen.getHeight()];
        screen.getRGB(column, 0, 1, x, 0, 1, column.length);
        int top = -1, bottom = -1;
        for (int y = 0; y < column.length; y++) {
            if ((column[y] & 0xffffff) != World.TREE_RGB) continue;
            if (top < 0) top = y;
            bottom = y;
        }
        int base = (World.TREE_ROW + 1) * 16 - Game.viewY;
        assertEquals("the bottom stands on the base", base - 1, bottom);
        assertEquals(base - 32, top);
    }

    /**
     * Both image-set layouts load from a stream that returns (or skips) fewer bytes than asked:
     * PIM, a frame table and PNGs that share a block after their first 33 bytes, and PIP, a
     * palette and indexed pixels.
     */
    @Test
    public void imageSetsLoadFromPartialReads() throws Exception {
        byte[] png = World.png(16, 16);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        new DataOutputStream(table).write(new byte[] { 1, 0, 0, 0, 0, 16, 16 });
        byte[] packed = Emulator.gzip(table.toByteArray());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("PIM");
        out.writeShort(packed.length);
        out.write(packed);
        out.writeByte(1);
        out.writeShort(20); // the shared block: 20 bytes after the first 33
        out.write(png, 33, 20);
        out.writeShort(png.length - 20);
        out.write(png, 0, 33);
        out.write(png, 53, png.length - 53);
        ImageSet set = new ImageSet(TaskManagerTest.trickle(bytes.toByteArray()), false, (short) 100);
        assertTrue(set.isImageFile());
        assertArrayEquals(new int[] { 0, 16 << 16 | 16 }, set.getFrameInfo());
        assertEquals(16, set.getImages()[0].getWidth());

        bytes.reset();
        out.writeBytes("PIP");
        out.write(new byte[] { 1, 0, 0, 0, 1, 0, 0, 0, 0 }); // one palette of one colour
        out.writeInt(0xff123456);
        out.writeByte(1);
        out.writeInt(6 + 4);
        out.writeBytes("DUNZ");
        out.write(new byte[] { 0, 0, 0, 2, 0, 2, 0, 0, 0, 0, 0 }); // 2 x 2, no extra, four pixels
        set = new ImageSet(TaskManagerTest.trickle(bytes.toByteArray()), false, (short) 100);
        assertEquals(1, set.getFrameCount());
        assertEquals(2, set.getWidth(0));
    }
}

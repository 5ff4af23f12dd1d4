/*
 * Logs the emulated client in, loads the walled test map, then holds direction keys and checks
 * where the player stops against the wall and the map's edges. It reads move sync packet 12 from a
 * local socket server. It then checks that a path found across the wall leaves no sampled point
 * inside a wall tile.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class WalkingTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * Matches the wall World.mapPackage writes: column 10, rows 0 to 9, in 16 px tiles. For
     * example, (165, 40) is column 10, row 2, so it is solid, while (165, 160) is row 10, so it is
     * open.
     */
    static boolean solid(int x, int y) {
        return x / 16 == World.WALL_COL && y / 16 < World.WALL_ROWS;
    }

    /** Holds a direction key until the player stands still, and returns where it stands. */
    static short[] walk(int gameAction) throws Exception {
        int key = Game.instance.getKeyCode(gameAction);
        Game.instance.keyPressed(key);
        short x, y;
        // Samples the position and waits three frames, repeating until the position no longer
        // changes. Only then is the key released.
        do {
            x = Game.player.x;
            y = Game.player.y;
            World.frames(3);
        } while (x != Game.player.x || y != Game.player.y);
        Game.instance.keyReleased(key);
        return new short[] { x, y };
    }

    /**
     * A held key walks the player until the wall or the map's edge stops it; move sync 12 goes out
     * on loading and when the player drifts 50 px. A path to a point behind the wall goes round it.
     */
    @Test
    public void heldKeysWalkUntilAWallOrTheEdgeAndPathsGoRoundWalls() throws Exception {
        World.Server server = new World.Server();
        try {
            World.loadMap();
            Packet sync = server.next(12);
            assertEquals(World.MAP, sync.readShort());
            assertEquals(World.X, sync.readShort());
            assertEquals(World.Y, sync.readShort());

            short[] at = walk(Canvas.UP);
            assertEquals("the box's top meets the map's edge, no slide", 8, at[1]);
            assertEquals(World.X, at[0]);
            // This sync went out during the walk up. Its first short, the map key, is skipped.
            sync = server.next(12);
            sync.readShort();
            assertEquals(World.X, sync.readShort());
            assertTrue("sent on drifting 50 px", sync.readShort() < World.Y - 50);
            // 10 * 16 - 8 = 152, so the box's right edge touches the wall's left edge at x 160.
            assertEquals("the box meets the wall", World.WALL_COL * 16 - 8, walk(Canvas.RIGHT)[0]);
            // At x 152 the walk reaches y 256, below the wall's last row. The next walk right
            // therefore passes under the wall to x 312.
            at = walk(Canvas.DOWN);
            assertEquals("the box's bottom meets the map's edge", World.ROWS * 16, at[1]);
            assertEquals(World.WALL_COL * 16 - 8, at[0]);
            assertEquals("the box meets the map's edge", World.COLS * 16 - 8, walk(Canvas.RIGHT)[0]);
        } finally {
            server.close();
        }

        // The start (150, 150) is in column 9 and the goal (200, 20) is in column 12, row 1. A
        // straight line between them crosses the wall.
        Vector path = Game.findPath(150, 150, 200, 20);
        short[] from = (short[]) path.elementAt(0);
        short[] to = (short[]) path.lastElement();
        assertEquals(150, from[0]);
        assertEquals(150, from[1]);
        assertEquals(200, to[0]);
        assertEquals(20, to[1]);
        for (int i = 1; i < path.size(); i++) {
            short[] a = (short[]) path.elementAt(i - 1);
            short[] b = (short[]) path.elementAt(i);
            // Steps is the larger axis distance, so each sampled point moves at most 1 px per
            // axis. The loop runs s from 0 to steps, so both ends are checked too.
            int steps = Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1]));
            for (int s = 0; s <= steps; s++) {
                assertFalse("segment " + i + " crosses the wall",
                        solid(a[0] + (b[0] - a[0]) * s / steps, a[1] + (b[1] - a[1]) * s / steps));
            }
        }
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * Packet 11 and the loader build the map around the player; packet 80 shows and moves the
     * NPC, the gate and the monster, and a monster's title is asked for again only when the view
     * moves.
     */
    @Test
    public void mapPacketsBuildTheMapAndPlaceItsObjects() throws Exception {
        World.loadMap();
        assertEquals(World.MAP, Game.currentMapKey);
        assertEquals(World.COLS, Game.mapCols);
        assertEquals(World.ROWS, Game.mapRows);
        assertEquals(16, Game.tileWidth);
        assertEquals(World.X, Game.player.x);
        assertEquals(World.Y, Game.player.y);

        World.show(new int[][] {
            { 1, World.NPC, 5 * 16, 2 * 16 },
            { 1, World.GATE, 12 * 16, 12 * 16 },
            { 1, World.MONSTER, 18 * 16, 2 * 16 }, // off screen
        });
        NpcSprite npc = Game.getNpc(World.NPC);
        assertEquals(5, npc.tileX);
        assertEquals(2, npc.tileY);
        assertEquals("shown on screen", 1, npc.state);
        assertEquals(12, Game.gates[0][1]);
        assertEquals(1, Game.gates[0][6]);
        MonsterSprite monster = Game.getMonster(0);
        assertEquals(18, monster.tileX);
        assertEquals(2, monster.tileY);

        int titles = GameVars.getInt("world_titles");
        World.frames(5);
        assertEquals("the view stood still", titles, GameVars.getInt("world_titles"));
        assertTrue(monster.active);
    }
}

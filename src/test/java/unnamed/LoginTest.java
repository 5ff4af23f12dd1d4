package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * Packet 8 opens ui_loading, whose read-player worker makes the player at the login position,
     * hands the name and camp to game_main's readPlayer and readPlayerCamp, and keeps the spawn
     * as the next map target.
     */
    @Test
    public void loginMakesThePlayerAndHandsItsDataToTheScripts() throws Exception {
        World.login();
        assertEquals(World.ID, Game.player.playerId);
        assertEquals(World.X, Game.player.x);
        assertEquals(World.Y, Game.player.y);
        assertEquals(World.NAME, GameVars.getString("world_name"));
        assertEquals(World.CAMP, GameVars.getInt("world_camp"));
        assertEquals(World.MAP, GameVars.getInt("NextMapID"));
        assertEquals(World.X, GameVars.getInt("NextX"));
        assertEquals(World.Y, GameVars.getInt("NextY"));
        assertEquals("next", GameUtil.nextMapName);
    }
}

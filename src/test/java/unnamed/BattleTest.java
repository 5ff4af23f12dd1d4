package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {
    private static final int LOCAL = 501;
    private static final int SPAWNED = 502;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * Two monsters see the standing player (sight 120 px, aggro 56 px): the local one, 45 px
     * away, touches it at once and game_battle opens with Battle_InitLocal; 48 ends that battle
     * and puts the monster away. The spawned one, 108 px away, then chases the player and its
     * touch sends 45 with its spawn key; the server's 46 reaches Battle_InitServer.
     */
    @Test
    public void aMonsterThatTouchesTheIdlePlayerStartsABattle() throws Exception {
        World.deliver("game_battle", battle());
        World.loadMap(World.mapPackage(new int[][] { { LOCAL, 0, 7, 8, 15 << 3 | 7 }, { SPAWNED, 1, 7, 12, 15 << 3 | 7 } }));
        waitForVar("battle_local", LOCAL);
        assertTrue(Game.battleMode >= 0);

        World.Server server = new World.Server();

        Packet result = new Packet((byte) 48);
        result.writeByte((byte) 1);
        result.writeString("won");
        World.queue(result);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Game.battleMode < 0;
            }
        }, 5000));
        assertFalse(Game.getMonster(0).active);

        Packet request = server.next(45);
        assertEquals(Game.partyId, request.readInt());
        assertEquals(SPAWNED, request.readInt());

        Packet battle = new Packet((byte) 46);
        battle.writeInt(77);
        World.queue(battle);
        waitForVar("battle_server", 77);
        server.close();
    }

    private static void waitForVar(final String name, final int value) throws InterruptedException {
        assertTrue(name, Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameVars.getInt(name) == value;
            }
        }, 15000));
    }

    /**
     * game_battle: Battle_InitLocal(index, spawn key) stores the key in battle_local,
     * Battle_InitServer(packet) the packet's first int in battle_server, and the screen closes
     * itself on the result packet 48.
     */
    private static World.Module battle() {
        World.Module m = new World.Module();
        World.Code packet = m.code();
        packet.host(137, 0, true).host(114, 1, true).push(48).op(17).jz("done").host(4354, 0, false);
        packet.label("done");
        m.function(2, packet);
        m.export("Battle_InitLocal", m.code().str("battle_local").arg(1).host(4097, 2, false).push(0).op(38));
        m.export("Battle_InitServer", m.code().str("battle_server").arg(0).host(116, 1, true).host(4097, 2, false).push(0).op(38));
        return m;
    }
}

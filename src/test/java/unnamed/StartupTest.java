package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * The MIDlet starts with an empty client.data, asks the server for its first screen, and
     * opens it when the resource arrives: the screen's init runs, and packets reach its handler.
     */
    @Test
    public void firstScreenArrivesFromTheServerAndRuns() throws Exception {
        assertNotNull(Game.resourceCache);
        assertTrue("the first screen is waiting to load", ScreenManager.hasPendingScreens());

        byte[][] bodies = {
            Emulator.code(new byte[][] { Emulator.string(0), { 53, 1 }, Emulator.host(4097, 2, false), Emulator.RET }),
            {},
            Emulator.code(new byte[][] { Emulator.string(1), Emulator.host(137, 0, true), Emulator.host(114, 1, true), Emulator.host(4097, 2, false), Emulator.RET }),
            {}, {}, {},
        };
        byte[] module = Emulator.module(new String[] { "test_init", "test_packet" }, bodies, new String[0], new int[0]);
        Packet delivery = new Packet((byte) -86);
        delivery.writeString("ui_gamemenu_NokiaE62.etf.gz");
        delivery.writeInt(1);
        delivery.writeInt(1);
        delivery.writeByte((byte) 1);
        delivery.writeByteArray(Emulator.gzip(module));
        GameUtil.addMessage(Emulator.received(delivery));

        assertTrue("the screen opens and runs its init", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameVars.getInt("test_init") == 1;
            }
        }, 20000));
        assertNotNull(ScreenManager.findScreen("ui_gamemenu"));

        Packet tick = new Packet((byte) 90);
        tick.writeInt(12345);
        GameUtil.addMessage(Emulator.received(tick));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameVars.getInt("test_packet") == 90;
            }
        }, 5000));
        assertEquals(12345, GameUtil.serverTick);
    }
}

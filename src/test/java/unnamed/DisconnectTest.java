/*
 * Checks that when the server drops a session after the loading screen has replaced the menu, the
 * game resets back to the main menu. A menu session is opened against a local ServerSocket, and a
 * tiny ui_loading module is delivered. Packet 8 then opens that module, and the test waits for the
 * menu to close before closing the socket and waiting for the menu to return.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class DisconnectTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** A session opened from the menu is dropped by the server after ui_loading has closed the menu: the menu opens again. */
    @Test
    public void aDroppedSessionBringsTheMenuBack() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            Socket session = StartupTest.connectFromMenu(server);
            World.Module loading = new World.Module();
            World.Code init = loading.code();
            init.push(2).host(4363, 1, false); // closes the visible screens: the menu
            // Delivered before packet 8 is written, so the screen that packet opens is already in
            // the resource cache.
            World.deliver("ui_loading", loading.function(0, init));
            // Session 1, packet id 1, a frame holding only an empty packet of type 8.
            session.getOutputStream().write(Emulator.frame(1, 1, new Packet((byte) 8)));
            assertTrue("packet 8 opened ui_loading, which closed the menu", Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return ScreenManager.findScreen("ui_loading") != null && ScreenManager.findScreen("ui_gamemenu") == null;
                }
            }, 5000));
            // Closing the socket is the dropped session under test.
            session.close();
            assertTrue("the reset ended with the menu open", Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    // All three must hold together: the reset has finished, the menu is open again
                    // and the connection is cleared.
                    return !GameUtil.busy && ScreenManager.isScreenOpen("ui_gamemenu") && GameUtil.connection == null;
                }
            }, 10000));
        } finally {
            // Runs even on failure, because every test shares one emulator and a connection left
            // open would leak into later tests.
            GameUtil.disconnect();
            server.close();
        }
    }
}

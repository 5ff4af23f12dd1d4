package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * The MIDlet opens its first screen, the menu, from the JAR with no server; its connect item
     * asks for the address in a form, and OK opens a session there and shows the pager.
     */
    @Test
    public void opensTheMenuFromTheJarAndConnectsToTheAddressGiven() throws Exception {
        Screen menu = ScreenManager.findScreen("ui_gamemenu");
        assertNotNull(menu);
        assertTrue("its init ran", menu.drawn);

        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            connectFromMenu(server).close();
        } finally {
            GameUtil.disconnect();
            server.close();
        }
    }

    /** Fire on connect, this server's address in the form, OK; returns the server's end of the session. */
    static Socket connectFromMenu(ServerSocket server) throws Exception {
        final Screen menu = ScreenManager.findScreen("ui_gamemenu");
        server.setSoTimeout(10000);
        Game.instance.keyPressed(53); // fire on the first item, connect
        Game.instance.keyReleased(53);
        assertTrue("the address form shows", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Game.display.getCurrent() instanceof Form;
            }
        }, 5000));
        Form form = (Form) Game.display.getCurrent();
        ((TextField) form.get(0)).setString("socket://127.0.0.1:" + server.getLocalPort());
        menu.engine.commandAction(new Command("确定", Command.OK, 1), form);

        Socket session = server.accept();
        assertTrue("the session opened and the pager says so", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameUtil.connection != null && menu.loading != null && Game.display.getCurrent() == Game.instance;
            }
        }, 10000));
        return session;
    }
}

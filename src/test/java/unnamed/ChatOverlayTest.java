package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.RET;
import static unnamed.Emulator.code;
import static unnamed.Emulator.host;
import static unnamed.Emulator.pushInt;
import static unnamed.Emulator.string;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChatOverlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** Has the script put the text on the ticker (host 16680); returns how long it was shown. */
    static long showOnTicker(final String text) throws Exception {
        GameVars.put("chat_text", text);
        GameVars.putInt("chat_send", 1);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return text.equals(ChatOverlay.message);
            }
        }, 5000));
        long start = System.currentTimeMillis();
        assertTrue("the message ends", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return ChatOverlay.message == null;
            }
        }, 20000));
        return System.currentTimeMillis() - start;
    }

    /**
     * A message wider than the ticker is shown a wrapped line at a time and then ends; a second
     * one after it is shown for as long. Markup wrapping (host 197) keeps the text around an
     * image tag whose image is not there, and keeps as plain text a '$' or "<c" that is no tag.
     */
    @Test
    public void tickerShowsLongMessagesInTurnAndMarkupKeepsItsText() throws Exception {
        String[] strings = { "chat_send", "chat_text", "chat_wrapped", "AB#fnone.pip,0,0#CDEFG", "chat_plain", "Pay $5 for two <cool> ones" };
        byte[] init = code(new byte[][] { string(2), string(3), pushInt(1000), host(197, 2, true), host(4102, 2, false),
            string(4), string(5), pushInt(1000), host(197, 2, true), host(4102, 2, false), RET });
        byte[] update = code(new byte[][] {
            string(0), host(4099, 1, true), { 35, 0, 43 }, // unless chat_send is set, to the RET
            string(1), host(4100, 1, true), host(16680, 1, false),
            string(0), pushInt(0), host(4097, 2, false),
            RET,
        });
        Emulator.openScreen("test_chat", Emulator.module(strings, new byte[][] { init, {}, {}, update, {}, {} }, new String[0], new int[0]));

        String[] wrapped = (String[]) GameVars.getObject("chat_wrapped");
        String joined = "";
        for (int i = 0; i < wrapped.length; i++) joined += wrapped[i];
        assertEquals("ABCDEFG", joined);
        assertArrayEquals(new Object[] { "Pay $5 for two <cool> ones" }, (Object[]) GameVars.getObject("chat_plain"));

        String text = "";
        while (GameUtil.font.stringWidth(text) <= Game.screenWidth) text += "a long ticker message ";
        long first = showOnTicker(text);
        assertTrue("shown a line at a time, " + first + " ms", first >= 3000);
        long second = showOnTicker(text);
        assertTrue("the second is shown as long, " + second + " ms", second >= first - 1000);
    }
}

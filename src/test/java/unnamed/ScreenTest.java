package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.RET;
import static unnamed.Emulator.RETURN_0;
import static unnamed.Emulator.code;
import static unnamed.Emulator.host;
import static unnamed.Emulator.local;
import static unnamed.Emulator.pushInt;
import static unnamed.Emulator.string;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreenTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    static void tap(int key) {
        Game.instance.keyPressed(key);
        Game.instance.keyReleased(key);
    }

    /**
     * A script's menu (host 4355, type 1) is drawn by its drawMenu export with the menu's text,
     * options and focus; keys move the focus and confirm, which resumes the waiting script with
     * the choice. The pager the script then shows (host 4358) is drawn through DrawMessageTips.
     */
    @Test
    public void menuAndPagerAreDrawnByTheScriptAndTheChoiceResumesIt() throws Exception {
        String[] strings = { "Pick one", "alpha|beta|gamma", "|", "scr_confirm", "scr_choice", "Chosen",
            "scr_menu_text", "scr_menu_options", "scr_menu_focus", "scr_tips" };
        byte[] init = code(new byte[][] {
            string(0), string(1), string(2), host(47, 2, true), // the text, the options split on '|'
            pushInt(0), pushInt(0), pushInt(1), pushInt(1), pushInt(0), pushInt(0), // answer, timeout, type 1, resume, kind, focus
            host(4355, 8, false),
            string(3), host(8193, 0, true), host(4097, 2, false), // wait for the menu; 1 when confirmed
            string(4), host(4361, 0, true), host(4097, 2, false), // the chosen option
            string(5), pushInt(0), pushInt(0), pushInt(0), host(4358, 4, false),
            RET,
        });
        byte[] drawMenu = code(new byte[][] { // (g, text, options, answer, timeout, start, focus, active, kind)
            string(6), local(1), host(4098, 2, false),
            string(7), local(2), host(4102, 2, false),
            string(8), local(6), host(4097, 2, false),
            RETURN_0,
        });
        byte[] drawTips = code(new byte[][] { string(9), local(1), host(4102, 2, false), RETURN_0 }); // (g, lines, x, y, 0, style)
        byte[][] bodies = { init, {}, {}, {}, {}, {}, drawMenu, drawTips };
        Emulator.openScreen("test_menu", Emulator.module(strings, bodies, new String[] { "drawMenu", "DrawMessageTips" }, new int[] { 6, 7 }));

        assertTrue("the menu is drawn by the script", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameVars.getObject("scr_menu_options") != null;
            }
        }, 10000));
        assertEquals("Pick one", GameVars.getString("scr_menu_text"));
        assertArrayEquals(new Object[] { "alpha", "beta", "gamma" }, (Object[]) GameVars.getObject("scr_menu_options"));
        assertEquals(0, GameVars.getInt("scr_menu_focus"));

        tap(56); // down
        assertTrue("the focus moves and is drawn", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameVars.getInt("scr_menu_focus") == 1;
            }
        }, 5000));
        tap(53); // fire
        assertTrue("the pager is drawn by DrawMessageTips", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameVars.getObject("scr_tips") != null;
            }
        }, 5000));
        assertEquals(1, GameVars.getInt("scr_confirm"));
        assertEquals(1, GameVars.getInt("scr_choice"));
        assertArrayEquals(new Object[] { "Chosen" }, (Object[]) GameVars.getObject("scr_tips"));
    }

    /**
     * A twelve-option menu with pages of 5 (host 18068) opened on option 11 starts at 7: digit 7
     * is past the last option and is ignored, and 5 picks the fifth option left. Confirm on an
     * auto pager's first page turns the page and leaves the pager open.
     */
    @Test
    public void digitsPastTheLastOptionAndConfirmBeforeTheLastPageChooseNothing() throws Exception {
        String text = "";
        for (int i = 0; i < 400; i++) text += "page ";
        GameVars.put("scr_pager_text", text);
        GameVars.putInt("msg_currentPage", 0);
        String[] strings = { "Pick", "a|b|c|d|e|f|g|h|i|j|k|l", "|", "scr_keys_confirm", "scr_pick", "scr_pager_text" };
        byte[] init = code(new byte[][] {
            string(0), string(1), string(2), host(47, 2, true),
            pushInt(0), pushInt(0), pushInt(1), pushInt(1), pushInt(0), pushInt(11), pushInt(5), // ..., focus 11, page size 5
            host(18068, 9, false),
            string(3), host(8193, 0, true), host(4097, 2, false),
            string(4), host(4361, 0, true), host(4097, 2, false),
            string(5), host(4100, 1, true), pushInt(1), pushInt(0), pushInt(0), host(4358, 4, false), // auto pager
            RET,
        });
        Emulator.openScreen("test_keys", Emulator.module(strings, new byte[][] { init, {}, {}, {}, {}, {} }, new String[0], new int[0]));
        final Screen screen = ScreenManager.findScreen("test_keys");

        tap(55); // 7
        Thread.sleep(500);
        assertTrue("7 is past the last option", screen.menu != null);
        tap(53); // 5
        assertTrue("the pager shows its first page", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameVars.getInt("msg_currentPage") == 1;
            }
        }, 5000));
        assertEquals(11, GameVars.getInt("scr_pick"));
        tap(53); // fire
        assertTrue("confirm turns the page", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameVars.getInt("msg_currentPage") == 2;
            }
        }, 5000));
        assertTrue("and leaves the pager open", screen.loading != null);
        screen.closed = true;
    }

    /**
     * An immediate open of a module whose import is not yet here hands it to the loader at once
     * (no 60-second wait), which opens it when the import arrives. Opening the kept ui_mainmenu
     * again while it is in the stack leaves one copy there.
     */
    @Test
    public void openDoesNotWaitForImportsNorStackAKeptScreenTwice() throws Exception {
        String[] strings = { "scr_import_loaded" };
        byte[] init = code(new byte[][] { string(0), pushInt(1), host(4097, 2, false), host(4354, 0, false), RET });
        byte[] root = Emulator.module(strings, new byte[][] { init, {}, {}, {}, {}, {} }, new String[0], new int[0]);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.write(root, 0, root.length - 4); // 'LB' with one import, test_lib
        out.writeShort(1);
        out.writeShort(17);
        out.writeByte(8);
        out.writeChars("test_lib");
        long start = System.currentTimeMillis();
        Emulator.openScreen("test_import", bytes.toByteArray());
        assertTrue("open returns at once", System.currentTimeMillis() - start < 5000);
        Emulator.deliver("test_lib", Emulator.module(new String[0], new byte[][] { {} }, new String[0], new int[0]));
        assertTrue("the loader opens it, and it closes", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameVars.getInt("scr_import_loaded") == 1 && ScreenManager.findScreen("test_import") == null;
            }
        }, 5000));

        Emulator.deliver("ui_mainmenu", Emulator.module(new String[0], new byte[][] { {}, {}, {}, {}, {}, {} }, new String[0], new int[0]));
        int count = ScreenManager.getScreenCount();
        ScreenManager.open("ui_mainmenu", true);
        ScreenManager.open("ui_mainmenu", true);
        assertEquals(count + 1, ScreenManager.getScreenCount());
        ScreenManager.findScreen("ui_mainmenu").closed = true;
    }
}

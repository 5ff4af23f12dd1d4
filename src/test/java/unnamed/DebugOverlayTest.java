package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class DebugOverlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    static void release(int[] keys) {
        for (int i = 0; i < keys.length; i++) Game.instance.keyReleased(keys[i]);
    }

    /**
     * Releasing the keys 4, 3, 2, 1, 49, 50 in order turns the debug overlay on, and again turns
     * it off; negative platform codes count by their absolute value, and a wrong key in between
     * breaks the sequence.
     */
    @Test
    public void keySequenceTogglesTheDebugOverlay() throws Exception {
        boolean before = Game.debugMode;
        release(new int[] { 4, 3, 9, 2, 1, 49, 50 });
        assertEquals("a wrong key breaks the sequence", before, Game.debugMode);
        release(new int[] { 4, 3, 2, 1, 49, 50 });
        assertEquals("on", !before, Game.debugMode);
        release(new int[] { -4, -3, -2, -1, 49, 50 });
        assertEquals("off again", before, Game.debugMode);
    }
}

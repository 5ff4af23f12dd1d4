package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptInterpreterTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    static byte[] local(int i) {
        return new byte[] { 27, 0, 0, 0, (byte) i };
    }

    /** An export runs with its arguments as locals, takes a conditional branch and returns T. */
    @Test
    public void exportsRunWithArgumentsAndBranches() throws Exception {
        byte[] absDiff = Emulator.code(new byte[][] {
            local(0), local(1), { 18 }, { 35, 0, 26 }, // if a > b
            local(0), local(1), { 2 }, { 38 },          // return a - b
            local(1), local(0), { 2 }, { 38 },          // else return b - a
        });
        byte[][] bodies = { {}, {}, {}, {}, {}, {}, absDiff };
        Screen screen = Screen.create("test_vm", Emulator.module(new String[0], bodies, new String[] { "absDiff" }, new int[] { 6 }));
        ScriptInterpreter vm = screen.engine;
        vm.linkModules();
        assertEquals(7, vm.callExport("absDiff", new int[] { 10, 3 }));
        assertEquals(7, vm.callExport("absDiff", new int[] { 3, 10 }));
        assertEquals(0, vm.callExport("noSuchExport", new int[0]));
    }
}

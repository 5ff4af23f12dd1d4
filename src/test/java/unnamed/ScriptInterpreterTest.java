package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptInterpreterTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** An export runs with its arguments as locals, takes a conditional branch and returns T. */
    @Test
    public void exportsRunWithArgumentsAndBranches() throws Exception {
        byte[] absDiff = Emulator.code(new byte[][] {
            Emulator.local(0), Emulator.local(1), { 18 }, { 35, 0, 26 }, // if a > b
            Emulator.local(0), Emulator.local(1), { 2 }, { 38 },         // return a - b
            Emulator.local(1), Emulator.local(0), { 2 }, { 38 },         // else return b - a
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

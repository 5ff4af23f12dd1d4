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

    /**
     * Host 16 keeps a string constant or an element of a String[] (op 56 type 11) in a persistent
     * slot that reads back as the string; freeing an element ref (op 57) leaves its array alone.
     */
    @Test
    public void keptAndFreedRefsKeepTheirValues() throws Exception {
        byte[] newArray = Emulator.code(new byte[][] { // [a], a = new String[1] { "kept" }
            Emulator.pushInt(1), { 56, 11 }, Emulator.string(0), { 29, 1 }, Emulator.pushInt(0), { 55 },
        });
        byte[] keepConstant = Emulator.code(new byte[][] { Emulator.string(0), Emulator.host(16, 1, true), { 38 } });
        byte[] keepElement = Emulator.code(new byte[][] { newArray, Emulator.pushInt(0), { 54 }, Emulator.host(16, 1, true), { 38 } });
        byte[] freeElement = Emulator.code(new byte[][] {
            newArray, { 29, 0 }, Emulator.pushInt(0), { 54 }, { 57 }, // free a[0]
            Emulator.pushInt(1), { 56, 11 },                           // a new array takes any freed slot
            { 29, 1 }, Emulator.pushInt(0), { 54 }, { 38 },            // return a[0]
        });
        byte[][] bodies = { {}, {}, {}, {}, {}, {}, keepConstant, keepElement, freeElement };
        Screen screen = Screen.create("test_refs", Emulator.module(new String[] { "kept" }, bodies,
            new String[] { "keepConstant", "keepElement", "freeElement" }, new int[] { 6, 7, 8 }));
        ScriptInterpreter vm = screen.engine;
        vm.linkModules();
        assertEquals("kept", vm.toObject(vm.callExport("keepConstant", new int[0])));
        assertEquals("kept", vm.toObject(vm.callExport("keepElement", new int[0])));
        assertEquals("kept", vm.toObject(vm.callExport("freeElement", new int[0])));
    }
}

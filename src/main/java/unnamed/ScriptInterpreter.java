package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.tordetix.fit.iTimesMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Implements CommandListener so that each Form built by host call 97 reports its commands to
 * commandAction, where the label is recorded and a waiting script can be given a result.
 */
public final class ScriptInterpreter implements CommandListener {
    // Instruction length in bytes, indexed by opcode.
    private static byte[] opcodeLengths = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 6, 6, 0, 0, 1, 1, 1, 2, 2, 2, 2, 5, 6, 6, 5, 5, 2, 0, 0, 0, 3, 3, 3, 4, 1, 1, 5, 2, 2, 2, 2, 0, 0, 2, 0, 0, 1, 1, 5, 3, 2, 1, 1, 2, 1, 3, 1, 1, 5, 5, 3, 0, 13, 9, 3, 6, 6, 9, 6, 7, 5, 5};
    // Change of the stack pointer after each opcode.
    private static byte[] stackDeltas = new byte[]{0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 1, 0, 0, -1, -1, -1, 0, 0, 0, 0, 0, 1, 1, 1, -1, 1, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, -2, 0, -2, -1, -1, 0, 0, 0, 0, -2, 1, 1, 1, -1, -3, 0, -1, 1, -1, -3, 1, -1, 1, 0, 3, 2, 2, 2, 2, 0, 1, 2, -1, 0};
    /**
     * Seeded once from the clock when the class loads, and shared by every interpreter through
     * randomInt.
     */
    private static LcgRandom rng = new LcgRandom(GameUtil.getTimeMillis());
    /**
     * Set to the low byte of the magic number; a value above zero makes load read the export and
     * import sections.
     */
    private byte version = 0;
    public String moduleName;
    /**
     * Zero makes load allocate globals and stack from the header sizes and add the export count to
     * the initial 5; any other value leaves those arrays as they were and sets the count to the
     * map size.
     */
    private short headerFlags;
    /**
     * Compared with bits 16 to 30 of a string-constant ref when toObject looks for the module that
     * owns the string.
     */
    private short moduleId;
    /**
     * Indexed by the int operands of opcodes 12, 13, 14, 61 and 62, and by refs with bit 31 clear
     * in opcodes 49 and 50.
     */
    private int[] globals;
    /**
     * One array for every frame of a run: arguments, zeroed locals, four linkage words and the
     * operand area sit above each other, so its header size bounds the call depth.
     */
    private int[] stack;
    /**
     * Index of the top value; -1 means empty, which saveState and restoreState rely on.
     */
    private int stackPointer;
    /**
     * Index of the first argument of the current frame; local operands are offsets from it,
     * argument 0 at offset 0 and the declared locals right after the arguments.
     */
    private int frameBase;
    /**
     * Index into the root interpreter's modules array, never into a module's own import list;
     * opcodes 36 and 63 translate between the two.
     */
    private int currentModule;
    /**
     * Number of frames above the entry function; a return opcode at depth 0 leaves execute instead
     * of popping a frame.
     */
    private int callDepth;
    /**
     * Absolute offset into the current module's code array, not into the current function.
     */
    private int pc;
    /**
     * Index of the running function in its module's table; funcTableOffset is kept at three times
     * this value.
     */
    private int currentFunction;
    /**
     * Static, so a ref made by one interpreter resolves the same way in every other; the low 16
     * bits of a non-constant ref pick the slot.
     */
    private static Object[] handles;
    /**
     * Free-list links; only entries from ringSize - 1 upward are ever linked, so the ring slots
     * below 31 never take part.
     */
    private static short[] handleNext;
    /**
     * Set once to ringSize - 1 and never changed; that entry works as the sentinel of the circular
     * free list.
     */
    private static int handleFreeHead;
    /**
     * Next ring slot that toHandle overwrites; it cycles through 0 to ringSize - 1.
     */
    private static int handleNextIndex;
    private static int ringSize;
    /**
     * String constants, addressed by refs with bit 31 set and the index in the low 16 bits.
     */
    private String[] strings;
    /**
     * All function bodies of the module packed back to back; functionTable entries give each
     * body's start and end.
     */
    private byte[] code;
    /**
     * Three ints per function: name length shifted left 16 with the local count in the low 16
     * bits, then the absolute code start and end.
     */
    private int[] functionTable;
    /**
     * Maps an export name to the Short index of the function; built only when the version byte is
     * above zero.
     */
    private Hashtable exportMap;
    /**
     * Names of imported modules, resolved in order by linkModules into modules 1 and up.
     */
    protected String[] imports;
    /**
     * Entry 0 is this interpreter and entry i + 1 the engine for imports[i]; the entry's index is
     * the module number in bits 12 to 15 of a function id.
     */
    private ScriptInterpreter[] modules;
    private int exportCount = 5;
    /**
     * Set only through host call 8193; execute checks it before each instruction, and callFunction
     * uses it to tell a suspended script from a fresh start.
     */
    private boolean yieldRequested;
    /**
     * Snapshot from saveState: frameBase, module, pc, function and depth, then the stack from
     * index 0 to the top.
     */
    private int[] savedState;
    /**
     * Start of the current function's triple in its module's functionTable; calls, returns and
     * restoreState keep it in step with currentFunction.
     */
    private int funcTableOffset;
    /**
     * Set by setResult and consumed when callFunction resumes a suspended script.
     */
    private boolean resultPending;
    /**
     * Blocks re-entry into callFunction; callExport clears it briefly to run a nested export.
     */
    private boolean running;
    /**
     * Static, so a run in any interpreter holds out callFunction in all others as well as every
     * change to the handle table.
     */
    private static Object lock = new Object();
    /**
     * Screen whose fields and methods the 4353 to 4371 host calls and host call 18068 drive.
     */
    public Screen host;
    /**
     * Label of the last command pressed on a script form, read back by host call 103 and cleared
     * by host call 100.
     */
    private String lastCommandLabel;

    /**
     * Nothing can run until load has read an image and linkModules has built the module list.
     */
    public ScriptInterpreter(Screen host) {
        this.host = host;
        this.moduleName = host.name;
    }

    public final boolean isYieldRequested() {
        return this.yieldRequested;
    }

    /**
     * Only host call 8193 calls this; the execute loop notices the flag before the next
     * instruction and saves the state.
     */
    private void requestYield() {
        this.yieldRequested = true;
    }

    /**
     * Writes into the last slot of the snapshot, which holds the stack top at the moment of the
     * yield; if the yielding host call pushed its result, that value is replaced, so the script
     * sees this value once resumed. Without a snapshot only the flag is set.
     */
    public final void setResult(int value) {
        this.resultPending = true;
        if (this.savedState != null) {
            this.savedState[this.savedState.length - 1] = value;
        }
    }

    private int[] saveState() {
        // Five header ints plus stackPointer + 1 stack slots; for example a top at index 2 gives 8
        // ints with stack[0..2] at indexes 5 to 7, and an empty stack gives exactly 5.
        int[] saved = new int[this.stackPointer + 6];
        saved[0] = this.frameBase;
        saved[1] = this.currentModule;
        saved[2] = this.pc;
        saved[3] = this.currentFunction;
        saved[4] = this.callDepth;
        // With an empty stack there is nothing to copy, and restoreState recovers -1 from the
        // length alone.
        if (this.stackPointer >= 0) {
            System.arraycopy(this.stack, 0, saved, 5, this.stackPointer + 1);
        }

        return saved;
    }

    private void restoreState(int[] state) {
        this.frameBase = state[0];
        this.currentModule = state[1];
        this.pc = state[2];
        this.currentFunction = state[3];
        this.callDepth = state[4];
        // Recomputed here because funcTableOffset is not part of the snapshot.
        this.funcTableOffset = this.currentFunction * 3;
        // The snapshot length encodes the stack top: length - 6, the inverse of saveState's + 6.
        this.stackPointer = state.length - 6;
        if (this.stackPointer >= 0) {
            System.arraycopy(state, 5, this.stack, 0, this.stackPointer + 1);
        }

    }

    /**
     * Any read past the end or failed check ends in a Throwable that rethrow passes on unchanged,
     * so the IOException reaches the caller even though this method declares none.
     */
    public final void load(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int magic;
            // The first int must equal one fixed value; anything else is rejected at once.
            if ((magic = in.readInt()) != 1162300418) {
                throw new IOException("Invalid ETF file!");
            }
            // Only the low byte of the magic is kept, and it alone decides whether the export and
            // import sections follow.
            this.version = (byte) magic;
            this.headerFlags = in.readShort();
            this.moduleId = in.readShort();
            // Four header bytes are skipped without use.
            in.skip(4L);
            short globalCount = in.readShort();
            short stackSize = in.readShort();
            // Two header strings and one int follow; they are read only to move past them.
            EtfFile.readString(in);
            EtfFile.readString(in);
            in.readInt();
            short section;
            String[] stringTable;
            // The string section is optional; without its marker the table stays empty and the
            // short just read is taken as the next section marker.
            if ((section = in.readShort()) == 21332) {
                short stringCount;
                if ((stringCount = in.readShort()) <= 0) {
                    throw new IOException("Invalid ETF file!");
                }

                stringTable = new String[stringCount];
                short stringBytes = in.readShort();
                short count = 0;

                // The byte budget is charged one length byte for strings under 128 chars, two
                // otherwise, plus two bytes per char; for example a budget of 12 covers "ab" at 5
                // and "cde" at 7 and ends at 0.
                while (stringBytes > 0) {
                    String s = EtfFile.readString(in);
                    // The budget is a short, so the compound subtraction narrows the result back
                    // to 16 bits each time.
                    if (s.length() < 128) {
                        stringBytes -= 1 + s.length() * 2;
                    } else {
                        stringBytes -= 2 + s.length() * 2;
                    }

                    stringTable[count++] = s;
                }

                // Both counts must agree exactly; more strings than declared would already have
                // failed on the array store above.
                if (stringBytes != 0 || count != stringTable.length) {
                    throw new IOException("Invalid ETF file!");
                }

                section = in.readShort();
            } else {
                stringTable = new String[0];
            }

            // The function section is required; if its marker is missing, control falls to the
            // throw at the end.
            if (section == 17236) {
                short funcCount;
                if ((funcCount = in.readShort()) <= 0) {
                    throw new IOException("Invalid ETF file!");
                }

                // Each function takes three entries: name length << 16 | local count, code start, code end.
                int[] funcTable = new int[funcCount * 3];
                int codeLength;
                // Sized to the section's total byte count, which also covers names and
                // per-function headers, so the array is always larger than the bodies it receives.
                byte[] tempCode = new byte[codeLength = in.readInt()];
                int codePos = 0;
                int tableIndex = 0;

                for (int i = 0; i < funcCount; ++i) {
                    // Each record is a name-length byte, the skipped name, an unsigned short local
                    // count, an int body length and the body; it costs 7 + name + body bytes.
                    int nameLength = in.readByte() & 255;
                    --codeLength;
                    in.skip(nameLength);
                    int remaining = codeLength - nameLength;
                    int localCount = in.readShort() & '\uffff';
                    remaining -= 2;
                    int bodyLength = in.readInt();
                    remaining -= 4;
                    // For example a 4-char name with 2 locals packs to 4 << 16 | 2 = 262146.
                    funcTable[tableIndex] = nameLength << 16 | localCount;
                    funcTable[tableIndex + 1] = codePos;
                    // Bodies land back to back, so a body of 10 bytes read at codePos 0 gives
                    // start 0 and end 10 and the next body starts at 10.
                    in.read(tempCode, codePos, bodyLength);
                    funcTable[tableIndex + 2] = codePos + bodyLength;
                    codePos += bodyLength;
                    // The remaining budget carries into the next record; after the last record it
                    // must be exactly zero.
                    codeLength = remaining - bodyLength;
                    tableIndex += 3;
                }

                // A nonzero remainder means the declared section size and the records disagree.
                if (codeLength != 0) {
                    throw new IOException("Invalid ETF file!");
                }

                // Version-0 images have no export or import data, leaving exportMap and imports
                // null.
                if (this.version > 0) {
                    short marker;
                    if ((marker = in.readShort()) != 17218) {
                        throw new IOException("Invalid ETF file!");
                    }

                    short exportTotal;
                    // A count of zero is allowed; only a negative count is rejected.
                    if ((exportTotal = in.readShort()) < 0) {
                        throw new IOException("Invalid ETF file!");
                    }

                    this.exportMap = new Hashtable();
                    short exportBytes = in.readShort();

                    // Each export costs its string (prefix plus two bytes per char) plus two bytes
                    // for the function index; the budget must reach zero afterwards.
                    for (int j = 0; j < exportTotal; ++j) {
                        String s = EtfFile.readString(in);
                        short left;
                        if (s.length() < 128) {
                            left = (short) (exportBytes - (1 + s.length() * 2));
                        } else {
                            left = (short) (exportBytes - (2 + s.length() * 2));
                        }

                        // Stored as the function's index inside this module; callExport adds the
                        // module number in bits 12 to 15.
                        short index = in.readShort();
                        exportBytes = (short) (left - 2);
                        this.exportMap.put(s, new Short(index));
                    }

                    if (exportBytes != 0) {
                        throw new IOException("Invalid ETF file!");
                    }

                    // With a zero flag word the count starts from 5; otherwise it is just the
                    // number of exports.
                    if (this.headerFlags == 0) {
                        this.exportCount += this.exportMap.size();
                    } else {
                        this.exportCount = this.exportMap.size();
                    }

                    // The import section must follow the exports directly.
                    if ((marker = in.readShort()) != 19522) {
                        throw new IOException("Invalid ETF file!");
                    }

                    short importTotal;
                    if ((importTotal = in.readShort()) < 0) {
                        throw new IOException("Invalid ETF file!");
                    }

                    this.imports = new String[importTotal];
                    short importBytes = in.readShort();

                    // Import names are charged to the budget like the string table, one or two
                    // prefix bytes plus two bytes per char.
                    for (int j = 0; j < importTotal; ++j) {
                        this.imports[j] = EtfFile.readString(in);
                        if (this.imports[j].length() < 128) {
                            importBytes -= 1 + this.imports[j].length() * 2;
                        } else {
                            importBytes -= 2 + this.imports[j].length() * 2;
                        }
                    }

                    if (importBytes != 0) {
                        throw new IOException("Invalid ETF file!");
                    }
                }

                // The sizes are read as unsigned, so a header value above 32767 still gives a
                // positive array length.
                if (this.headerFlags == 0) {
                    this.globals = new int[globalCount & '\uffff'];
                    this.stack = new int[stackSize & '\uffff'];
                }

                this.strings = stringTable;
                this.functionTable = funcTable;
                this.code = tempCode;
                // Registers are reset to an empty stack; callFunction sets them again before any
                // run.
                this.stackPointer = -1;
                this.frameBase = -1;
                this.pc = 0;
                this.currentFunction = 0;
                // The handle table is static and built by the first load only; later loads share
                // it as it stands.
                if (handles == null) {
                    // The first ringSize slots form a ring of temporary handles; the rest is a free list.
                    ringSize = 32;
                    handles = new Object[ringSize * 4];
                    handleNext = new short[ringSize * 4];

                    // Links slot 31 to 32, 32 to 33 and so on up to 126 to 127, and the next line
                    // closes the circle back to 31.
                    for (int i = ringSize - 1; i < handleNext.length - 1; ++i) {
                        handleNext[i] = (short) (i + 1);
                    }

                    // Closing the list on the sentinel makes "next of sentinel is sentinel" the
                    // empty test used by allocHandle.
                    handleNext[handleNext.length - 1] = (short) (ringSize - 1);
                    handleFreeHead = ringSize - 1;
                }

                return;
            }

            // Reached only when the function-section marker was not found.
            throw new IOException("Invalid ETF file!");
        } catch (Throwable t) {
            // Declared as a throw so the compiler sees the method end, although rethrow itself
            // throws.
            throw rethrow(t);
        }
    }

    /**
     * Runs once per interpreter; later calls keep the first list, so imports resolved by then stay
     * fixed.
     */
    public final void linkModules() {
        if (this.modules == null) {
            // Module numbers in function ids have four bits, so only the first sixteen entries of
            // this array can be named by a call.
            this.modules = new ScriptInterpreter[this.imports.length + 1];
            this.modules[0] = this;

            for (int i = 0; i < this.imports.length; ++i) {
                this.modules[i + 1] = ScreenManager.findEngine(this.imports[i]);
            }

        }
    }

    /**
     * Releases the per-run data; code, imports, exportMap and modules stay in place.
     */
    public final void clearCode() {
        this.globals = null;
        this.stack = null;
        this.strings = null;
        this.functionTable = null;
    }

    /**
     * Pops a persistent slot from the circular free list. Slot handleFreeHead (31) is a sentinel,
     * and the list is empty when its next points back to itself. When empty, the table grows by
     * half (128 to 192, then 288), and the new slots are chained in front of the sentinel's old
     * successor. Returned slots are always at or above ringSize, so they never collide with
     * the ring.
     */
    private static int allocHandle() {
        synchronized (lock) {
            if (handleNext[handleFreeHead] == handleFreeHead) {
                int grow = handles.length / 2;
                Object[] newHandles = new Object[handles.length + grow];
                short[] newNext = new short[handles.length + grow];
                System.arraycopy(handles, 0, newHandles, 0, handles.length);
                System.arraycopy(handleNext, 0, newNext, 0, handles.length);

                for (int i = handles.length; i < newNext.length; ++i) {
                    newNext[i] = (short) (i + 1);
                }

                newNext[newNext.length - 1] = handleNext[handleFreeHead];
                newNext[handleFreeHead] = (short) handles.length;
                handles = newHandles;
                handleNext = newNext;
            }

            // Unlinks the first slot after the sentinel; for example with 31 to 40 to 55 back to
            // 31 it returns 40 and leaves 31 to 55.
            int idx = handleNext[handleFreeHead] & '\uffff';
            handleNext[handleFreeHead] = handleNext[idx];
            return idx;
        }
    }

    /**
     * Returns a persistent slot; the caller stores the object itself, and the slot only goes back
     * to the list through opcode 57.
     */
    private static int acquireHandle() {
        return allocHandle();
    }

    /**
     * Takes a handle ref and an index; primitive arrays yield the element value, object arrays
     * yield a new ref to the element.
     */
    private static int readElement(int arr, int idx) {
        // The mask keeps bit 30 and the low 14 bits of the slot; for example slot 40 (0x40000028)
        // with index 3 gives 0x60030028, which toObject resolves to arr[3].
        if ((arr & 1073741824) != 0) {
            // Object arrays yield an element reference instead of a value.
            return arr & 1073758207 | idx << 16 | 536870912;
        } else {
            // Bits 16 to 19 select the element type; booleans come back as 1 or 0, bytes and
            // shorts sign-extended, and tag 4 (a non-array object) yields 0.
            Object obj = handles[arr & '\uffff'];
            switch (arr >> 16 & 15) {
                case 0:
                    if (((boolean[]) obj)[idx]) {
                        return 1;
                    }

                    return 0;
                case 1:
                    return ((byte[]) obj)[idx];
                case 2:
                    return ((short[]) obj)[idx];
                case 3:
                    return ((int[]) obj)[idx];
                default:
                    return 0;
            }
        }
    }

    /**
     * Mirror of readElement: val is narrowed to the element type, so storing 300 into a byte array
     * keeps 44.
     */
    private void writeElement(int arr, int idx, int val) {
        Object obj = handles[arr & '\uffff'];
        // For object arrays val is a ref, so the resolved Java object is stored; a string-constant
        // ref stores the String itself.
        if ((arr & 1073741824) != 0) {
            ((Object[]) obj)[idx] = toObject(val);
        } else {
            switch (arr >> 16 & 15) {
                case 0:
                    ((boolean[]) obj)[idx] = val != 0;
                    return;
                case 1:
                    ((byte[]) obj)[idx] = (byte) val;
                    return;
                case 2:
                    ((short[]) obj)[idx] = (short) val;
                    return;
                case 3:
                    ((int[]) obj)[idx] = val;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resolves a ref to its object: 0 is null, bit 31 marks a string constant, anything else is a
     * handle slot, with bits 30 and 29 marking an object array and one of its elements.
     */
    public final Object toObject(int ref) {
        if (ref == 0) {
            return null;
        } else if ((ref & -2147483648) != 0) {
            // String constant, possibly from an imported module.
            short moduleId;
            // For example 0x80010005 names string 5 of the module whose header id is 1; an id of 0
            // always means this interpreter's own table.
            if ((moduleId = (short) (ref >> 16 & 32767)) == 0) {
                return this.strings[ref & '\uffff'];
            } else {
                // The loop starts at 1 because id 0 was handled above; an id that no linked module
                // carries gives null.
                for (int i = 1; i < this.modules.length; ++i) {
                    if (moduleId == this.modules[i].moduleId) {
                        return this.modules[i].strings[ref & '\uffff'];
                    }
                }

                return null;
            }
        } else {
            Object obj = handles[ref & '\uffff'];
            // An element ref keeps the array's slot in the low bits and the index in bits 16 to
            // 28, so indexes above 8191 cannot be expressed.
            if ((ref & 1073741824) != 0) {
                Object[] arr = (Object[]) obj;
                return (ref & 536870912) != 0 ? arr[ref >> 16 & 8191] : arr;
            } else {
                return obj;
            }
        }
    }

    /**
     * Stores obj in the next ring slot and returns its ref. The ring index wraps with "&
     * (ringSize - 1)", so ringSize must stay a power of two. A ring slot is
     * overwritten after ringSize further calls, so a ref returned here is only short-lived
     * unless it is moved by host call 16. Type tags in bits 16..19 are 0 boolean, 1 byte, 2 short,
     * 3 int and 4 other. Object arrays set bit 30 instead.
     */
    public static int toHandle(Object obj) {
        synchronized (lock) {
            if (obj == null) {
                return 0;
            } else {
                handles[handleNextIndex] = obj;
                int slot = handleNextIndex;
                // The mask wraps the index; for example after slot 31 the next object goes to slot
                // 0.
                handleNextIndex = handleNextIndex + 1 & ringSize - 1;
                if (obj instanceof boolean[]) {
                    return slot;
                } else if (obj instanceof byte[]) {
                    return slot | 65536;
                } else if (obj instanceof short[]) {
                    return slot | 131072;
                } else if (obj instanceof int[]) {
                    return slot | 196608;
                } else {
                    // A String[] is an Object[] and so gets bit 30, while a String or any other
                    // object gets tag 4.
                    return obj instanceof Object[] ? slot | 1073741824 : slot | 262144;
                }
            }
        }
    }

    /**
     * fresh set to true keeps a pending yield request from suspending this run; with false, a
     * yield saves the state and returns.
     */
    private void execute(boolean fresh) {
        // Cached from the current module and reloaded on every call and return, since either can
        // switch modules.
        int[] funcTable = this.modules[this.currentModule].functionTable;
        byte[] code = this.modules[this.currentModule].code;
        int funcEnd = funcTable[this.funcTableOffset + 2];

        // Running past the end of the current function's body ends execute.
        while (this.pc < funcEnd) {
            // Checked before each instruction, so a yield raised by a host call stops the run
            // right after that call with pc already past it; resuming continues at the next
            // instruction.
            if (!fresh && this.yieldRequested) {
                this.savedState = this.saveState();
                return;
            }

            byte op;
            switch (op = code[this.pc]) {
                case 1:
                    // Binary opcodes combine the slot below the top with the top and leave the
                    // result below; the delta table then pops the top.
                    this.stack[this.stackPointer - 1] += this.stack[this.stackPointer];
                    break;
                case 2:
                    this.stack[this.stackPointer - 1] -= this.stack[this.stackPointer];
                    break;
                case 3:
                    this.stack[this.stackPointer - 1] *= this.stack[this.stackPointer];
                    break;
                case 4:
                    // A zero divisor throws ArithmeticException, which ends the run in
                    // callFunction's catch.
                    this.stack[this.stackPointer - 1] /= this.stack[this.stackPointer];
                    break;
                case 5:
                    this.stack[this.stackPointer - 1] %= this.stack[this.stackPointer];
                    break;
                case 6:
                    // Logical and and or yield 1 or 0 whatever the operand values; 5 and 3 give 1.
                    this.stack[this.stackPointer - 1] = this.stack[this.stackPointer - 1] != 0 && this.stack[this.stackPointer] != 0 ? 1 : 0;
                    break;
                case 7:
                    this.stack[this.stackPointer - 1] = this.stack[this.stackPointer - 1] == 0 && this.stack[this.stackPointer] == 0 ? 0 : 1;
                    break;
                case 8:
                    this.stack[this.stackPointer - 1] &= this.stack[this.stackPointer];
                    break;
                case 9:
                    this.stack[this.stackPointer - 1] |= this.stack[this.stackPointer];
                    break;
                case 10:
                    // Java uses only the low five bits of the shift count, so a count of 33 shifts
                    // by 1.
                    this.stack[this.stackPointer - 1] <<= this.stack[this.stackPointer];
                    break;
                case 11:
                    // Arithmetic shift, so negative values keep their sign.
                    this.stack[this.stackPointer - 1] >>= this.stack[this.stackPointer];
                    break;
                case 12:
                    // The global index is a 4-byte int after the opcode, giving the 5-byte length.
                    ++this.globals[EtfFile.readInt(code, this.pc + 1)];
                    break;
                case 13:
                    // Pushes a global plus a signed immediate byte; a global of 10 with byte -1
                    // pushes 9.
                    this.stack[this.stackPointer + 1] = this.globals[EtfFile.readInt(code, this.pc + 1)] + code[this.pc + 5];
                    break;
                case 14:
                    this.stack[this.stackPointer + 1] = this.globals[EtfFile.readInt(code, this.pc + 1)] - code[this.pc + 5];
                    break;
                case 17:
                    // Comparisons are signed and leave 1 or 0 in place of the two operands.
                    this.stack[this.stackPointer - 1] = this.stack[this.stackPointer - 1] == this.stack[this.stackPointer] ? 1 : 0;
                    break;
                case 18:
                    this.stack[this.stackPointer - 1] = this.stack[this.stackPointer - 1] > this.stack[this.stackPointer] ? 1 : 0;
                    break;
                case 19:
                    this.stack[this.stackPointer - 1] = this.stack[this.stackPointer - 1] < this.stack[this.stackPointer] ? 1 : 0;
                    break;
                case 20:
                    // Compares the top with a signed immediate byte in place, so the stack depth
                    // is unchanged.
                    this.stack[this.stackPointer] = this.stack[this.stackPointer] == code[this.pc + 1] ? 1 : 0;
                    break;
                case 21:
                    this.stack[this.stackPointer] = this.stack[this.stackPointer] > code[this.pc + 1] ? 1 : 0;
                    break;
                case 22:
                    this.stack[this.stackPointer] = this.stack[this.stackPointer] < code[this.pc + 1] ? 1 : 0;
                    break;
                case 23:
                    this.stack[this.stackPointer] = this.stack[this.stackPointer] == code[this.pc + 1] ? 0 : 1;
                    break;
                case 24:
                    // Local operands are offsets from frameBase, so 0 names the first argument.
                    ++this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 1)];
                    break;
                case 25:
                    this.stack[this.stackPointer + 1] = this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 1)] + code[this.pc + 5];
                    break;
                case 26:
                    this.stack[this.stackPointer + 1] = this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 1)] - code[this.pc + 5];
                    break;
                case 27:
                    this.stack[this.stackPointer + 1] = this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 1)];
                    break;
                case 28:
                    // Copies the top into the local; the delta table then pops it.
                    this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 1)] = this.stack[this.stackPointer];
                    break;
                case 29:
                    // Copies the value n slots below the top; n = 0 duplicates the top, n = 1 the
                    // slot under it.
                    this.stack[this.stackPointer + 1] = this.stack[this.stackPointer - code[this.pc + 1]];
                    break;
                case 33:
                    // Targets are unsigned 16-bit offsets from the start of the current function,
                    // and continue skips the table advance.
                    this.pc = funcTable[this.funcTableOffset + 1] + (EtfFile.readShort(code, this.pc + 1) & '\uffff');
                    continue;
                case 34:
                    // A taken branch pops the condition by hand; an untaken one pops it through
                    // the delta table, so either way the condition is gone.
                    if (this.stack[this.stackPointer] != 0) {
                        this.pc = funcTable[this.funcTableOffset + 1] + (EtfFile.readShort(code, this.pc + 1) & '\uffff');
                        --this.stackPointer;
                        continue;
                    }
                    break;
                case 35:
                    if (this.stack[this.stackPointer] == 0) {
                        this.pc = funcTable[this.funcTableOffset + 1] + (EtfFile.readShort(code, this.pc + 1) & '\uffff');
                        --this.stackPointer;
                        continue;
                    }
                    break;
                case 36:
                case 46: {
                    // Call: 36 takes the target from the code, 46 from the stack.
                    int argc = code[this.pc + 1] & 255;
                    int funcIndex;
                    if (op == 36) {
                        funcIndex = EtfFile.readShort(code, this.pc + 2) & '\uffff';
                    } else {
                        // The function ref is popped before the frame base is computed, so it does
                        // not count as an argument.
                        funcIndex = this.stack[this.stackPointer] & '\uffff';
                        --this.stackPointer;
                    }

                    int targetModule;
                    // Bits 12 to 15 name a module; the low 12 bits are the function index within
                    // it.
                    if ((funcIndex & '\uf000') != 0) {
                        targetModule = (funcIndex & '\uf000') >> 12;
                        // In an imported module a direct call names the module by that module's
                        // own import list; the loop maps it to the root's numbering, so if module
                        // 2's modules[1] is the root's modules[3], the target becomes 3. No match
                        // leaves the raw number.
                        if (this.currentModule != 0 && op == 36) {
                            ScriptInterpreter mod = this.modules[this.currentModule].modules[targetModule];

                            for (int i = 0; i < this.modules.length; ++i) {
                                if (mod == this.modules[i]) {
                                    targetModule = i;
                                    break;
                                }
                            }
                        }

                        funcTable = this.modules[targetModule].functionTable;
                        code = this.modules[targetModule].code;
                        // Module bits removed; from here funcIndex indexes the target's own table.
                        funcIndex &= 4095;
                    } else if (op == 36) {
                        targetModule = this.currentModule;
                    } else {
                        // A stacked ref without module bits always means the root module, since
                        // opcode 63 in the root pushes refs without translation.
                        targetModule = 0;
                        funcTable = this.modules[0].functionTable;
                        code = this.modules[0].code;
                    }

                    // For example a top at 9 with two arguments gives a base of 8, so the
                    // arguments sit at 8 and 9.
                    int newBase = this.stackPointer - argc + 1;

                    // Declared locals are zeroed above the arguments, as the callee may read them
                    // before writing.
                    for (int i = this.stackPointer + 1; i <= this.stackPointer + (funcTable[funcIndex * 3] & '\uffff'); ++i) {
                        this.stack[i] = 0;
                    }

                    this.stackPointer += funcTable[funcIndex * 3] & '\uffff';
                    // Four linkage words follow the locals: caller frameBase, module, function and
                    // return pc, in that order, which both return opcodes read back from the top.
                    this.stack[this.stackPointer + 1] = this.frameBase;
                    this.stack[this.stackPointer + 2] = this.currentModule;
                    this.stack[this.stackPointer + 3] = this.currentFunction;
                    if (op == 36) {
                        // Return addresses skip the call: 4 bytes for opcode 36 with its inline
                        // index, 2 for opcode 46.
                        this.stack[this.stackPointer + 4] = this.pc + 4;
                    } else {
                        this.stack[this.stackPointer + 4] = this.pc + 2;
                    }

                    // The top now rests on the return-pc slot, so the callee's operands start
                    // right above its linkage.
                    this.stackPointer += 4;
                    this.frameBase = newBase;
                    this.currentModule = targetModule;
                    ++this.callDepth;
                    this.currentFunction = funcIndex;
                    this.funcTableOffset = this.currentFunction * 3;
                    // pc jumps to the absolute start of the callee, and funcEnd is reloaded so the
                    // loop bound follows it.
                    this.pc = funcTable[this.funcTableOffset + 1];
                    funcEnd = funcTable[this.funcTableOffset + 2];
                    continue;
                }
                case 37: {
                    // At depth 0 there is no linkage to pop; the stack is left as is for the
                    // caller of execute.
                    if (this.callDepth == 0) {
                        return;
                    }

                    // The linkage is read from the top, so the callee must have popped all its
                    // operands by now.
                    this.pc = this.stack[this.stackPointer];
                    this.currentFunction = this.stack[this.stackPointer - 1];
                    this.currentModule = this.stack[this.stackPointer - 2];
                    funcTable = this.modules[this.currentModule].functionTable;
                    code = this.modules[this.currentModule].code;
                    int calleeBase = this.frameBase;
                    this.frameBase = this.stack[this.stackPointer - 3];
                    --this.callDepth;
                    // Drops arguments, locals and linkage, leaving the caller's stack as it was
                    // below the arguments.
                    this.stackPointer = calleeBase - 1;
                    this.funcTableOffset = this.currentFunction * 3;
                    funcEnd = funcTable[this.funcTableOffset + 2];
                    continue;
                }
                case 38: {
                    if (this.callDepth == 0) {
                        return;
                    }

                    // The return value sits above the linkage, so every linkage word is read one
                    // slot lower than in opcode 37.
                    int retVal = this.stack[this.stackPointer];
                    this.pc = this.stack[this.stackPointer - 1];
                    this.currentFunction = this.stack[this.stackPointer - 2];
                    this.currentModule = this.stack[this.stackPointer - 3];
                    funcTable = this.modules[this.currentModule].functionTable;
                    code = this.modules[this.currentModule].code;
                    int calleeBase = this.frameBase;
                    this.frameBase = this.stack[this.stackPointer - 4];
                    --this.callDepth;
                    // The result takes the first argument's slot; with arguments at 8 and 9 it
                    // lands at 8 and the top becomes 8. With no arguments calleeBase is one above
                    // the old top, so the value is simply pushed.
                    this.stackPointer = calleeBase;
                    this.stack[this.stackPointer] = retVal;
                    this.funcTableOffset = this.currentFunction * 3;
                    funcEnd = funcTable[this.funcTableOffset + 2];
                    continue;
                }
                case 39:
                case 70: {
                    // Layout is opcode, short host id, argument-count byte and result flag; opcode
                    // 70 adds an int local offset, giving 9 bytes instead of 5.
                    short hostId = EtfFile.readShort(code, this.pc + 1);
                    int argCount = code[this.pc + 3] & 255;
                    boolean hasResult = code[this.pc + 4] == 1;
                    int[] args = new int[argCount];
                    // args[0] is the deepest of the popped values, so scripts push arguments in
                    // declaration order.
                    System.arraycopy(this.stack, this.stackPointer - argCount + 1, args, 0, argCount);
                    this.stackPointer -= argCount;

                    int result;
                    try {
                        result = this.hostCall(hostId, args);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        result = 0;
                    }

                    if (hasResult) {
                        if (op == 70) {
                            // Opcode 70 stores the result straight into a local and leaves the
                            // stack as it was after the arguments were popped.
                            this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 5)] = result;
                        } else {
                            this.stack[this.stackPointer + 1] = result;
                            ++this.stackPointer;
                        }
                    }
                    break;
                }
                case 40:
                    // Element read with a signed immediate byte as the index; the array ref on top
                    // is replaced by the element.
                    this.stack[this.stackPointer] = readElement(this.stack[this.stackPointer], code[this.pc + 1]);
                    break;
                case 41:
                    // Array on top, value below it; the delta table pops both.
                    this.writeElement(this.stack[this.stackPointer], code[this.pc + 1], this.stack[this.stackPointer - 1]);
                    break;
                case 42: {
                    // Goes through toObject, so it works on any ref that resolves to an int[], an
                    // element of an object array included.
                    int[] arr = (int[]) this.toObject(this.stack[this.stackPointer]);
                    this.stack[this.stackPointer] = arr[code[this.pc + 1]];
                    break;
                }
                // The index mask clears the top two bits before indexing.
                case 43:
                    ((int[]) this.toObject(this.stack[this.stackPointer]))[code[this.pc + 1] & 1073741823] = this.stack[this.stackPointer - 1];
                    break;
                case 44: {
                    // Table switch.
                    int minKey = EtfFile.readInt(code, this.pc + 3);
                    int maxKey = EtfFile.readInt(code, this.pc + 7);
                    int key = this.stack[this.stackPointer];
                    int stride = 11 + (maxKey - minKey + 1) * 2;
                    int target;
                    if (key >= minKey && key <= maxKey) {
                        // An entry of 0xFFFF sends that key to the default offset.
                        if ((target = EtfFile.readShort(code, this.pc + 11 + (key - minKey << 1)) & '\uffff') == '\uffff') {
                            this.pc += EtfFile.readShort(code, this.pc + 1) & '\uffff';
                        } else {
                            this.pc += target;
                        }
                    } else {
                        this.pc += EtfFile.readShort(code, this.pc + 1) & '\uffff';
                    }

                    // Targets are relative to the end of the table; with pc 100, range 5 to 7 and
                    // key 6, the entry at 113 holding 4 gives pc 100 + 4 + 17 = 121. The length
                    // table gives 0 here and the delta pops the key.
                    this.pc += stride;
                    break;
                }
                case 45: {
                    // Lookup switch with a binary search over sorted keys.
                    short entries = EtfFile.readShort(code, this.pc + 3);
                    byte keySize = code[this.pc + 5];
                    int searchKey = this.stack[this.stackPointer];
                    int caseSize = 6 + entries * (keySize + 2);
                    int tablePos = this.pc + 6;
                    int lo = 0;
                    int hi = entries - 1;
                    short target;

                    while (true) {
                        if (lo > hi) {
                            target = -1;
                            break;
                        }

                        // Binary search over signed keys, so the table must be sorted ascending
                        // for a key to be found.
                        int mid = lo + hi >> 1;
                        int entryPos = tablePos + mid * (keySize + 2);
                        int entryKey;
                        // Keys are 1 or 2 bytes, and every other size is read as a 4-byte int.
                        if (keySize == 1) {
                            entryKey = code[entryPos];
                        } else if (keySize == 2) {
                            entryKey = EtfFile.readShort(code, entryPos);
                        } else {
                            entryKey = EtfFile.readInt(code, entryPos);
                        }

                        if (entryKey == searchKey) {
                            // The target is signed; a negative value is handled like a missing key
                            // and sends control to the default.
                            target = EtfFile.readShort(code, entryPos + keySize);
                            break;
                        }

                        if (entryKey < searchKey) {
                            lo = mid + 1;
                        } else {
                            hi = mid - 1;
                        }
                    }

                    // Both found and default targets count from the end of the table.
                    if (target >= 0) {
                        this.pc += target;
                    } else {
                        this.pc += EtfFile.readShort(code, this.pc + 1) & '\uffff';
                    }

                    // For 3 entries with 2-byte keys the table is 6 + 3 * 4 = 18 bytes long.
                    this.pc += caseSize;
                    break;
                }
                case 49: {
                    int ref = this.stack[this.stackPointer];
                    // A variable ref with bit 31 clear names a global, with it set a local;
                    // 0x80000002 reads stack[frameBase + 2], and bit 30 is masked away in both
                    // cases.
                    this.stack[this.stackPointer] = (ref & -2147483648) == 0 ? this.globals[ref & 1073741823] : this.stack[this.frameBase + (ref & 1073741823)];
                    break;
                }
                case 50: {
                    int ref = this.stack[this.stackPointer];
                    int val = this.stack[this.stackPointer - 1];
                    if ((ref & -2147483648) == 0) {
                        this.globals[ref & 1073741823] = val;
                    } else {
                        this.stack[this.frameBase + (ref & 1073741823)] = val;
                    }
                    break;
                }
                case 51:
                    // Immediate pushes: a 4-byte int here, a sign-extended short and a
                    // sign-extended byte below.
                    this.stack[this.stackPointer + 1] = EtfFile.readInt(code, this.pc + 1);
                    break;
                case 52:
                    this.stack[this.stackPointer + 1] = EtfFile.readShort(code, this.pc + 1);
                    break;
                case 53:
                    this.stack[this.stackPointer + 1] = code[this.pc + 1];
                    break;
                case 54:
                    // Dynamic index on top, array below; the result replaces the array and the
                    // delta pops the index.
                    this.stack[this.stackPointer - 1] = readElement(this.stack[this.stackPointer - 1], this.stack[this.stackPointer]);
                    break;
                case 55:
                    // Index on top, array below it and the value under that; all three are popped.
                    this.writeElement(this.stack[this.stackPointer - 1], this.stack[this.stackPointer], this.stack[this.stackPointer - 2]);
                    break;
                case 56: {
                    // Types 0 to 3 make primitive arrays, 11 a String[], and any other type an
                    // Object[].
                    byte elemType = code[this.pc + 1];
                    int length = this.stack[this.stackPointer];
                    int handle = acquireHandle();
                    switch (elemType) {
                        case 0:
                            handles[handle] = new boolean[length];
                            break;
                        case 1:
                            handles[handle] = new byte[length];
                            break;
                        case 2:
                            handles[handle] = new short[length];
                            break;
                        case 3:
                            handles[handle] = new int[length];
                            break;
                        case 11:
                            handles[handle] = new String[length];
                            break;
                        default:
                            handles[handle] = new Object[length];
                    }

                    // Primitive arrays keep the type in bits 16 to 19, so slot 40 with type 2
                    // gives 131112; other types set bit 30. The slot comes from the free list, so
                    // the ring never overwrites it.
                    this.stack[this.stackPointer] = elemType < 4 ? handle | elemType << 16 : handle | 1073741824;
                    break;
                }
                // Only refs that are neither string constants nor object arrays or their elements
                // (no bit 25..31 set), and whose slot is outside the temporary ring, go back on the
                // free list. Ring slots and constants are left untouched. A freed slot is pushed
                // right after the sentinel.
                case 57: {
                    // Free a handle outside the temporary ring.
                    int ref = this.stack[this.stackPointer];
                    // For example a byte[] in slot 40 (0x00010028) goes back to the list, while an
                    // object array in that slot (0x40000028) does not.
                    if ((ref & -33554432) == 0) {
                        int slot = ref & '\uffff';
                        synchronized (lock) {
                            if ((slot & '\uffff') >= ringSize) {
                                handles[slot] = null;
                                short next = handleNext[handleFreeHead];
                                handleNext[handleFreeHead] = (short) slot;
                                handleNext[slot] = next;
                            }
                        }
                    }
                    break;
                }
                case 58:
                    // Unlike opcode 56, the array lands in the ring and can be overwritten after
                    // 32 further toHandle calls.
                    this.stack[this.stackPointer + 1] = toHandle(new int[EtfFile.readShort(code, this.pc + 1)]);
                    break;
                case 59: {
                    int[] arr = (int[]) this.toObject(this.stack[this.stackPointer - 1]);
                    // Dynamic index on top with the top two bits masked, array ref below; the
                    // element replaces the ref.
                    this.stack[this.stackPointer - 1] = arr[this.stack[this.stackPointer] & 1073741823];
                    break;
                }
                // Index on top, int[] ref below it and the value under that.
                case 60:
                    ((int[]) this.toObject(this.stack[this.stackPointer - 1]))[this.stack[this.stackPointer] & 1073741823] = this.stack[this.stackPointer - 2];
                    break;
                case 61:
                    this.stack[this.stackPointer + 1] = this.globals[EtfFile.readInt(code, this.pc + 1)];
                    break;
                case 62:
                    this.globals[EtfFile.readInt(code, this.pc + 1)] = this.stack[this.stackPointer];
                    break;
                case 63: {
                    // In the root module the ref is pushed unchanged; in an imported one its
                    // module number is moved to the root's numbering as in opcode 36.
                    int funcRef = EtfFile.readShort(code, this.pc + 1);
                    if (this.currentModule != 0) {
                        int targetModule = (funcRef & '\uf000') >> 12;
                        ScriptInterpreter mod = this.modules[this.currentModule].modules[targetModule];

                        for (int i = 0; i < this.modules.length; ++i) {
                            if (mod == this.modules[i]) {
                                targetModule = i;
                                break;
                            }
                        }

                        // Rebuilt as a short, so a module number above 7 makes the pushed value
                        // negative; opcode 46 masks it back to 16 bits.
                        funcRef = (short) (funcRef & 4095 | targetModule << 12);
                    }

                    this.stack[this.stackPointer + 1] = funcRef;
                    break;
                }
                case 65:
                    // Fused pushes of three locals, whose offsets sit at pc+1, pc+5 and pc+9.
                    this.stack[this.stackPointer + 1] = this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 1)];
                    this.stack[this.stackPointer + 2] = this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 5)];
                    this.stack[this.stackPointer + 3] = this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 9)];
                    break;
                case 66:
                    this.stack[this.stackPointer + 1] = this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 1)];
                    this.stack[this.stackPointer + 2] = this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 5)];
                    break;
                case 67:
                    // Two signed immediate bytes pushed in order.
                    this.stack[this.stackPointer + 1] = code[this.pc + 1];
                    this.stack[this.stackPointer + 2] = code[this.pc + 2];
                    break;
                case 68:
                    this.stack[this.stackPointer + 1] = code[this.pc + 1];
                    this.stack[this.stackPointer + 2] = this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 2)];
                    break;
                case 69:
                    this.stack[this.stackPointer + 1] = this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 1)];
                    this.stack[this.stackPointer + 2] = code[this.pc + 5];
                    break;
                case 71: {
                    // The local holds an int[] ref, and the signed byte at pc+5 is the index.
                    int[] arr = (int[]) this.toObject(this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 1)]);
                    this.stack[this.stackPointer + 1] = arr[code[this.pc + 5]];
                    break;
                }
                case 72: {
                    this.stack[this.stackPointer + 1] = code[this.pc + 1];
                    // Pushes the byte immediate first, then the element of the int[] held in a
                    // local at the index byte pc+6.
                    int[] arr = (int[]) this.toObject(this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 2)]);
                    this.stack[this.stackPointer + 2] = arr[code[this.pc + 6]];
                    break;
                }
                case 73: {
                    // Index is the top plus a local; the array ref lies below, so a top of 2 and a
                    // local of 5 read element 7.
                    int idx = this.stack[this.stackPointer] + this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 1)];
                    this.stack[this.stackPointer - 1] = readElement(this.stack[this.stackPointer - 1], idx);
                    break;
                }
                case 74: {
                    // Index taken from a local; the array ref on top is replaced by the element.
                    int fieldIdx = this.stack[this.frameBase + EtfFile.readInt(code, this.pc + 1)];
                    this.stack[this.stackPointer] = readElement(this.stack[this.stackPointer], fieldIdx);
                    break;
                }
                default:
                    break;
            }

            // Each case that ends with break is advanced by the tables: opcode 1 pops one and
            // moves one byte on. Jumps, calls and returns use continue and skip both steps, while
            // the two switch opcodes have length 0 because they set pc themselves.
            this.stackPointer += stackDeltas[op & 255];
            this.pc += opcodeLengths[op & 255];
        }
    }

    /**
     * Synchronized on this instance, while callFunction also takes the shared lock.
     */
    public final synchronized void resume(int funcId) {
        this.callFunction(funcId, null);
    }

    /**
     * funcId carries the module number in bits 12 to 15 and the function index in the low 12 bits;
     * args become the first locals of the entry frame.
     */
    private void callFunction(int funcId, int[] args) {
        synchronized (lock) {
            // A second entry while this interpreter runs is dropped without effect.
            if (this.running) {
                return;
            }

            try {
                this.running = true;
                // Function 3 together with a pending result continues a suspended script instead
                // of starting function 3 afresh.
                if (this.resultPending && funcId == 3) {
                    // Resume a yielded script with the pending result.
                    this.resultPending = false;
                    this.yieldRequested = false;
                    // If no snapshot was made, the flags are still cleared but nothing runs.
                    if (this.savedState != null) {
                        int[] state = this.savedState;
                        this.savedState = null;
                        this.restoreState(state);

                        try {
                            this.execute(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (!this.yieldRequested || funcId != 3) {
                    // Same bit layout as callExport builds: (module << 12) + index.
                    this.currentModule = funcId >> 12 & 15;
                    this.currentFunction = funcId & 4095;
                    this.funcTableOffset = this.currentFunction * 3;
                    int offset = 0;
                    if (args != null) {
                        // A fresh run writes over the stack from index 0; a suspended run survives
                        // only through its copy in savedState.
                        System.arraycopy(args, 0, this.stack, 0, args.length);
                        offset = 0 + args.length;
                    }

                    int localCount = this.modules[this.currentModule].functionTable[this.funcTableOffset] & '\uffff';
                    // With 2 arguments and 3 locals the top becomes 4, arguments at 0 and 1 and
                    // zeroed locals at 2 to 4.
                    this.stackPointer = localCount - 1 + offset;
                    // No linkage words are pushed for the entry frame; depth 0 makes a return
                    // leave execute instead.
                    this.frameBase = 0;
                    this.callDepth = 0;

                    for (int i = 0; i < localCount; ++i) {
                        this.stack[i + offset] = 0;
                    }

                    this.pc = this.modules[this.currentModule].functionTable[this.funcTableOffset + 1];
                    // fresh equals the yield flag, so a request still pending from earlier cannot
                    // stop this run.
                    this.execute(this.yieldRequested);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                // Cleared on every exit, exceptions included, so the next call can enter.
                this.running = false;
            }

        }
    }

    /**
     * Exports are searched in module order, so the first module that exports the name wins.
     */
    public final synchronized int callExport(String name, int[] args) {
        try {
            int funcId = -1;

            Short ref;
            for (int i = 0; i < this.modules.length; ++i) {
                if ((ref = (Short) this.modules[i].exportMap.get(name)) != null) {
                    // For example index 7 in module 2 gives (2 << 12) + 7 = 8199.
                    funcId = (i << 12) + ref.shortValue();
                    break;
                }
            }

            if (funcId != -1) {
                // Not running: a plain call, whose result is the stack top left by the run; a
                // value return at depth 0 leaves its value there.
                if (!this.running) {
                    this.callFunction(funcId, args);
                    return this.stack[this.stackPointer];
                }

                // Nested call while running: save and restore the current state around it.
                int[] savedState = this.saveState();
                this.running = false;
                this.callFunction(funcId, args);
                int result = this.stack[this.stackPointer];
                this.restoreState(savedState);
                this.running = true;
                return result;
            } else {
                // Unknown names give 0, as does any exception during the search or the call.
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Arguments arrive as ints in push order; objects are passed and returned as refs, booleans as
     * 1 or 0, and void calls or unknown ids give 0.
     */
    private int hostCall(short hostId, int[] args) {
        try {
            switch (hostId) {
                case 1:
                    // Both arguments are narrowed to bytes; a nonzero second byte asks
                    // Game.pollKey to consume the key.
                    if (pollKey((byte) args[0], (byte) args[1])) {
                        return 1;
                    }

                    return 0;
                case 2:
                    if (isAvailable()) {
                        return 1;
                    }

                    return 0;
                case 3:
                    return randomInt(0, 10000);
                case 4:
                    // Milliseconds since Game.startTime, cast down to int.
                    return (int) (GameUtil.getTimeMillis() - Game.startTime);
                case 5:
                    try {
                        String text;
                        // A leading "u" means the rest is hexadecimal: "u1F" gives 31, "42" gives
                        // 42, and text that does not parse gives 0.
                        if ((text = (String) this.toObject(args[0])).startsWith("u")) {
                            return Integer.parseInt(text.substring(1), 16);
                        }

                        return Integer.parseInt(text);
                    } catch (Exception e) {
                        return 0;
                    }
                case 9:
                    // Frequency and duration are passed on unchanged; failures are swallowed
                    // inside vibrate.
                    vibrate(args[0], args[1]);
                    break;
                case 10:
                    return (int) TextRenderer.isqrt(args[0]);
                case 11:
                    // Argument order follows System.arraycopy: source, source position, target,
                    // target position, length.
                    System.arraycopy(this.toObject(args[0]), args[1], this.toObject(args[2]), args[3], args[4]);
                    break;
                case 13:
                    // Calls 13 and 14 test the resolved object, so a string-constant ref whose
                    // module cannot be found also counts as null.
                    if (this.toObject(args[0]) != null) {
                        return 1;
                    }

                    return 0;
                case 14:
                    if (this.toObject(args[0]) == null) {
                        return 1;
                    }

                    return 0;
                case 15:
                    // Decimal text of the int, returned as a ring ref.
                    return toHandle(String.valueOf(args[0]));
                // Copies a possibly temporary object into a persistent slot. The type bits in the
                // high half of the ref are kept; a string constant or an element ref is first put
                // in a ring slot, so that they are the value's own. A ring slot (below 32) is
                // cleared so that it no longer holds the value. A null value returns 0 and
                // allocates nothing.
                case 16: {
                    // Move an object into a persistent handle slot.
                    Object value;
                    if ((value = this.toObject(args[0])) == null) {
                        return 0;
                    }

                    if ((args[0] & -1610612736) != 0) {
                        args[0] = toHandle(value);
                    }

                    boolean isTemp = (args[0] & -2147483648) == 0 && (args[0] & '\uffff') < 32;
                    if (isTemp) {
                        handles[args[0] & '\uffff'] = null;
                    }

                    // For example a String[] in ring slot 5 (0x40000005) clears slot 5 and, if
                    // slot 32 is handed out, returns 0x40000020 with the array bit kept.
                    int handleSlot = acquireHandle();
                    handles[handleSlot] = value;
                    return args[0] & -65536 | handleSlot;
                }
                // Graphics calls take the Graphics ref first and then the arguments in the order
                // of the matching Graphics method.
                case 17:
                    ((Graphics) this.toObject(args[0])).fillRect(args[1], args[2], args[3], args[4]);
                    break;
                case 18:
                    ((Graphics) this.toObject(args[0])).drawString((String) this.toObject(args[1]), args[2], args[3], args[4]);
                    break;
                case 19:
                    ((Graphics) this.toObject(args[0])).setColor(args[1]);
                    break;
                case 20:
                    ((Graphics) this.toObject(args[0])).drawRect(args[1], args[2], args[3], args[4]);
                    break;
                case 21:
                    ((Graphics) this.toObject(args[0])).setClip(args[1], args[2], args[3], args[4]);
                    break;
                case 22:
                    return Game.screenWidth;
                case 23:
                    return Game.screenHeight;
                case 24:
                    ((Graphics) this.toObject(args[0])).drawRoundRect(args[1], args[2], args[3], args[4], args[5], args[6]);
                    break;
                case 25:
                    // The current Graphics goes into the ring, so the ref is only good for the
                    // next 32 toHandle calls.
                    return toHandle(Game.currentGraphics);
                case 26:
                    // Mutable image of width args[0] and height args[1].
                    return toHandle(Image.createImage(args[0], args[1]));
                case 27:
                    return toHandle(((Image) this.toObject(args[0])).getGraphics());
                case 28:
                    return GameUtil.fontHeight;
                case 29:
                    // Width measured in GameUtil.font.
                    return GameUtil.font.stringWidth((String) this.toObject(args[0]));
                // Image ref is second and the anchor fifth, as in Graphics.drawImage.
                case 30: {
                    Object image = this.toObject(args[1]);
                    ((Graphics) this.toObject(args[0])).drawImage((Image) image, args[2], args[3], args[4]);
                    break;
                }
                case 32:
                    return GameUtil.lineHeight;
                case 33:
                    // Re-wraps any ref as a plain ring ref; a string constant or array element
                    // becomes a tag-4 or array ref to the same object.
                    return toHandle(this.toObject(args[0]));
                case 34:
                    // Java string concatenation, so a null operand appears as "null".
                    return toHandle((String) this.toObject(args[0]) + (String) this.toObject(args[1]));
                case 35: {
                    String text;
                    // A null string gives length 0 instead of failing.
                    if ((text = (String) this.toObject(args[0])) == null) {
                        return 0;
                    }

                    return text.length();
                }
                case 36:
                    // The third argument is a length, not an end index: "hello" with 1 and 3 gives
                    // "ell".
                    return toHandle(((String) this.toObject(args[0])).substring(args[1], args[1] + args[2]));
                case 37:
                    // Search starts at args[2]; a miss returns -1.
                    return ((String) this.toObject(args[0])).indexOf((String) this.toObject(args[1]), args[2]);
                case 38:
                    return toHandle((String) this.toObject(args[0]) + args[1]);
                case 39:
                    if (((String) this.toObject(args[0])).equals((String) this.toObject(args[1]))) {
                        return 1;
                    }

                    return 0;
                case 40:
                    // Returns the char's code, for example 65 for 'A'.
                    return ((String) this.toObject(args[0])).charAt(args[1]);
                case 41:
                    return toHandle(((String) this.toObject(args[0])).trim());
                case 42:
                    // args[1] names the encoding; an unsupported name throws and the script gets
                    // 0.
                    return toHandle(new String((byte[]) this.toObject(args[0]), (String) this.toObject(args[1])));
                case 43:
                    // Only the first char of each pattern string is used.
                    return toHandle(((String) this.toObject(args[0])).replace(((String) this.toObject(args[1])).charAt(0), ((String) this.toObject(args[2])).charAt(0)));
                case 44: {
                    String text = (String) this.toObject(args[0]);
                    return toHandle(text + (char) args[1]);
                }
                case 45: {
                    // UTF-8 bytes of a string without the length prefix.
                    String text = (String) this.toObject(args[0]);
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream out;
                    (out = new DataOutputStream(buffer)).writeUTF(text);
                    out.flush();
                    // writeUTF emits a 2-byte length then modified UTF-8, so "é" leaves 2 bytes
                    // and a NUL char becomes two bytes; strings over 65535 encoded bytes throw and
                    // give 0.
                    byte[] encoded = buffer.toByteArray();
                    byte[] result = new byte[encoded.length - 2];
                    System.arraycopy(encoded, 2, result, 0, encoded.length - 2);
                    return toHandle(result);
                }
                case 46:
                    return ((String) this.toObject(args[0])).indexOf((String) this.toObject(args[1]));
                case 47:
                    // Splits on the first char of the second string; host call 8208 does the same.
                    return toHandle(TextRenderer.splitByChar((String) this.toObject(args[0]), ((String) this.toObject(args[1])).charAt(0)));
                case 48:
                    if (((String) this.toObject(args[0])).startsWith((String) this.toObject(args[1]))) {
                        return 1;
                    }

                    return 0;
                case 65:
                    // Loads use Game.spriteScale and pass false as the flag; calls 18243 to 18245
                    // let the script choose both.
                    return toHandle(SpriteFrames.load((String) this.toObject(args[0])));
                case 66:
                    return toHandle(SpriteFrames.fromBytes((byte[]) this.toObject(args[0]), false, Game.spriteScale));
                case 67:
                    return toHandle(SpriteFrames.fromImageAndData((byte[]) this.toObject(args[0]), (byte[]) this.toObject(args[1]), false, Game.spriteScale));
                case 71:
                    ((SpriteFrames) this.toObject(args[0])).drawFrameFlagged((Graphics) this.toObject(args[1]), args[2], args[3], args[4], args[5]);
                    break;
                case 72:
                    ((SpriteFrames) this.toObject(args[0])).drawFrameAnchored((Graphics) this.toObject(args[1]), args[2], args[3], args[4], args[5], args[6]);
                    break;
                case 73:
                    return ((SpriteFrames) this.toObject(args[0])).getFrameHeight(args[1]);
                case 74:
                    return ((SpriteFrames) this.toObject(args[0])).getFrameWidth(args[1]);
                case 75:
                    return ((SpriteFrames) this.toObject(args[0])).getFrameCount();
                case 79:
                    return toHandle(Game.getSpriteFor((short) args[0], (short) args[1]));
                case 81:
                    // Reads past the end of the array throw EOFException and give 0.
                    return toHandle(new DataInputStream(new ByteArrayInputStream((byte[]) this.toObject(args[0]))));
                case 82:
                    return toHandle(new ByteArrayOutputStream());
                case 83:
                    // Returns the value read; each read moves the stream forward.
                    return ((DataInputStream) this.toObject(args[0])).readInt();
                case 84:
                    return ((DataInputStream) this.toObject(args[0])).readShort();
                case 85:
                    return ((DataInputStream) this.toObject(args[0])).readByte();
                case 86:
                    if (((DataInputStream) this.toObject(args[0])).readBoolean()) {
                        return 1;
                    }

                    return 0;
                case 87:
                    return toHandle(((DataInputStream) this.toObject(args[0])).readUTF());
                // Each write wraps a new DataOutputStream around the same buffer; DataOutputStream
                // holds no buffer of its own, so the bytes reach the ByteArrayOutputStream at
                // once.
                case 88:
                    (new DataOutputStream((ByteArrayOutputStream) this.toObject(args[0]))).writeInt(args[1]);
                    break;
                case 89:
                    (new DataOutputStream((ByteArrayOutputStream) this.toObject(args[0]))).writeShort((short) args[1]);
                    break;
                case 90:
                    (new DataOutputStream((ByteArrayOutputStream) this.toObject(args[0]))).writeUTF((String) this.toObject(args[1]));
                    break;
                case 91:
                    (new DataOutputStream((ByteArrayOutputStream) this.toObject(args[0]))).writeByte((byte) args[1]);
                    break;
                case 92:
                    (new DataOutputStream((ByteArrayOutputStream) this.toObject(args[0]))).writeBoolean(args[1] != 0);
                    break;
                case 93:
                    return ((ByteArrayOutputStream) this.toObject(args[0])).size();
                case 94:
                    // Returns a copy of the bytes so far in the ring.
                    return toHandle(((ByteArrayOutputStream) this.toObject(args[0])).toByteArray());
                case 95:
                    ((DataInputStream) this.toObject(args[0])).readFully((byte[]) this.toObject(args[1]));
                    break;
                case 96:
                    (new DataOutputStream((ByteArrayOutputStream) this.toObject(args[0]))).write((byte[]) this.toObject(args[1]));
                    break;
                // The form's title comes from args[0], and its commands are reported to
                // commandAction.
                case 97: {
                    Form form;
                    (form = new Form((String) this.toObject(args[0]))).setCommandListener(this);
                    return toHandle(form);
                }
                case 98: {
                    Form form = (Form) this.toObject(args[0]);
                    String label = (String) this.toObject(args[1]);
                    String text = (String) this.toObject(args[2]);
                    // Arguments follow the TextField constructor: label, text, maximum size,
                    // constraints.
                    form.append(new TextField(label, text, args[3], args[4]));
                    break;
                }
                case 99: {
                    Form form = (Form) this.toObject(args[0]);
                    String label = (String) this.toObject(args[1]);
                    // Arguments follow the Command constructor: label, command type, priority.
                    form.addCommand(new Command(label, args[2], args[3]));
                    break;
                }
                case 100: {
                    Form form = (Form) this.toObject(args[0]);
                    Game.display.setCurrent(form);
                    // Cleared on show, so host call 103 reports only commands pressed on this
                    // display.
                    this.lastCommandLabel = null;
                    break;
                }
                case 101: {
                    Form form = (Form) this.toObject(args[0]);
                    String text;
                    // Item index args[1] must be a TextField, or the cast fails and the script
                    // gets 0; a null text becomes "".
                    if ((text = ((TextField) form.get(args[1])).getString()) == null) {
                        text = "";
                    }

                    return toHandle(text);
                }
                case 102: {
                    Form form = (Form) this.toObject(args[0]);
                    // Only flags a display change if this form is still what the display shows.
                    if (iTimesMIDlet.display.getCurrent() == form) {
                        Game.displayPending = true;
                    }
                    break;
                }
                case 103:
                    // Before any command, or after host call 100, the label is null and the ref is
                    // 0.
                    return toHandle(this.lastCommandLabel);
                case 104: {
                    Form form = (Form) this.toObject(args[0]);
                    String label = (String) this.toObject(args[1]);
                    String[] choices = (String[]) this.toObject(args[3]);
                    // Arguments are label, choice type and a String[] ref for the entries; no
                    // images are given.
                    form.append(new ChoiceGroup(label, args[2], choices, null));
                    break;
                }
                case 105: {
                    Form form = (Form) this.toObject(args[0]);
                    ((ChoiceGroup) form.get(args[1])).setSelectedFlags((boolean[]) this.toObject(args[2]));
                    break;
                }
                case 106: {
                    Form form = (Form) this.toObject(args[0]);
                    ChoiceGroup group = (ChoiceGroup) form.get(args[1]);
                    // Sized to the group, as getSelectedFlags needs an array at least that long.
                    boolean[] flags = new boolean[group.size()];
                    group.getSelectedFlags(flags);
                    return toHandle(flags);
                }
                case 107: {
                    Form form = (Form) this.toObject(args[0]);
                    return ((ChoiceGroup) form.get(args[1])).getSelectedIndex();
                }
                case 108:
                    ((Form) this.toObject(args[0])).append((String) this.toObject(args[1]));
                    break;
                case 109: {
                    Form form = (Form) this.toObject(args[0]);
                    ((ChoiceGroup) form.get(args[1])).setSelectedIndex(args[2], true);
                    break;
                }
                case 110: {
                    Form form = (Form) this.toObject(args[0]);
                    String label = (String) this.toObject(args[1]);
                    String text = (String) this.toObject(args[2]);
                    StringItem item = new StringItem(label, text);
                    form.append(item);
                    // The item ref is returned so host call 111 can change label and text later.
                    return toHandle(item);
                }
                case 111: {
                    StringItem item = (StringItem) this.toObject(args[0]);
                    String labelText = (String) this.toObject(args[1]);
                    String text = (String) this.toObject(args[2]);
                    item.setLabel(labelText);
                    item.setText(text);
                    break;
                }
                case 112: {
                    // Keep an unsent chat message before leaving the form.
                    Displayable current;
                    // Only the current form's first item is checked, and only a TextField is saved
                    // under the GameVars key; displayPending is raised for any current Form.
                    if ((current = iTimesMIDlet.display.getCurrent()) instanceof Form) {
                        Item item;
                        if ((item = ((Form) current).get(0)) instanceof TextField) {
                            String text;
                            if ((text = ((TextField) item).getString()) == null) {
                                text = "";
                            }

                            GameVars.put("chat_uncomplete_msg", text);
                        }

                        Game.displayPending = true;
                    }
                    break;
                }
                case 113:
                    // The script chooses the packet's type byte; reads and writes then go through
                    // the packet's own methods.
                    return toHandle(new Packet((byte) args[0]));
                case 114:
                    // Read back unsigned, so a type stored as -1 returns 255.
                    return ((Packet) this.toObject(args[0])).type & 255;
                case 115:
                    ((Packet) this.toObject(args[0])).resetReadPos();
                    break;
                case 116:
                    return ((Packet) this.toObject(args[0])).readInt();
                case 117:
                    return ((Packet) this.toObject(args[0])).readShort();
                case 118:
                    return ((Packet) this.toObject(args[0])).readByte();
                case 119:
                    if (((Packet) this.toObject(args[0])).readBoolean()) {
                        return 1;
                    }

                    return 0;
                case 120:
                    return toHandle(((Packet) this.toObject(args[0])).readString());
                case 121:
                    ((Packet) this.toObject(args[0])).writeInt(args[1]);
                    break;
                case 122:
                    ((Packet) this.toObject(args[0])).writeShort((short) args[1]);
                    break;
                case 123:
                    ((Packet) this.toObject(args[0])).writeString((String) this.toObject(args[1]));
                    break;
                case 124:
                    ((Packet) this.toObject(args[0])).writeByte((byte) args[1]);
                    break;
                case 125:
                    ((Packet) this.toObject(args[0])).writeBoolean(args[1] != 0);
                    break;
                case 126:
                    return toHandle(((Packet) this.toObject(args[0])).readIntArray());
                case 127:
                    return toHandle(((Packet) this.toObject(args[0])).readShortArray());
                case 128:
                    return toHandle(((Packet) this.toObject(args[0])).readByteArray());
                case 129:
                    return toHandle(((Packet) this.toObject(args[0])).readBooleanArray());
                case 130:
                    return toHandle(((Packet) this.toObject(args[0])).readStringArray());
                case 131:
                    ((Packet) this.toObject(args[0])).writeIntArray((int[]) this.toObject(args[1]));
                    break;
                case 132:
                    ((Packet) this.toObject(args[0])).writeShortArray((short[]) this.toObject(args[1]));
                    break;
                case 133:
                    ((Packet) this.toObject(args[0])).writeStringArray((String[]) this.toObject(args[1]));
                    break;
                case 134:
                    ((Packet) this.toObject(args[0])).writeBooleanArray((boolean[]) this.toObject(args[1]));
                    break;
                case 135:
                    ((Packet) this.toObject(args[0])).writeByteArray((byte[]) this.toObject(args[1]));
                    break;
                case 136: {
                    Packet packet;
                    (packet = (Packet) this.toObject(args[0])).finish();
                    // Finished before sending; the result of GameUtil.sendPacket goes back to the
                    // script.
                    return GameUtil.sendPacket(packet);
                }
                case 137:
                    return toHandle(Game.currentPacket);
                case 138:
                    ((Packet) this.toObject(args[0])).consumed = args[1] == 1;
                    break;
                case 139: {
                    Packet packet;
                    (packet = (Packet) this.toObject(args[0])).finish();
                    // Finished and queued on GameUtil.pendingPackets instead of being sent here.
                    GameUtil.pendingPackets.addElement(packet);
                    break;
                }
                case 140:
                    return ((Packet) this.toObject(args[0])).packetId;
                case 141:
                    ((Packet) this.toObject(args[0])).needsAck = args[1] == 1;
                    break;
                case 142:
                    // Returns 1 only when battleMode is negative and no loading screen is open.
                    if (Game.battleMode >= 0 || ScreenManager.isScreenOpen("ui_loading")) {
                        return 0;
                    }

                    return 1;
                case 145:
                    return toHandle(new Vector());
                case 146:
                    return ((Vector) this.toObject(args[0])).size();
                // Elements are stored as resolved Java objects, so a string-constant ref adds the
                // String itself.
                case 147:
                    ((Vector) this.toObject(args[0])).addElement(this.toObject(args[1]));
                    break;
                case 148:
                    ((Vector) this.toObject(args[0])).removeElementAt(args[1]);
                    break;
                case 149:
                    // The element goes back as a fresh ring ref.
                    return toHandle(((Vector) this.toObject(args[0])).elementAt(args[1]));
                case 150:
                    ((Vector) this.toObject(args[0])).removeAllElements();
                    break;
                case 151:
                    ((Vector) this.toObject(args[0])).insertElementAt(this.toObject(args[1]), args[2]);
                    break;
                case 152: {
                    Vector vector = (Vector) this.toObject(args[0]);
                    Object[] elements = new Object[vector.size()];
                    vector.copyInto(elements);
                    // Copied into a new Object[], so the returned ref carries bit 30 and works
                    // with the element opcodes.
                    return toHandle(elements);
                }
                case 161:
                    return toHandle(new Hashtable());
                // Keys and values are resolved first, so equal strings from a constant and from a
                // handle reach the same entry.
                case 162:
                    ((Hashtable) this.toObject(args[0])).put(this.toObject(args[1]), this.toObject(args[2]));
                    break;
                case 163:
                    return toHandle(((Hashtable) this.toObject(args[0])).get(this.toObject(args[1])));
                case 164:
                    ((Hashtable) this.toObject(args[0])).remove(this.toObject(args[1]));
                    break;
                case 165: {
                    Hashtable table;
                    // Snapshot of the keys at this moment; the loop also stops at the recorded
                    // size.
                    int size = (table = (Hashtable) this.toObject(args[0])).size();
                    Enumeration e = table.keys();
                    Object[] keys = new Object[size];

                    int ix = 0;
                    while (e.hasMoreElements() && ix < size) {
                        keys[ix++] = e.nextElement();
                    }

                    return toHandle(keys);
                }
                case 166:
                    ((Hashtable) this.toObject(args[0])).clear();
                    break;
                case 167:
                    return ((Hashtable) this.toObject(args[0])).size();
                case 177:
                    System.out.println(args[0]);
                    break;
                case 178:
                    // Prints the object's toString; a null ref throws and the script gets 0.
                    System.out.println(this.toObject(args[0]).toString());
                    break;
                case 179:
                    return toHandle(new Integer(args[0]));
                case 180:
                    return toHandle(GameUtil.splitDelimited(args[0], (String) this.toObject(args[1])));
                case 181:
                    // Sign-extends the low 16 bits: 40000 gives -25536.
                    return (short) args[0];
                case 182:
                    // Sign-extends the low 8 bits: 200 gives -56.
                    return (byte) args[0];
                case 183:
                    // Clears the whole ring, slots 0 to 31, so every temporary ref resolves to
                    // null afterwards; persistent slots are kept.
                    for (int i = 31; i >= 0; --i) {
                        handles[i] = null;
                    }

                    System.gc();
                    break;
                case 193:
                    // Array length for any array type; see lengthOf for other objects.
                    return lengthOf(this.toObject(args[0]));
                case 194:
                    return ((Integer) this.toObject(args[0])).intValue();
                case 195:
                    return toHandle(RecordStorage.readResource((String) this.toObject(args[0])));
                case 196:
                    return toHandle(TextRenderer.wrapPlainText((String) this.toObject(args[0]), args[1], GameUtil.font));
                case 197:
                    return toHandle(TextRenderer.wrapMarkupText((String) this.toObject(args[0]), args[1], GameUtil.font));
                case 199:
                    return -1;
                case 200:
                    return -1;
                case 202:
                    // Sets bit 2 * n of the key state; n = 3 sets bit 6, value 64.
                    Game.keyState |= 1L << (args[0] << 1);
                    break;
                case 203:
                    return -1;
                case 204:
                    return -1;
                case 206:
                    UiRenderer.fillTranslucentRect((Graphics) this.toObject(args[0]), args[1], args[2], args[3], args[4], args[5]);
                    break;
                case 207:
                    Game.resetKeyState();
                    break;
                case 208:
                    return -1;
                case 209:
                    return -1;
                case 224:
                    return toHandle(RecordStorage.readStore((String) this.toObject(args[0])));
                case 225:
                    // 1 when writeStore reports success, else 0.
                    if (RecordStorage.writeStore((String) this.toObject(args[0]), (byte[]) this.toObject(args[1]))) {
                        return 1;
                    }

                    return 0;
                case 226:
                    RecordStorage.deleteStore((String) this.toObject(args[0]));
                    break;
                case 227:
                    if (Game.soundPlayer.isEnabled()) {
                        return 1;
                    }

                    return 0;
                case 352: {
                    Form form = (Form) this.toObject(args[0]);
                    TextField field = (TextField) form.get(args[1]);
                    String text;
                    // A null text becomes "" before it is set.
                    if ((text = (String) this.toObject(args[2])) == null) {
                        text = "";
                    }

                    field.setString(text);
                    break;
                }
                case 4096:
                    // GameVars keys are resolved from string refs, so constants and runtime
                    // strings address the same entries.
                    GameVars.remove((String) this.toObject(args[0]));
                    break;
                case 4097:
                    GameVars.putInt((String) this.toObject(args[0]), args[1]);
                    break;
                case 4098:
                    GameVars.put((String) this.toObject(args[0]), (String) this.toObject(args[1]));
                    break;
                case 4099:
                    return GameVars.getInt((String) this.toObject(args[0]));
                case 4100:
                    return toHandle(GameVars.getString((String) this.toObject(args[0])));
                case 4101:
                    return toHandle(GameVars.getObject((String) this.toObject(args[0])));
                case 4102:
                    GameVars.putObject((String) this.toObject(args[0]), this.toObject(args[1]));
                    break;
                case 4353:
                    // Only the value 1 counts as true in these host flags; any other value clears
                    // them.
                    this.host.drawn = args[0] == 1;
                    break;
                case 4354:
                    this.host.closed = true;
                    break;
                case 4355:
                    // Forwards title, item array, four ints, a flag, a byte and an int to the host
                    // screen's openMenu.
                    this.host.openMenu((String) this.toObject(args[0]), (Object[]) this.toObject(args[1]), args[2], args[3], args[4], args[5] == 1, (byte) args[6], args[7]);
                    break;
                case 4356:
                    if (this.host.menu != null) {
                        return 1;
                    }

                    return 0;
                case 4357:
                    this.host.menu = null;
                    break;
                case 4358:
                    this.host.showLoading((String) this.toObject(args[0]), args[1] == 1, args[2] == 1, args[3] == 1);
                    break;
                case 4359:
                    if (this.host.loading != null) {
                        return 1;
                    }

                    return 0;
                case 4360:
                    this.host.loading = null;
                    break;
                case 4361:
                    return this.host.result;
                case 4362:
                    // Opens the screen named by args[0]; only the value 1 sets the flag.
                    ScreenManager.open((String) this.toObject(args[0]), args[1] == 1);
                    break;
                case 4363:
                    ScreenManager.closeScreens(this.host, args[0]);
                    break;
                case 4364:
                    this.host.setSelection(args[0]);
                    break;
                case 4365:
                    // Acts on the host's current loading screen object.
                    this.host.loading.setManualMode();
                    break;
                case 4366:
                    this.host.loading.disableRestore();
                    break;
                case 4367:
                    this.host.visible = args[0] == 1;
                    break;
                case 4368:
                    this.host.overlay = args[0] == 1;
                    // Turning the overlay on also moves the host to the front; turning it off
                    // changes only the flag.
                    if (this.host.overlay) {
                        ScreenManager.bringToFront(this.host);
                    }
                    break;
                case 4369:
                    Screen.fillBackground((Graphics) this.toObject(args[0]));
                    break;
                case 4370:
                    // Nine arguments with a boolean in the sixth place, passed on to
                    // GameUtil.drawPanel.
                    GameUtil.drawPanel((Graphics) this.toObject(args[0]), args[1], args[2], args[3], args[4], args[5] == 1, args[6], args[7], args[8]);
                    break;
                case 4371:
                    this.host.loading.delay(args[0]);
                    break;
                case 4609:
                    Game.soundPlayer.setVolume((short) args[0], (short) args[1]);
                    break;
                case 4610:
                    Game.soundPlayer.load((String) this.toObject(args[0]));
                    break;
                case 4611:
                    Game.soundPlayer.play((String) this.toObject(args[0]), args[1] == 1);
                    break;
                case 4612:
                    Game.soundPlayer.unload((String) this.toObject(args[0]));
                    break;
                case 4613:
                    Game.soundPlayer.pause();
                    break;
                case 4614:
                    Game.soundPlayer.resume();
                    break;
                case 4615:
                    Game.soundPlayer.stopAll();
                    break;
                case 4616:
                    return toHandle(Game.soundPlayer.currentName());
                case 4617:
                    Game.soundPlayer.setLevel(args[0]);
                    break;
                case 4618:
                    return Game.soundPlayer.getLevel();
                case 4619:
                    Game.soundPlayer.release();
                    break;
                case 4620:
                    Game.soundPlayer.setEnabled(args[0] == 1);
                    break;
                case 4621:
                    if (Game.soundPlayer.isEnabled()) {
                        return 1;
                    }

                    return 0;
                case 4622:
                    Game.soundPlayer.mute();
                    break;
                case 4623:
                    Game.soundPlayer.unmute();
                    break;
                case 8192:
                    return toHandle(TextRenderer.splitLines((String) this.toObject(args[0])));
                case 8193:
                    // The running execute loop saves its state before the next instruction and
                    // returns.
                    this.requestYield();
                    break;
                case 8194:
                    // Stores the script's value as the result a suspended run will see.
                    this.setResult(args[0]);
                    break;
                case 8195:
                    return toHandle(Integer.toHexString(args[0]));
                case 8196:
                    // Whole seconds from GameUtil.getTimeMillis, cast to int.
                    return (int) (GameUtil.getTimeMillis() / 1000L);
                case 8208:
                    // Same split as host call 47.
                    return toHandle(TextRenderer.splitByChar((String) this.toObject(args[0]), ((String) this.toObject(args[1])).charAt(0)));
                case 8210:
                    Game.exitRequested = true;
                    break;
                case 8211:
                    GameUtil.disconnect();
                    break;
                // Clears the worker's callback field.
                case 8212:
                    ((PooledWorker) this.toObject(args[0])).callback = null;
                    break;
                case 8215:
                    iTimesMIDlet.instance.platformRequest((String) this.toObject(args[0]));
                    break;
                case 8216:
                    // Worker kind 6 with the given string, reporting back to this interpreter.
                    PooledWorker.obtain((byte) 6, (String) this.toObject(args[0]), this).trigger();
                    break;
                case 8217: {
                    String url = (String) this.toObject(args[0]);
                    // A flag of 1 puts "p" in front of the string the worker receives.
                    if (args[1] == 1) {
                        url = "p" + url;
                    }

                    PooledWorker worker = PooledWorker.obtain((byte) 5, url, this);
                    // Body bytes come third and headers fourth here; host call 18029 takes them
                    // the other way round.
                    worker.body = (byte[]) this.toObject(args[2]);
                    worker.headers = (Hashtable) this.toObject(args[3]);
                    worker.trigger();
                    // The worker's ref is a ring ref, so a script that keeps it must move it with
                    // host call 16.
                    return toHandle(worker);
                }
                case 8218:
                    return toHandle(((PooledWorker) this.toObject(args[0])).getResult());
                case 8220:
                    return GameUtil.serverTick;
                case 8221:
                    // Bitwise complement: 5 gives -6.
                    return ~args[0];
                case 8222:
                    ((Graphics) this.toObject(args[0])).drawLine(args[1], args[2], args[3], args[4]);
                    break;
                case 8223:
                    ((Graphics) this.toObject(args[0])).fillRoundRect(args[1], args[2], args[3], args[4], args[5], args[6]);
                    break;
                case 8224:
                    // 20 is Graphics.TOP | Graphics.LEFT, given as the anchor.
                    Game.drawTextStyled((Graphics) this.toObject(args[0]), (String) this.toObject(args[1]), args[2], args[3], 20, args[4], args[5], args[6] == 1);
                    break;
                case 8225:
                    Game.drawCallout((Graphics) this.toObject(args[0]), (String) this.toObject(args[1]), args[2], args[3], args[4], args[5] == 1, args[6], args[7], args[8], args[9], args[10], args[11], args[12]);
                    break;
                case 8226:
                    // Both strings are joined with a newline into the worker's single string.
                    PooledWorker.obtain((byte) 7, (String) this.toObject(args[0]) + "\n" + (String) this.toObject(args[1]), this).trigger();
                    break;
                case 8227:
                    UiRenderer.drawFramedBox((Graphics) this.toObject(args[0]), args[1], args[2], args[3], args[4], args[5], (byte) args[6]);
                    break;
                case 8228:
                    TextRenderer.registerItem((byte) args[0], args[1], args[2], (String) this.toObject(args[3]), args[4], args[5], args[6], args[7] != 0, args[8], args[9], args[10], args[11], args[12], args[13], args[14]);
                    break;
                case 8249: {
                    // Any nonzero flag selects 1, Graphics.DOTTED; zero selects SOLID.
                    int mode = (args[1] != 0 ? 1 : 0);
                    ((Graphics) this.toObject(args[0])).setStrokeStyle(mode);
                    break;
                }
                case 12289:
                    Game.resetView();
                    break;
                case 12291:
                    EtfFile.sendMessageEvent((String) this.toObject(args[0]), (byte) args[1]);
                    break;
                case 12296:
                    Game.drawFramedPanel((Graphics) this.toObject(args[0]), args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8]);
                    break;
                case 12297: {
                    // Returns 0 without a party, 2 when it is locked and 1 when it is open.
                    int state = 0;
                    if (Game.partyActive) {
                        if (Game.partyLocked) {
                            state = 2;
                        } else {
                            state = 1;
                        }
                    }

                    // An open party with followMode 1 reports 5 instead of 1; a locked party stays
                    // 2.
                    if (state == 1 && Game.followMode == 1) {
                        state = 5;
                    }

                    return state;
                }
                case 12298:
                    return TextRenderer.drawMarkupText((Graphics) this.toObject(args[0]), (String) this.toObject(args[1]), args[2], args[3], args[4], args[5]);
                case 12299:
                    // Text is args[1] and Graphics args[0], the reverse of the argument order of
                    // the called method.
                    return UiRenderer.drawSymbolText((String) this.toObject(args[1]), (Graphics) this.toObject(args[0]), args[2], args[3], UiRenderer.numberImage);
                case 12300:
                    Game.teleportPlayer(args[0], args[1], args[2] == 1);
                    break;
                case 12301:
                    return Game.mapGroup;
                case 12302:
                    Game.enterLoadingState((short) args[0], args[1], args[2], args[3] == 1);
                    break;
                case 12303:
                    return toHandle(Game.player.getBounds());
                case 12304: {
                    int[] rect1 = (int[]) this.toObject(args[0]);
                    int[] rect2 = (int[]) this.toObject(args[1]);
                    // Each rectangle is an int[] whose first four entries are passed on in order.
                    if (Game.rectsOverlap(rect1[0], rect1[1], rect1[2], rect1[3], rect2[0], rect2[1], rect2[2], rect2[3])) {
                        return 1;
                    }

                    return 0;
                }
                case 12305:
                    Game.requestTouchNpc(args[0]);
                    break;
                case 12306:
                    Game.centerViewport();
                    break;
                case 12307:
                    return (int) Game.frameCounter;
                case 12308:
                    Game.enterState(args[0]);
                    break;
                case 12309:
                    Game.leaveState(args[0]);
                    break;
                case 12310:
                    Game.refreshTasks();
                    break;
                case 12311:
                    return Game.battleMode;
                case 12318:
                    return toHandle(Game.settings);
                case 12319:
                    Game.settings = (short[]) this.toObject(args[0]);
                    // The new array replaces Game.settings and is applied at once.
                    Game.applySettings();
                    break;
                case 12320:
                    Game.offscreenImage = null;
                    break;
                case 12321:
                    if (args[1] == 1) {
                        ChatOverlay.addIcon(args[0]);
                    } else {
                        ChatOverlay.removeIcon(args[0]);
                    }
                    break;
                case 12322:
                    ChatOverlay.startLines((String[]) this.toObject(args[0]), args[1], (SpriteFrames) this.toObject(args[2]), args[3]);
                    break;
                case 12323:
                case 12324:
                    // Calls 12323 and 12324 both flip the flag and step cycleIndex through 0 to 4;
                    // from 4 it wraps to 0.
                    Game.toggleFlag = !Game.toggleFlag;
                    Game.cycleIndex = (short) (++Game.cycleIndex % 5);
                    break;
                case 12325:
                    // Cycles viewMode through 0, 1, 2 and back to 0.
                    if (++Game.viewMode > 2) {
                        Game.viewMode = 0;
                    }
                    break;
                case 12326:
                    return toHandle(Game.taskManager.getData());
                case 12328:
                    Game.useSkill((short) args[0], (short) args[1]);
                    break;
                case 12352:
                    Screen.backgroundColor = args[0];
                    break;
                case 12353:
                    UiRenderer.borderColors = (int[]) this.toObject(args[0]);
                    break;
                case 12357:
                    return toHandle(GameUtil.font);
                case 12358:
                    ((Graphics) this.toObject(args[0])).setFont((Font) this.toObject(args[1]));
                    break;
                case 12544:
                    // The sprite's own handle field is returned as is, not made with toHandle.
                    return ((BattleSprite) this.toObject(args[0])).handle;
                case 12545:
                    return toHandle(((BattleSprite) this.toObject(args[0])).frameSet);
                case 12546:
                    ((BattleSprite) this.toObject(args[0])).setFrameSet((SpriteFrames) this.toObject(args[1]));
                    break;
                case 12547:
                    return toHandle(((BattleSprite) this.toObject(args[0])).animate);
                case 12548:
                    ((BattleSprite) this.toObject(args[0])).setAnimate((CompositeSprite) this.toObject(args[1]));
                    break;
                case 12549:
                    return ((BattleSprite) this.toObject(args[0])).animateIndex;
                case 12550:
                    ((BattleSprite) this.toObject(args[0])).animateIndex = args[1];
                    break;
                case 12551:
                    return toHandle(((BattleSprite) this.toObject(args[0])).frameSequence);
                case 12552:
                    ((BattleSprite) this.toObject(args[0])).frameSequence = (byte[]) this.toObject(args[1]);
                    break;
                case 12553:
                    return ((BattleSprite) this.toObject(args[0])).x;
                case 12554:
                    ((BattleSprite) this.toObject(args[0])).x = (short) args[1];
                    break;
                case 12555:
                    return ((BattleSprite) this.toObject(args[0])).y;
                case 12556:
                    ((BattleSprite) this.toObject(args[0])).y = (short) args[1];
                    break;
                case 12557:
                    return ((BattleSprite) this.toObject(args[0])).width;
                case 12558:
                    ((BattleSprite) this.toObject(args[0])).width = (short) args[1];
                    break;
                case 12559:
                    return ((BattleSprite) this.toObject(args[0])).height;
                case 12560:
                    ((BattleSprite) this.toObject(args[0])).height = (short) args[1];
                    break;
                case 12561: {
                    BattleSprite sprite = (BattleSprite) this.toObject(args[0]);
                    sprite.moveTo((byte) args[1], (byte) args[2]);
                    // After a move command the player, and no other sprite, is switched to mode 5.
                    if (sprite == Game.player) {
                        Game.player.setMode((byte) 5);
                    }
                    break;
                }
                case 12562: {
                    BattleSprite sprite = (BattleSprite) this.toObject(args[0]);
                    sprite.addPathPoint((short) args[1], (short) args[2]);
                    if (sprite == Game.player) {
                        Game.player.setMode((byte) 5);
                    }
                    break;
                }
                case 12563:
                    ((BattleSprite) this.toObject(args[0])).path = null;
                    break;
                case 12564:
                    ((BattleSprite) this.toObject(args[0])).loadAnimate();
                    break;
                case 12566:
                    return toHandle(((BattleSprite) this.toObject(args[0])).text);
                case 12567: {
                    BattleSprite sprite = (BattleSprite) this.toObject(args[0]);
                    String text = (String) this.toObject(args[1]);
                    sprite.text = text;
                    // A non-empty text on a sprite with a non-empty label is shown as label,
                    // newline, text: "Guard" and "Hi" give "Guard\nHi".
                    if (text != null && text.length() > 0 && sprite.label != null && sprite.label.length() > 0) {
                        sprite.text = sprite.label + '\n' + sprite.text;
                    }
                    break;
                }
                case 12568:
                    return toHandle(((BattleSprite) this.toObject(args[0])).overlays);
                case 12569:
                    ((BattleSprite) this.toObject(args[0])).setOverlays((byte[]) this.toObject(args[1]));
                    break;
                case 12570:
                    if (((BattleSprite) this.toObject(args[0])).showName) {
                        return 1;
                    }

                    return 0;
                case 12571:
                    ((BattleSprite) this.toObject(args[0])).showName = args[1] == 1;
                    break;
                case 12572:
                    if (((BattleSprite) this.toObject(args[0])).visible) {
                        return 1;
                    }

                    return 0;
                case 12573:
                    ((BattleSprite) this.toObject(args[0])).visible = args[1] == 1;
                    break;
                case 12574:
                    ((BattleSprite) this.toObject(args[0])).pathMode = (byte) args[1];
                    break;
                case 12575:
                    // Writes args 1 to 3 into group args[4] of spawnParams; group 2 fills entries
                    // 6, 7 and 8.
                    for (int i = 0; i < 3; ++i) {
                        ((BattleSprite) this.toObject(args[0])).spawnParams[i + args[4] * 3] = (short) args[i + 1];
                    }
                    break;
                case 12576:
                    ((BattleSprite) this.toObject(args[0])).savePosition(true);
                    break;
                case 12577:
                    return ((BattleSprite) this.toObject(args[0])).markerIndex;
                case 12578:
                    ((BattleSprite) this.toObject(args[0])).setMarkerIndex((short) args[1]);
                    break;
                case 12579:
                    Game.autoMode = args[0] == 1;
                case 12800:
                    // Returns the player's own handle, or 0 when there is no player.
                    if (Game.player == null) {
                        return 0;
                    }

                    return Game.player.handle;
                case 12801: {
                    PetSprite pet;
                    if ((pet = ((PlayerSprite) this.toObject(args[0])).pet) == null) {
                        return 0;
                    }

                    return pet.handle;
                }
                case 12802:
                    ((PlayerSprite) this.toObject(args[0])).setPet((PetSprite) this.toObject(args[1]));
                    break;
                case 12808:
                    ((PlayerSprite) this.toObject(args[0])).setSlot((short) args[1]);
                    break;
                case 12809:
                    ((PlayerSprite) this.toObject(args[0])).buildSkillTable();
                    break;
                case 12812:
                    ((PlayerSprite) this.toObject(args[0])).actionParam = args[1];
                    break;
                case 12814: {
                    BattleSprite sprite;
                    // Each sprite kind answers with its own identifier field; the first matching
                    // type test wins, and other kinds give 0.
                    if ((sprite = (BattleSprite) this.toObject(args[0])) instanceof PlayerSprite) {
                        return ((PlayerSprite) sprite).playerId;
                    }

                    if (sprite instanceof MonsterSprite) {
                        return ((MonsterSprite) sprite).spawnKey;
                    }

                    if (sprite instanceof NpcSprite) {
                        return ((NpcSprite) sprite).templateId;
                    }

                    if (sprite instanceof NetPlayerSprite) {
                        return ((NetPlayerSprite) sprite).playerId;
                    }

                    return 0;
                }
                case 12820:
                    return ((PlayerSprite) this.toObject(args[0])).slot;
                case 12821:
                    // New short array of map group, player x and player y, in the ring.
                    return toHandle(new short[]{Game.mapGroup, Game.player.x, Game.player.y});
                case 13312:
                    ((NetPlayerSprite) this.toObject(args[0])).init(args[1] == 1, args[2], (short) args[3], (short) args[4], (short) args[5], (byte) args[6], (short) args[7], (byte) args[8], (byte) args[9], (PetSprite) this.toObject(args[10]), args[11]);
                    break;
                case 13313:
                    return toHandle(Game.nearbyPlayers);
                case 13315:
                    return ((NetPlayerSprite) this.toObject(args[0])).faceId;
                case 13316:
                    return ((NetPlayerSprite) this.toObject(args[0])).level;
                case 13317:
                    return ((NetPlayerSprite) this.toObject(args[0])).playerId;
                case 13318:
                    return ((NetPlayerSprite) this.toObject(args[0])).mode;
                case 13568:
                    // Returns the new pet's handle field, not a ring ref.
                    return PetSprite.create((BattleSprite) this.toObject(args[0])).handle;
                case 13824:
                    return MonsterSprite.create().handle;
                case 13825:
                    return toHandle(Game.monsters);
                case 13826:
                    // Drops rolled for the monster found by args[0], as a ring ref.
                    return toHandle(Game.getMonster(args[0]).rollDrops());
                case 13827:
                    ((MonsterSprite) this.toObject(args[0])).idleSpeed = (short) args[1];
                    break;
                case 13828:
                    ((MonsterSprite) this.toObject(args[0])).chaseSpeed = (short) args[1];
                    break;
                case 13830:
                    Game.addMonster((MonsterSprite) this.toObject(args[0]));
                    break;
                case 13831:
                    Game.removeMonster((MonsterSprite) this.toObject(args[0]));
                    break;
                case 13833:
                    return toHandle(Game.activeMonsters());
                case 13834:
                    ((MonsterSprite) this.toObject(args[0])).setActive(args[1] == 1);
                    break;
                case 13835:
                    ((MonsterSprite) this.toObject(args[0])).configure(args[1], (short) args[2], args[3] == 1, args[4] == 1, args[5] == 1, (short) args[6], (byte) args[7], (byte) args[8], (byte) args[9], (byte) args[10], args[11], (short[]) this.toObject(args[12]), (byte[]) this.toObject(args[13]), (short[]) this.toObject(args[14]));
                    break;
                case 13836:
                    ((MonsterSprite) this.toObject(args[0])).setArea(args[1]);
                    break;
                case 14080:
                    ((NpcSprite) this.toObject(args[0])).setNpcInfo(args[1], (short) args[2], (byte) args[3], (byte) args[4], (short) args[5], (byte) args[6], args[7] == 1, args[8] == 1, args[9] == 1, (String) this.toObject(args[10]));
                    break;
                case 16129:
                    Game.handleSceneEvent((byte) args[0], args[1], false);
                    break;
                case 16385:
                    // Closes screens with mode 2 and clears the world, then returns 0 directly.
                    ScreenManager.closeScreens(null, 2);
                    Game.clearWorld();
                    return 0;
                case 16387:
                    GameUtil.resetSession((String) this.toObject(args[0]), args[1] == 1);
                    return 0;
                case 16388:
                    Game.taskManager.select((short) args[0], false);
                    return 0;
                case 16389: {
                    // Wraps the cached bytes for the name in a stream, as host call 81 does for an
                    // array.
                    ByteArrayInputStream in = new ByteArrayInputStream(Game.resourceCache.getBytes((String) this.toObject(args[0])));
                    return toHandle(new DataInputStream(in));
                }
                case 16390: {
                    Graphics g = (Graphics) this.toObject(args[0]);
                    Game.instance.paintCached(g);
                    break;
                }
                case 16400: {
                    // Worker kind taken from args[1], string from args[0].
                    PooledWorker worker = PooledWorker.obtain((byte) args[1], (String) this.toObject(args[0]), this);
                    worker.trigger();
                    return toHandle(worker);
                }
                case 16401:
                    ((PooledWorker) this.toObject(args[0])).recycle();
                    break;
                case 16402: {
                    // Worker kind 9 carries two resolved objects instead of a string.
                    PooledWorker worker = PooledWorker.obtain((byte) 9, "", this);
                    worker.payload = this.toObject(args[0]);
                    worker.extra = this.toObject(args[1]);
                    worker.trigger();
                    return toHandle(worker);
                }
                case 16640: {
                    CompositeSprite sprite = Game.resourceCache.getBundle((String) this.toObject(args[0]), false);
                    return toHandle(sprite);
                }
                case 16642:
                    ((CompositeSprite) this.toObject(args[0])).paint((Graphics) this.toObject(args[1]), args[2], args[3], args[4], args[5]);
                    break;
                case 16643:
                    // Calls 16643 and 16646 both return getCycle(args[1]).
                    return ((CompositeSprite) this.toObject(args[0])).getCycle(args[1]);
                case 16644: {
                    int[] bounds = ((CompositeSprite) this.toObject(args[0])).getBounds(args[1]);
                    return toHandle(bounds);
                }
                case 16645:
                    return ((CompositeSprite) this.toObject(args[0])).getCellCount();
                case 16646:
                    return ((CompositeSprite) this.toObject(args[0])).getCycle(args[1]);
                case 16672:
                    // Text is args[1] and Graphics args[0], as in host call 12299.
                    return UiRenderer.drawBattleNumber((String) this.toObject(args[1]), (Graphics) this.toObject(args[0]), args[2], args[3], args[4]);
                case 16673:
                    UiRenderer.drawOkCancel((Graphics) this.toObject(args[0]), (byte) args[1], args[2], args[3], args[4]);
                    break;
                case 16674:
                    UiRenderer.drawBottomButtons((Graphics) this.toObject(args[0]), args[1]);
                    break;
                case 16675:
                    UiRenderer.drawArrow((Graphics) this.toObject(args[0]), args[1], args[2], (byte) args[3]);
                    break;
                case 16680:
                    ChatOverlay.message = (String) this.toObject(args[0]);
                    ChatOverlay.lastScrollTime = GameUtil.getTimeMillis();
                    break;
                case 16688:
                    // Uses the first object's equals, so a null first argument throws and gives 0.
                    if (this.toObject(args[0]).equals(this.toObject(args[1]))) {
                        return 1;
                    }

                    return 0;
                case 16689:
                    // Installs the offsets with interval and repeat count, and restarts index and
                    // pass at 0 before turning shaking on.
                    Game.shakeOffsets = (int[]) this.toObject(args[0]);
                    Game.shakeInterval = args[1];
                    Game.shakeRepeats = args[2];
                    Game.shakeIndex = 0;
                    Game.shakePass = 0;
                    Game.shakeActive = true;
                    break;
                case 16690:
                    Game.resetShake();
                    break;
                case 16691:
                    UiRenderer.drawAnimFrame((Graphics) this.toObject(args[0]), args[1], args[2], args[3]);
                    break;
                case 16709:
                    if (Game.updateEnabled) {
                        return 1;
                    }

                    return 0;
                case 16721:
                    // Hour within a day of 86400 ticks: 90000 gives 3600 after the modulo and 1
                    // after the division.
                    return GameUtil.serverTick % 86400 / 3600;
                case 18017:
                    return toHandle(Game.getCellAt(args[0], args[1]));
                case 18018:
                    return toHandle(Game.getObjectAt(args[0], args[1]));
                case 18028:
                    return ((PooledWorker) this.toObject(args[0])).getStatus();
                // Like host call 8217 but without a callback, and with headers as third and body
                // as fourth argument.
                case 18029: {
                    String url = (String) this.toObject(args[0]);
                    if (args[1] == 1) {
                        url = "p" + url;
                    }

                    PooledWorker worker;
                    (worker = PooledWorker.obtain((byte) 5, url, null)).headers = (Hashtable) this.toObject(args[2]);
                    worker.body = (byte[]) this.toObject(args[3]);
                    worker.trigger();
                    return toHandle(worker);
                }
                case 18030:
                    return NetPlayerSprite.targetId;
                case 18032:
                    // Falls through to 18033, so the name just stored is also returned as a ref.
                    GameUtil.nextMapName = (String) this.toObject(args[0]);
                case 18033:
                    return toHandle(GameUtil.nextMapName);
                case 18034:
                    // Clears the ready flag and stops the player by dropping its path and setting
                    // mode 0.
                    GameUtil.isReady = false;
                    Game.player.path = null;
                    Game.player.changeMode((byte) 0);
                    break;
                case 18035:
                    // Returned unsigned in 0 to 65535.
                    return MessageChannel.sequence & '\uffff';
                case 18036:
                    // Does nothing while no task manager exists.
                    if (Game.taskManager != null) {
                        Game.taskManager.selectAt(-1, args[0], false);
                    }
                    break;
                case 18037:
                    return Game.viewX;
                case 18038:
                    return Game.viewY;
                case 18039:
                    // The found path, if any, goes back as a ring ref; a null result gives 0.
                    return toHandle(Game.findPath(args[0], args[1], args[2], args[3]));
                case 18040:
                    // Map size in pixels, columns times tile width; 18041 does the same for rows.
                    return Game.mapCols * Game.tileWidth;
                case 18041:
                    return Game.mapRows * Game.tileHeight;
                case 18048: {
                    PooledWorker worker;
                    (worker = PooledWorker.obtain((byte) 8, null, this)).payload = this.toObject(args[0]);
                    worker.trigger();
                    break;
                }
                case 18049:
                    return toHandle(Game.mapName);
                case 18050:
                    return Game.mapCols;
                case 18051:
                    return Game.mapRows;
                case 18052:
                    Game.loadMap((String) this.toObject(args[0]));
                    break;
                case 18053:
                    try {
                        // Blocks the thread running the script for args[0] milliseconds; an
                        // interruption is ignored.
                        Thread.sleep(args[0]);
                    } catch (Exception e) {
                    }
                    break;
                case 18054:
                    return 14;
                case 18056:
                    Game.handleSceneEvent((byte) args[0], args[1], args[2] == 1);
                    break;
                case 18057:
                    return TextRenderer.drawMarkupTextLines((Graphics) this.toObject(args[0]), (String) this.toObject(args[1]), args[2], args[3], args[4]);
                case 18064:
                    Game.displayPending = true;
                    break;
                case 18065:
                    // Looks the player up twice and returns its handle, or 0 if none is near.
                    if (Game.findNearbyPlayer(args[0]) != null) {
                        return Game.findNearbyPlayer(args[0]).handle;
                    }

                    return 0;
                case 18066:
                    ((NpcSprite) this.toObject(args[0])).setNpcInfoAlt(args[1], (short) args[2], (byte) args[3], (byte) args[4], (short) args[5], (byte) args[6], args[7] == 1, args[8] == 1, args[9] == 1, (String) this.toObject(args[10]), (String) this.toObject(args[11]));
                    break;
                case 18067:
                    ChatOverlay.startRoar((String[]) this.toObject(args[0]), args[1], args[2], args[3]);
                    break;
                case 18068:
                    // Same arguments as host call 4355 plus one more int, always passing false
                    // last.
                    this.host.openMenuScrollable((String) this.toObject(args[0]), (Object[]) this.toObject(args[1]), args[2], args[3], args[4], args[5] == 1, (byte) args[6], args[7], args[8], false);
                    break;
                case 18177: {
                    // Worker kind 10 with the given string; the worker's ref is returned.
                    PooledWorker worker = PooledWorker.obtain((byte) 10, (String) this.toObject(args[0]), this);
                    worker.trigger();
                    return toHandle(worker);
                }
                case 18225: {
                    // The first 12 bytes carry the header checked against the rest.
                    byte[] data;
                    // A null array or one shorter than 12 bytes gives 0.
                    if ((data = (byte[]) this.toObject(args[0])) != null && data.length >= 12) {
                        // The checksum of bytes 0 to 11, started from 0, is the seed for the
                        // checksum of the remaining bytes.
                        return Game.computeChecksum(data, Game.computeChecksum(data, (short) 0, 0, 12), 12, data.length - 12);
                    }

                    return 0;
                }
                case 18226: {
                    short dataId = (short) args[0];
                    // The argument is narrowed to a short id before the lookup.
                    return toHandle(Game.resourceCache.getStageBytes(dataId));
                }
                case 18241:
                    return 0;
                case 18242:
                    return Game.spriteScale;
                case 18243:
                    // Calls 18243 to 18246 take a flag (only 1 is true) and a short scale from the
                    // script.
                    return toHandle(SpriteFrames.load((String) this.toObject(args[0]), args[1] == 1, (short) args[2]));
                case 18244:
                    return toHandle(SpriteFrames.fromBytes((byte[]) this.toObject(args[0]), args[1] == 1, (short) args[2]));
                case 18245:
                    return toHandle(SpriteFrames.fromImageAndData((byte[]) this.toObject(args[0]), (byte[]) this.toObject(args[1]), args[2] == 1, (short) args[3]));
                case 18246:
                    return toHandle(Game.resourceCache.getBundleIfLoaded((String) this.toObject(args[0]), args[1] == 1, (short) args[2]));
                case 18247:
                    return ((SpriteFrames) this.toObject(args[0])).getScale();
                case 18248:
                    return ((CompositeSprite) this.toObject(args[0])).getScale();
                case 18249:
                    Game.setSpriteScale((short) args[0]);
                    break;
                case 18250:
                    Game.resetSpriteScale();
                    break;
                default:
                    break;
            }

            // Void host calls and unknown ids end here with 0.
            return 0;
        } catch (Throwable t) {
            // Passes every failure on unchanged; the execute loop catches it and uses 0 as the
            // result.
            throw rethrow(t);
        }
    }

    /**
     * Draws the next value of the shared generator and reduces its absolute value modulo 10000.
     */
    private static int randomInt(int min, int max) {
        return 0 + Math.abs(rng.nextInt()) % 10000;
    }

    /**
     * Starts the device vibration through the DeviceControl API.
     */
    public static void vibrate(int frequency, long duration) {
        try {
            // Any exception from the device is ignored, so the script sees no failure.
            DeviceControl.startVibra(frequency, duration);
        } catch (Exception e) {
        }

    }

    /**
     * Any nonzero consume byte asks Game.pollKey to consume the key.
     */
    private static boolean pollKey(byte id, byte consume) {
        return Game.pollKey(id, consume != 0);
    }

    /**
     * True exactly when Game.isBusy reports false.
     */
    private static boolean isAvailable() {
        if (!Game.isBusy()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Length of any array type; a non-array object counts as 1, so a String gives 1 rather than
     * its char count.
     */
    private static int lengthOf(Object arr) {
        if (arr instanceof boolean[]) {
            return ((boolean[]) arr).length;
        } else if (arr instanceof byte[]) {
            return ((byte[]) arr).length;
        } else if (arr instanceof short[]) {
            return ((short[]) arr).length;
        } else if (arr instanceof int[]) {
            return ((int[]) arr).length;
        } else if (arr instanceof Object[]) {
            return ((Object[]) arr).length;
        } else {
            // null gives 0, so a null ref and an empty array look alike to the script.
            return arr == null ? 0 : 1;
        }
    }

    /**
     * Called by the platform for commands on forms built by host call 97.
     */
    public final void commandAction(Command command, Displayable displayable) {
        this.lastCommandLabel = command.getLabel();
        // While a script waits on a yield, any command gives it the result 1, and the next
        // resume(3) continues it.
        if (this.yieldRequested) {
            this.setResult(1);
        }

    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast is unchecked and the original Throwable, checked or not,
        // propagates unchanged; the method never returns, and its return type only lets callers
        // write throw rethrow(t).
        throw (T) thrown;
    }
}

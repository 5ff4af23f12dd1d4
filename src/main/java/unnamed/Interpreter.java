/*
 * Loads a compiled script module from bytes and runs its bytecode on an int stack, reaching the
 * host through numbered native calls. parseHeader fills the string table, the function table and
 * the export and import lists. load then resets the registers and, on first use, sets up the heap
 * that every interpreter shares. linkModules must run before any execution, because it puts this
 * interpreter at modules[0] and its imports after it. runFunctionAt and callExport start a
 * function, execute walks its code, and calls and returns push and pop four-word frames, while
 * dispatchNative maps native ids onto graphics, strings, streams, forms, collections, sprites and
 * game state. Objects reach scripts as int handles into the static heapObjects array, and a script
 * that suspends itself is continued by resume once a result arrives through setResult or a form
 * command.
 */
package unnamed;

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
 * Also acts as the command listener of every Form made by native 97, so form commands reach
 * commandAction.
 */
public class Interpreter implements CommandListener {
   /**
    * Low byte of the header magic; parseHeader reads the export and import sections only when it
    * is at least 1.
    */
   public byte version = 0;
   public String moduleName;
   /**
    * Header flags; when 0 the module gets its own globals and stack arrays, and its export count
    * is added to the starting value.
    */
   public short loadFlags;
   /**
    * Header id; string constant handles name their owning module by this id in bits 16..30, and
    * resolveObject matches it against the imported modules.
    */
   public short moduleId;
   /**
    * Script globals, indexed by the 30-bit cell index of references without the sign bit and by
    * the int operands of opcodes 12, 13, 14, 61 and 62.
    */
   public int[] globals;
   /**
    * Operand stack and call frames share this one array; its length is the stack size from the
    * header.
    */
   public int[] stack;
   /**
    * Index of the top element; -1 means empty. Most opcodes read stack[stackTop] and
    * stack[stackTop - 1] and leave the final adjustment to stackDeltas.
    */
   public int stackTop;
   /**
    * Index of the first argument of the current function; local n lives at stack[frameBase + n],
    * with the arguments first and the declared locals after them.
    */
   public int frameBase;
   /**
    * Index into modules of the module whose code is running; 0 is this interpreter.
    */
   public int moduleIndex;
   /**
    * Number of script calls above the entry function; a return opcode at depth 0 ends execute
    * instead of popping a frame.
    */
   public int callDepth;
   /**
    * Absolute offset into the running module's code array, not relative to the function start.
    */
   public int pc;
   /**
    * Index of the running function in its module's funcInfo table; funcInfoOffset is kept at three
    * times this.
    */
   public int funcIndex;
   /**
    * The heap is shared by every interpreter. Slots below ringSize (32) form a scratch ring that
    * storeHeapObject fills in turn. Slots from ringSize up are handed out through the heapNextFree
    * free list.
    */
   public static Object[] heapObjects;
   /**
    * Link array parallel to heapObjects: for a free slot s, heapNextFree[s] is the next free slot,
    * and the chain is circular and runs back to freeHead.
    */
   public static short[] heapNextFree;
   /**
    * Sentinel slot whose link points to the first free slot; the list is empty when that link
    * points back to the sentinel itself. load sets it to ringSize - 1, that is 31.
    */
   public static int freeHead;
   /**
    * Next scratch ring slot that storeHeapObject writes, kept in 0..ringSize - 1.
    */
   public static int allocCursor;
   /**
    * Number of scratch ring slots, set to 32 by the first load.
    */
   public static int ringSize;
   /**
    * String constants of this module, indexed by the low 16 bits of a string handle.
    */
   public String[] strings;
   /**
    * Bytecode of all functions back to back; funcInfo entries hold absolute offsets into it.
    */
   public byte[] code;
   /**
    * Three ints per function: name length in the high half and local count in the low half, then
    * the code start offset, then the code end offset.
    */
   public int[] funcInfo;
   /**
    * Maps an export name to a function index (as a Short) within this module; callExport searches
    * the table of each linked module.
    */
   public Hashtable exportTable;
   /**
    * Names of imported scripts, in the order that fixes modules[1..].
    */
   public String[] importNames;
   /**
    * This interpreter at index 0, then one resolved interpreter per import; the module bits of a
    * call index this array. Built once by linkModules.
    */
   public Interpreter[] modules;
   /**
    * Count of exports. It starts at 5. When loadFlags is 0, parseHeader adds the export count to it;
    * otherwise parseHeader replaces it with the export count.
    */
   public int exportCount = 5;
   /**
    * Set by native 8193; execute checks it before each instruction and, unless told to ignore it,
    * takes a snapshot and stops.
    */
   public boolean suspendRequested;
   /**
    * Snapshot from saveState taken at suspension; resume consumes it once and sets the field back
    * to null.
    */
   public int[] savedState;
   /**
    * funcIndex * 3, the position of the running function's entry in funcInfo.
    */
   public int funcInfoOffset;
   /**
    * Set by setResult; the next runFunctionAt with function reference 3 clears it and resumes
    * instead of starting fresh.
    */
   public boolean resultPending;
   /**
    * Guards against re-entry: runFunctionAt returns at once while it is set, and callExport clears
    * it around a nested run.
    */
   public boolean running;
   /**
    * Lock for the shared heap and free list; runFunctionAt also holds it for a whole script run,
    * so heap calls from other threads wait until the run ends.
    */
   public static Object heapLock = new Object();
   /**
    * Scene that owns this interpreter; natives 4353..4372 read and change its state.
    */
   public Scene scene;
   /**
    * Label of the last Form command pressed, returned by native 103; native 100 clears it when a
    * form is shown.
    */
   private String lastCommandLabel;
   /**
    * Byte length of each instruction, indexed by opcode; execute adds it to pc after every opcode
    * that does not set pc itself, so each entry must match that opcode's operand layout.
    */
   public static final byte[] instrSizes = new byte[]{
      0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 6, 6, 0, 0, 1, 1, 1,
      2, 2, 2, 2, 5, 6, 6, 5, 5, 2, 0, 0, 0, 3, 3, 3, 4, 1, 1, 5,
      2, 2, 2, 2, 0, 0, 2, 0, 0, 1, 1, 5, 3, 2, 1, 1, 2, 1, 3, 1,
      1, 5, 5, 3, 0, 13, 9, 3, 6, 6, 9, 6, 7, 5, 5
   };
   /**
    * Net stackTop change per opcode, applied after the switch; cases write their results relative
    * to the old stackTop, so each entry must match where that case leaves its result.
    */
   public static final byte[] stackDeltas = new byte[]{
      0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 1, 0, 0, -1, -1, -1,
      0, 0, 0, 0, 0, 1, 1, 1, -1, 1, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
      0, -2, 0, -2, -1, -1, 0, 0, 0, 0, -2, 1, 1, 1, -1, -3, 0, -1, 1, -1,
      -3, 1, -1, 1, 0, 3, 2, 2, 2, 2, 0, 1, 2, -1, 0
   };
   /**
    * Random source for native 3, seeded from the clock when the class loads.
    */
   public static SeededRandom rng = new SeededRandom(System.currentTimeMillis());

   /**
    * The module name is taken from the scene; nothing is parsed until load is called.
    */
   public Interpreter(Scene scene) {
      this.scene = scene;
      this.moduleName = scene.name;
   }

   public boolean isSuspended() {
      return this.suspendRequested;
   }

   /**
    * Takes effect at the next instruction boundary: execute checks the flag before decoding each
    * opcode, so the instruction that called native 8193 completes first.
    */
   public void suspend() {
      this.suspendRequested = true;
   }

   /**
    * Marks a pending result for the next resume. If no snapshot exists yet, the value itself is
    * dropped, but resultPending is still set.
    */
   public void setResult(int result) {
      this.resultPending = true;
      if (this.savedState != null) {
         // The last element of the snapshot holds the saved top of the stack, so the result
         // replaces what the suspending native left there. Example: stackTop 4 gives a 10-int
         // snapshot, and this writes state[9], which restoreState copies back to stack[4].
         this.savedState[this.savedState.length - 1] = result;
      }
   }

   public int[] saveState() {
      // Layout: five registers (frameBase, moduleIndex, pc, funcIndex, callDepth), then
      // stack[0..stackTop]; the length alone records stackTop, because restoreState recovers it as
      // length - 6.
      int[] state = new int[this.stackTop + 6];
      state[0] = this.frameBase;
      state[1] = this.moduleIndex;
      state[2] = this.pc;
      state[3] = this.funcIndex;
      state[4] = this.callDepth;
      if (this.stackTop >= 0) {
         System.arraycopy(this.stack, 0, state, 5, this.stackTop + 1);
      }

      return state;
   }

   public void restoreState(int[] state) {
      this.frameBase = state[0];
      this.moduleIndex = state[1];
      this.pc = state[2];
      this.funcIndex = state[3];
      this.callDepth = state[4];
      // funcInfoOffset is not stored in the snapshot, so it is derived again from funcIndex.
      this.funcInfoOffset = this.funcIndex * 3;
      // Inverse of the + 6 in saveState: a 10-int snapshot gives stackTop 4 and copies five values
      // back.
      this.stackTop = state.length - 6;
      if (this.stackTop >= 0) {
         System.arraycopy(state, 5, this.stack, 0, this.stackTop + 1);
      }

   }

   public void resume() {
      this.suspendRequested = false;
      if (this.savedState != null) {
         int[] state = this.savedState;
         // Cleared before restoring, so the same snapshot cannot be replayed by a later resume.
         this.savedState = null;
         this.restoreState(state);

         try {
            // execute(false) honours a new suspend request, which stores a fresh snapshot;
            // exceptions are printed and swallowed, leaving the registers where the failure
            // happened.
            this.execute(false);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   public void load(byte[] data) throws IOException {
      this.parseHeader(data);
      // Registers start empty: no stack, no frame, at the first function.
      this.stackTop = -1;
      this.frameBase = -1;
      this.pc = 0;
      this.funcIndex = 0;
      // The heap is static and is created by the first load only; later loads reuse it. Slots
      // 0..31 are the scratch ring, slot 31 doubles as the free-list sentinel, and slots 32..127
      // start out free.
      if (heapObjects == null) {
         int capacity = 128;
         ringSize = 32;
         heapObjects = new Object[capacity];
         heapNextFree = new short[capacity];

         // Chains 31 -> 32 -> ... -> 127, and the next statement closes the circle from 127 back
         // to 31.
         for(int slot = ringSize - 1; slot < capacity - 1; ++slot) {
            heapNextFree[slot] = (short)(slot + 1);
         }

         heapNextFree[capacity - 1] = (short)(ringSize - 1);
         freeHead = ringSize - 1;
      }

   }

   public void linkModules() {
      // Built only once; later calls keep the first resolution.
      if (this.modules == null) {
         this.modules = new Interpreter[this.importNames.length + 1];
         this.modules[0] = this;

         for(int i = 0; i < this.importNames.length; ++i) {
            // Import i lands at index i + 1, since index 0 is this module; the result of
            // findScript is stored as returned.
            this.modules[i + 1] = SceneManager.findScript(this.importNames[i]);
         }
      }

   }

   public void parseHeader(byte[] data) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      int magic = in.readInt();
      // The magic must match exactly; its low byte becomes the version.
      if (magic != 1162300418) {
         throw new IOException("Invalid ETF file!");
      }
      this.version = (byte)(magic & 255);
      this.loadFlags = in.readShort();
      this.moduleId = in.readShort();
      // Four header bytes, two strings and one int are read and discarded around the global and
      // stack sizes.
      in.skip(4L);
      short globalCount = in.readShort();
      short stackSize = in.readShort();
      ByteUtil.readString(in);
      ByteUtil.readString(in);
      in.readInt();
      // Section tag: the string table is optional, and the function table that follows it is
      // required.
      short section = in.readShort();
      String[] stringTable;
      if (section == 21332) {
         short stringCount = in.readShort();
         if (stringCount <= 0) {
            throw new IOException("Invalid ETF file!");
         }

         stringTable = new String[stringCount];
         // Byte total of the string entries, used to check the table.
         short remaining = in.readShort();
         short index = 0;
         while (remaining > 0) {
            if (index >= stringTable.length) {
               throw new IOException("Invalid ETF file!");
            }

            String text = ByteUtil.readString(in);
            // Each entry is charged 1 + 2 * length bytes below 128 chars and 2 + 2 * length from
            // 128 up, so "abc" costs 7. Both the count and the byte total must come out exact.
            if (text.length() < 128) {
               remaining -= 1 + 2 * text.length();
            } else {
               remaining -= 2 + 2 * text.length();
            }
            stringTable[index++] = text;
         }

         if (remaining != 0 || index != stringTable.length) {
            throw new IOException("Invalid ETF file!");
         }

         section = in.readShort();
      } else {
         stringTable = new String[0];
      }

      // Function table: each entry is a name-length byte, the name (skipped), an unsigned short
      // local count, an int code length and then the code.
      if (section == 17236) {
         short funcCount = in.readShort();
         if (funcCount <= 0) {
            throw new IOException("Invalid ETF file!");
         }

         int[] functions = new int[funcCount * 3];
         // Byte total of the whole function section; the code array gets this size, so it is at
         // least as long as all the code together.
         int codeRemaining = in.readInt();
         if (codeRemaining < 0 || codeRemaining > data.length) {
            throw new IOException("Invalid ETF file!");
         }

         byte[] codeBytes = new byte[codeRemaining];
         int codeOffset = 0;
         int entry = 0;

         for(int f = 0; f < funcCount; ++f) {
            int nameLength = in.readByte() & 255;
            // The budget is charged 1 + nameLength + 2 + 4 + codeLength per function and must end
            // at exactly 0; a 3-char name with 10 code bytes costs 20.
            --codeRemaining;
            in.skip(nameLength);
            int left = codeRemaining - nameLength;
            int localCount = in.readShort() & 65535;
            left -= 2;
            int codeLength = in.readInt();
            left -= 4;
            // A code length that would run past the code array fails the load before the copy.
            if (codeLength < 0 || codeLength > codeBytes.length - codeOffset) {
               throw new IOException("Invalid ETF file!");
            }
            // Entry layout is [nameLength << 16 | localCount, start, end]; with code lengths 10
            // and then 6, the starts are 0 and 10 and the ends are 10 and 16.
            functions[entry] = nameLength << 16 | localCount;
            functions[entry + 1] = codeOffset;
            in.read(codeBytes, codeOffset, codeLength);
            functions[entry + 2] = codeOffset + codeLength;
            codeOffset += codeLength;
            codeRemaining = left - codeLength;
            entry += 3;
         }

         if (codeRemaining != 0) {
            throw new IOException("Invalid ETF file!");
         }

         // Export and import sections exist only from version 1 on; each is a tag, an entry count
         // and a byte total, checked the same way as the string table.
         if (this.version >= 1) {
            if (in.readShort() != 17218) {
               throw new IOException("Invalid ETF file!");
            }

            short exportCount = in.readShort();
            if (exportCount < 0) {
               throw new IOException("Invalid ETF file!");
            }

            this.exportTable = new Hashtable();
            short exportBytes = in.readShort();

            for(int e = 0; e < exportCount; ++e) {
               String name = ByteUtil.readString(in);
               short left;
               if (name.length() < 128) {
                  left = (short)(exportBytes - (1 + 2 * name.length()));
               } else {
                  left = (short)(exportBytes - (2 + 2 * name.length()));
               }

               // Each export costs 2 more bytes for its function index, which is an index into
               // this module's funcInfo.
               short exportFunc = in.readShort();
               exportBytes = (short)(left - 2);
               this.exportTable.put(name, new Short(exportFunc));
            }

            if (exportBytes != 0) {
               throw new IOException("Invalid ETF file!");
            }

            if (this.loadFlags == 0) {
               this.exportCount += this.exportTable.size();
            } else {
               this.exportCount = this.exportTable.size();
            }

            if (in.readShort() != 19522) {
               throw new IOException("Invalid ETF file!");
            }

            short importCount = in.readShort();
            if (importCount < 0) {
               throw new IOException("Invalid ETF file!");
            }

            // Import names are only recorded here; linkModules resolves them later.
            this.importNames = new String[importCount];
            short importBytes = in.readShort();

            for(int m = 0; m < importCount; ++m) {
               this.importNames[m] = ByteUtil.readString(in);
               if (this.importNames[m].length() < 128) {
                  importBytes -= 1 + 2 * this.importNames[m].length();
               } else {
                  importBytes -= 2 + 2 * this.importNames[m].length();
               }
            }

            if (importBytes != 0) {
               throw new IOException("Invalid ETF file!");
            }
         }

         // Only a module loaded with loadFlags 0 gets fresh globals and a fresh stack sized from
         // the header; with other flags these fields keep what they already hold.
         if (this.loadFlags == 0) {
            this.globals = new int[globalCount & '\uffff'];
            this.stack = new int[stackSize & '\uffff'];
         }

         // strings, funcInfo and code are assigned only after every check has passed; the header
         // fields, exports and imports are set as they are read.
         this.strings = stringTable;
         this.funcInfo = functions;
         this.code = codeBytes;
         return;
      }

      // Reached when the tag after the optional string table is not the function-table tag.
      throw new IOException("Invalid ETF file!");
   }

   public void unload() {
      // Drops the per-module arrays; code, exportTable, importNames and modules are kept.
      this.globals = null;
      this.stack = null;
      this.strings = null;
      this.funcInfo = null;
   }

   private static int allocHeapSlot() {
      int slot;
      synchronized(heapLock) {
         // free list exhausted: grow the heap by half
         if (heapNextFree[freeHead] == freeHead) {
            // Growth example: 128 slots become 192, and the new slots 128..191 are chained in
            // order. The last new slot links to where the sentinel pointed (the sentinel itself),
            // and the sentinel then points to 128.
            int growth = heapObjects.length / 2;
            Object[] objects = new Object[heapObjects.length + growth];
            short[] nextFree = new short[heapObjects.length + growth];
            System.arraycopy(heapObjects, 0, objects, 0, heapObjects.length);
            System.arraycopy(heapNextFree, 0, nextFree, 0, heapObjects.length);

            for(int i = heapObjects.length; i < nextFree.length; ++i) {
               nextFree[i] = (short)(i + 1);
            }

            nextFree[nextFree.length - 1] = heapNextFree[freeHead];
            nextFree[freeHead] = (short)heapObjects.length;
            heapObjects = objects;
            heapNextFree = nextFree;
         }

         // Unlinks the first free slot: with sentinel 31 pointing to 32 and 32 pointing to 33,
         // this returns 32 and leaves 31 pointing to 33.
         slot = heapNextFree[freeHead] & '\uffff';
         heapNextFree[freeHead] = heapNextFree[slot];
      }
      return slot;
   }

   public int newHeapSlot() {
      return allocHeapSlot();
   }

   /**
    * Slots below ringSize belong to the scratch ring and never join the free list, so a request to
    * free one does nothing.
    */
   private static void freeHeapSlot(int slot) {
      synchronized(heapLock) {
         if ((slot & '\uffff') < ringSize) {
            return;
         }
         heapObjects[slot] = null;
         // Pushes the slot onto the front of the list, so the most recently freed slot is handed
         // out next.
         short next = heapNextFree[freeHead];
         heapNextFree[freeHead] = (short)slot;
         heapNextFree[slot] = next;
      }
   }

   public void releaseSlot(int slot) {
      freeHeapSlot(slot);
   }

   public int getCell(int ref) {
      // Cell reference: a set sign bit means local n at stack[frameBase + n], a clear one means
      // global n, with n in the low 30 bits. 0x80000002 reads local 2 of the current frame; 5
      // reads globals[5].
      return (ref & Integer.MIN_VALUE) == 0 ? this.globals[ref & 1073741823] : this.stack[this.frameBase + (ref & 1073741823)];
   }

   /**
    * Same encoding as getCell; opcode 50 stores stack[stackTop - 1] through the reference on top.
    */
   public void setCell(int ref, int value) {
      if ((ref & Integer.MIN_VALUE) == 0) {
         this.globals[ref & 1073741823] = value;
      } else {
         this.stack[this.frameBase + (ref & 1073741823)] = value;
      }

   }

   public int loadArrayElem(int ref, int index) {
      // An object-array handle yields an element handle, not a value: the slot and bit 30 are
      // kept, the index moves into bits 16 and up, and bit 29 is set. Slot 37 with index 3 gives
      // 0x60030025, which resolveObject turns into array[3]; it reads the index back from bits
      // 16..28, which holds indexes up to 8191.
      if ((ref & 1073741824) != 0) {
         return ref & 1073807359 | index << 16 | 536870912;
      } else {
         Object array = heapObjects[ref & '\uffff'];
         // Primitive arrays use the type in bits 16..19 (0 boolean, 1 byte, 2 short, 3 int);
         // booleans come back as 1 or 0, and any other type reads 0.
         switch(ref >> 16 & 15) {
            case 0:
               return ((boolean[])array)[index] ? 1 : 0;
            case 1:
               return ((byte[])array)[index];
            case 2:
               return ((short[])array)[index];
            case 3:
               return ((int[])array)[index];
            default:
               return 0;
         }
      }
   }

   public void storeArrayElem(int ref, int index, int value) {
      Object array = heapObjects[ref & '\uffff'];
      // Object arrays store the object that the value handle resolves to, not the int, so a string
      // handle stores the String itself.
      if ((ref & 1073741824) != 0) {
         ((Object[])array)[index] = this.resolveObject(value);
      } else {
         // Primitive stores narrow the int to the element type; a boolean element becomes true for
         // any nonzero value.
         switch(ref >> 16 & 15) {
            case 0:
               ((boolean[])array)[index] = value != 0;
               break;
            case 1:
               ((byte[])array)[index] = (byte)value;
               break;
            case 2:
               ((short[])array)[index] = (short)value;
               break;
            case 3:
               ((int[])array)[index] = value;
               break;
            default:
               break;
         }

      }
   }

   public Object resolveObject(int ref) {
      // Handle 0 stands for null.
      if (ref == 0) {
         return null;
      }
      if ((ref & Integer.MIN_VALUE) != 0) {
         // string constant, possibly from an imported module
         short owner = (short)(ref >> 16 & 32767);
         // Owner 0 is this interpreter's own table; any other owner is matched against the
         // moduleId of modules[1..], and no match gives null.
         if (owner == 0) {
            return this.strings[ref & '\uffff'];
         }
         for(int i = 1; i < this.modules.length; ++i) {
            if (owner == this.modules[i].moduleId) {
               return this.modules[i].strings[ref & '\uffff'];
            }
         }
         return null;
      }
      // Heap handles: the low 16 bits pick the slot, and the type bits are ignored except bit 30,
      // which marks object arrays.
      Object value = heapObjects[ref & '\uffff'];
      if ((ref & 1073741824) != 0) {
         Object[] array = (Object[])value;
         // Bit 29 marks an element handle made by loadArrayElem, so the element is returned
         // instead of the array.
         if ((ref & 536870912) != 0) {
            return array[ref >> 16 & 8191];
         }
         return array;
      }
      return value;
   }

   public int newArray(byte type, int length) {
      int slot = this.newHeapSlot();
      // Types 0..3 are primitive arrays, 11 makes a String[], and any other type makes an
      // Object[].
      switch(type) {
         case 0:
            heapObjects[slot] = new boolean[length];
            break;
         case 1:
            heapObjects[slot] = new byte[length];
            break;
         case 2:
            heapObjects[slot] = new short[length];
            break;
         case 3:
            heapObjects[slot] = new int[length];
            break;
         case 11:
            heapObjects[slot] = new String[length];
            break;
         default:
            heapObjects[slot] = new Object[length];
      }

      // Primitive handles carry the type in bits 16..19, so type 2 in slot 40 gives 0x20028; every
      // other array gets bit 30 and no type bits.
      return type < 4 ? slot | type << 16 : slot | 1073741824;
   }

   /**
    * Frees the slot only for a plain heap handle, one with neither the sign bit nor bits 25..30
    * set. String constants, object-array handles and their element handles stay.
    */
   public void releaseIfTemp(int ref) {
      if ((ref & -33554432) == 0) {
         this.releaseSlot(ref & '\uffff');
      }

   }

   /**
    * Puts the value in the next scratch ring slot and returns a typed handle. The cursor wraps
    * with ringSize - 1, so ringSize must stay a power of two. After 32 more stores a slot is
    * overwritten, so a script that keeps an object must move it to a permanent slot with native
    * 16. A null value gives handle 0 and uses no slot.
    */
   public static int storeHeapObject(Object value) {
      synchronized(heapLock) {
         if (value == null) {
            return 0;
         }
         heapObjects[allocCursor] = value;
         int slot = allocCursor;
         // Wraps after slot 31 back to 0, since (31 + 1) & 31 is 0.
         allocCursor = allocCursor + 1 & ringSize - 1;
         // Type bits come from the value: 0 for boolean[], 1 for byte[], 2 for short[], 3 for
         // int[], bit 30 for any Object[] including String[], and 4 (0x40000) for every other
         // object.
         if (value instanceof boolean[]) {
            return slot;
         } else if (value instanceof byte[]) {
            return slot | 65536;
         } else if (value instanceof short[]) {
            return slot | 131072;
         } else if (value instanceof int[]) {
            return slot | 196608;
         } else if (value instanceof Object[]) {
            return slot | 1073741824;
         } else {
            return slot | 262144;
         }
      }
   }

   public int binarySearch(byte[] data, int offset, int count, int keySize, int target) {
      // Searches count entries of keySize + 2 bytes starting at offset, each a key followed by a
      // 16-bit jump offset, and the keys must be sorted ascending. keySize 1 reads a signed byte,
      // 2 a short, anything else an int. Returns the offset of the matched entry, or -1 when no
      // key equals target.
      int low = 0;
      int high = count - 1;

      while(low <= high) {
         // With 5 entries and the target at entry 3: mid 2 is too small, low becomes 3, and mid 3
         // finds it on the second probe.
         int mid = low + high >> 1;
         int entry = offset + mid * (keySize + 2);
         int key;
         if (keySize == 1) {
            key = data[entry];
         } else if (keySize == 2) {
            key = ByteUtil.readShort(data, entry);
         } else {
            key = ByteUtil.readInt(data, entry);
         }

         if (key == target) {
            return ByteUtil.readShort(data, entry + keySize);
         }

         if (key < target) {
            low = mid + 1;
            continue;
         }

         high = mid - 1;
      }

      return -1;
   }

   public void execute(boolean ignoreSuspend) throws Exception {
      // Local copies of the running module's tables; every call and return reloads them, since the
      // target may live in another module.
      int[] funcTable = this.modules[this.moduleIndex].funcInfo;
      byte[] codeBytes = this.modules[this.moduleIndex].code;
      int funcEnd = funcTable[this.funcInfoOffset + 2];

      // Runs until pc leaves the current function's code or a return at call depth 0; a suspension
      // also stops the loop.
      while(this.pc < funcEnd) {
         if (!ignoreSuspend && this.suspendRequested) {
            // The snapshot is taken before the instruction at pc runs, so resume continues with
            // that instruction.
            this.savedState = this.saveState();
            break;
         }

         // Each case reads its operands from pc + 1 onward and writes results relative to the
         // current stackTop; the two table-driven updates at the bottom then move stackTop and pc,
         // unless the case sets pc itself and uses continue.
         byte op = codeBytes[this.pc];
         switch(op) {
            // Binary operators 1..11 combine stack[stackTop - 1] with the top and store the result
            // in the lower slot.
            case 1:
               this.stack[this.stackTop - 1] += this.stack[this.stackTop];
               break;
            case 2:
               this.stack[this.stackTop - 1] -= this.stack[this.stackTop];
               break;
            case 3:
               this.stack[this.stackTop - 1] *= this.stack[this.stackTop];
               break;
            // Integer division and remainder truncate toward zero; a zero divisor throws
            // ArithmeticException, which ends execute and is caught by runFunctionAt or resume.
            case 4:
               this.stack[this.stackTop - 1] /= this.stack[this.stackTop];
               break;
            case 5:
               this.stack[this.stackTop - 1] %= this.stack[this.stackTop];
               break;
            // Opcodes 6 and 7 are logical and and or that give 0 or 1, while 8 and 9 are bitwise.
            case 6:
               this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] != 0 && this.stack[this.stackTop] != 0 ? 1 : 0;
               break;
            case 7:
               this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] == 0 && this.stack[this.stackTop] == 0 ? 0 : 1;
               break;
            case 8:
               this.stack[this.stackTop - 1] &= this.stack[this.stackTop];
               break;
            case 9:
               this.stack[this.stackTop - 1] |= this.stack[this.stackTop];
               break;
            case 10:
               this.stack[this.stackTop - 1] <<= this.stack[this.stackTop];
               break;
            // >>= is an arithmetic shift, so negative values stay negative.
            case 11:
               this.stack[this.stackTop - 1] >>= this.stack[this.stackTop];
               break;
            // Opcodes 12..14 address globals by an int operand; 13 and 14 push the global plus or
            // minus a signed byte, so global 4 with byte -2 under opcode 13 pushes globals[4] - 2.
            case 12:
               ++this.globals[ByteUtil.readInt(codeBytes, this.pc + 1)];
               break;
            case 13:
               this.stack[this.stackTop + 1] = this.globals[ByteUtil.readInt(codeBytes, this.pc + 1)] + codeBytes[this.pc + 5];
               break;
            case 14:
               this.stack[this.stackTop + 1] = this.globals[ByteUtil.readInt(codeBytes, this.pc + 1)] - codeBytes[this.pc + 5];
               break;
            case 17:
               this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] == this.stack[this.stackTop] ? 1 : 0;
               break;
            case 18:
               this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] > this.stack[this.stackTop] ? 1 : 0;
               break;
            case 19:
               this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] < this.stack[this.stackTop] ? 1 : 0;
               break;
            // Opcodes 20..23 compare the top with a signed byte operand and replace it with 0 or
            // 1; 23 is the not-equal test.
            case 20:
               this.stack[this.stackTop] = this.stack[this.stackTop] == codeBytes[this.pc + 1] ? 1 : 0;
               break;
            case 21:
               this.stack[this.stackTop] = this.stack[this.stackTop] > codeBytes[this.pc + 1] ? 1 : 0;
               break;
            case 22:
               this.stack[this.stackTop] = this.stack[this.stackTop] < codeBytes[this.pc + 1] ? 1 : 0;
               break;
            case 23:
               this.stack[this.stackTop] = this.stack[this.stackTop] == codeBytes[this.pc + 1] ? 0 : 1;
               break;
            // Opcodes 24..28 address locals as stack[frameBase + n], with n an int operand.
            case 24:
               ++this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 1)];
               break;
            case 25:
               this.stack[this.stackTop + 1] = this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 1)] + codeBytes[this.pc + 5];
               break;
            case 26:
               this.stack[this.stackTop + 1] = this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 1)] - codeBytes[this.pc + 5];
               break;
            case 27:
               this.stack[this.stackTop + 1] = this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 1)];
               break;
            case 28:
               this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 1)] = this.stack[this.stackTop];
               break;
            // Pushes a copy of the value n slots below the top, n being the byte operand; n 0
            // duplicates the top.
            case 29:
               this.stack[this.stackTop + 1] = this.stack[this.stackTop - codeBytes[this.pc + 1]];
               break;
            // Jumps are unsigned 16-bit offsets from the start of the current function; continue
            // skips the common step, so pc lands exactly on the target.
            case 33:
               this.pc = funcTable[this.funcInfoOffset + 1] + (ByteUtil.readShort(codeBytes, this.pc + 1) & '\uffff');
               continue;
            // When taken, conditional jumps pop the tested value themselves, because continue
            // skips stackDeltas; when not taken, the common step adjusts the stack.
            case 34:
               if (this.stack[this.stackTop] != 0) {
                  this.pc = funcTable[this.funcInfoOffset + 1] + (ByteUtil.readShort(codeBytes, this.pc + 1) & '\uffff');
                  --this.stackTop;
                  continue;
               }
               break;
            case 35:
               if (this.stack[this.stackTop] == 0) {
                  this.pc = funcTable[this.funcInfoOffset + 1] + (ByteUtil.readShort(codeBytes, this.pc + 1) & '\uffff');
                  --this.stackTop;
                  continue;
               }
               break;
            case 36:
            case 46: {
               // function call: 36 takes the target from the code, 46 from the stack
               int argCount = codeBytes[this.pc + 1] & 255;
               int target;
               if (op == 36) {
                  target = ByteUtil.readShort(codeBytes, this.pc + 2) & '\uffff';
               } else {
                  target = this.stack[this.stackTop] & '\uffff';
                  --this.stackTop;
               }

               int targetModule;
               // Bits 12..15 of the target name a module and the low 12 bits a function in it.
               if ((target & '\uf000') != 0) {
                  targetModule = (target & '\uf000') >> 12;
                  // In the code of an imported module, module bits count in that module's own
                  // import list, so the module is found again by identity in this interpreter's
                  // list. References from opcode 63 are already remapped, which is why opcode 46
                  // skips this.
                  if (this.moduleIndex != 0 && op == 36) {
                     Interpreter imported = this.modules[this.moduleIndex].modules[targetModule];

                     for(int m = 0; m < this.modules.length; ++m) {
                        if (imported == this.modules[m]) {
                           targetModule = m;
                           break;
                        }
                     }
                  }

                  funcTable = this.modules[targetModule].funcInfo;
                  codeBytes = this.modules[targetModule].code;
                  target &= 4095;
               } else if (op == 36) {
                  targetModule = this.moduleIndex;
               } else {
                  targetModule = 0;
                  funcTable = this.modules[targetModule].funcInfo;
                  codeBytes = this.modules[targetModule].code;
               }

               // Frame example: stackTop 9, two arguments and three locals give a frame starting
               // at 8 and zeroed slots 10..12. The caller's frameBase, moduleIndex, funcIndex and
               // return pc go to 13..16, and stackTop ends at 16.
               int newFrame = this.stackTop - argCount + 1;
               int localCount = funcTable[target * 3] & '\uffff';

               for(int slot = this.stackTop + 1; slot <= this.stackTop + localCount; ++slot) {
                  this.stack[slot] = 0;
               }

               this.stackTop += localCount;
               this.stack[this.stackTop + 1] = this.frameBase;
               this.stack[this.stackTop + 2] = this.moduleIndex;
               this.stack[this.stackTop + 3] = this.funcIndex;
               // The return pc skips the call instruction: four bytes for opcode 36 (opcode,
               // count, 16-bit target) and two for opcode 46 (opcode, count).
               if (op == 36) {
                  this.stack[this.stackTop + 4] = this.pc + 4;
               } else {
                  this.stack[this.stackTop + 4] = this.pc + 2;
               }

               this.stackTop += 4;
               this.frameBase = newFrame;
               this.moduleIndex = targetModule;
               ++this.callDepth;
               this.funcIndex = target;
               this.funcInfoOffset = this.funcIndex * 3;
               this.pc = funcTable[this.funcInfoOffset + 1];
               funcEnd = funcTable[this.funcInfoOffset + 2];
               continue;
            }
            case 37: {
               // At depth 0 there is no caller frame, so the return ends execute and leaves the
               // stack as it is for the host to read.
               if (this.callDepth == 0) {
                  return;
               }

               this.pc = this.stack[this.stackTop];
               this.funcIndex = this.stack[this.stackTop - 1];
               this.moduleIndex = this.stack[this.stackTop - 2];
               funcTable = this.modules[this.moduleIndex].funcInfo;
               codeBytes = this.modules[this.moduleIndex].code;
               int oldFrame = this.frameBase;
               this.frameBase = this.stack[this.stackTop - 3];
               --this.callDepth;
               // Pops the whole frame including the arguments: with the frame at 8, stackTop
               // becomes 7 and nothing is pushed.
               this.stackTop = oldFrame - 1;
               this.funcInfoOffset = this.funcIndex * 3;
               funcEnd = funcTable[this.funcInfoOffset + 2];
               continue;
            }
            case 38: {
               if (this.callDepth == 0) {
                  return;
               }

               // The return value is on top, above the four saved words, so they sit one slot
               // lower than for opcode 37.
               int returnValue = this.stack[this.stackTop];
               this.pc = this.stack[this.stackTop - 1];
               this.funcIndex = this.stack[this.stackTop - 2];
               this.moduleIndex = this.stack[this.stackTop - 3];
               funcTable = this.modules[this.moduleIndex].funcInfo;
               codeBytes = this.modules[this.moduleIndex].code;
               int oldFrame = this.frameBase;
               this.frameBase = this.stack[this.stackTop - 4];
               --this.callDepth;
               // The value replaces the first argument: a frame at 8 leaves the result at stack[8]
               // with stackTop 8.
               this.stackTop = oldFrame;
               this.stack[this.stackTop] = returnValue;
               this.funcInfoOffset = this.funcIndex * 3;
               funcEnd = funcTable[this.funcInfoOffset + 2];
               continue;
            }
            case 39:
            case 70: {
               // native call: 70 stores the result into a local slot
               short nativeId = ByteUtil.readShort(codeBytes, this.pc + 1);
               int argCount = codeBytes[this.pc + 3] & 255;
               boolean hasResult = codeBytes[this.pc + 4] == 1;
               int[] nativeArgs = new int[argCount];
               // Arguments are copied in push order, so args[0] is the deepest one, the first
               // argument the script pushed.
               System.arraycopy(this.stack, this.stackTop - argCount + 1, nativeArgs, 0, argCount);
               this.stackTop -= argCount;
               int result;
               // Any Throwable from a native is printed and turned into result 0, so a failing
               // native does not stop the script.
               try {
                  result = this.dispatchNative(nativeId, nativeArgs);
               } catch (Throwable t) {
                  t.printStackTrace();
                  result = 0;
               }

               // Without the result flag nothing is pushed; opcode 70 writes the local and skips
               // the push.
               if (hasResult) {
                  if (op == 70) {
                     this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 5)] = result;
                     break;
                  }
                  this.stack[this.stackTop + 1] = result;
                  ++this.stackTop;
               }
               break;
            }
            // Opcodes 40 and 41 use a signed byte index operand; 41 stores stack[stackTop - 1]
            // into the array whose handle is on top.
            case 40:
               this.stack[this.stackTop] = this.loadArrayElem(this.stack[this.stackTop], codeBytes[this.pc + 1]);
               break;
            case 41:
               this.storeArrayElem(this.stack[this.stackTop], codeBytes[this.pc + 1], this.stack[this.stackTop - 1]);
               break;
            // Opcodes 42, 43, 59, 60, 71 and 72 cast the resolved handle to int[] directly, so any
            // other array type throws ClassCastException.
            case 42: {
               int[] values = (int[])this.resolveObject(this.stack[this.stackTop]);
               this.stack[this.stackTop] = values[codeBytes[this.pc + 1]];
               break;
            }
            case 43:
               ((int[])this.resolveObject(this.stack[this.stackTop]))[codeBytes[this.pc + 1] & 1073741823] = this.stack[this.stackTop - 1];
               break;
            case 44: {
               // table switch
               int low = ByteUtil.readInt(codeBytes, this.pc + 3);
               int high = ByteUtil.readInt(codeBytes, this.pc + 7);
               int value = this.stack[this.stackTop];
               // The jump counts from the instruction start plus the table length: low 2, high 4
               // and value 3 read the entry at pc + 13, and tableSize is 11 + 2 * 3 = 17, so pc
               // gains offset + 17 before the common step.
               int tableSize = 11 + 2 * (high - low + 1);
               if (value >= low && value <= high) {
                  int offset = ByteUtil.readShort(codeBytes, this.pc + 11 + (value - low) * 2) & '\uffff';
                  if (offset == 65535) {
                     this.pc += ByteUtil.readShort(codeBytes, this.pc + 1) & '\uffff';
                  } else {
                     this.pc += offset;
                  }
               } else {
                  this.pc += ByteUtil.readShort(codeBytes, this.pc + 1) & '\uffff';
               }

               this.pc += tableSize;
               break;
            }
            case 45: {
               // lookup switch
               short count = ByteUtil.readShort(codeBytes, this.pc + 3);
               byte keySize = codeBytes[this.pc + 5];
               int value = this.stack[this.stackTop];
               // As with opcode 44, pc moves by the chosen offset plus the whole table length,
               // here 6 + count * (keySize + 2); three 1-byte keys give 15.
               int tableSize = 6 + count * (keySize + 2);
               int offset = this.binarySearch(codeBytes, this.pc + 6, count, keySize, value);
               if (offset >= 0) {
                  this.pc += offset;
               } else {
                  this.pc += ByteUtil.readShort(codeBytes, this.pc + 1) & '\uffff';
               }

               this.pc += tableSize;
               break;
            }
            // Opcodes 49 and 50 go through a cell reference on top, local or global as decoded by
            // getCell.
            case 49:
               this.stack[this.stackTop] = this.getCell(this.stack[this.stackTop]);
               break;
            case 50:
               this.setCell(this.stack[this.stackTop], this.stack[this.stackTop - 1]);
               break;
            // Opcodes 51..53 push an int, a 16-bit and a signed byte immediate.
            case 51:
               this.stack[this.stackTop + 1] = ByteUtil.readInt(codeBytes, this.pc + 1);
               break;
            case 52:
               this.stack[this.stackTop + 1] = ByteUtil.readShort(codeBytes, this.pc + 1);
               break;
            case 53:
               this.stack[this.stackTop + 1] = codeBytes[this.pc + 1];
               break;
            // Opcodes 54 and 55 take the index from the stack; 55 expects the value, the array
            // handle and the index from bottom to top.
            case 54:
               this.stack[this.stackTop - 1] = this.loadArrayElem(this.stack[this.stackTop - 1], this.stack[this.stackTop]);
               break;
            case 55:
               this.storeArrayElem(this.stack[this.stackTop - 1], this.stack[this.stackTop], this.stack[this.stackTop - 2]);
               break;
            // The element type comes from the byte operand and the length from the top, which is
            // replaced by the new permanent handle.
            case 56:
               this.stack[this.stackTop] = this.newArray(codeBytes[this.pc + 1], this.stack[this.stackTop]);
               break;
            // Releases the handle on top when it names a permanent slot; ring handles, strings and
            // object arrays are left alone.
            case 57:
               this.releaseIfTemp(this.stack[this.stackTop]);
               break;
            // Allocates an int array of the 16-bit length operand in the scratch ring, so the
            // handle gets type 3.
            case 58:
               this.stack[this.stackTop + 1] = storeHeapObject(new int[ByteUtil.readShort(codeBytes, this.pc + 1)]);
               break;
            case 59: {
               int[] values = (int[])this.resolveObject(this.stack[this.stackTop - 1]);
               this.stack[this.stackTop - 1] = values[this.stack[this.stackTop] & 1073741823];
               break;
            }
            case 60:
               ((int[])this.resolveObject(this.stack[this.stackTop - 1]))[this.stack[this.stackTop] & 1073741823] = this.stack[this.stackTop - 2];
               break;
            // Opcodes 61 and 62 load and store a global by int index; 62 leaves the value for the
            // stack delta to handle.
            case 61:
               this.stack[this.stackTop + 1] = this.globals[ByteUtil.readInt(codeBytes, this.pc + 1)];
               break;
            case 62:
               this.globals[ByteUtil.readInt(codeBytes, this.pc + 1)] = this.stack[this.stackTop];
               break;
            case 63: {
               // function reference, remapped to this interpreter's module table
               short ref = ByteUtil.readShort(codeBytes, this.pc + 1);
               if (this.moduleIndex != 0) {
                  int module = (ref & '\uf000') >> 12;
                  Interpreter imported = this.modules[this.moduleIndex].modules[module];

                  for(int m = 0; m < this.modules.length; ++m) {
                     if (imported == this.modules[m]) {
                        module = m;
                        break;
                     }
                  }

                  // Example: in module 2, whose import 1 sits at index 3 here, 0x1005 becomes
                  // 0x3005.
                  ref = (short)(ref & 4095 | module << 12);
               }

               this.stack[this.stackTop + 1] = ref;
               break;
            }
            // Opcodes 65..69 push two or three values at once from locals (int index) and signed
            // byte immediates; 68 reads its local index at pc + 2 because its byte comes first.
            case 65:
               this.stack[this.stackTop + 1] = this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 1)];
               this.stack[this.stackTop + 2] = this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 5)];
               this.stack[this.stackTop + 3] = this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 9)];
               break;
            case 66:
               this.stack[this.stackTop + 1] = this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 1)];
               this.stack[this.stackTop + 2] = this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 5)];
               break;
            case 67:
               this.stack[this.stackTop + 1] = codeBytes[this.pc + 1];
               this.stack[this.stackTop + 2] = codeBytes[this.pc + 2];
               break;
            case 68:
               this.stack[this.stackTop + 1] = codeBytes[this.pc + 1];
               this.stack[this.stackTop + 2] = this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 2)];
               break;
            case 69:
               this.stack[this.stackTop + 1] = this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 1)];
               this.stack[this.stackTop + 2] = codeBytes[this.pc + 5];
               break;
            // Opcode 71 pushes an element of the int array held in a local, picked by a byte
            // index; 72 first pushes a byte and then does the same with its operands shifted by
            // one.
            case 71: {
               int[] values = (int[])this.resolveObject(this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 1)]);
               this.stack[this.stackTop + 1] = values[codeBytes[this.pc + 5]];
               break;
            }
            case 72: {
               this.stack[this.stackTop + 1] = codeBytes[this.pc + 1];
               int[] values = (int[])this.resolveObject(this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 2)]);
               this.stack[this.stackTop + 2] = values[codeBytes[this.pc + 6]];
               break;
            }
            // The index is the top plus a local, and the array handle below is replaced by the
            // element.
            case 73: {
               int index = this.stack[this.stackTop] + this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 1)];
               this.stack[this.stackTop - 1] = this.loadArrayElem(this.stack[this.stackTop - 1], index);
               break;
            }
            // The index comes from a local, and the array handle on top is replaced by the
            // element.
            case 74: {
               int index = this.stack[this.frameBase + ByteUtil.readInt(codeBytes, this.pc + 1)];
               this.stack[this.stackTop] = this.loadArrayElem(this.stack[this.stackTop], index);
               break;
            }
            // Opcodes without a case (0, 15, 16, 30..32, 47, 48, 64) only take the common step.
            default:
               break;
         }

         // Common step for every case that ends with break.
         this.stackTop += stackDeltas[op & 255];
         this.pc += instrSizes[op & 255];
      }

   }

   /**
    * Starts the function reference without arguments; synchronized on this, in addition to the
    * heapLock that runFunctionAt holds.
    */
   public synchronized void runFunction(int funcRef) {
      this.runFunctionAt(funcRef, null);
   }

   public void runFunctionAt(int funcRef, int[] args) {
      synchronized(heapLock) {
         // A nested call returns at once with nothing run; callExport clears running first when it
         // needs a nested run.
         if (this.running) {
            return;
         }
         try {
            this.running = true;
            // Function reference 3 is the resume point: with a result pending it continues the
            // suspended run, and while suspended without a result it does nothing.
            if (this.resultPending && funcRef == 3) {
               this.resultPending = false;
               this.resume();
            } else if (!this.suspendRequested || funcRef != 3) {
               // Reference layout: module index in bits 12..15 and function index in bits 0..11,
               // so 0x2007 is function 7 of modules[2].
               this.moduleIndex = funcRef >> 12 & 15;
               this.funcIndex = funcRef & 4095;
               this.funcInfoOffset = this.funcIndex * 3;
               int argCount = 0;
               if (args != null) {
                  // Arguments become locals 0.. of a frame at index 0, followed by zeroed locals;
                  // this overwrites the stack, so only a snapshot keeps an earlier run.
                  System.arraycopy(args, 0, this.stack, 0, args.length);
                  argCount += args.length;
               }

               int localCount = this.modules[this.moduleIndex].funcInfo[this.funcInfoOffset] & '\uffff';
               // Two arguments and three locals give stackTop 4, with the locals at 2..4.
               this.stackTop = -1 + localCount + argCount;
               this.frameBase = 0;
               this.callDepth = 0;

               for(int i = 0; i < localCount; ++i) {
                  this.stack[i + argCount] = 0;
               }

               this.pc = this.modules[this.moduleIndex].funcInfo[this.funcInfoOffset + 1];
               // Passing suspendRequested keeps a run made while suspended from taking a snapshot,
               // which would replace the one the later resume needs.
               this.execute(this.suspendRequested);
            }
         } catch (Exception ex) {
            ex.printStackTrace();
            return;
         } finally {
            // running is cleared however the run ends.
            this.running = false;
         }
      }
   }

   public synchronized int callExport(String name, int[] args) {
      try {
         int funcRef = -1;

         // Modules are searched in order, so an export of this module wins over an import's export
         // of the same name.
         for(int i = 0; i < this.modules.length; ++i) {
            Short exported = (Short)this.modules[i].exportTable.get(name);
            if (exported != null) {
               // Builds a function reference with the module index in bits 12..15: index 2 and
               // export 7 give 0x2007.
               funcRef = (i << 12) + exported.shortValue();
               break;
            }
         }

         if (funcRef != -1) {
            if (!this.running) {
               this.runFunctionAt(funcRef, args);
               // The result is whatever the function left on top, which is the value of a return
               // at depth 0.
               return this.stack[this.stackTop];
            }
            // nested call while already running: save and restore the current state
            int[] state = this.saveState();
            // running must be cleared, or runFunctionAt would return without running anything; the
            // stack it overwrites is restored from the snapshot afterwards.
            this.running = false;
            this.runFunctionAt(funcRef, args);
            int result = this.stack[this.stackTop];
            this.restoreState(state);
            this.running = true;
            return result;
         }
         // An unknown name gives 0, as does any exception.
         return 0;
      } catch (Exception ex) {
         ex.printStackTrace();
         return 0;
      }
   }

   public int dispatchNative(short id, int[] args) throws Exception {
      // Returns the native's int result, and 0 for natives without one and for unknown ids;
      // objects come back as scratch ring handles from storeHeapObject, so a script must move them
      // with native 16 to keep them.
      switch(id) {
         case 1:
            return this.pollKey((byte)args[0], (byte)args[1]) ? 1 : 0;
         case 2:
            return this.isIdle() ? 1 : 0;
         case 3:
            // Uniform in 0..9999.
            return randomRange(0, 10000);
         case 4:
            // Milliseconds elapsed since Game.startTime, truncated to int.
            return (int)(System.currentTimeMillis() - Game.startTime);
         case 5:
            try {
               String text = (String)this.resolveObject(args[0]);
               // A leading u means hexadecimal: "u1F" gives 31, "42" gives 42, and text that does
               // not parse gives 0.
               if (text.startsWith("u")) {
                  return Integer.parseInt(text.substring(1), 16);
               }

               return Integer.parseInt(text);
            } catch (Exception ex) {
               return 0;
            }
         case 9:
            ignoreTimer(args[0], args[1]);
            break;
         case 10:
            return (int)TextUtil.integerSqrt(args[0]);
         case 11:
            // Copies args[4] elements from the array at args[0], position args[1], into the array
            // at args[2], position args[3]; both must be arrays of compatible kinds.
            System.arraycopy(this.resolveObject(args[0]), args[1], this.resolveObject(args[2]), args[3], args[4]);
            break;
         case 13:
            // Natives 13 and 14 test a handle for non-null and null.
            return this.resolveObject(args[0]) != null ? 1 : 0;
         case 14:
            return this.resolveObject(args[0]) == null ? 1 : 0;
         case 15:
            // Decimal text of the int, as a scratch string.
            return storeHeapObject(String.valueOf(args[0]));
         case 16: {
            // move an object into a permanent heap slot
            Object value = this.resolveObject(args[0]);
            if (value == null) {
               return 0;
            }
            // A string constant or an element handle is first put in a ring slot, so that the
            // type bits are the value's own.
            if ((args[0] & -1610612736) != 0) {
               args[0] = storeHeapObject(value);
            }
            // After the optional copy, a handle without the sign bit and with a slot below 32 is
            // in the ring; that ring slot is emptied so the object stays only in its permanent
            // slot.
            boolean isTemp = (args[0] & Integer.MIN_VALUE) == 0 && (args[0] & '\uffff') < 32;
            if (isTemp) {
               heapObjects[args[0] & '\uffff'] = null;
            }

            int slot = this.newHeapSlot();
            heapObjects[slot] = value;
            // The handle's type bits are kept and only the slot changes: ring handle 0x10005 (a
            // byte[] in slot 5) becomes 0x10028 when slot 40 is handed out.
            return args[0] & -65536 | slot;
         }
         // Graphics natives take the Graphics handle in args[0] and pass the remaining arguments
         // on in order.
         case 17:
            ((Graphics)this.resolveObject(args[0])).fillRect(args[1], args[2], args[3], args[4]);
            break;
         case 18:
            ((Graphics)this.resolveObject(args[0])).drawString((String)this.resolveObject(args[1]), args[2], args[3], args[4]);
            break;
         case 19:
            ((Graphics)this.resolveObject(args[0])).setColor(args[1]);
            break;
         case 20:
            ((Graphics)this.resolveObject(args[0])).drawRect(args[1], args[2], args[3], args[4]);
            break;
         case 21:
            ((Graphics)this.resolveObject(args[0])).setClip(args[1], args[2], args[3], args[4]);
            break;
         case 22:
            return Game.screenWidth;
         case 23:
            return Game.screenHeight;
         case 24:
            ((Graphics)this.resolveObject(args[0])).drawRoundRect(args[1], args[2], args[3], args[4], args[5], args[6]);
            break;
         case 25:
            return storeHeapObject(Game.offscreen);
         case 26:
            return storeHeapObject(Image.createImage(args[0], args[1]));
         case 27:
            return storeHeapObject(((Image)this.resolveObject(args[0])).getGraphics());
         case 28:
            return ChatManager.fontHeight;
         case 29:
            return ChatManager.defaultFont.stringWidth((String)this.resolveObject(args[0]));
         case 30: {
            Object image = this.resolveObject(args[1]);
            ((Graphics)this.resolveObject(args[0])).drawImage((Image)image, args[2], args[3], args[4]);
            break;
         }
         case 32:
            return ChatManager.lineHeight;
         case 33:
            // Copies any handle into a ring handle typed by the value itself, for example a string
            // constant or an element handle.
            return storeHeapObject(this.resolveObject(args[0]));
         case 34:
            return storeHeapObject((new StringBuffer()).append((String)this.resolveObject(args[0])).append((String)this.resolveObject(args[1])).toString());
         case 35: {
            String text = (String)this.resolveObject(args[0]);
            if (text == null) {
               return 0;
            }

            return text.length();
         }
         case 36:
            // Takes a start and a length, not a start and an end: "abcdefg" with 2 and 3 gives
            // "cde".
            return storeHeapObject(((String)this.resolveObject(args[0])).substring(args[1], args[1] + args[2]));
         case 37:
            // indexOf searching from position args[2]; -1 when absent.
            return ((String)this.resolveObject(args[0])).indexOf((String)this.resolveObject(args[1]), args[2]);
         case 38:
            // Appends the int in decimal.
            return storeHeapObject((new StringBuffer()).append((String)this.resolveObject(args[0])).append(args[1]).toString());
         case 39:
            return ((String)this.resolveObject(args[0])).equals((String)this.resolveObject(args[1])) ? 1 : 0;
         case 40:
            // The char's code as an int.
            return ((String)this.resolveObject(args[0])).charAt(args[1]);
         case 41:
            return storeHeapObject(((String)this.resolveObject(args[0])).trim());
         case 42:
            // Decodes the byte[] with the charset named by args[1].
            return storeHeapObject(new String((byte[])this.resolveObject(args[0]), (String)this.resolveObject(args[1])));
         case 43:
            // Replaces every occurrence of the first char of args[1] with the first char of
            // args[2].
            return storeHeapObject(((String)this.resolveObject(args[0])).replace(((String)this.resolveObject(args[1])).charAt(0), ((String)this.resolveObject(args[2])).charAt(0)));
         case 44: {
            String text = (String)this.resolveObject(args[0]);
            return storeHeapObject((new StringBuffer()).append(text).append((char)args[1]).toString());
         }
         case 45: {
            // UTF-8 bytes of the string without the length prefix
            String text = (String)this.resolveObject(args[0]);
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytesOut);
            out.writeUTF(text);
            out.flush();
            byte[] encoded = bytesOut.toByteArray();
            // writeUTF puts a 2-byte length in front, so "hi" encodes to 4 bytes and the result
            // keeps the last 2.
            byte[] result = new byte[encoded.length - 2];
            System.arraycopy(encoded, 2, result, 0, encoded.length - 2);
            return storeHeapObject(result);
         }
         case 46:
            return ((String)this.resolveObject(args[0])).indexOf((String)this.resolveObject(args[1]));
         // Splits on the first char of args[1]; native 8208 does the same.
         case 47:
            return storeHeapObject(TextUtil.splitOn((String)this.resolveObject(args[0]), ((String)this.resolveObject(args[1])).charAt(0)));
         case 48:
            return ((String)this.resolveObject(args[0])).startsWith((String)this.resolveObject(args[1])) ? 1 : 0;
         case 65:
            return storeHeapObject(Sprite.load((String)this.resolveObject(args[0])));
         case 66:
            return storeHeapObject(Sprite.fromBytes((byte[])this.resolveObject(args[0])));
         case 67:
            return storeHeapObject(Sprite.fromBytesWithData((byte[])this.resolveObject(args[0]), (byte[])this.resolveObject(args[1])));
         case 71:
            ((Sprite)this.resolveObject(args[0])).draw((Graphics)this.resolveObject(args[1]), args[2], args[3], args[4], args[5]);
            break;
         case 72:
            ((Sprite)this.resolveObject(args[0])).draw((Graphics)this.resolveObject(args[1]), args[2], args[3], args[4], args[5], args[6]);
            break;
         case 73:
            return ((Sprite)this.resolveObject(args[0])).getFrameHeight(args[1]);
         case 74:
            return ((Sprite)this.resolveObject(args[0])).getFrameWidth(args[1]);
         case 75:
            return ((Sprite)this.resolveObject(args[0])).getFrameCount();
         case 79:
            return storeHeapObject(Game.findObject((short)args[0], (short)args[1]));
         case 81:
            // Stream natives 81..96: 81 reads over a byte[], 82 makes an empty buffer, and each
            // write native wraps the buffer in a new DataOutputStream that writes straight through
            // to it.
            return storeHeapObject(new DataInputStream(new ByteArrayInputStream((byte[])this.resolveObject(args[0]))));
         case 82:
            return storeHeapObject(new ByteArrayOutputStream());
         case 83:
            return ((DataInputStream)this.resolveObject(args[0])).readInt();
         case 84:
            return ((DataInputStream)this.resolveObject(args[0])).readShort();
         case 85:
            return ((DataInputStream)this.resolveObject(args[0])).readByte();
         case 86:
            return ((DataInputStream)this.resolveObject(args[0])).readBoolean() ? 1 : 0;
         case 87:
            return storeHeapObject(((DataInputStream)this.resolveObject(args[0])).readUTF());
         case 88:
            (new DataOutputStream((ByteArrayOutputStream)this.resolveObject(args[0]))).writeInt(args[1]);
            break;
         case 89:
            (new DataOutputStream((ByteArrayOutputStream)this.resolveObject(args[0]))).writeShort((short)args[1]);
            break;
         case 90:
            (new DataOutputStream((ByteArrayOutputStream)this.resolveObject(args[0]))).writeUTF((String)this.resolveObject(args[1]));
            break;
         case 91:
            (new DataOutputStream((ByteArrayOutputStream)this.resolveObject(args[0]))).writeByte((byte)args[1]);
            break;
         case 92:
            (new DataOutputStream((ByteArrayOutputStream)this.resolveObject(args[0]))).writeBoolean(args[1] != 0);
            break;
         case 93:
            return ((ByteArrayOutputStream)this.resolveObject(args[0])).size();
         case 94:
            return storeHeapObject(((ByteArrayOutputStream)this.resolveObject(args[0])).toByteArray());
         case 95:
            ((DataInputStream)this.resolveObject(args[0])).readFully((byte[])this.resolveObject(args[1]));
            break;
         case 96:
            (new DataOutputStream((ByteArrayOutputStream)this.resolveObject(args[0]))).write((byte[])this.resolveObject(args[1]));
            break;
         // The form reports its commands to commandAction, which records the label for native 103
         // and hands result 1 to a suspended script.
         case 97: {
            Form form = new Form((String)this.resolveObject(args[0]));
            form.setCommandListener(this);
            return storeHeapObject(form);
         }
         case 98: {
            Form form = (Form)this.resolveObject(args[0]);
            String label = (String)this.resolveObject(args[1]);
            String text = (String)this.resolveObject(args[2]);
            // args[3] and args[4] are the TextField's maximum size and constraints.
            form.append(new TextField(label, text, args[3], args[4]));
            break;
         }
         case 99: {
            Form form = (Form)this.resolveObject(args[0]);
            String label = (String)this.resolveObject(args[1]);
            // Command type args[2] and priority args[3].
            form.addCommand(new Command(label, args[2], args[3]));
            break;
         }
         case 100: {
            Form form = (Form)this.resolveObject(args[0]);
            // Shows the form and forgets the previous command, so native 103 gives 0 until a
            // command is pressed.
            Game.display.setCurrent(form);
            this.lastCommandLabel = null;
            break;
         }
         case 101: {
            // Text of the TextField at item index args[1]; a null text becomes the empty string.
            String text = ((TextField)((Form)this.resolveObject(args[0])).get(args[1])).getString();
            if (text == null) {
               text = "";
            }

            return storeHeapObject(text);
         }
         case 102: {
            Form form = (Form)this.resolveObject(args[0]);
            // Sets the canvas flag only when this form is the one on screen.
            if (iTimesMIDlet.display.getCurrent() == form) {
               Game.restoreCanvas = true;
            }
            break;
         }
         case 103:
            return storeHeapObject(this.lastCommandLabel);
         case 104: {
            Form form = (Form)this.resolveObject(args[0]);
            String label = (String)this.resolveObject(args[1]);
            String[] choices = (String[])this.resolveObject(args[3]);
            // ChoiceGroup of type args[2] with the String[] at args[3] and no images.
            form.append(new ChoiceGroup(label, args[2], choices, null));
            break;
         }
         case 105:
            ((ChoiceGroup)((Form)this.resolveObject(args[0])).get(args[1])).setSelectedFlags((boolean[])this.resolveObject(args[2]));
            break;
         case 106: {
            ChoiceGroup group = (ChoiceGroup)((Form)this.resolveObject(args[0])).get(args[1]);
            // Selection flags, one per choice, as a new boolean[] in the ring.
            boolean[] flags = new boolean[group.size()];
            group.getSelectedFlags(flags);
            return storeHeapObject(flags);
         }
         case 107:
            return ((ChoiceGroup)((Form)this.resolveObject(args[0])).get(args[1])).getSelectedIndex();
         case 108:
            ((Form)this.resolveObject(args[0])).append((String)this.resolveObject(args[1]));
            break;
         case 109:
            ((ChoiceGroup)((Form)this.resolveObject(args[0])).get(args[1])).setSelectedIndex(args[2], true);
            break;
         case 110: {
            Form form = (Form)this.resolveObject(args[0]);
            String label = (String)this.resolveObject(args[1]);
            String text = (String)this.resolveObject(args[2]);
            StringItem item = new StringItem(label, text);
            form.append(item);
            return storeHeapObject(item);
         }
         case 111: {
            StringItem item = (StringItem)this.resolveObject(args[0]);
            String label = (String)this.resolveObject(args[1]);
            String text = (String)this.resolveObject(args[2]);
            item.setLabel(label);
            item.setText(text);
            break;
         }
         case 112: {
            // keep the unsent chat text before leaving the form
            Displayable current = iTimesMIDlet.display.getCurrent();
            if (current instanceof Form) {
               // Only the form's first item is read, and only when it is a TextField; the canvas
               // flag is set for any form on screen.
               Item item = ((Form)current).get(0);
               if (item instanceof TextField) {
                  String text = ((TextField)item).getString();
                  if (text == null) {
                     text = "";
                  }

                  GlobalStore.putString("chat_uncomplete_msg", text);
               }

               Game.restoreCanvas = true;
            }
            break;
         }
         case 113:
            // Packet natives 113..141 read and write a DataWriter; 114 gives its type byte as
            // 0..255.
            return storeHeapObject(new DataWriter((byte)args[0]));
         case 114:
            return ((DataWriter)this.resolveObject(args[0])).packetType & 255;
         case 115:
            ((DataWriter)this.resolveObject(args[0])).reset();
            break;
         case 116:
            return ((DataWriter)this.resolveObject(args[0])).readInt();
         case 117:
            return ((DataWriter)this.resolveObject(args[0])).readShort();
         case 118:
            return ((DataWriter)this.resolveObject(args[0])).readByte();
         case 119:
            return ((DataWriter)this.resolveObject(args[0])).readBoolean() ? 1 : 0;
         case 120:
            return storeHeapObject(((DataWriter)this.resolveObject(args[0])).readString());
         case 121:
            ((DataWriter)this.resolveObject(args[0])).writeInt(args[1]);
            break;
         case 122:
            ((DataWriter)this.resolveObject(args[0])).writeShort((short)args[1]);
            break;
         case 123:
            ((DataWriter)this.resolveObject(args[0])).writeString((String)this.resolveObject(args[1]));
            break;
         case 124:
            ((DataWriter)this.resolveObject(args[0])).writeByte((byte)args[1]);
            break;
         case 125:
            ((DataWriter)this.resolveObject(args[0])).writeBoolean(args[1] != 0);
            break;
         case 126:
            return storeHeapObject(((DataWriter)this.resolveObject(args[0])).readIntArray());
         case 127:
            return storeHeapObject(((DataWriter)this.resolveObject(args[0])).readShortArray());
         case 128:
            return storeHeapObject(((DataWriter)this.resolveObject(args[0])).readByteArray());
         case 129:
            return storeHeapObject(((DataWriter)this.resolveObject(args[0])).readStringArray());
         case 130:
            return storeHeapObject(((DataWriter)this.resolveObject(args[0])).readBooleanArray());
         case 131:
            ((DataWriter)this.resolveObject(args[0])).writeIntArray((int[])this.resolveObject(args[1]));
            break;
         case 132:
            ((DataWriter)this.resolveObject(args[0])).writeShortArray((short[])this.resolveObject(args[1]));
            break;
         case 133:
            ((DataWriter)this.resolveObject(args[0])).writeStringArray((String[])this.resolveObject(args[1]));
            break;
         case 134:
            ((DataWriter)this.resolveObject(args[0])).writeBooleanArray((boolean[])this.resolveObject(args[1]));
            break;
         case 135:
            ((DataWriter)this.resolveObject(args[0])).writeByteArray((byte[])this.resolveObject(args[1]));
            break;
         case 136: {
            DataWriter packet = (DataWriter)this.resolveObject(args[0]);
            packet.finish();
            // finish comes before sending, and the native returns what sendPacket returns; 139
            // queues the finished packet on ChatManager.outQueue instead.
            return ChatManager.sendPacket(packet);
         }
         case 137:
            return storeHeapObject(Game.session);
         case 138:
            ((DataWriter)this.resolveObject(args[0])).needsReply = args[1] == 1;
            break;
         case 139: {
            DataWriter packet = (DataWriter)this.resolveObject(args[0]);
            packet.finish();
            ChatManager.outQueue.addElement(packet);
            break;
         }
         case 140:
            return ((DataWriter)this.resolveObject(args[0])).sequence;
         case 141:
            ((DataWriter)this.resolveObject(args[0])).silent = args[1] == 1;
            break;
         case 142:
            // 1 when loadState is negative and no scene named ui_loading is open.
            return Game.loadState < 0 && !SceneManager.isSceneOpen("ui_loading") ? 1 : 0;
         case 145:
            return storeHeapObject(new Vector());
         case 146:
            return ((Vector)this.resolveObject(args[0])).size();
         // Collection natives store resolved objects, so a String or an array is kept as itself,
         // and reading it back with 149 or 163 gives a new ring handle.
         case 147:
            ((Vector)this.resolveObject(args[0])).addElement(this.resolveObject(args[1]));
            break;
         case 148:
            ((Vector)this.resolveObject(args[0])).removeElementAt(args[1]);
            break;
         case 149:
            return storeHeapObject(((Vector)this.resolveObject(args[0])).elementAt(args[1]));
         case 150:
            ((Vector)this.resolveObject(args[0])).removeAllElements();
            break;
         case 151:
            ((Vector)this.resolveObject(args[0])).insertElementAt(this.resolveObject(args[1]), args[2]);
            break;
         case 152: {
            Vector vector = (Vector)this.resolveObject(args[0]);
            Object[] elements = new Object[vector.size()];
            vector.copyInto(elements);
            // Copies the elements into a new Object[], whose handle has bit 30, so opcodes 40 and
            // 54 give element handles into it.
            return storeHeapObject(elements);
         }
         case 161:
            return storeHeapObject(new Hashtable());
         case 162:
            ((Hashtable)this.resolveObject(args[0])).put(this.resolveObject(args[1]), this.resolveObject(args[2]));
            break;
         case 163:
            return storeHeapObject(((Hashtable)this.resolveObject(args[0])).get(this.resolveObject(args[1])));
         case 164:
            ((Hashtable)this.resolveObject(args[0])).remove(this.resolveObject(args[1]));
            break;
         case 165: {
            Hashtable table = (Hashtable)this.resolveObject(args[0]);
            int size = table.size();
            Enumeration keys = table.keys();
            Object[] keyArray = new Object[size];
            int count = 0;

            // Stops at the size taken before enumerating, so the key array cannot overflow.
            while(keys.hasMoreElements() && count < size) {
               keyArray[count++] = keys.nextElement();
            }

            return storeHeapObject(keyArray);
         }
         case 166:
            ((Hashtable)this.resolveObject(args[0])).clear();
            break;
         case 167:
            return ((Hashtable)this.resolveObject(args[0])).size();
         case 177:
            System.out.println(args[0]);
            break;
         case 178:
            System.out.println(this.resolveObject(args[0]).toString());
            break;
         case 179:
            return storeHeapObject(new Integer(args[0]));
         case 180:
            return storeHeapObject(ChatManager.splitFields(args[0], (String)this.resolveObject(args[1])));
         case 181:
            return (short)args[0];
         case 182:
            return (byte)args[0];
         case 183:
            // Empties every ring slot (ringSize is 32) before asking for garbage collection; ring
            // handles still held by scripts then resolve to null.
            for(int slot = 31; slot >= 0; --slot) {
               heapObjects[slot] = null;
            }

            System.gc();
            break;
         case 193:
            // Array length, 1 for any other object, 0 for null.
            return this.sizeOf(this.resolveObject(args[0]));
         case 194:
            // Unboxes an Integer such as one made by native 179.
            return (Integer)this.resolveObject(args[0]);
         case 195:
            return storeHeapObject(ResourceStore.readResource((String)this.resolveObject(args[0])));
         case 196:
            return storeHeapObject(TextUtil.wrapPlain((String)this.resolveObject(args[0]), args[1], ChatManager.defaultFont));
         case 197:
            return storeHeapObject(TextUtil.wrapText((String)this.resolveObject(args[0]), args[1], ChatManager.defaultFont));
         case 198:
            TextUtil.enqueue(args);
            break;
         case 199:
            return TextUtil.consumeCode();
         case 200:
            return TextUtil.hoveredValue();
         case 201:
            TextUtil.initQueue();
            break;
         case 202:
            // Sets bit 2 * args[0] of the 64-bit key mask, so 3 sets bit 6.
            Game.keyMask |= 1L << (args[0] << 1);
            break;
         case 203:
            return TextUtil.dragDirectionFor(args[0]);
         case 204:
            return TextUtil.takeDragSteps(args[0]);
         case 206:
            UiAssets.fillPattern((Graphics)this.resolveObject(args[0]), args[1], args[2], args[3], args[4], args[5]);
            break;
         case 207:
            Game.clearInput();
            break;
         case 208:
            return TextUtil.touchStartX;
         case 209:
            return TextUtil.touchStartY;
         case 210:
            TextUtil.setBounds(args);
            break;
         case 224:
            return storeHeapObject(ResourceStore.readRecordStore((String)this.resolveObject(args[0])));
         case 225:
            return ResourceStore.writeRecordStore((String)this.resolveObject(args[0]), (byte[])this.resolveObject(args[1])) ? 1 : 0;
         case 226:
            ResourceStore.deleteRecordStore((String)this.resolveObject(args[0]));
            break;
         case 227:
            return Game.soundOn ? 1 : 0;
         case 352: {
            TextField field = (TextField)((Form)this.resolveObject(args[0])).get(args[1]);
            String text = (String)this.resolveObject(args[2]);
            if (text == null) {
               text = "";
            }

            field.setString(text);
            break;
         }
         // Natives 4096..4102 read and write GlobalStore entries by string key.
         case 4096:
            GlobalStore.remove((String)this.resolveObject(args[0]));
            break;
         case 4097:
            GlobalStore.putInt((String)this.resolveObject(args[0]), args[1]);
            break;
         case 4098:
            GlobalStore.putString((String)this.resolveObject(args[0]), (String)this.resolveObject(args[1]));
            break;
         case 4099:
            return GlobalStore.getInt((String)this.resolveObject(args[0]));
         case 4100:
            return storeHeapObject(GlobalStore.getString((String)this.resolveObject(args[0])));
         case 4101:
            return storeHeapObject(GlobalStore.getObject((String)this.resolveObject(args[0])));
         case 4102:
            GlobalStore.putObject((String)this.resolveObject(args[0]), this.resolveObject(args[1]));
            break;
         // Scene natives 4353..4372 act on the owning scene; 4365, 4366 and 4371 act on the
         // interpreter held as the scene's prompt.
         case 4353:
            this.scene.backgroundDrawn = args[0] == 1;
            break;
         case 4354:
            this.scene.finished = true;
            break;
         case 4355:
            this.scene.openMenu((String)this.resolveObject(args[0]), (Object[])this.resolveObject(args[1]), args[2], args[3], args[4], args[5] == 1, (byte)args[6], args[7]);
            break;
         case 4356:
            return this.scene.menu != null ? 1 : 0;
         case 4357:
            this.scene.menu = null;
            break;
         case 4358:
            this.scene.showPrompt((String)this.resolveObject(args[0]), args[1] == 1, args[2] == 1, args[3] == 1);
            break;
         case 4359:
            return this.scene.prompt != null ? 1 : 0;
         case 4360:
            this.scene.prompt = null;
            break;
         case 4361:
            return this.scene.result;
         case 4362:
            SceneManager.requestLoad((String)this.resolveObject(args[0]), args[1] == 1);
            break;
         case 4363:
            SceneManager.closeScenesAbove(this.scene, args[0]);
            break;
         case 4364:
            this.scene.setSelection(args[0]);
            break;
         case 4365:
            this.scene.prompt.linkModules();
            break;
         case 4366:
            this.scene.prompt.unload();
            break;
         case 4367:
            this.scene.active = args[0] == 1;
            break;
         case 4368:
            this.scene.released = args[0] == 1;
            if (this.scene.released) {
               SceneManager.bringToFront(this.scene);
            }
            break;
         case 4369:
            Scene.drawBackground((Graphics)this.resolveObject(args[0]));
            break;
         case 4370:
            ChatManager.drawPanel((Graphics)this.resolveObject(args[0]), args[1], args[2], args[3], args[4], args[5] == 1, args[6], args[7], args[8]);
            break;
         case 4371:
            // Hands a result to the prompt's interpreter, so its next runFunctionAt(3) resumes it.
            this.scene.prompt.setResult(args[0]);
            break;
         case 4372:
            if (this.scene.menu != null) {
               // The menu keeps the whole argument array.
               this.scene.menu.params = args;
            }
            break;
         // Natives 4609..4623 pass through to Game.soundPlayer.
         case 4609:
            Game.soundPlayer.setVolume((short)args[0], (short)args[1]);
            break;
         case 4610:
            Game.soundPlayer.load((String)this.resolveObject(args[0]));
            break;
         case 4611:
            Game.soundPlayer.play((String)this.resolveObject(args[0]), args[1] == 1);
            break;
         case 4612:
            Game.soundPlayer.unload((String)this.resolveObject(args[0]));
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
            return storeHeapObject(Game.soundPlayer.currentName());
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
            return Game.soundPlayer.isEnabled() ? 1 : 0;
         case 4622:
            Game.soundPlayer.mute();
            break;
         case 4623:
            Game.soundPlayer.unmute();
            break;
         case 8192:
            return storeHeapObject(TextUtil.splitLines((String)this.resolveObject(args[0])));
         case 8193:
            // Only sets the flag; execute stops before the next instruction. If the call has the
            // result flag, its pushed 0 is the top of the snapshot, which setResult later
            // overwrites.
            this.suspend();
            break;
         case 8194:
            this.setResult(args[0]);
            break;
         case 8195:
            return storeHeapObject(Integer.toHexString(args[0]));
         case 8196:
            // Seconds since the epoch, truncated to int.
            return (int)(System.currentTimeMillis() / 1000L);
         case 8208:
            return storeHeapObject(TextUtil.splitOn((String)this.resolveObject(args[0]), ((String)this.resolveObject(args[1])).charAt(0)));
         case 8210:
            Game.exitRequested = true;
            break;
         case 8211:
            ChatManager.disconnect();
            break;
         case 8212:
            ((AsyncLoader)this.resolveObject(args[0])).listener = null;
            break;
         case 8215:
            iTimesMIDlet.instance.platformRequest((String)this.resolveObject(args[0]));
            break;
         case 8216:
            AsyncLoader.obtain((byte)6, (String)this.resolveObject(args[0]), this).start();
            break;
         case 8217: {
            String path = (String)this.resolveObject(args[0]);
            if (args[1] == 1) {
               // A 1 in args[1] puts "p" in front of the path.
               path = (new StringBuffer()).append("p").append(path).toString();
            }

            AsyncLoader loader = AsyncLoader.obtain((byte)5, path, this);
            // Post data comes from args[2] and headers from args[3]; native 18029 takes them the
            // other way round and registers no listener.
            loader.postData = (byte[])this.resolveObject(args[2]);
            loader.headers = (Hashtable)this.resolveObject(args[3]);
            loader.start();
            return storeHeapObject(loader);
         }
         case 8218:
            return storeHeapObject(((AsyncLoader)this.resolveObject(args[0])).getResult());
         case 8220:
            return (int)Game.serverTime;
         case 8221:
            // Bitwise complement: 0 gives -1.
            return ~args[0];
         case 8222:
            ((Graphics)this.resolveObject(args[0])).drawLine(args[1], args[2], args[3], args[4]);
            break;
         case 8223:
            ((Graphics)this.resolveObject(args[0])).fillRoundRect(args[1], args[2], args[3], args[4], args[5], args[6]);
            break;
         case 8224:
            // The anchor is fixed at 20, Graphics.TOP | Graphics.LEFT.
            Game.drawOutlinedString((Graphics)this.resolveObject(args[0]), (String)this.resolveObject(args[1]), args[2], args[3], 20, args[4], args[5]);
            break;
         case 8226:
            // The two strings are joined with a newline into one loader argument.
            AsyncLoader.obtain((byte)7, (new StringBuffer()).append((String)this.resolveObject(args[0])).append("\n").append((String)this.resolveObject(args[1])).toString(), this).start();
            break;
         case 8227:
            UiAssets.fillPatternWithStyle((Graphics)this.resolveObject(args[0]), args[1], args[2], args[3], args[4], args[5], (byte)args[6]);
            break;
         case 8249: {
            // Any nonzero args[1] selects Graphics.DOTTED (1), and zero selects Graphics.SOLID
            // (0).
            int style = args[1] != 0 ? 1 : 0;
            ((Graphics)this.resolveObject(args[0])).setStrokeStyle(style);
            break;
         }
         case 12289:
            Game.repaintAll();
            break;
         case 12291:
            ScriptEvents.showMessage((String)this.resolveObject(args[0]), (byte)args[1]);
            break;
         case 12296:
            Game.drawFrame((Graphics)this.resolveObject(args[0]), args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8]);
            break;
         case 12297: {
            // 0 without pointer, 1 with pointer but no drag, 2 with drag; 4 is added for pointer
            // without drag in control mode 1, which gives 5.
            int inputFlags = Game.pointerSupported ? (Game.dragSupported ? 2 : 1) : 0;
            if (inputFlags == 1 && Game.controlMode == 1) {
               inputFlags |= 4;
            }

            return inputFlags;
         }
         case 12298:
            return TextUtil.drawTextBlock((Graphics)this.resolveObject(args[0]), (String)this.resolveObject(args[1]), args[2], args[3], args[4], args[5]);
         case 12299:
            return UiAssets.drawNumber((String)this.resolveObject(args[1]), (Graphics)this.resolveObject(args[0]), args[2], args[3], UiAssets.numberStyle);
         case 12300:
            Game.mapView.scrollTo(args[0], args[1], args[2] == 1);
            break;
         case 12301:
            return Game.mapId;
         case 12302:
            Game.playAnimation((short)args[0], args[1], args[2], args[3] == 1);
            break;
         case 12303:
            return storeHeapObject(Game.player.getHitBox());
         case 12304: {
            int[] first = (int[])this.resolveObject(args[0]);
            int[] second = (int[])this.resolveObject(args[1]);
            // Uses the first four ints of each array.
            return Game.intersects(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]) ? 1 : 0;
         }
         case 12305:
            Game.setFocus(args[0]);
            break;
         case 12306:
            Game.mapView.centerOnPlayer();
            break;
         case 12307:
            return Game.tick;
         case 12308:
            Game.openDialog(args[0]);
            break;
         case 12309:
            Game.closeDialog(args[0]);
            break;
         case 12310:
            Game.resetView();
            break;
         case 12311:
            return Game.loadState;
         case 12318:
            return storeHeapObject(Game.settings);
         case 12319:
            Game.settings = (short[])this.resolveObject(args[0]);
            Game.applySettings();
            break;
         case 12320:
            Game.cachedImage = null;
            break;
         case 12321:
            if (args[1] == 1) {
               ChatBox.addEntry(args[0]);
               break;
            }

            ChatBox.removeEntry(args[0]);
            break;
         case 12322:
            ChatBox.show((String[])this.resolveObject(args[0]), args[1], (Sprite)this.resolveObject(args[2]), args[3]);
            break;
         case 12323:
         case 12324:
            // Both ids flip altView and advance viewStep through 0..4.
            Game.altView = !Game.altView;
            ++Game.viewStep;
            Game.viewStep %= 5;
            break;
         case 12325:
            // speedLevel cycles 0, 1, 2, 0.
            ++Game.speedLevel;
            if (Game.speedLevel > 2) {
               Game.speedLevel = 0;
            }
            break;
         case 12326:
            return storeHeapObject(Game.hud.getItems());
         case 12327:
            return ChatManager.hasContact((String)this.resolveObject(args[0])) ? 1 : 0;
         case 12328:
            Game.jumpTo((short)args[0], (short)args[1]);
            break;
         case 12352:
            Scene.backgroundColor = args[0];
            break;
         case 12353:
            UiAssets.borderColors = (int[])this.resolveObject(args[0]);
            break;
         case 12357:
            return storeHeapObject(ChatManager.defaultFont);
         case 12358:
            ((Graphics)this.resolveObject(args[0])).setFont((Font)this.resolveObject(args[1]));
            break;
         case 12544:
            return ((BattleSprite2)this.resolveObject(args[0])).handle;
         case 12545:
            return storeHeapObject(((BattleSprite2)this.resolveObject(args[0])).frameSet);
         case 12546:
            ((BattleSprite2)this.resolveObject(args[0])).setFrameSet((Sprite)this.resolveObject(args[1]));
            break;
         case 12547:
            return storeHeapObject(((BattleSprite2)this.resolveObject(args[0])).animation);
         case 12548:
            ((BattleSprite2)this.resolveObject(args[0])).setAnimation((SpriteSheet)this.resolveObject(args[1]));
            break;
         case 12549:
            return ((BattleSprite2)this.resolveObject(args[0])).imageId;
         case 12550:
            ((BattleSprite2)this.resolveObject(args[0])).imageId = args[1];
            break;
         case 12551:
            return storeHeapObject(((BattleSprite2)this.resolveObject(args[0])).frameSeq);
         case 12552:
            ((BattleSprite2)this.resolveObject(args[0])).frameSeq = (byte[])this.resolveObject(args[1]);
            break;
         case 12553:
            return ((BattleSprite2)this.resolveObject(args[0])).x;
         case 12554:
            ((BattleSprite2)this.resolveObject(args[0])).x = (short)args[1];
            break;
         case 12555:
            return ((BattleSprite2)this.resolveObject(args[0])).y;
         case 12556:
            ((BattleSprite2)this.resolveObject(args[0])).y = (short)args[1];
            break;
         case 12557:
            return ((BattleSprite2)this.resolveObject(args[0])).width;
         case 12558:
            ((BattleSprite2)this.resolveObject(args[0])).width = (short)args[1];
            break;
         case 12559:
            return ((BattleSprite2)this.resolveObject(args[0])).height;
         case 12560:
            ((BattleSprite2)this.resolveObject(args[0])).height = (short)args[1];
            break;
         case 12561: {
            BattleSprite2 sprite = (BattleSprite2)this.resolveObject(args[0]);
            sprite.moveBy((byte)args[1], (byte)args[2]);
            if (sprite == Game.player) {
               Game.player.setMode((byte)5);
            }
            break;
         }
         case 12562: {
            BattleSprite2 sprite = (BattleSprite2)this.resolveObject(args[0]);
            sprite.addPathPoint((short)args[1], (short)args[2]);
            if (sprite == Game.player) {
               Game.player.setMode((byte)5);
            }
            break;
         }
         case 12563:
            ((BattleSprite2)this.resolveObject(args[0])).target = null;
            break;
         case 12564:
            ((BattleSprite2)this.resolveObject(args[0])).reloadAnimation();
            break;
         case 12566:
            return storeHeapObject(((BattleSprite2)this.resolveObject(args[0])).text);
         case 12567:
            ((BattleSprite2)this.resolveObject(args[0])).text = (String)this.resolveObject(args[1]);
            break;
         case 12568:
            return storeHeapObject(((BattleSprite2)this.resolveObject(args[0])).badges);
         case 12569:
            ((BattleSprite2)this.resolveObject(args[0])).setBadges((byte[])this.resolveObject(args[1]));
            break;
         case 12570:
            return ((BattleSprite2)this.resolveObject(args[0])).outlined ? 1 : 0;
         case 12571:
            ((BattleSprite2)this.resolveObject(args[0])).outlined = args[1] == 1;
            break;
         case 12572:
            return ((BattleSprite2)this.resolveObject(args[0])).visible ? 1 : 0;
         case 12573:
            ((BattleSprite2)this.resolveObject(args[0])).visible = args[1] == 1;
            break;
         case 12574:
            ((BattleSprite2)this.resolveObject(args[0])).direction = (byte)args[1];
            break;
         case 12575:
            // Writes args[1..3] into the group of three at index args[4], so group 1 fills
            // targetPos[3..5].
            for(int i = 0; i < 3; ++i) {
               ((BattleSprite2)this.resolveObject(args[0])).targetPos[i + args[4] * 3] = (short)args[i + 1];
            }
            break;
         case 12576:
            ((BattleSprite2)this.resolveObject(args[0])).cacheCamera(true);
            break;
         case 12800:
            if (Game.player == null) {
               return 0;
            }

            return Game.player.handle;
         case 12801: {
            PetSprite pet = ((PlayerSprite)this.resolveObject(args[0])).pet;
            if (pet == null) {
               return 0;
            }

            return pet.handle;
         }
         case 12802:
            ((PlayerSprite)this.resolveObject(args[0])).setPet((PetSprite)this.resolveObject(args[1]));
            break;
         case 12808:
            ((PlayerSprite)this.resolveObject(args[0])).setIcon((short)args[1]);
            break;
         case 12809:
            ((PlayerSprite)this.resolveObject(args[0])).buildSkillTable();
            break;
         case 12812:
            ((PlayerSprite)this.resolveObject(args[0])).skinId = args[1];
            break;
         case 12814: {
            BattleSprite2 sprite = (BattleSprite2)this.resolveObject(args[0]);
            // The first matching type check wins, in the order shown; any other sprite gives 0.
            if (sprite instanceof PlayerSprite) {
               return ((PlayerSprite)sprite).hitCount;
            }

            if (sprite instanceof MonsterSprite) {
               return ((MonsterSprite)sprite).monsterId;
            }

            if (sprite instanceof NpcSprite) {
               return ((NpcSprite)sprite).npcId;
            }

            if (sprite instanceof BattleSprite) {
               return ((BattleSprite)sprite).spriteId;
            }

            return 0;
         }
         case 12820:
            return ((PlayerSprite)this.resolveObject(args[0])).titleId;
         case 12821:
            // A new short[] holding the map id and the player position.
            return storeHeapObject(new short[]{Game.mapId, Game.player.x, Game.player.y});
         case 13312:
            ((BattleSprite)this.resolveObject(args[0])).setState(args[1] == 1, args[2], (short)args[3], (short)args[4], (short)args[5], (byte)args[6], (short)args[7], (byte)args[8], (byte)args[9], (PetSprite)this.resolveObject(args[10]), args[11]);
            break;
         case 13313:
            return storeHeapObject(Game.npcList);
         case 13315:
            return ((BattleSprite)this.resolveObject(args[0])).spriteFlags;
         case 13316:
            return ((BattleSprite)this.resolveObject(args[0])).spriteLevel;
         case 13317:
            return ((BattleSprite)this.resolveObject(args[0])).spriteId;
         case 13318:
            return ((BattleSprite)this.resolveObject(args[0])).visibleFlag;
         case 13568:
            return PetSprite.forSprite((BattleSprite2)this.resolveObject(args[0])).handle;
         case 13824:
            return MonsterSprite.create().handle;
         case 13825:
            return storeHeapObject(Game.monsters);
         case 13826:
            return storeHeapObject(Game.monsterAt(args[0]).getData());
         case 13827:
            ((MonsterSprite)this.resolveObject(args[0])).homeX = (short)args[1];
            break;
         case 13828:
            ((MonsterSprite)this.resolveObject(args[0])).homeY = (short)args[1];
            break;
         case 13830:
            Game.addMonster((MonsterSprite)this.resolveObject(args[0]));
            break;
         case 13831:
            Game.removeMonster((MonsterSprite)this.resolveObject(args[0]));
            break;
         case 13833:
            return storeHeapObject(Game.drops);
         case 13834:
            ((MonsterSprite)this.resolveObject(args[0])).setVisible(args[1] == 1);
            break;
         case 13835:
            ((MonsterSprite)this.resolveObject(args[0])).init(args[1], (short)args[2], args[3] == 1, args[4] == 1, args[5] == 1, (short)args[6], (byte)args[7], (byte)args[8], (byte)args[9], (byte)args[10], args[11], (short[])this.resolveObject(args[12]), (byte[])this.resolveObject(args[13]), (short[])this.resolveObject(args[14]));
            break;
         case 13836:
            ((MonsterSprite)this.resolveObject(args[0])).setArea(args[1]);
            break;
         case 14080:
            ((NpcSprite)this.resolveObject(args[0])).configure(args[1], (short)args[2], (byte)args[3], (byte)args[4], (short)args[5], (byte)args[6], args[7] == 1, args[8] == 1, args[9] == 1, (String)this.resolveObject(args[10]));
            break;
         case 16129: {
            byte eventType = (byte)args[0];
            int eventValue = args[1];
            Game.mapView.handleEvent(eventType, eventValue);
            break;
         }
         case 16385:
            SceneManager.closeScenesAbove(null, 2);
            Game.returnToLogin();
            return 0;
         case 16387:
            ChatManager.showNotice((String)this.resolveObject(args[0]), args[1] == 1);
            return 0;
         case 16388:
            Game.hud.select((short)args[0], false);
            return 0;
         case 16389: {
            // Looks up a byte[] in Game.resources by name and wraps it in a DataInputStream.
            ByteArrayInputStream bytesIn = new ByteArrayInputStream((byte[])Game.resources.get((String)this.resolveObject(args[0])));
            return storeHeapObject(new DataInputStream(bytesIn));
         }
         case 16390: {
            Graphics graphics = (Graphics)this.resolveObject(args[0]);
            Game.mapView.drawOverlay(graphics);
            break;
         }
         case 16391: {
            // Builds an overlay from the arguments and adds it to Game.overlays; native 16392
            // clears them all.
            Overlay overlay = new Overlay();
            overlay.sprite = (Sprite)this.resolveObject(args[0]);
            overlay.x = args[1];
            overlay.y = args[2];
            overlay.frame = args[3];
            overlay.mode = args[4];
            Game.overlays.addElement(overlay);
            break;
         }
         case 16392:
            Game.overlays.removeAllElements();
            break;
         case 16400: {
            // The loader type comes from args[1], and this interpreter is passed to obtain.
            AsyncLoader loader = AsyncLoader.obtain((byte)args[1], (String)this.resolveObject(args[0]), this);
            loader.start();
            return storeHeapObject(loader);
         }
         case 16401:
            ((AsyncLoader)this.resolveObject(args[0])).cancel();
            break;
         case 16640:
            return storeHeapObject(Game.soundPlayer.find((String)this.resolveObject(args[0])));
         case 16642:
            ((SpriteSheet)this.resolveObject(args[0])).draw((Graphics)this.resolveObject(args[1]), args[2], args[3], args[4], args[5]);
            break;
         case 16643:
            return ((SpriteSheet)this.resolveObject(args[0])).getFrameTime(args[1]);
         case 16644:
            return storeHeapObject(((SpriteSheet)this.resolveObject(args[0])).getFrameData(args[1]));
         case 16645:
            return ((SpriteSheet)this.resolveObject(args[0])).getFrameCount();
         case 16646:
            return ((SpriteSheet)this.resolveObject(args[0])).getFrameTime(args[1]);
         case 16672:
            return UiAssets.drawNumber((String)this.resolveObject(args[1]), (Graphics)this.resolveObject(args[0]), args[2], args[3], args[4]);
         case 16673:
            UiAssets.drawIcon((Graphics)this.resolveObject(args[0]), (byte)args[1], args[2], args[3], args[4]);
            break;
         case 16674:
            UiAssets.drawBackground((Graphics)this.resolveObject(args[0]), args[1]);
            break;
         case 16675:
            UiAssets.drawArrow((Graphics)this.resolveObject(args[0]), args[1], args[2], (byte)args[3]);
            break;
         case 16680:
            ChatBox.title = (String)this.resolveObject(args[0]);
            break;
         case 16688:
            // Equality by equals on the resolved objects.
            return this.resolveObject(args[0]).equals(this.resolveObject(args[1])) ? 1 : 0;
         case 16689:
            // Starts scrolling along the int[] path from the given start, with the step and the
            // timer reset.
            Game.scrollPath = (int[])this.resolveObject(args[0]);
            Game.scrollStartX = args[1];
            Game.scrollStartY = args[2];
            Game.scrollStep = 0;
            Game.scrollTimer = 0;
            Game.scrolling = true;
            break;
         case 16690:
            Game.stopScroll();
            break;
         case 16691:
            UiAssets.drawCursor((Graphics)this.resolveObject(args[0]), args[1], args[2], args[3]);
            break;
         case 16709:
            return Game.isPaused ? 1 : 0;
         case 16721:
            // Hour of day, treating the clock as seconds: 90000 gives 90000 % 86400 = 3600, which
            // makes 1.
            return ChatManager.serverClock % 86400 / 3600;
         case 18017:
            return storeHeapObject(Game.grid.cellAt(args[0], args[1]));
         case 18018:
            return storeHeapObject(Game.grid.itemAt(args[0], args[1]));
         case 18028:
            return ((AsyncLoader)this.resolveObject(args[0])).getStatus();
         case 18029: {
            String path = (String)this.resolveObject(args[0]);
            if (args[1] == 1) {
               path = (new StringBuffer()).append("p").append(path).toString();
            }

            AsyncLoader loader = AsyncLoader.obtain((byte)5, path, null);
            loader.headers = (Hashtable)this.resolveObject(args[2]);
            loader.postData = (byte[])this.resolveObject(args[3]);
            loader.start();
            return storeHeapObject(loader);
         }
         case 18030:
            return BattleSprite.count;
         case 18032:
            ChatManager.statusText = (String)this.resolveObject(args[0]);
            // falls through to return the new value
         case 18033:
            return storeHeapObject(ChatManager.statusText);
         case 18034:
            ChatManager.inChat = false;
            Game.player.target = null;
            Game.player.changeMode((byte)0, true);
            break;
         case 18035:
            // Zero-extended to 0..65535.
            return Game.serverId & '\uffff';
         case 18036:
            if (Game.hud != null) {
               Game.hud.update(-1, args[0], false);
            }
            break;
         case 18037:
            return Game.cameraX;
         case 18038:
            return Game.cameraY;
         case 18039:
            return storeHeapObject(Game.createRegion(args[0], args[1], args[2], args[3]));
         case 18040:
            // Map width and height in pixels, tile size times tile count.
            return Game.tileWidth * Game.mapColumns;
         case 18041:
            return Game.tileHeight * Game.mapRows;
         case 18048: {
            AsyncLoader loader = AsyncLoader.obtain((byte)8, null, this);
            loader.payload = this.resolveObject(args[0]);
            loader.start();
            break;
         }
         default:
            break;
      }

      return 0;
   }

   public static int randomRange(int min, int max) {
      // An empty or inverted range gives min; otherwise max itself is excluded, and randomRange(0,
      // 10000) serves native 3.
      if (max <= min) {
         return min;
      } else {
         return min + Math.abs(rng.nextInt()) % (max - min);
      }
   }

   public static void ignoreTimer(int id, long delay) {
   }

   /**
    * A nonzero consume byte is passed to Game.checkFlag as true.
    */
   public boolean pollKey(byte key, byte consume) {
      return Game.checkFlag(key, consume != 0);
   }

   public boolean isIdle() {
      return !Game.isBusy();
   }

   public int sizeOf(Object value) {
      if (value instanceof boolean[]) {
         return ((boolean[])value).length;
      } else if (value instanceof byte[]) {
         return ((byte[])value).length;
      } else if (value instanceof short[]) {
         return ((short[])value).length;
      } else if (value instanceof int[]) {
         return ((int[])value).length;
      } else if (value instanceof Object[]) {
         return ((Object[])value).length;
      } else {
         return value == null ? 0 : 1;
      }
   }

   public void commandAction(Command command, Displayable displayable) {
      // Form commands arrive here from the UI, and the label is kept for native 103.
      this.lastCommandLabel = command.getLabel();
      // A script waiting on a suspended form gets result 1, so its next runFunctionAt(3) resumes
      // it; when not suspended, only the label is kept.
      if (this.isSuspended()) {
         this.setResult(1);
      }

   }
}

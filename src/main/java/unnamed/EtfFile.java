/*
 * Reads a big-endian binary resource into an EtfFile. It reads a fixed header, then an optional
 * chunk of strings and a required chunk of id-tagged byte blocks, and throws on any bad magic,
 * count or size. The other static methods are separate helpers. Several of them reset the player's
 * mode and ask the script interpreter, under its lock, to open a dialog, passing strings and
 * arrays as handles. Others read or write big-endian numbers and length-prefixed strings. parse
 * and readAllBytes rethrow any failure, checked IOException included, unwrapped through
 * sneakyThrow.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parser for ETF resource files: a header, an optional string table chunk
 * ("ST") and a required binary chunk table ("CT").
 * Also hosts static helpers that post dialog events to the script interpreter
 * and read or write big-endian values.
 */
public class EtfFile
{
    public short taskId;
    public short flags;
    public short pageCount;
    public String moduleName;
    /**
     * Set to an empty array, never null, when the file has no "ST" chunk.
     */
    public String[] stringTable; // entries of the "ST" chunk, empty if absent
    /**
     * Parallel to binaryChunks: refIds[i] is the id of the byte block at binaryChunks[i].
     */
    public int[] refIds;        // ids of the "CT" chunk entries
    public Object[] binaryChunks; // byte[] data of the "CT" chunk entries

    /**
     * Parse an ETF file from an InputStream.
     */
    public static EtfFile parse(InputStream input)
    {
        return parseStream(new DataInputStream(input));
    }

    private static EtfFile parseStream(DataInputStream in)
    {
        try
        {
            EtfFile etf = new EtfFile();
            if (in.readInt() != 0x45544600) // "ETF\0" magic
                throw new IOException("Invalid ETF file!");
            // Header fields that are not kept must still be read, so that the stream stays aligned
            // for the chunks that follow.
            in.readShort();
            etf.taskId = in.readShort();
            in.readInt();
            etf.flags = in.readShort();
            etf.pageCount = in.readShort();
            in.readShort();
            etf.moduleName = readString(in);
            readString(in); // second header string, not kept
            in.readShort();

            // Without an "ST" chunk, this same short must be the "CT" tag.
            short chunkHeader;
            // Optional string table chunk ("ST")
            if ((chunkHeader = in.readShort()) == 0x5354)
            {
                short stringCount;
                if ((stringCount = in.readShort()) <= 0)
                    throw new IOException("Invalid ETF file!");
                etf.stringTable = new String[stringCount];
                // The chunk's byte size. Each string costs 1 length byte below 128 characters, or
                // 2 length bytes from 128 up, plus 2 bytes per character. Example: "abc" costs 1 +
                // 6 = 7.
                short remaining = in.readShort();
                short idx = 0;
                while (remaining > 0)
                {
                    String str;
                    if ((str = readString(in)).length() < 128)
                        remaining -= (1 + 2 * str.length());
                    else
                        remaining -= (2 + 2 * str.length());
                    etf.stringTable[idx++] = str;
                }
                // Both the byte total and the declared count must come out exact, or the file is
                // rejected.
                if (remaining != 0 || idx != etf.stringTable.length)
                    throw new IOException("Invalid ETF file!");
                chunkHeader = in.readShort();
            }
            else
            {
                etf.stringTable = new String[0];
            }

            // Required binary chunk table ("CT")
            if (chunkHeader == 0x4354)
            {
                short chunkCount;
                if ((chunkCount = in.readShort()) <= 0)
                    throw new IOException("Invalid ETF file!");
                etf.refIds = new int[chunkCount];
                etf.binaryChunks = new Object[chunkCount];
                // Each entry costs 4 bytes of id, 2 of length and blockLen of data. Example:
                // blocks of 10 and 0 bytes give 16 + 6 = 22.
                short totalSize = in.readShort();
                short idx = 0;
                while (totalSize > 0)
                {
                    etf.refIds[idx] = in.readInt();
                    totalSize -= 4;
                    short blockLen;
                    if ((blockLen = in.readShort()) < 0)
                        throw new IOException("Invalid ETF file!");
                    totalSize -= (2 + blockLen);
                    byte[] blockData = new byte[blockLen];
                    in.readFully(blockData);
                    etf.binaryChunks[idx++] = blockData;
                }
                if (totalSize != 0 || idx != etf.refIds.length)
                    throw new IOException("Invalid ETF file!");
            }
            else
            {
                throw new IOException("Invalid ETF file!");
            }

            return etf;
        }
        catch (Throwable t)
        {
            // Catches everything, including index errors from too many entries, and rethrows the
            // original throwable unwrapped, so parse needs no throws clause.
            throw sneakyThrow(t);
        }
    }

    // ----- Static utility / game event methods -----

    /**
     * Create a die-confirmation dialog via the script interpreter.
     */
    public static void sendDieConfirmEvent(int type, int mapKey, int x, int y, String msg)
    {
        // Sets the player's mode to 0 and drops any walking path before the dialog opens.
        Game.player.changeMode((byte) 0);
        Game.player.path = null;
        ScriptInterpreter interp = Game.getScriptHandler();
        synchronized (interp)
        {
            interp.callExport("createDieConfirmEvent", new int[] { type, mapKey, x, y, ScriptInterpreter.toHandle(msg) });
        }
    }

    /**
     * Create an NPC confirmation dialog via the script interpreter.
     */
    public static void sendNpcConfirmEvent(NpcSprite npc, String body)
    {
        int[] pairs = Game.getNpcBounds(npc);
        // A set npcName replaces the passed body entirely.
        if (npc.npcName != null)
            body = npc.npcName;
        // Prepend the NPC title line if present
        if (npc.label != null && npc.label.length() > 0 && !npc.label.equals("null"))
            body = "$" + npc.label + "\n" + body;
        ScriptInterpreter interp = Game.getScriptHandler();
        synchronized (interp)
        {
            interp.callExport("createNPCConfirmEvent", new int[] {
                npc.templateId, npc.rank,
                ScriptInterpreter.toHandle(body),
                ScriptInterpreter.toHandle(pairs),
                ScriptInterpreter.toHandle(npc.frameSet) });
        }
    }

    /**
     * Create a task/quest confirmation dialog via the script interpreter.
     */
    public static void sendTaskConfirmEvent(short taskId)
    {
        Game.player.setMode((byte) 0);
        ScriptInterpreter interp = Game.getScriptHandler();
        synchronized (interp)
        {
            interp.callExport("createTaskConfirmEvent", new int[] { taskId });
        }
    }

    /**
     * Create a chat event via the script interpreter.
     */
    public static void sendChatEvent(int npcId, String text, int mode)
    {
        Game.player.setMode((byte) 0);
        SpriteFrames npcFrames = null;
        int[] infoPairs = null;
        // With npcId 0 or an unknown NPC, the text gets no name prefix, and the frames and bounds
        // go to the script as handles of null. Bounds are sent only when mode is 0.
        if (npcId != 0)
        {
            NpcSprite npc = Game.getNpc(npcId);
            if (npc != null)
            {
                npcFrames = npc.frameSet;
                text = npc.getName() + " : \n" + text;
                if (mode == 0)
                    infoPairs = Game.getNpcBounds(npc);
            }
        }
        ScriptInterpreter interp = Game.getScriptHandler();
        synchronized (interp)
        {
            interp.callExport("createChatEvent", new int[] {
                ScriptInterpreter.toHandle(text),
                ScriptInterpreter.toHandle(npcFrames),
                ScriptInterpreter.toHandle(infoPairs) });
        }
    }

    /**
     * Create a goto-map event via the script interpreter.
     */
    public static void sendGotoMapEvent(short mapId, short x, short y, boolean notifyServer)
    {
        ScriptInterpreter interp = Game.getScriptHandler();
        synchronized (interp)
        {
            // The boolean is encoded as 1 or 0 for the script.
            interp.callExport("createGotoMapEvent", new int[] { mapId, x, y, notifyServer ? 1 : 0 });
        }
    }

    /**
     * Create a message event via the script interpreter.
     */
    public static void sendMessageEvent(String text, byte style)
    {
        Game.player.setMode((byte) 0);
        ScriptInterpreter interp = Game.getScriptHandler();
        synchronized (interp)
        {
            interp.callExport("createMessageEvent", new int[] { ScriptInterpreter.toHandle(text), style });
        }
    }

    /**
     * Create a question event via the script interpreter.
     */
    public static void sendQuestionEvent(String text, int option)
    {
        Game.player.setMode((byte) 0);
        ScriptInterpreter interp = Game.getScriptHandler();
        synchronized (interp)
        {
            // The third argument is always 1.
            interp.callExport("createQuestionEvent", new int[] { ScriptInterpreter.toHandle(text), option, 1 });
        }
    }

    /**
     * Get the current event block type from the script interpreter (0 without one).
     */
    public static byte getEventBlockType()
    {
        // Returns 0 when no interpreter exists. The script's result is truncated to a byte.
        if (Game.scriptInterpreter == null)
            return 0;
        ScriptInterpreter interp = Game.getScriptHandler();
        synchronized (interp)
        {
            return (byte) interp.callExport("getEventBlockType", new int[0]);
        }
    }

    // ----- Byte-level read helpers -----

    public static short readShort(byte[] data, int offset)
    {
        // Masking stops sign extension of each byte. Example: bytes 0x12 0x34 give 0x1234, and
        // 0xFF 0xFE give -2 once cast to short.
        return (short)(((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static int readInt(byte[] data, int offset)
    {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
             | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * The inverse of readInt: it writes the most significant byte first.
     */
    public static void writeInt(byte[] buf, int offset, int value)
    {
        buf[offset]     = (byte)(value >>> 24);
        buf[offset + 1] = (byte)(value >> 16);
        buf[offset + 2] = (byte)(value >> 8);
        buf[offset + 3] = (byte)value;
    }

    public static String readString(DataInputStream stream) throws IOException
    {
        int len;
        // A clear high bit means a one-byte length from 0 to 127. Otherwise the low 7 bits and the
        // next byte form a 15-bit length: 0x81 0x02 gives 1 * 256 + 2 = 258. Characters are then
        // read as big-endian UTF-16 units.
        if (((len = stream.readByte()) & 0x80) != 0)
            len = ((len & 0x7F) << 8) + (stream.readByte() & 0xFF);
        char[] chars = new char[len];
        for (int i = 0; i < len; i++)
            chars[i] = stream.readChar();
        return new String(chars);
    }

    public static byte[] readAllBytes(InputStream stream)
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int bytesRead = 0;
            byte[] buf = new byte[256];
            // Reads to end of stream in 256-byte steps. The input stream itself is not closed
            // here.
            while ((bytesRead = stream.read(buf)) != -1)
                buffer.write(buf, 0, bytesRead);
            byte[] result = buffer.toByteArray();
            buffer.close();
            return result;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to the generic type is erased and so never fails at run time, which lets the
        // original throwable propagate as is. The RuntimeException return type only lets callers
        // write throw before the call.
        throw (T) thrown;
    }
}

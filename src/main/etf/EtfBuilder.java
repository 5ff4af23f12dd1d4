import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Writes a script module (.etf.gz) from a listing, in the layout ScriptInterpreter.load reads: a
 * root module with its strings, functions and exports, and no imports. Only the instructions the
 * listings here use are known to it.
 *
 *     java src/main/etf/EtfBuilder.java src/main/etf/ui_gamemenu.txt src/main/resources/ui_gamemenu_NokiaE62.etf.gz
 *
 * Listing lines: "module NAME", "globals N", "stack N", "string NAME "text"",
 * "function NAME LOCALS", then its instructions and "LABEL:" lines, and "export NAME FUNCTION".
 * An operand is a number, a string's name (its reference), a label of the same function (its
 * offset) or a function's name (its index).
 */
public class EtfBuilder {

    /** Mnemonic, opcode, operand widths: i int, h short, b byte, l label (unsigned short). */
    static final String[][] OPS = {
        { "add", "1", "" }, { "sub", "2", "" }, { "mul", "3", "" }, { "div", "4", "" },
        { "lt", "19", "" }, { "inc", "24", "i" }, { "load", "27", "i" }, { "store", "28", "i" },
        { "jmp", "33", "l" }, { "jz", "35", "l" }, { "ret", "37", "" }, { "retv", "38", "" },
        { "host", "39", "hbb" },
        { "elem", "54", "" }, { "free", "57", "" }, { "push", "51", "i" }, { "gload", "61", "i" },
        { "gstore", "62", "i" },
    };

    static Map<String, Integer> names = new HashMap<>();

    public static void main(String[] args) throws IOException {
        String module = "";
        int globals = 0, stack = 64;
        List<String> strings = new ArrayList<>();
        List<String> functions = new ArrayList<>();
        List<Integer> locals = new ArrayList<>();
        List<List<String[]>> bodies = new ArrayList<>();
        List<String[]> exports = new ArrayList<>();
        for (String raw : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            String line = raw.replaceAll("\\s+#.*$|^#.*$", "").trim();
            if (line.isEmpty()) continue;
            String[] w = line.split("\\s+");
            if (w[0].equals("module")) module = w[1];
            else if (w[0].equals("globals")) globals = Integer.parseInt(w[1]);
            else if (w[0].equals("stack")) stack = Integer.parseInt(w[1]);
            else if (w[0].equals("string")) {
                names.put(w[1], 0x80000000 | strings.size());
                strings.add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
            } else if (w[0].equals("function")) {
                names.put(w[1], functions.size());
                functions.add(w[1]);
                locals.add(Integer.parseInt(w[2]));
                bodies.add(new ArrayList<String[]>());
            } else if (w[0].equals("export")) exports.add(new String[] { w[1], w[2] });
            else bodies.get(bodies.size() - 1).add(w);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x45474C02);
        out.writeShort(0); // root module
        out.writeShort(0); // module id
        out.writeInt(0);
        out.writeShort(globals);
        out.writeShort(stack);
        writeString(out, module);
        writeString(out, "");
        out.writeInt(0);
        if (!strings.isEmpty()) {
            out.writeShort(0x5354); // "ST"
            out.writeShort(strings.size());
            int budget = 0;
            for (String s : strings) budget += 1 + 2 * s.length();
            out.writeShort(budget);
            for (String s : strings) writeString(out, s);
        }
        List<byte[]> code = new ArrayList<>();
        int total = 0;
        for (int f = 0; f < functions.size(); f++) {
            code.add(assemble(bodies.get(f)));
            total += 1 + functions.get(f).length() + 2 + 4 + code.get(f).length;
        }
        out.writeShort(0x4354); // "CT"
        out.writeShort(functions.size());
        out.writeInt(total);
        for (int f = 0; f < functions.size(); f++) {
            out.writeByte(functions.get(f).length());
            out.writeBytes(functions.get(f));
            out.writeShort(locals.get(f));
            out.writeInt(code.get(f).length);
            out.write(code.get(f));
        }
        out.writeShort(0x4342); // "CB"
        out.writeShort(exports.size());
        int budget = 0;
        for (String[] e : exports) budget += 1 + 2 * e[0].length() + 2;
        out.writeShort(budget);
        for (String[] e : exports) {
            writeString(out, e[0]);
            out.writeShort(names.get(e[1]));
        }
        out.writeShort(0x4C42); // "LB": no imports
        out.writeShort(0);
        out.writeShort(0);

        try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(args[1]))) {
            gz.write(bytes.toByteArray());
        }
    }

    /** Two passes over a function: the first places the labels, the second writes the code. */
    static byte[] assemble(List<String[]> body) throws IOException {
        Map<String, Integer> labels = new HashMap<>();
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        for (int pass = 0; pass < 2; pass++) {
            code.reset();
            DataOutputStream out = new DataOutputStream(code);
            for (String[] w : body) {
                if (w[0].endsWith(":")) {
                    labels.put(w[0].substring(0, w[0].length() - 1), code.size());
                    continue;
                }
                String[] op = find(w[0]);
                out.writeByte(Integer.parseInt(op[1]));
                for (int i = 0; i < op[2].length(); i++) {
                    char width = op[2].charAt(i);
                    int v = width == 'l' ? labels.getOrDefault(w[i + 1], 0) : value(w[i + 1]);
                    if (width == 'i') out.writeInt(v);
                    else if (width == 'b') out.writeByte(v);
                    else out.writeShort(v);
                }
            }
        }
        return code.toByteArray();
    }

    static String[] find(String mnemonic) {
        for (String[] op : OPS) if (op[0].equals(mnemonic)) return op;
        throw new IllegalArgumentException("unknown instruction " + mnemonic);
    }

    static int value(String word) {
        if (names.containsKey(word)) return names.get(word);
        return word.startsWith("0x") ? Integer.parseInt(word.substring(2), 16) : Integer.parseInt(word);
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeByte(s.length());
        out.writeChars(s);
    }
}

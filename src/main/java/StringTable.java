/*
 * The texts of the current language: one string per line of a UTF-8 file, the id of a string
 * being its line number.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class StringTable {

    public static String[] strings = new String[0];

    /**
     * Replaces the table with a pack entry (no leading slash); throws when the entry is missing.
     */
    public static void load(String name) throws Exception {
        byte[] data = GameCanvas.getResource(name);
        if (data == null) {
            throw new Exception("no " + name);
        }
        strings = readLines(new ByteArrayInputStream(data));
    }

    /**
     * Reads the lines of a jar resource (leading slash).
     */
    public static String[] loadList(String path) throws Exception {
        InputStream in = AppHost.instance.getClass().getResourceAsStream(path);
        if (in == null) {
            throw new Exception("no " + path);
        }
        return readLines(in);
    }

    public static String get(int id) {
        return strings[id];
    }

    /**
     * Puts args[0] in place of {0}, args[1] in place of {1} and so on.
     */
    public static String get(int id, String[] args) {
        String s = strings[id];
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            int at = s.indexOf(key);
            while (at >= 0) {
                s = s.substring(0, at) + args[i] + s.substring(at + key.length());
                at = s.indexOf(key, at + args[i].length());
            }
        }
        return s;
    }

    private static String[] readLines(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            bytes.write(b);
        }
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}

/*
 * Build-time generator of the game's data (run by Maven in generate-resources):
 *   java src/build/PackGen.java <srcdir> <outdir>
 * Reads the readable sources in <srcdir> (art.txt, music.txt, maps/<n>.txt, en.dat, lang.dat) and
 * writes <outdir>/1.pak (the resource pack), <outdir>/lang.dat and a silent <outdir>/<name>.mid for
 * each name in music.txt. Blank placeholder images are drawn here.
 *
 * 1.pak: short base (file position of the first blob), short count, then per entry a UTF name,
 * an int offset (from base) and a short size, then the blobs back to back in table order; names
 * sorted by String.compareTo, no leading slash.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class PackGen {

    /** Byte layout of a map object's data by subtype: b = s8, s = s16 (Enemy.dataSizes). */
    static final String[] FIELDS = {"bbbsbbbsssbsb", "bbbbbsb", "bbss", "bsb", "bsb", "bsb"};

    static final Map<String, byte[]> pack = new TreeMap<String, byte[]>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        for (String line : lines(new File(src, "art.txt"))) {
            art(line.split("\\s+"));
        }
        for (int level = 0; level <= 9; level++) {
            pack.put(level + ".map", map(new File(src, "maps/" + level + ".txt"), level));
        }
        byte[] strings = Files.readAllBytes(new File(src, "en.dat").toPath());
        if (new String(strings, StandardCharsets.UTF_8).split("\n").length != 54) {
            throw new Exception("en.dat must have 54 lines (ids 0..53)");
        }
        pack.put("en.dat", strings);
        Files.write(new File(out, "lang.dat").toPath(),
                Files.readAllBytes(new File(src, "lang.dat").toPath()));
        // the smallest valid Standard MIDI file: format 0, one track holding only end-of-track
        byte[] silent = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
        for (String name : lines(new File(src, "music.txt"))) {
            Files.write(new File(out, name + ".mid").toPath(), silent);
        }

        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream blobs = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        for (Map.Entry<String, byte[]> e : pack.entrySet()) {
            if (e.getValue().length > 32767) {
                throw new Exception(e.getKey() + " is larger than 32767 bytes");
            }
            t.writeUTF(e.getKey());
            t.writeInt(blobs.size());
            t.writeShort(e.getValue().length);
            blobs.write(e.getValue());
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        f.writeShort(4 + table.size());
        f.writeShort(pack.size());
        table.writeTo(f);
        blobs.writeTo(f);
        Files.write(new File(out, "1.pak").toPath(), file.toByteArray());
        System.out.println("PackGen: " + pack.size() + " entries, " + file.size() + " bytes");
    }

    /** Non-empty lines with comments (from '#' at a line start) removed. */
    static List<String> lines(File file) throws Exception {
        List<String> result = new ArrayList<String>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    // ---- images and sprites ----

    static void art(String[] a) throws Exception {
        String name = a[0];
        boolean sprite = a[1].equals("sprite");
        int w = Integer.parseInt(a[2]), h = Integer.parseInt(a[3]), frames = Integer.parseInt(a[4]);
        String style = a[5];
        String[] colours = a[6].split(",");
        if (w > 127 && sprite || h > 127 && sprite || !sprite && frames != 1) {
            throw new Exception(name + ": sprite frames must be at most 127 pixels, a png has 1 frame");
        }
        BufferedImage img = new BufferedImage(w * frames, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < frames; i++) {
            Color c = new Color(Integer.parseInt(colours[i % colours.length], 16));
            if (colours.length == 1) {
                c = mix(c, Color.WHITE, (i % 4) * 0.2f);
            }
            frame(g, i * w, w, h, i, style, c);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        pack.put(name + ".png", png.toByteArray());
        if (sprite) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(frames);
            b.write(w);
            b.write(h);
            for (int i = 0; i < frames; i++) {
                b.write(i);
                b.write(0);
            }
            int inset = Math.min(w, h) / 8;
            b.write(inset);
            b.write(inset);
            b.write(w - 2 * inset);
            b.write(h - 2 * inset);
            b.write(0);
            pack.put(name + ".sprite", b.toByteArray());
        }
    }

    static void frame(Graphics2D g, int x, int w, int h, int index, String style, Color c) {
        Color light = mix(c, Color.WHITE, 0.5f);
        g.setColor(c);
        if (style.equals("flat") || style.equals("fill")) {
            g.fillRect(x, 0, w, h);
            if (style.equals("fill") && w > 2 && h > 2) {
                g.setColor(light);
                g.drawRect(x, 0, w - 1, h - 1);
            }
        } else if (style.equals("box")) {
            g.drawRect(x, 0, w - 1, h - 1);
        } else if (style.equals("oval")) {
            g.fillOval(x, 0, w, h);
            if (w > 4 && h > 4) {
                g.setColor(light);
                g.drawOval(x, 0, w - 1, h - 1);
            }
        } else if (style.equals("ring")) {
            g.drawOval(x, 0, w - 1, h - 1);
            g.drawOval(x + 1, 1, w - 3, h - 3);
        } else if (style.equals("tri")) {
            if (index % 2 == 0) {
                g.fillPolygon(new int[] {x, x + w, x}, new int[] {0, h / 2, h}, 3);
            } else {
                g.fillPolygon(new int[] {x + w, x, x + w}, new int[] {0, h / 2, h}, 3);
            }
        }
    }

    static Color mix(Color a, Color b, float t) {
        return new Color((int) (a.getRed() + (b.getRed() - a.getRed()) * t),
                (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    // ---- maps ----

    /**
     * Text form (see maps/0.txt): "row <cells>" per tile row, top first ('.' empty, hex digit =
     * tile index); "object <name> <kind> <subtype> <data values>"; "spawn <object> <x> <y>
     * [drop]"; "section <x> <y>". Binary form: int cols, int rows, tiles column by column; int
     * object count, per object s8 kind, s8 subtype, a spare byte, the data; int spawn count, per
     * spawn s8 object, s16 x, s16 y, s8 drop, sorted by x; int section count, per section a spare
     * byte, s16 x, s16 y.
     */
    static byte[] map(File file, int level) throws Exception {
        List<String> rows = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(objects);
        List<int[]> spawns = new ArrayList<int[]>();
        List<int[]> sections = new ArrayList<int[]>();
        for (String line : lines(file)) {
            String[] a = line.split("\\s+");
            if (a[0].equals("row")) {
                rows.add(a[1]);
            } else if (a[0].equals("object")) {
                names.add(a[1]);
                int sub = Integer.parseInt(a[3]);
                String fields = FIELDS[sub];
                if (a.length != 4 + fields.length()) {
                    throw new Exception(file + ": object " + a[1] + " needs " + fields.length() + " values");
                }
                o.writeByte(Integer.parseInt(a[2]));
                o.writeByte(sub);
                o.writeByte(0);
                for (int i = 0; i < fields.length(); i++) {
                    int v = Integer.parseInt(a[4 + i]);
                    if (fields.charAt(i) == 'b') {
                        o.writeByte(v);
                    } else {
                        o.writeShort(v);
                    }
                }
            } else if (a[0].equals("spawn")) {
                int index = names.indexOf(a[1]);
                if (index < 0) {
                    throw new Exception(file + ": unknown object " + a[1]);
                }
                spawns.add(new int[] {index, Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                        a.length > 4 ? Integer.parseInt(a[4]) : -1});
            } else if (a[0].equals("section")) {
                sections.add(new int[] {Integer.parseInt(a[1]), Integer.parseInt(a[2])});
            } else {
                throw new Exception(file + ": cannot read " + line);
            }
        }
        spawns.sort((p, q) -> p[1] - q[1]);
        int cols = rows.get(0).length();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(cols);
        d.writeInt(rows.size());
        for (int x = 0; x < cols; x++) {
            for (String row : rows) {
                char ch = row.charAt(x);
                d.writeByte(ch == '.' ? -1 : Character.digit(ch, 16));
            }
        }
        d.writeInt(names.size());
        objects.writeTo(d);
        d.writeInt(spawns.size());
        for (int[] s : spawns) {
            d.writeByte(s[0]);
            d.writeShort(s[1]);
            d.writeShort(s[2]);
            d.writeByte(s[3]);
        }
        d.writeInt(sections.size());
        for (int[] s : sections) {
            d.writeByte(0);
            d.writeShort(s[0]);
            d.writeShort(s[1]);
        }
        return bytes.toByteArray();
    }
}

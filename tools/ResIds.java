/*
 * Build step: Debian's aapt always gives the attr type id 1 and numbers the other types in the
 * order that it meets them, while the hand-written R.java fixes its own type ids (color is 1).
 * This tool compares aapt's R.java with the hand-written one, fails when a resource is missing or
 * its entry index differs, and rewrites the type ids in the APK (resources.arsc and the compiled
 * XML files) so that every id in the APK is the one that R.java names.
 * Usage: java tools/ResIds.java AAPT_R.java HAND_R.java APK
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ResIds {
    private static final int[] MAP = new int[256];

    public static void main(String[] a) throws Exception {
        Map<String, Integer> aapt = ids(a[0]), hand = ids(a[1]);
        for (Map.Entry<String, Integer> e : hand.entrySet()) {
            Integer got = aapt.get(e.getKey());
            if (got == null || (got & 0xffff) != (e.getValue() & 0xffff))
                throw new IllegalStateException("aapt has no entry " + e.getKey() + " at " + Integer.toHexString(e.getValue()));
            int from = (got >> 16) & 0xff, to = (e.getValue() >> 16) & 0xff;
            if (MAP[from] != 0 && MAP[from] != to) throw new IllegalStateException("type clash at " + e.getKey());
            MAP[from] = to;
        }
        // Types that R.java does not name (attr) take the ids left free.
        boolean[] used = new boolean[256];
        for (int t = 1; t < 256; t++) if (MAP[t] != 0) used[MAP[t]] = true;
        int free = 1;
        for (int t = 1; t < 256; t++) if (MAP[t] == 0) { while (used[free]) free++; MAP[t] = free; used[free] = true; }

        File apk = new File(a[2]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(apk));
             ZipOutputStream zo = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] b = in.readAllBytes();
                if (e.getName().equals("resources.arsc")) arsc(b);
                if (e.getName().equals("resources.arsc") || e.getName().endsWith(".xml")) refs(b);
                ZipEntry n = new ZipEntry(e.getName());
                n.setMethod(e.getMethod());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32(); crc.update(b);
                    n.setSize(b.length); n.setCompressedSize(b.length); n.setCrc(crc.getValue());
                }
                zo.putNextEntry(n); zo.write(b); zo.closeEntry();
            }
        }
        try (FileOutputStream f = new FileOutputStream(apk)) { out.writeTo(f); }
    }

    private static Map<String, Integer> ids(String path) throws Exception {
        Map<String, Integer> m = new LinkedHashMap<>();
        String cls = "";
        Matcher x = Pattern.compile("class (\\w+)|int (\\w+)\\s*=\\s*0x([0-9a-fA-F]+)")
                .matcher(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
        while (x.find()) {
            if (x.group(1) != null) cls = x.group(1);
            else m.put(cls + "." + x.group(2), (int) Long.parseLong(x.group(3), 16));
        }
        return m;
    }

    /** References are Res_value {size 8, 0, TYPE_REFERENCE 1, data}; their type byte is remapped. */
    private static void refs(byte[] b) {
        for (int i = 0; i + 8 <= b.length; i += 4)
            if (b[i] == 8 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1 && b[i + 7] == 0x7f)
                b[i + 6] = (byte) MAP[b[i + 6] & 0xff];
    }

    /** Reorders the package's type-name pool and renumbers its typeSpec and type chunks. */
    private static void arsc(byte[] b) {
        int pos = u16(b, 2);                        // end of the table header
        while (pos < b.length) {
            if (u16(b, pos) == 0x0200) {             // package chunk
                int ts = pos + u32(b, pos + 268), count = u32(b, ts + 8);
                int[] off = new int[count];
                for (int t = 0; t < count; t++) off[t] = u32(b, ts + 28 + 4 * t);
                for (int t = 0; t < count; t++) put32(b, ts + 28 + 4 * (MAP[t + 1] - 1), off[t]);
                for (int c = pos + u16(b, pos + 2); c < pos + u32(b, pos + 4); c += u32(b, c + 4))
                    if (u16(b, c) == 0x0201 || u16(b, c) == 0x0202) b[c + 8] = (byte) MAP[b[c + 8] & 0xff];
            }
            pos += u32(b, pos + 4);
        }
    }

    private static int u16(byte[] b, int i) { return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8; }
    private static int u32(byte[] b, int i) { return u16(b, i) | u16(b, i + 2) << 16; }
    private static void put32(byte[] b, int i, int v) { for (int k = 0; k < 4; k++) b[i + k] = (byte) (v >> (8 * k)); }
}

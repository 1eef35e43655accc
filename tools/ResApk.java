// Builds the resource APK that Robolectric loads, with Debian's aapt v1, keeping R.java's ids.
// aapt v1 always gives type id 1 to attr (aapt2, which made R.java, gives none to an absent type),
// so public.xml's ids go in shifted up by one type and come out of the APK shifted back down.
// Its Android 10 framework lacks android:dataExtractionRules and foregroundServiceType="microphone":
// the manifest is packaged without them.
// Usage: java tools/ResApk.java <manifest> <resDir> <frameworkApk> <outApk>
import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class ResApk {
    public static void main(String[] a) throws Exception {
        Path tmp = Files.createTempDirectory("resapk"), res = tmp.resolve("res"), man = tmp.resolve("AndroidManifest.xml");
        Path src = Path.of(a[1]), ap = tmp.resolve("out.ap_");
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = res.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else if (src.relativize(p).equals(Path.of("values", "public.xml")))
                    Files.writeString(t, Pattern.compile("0x7f(\\p{XDigit}{2})").matcher(Files.readString(p))
                        .replaceAll(m -> String.format("0x7f%02x", Integer.parseInt(m.group(1), 16) + 1)));
                else Files.copy(p, t);
            }
        }
        String m = Files.readString(Path.of(a[0])).replaceAll("\\s+android:dataExtractionRules=\"[^\"]*\"", "");
        m = Pattern.compile("(\\s+android:foregroundServiceType=\")([^\"]*)\"").matcher(m).replaceAll(r -> {
            String v = Arrays.stream(r.group(2).split("\\|")).filter(f -> !f.equals("microphone")).collect(Collectors.joining("|"));
            return v.isEmpty() ? "" : Matcher.quoteReplacement(r.group(1) + v + "\"");
        });
        Files.writeString(man, m);
        int rc = new ProcessBuilder("aapt", "package", "-f", "-M", man.toString(), "-S", res.toString(),
            "-I", a[2], "-F", ap.toString()).inheritIO().start().waitFor();
        if (rc == 0) try (ZipFile z = new ZipFile(ap.toFile()); ZipOutputStream o = new ZipOutputStream(new FileOutputStream(a[3]))) {
            for (ZipEntry e : Collections.list(z.entries())) {
                byte[] d = z.getInputStream(e).readAllBytes();
                if (e.getName().equals("resources.arsc")) d = table(d);
                else if (e.getName().endsWith(".xml") && d.length > 8 && d[0] == 3 && d[1] == 0) xml(le(d));
                ZipEntry n = new ZipEntry(e.getName());
                n.setMethod(e.getMethod());
                n.setTime(e.getTime());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 c = new CRC32();
                    c.update(d);
                    n.setCrc(c.getValue());
                    n.setSize(d.length);
                    n.setCompressedSize(d.length);
                }
                o.putNextEntry(n);
                o.write(d);
                o.closeEntry();
            }
        }
        try (Stream<Path> s = Files.walk(tmp)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        System.exit(rc);
    }

    static ByteBuffer le(byte[] d) { return ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN); }

    // A reference to this package's type TT >= 2 moves to type TT-1.
    static void ref(ByteBuffer b, int p) {
        int v = b.getInt(p);
        if (v >>> 24 == 0x7f && (v >> 16 & 0xff) >= 2) b.putInt(p, v - 0x10000);
    }

    // Res_value at p: only references and attribute references (also dynamic ones) hold ids.
    static void value(ByteBuffer b, int p) {
        int t = b.get(p + 3) & 0xff;
        if (t == 1 || t == 2 || t == 7 || t == 8) ref(b, p + 4);
    }

    // Compiled XML: the typed values of each start-element's attributes.
    static void xml(ByteBuffer b) {
        for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
            if (b.getShort(c) != 0x0102) continue;
            int x = c + b.getShort(c + 2), at = x + b.getShort(x + 8), sz = b.getShort(x + 10);
            for (int i = 0; i < b.getShort(x + 12); i++) value(b, at + i * sz + 12);
        }
    }

    // resources.arsc: drops the empty attr type (type 1), numbers the others one lower.
    static byte[] table(byte[] d) {
        ByteBuffer b = le(d);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(d, 0, 12);
        for (int c = 12; c < d.length; c += b.getInt(c + 4)) {
            if (b.getShort(c) == 0x0200) o.writeBytes(pkg(d, c));
            else o.write(d, c, b.getInt(c + 4));
        }
        byte[] r = o.toByteArray();
        le(r).putInt(4, r.length);
        return r;
    }

    static byte[] pkg(byte[] d, int pk) {
        ByteBuffer b = le(d);
        int hs = b.getShort(pk + 2), ts = b.getInt(pk + 268);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(d, pk, hs);
        int keys = 0;
        for (int c = pk + hs; c < pk + b.getInt(pk + 4); c += b.getInt(c + 4)) {
            int t = b.getShort(c), len = b.getInt(c + 4);
            if (c - pk == ts) { o.writeBytes(pool(d, c)); continue; }
            if ((t == 0x0201 || t == 0x0202) && d[c + 8] == 1) continue;
            if (t == 0x0001) keys = o.size();
            byte[] ch = Arrays.copyOfRange(d, c, c + len);
            if (t == 0x0201 || t == 0x0202) ch[8]--;
            if (t == 0x0201) entries(le(ch));
            o.writeBytes(ch);
        }
        byte[] r = o.toByteArray();
        ByteBuffer rb = le(r);
        rb.putInt(4, r.length);
        rb.putInt(272, rb.getInt(272) - 1); // lastPublicType: one type fewer
        rb.putInt(276, keys);
        return r;
    }

    // The type string pool without its first string ("attr"); it has no styles.
    static byte[] pool(byte[] d, int c) {
        ByteBuffer b = le(d);
        int n = b.getInt(c + 8), start = b.getInt(c + 20), cut = b.getInt(c + 32);
        byte[] data = Arrays.copyOfRange(d, c + start + cut, c + b.getInt(c + 4));
        int size = 28 + 4 * (n - 1) + data.length + 3 & ~3;
        ByteBuffer r = le(new byte[size]);
        r.put(d, c, 28).position(28 + 4 * (n - 1)).put(data);
        r.putInt(4, size).putInt(8, n - 1).putInt(20, 28 + 4 * (n - 1));
        for (int i = 1; i < n; i++) r.putInt(24 + 4 * i, b.getInt(c + 28 + 4 * i) - cut);
        return r.array();
    }

    // A type chunk's entries: plain values, or bags (parent and each item's name and value).
    static void entries(ByteBuffer b) {
        int hs = b.getShort(2), n = b.getInt(12), start = b.getInt(16);
        for (int i = 0; i < n; i++) {
            int off = b.getInt(hs + 4 * i);
            if (off == -1) continue;
            int e = start + off, es = b.getShort(e);
            if ((b.getShort(e + 2) & 1) == 0) { value(b, e + es); continue; }
            ref(b, e + 8);
            for (int j = 0; j < b.getInt(e + 12); j++) { ref(b, e + es + 12 * j); value(b, e + es + 12 * j + 4); }
        }
    }
}

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step. android-all keeps android.annotation.Nullable/NonNull on framework methods, which an SDK
 * android.jar does not carry and Kotlin would honour. "write" copies every android/** class that carries
 * either annotation (with its nested classes) into the output folder, first on the compile class path,
 * with both annotation names renamed in the constant pool (same length); "delete" removes exactly those
 * files again once compiling is done.
 *
 * java build-tools/Denull.java write ANDROID_ALL_JAR OUT_DIR LIST_FILE
 * java build-tools/Denull.java delete OUT_DIR LIST_FILE
 */
public class Denull {
    private static final String[][] NAMES = {
        {"Landroid/annotation/Nullable;", "Landroid/annotation/Nullablx;"},
        {"Landroid/annotation/NonNull;", "Landroid/annotation/NonNulx;"},
    };

    public static void main(String[] args) throws IOException {
        if (args[0].equals("delete")) {
            Path out = Paths.get(args[1]);
            Path list = Paths.get(args[2]);
            if (!Files.exists(list)) return;
            for (String name : Files.readAllLines(list)) Files.deleteIfExists(out.resolve(name));
            Files.delete(list);
            return;
        }
        Path out = Paths.get(args[2]);
        Map<String, byte[]> classes = new HashMap<>();
        Set<String> outers = new HashSet<>();
        try (ZipFile jar = new ZipFile(args[1])) {
            Enumeration<? extends ZipEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                String name = e.getName();
                if (!name.startsWith("android/") || !name.endsWith(".class")) continue;
                byte[] bytes;
                try (InputStream in = jar.getInputStream(e)) {
                    bytes = in.readAllBytes();
                }
                classes.put(name, bytes);
                if (rename(bytes)) outers.add(outer(name));
            }
        }
        List<String> written = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : classes.entrySet()) {
            if (!outers.contains(outer(e.getKey()))) continue;
            Path target = out.resolve(e.getKey());
            Files.createDirectories(target.getParent());
            Files.write(target, e.getValue());
            written.add(e.getKey());
        }
        Files.write(Paths.get(args[3]), written);
        System.out.println("Denull: " + written.size() + " framework classes without nullability annotations");
    }

    private static String outer(String name) {
        String n = name.substring(0, name.length() - ".class".length());
        int slash = n.lastIndexOf('/');
        int dollar = n.indexOf('$', slash);
        return dollar < 0 ? n : n.substring(0, dollar);
    }

    /** Renames the annotation names in the constant pool in place; true if one was found. */
    private static boolean rename(byte[] bytes) {
        boolean found = false;
        for (String[] pair : NAMES) {
            byte[] from = utf8Entry(pair[0]);
            byte[] to = utf8Entry(pair[1]);
            for (int i = 0; i <= bytes.length - from.length; i++) {
                if (matches(bytes, i, from)) {
                    System.arraycopy(to, 0, bytes, i, to.length);
                    found = true;
                }
            }
        }
        return found;
    }

    private static byte[] utf8Entry(String s) {
        byte[] text = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        b.write(text.length >> 8);
        b.write(text.length & 0xff);
        b.write(text, 0, text.length);
        return b.toByteArray();
    }

    private static boolean matches(byte[] bytes, int at, byte[] pattern) {
        for (int j = 0; j < pattern.length; j++) if (bytes[at + j] != pattern[j]) return false;
        return true;
    }
}

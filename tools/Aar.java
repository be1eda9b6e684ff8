import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step for the AARs that Maven copies but cannot put on a class path.
 * Usage: java tools/Aar.java AAR_DIR CLASSES_DIR R_SOURCE_DIR
 * Unpacks each AAR's classes.jar and libs/*.jar into CLASSES_DIR, and writes each AAR's R class
 * from its R.txt into R_SOURCE_DIR. A resource name gets one id in every AAR that lists it, ids
 * differ between names, and they lie in package 0x7e, so they serve as view tag keys.
 */
public class Aar {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    private static final Map<String, Integer> ids = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[1]), sources = Paths.get(args[2]);
        Files.createDirectories(classes);
        try (var aars = Files.newDirectoryStream(Paths.get(args[0]), "*.aar")) {
            for (Path aar : aars) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    String pkg = null, rTxt = "";
                    for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                        String name = e.getName();
                        if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) {
                            unpack(zip.getInputStream(e), classes);
                        } else if (name.equals("AndroidManifest.xml")) {
                            Matcher m = PACKAGE.matcher(read(zip.getInputStream(e)));
                            if (m.find()) pkg = m.group(1);
                        } else if (name.equals("R.txt")) {
                            rTxt = read(zip.getInputStream(e));
                        }
                    }
                    if (pkg != null && !rTxt.isBlank()) writeR(pkg, rTxt, sources);
                }
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void unpack(InputStream jar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                if (e.isDirectory() || !out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                try (OutputStream os = Files.newOutputStream(out)) {
                    in.transferTo(os);
                }
            }
        }
    }

    /** Lines of R.txt: "int TYPE NAME VALUE" or "int[] styleable NAME { VALUES }". */
    private static void writeR(String pkg, String rTxt, Path sources) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rTxt.split("\n")) {
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4) continue;
            String value = f[3];
            if (f[0].equals("int[]")) {
                value = "{" + value.replaceAll("[{}]", "").trim() + "}";
            } else if (!f[1].equals("styleable")) {
                value = String.format("0x%08x", ids.computeIfAbsent(f[1] + "/" + f[2], k -> 0x7e000000 + ids.size() + 1));
            }
            types.computeIfAbsent(f[1], k -> new StringBuilder())
                 .append("        public static final ").append(f[0]).append(' ').append(f[2])
                 .append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> src.append("    public static final class ").append(type)
                                             .append(" {\n").append(fields).append("    }\n"));
        Path file = sources.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src.append("}\n"));
    }
}

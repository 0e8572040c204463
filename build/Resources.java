import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the AARs in AAR_DIR, each to a folder of its name, with the classes of its classes.jar in
 * CLASSES_DIR (so that both compilers and the tests see them); then links the app's resources with
 * Debian's aapt2: adapts copies of the AARs' res/ to what that aapt2 reads, compiles them, and makes R (the app's
 * and each AAR's package) and target/app.ap_ for Robolectric.
 * The AARs in TEST_AAR_DIR only give their classes, to TEST_CLASSES_DIR.
 * Usage: java build/Resources.java FRAMEWORK_RES_APK AAR_DIR TARGET_DIR CLASSES_DIR TEST_AAR_DIR TEST_CLASSES_DIR
 */
public final class Resources {
    private static final Pattern NEWER_API = Pattern.compile("-v(3\\d|[4-9]\\d)\\b");
    private static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path framework = Paths.get(args[0]);
        Path aars = Paths.get(args[1]);
        Path target = Paths.get(args[2]);
        Path classes = Paths.get(args[3]);
        Path adapted = target.resolve("aar-res");
        unpack(Paths.get(args[4]), Paths.get(args[5]));
        unpack(aars, classes);
        deleteTree(adapted);

        List<Path> libraries;
        try (Stream<Path> s = Files.list(aars)) {
            libraries = s.filter(p -> Files.isDirectory(p.resolve("res"))).sorted().collect(Collectors.toList());
        }
        Map<String, String> macros = new LinkedHashMap<>();
        for (Path lib : libraries) {
            for (Path f : files(lib.resolve("res"))) {
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    Matcher m = MACRO.matcher(read(f));
                    while (m.find()) {
                        macros.put(m.group(1), m.group(2).trim());
                    }
                }
            }
        }

        Path compiled = adapted.resolve("compiled");
        Files.createDirectories(compiled);
        List<String> command = new ArrayList<>(List.of("aapt2", "link", "--auto-add-overlay",
                "--manifest", "src/main/AndroidManifest.xml", "-I", framework.toString(),
                "--java", target.resolve("generated-sources/r").toString(),
                "-o", target.resolve("app.ap_").toString(), "-A", "src/main/assets"));
        List<String> packages = new ArrayList<>();
        for (Path lib : libraries) {
            Path out = adapted.resolve(lib.getFileName().toString()).resolve("res");
            for (Path f : files(lib.resolve("res"))) {
                String folder = f.getParent().getFileName().toString();
                if (NEWER_API.matcher(folder).find()) {
                    continue;
                }
                Path dest = out.resolve(folder).resolve(f.getFileName().toString());
                Files.createDirectories(dest.getParent());
                if (f.toString().endsWith(".xml")) {
                    Files.write(dest, adapt(read(f), folder, macros).getBytes(StandardCharsets.UTF_8));
                } else {
                    Files.copy(f, dest);
                }
            }
            command.add("-R");
            command.add(compile(out, compiled.resolve(lib.getFileName() + ".zip")));
            Matcher m = PACKAGE.matcher(read(lib.resolve("AndroidManifest.xml")));
            if (m.find()) {
                packages.add(m.group(1));
            }
        }
        command.add("-R");
        command.add(compile(Paths.get("src/main/res"), compiled.resolve("app.zip")));
        command.add("--extra-packages");
        command.add(String.join(":", packages));
        Files.createDirectories(target.resolve("generated-sources/r"));
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) {
            System.exit(1);
        }
        for (Path r : files(target.resolve("generated-sources/r"))) {
            Files.write(r, addLStar(read(r)).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The API 29 framework lacks android:lStar (0x01010647), which adapt() drops from core's
     * ColorStateListItem; core's classes still read ColorStateListItem_android_lStar, and the
     * runtime framework has the attribute: put it back into that styleable of R.
     */
    private static String addLStar(String r) {
        Matcher m = Pattern.compile("int\\[\\] ColorStateListItem=\\{([^}]*)\\}").matcher(r);
        if (!m.find()) {
            return r;
        }
        List<String> ids = new ArrayList<>(List.of(m.group(1).trim().split(",\\s*")));
        int at = (int) ids.stream().filter(id -> Long.decode(id) < 0x01010647L).count();
        ids.add(at, "0x01010647");
        r = r.substring(0, m.start(1)) + "\n      " + String.join(", ", ids) + "\n    " + r.substring(m.end(1));
        Matcher index = Pattern.compile("(int ColorStateListItem_\\w+=)(\\d+);").matcher(r);
        StringBuilder sb = new StringBuilder();
        while (index.find()) {
            int i = Integer.parseInt(index.group(2));
            index.appendReplacement(sb, index.group(1) + (i >= at ? i + 1 : i) + ";");
        }
        index.appendTail(sb);
        int end = sb.indexOf("int ColorStateListItem_android_color=");
        return sb.insert(sb.lastIndexOf("\n", end) + 1, "    public static final int ColorStateListItem_android_lStar=" + at + ";\n").toString();
    }

    private static String compile(Path res, Path zip) throws Exception {
        Process p = new ProcessBuilder("aapt2", "compile", "--dir", res.toString(), "-o", zip.toString()).inheritIO().start();
        if (p.waitFor() != 0) {
            System.exit(1);
        }
        return zip.toString();
    }

    private static String adapt(String xml, String folder, Map<String, String> macros) {
        xml = xml.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        xml = xml.replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "");
        xml = xml.replaceAll("<attr\\s+name=\"android:lStar\"[^>]*>\\s*</attr>", "");
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("<macro\\s+name=\"[^\"]+\"\\s*>[^<]*</macro>", "");
        if (xml.contains("@macro/")) {
            Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            }
            m.appendTail(sb);
            xml = sb.toString();
        }
        xml = xml.replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        xml = xml.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
        xml = xml.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[\\d.]+)%\\s*</dimen>",
                "<item name=\"$1\" type=\"dimen\" format=\"float\">$2</item>");
        if (folder.startsWith("layout")) {
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml;
    }

    private static void unpack(Path aars, Path classes) throws IOException {
        try (Stream<Path> s = Files.list(aars)) {
            for (Path aar : s.filter(p -> p.toString().endsWith(".aar")).collect(Collectors.toList())) {
                Path dir = aars.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
                if (!Files.exists(dir.resolve("AndroidManifest.xml"))) {
                    try (InputStream in = Files.newInputStream(aar)) {
                        unzip(in, dir);
                    }
                }
                if (Files.exists(dir.resolve("classes.jar"))) {
                    try (InputStream in = Files.newInputStream(dir.resolve("classes.jar"))) {
                        unzip(in, classes);
                    }
                }
            }
        }
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            Path dest = dir.resolve(e.getName()).normalize();
            if (e.isDirectory() || !dest.startsWith(dir) || Files.exists(dest)) {
                continue;
            }
            Files.createDirectories(dest.getParent());
            Files.copy(zip, dest);
        }
    }

    private static List<Path> files(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static String read(Path f) throws IOException {
        return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
    }

    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path p : s.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            }
        }
    }
}

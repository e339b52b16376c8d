// Build step run by exec-maven-plugin (generate-sources): puts the Android libraries (AARs) into the build,
// runs Debian's aapt over the app's and the libraries' resources, writes the R classes and Robolectric's
// test_config.properties.
// Arguments: basedir, framework-res.apk, the main AARs, the test AARs (each a path-separated list).

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Set once at the start of main; target is base/target and holds every output of this step.
 */
public class Prep {
    static Path base, target;

    /**
     * The steps must run in this order: unpack the AARs, run aapt, then write the R classes and
     * the test config from aapt's R.txt and resources.ap_. args[1] is required, and a missing AAR
     * list counts as empty.
     */
    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = base.resolve("target");
        String frameworkRes = args[1];
        List<String> mainAars = split(args.length > 2 ? args[2] : "");
        List<String> testAars = new ArrayList<>(split(args.length > 3 ? args[3] : ""));
        // An AAR on both lists is unpacked only as a main AAR, so its classes go to target/classes
        // and its resources reach aapt once.
        testAars.removeAll(mainAars);

        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path aarDir = target.resolve("aar");
        // Insertion order follows the main AAR list; a later AAR with the same package keeps the
        // first position but replaces the R.txt path.
        Map<String, Path> packages = new LinkedHashMap<>(); // library package -> its R.txt
        List<Path> resDirs = new ArrayList<>();
        for (String aar : mainAars) unpack(Paths.get(aar), aarDir, classes, packages, resDirs);
        // With null maps, unpack copies only the classes, so test AARs add no resources and get no
        // R class.
        for (String aar : testAars) unpack(Paths.get(aar), aarDir, testClasses, null, null);

        Path gen = Files.createDirectories(target.resolve("generated-sources/r"));
        Path symbols = Files.createDirectories(target.resolve("aapt"));
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // -m with -J writes R.java under package folders in gen, --output-text-symbols writes
        // R.txt into target/aapt, -I links against the framework APK and -F writes the packaged
        // resources that the test config points to.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-m", "-J", gen.toString(), "--output-text-symbols", symbols.toString(), "-M", manifest.toString(),
                "-I", frameworkRes, "-F", target.resolve("resources.ap_").toString()));
        if (Files.isDirectory(base.resolve("src/main/res"))) cmd.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        // Library res folders come after the app's, and aapt takes the first match from left to
        // right, so the app's resources win over a library's.
        for (Path res : resDirs) cmd.addAll(List.of("-S", res.toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's messages to the build log; a nonzero exit stops the step before
        // any R class or config is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        String appPackage = attr(Files.readString(manifest), "package");
        Map<String, String> ids = new HashMap<>(); // "type name" -> final id, from aapt's R.txt
        List<String> appSymbols = Files.readAllLines(symbols.resolve("R.txt"));
        for (String line : appSymbols) {
            // An R.txt line has four space-separated fields: "int id title 0x7f080001" gives the
            // key "id title" and the value 0x7f080001, and for "int[] styleable Bar { 0x7f010000,
            // 0x7f010001 }" the limit of 4 keeps the whole brace list in f[3].
            String[] f = line.split(" ", 4);
            ids.put(f[1] + " " + f[2], f[3]);
        }
        for (Map.Entry<String, Path> e : packages.entrySet()) {
            if (e.getKey().equals(appPackage)) continue;
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(e.getValue())) {
                String[] f = line.split(" ", 4);
                // Only symbols that the app's table also has are kept, and writeR gives them the
                // app's ids, so a library's R matches the ids packed in resources.ap_.
                if (f.length == 4 && ids.containsKey(f[1] + " " + f[2])) lines.add(line);
            }
            writeR(gen, e.getKey(), lines, ids);
        }
        // This project's own packages that reach the app's resources through an R of their own.
        for (String own : List.of("com.quadarix.googlemaps", "com.quadarix.core")) writeR(gen, own, appSymbols, ids);

        Path config = Files.createDirectories(testClasses.resolve("com/android/tools"));
        Files.writeString(config.resolve("test_config.properties"),
                "android_merged_manifest=" + manifest + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=" + appPackage + "\n");
    }

    /**
     * On Unix, " a.aar::b.aar " gives [a.aar, b.aar], and an empty string gives an empty list.
     */
    static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        for (String s : list.split(File.pathSeparator)) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    /**
     * Returns the value of the first name="..." in the text, wherever it stands, or null if there
     * is none.
     */
    static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static void unpack(Path aar, Path aarDir, Path classesOut, Map<String, Path> packages, List<Path> resDirs) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = aarDir.resolve(name);
        // An existing folder is reused as it is, so a changed AAR with the same file name is not
        // unpacked again.
        if (!Files.isDirectory(dir)) unzip(Files.newInputStream(aar), dir, e -> true);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) try (var s = Files.list(dir.resolve("libs"))) {
            s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
        }
        // META-INF entries are left out, and a class found in several jars ends up as the last
        // jar's copy.
        for (Path jar : jars) unzip(Files.newInputStream(jar), classesOut, e -> !e.startsWith("META-INF/"));
        if (packages == null) return;
        String pkg = attr(Files.readString(dir.resolve("AndroidManifest.xml")), "package");
        if (pkg != null && Files.exists(dir.resolve("R.txt"))) packages.put(pkg, dir.resolve("R.txt"));
        Path res = dir.resolve("res");
        if (Files.isDirectory(res)) {
            Path fixed = aarDir.resolve("res-" + name);
            if (!Files.isDirectory(fixed)) copyFixed(res, fixed);
            resDirs.add(fixed);
        }
    }

    interface EntryFilter { boolean take(String name); }

    /**
     * Skips directory entries, filtered names and any entry whose normalized path falls outside
     * out, such as "../x". Closing the zip stream also closes in.
     */
    static void unzip(InputStream in, Path out, EntryFilter filter) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.take(e.getName())) continue;
                Path f = out.resolve(e.getName()).normalize();
                if (!f.startsWith(out)) continue;
                Files.createDirectories(f.getParent());
                Files.copy(zip, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Copies a library's res/ and rewrites the newer syntax that aapt v1 does not read. */
    static void copyFixed(Path from, Path to) throws IOException {
        Set<String> usedIds = new TreeSet<>();
        try (var walk = Files.walk(from)) {
            for (Path f : (Iterable<Path>) walk::iterator) {
                Path dest = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) { Files.createDirectories(dest); continue; }
                if (!f.toString().endsWith(".xml")) { Files.copy(f, dest); continue; }
                String s = Files.readString(f);
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Drops the format of attrs that redeclare framework attributes, in either
                // attribute order: <attr name="android:textColor" format="color"/> becomes <attr
                // name="android:textColor"/>.
                s = s.replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
                // For example, <dimen name="w">50%</dimen> becomes <item name="w" type="dimen"
                // format="fraction">50%</item>.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                s = s.replaceAll("@android:color/system_[a-z_0-9]+", "#FF808080");
                // Every id referenced with @id/ in any XML file is collected so that it can be
                // declared once, sorted, in values/prep_ids.xml below.
                Matcher m = Pattern.compile("@id/([A-Za-z0-9_]+)").matcher(s);
                while (m.find()) usedIds.add(m.group(1));
                Files.writeString(dest, s);
            }
        }
        if (!usedIds.isEmpty()) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String id : usedIds) sb.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
            Files.createDirectories(to.resolve("values"));
            Files.writeString(to.resolve("values/prep_ids.xml"), sb.append("</resources>\n").toString());
        }
    }

    /**
     * Each line's second field names a nested class, kept sorted by the TreeMap, and its value
     * comes from ids; lines with no id are skipped. "int id title 0x7f080001" becomes a final int
     * title inside class id, and { 0x1, 0x2 } becomes new int[]{ 0x1, 0x2 }. An existing R.java
     * for the package is overwritten.
     */
    static void writeR(Path gen, String pkg, List<String> lines, Map<String, String> ids) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : lines) {
            String[] f = line.split(" ", 4);
            String value = ids.get(f[1] + " " + f[2]);
            if (value == null) continue;
            types.computeIfAbsent(f[1], k -> new StringBuilder()).append("    public static final ")
                    .append(f[0].equals("int[]") ? "int[] " : "int ").append(f[2]).append(" = ")
                    .append(f[0].equals("int[]") ? "new int[]" + value : value).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            sb.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        Path dir = Files.createDirectories(gen.resolve(pkg.replace('.', '/')));
        Files.writeString(dir.resolve("R.java"), sb.append("}\n").toString());
    }
}

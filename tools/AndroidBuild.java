// Build step run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aar, filters
// their res/ so that Debian's aapt (API 29) can link it, runs aapt, gives every library package an R, and
// writes Robolectric's test_config.properties. Usage: java tools/AndroidBuild.java <basedir> <target>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The run is strictly ordered, because main fills the static sets and the macro map before filter
 * and filterStyleable read them. The AARs are unpacked first. Then the framework's attribute names
 * and every library macro are collected. Only after that are the res files rewritten in place,
 * aapt is run once over the app's res and all library res, and the app's generated R is copied
 * into each library package.
 */
public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Filled from every unpacked values file before any file is filtered, so a macro defined in
     * one AAR also resolves in another.
     */
    static final Map<String, String> MACROS = new HashMap<>();
    static final Set<String> API29_ATTRS = new HashSet<>();
    /**
     * Holds each renamed attribute that has already been given a format, so across all files only
     * its first declaration carries one.
     */
    static final Set<String> DEFINED_ATTRS = new HashSet<>();

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]), target = Path.of(args[1]);
        Path rDir = target.resolve("generated-sources/r"), resRoot = target.resolve("aar-res");
        Set<String> packages = new TreeSet<>();
        List<Path> resDirs = new ArrayList<>();
        // list sorts the AARs, which fixes the order of the -S directories and which AAR's class
        // wins when two hold the same file.
        for (Path aar : list(target.resolve("aar/main"))) {
            unpackClasses(aar, target.resolve("classes"));
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry rTxt = zip.getEntry("R.txt");
                // Only AARs with a non-empty R.txt get an R copy later, under the package named in
                // their manifest.
                if (rTxt != null && rTxt.getSize() > 0) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, zip.getEntry("AndroidManifest.xml")));
                    if (m.find()) packages.add(m.group(1));
                }
                Path out = resRoot.resolve(aar.getFileName().toString());
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String[] parts = e.getName().split("/");
                    // Keeps only entries exactly three deep, such as res/values/values.xml;
                    // res/raw/a/b.txt or a top-level file is skipped.
                    if (e.isDirectory() || parts.length != 3 || !parts[0].equals("res")) continue;
                    Matcher v = Pattern.compile("-v(\\d+)$").matcher(parts[1]);
                    // A qualifier ending such as -v31 gives 31 > 29, so that folder is dropped;
                    // values-v21 and folders with no -v suffix are kept.
                    if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                    Path file = out.resolve(parts[1]).resolve(parts[2]);
                    Files.createDirectories(file.getParent());
                    Files.write(file, zip.getInputStream(e).readAllBytes());
                }
                // An AAR with no kept res file adds no -S directory.
                if (Files.isDirectory(out)) resDirs.add(out);
            }
        }
        for (Path aar : list(target.resolve("aar/test"))) unpackClasses(aar, target.resolve("test-classes"));

        Process dump = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).start();
        // Captures names from dump lines containing android:attr/<name>:, giving the attributes
        // the framework already defines.
        Matcher attr = Pattern.compile("android:attr/(\\w+):").matcher(new String(dump.getInputStream().readAllBytes()));
        while (attr.find()) API29_ATTRS.add(attr.group(1));
        List<Path> xmlFiles = new ArrayList<>();
        for (Path dir : resDirs) try (Stream<Path> s = Files.walk(dir)) {
            s.filter(p -> p.toString().endsWith(".xml")).forEach(xmlFiles::add);
        }
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path p : xmlFiles) {
            Matcher m = macro.matcher(Files.readString(p));
            while (m.find()) MACROS.put(m.group(1), m.group(2));
        }
        // Second pass, after all macros are known; the flag comes from the folder name, so
        // values-night gives true and layout gives false.
        for (Path p : xmlFiles) Files.writeString(p, filter(Files.readString(p), p.getParent().getFileName().toString().startsWith("values")));

        Files.createDirectories(rDir);
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path dir : resDirs) aapt.addAll(List.of("-S", dir.toString()));
        aapt.addAll(List.of("-I", FRAMEWORK, "-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString()));
        // aapt output is shown on the console, and a non-zero exit stops the build before any R
        // copy or the config is written.
        if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path appR = rDir.resolve("dev/dev7/dvpn/R.java");
        String r = Files.readString(appR);
        for (String pkg : packages) {
            Path file = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            // Each copy keeps the app's field values and only changes the package line, so a
            // library's R.string.x has the same number as the app's.
            Files.writeString(file, r.replace("package dev.dev7.dvpn;", "package " + pkg + ";"));
        }

        // Robolectric reads this file from the test classpath to find the manifest, the packaged
        // resources and the R package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_custom_package=dev.dev7.dvpn\n");
    }

    /** Applies the rules that aapt v1 needs to the text of one library res file. */
    static String filter(String xml, boolean values) {
        // Each round replaces every reference; a macro whose value holds another @macro/ is
        // expanded in the next round, and after five rounds any left stays as text.
        for (int level = 0; level < 5 && xml.contains("@macro/"); level++) {
            Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(xml);
            xml = m.replaceAll(found -> Matcher.quoteReplacement(MACROS.get(found.group(1))));
        }
        // In layouts and other non-values files, an @id reference becomes @+id so aapt creates the
        // id if no values file declares it.
        if (!values) return xml.replace("\"@id/", "\"@+id/");
        // The <id> tags become <item type="id">, and a dimen ending in %, such as "50%", becomes a
        // dimen item; the macro definitions themselves are removed since their uses are already
        // expanded.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<id name=\"([^\"]+)\">[^<]*</id>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>")
                .replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
        // (?s) lets a block span lines, and the lazy .*? makes each declare-styleable block be
        // handled on its own.
        Matcher styleable = Pattern.compile("(?s)<declare-styleable.*?</declare-styleable>").matcher(xml);
        return styleable.replaceAll(found -> Matcher.quoteReplacement(filterStyleable(found.group())));
    }

    static String filterStyleable(String styleable) {
        // Group 2 holds "/" for a self-closing tag, so the rebuilt tag closes the same way.
        Matcher m = Pattern.compile("<attr [^>]*?name=\"android:(\\w+)\"[^>]*?(/?)>").matcher(styleable);
        return m.replaceAll(found -> {
            String name = found.group(1), end = found.group(2) + ">";
            // A framework attribute keeps its name, but the tag is rebuilt with the name only, so
            // other attributes on it are dropped.
            if (API29_ATTRS.contains(name)) return "<attr name=\"android:" + name + "\"" + end;
            String format = DEFINED_ATTRS.add(name) ? " format=\"reference|string|color|dimension|boolean|integer|float|fraction\"" : "";
            // An attribute unknown to the framework is renamed, e.g. android:foo to android_foo,
            // and the first such declaration is given the wide format.
            return "<attr name=\"android_" + name + "\"" + format + end;
        });
    }

    static void unpackClasses(Path aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                // Takes classes from classes.jar and from any jar directly under libs/.
                if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar")) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            String name = c.getName();
                            if (c.isDirectory() || name.endsWith("module-info.class")
                                    || (name.startsWith("META-INF/") && !name.startsWith("META-INF/services/"))) continue;
                            Path file = out.resolve(name);
                            Files.createDirectories(file.getParent());
                            // Files.write truncates an existing file, so a later AAR replaces an
                            // earlier one's class of the same name.
                            Files.write(file, jar.readAllBytes());
                        }
                    }
                }
            }
        }
    }

    static String read(ZipFile zip, ZipEntry entry) throws IOException {
        return new String(zip.getInputStream(entry).readAllBytes());
    }

    /**
     * A missing folder gives an empty list, so a build with no test AARs still runs.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }
}

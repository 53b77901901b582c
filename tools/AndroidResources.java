import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step for an Android app built with plain Maven and tested under Robolectric (no Android
 * SDK, no Gradle). Run by exec-maven-plugin in generate-sources, as a single-file Java program:
 *
 * <pre>java tools/AndroidResources.java key=value ...</pre>
 *
 * 1. unpacks every AAR that Maven resolved (maven-dependency-plugin:build-classpath with
 *    includeTypes=aar writes their paths in the local repository to two list files: the AARs of
 *    the main code, and all of them, test scope included);
 * 2. explodes each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
 *    target/test-classes), so javac, kotlinc and surefire see them with no system-scope tricks;
 * 3. rewrites the few constructs of AAR resources that the old aapt (v1, Debian's) rejects;
 * 4. runs aapt: R.java for the app, the compiled resource APK (resources.ap_) for Robolectric;
 * 5. writes an R class for each library package from the library's R.txt with the final ids.
 */
public class AndroidResources {
    static Map<String, String> opt = new HashMap<>();

    static String o(String k, String def) { return opt.getOrDefault(k, def); }

    static boolean verbose;

    static void info(String msg) { if (verbose) System.out.println("[android-res] " + msg); }

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int i = a.indexOf('=');
            if (i > 0) opt.put(a.substring(0, i), a.substring(i + 1));
        }
        verbose = Boolean.parseBoolean(o("verbose", "false"));
        Path base = Paths.get(o("basedir", ".")).toAbsolutePath();
        String aapt = o("aapt", "aapt");
        Path framework = Paths.get(o("framework", "/usr/share/android-framework-res/framework-res.apk"));
        Path manifest = base.resolve(o("manifest", "src/main/AndroidManifest.xml"));
        Path res = base.resolve(o("res", "src/main/res"));
        Path assets = base.resolve(o("assets", "src/main/assets"));
        Path mainAarList = base.resolve(o("mainAars", "target/aar-main.txt"));
        Path testAarList = base.resolve(o("testAars", "target/aar-test.txt"));
        Path work = base.resolve(o("work", "target/aar"));
        Path classes = base.resolve(o("classes", "target/classes"));
        Path testClasses = base.resolve(o("testClasses", "target/test-classes"));
        Path gen = base.resolve(o("gen", "target/generated-sources/aapt"));
        Path apk = base.resolve(o("apk", "target/resources.ap_"));

        if (!Files.isRegularFile(framework)) {
            fail("no " + framework + ": apt-get install android-framework-res");
        }
        String aaptPath = which(aapt);
        if (aaptPath == null) fail("no aapt on PATH: apt-get install aapt");

        List<Path> main = readAarList(mainAarList);
        List<Path> test = readAarList(testAarList);
        test.removeAll(main);

        // Up-to-date check: same AARs, no app resource, manifest, asset or tool change since last run.
        Path stamp = work.resolve(".stamp");
        Path self = base.resolve(o("self", "tools/AndroidResources.java"));
        String fingerprint = "aars " + main + "\ntest " + test + "\ninputs "
                + newest(List.of(manifest, res, assets, self)) + "\n";
        Path classesMarker = classes.resolve(".aar-classes");
        Path testClassesMarker = testClasses.resolve(".aar-classes");
        if (Files.exists(stamp) && Files.exists(apk) && Files.exists(classesMarker) && Files.exists(testClassesMarker)
                && Files.readString(stamp).equals(fingerprint)) {
            info("up to date");
            return;
        }

        // Classes exploded by the last run go first, so a changed AAR version leaves no stale ones.
        removeListed(classesMarker, classes);
        removeListed(testClassesMarker, testClasses);
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(work);
        Files.createDirectories(gen);
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        // 1 + 2: unpack AARs, explode their classes.
        List<Path> libDirs = new ArrayList<>();
        Set<String> exploded = new TreeSet<>();
        for (Path aar : main) {
            Path dir = work.resolve(stripExt(aar.getFileName().toString()));
            unzip(aar, dir);
            explodeClasses(dir, classes, exploded);
            libDirs.add(dir);
        }
        Files.write(classesMarker, exploded);
        exploded.clear();
        for (Path aar : test) {
            Path dir = work.resolve("test").resolve(stripExt(aar.getFileName().toString()));
            unzip(aar, dir);
            explodeClasses(dir, testClasses, exploded);
        }
        Files.write(testClassesMarker, exploded);

        // 3: make library resources acceptable to aapt v1 and the framework it links against.
        Set<String> frameworkAttrs = frameworkAttrs(aaptPath, framework);
        Set<String> definedCompatAttrs = new HashSet<>();
        for (Path dir : libDirs) {
            Path r = dir.resolve("res");
            if (Files.isDirectory(r)) fixResources(r, frameworkAttrs, definedCompatAttrs);
        }

        // 4: aapt.
        Path symbols = work.resolve("symbols");
        Files.createDirectories(symbols);
        List<String> cmd = new ArrayList<>(List.of(aaptPath, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework.toString(),
                "-J", gen.toString(), "-F", apk.toString(),
                "--output-text-symbols", symbols.toString()));
        if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        for (Path dir : libDirs) {
            if (Files.isDirectory(dir.resolve("res"))) { cmd.add("-S"); cmd.add(dir.resolve("res").toString()); }
        }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Files.createDirectories(apk.getParent());
        run(cmd);

        // 5: R classes of the library packages, from each library's R.txt and the final ids.
        String appPackage = manifestPackage(manifest);
        Map<String, String> finalSymbols = readSymbols(symbols.resolve("R.txt"));
        Map<String, Set<String>> libPackages = new TreeMap<>();
        for (Path dir : libDirs) {
            Path rtxt = dir.resolve("R.txt");
            if (!Files.isRegularFile(rtxt) || Files.size(rtxt) == 0) continue;
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            if (pkg == null || pkg.equals(appPackage)) continue;
            libPackages.computeIfAbsent(pkg, k -> new TreeSet<>()).addAll(readSymbols(rtxt).keySet());
        }
        int missing = 0;
        for (Map.Entry<String, Set<String>> e : libPackages.entrySet()) {
            missing += writeR(gen, e.getKey(), e.getValue(), finalSymbols);
        }
        Files.writeString(stamp, fingerprint);
        info(main.size() + " AARs (+" + test.size() + " test-only), R for " + appPackage + " and "
                + libPackages.size() + " library packages -> " + apk);
        if (missing > 0) info(missing + " symbols of library R.txt files are not in the final resources (verbose=true lists them)");
    }

    // ---------------------------------------------------------------------------------------

    static void fail(String msg) {
        System.err.println("[android-res] ERROR: " + msg);
        System.exit(1);
    }

    static String which(String exe) {
        if (exe.contains("/")) return Files.isExecutable(Paths.get(exe)) ? exe : null;
        for (String d : System.getenv().getOrDefault("PATH", "/usr/bin").split(File.pathSeparator)) {
            Path p = Paths.get(d, exe);
            if (Files.isExecutable(p)) return p.toString();
        }
        return null;
    }

    /** A build-classpath output file: absolute paths joined by the path separator. */
    static List<Path> readAarList(Path listFile) throws IOException {
        List<Path> l = new ArrayList<>();
        if (!Files.isRegularFile(listFile)) return l;
        for (String p : Files.readString(listFile).trim().split(File.pathSeparator)) {
            if (p.endsWith(".aar")) l.add(Paths.get(p));
        }
        l.sort(Comparator.comparing(p -> p.getFileName().toString()));
        return l;
    }

    static void removeListed(Path marker, Path dir) throws IOException {
        if (!Files.isRegularFile(marker)) return;
        for (String rel : Files.readAllLines(marker)) {
            if (!rel.isEmpty()) Files.deleteIfExists(dir.resolve(rel));
        }
        Files.delete(marker);
    }

    static long newest(List<Path> roots) throws IOException {
        long t = 0;
        for (Path r : roots) {
            if (!Files.exists(r)) continue;
            try (Stream<Path> s = Files.walk(r)) {
                for (Path p : (Iterable<Path>) s::iterator) t = Math.max(t, Files.getLastModifiedTime(p).toMillis());
            }
        }
        return t;
    }

    static String stripExt(String n) { return n.substring(0, n.lastIndexOf('.')); }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            unzipStream(in, dest, name -> true);
        }
    }

    interface NameFilter { boolean accept(String name); }

    static void unzipStream(ZipInputStream in, Path dest, NameFilter filter) throws IOException {
        unzipStream(in, dest, filter, null);
    }

    static void unzipStream(ZipInputStream in, Path dest, NameFilter filter, Set<String> written) throws IOException {
        ZipEntry e;
        Path root = dest.toAbsolutePath().normalize();
        while ((e = in.getNextEntry()) != null) {
            if (e.isDirectory() || !filter.accept(e.getName())) continue;
            Path out = root.resolve(e.getName()).normalize();
            if (!out.startsWith(root)) throw new IOException("bad zip entry " + e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            if (written != null) written.add(root.relativize(out).toString());
        }
    }

    /** classes.jar and libs/*.jar of an unpacked AAR, minus META-INF and module-info. */
    static void explodeClasses(Path aarDir, Path dest, Set<String> written) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.isRegularFile(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
                // keep the Kotlin module files: kotlinc finds top-level functions (e.g. viewModelScope) through them
                unzipStream(in, dest, n -> (!n.startsWith("META-INF/") || n.endsWith(".kotlin_module"))
                        && !n.endsWith("module-info.class"), written);
            }
        }
    }

    static Set<String> frameworkAttrs(String aapt, Path framework) throws Exception {
        Process p = new ProcessBuilder(aapt, "dump", "resources", framework.toString())
                .redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        Pattern pat = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                Matcher m = pat.matcher(line);
                if (m.find()) attrs.add(m.group(1));
            }
        }
        p.waitFor();
        if (attrs.isEmpty()) fail("read no attributes from " + framework);
        return attrs;
    }

    static final String ANY_FORMAT = "reference|string|integer|boolean|color|float|dimension|fraction";

    /**
     * aapt v1 (Android 10) rejects a few things that AARs built by aapt2 contain:
     * <id name=".."/> (aapt2 shorthand); an attr listed twice in one declare-styleable; a format on
     * an android: attr inside declare-styleable; and android: attrs newer than the framework it
     * links against (e.g. android:lStar, API 31, in androidx.core's ColorStateListItem). An unknown
     * android:X in a declare-styleable becomes a local attr android_X: the R field keeps its name
     * (Styleable_android_X), it just never gets a value, as on a device older than that attr.
     * Unknown android:X attributes of elements and style items are dropped.
     */
    static void fixResources(Path resDir, Set<String> fw, Set<String> definedCompat) throws Exception {
        List<Path> files;
        try (Stream<Path> s = Files.walk(resDir)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(false);
        for (Path f : files) {
            String text = Files.readString(f, StandardCharsets.UTF_8);
            boolean isValues = f.getParent().getFileName().toString().startsWith("values");
            if (!text.contains("android:") && !(isValues && text.contains("<id"))) continue;
            Document doc = dbf.newDocumentBuilder().parse(f.toFile());
            boolean changed = false;
            Element root = doc.getDocumentElement();
            if (isValues) {
                for (Element id : elements(doc, "id")) {
                    Element item = (Element) doc.renameNode(id, null, "item");
                    item.setAttribute("type", "id");
                    changed = true;
                }
                for (Element ds : elements(doc, "declare-styleable")) {
                    Set<String> seen = new HashSet<>();
                    for (Element a : children(ds, "attr")) {
                        String n = a.getAttribute("name");
                        if (!seen.add(n)) { ds.removeChild(a); changed = true; continue; }
                        if (!n.startsWith("android:")) continue;
                        if (fw.contains(n.substring(8))) {
                            if (a.hasAttribute("format")) { a.removeAttribute("format"); changed = true; }
                            continue;
                        }
                        String local = "android_" + n.substring(8);
                        String format = a.hasAttribute("format") ? a.getAttribute("format") : ANY_FORMAT;
                        a.removeAttribute("format");
                        a.setAttribute("name", local);
                        if (definedCompat.add(local)) {
                            Element def = doc.createElement("attr");
                            def.setAttribute("name", local);
                            def.setAttribute("format", format);
                            root.insertBefore(def, root.getFirstChild());
                        }
                        info(n + " is newer than the framework: " + ds.getAttribute("name")
                                + " gets local attr " + local + " (" + resDir.getParent().getFileName() + ")");
                        changed = true;
                    }
                }
                for (Element item : elements(doc, "item")) {
                    String n = item.getAttribute("name");
                    if (n.startsWith("android:") && "style".equals(((Element) item.getParentNode()).getTagName())
                            && !fw.contains(n.substring(8))) {
                        item.getParentNode().removeChild(item);
                        info("dropped style item " + n + " in " + resDir.getParent().getFileName() + "/" + resDir.relativize(f));
                        changed = true;
                    }
                }
            } else {
                for (Element el : elements(doc, "*")) {
                    NamedNodeMap attrs = el.getAttributes();
                    List<String> drop = new ArrayList<>();
                    for (int i = 0; i < attrs.getLength(); i++) {
                        String n = attrs.item(i).getNodeName();
                        if (n.startsWith("android:") && !fw.contains(n.substring(8))) drop.add(n);
                    }
                    for (int i = 0; i < attrs.getLength(); i++) {
                        // aapt2 allows a layout to name an id before its android:id="@+id/.." declares it
                        org.w3c.dom.Node a = attrs.item(i);
                        if (a.getNodeValue().startsWith("@id/")) { a.setNodeValue("@+" + a.getNodeValue().substring(1)); changed = true; }
                    }
                    for (String n : drop) {
                        el.removeAttribute(n);
                        info("dropped attribute " + n + " in " + resDir.getParent().getFileName() + "/" + resDir.relativize(f));
                        changed = true;
                    }
                }
            }
            if (changed) {
                Transformer t = TransformerFactory.newInstance().newTransformer();
                t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
                try (OutputStream out = Files.newOutputStream(f)) {
                    t.transform(new DOMSource(doc), new StreamResult(out));
                }
            }
        }
    }

    static List<Element> elements(Document doc, String tag) {
        NodeList nl = doc.getElementsByTagName(tag);
        List<Element> l = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) l.add((Element) nl.item(i));
        return l;
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> l = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) l.add((Element) n);
        }
        return l;
    }

    static String manifestPackage(Path manifest) throws Exception {
        if (!Files.isRegularFile(manifest)) return null;
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest.toFile());
        String p = doc.getDocumentElement().getAttribute("package");
        return p.isEmpty() ? null : p;
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) fail("aapt failed (exit " + rc + "): " + String.join(" ", cmd));
    }

    /** R.txt lines: "int attr foo 0x7f010000" / "int[] styleable Foo { 0x.., 0x.. }" -> "type name" -> line. */
    static Map<String, String> readSymbols(Path rtxt) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rtxt, StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+", 4);
            if (parts.length < 4) continue;
            m.put(parts[1] + " " + parts[2], line.trim());
        }
        return m;
    }

    static int writeR(Path gen, String pkg, Set<String> wanted, Map<String, String> finalSymbols) throws IOException {
        Map<String, List<String>> byType = new TreeMap<>();
        int missing = 0;
        for (String key : wanted) {
            String line = finalSymbols.get(key);
            if (line == null) {
                // Usually a symbol of an older version of a dependency, listed in this library's R.txt
                // (non-namespaced R.txt files repeat their dependencies' symbols). A symbol the code
                // really uses would fail at run time with NoSuchFieldError.
                info(pkg + ".R." + key.replace(' ', '.') + " is not in the final resources: left out");
                missing++;
                continue;
            }
            String[] parts = line.split("\\s+", 4);
            String javaType = parts[0];
            String value = parts[3];
            byType.computeIfAbsent(parts[1], k -> new ArrayList<>())
                    .add("        public static final " + javaType + " " + parts[2] + " = " + value + ";");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/* Generated by tools/AndroidResources.java from the library's R.txt; do not edit. */\n");
        sb.append("package ").append(pkg).append(";\n\npublic final class R {\n    private R() {}\n");
        for (Map.Entry<String, List<String>> e : byType.entrySet()) {
            sb.append("\n    public static final class ").append(e.getKey()).append(" {\n        private ")
                    .append(e.getKey()).append("() {}\n");
            for (String f : e.getValue()) sb.append(f).append('\n');
            sb.append("    }\n");
        }
        sb.append("}\n");
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString(), StandardCharsets.UTF_8);
        return missing;
    }
}

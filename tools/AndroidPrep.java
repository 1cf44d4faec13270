// Android build step, run by exec-maven-plugin as `java tools/AndroidPrep.java` in the project root (BUILD-NOTES.md):
// unzips the AARs in target/aar/{main,test} (classes.jar, libs/*.jar) into target/classes or target/test-classes;
// rewrites library res copies for Debian's aapt v1 (framework API 29); copies src/main/res and adds values/public.xml
// so each existing resource (and every R.id) gets R.java's id; runs aapt into target/resources.ap_; drops aapt's app
// R.java (the hand-written one stays); compiles the library R classes; writes Robolectric's test_config.properties.
// Skips all of it while target/android/stamp is newer than every input.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

public class AndroidPrep {
    /**
     * Both can be overridden through the environment variables AAPT and ANDROID_FRAMEWORK_RES; env
     * falls back to the default only when the variable is unset.
     */
    static final String AAPT = env("AAPT", "aapt"), FRAMEWORK = env("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk");
    /**
     * The target paths are absolute so they stay valid when handed to aapt and written into
     * test_config.properties; RES and R_JAVA stay relative, so the working directory must be the
     * project root.
     */
    static final Path T = Path.of("target").toAbsolutePath(), WORK = T.resolve("android"), STAMP = WORK.resolve("stamp"),
        MANIFEST = Path.of("src/main/AndroidManifest.xml").toAbsolutePath(), RES = Path.of("src/main/res"), R_JAVA = Path.of("src/main/java/ai/gardenex/app/R.java"),
        APK = T.resolve("resources.ap_"), CONFIG = T.resolve("test-classes/com/android/tools/test_config.properties");
    /**
     * V30 takes the API level from a folder qualifier: "values-night-v31" gives 31, while
     * "layout-sw600dp" gives no match; the android: patterns capture the bare attribute name in
     * group 1 for dropUnknown.
     */
    static final Pattern PKG = Pattern.compile("package=\"([^\"]+)\""), V30 = Pattern.compile("-v([0-9]+)(-|$)"),
        ANDROID_ATTR = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\""), STYLE_ITEM = Pattern.compile("\\s*<item name=\"android:(\\w+)\">[^<]*</item>"),
        STYLEABLE_ATTR = Pattern.compile("\\s*<attr name=\"android:(\\w+)\"[^>]*/>"), MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>"),
        MACRO_REF = Pattern.compile("@macro/(\\w+)"), NAME = Pattern.compile("name=\"([^\"]+)\""), TYPE = Pattern.compile("type=\"([^\"]+)\"");

    /**
     * The steps depend on each other: library res must be extracted before fixLibrary, app res
     * copied before writePublicXml, and aapt must finish before its R classes are compiled.
     */
    public static void main(String[] args) throws Exception {
        if (upToDate()) { System.out.println("AndroidPrep: up to date"); return; }
        // WORK is rebuilt from nothing, so res that fixLibrary rewrote in place never carries
        // over; target/classes is not cleared, and unpacked classes simply overwrite it.
        delete(WORK);
        Path libRoot = WORK.resolve("lib"), gen = Files.createDirectories(WORK.resolve("gen")), appRes = WORK.resolve("app-res");
        // A TreeSet keeps the --extra-packages list sorted and free of duplicates.
        Set<String> pkgs = new TreeSet<>();
        for (String scope : List.of("main", "test"))
            for (Path aar : list(T.resolve("aar/" + scope))) {
                boolean main = scope.equals("main");
                // Each library's res lands in a folder named after the AAR minus ".aar", so
                // foo.aar goes to lib/foo; these names drive the sort below.
                Path classes = T.resolve(main ? "classes" : "test-classes"), res = libRoot.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
                try (ZipFile z = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(z.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) unjar(z.getInputStream(e), classes);
                        else if (main && n.startsWith("res/") && !e.isDirectory()) copy(z.getInputStream(e), res.resolve(n.substring(4)));
                        else if (main && n.equals("R.txt") && e.getSize() != 0) { // library code reads this package's R
                            // Only the first package="..." in the manifest counts.
                            Matcher m = PKG.matcher(new String(z.getInputStream(z.getEntry("AndroidManifest.xml")).readAllBytes()));
                            if (m.find()) pkgs.add(m.group(1));
                        }
                    }
                }
            }
        // Leaves only library packages, so aapt's extra R classes never include the app's own.
        pkgs.remove("ai.gardenex.app");
        // Every later dropUnknown call keeps an android: attribute only if its name is in this
        // set.
        Set<String> framework = frameworkAttrs();
        List<Path> libs = list(libRoot);
        for (Path lib : libs) fixLibrary(lib, framework);
        // The key puts a rank before the folder name: "0material-x" sorts before "1appcompat-1y",
        // which sorts before "2core-z"; within a rank the order is alphabetical. aapt gives the
        // leftmost -S folder precedence, so the order is app res, material, appcompat, then the
        // rest.
        libs.sort(Comparator.comparing(p -> { String n = p.getFileName().toString(); return (n.startsWith("material-") ? 0 : n.startsWith("appcompat-1") ? 1 : 2) + n; }));
        // Copying lets writePublicXml add values/public.xml without touching src/main/res; with no
        // src/main/res, public.xml alone makes up app-res.
        if (Files.isDirectory(RES)) for (Path p : walk(RES)) if (Files.isRegularFile(p)) copy(Files.newInputStream(p), appRes.resolve(RES.relativize(p).toString()));
        writePublicXml(appRes);

        // aapt gets a copy of the manifest without what API 29 cannot hold (e.g. foregroundServiceType systemExempted,
        // API 34); Robolectric reads the manifest itself (test_config.properties), so it sees the original.
        Path manifest = WORK.resolve("AndroidManifest.xml");
        // dropUnknown keeps foregroundServiceType because API 29 knows that name, so it is removed
        // separately, whatever its value.
        Files.writeString(manifest, dropUnknown(ANDROID_ATTR, Files.readString(MANIFEST), framework).replaceAll("\\s+android:foregroundServiceType=\"[^\"]*\"", ""));
        // -m places R.java under package folders in gen, and --auto-add-overlay lets the later -S
        // folders add resources rather than only override existing ones.
        List<String> cmd = new ArrayList<>(List.of(AAPT, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest.toString(),
            "-I", FRAMEWORK, "-J", gen.toString(), "-F", APK.toString(), "-S", appRes.toString()));
        for (Path lib : libs) cmd.addAll(List.of("-S", lib.toString()));
        // aapt then writes an R class for each library package, colon-joined as in "a.b:c.d".
        if (!pkgs.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", pkgs)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // fail exits the JVM, so a failed aapt leaves no stamp and the next run starts over.
        if (p.waitFor() != 0) fail("aapt failed (exit " + p.exitValue() + ")");
        // Otherwise javac below would compile a second ai.gardenex.app.R beside the hand-written
        // one.
        Files.deleteIfExists(gen.resolve("ai/gardenex/app/R.java"));

        // These six options are the fixed part; the checks below subtract six to count R files, so
        // both must change with this list.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-proc:none", "--release", "17", "-d", T.resolve("classes").toString()));
        for (Path r : walk(gen)) {
            if (!r.toString().endsWith(".java")) continue;
            // core reads ColorStateListItem_android_lStar; android:lStar (API 31) was dropped from the library res
            String src = Files.readString(r), lStar = "ColorStateListItem_android_lStar";
            // For "int ColorStateListItem_lStar=3;" the file gains "public static final int
            // ColorStateListItem_android_lStar=3;", both names pointing at the same index.
            Matcher m = Pattern.compile("int ColorStateListItem_lStar\\s*=\\s*(\\d+);").matcher(src);
            if (m.find() && !src.contains(lStar)) Files.writeString(r, src.replace(m.group(), m.group() + " public static final int " + lStar + "=" + m.group(1) + ";"));
            javac.add(r.toString());
        }
        // A size of six means there are no R files, and javac is skipped since it would fail with
        // no sources; output goes into target/classes beside the unpacked main classes.
        if (javac.size() > 6 && ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) fail("javac of library R classes failed");
        Files.writeString(mkparent(CONFIG), "android_merged_manifest=" + MANIFEST + "\nandroid_resource_apk=" + APK + "\nandroid_custom_package=ai.gardenex.app\n");
        // Written last, so any run that stops early leaves no fresh stamp.
        Files.writeString(STAMP, "");
        System.out.println("AndroidPrep: " + libs.size() + " library res folders, " + (javac.size() - 6) + " library R classes");
    }

    static boolean upToDate() throws IOException {
        // A missing output forces a rebuild even when the stamp exists.
        if (!Files.exists(STAMP) || !Files.exists(APK) || !Files.exists(CONFIG)) return false;
        long stamp = Files.getLastModifiedTime(STAMP).toMillis();
        // Walking covers folders and files alike, and tools and pom.xml are included so editing
        // this script or the build reruns it; an mtime equal to the stamp counts as up to date.
        for (Path in : List.of(T.resolve("aar"), RES, MANIFEST, R_JAVA, Path.of("tools"), Path.of("pom.xml")))
            if (Files.exists(in)) for (Path f : walk(in)) if (Files.getLastModifiedTime(f).toMillis() > stamp) return false;
        return true;
    }

    /** Rewrites a library's res so aapt v1 with framework API 29 accepts it. */
    static void fixLibrary(Path lib, Set<String> framework) throws IOException {
        Map<String, String> macros = new HashMap<>();
        List<Path> files = new ArrayList<>();
        for (Path dir : list(lib)) {
            Matcher v = V30.matcher(dir.getFileName().toString());
            // "values-v31" is deleted, while "drawable-v21" and "values" are kept; only .xml files
            // in kept folders are rewritten.
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) delete(dir); // @android:color/system_* and other API 30+ things
            else for (Path f : list(dir)) if (f.toString().endsWith(".xml")) files.add(f);
        }
        // Macros from every values file are gathered first, so a reference resolves whatever the
        // file order.
        for (Path f : files)
            if (isValues(f)) for (Matcher m = MACRO.matcher(Files.readString(f)); m.find(); ) macros.put(m.group(1), m.group(2).trim());
        for (Path f : files) {
            String s = Files.readString(f), o = s;
            if (isValues(f)) {
                // Both <id name="x"/> and <id name="x"></id> become <item type="id" name="x"/>.
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>");
                s = MACRO.matcher(s).replaceAll("");
                // For example, <dimen name="a">50%</dimen> becomes a fraction item.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // Drops format= from declarations of android: attributes, so <attr
                // format="dimension" name="android:foo" becomes <attr name="android:foo".
                s = s.replaceAll("<attr\\s+(?:format=\"[^\"]*\"\\s+)?(name=\"android:\\w+\")(?:\\s+format=\"[^\"]*\")?", "<attr $1");
                // Whole style items and styleable attrs are removed when they name an android:
                // attribute API 29 lacks; outside values folders, @id/ becomes @+id/ so that
                // referenced ids get declared.
                s = dropUnknown(STYLEABLE_ATTR, dropUnknown(STYLE_ITEM, s, framework), framework);
            } else s = s.replace("\"@id/", "\"@+id/");
            s = dropUnknown(ANDROID_ATTR, s, framework);
            // Up to five passes resolve macros whose values refer to other macros; deeper chains
            // and unknown names stay as "@macro/..." text, and quoteReplacement keeps $ and \
            // literal.
            for (int i = 0; i < 5 && s.contains("@macro/"); i++)
                s = MACRO_REF.matcher(s).replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
            // Unchanged files are not rewritten.
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    static boolean isValues(Path f) { return f.getParent().getFileName().toString().startsWith("values"); }

    static String dropUnknown(Pattern p, String s, Set<String> framework) {
        // The matched text goes through quoteReplacement, since it may contain $ or \.
        return p.matcher(s).replaceAll(m -> framework.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
    }

    static Set<String> frameworkAttrs() throws Exception {
        // Merging stderr into stdout means reading one stream to its end cannot stall on a full
        // error pipe.
        Process p = new ProcessBuilder(AAPT, "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        for (Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(new String(p.getInputStream().readAllBytes())); m.find(); ) attrs.add(m.group(1));
        // An empty set would make dropUnknown strip every android: attribute, so it stops the
        // build instead.
        if (p.waitFor() != 0 || attrs.isEmpty()) fail("cannot read the attributes of " + FRAMEWORK);
        return attrs;
    }

    /** values/public.xml pinning R.java's ids for the resources that exist in res, and for every R.id. */
    static void writePublicXml(Path res) throws IOException {
        // Keys use underscores, as R.java field names do: style Theme.App has key
        // "style/Theme_App" and value "Theme.App".
        Map<String, String> existing = new HashMap<>(); // "type/name_with_underscores" -> resource name
        Pattern def = Pattern.compile("<(string|color|dimen|style|bool|integer|attr|plurals|\\w*-?array|drawable|fraction|item)\\s([^>]*)>");
        for (Path dir : list(res)) {
            // The type is the folder name before the first '-': "drawable-hdpi" gives drawable,
            // "values-night" gives values.
            String type = dir.getFileName().toString().split("-")[0];
            for (Path f : list(dir)) {
                // Everything from the first dot is cut, so "ic_x.9.png" gives ic_x.
                String file = f.getFileName().toString().replaceAll("\\..*", "");
                if (!type.equals("values")) existing.put(type + "/" + file, file);
                else for (Matcher m = def.matcher(Files.readString(f)); m.find(); ) {
                    Matcher n = NAME.matcher(m.group(2)), t = TYPE.matcher(m.group(2));
                    // <item type="x"> gives kind x and an item without a type is skipped; any
                    // *-array tag counts as array.
                    String kind = m.group(1).equals("item") ? (t.find() ? t.group(1) : null) : m.group(1).endsWith("array") ? "array" : m.group(1);
                    if (kind != null && n.find()) existing.put(kind + "/" + n.group(1).replaceAll("[.:]", "_"), (kind.equals("id") ? "=" : "") + n.group(1));
                }
            }
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated by tools/AndroidPrep.java from R.java -->\n<resources>\n");
        String cls = "";
        // R.java is read top to bottom: each "class X" sets the type, and each int field with a
        // hex value is looked up as X/name, so "int app_name=0x7f0e0001" in class string gives a
        // public entry with that id; decimal styleable indexes and int[] fields never match.
        for (Matcher m = Pattern.compile("class\\s+(\\w+)|int\\s+(\\w+)\\s*=\\s*(0x\\p{XDigit}+)").matcher(Files.readString(R_JAVA)); m.find(); ) {
            if (m.group(1) != null) { cls = m.group(1); continue; }
            String name = existing.get(cls + "/" + m.group(2));
            // An R.id missing from res is declared here so that aapt creates it; fields of other
            // types missing from res get no entry.
            if (cls.equals("id") && name == null) out.append("  <item type=\"id\" name=\"").append(name = m.group(2)).append("\"/>\n");
            if (name != null) out.append("  <public type=\"" + cls + "\" name=\"" + name.replace("=", "") + "\" id=\"" + m.group(3) + "\"/>\n");
        }
        Files.writeString(mkparent(res.resolve("values/public.xml")), out.append("</resources>\n"));
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            Path out = dest.resolve(e.getName()).normalize();
            // An entry such as "../x" normalizes outside dest and stops the build.
            if (!out.startsWith(dest)) fail("bad entry " + e.getName());
            // Every jar carries its own module-info.class and manifest, which would overwrite one
            // another in the shared folder.
            if (!e.isDirectory() && !e.getName().endsWith("module-info.class") && !e.getName().equals("META-INF/MANIFEST.MF")) copy(z, out);
        }
    }

    /**
     * REPLACE_EXISTING lets a later jar or AAR overwrite a file of the same path, so the sorted
     * list order decides which one wins.
     */
    static void copy(InputStream in, Path out) throws IOException { Files.copy(in, mkparent(out), StandardCopyOption.REPLACE_EXISTING); }

    static Path mkparent(Path p) throws IOException { Files.createDirectories(p.getParent()); return p; }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        // Sorting keeps the extraction, overwrite and -S order the same from run to run.
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toCollection(ArrayList::new)); }
    }

    static List<Path> walk(Path p) throws IOException { try (Stream<Path> s = Files.walk(p)) { return s.collect(Collectors.toList()); } }

    static void delete(Path p) throws IOException {
        // In reverse order a child sorts before its parent, so each folder is already empty when
        // it is deleted.
        if (Files.exists(p)) for (Path f : walk(p).stream().sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
    }

    static String env(String k, String d) { String v = System.getenv(k); return v == null ? d : v; }

    /**
     * Exit status 1 makes the Maven exec step fail the build, and no code after a call to fail
     * runs.
     */
    static void fail(String msg) { System.err.println("AndroidPrep: " + msg); System.exit(1); }
}

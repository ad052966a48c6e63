// Build step run by exec-maven-plugin (java build/PrepareAndroid.java <basedir> <build dir>):
// unpacks the Android libraries that Maven copied to <build dir>/aars (AARs and the ViewPagerIndicator
// apklib), puts their classes where javac and the tests find them, and runs Debian's aapt over the app's
// and the libraries' resources to make R.java and the resource package Robolectric reads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Runs as one pass in main: it sorts and unpacks the main libraries, then unpacks the test-only
 * ones, runs aapt over the app's and the collected resource directories, and finally deletes one
 * generated file; the helpers below only unzip, list and copy.
 */
public class PrepareAndroid {
    // A library before those it depends on.
    static final List<String> ORDER = Arrays.asList("design", "appcompat-v7", "recyclerview-v7", "transition",
            "support-v4", "support-core-ui", "support-media-compat", "support-fragment", "support-core-utils",
            "support-compat", "animated-vector-drawable", "support-vector-drawable");

    /**
     * args[0] is the project base directory, where the manifest, res and assets are read, and
     * args[1] is the build directory, under which every output is written.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path aars = target.resolve("aars"), resRoot = target.resolve("aar-res");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        Set<String> mainNames = new HashSet<>();
        List<Path> main = list(aars.resolve("main"));
        // A library not named in ORDER gets index ORDER.size(), so it sorts after all known ones;
        // List.sort is stable, so such libraries keep the name order from list(). The match is on
        // the whole stem, so "design.aar" gets 0, while a versioned name such as
        // "design-27.0.2.aar" counts as unknown.
        main.sort(Comparator.comparingInt(p -> {
            int i = ORDER.indexOf(stem(p));
            return i < 0 ? ORDER.size() : i;
        }));
        for (Path lib : main) {
            String name = stem(lib);
            mainNames.add(name);
            Path res = resRoot.resolve(name);
            boolean apklib = lib.toString().endsWith(".apklib");
            String pkg = unpack(lib, apklib ? target.resolve("generated-sources/apklib") : null, classes, res);
            // A library goes to aapt only when its manifest named a package and it unpacked at
            // least one resource; resDirs and packages are appended together, so they stay in the
            // same order.
            if (pkg != null && Files.isDirectory(res.resolve("res")) && list(res.resolve("res")).size() > 0) {
                resDirs.add(res.resolve("res").toString());
                packages.add(pkg);
            }
        }
        // A test library that is also a main library is skipped, since its classes are already in
        // classes; the resources of test libraries are unpacked but never passed to aapt.
        for (Path lib : list(aars.resolve("test"))) {
            if (!mainNames.contains(stem(lib))) unpack(lib, null, testClasses, resRoot.resolve("test-" + stem(lib)));
        }
        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        Files.createDirectories(target.resolve("aapt"));
        // -m puts R.java in package directories under -J, and --auto-add-overlay lets a later -S
        // directory add resources that the earlier ones lack; the app's own res is the first -S.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("aapt/resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        cmd.add("--extra-packages");
        // Each listed package also gets an R class with the merged ids; with no library packages
        // this argument is an empty string.
        cmd.add(String.join(":", packages));
        cmd.add("-A");
        cmd.add(base.resolve("src/main/assets").toString());
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit code from aapt stops the build before anything is deleted.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The sources hold their own com/norvevia/laterceracom/Manifest.java; aapt's must not reach the compiler.
        Files.deleteIfExists(gen.resolve("com/norvevia/laterceracom/Manifest.java"));
    }

    /**
     * Drops only the last extension, so "a.b.aar" gives "a.b"; a file name with no dot makes
     * substring throw.
     */
    static String stem(Path p) {
        String n = p.getFileName().toString();
        return n.substring(0, n.lastIndexOf('.'));
    }

    /**
     * A missing directory yields an empty list, and the result is sorted so the processing order
     * does not depend on the file system.
     */
    static List<Path> list(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        if (Files.isDirectory(dir)) try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) out.add(p);
        }
        Collections.sort(out);
        return out;
    }

    /** Unpacks one library; returns the package its manifest names. */
    static String unpack(Path lib, Path srcOut, Path classesOut, Path resOut) throws IOException {
        // pkg stays null unless a manifest entry contains a package attribute; if several entries
        // match, the last one read wins.
        String pkg = null;
        try (ZipFile zip = new ZipFile(lib.toFile())) {
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("AndroidManifest.xml")) {
                    String xml = new String(read(zip.getInputStream(e)), "UTF-8");
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("classes.jar") || (srcOut == null && n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // an apklib's libs/ holds an old support-v4 that would shadow support-compat 27.0.2
                    unjar(zip.getInputStream(e), classesOut);
                } else if (n.startsWith("res/")) {
                    // The entry name keeps its "res/" prefix, so files land in resOut/res/..., the
                    // directory main checks and passes to aapt.
                    write(resOut.resolve(n), zip.getInputStream(e));
                } else if (srcOut != null && n.startsWith("src/") && n.endsWith(".java")) {
                    String src = new String(read(zip.getInputStream(e)), "UTF-8");
                    // android-all 35's LinearLayout declares this method protected: a private one can't hide it.
                    src = src.replace("private boolean hasDividerBeforeChildAt", "protected boolean hasDividerBeforeChildAt");
                    // Cutting the first four characters removes "src/", so the package path starts
                    // directly under the source output.
                    Path to = srcOut.resolve(n.substring(4));
                    Files.createDirectories(to.getParent());
                    Files.write(to, src.getBytes("UTF-8"));
                }
            }
        }
        return pkg;
    }

    /**
     * Copies every file of a nested jar except those under META-INF/, so the manifests and
     * signature files of different libraries do not pile up in the shared class directory.
     */
    static void unjar(InputStream in, Path out) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) write(out.resolve(e.getName()), z);
            }
        }
    }

    static void write(Path to, InputStream in) throws IOException {
        Files.createDirectories(to.getParent());
        Files.write(to, read(in));
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        // The loop ends when read returns -1, which for a ZipInputStream marks the end of the
        // current entry; the stream is not closed here.
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }
}

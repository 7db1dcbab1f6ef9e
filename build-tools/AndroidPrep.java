// Build-time helper, run by exec-maven-plugin (java single-file source launch, JDK 11+).
// 1. merges classes.jar (+ libs/*.jar) of every AAR in target/aar into target/classes,
// 2. extracts AAR res/ dirs (dropping what API-29 framework-res.apk cannot link),
// 3. runs aapt v1: app res + AAR res -> resource apk + R.java for app and every AAR package,
// 4. compiles the R.java files into target/classes,
// 5. writes com/android/tools/test_config.properties for Robolectric.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
  static final Pattern PKG = Pattern.compile("package=\"([^\"]+)\"");
  // framework attributes newer than API 29 (framework-res.apk from Debian); add more here if aapt complains
  static final Pattern NEWER_ATTR = Pattern.compile("android:(lStar)\\b");

  public static void main(String[] a) throws Exception {
    Path base = Paths.get(a[0]).toAbsolutePath(), target = a.length > 1 ? Paths.get(a[1]).toAbsolutePath() : base.resolve("target");
    String frameworkApk = "/usr/share/android-framework-res/framework-res.apk";
    Path aarDir = target.resolve("aar"), classes = target.resolve("classes"), resOut = target.resolve("aar-res");
    Path gen = target.resolve("generated-sources/r"), apk = target.resolve("app-resources.ap_");
    Path manifest = base.resolve("src/main/AndroidManifest.xml"), appRes = base.resolve("src/main/res");
    Path assets = base.resolve("src/main/assets");
    List<Path> aars;
    try (Stream<Path> s = Files.list(aarDir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }

    // up-to-date check
    Path stamp = target.resolve("android-prep.stamp");
    String key = String.valueOf(aars) + newest(appRes) + newest(manifest) + newest(assets) + newest(base.resolve("build-tools"));
    for (Path p : aars) key += Files.getLastModifiedTime(p);
    if (Files.exists(stamp) && Files.readString(stamp).equals(key) && Files.exists(apk)) { System.out.println("[android-prep] up to date"); return; }

    Files.createDirectories(classes);
    List<String> resDirs = new ArrayList<>(), pkgs = new ArrayList<>();
    int dropped = 0;
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path res = resOut.resolve(name);
      deleteTree(res);
      String pkg = null; boolean hasRes = false;
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          String n = e.getName();
          if (e.isDirectory()) continue;
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            try (InputStream in = z.getInputStream(e)) { mergeJar(in, classes, name); }
          } else if (n.equals("AndroidManifest.xml")) {
            Matcher m = PKG.matcher(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            if (m.find()) pkg = m.group(1);
          } else if (n.startsWith("res/")) {
            byte[] b = z.getInputStream(e).readAllBytes();
            String dir = n.split("/")[1];
            if (n.endsWith(".xml")) {
              String x = new String(b, StandardCharsets.UTF_8);
              if (dir.startsWith("values")) { // aapt2-only short form <id name="x"/> -> aapt1 form
                x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
                b = x.getBytes(StandardCharsets.UTF_8);
              }
              if (NEWER_ATTR.matcher(x).find()) {
                if (dir.startsWith("values")) { // drop only the offending <attr .../> or <item ...> lines
                  x = x.lines().filter(l -> !NEWER_ATTR.matcher(l).find()).collect(Collectors.joining("\n"));
                  b = x.getBytes(StandardCharsets.UTF_8);
                } else { dropped++; continue; } // e.g. color/*.xml using android:lStar: drop the file
              }
            }
            Path out = res.resolve(n);
            Files.createDirectories(out.getParent());
            Files.write(out, b);
            hasRes = true;
          }
        }
      }
      if (hasRes) { resDirs.add(res.resolve("res").toString()); if (pkg != null && !pkgs.contains(pkg)) pkgs.add(pkg); }
    }
    // aapt v1
    deleteTree(gen); Files.createDirectories(gen);
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "-M", manifest.toString(), "-I", frameworkApk, "-F", apk.toString(), "-J", gen.toString(), "-S", appRes.toString()));
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
    long t0 = System.currentTimeMillis();
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
    System.out.printf("[android-prep] %d AARs merged, %d AAR res dirs linked (%d files dropped), aapt %d ms%n",
        aars.size(), resDirs.size(), dropped, System.currentTimeMillis() - t0);
    // compile R.java into target/classes
    List<String> rs;
    try (Stream<Path> s = Files.walk(gen)) { rs = s.filter(f -> f.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList()); }
    List<String> jc = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn", "--release", "11"));
    jc.addAll(rs);
    int rc = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, jc.toArray(new String[0]));
    if (rc != 0) throw new IllegalStateException("javac R failed");
    // Robolectric build-system API config
    Matcher m = PKG.matcher(Files.readString(manifest));
    m.find();
    Path cfg = classes.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk + "\nandroid_custom_package=" + m.group(1) + "\n");
    Files.writeString(stamp, key);
  }

  static final Set<String> seen = new HashSet<>();
  static void mergeJar(InputStream in, Path classes, String aarName) throws IOException {
    ZipInputStream zin = new ZipInputStream(in);
    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
      if (n.startsWith("META-INF/") && n.endsWith(".kotlin_module") && !seen.add(n)) // keep every module's top-level-function map
        n = n.replace("META-INF/", "META-INF/" + aarName + "_");
      Path out = classes.resolve(n);
      Files.createDirectories(out.getParent());
      Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
    }
  }
  static String newest(Path p) throws IOException {
    if (!Files.exists(p)) return "-";
    try (Stream<Path> s = Files.walk(p)) { return String.valueOf(s.mapToLong(f -> f.toFile().lastModified()).max().orElse(0)); }
  }
  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) { for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f); }
  }
}
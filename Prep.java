import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * Build step run by Maven before compiling: unpacks each AAR's classes into target/classes (or
 * target/test-classes when only tests use it), packages every AAR's resources with the manifest
 * through aapt, compiles their R classes, tells Robolectric where both are, and makes the
 * identity service stand-in's certificate. Usage: java Prep.java TARGET_DIR
 */
public class Prep {
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]), manifest = Path.of("src/main/AndroidManifest.xml").toAbsolutePath();
        String main = Files.readString(target.resolve("aar-main.txt"));
        List<String> all = List.of(Files.readString(target.resolve("aar-test.txt")).trim().split(File.pathSeparator));
        Path stamp = target.resolve("prep.stamp");
        String key = all + " " + Files.getLastModifiedTime(manifest);
        if (Files.exists(stamp) && Files.readString(stamp).equals(key)) return;
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-F", target.resolve("resources.ap_").toString(), "-J", target.resolve("r").toString()));
        List<String> packages = new ArrayList<>();
        for (String aar : all) {
            Path out = target.resolve(main.contains(aar) ? "classes" : "test-classes");
            Path res = target.resolve("res/" + packages.size());
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || name.matches("libs/.*\\.jar")) {
                        unzip(zip.getInputStream(entry), out);
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher found = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(entry).readAllBytes()));
                        if (found.find()) packages.add(found.group(1));
                    } else if (name.startsWith("res/") && !entry.isDirectory() && !tooNew(name)) {
                        // aapt 1 reads neither <id name=".."/> nor androidx.core's android:lStar.
                        String text = new String(zip.getInputStream(entry).readAllBytes(), "UTF-8");
                        Path file = res.resolve(name.substring(4));
                        Files.createDirectories(file.getParent());
                        if (name.endsWith(".xml")) {
                            Files.writeString(file, text.replace("<id name=", "<item type=\"id\" name=")
                                .replaceAll("<attr name=\"android:lStar\"\\s*/>", ""));
                        } else {
                            Files.copy(zip.getInputStream(entry), file, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            if (Files.exists(res)) command.addAll(List.of("-S", res.toString()));
        }
        command.addAll(List.of("--extra-packages", String.join(":", packages)));
        Files.createDirectories(target.resolve("r"));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", target.resolve("classes").toString()));
        try (var sources = Files.walk(target.resolve("r"))) {
            sources.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) throw new IllegalStateException("javac failed");
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk="
            + target.resolve("resources.ap_").toAbsolutePath() + "\nandroid_custom_package=app.brivevan.driver\n");
        Path store = target.resolve("identity-stub.p12");
        if (!Files.exists(store) && new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-keystore", store.toString(), "-storepass", "changeit", "-alias", "identity", "-keyalg", "EC",
            "-dname", "CN=api.service.example", "-ext", "san=dns:api.service.example", "-validity", "3650")
            .inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed");
        Files.writeString(stamp, key);
    }

    /** Resource folders qualified for an API above 29 use attributes that framework-res (API 29) lacks. */
    private static boolean tooNew(String name) {
        Matcher version = Pattern.compile("-v(\\d+)/").matcher(name);
        return version.find() && Integer.parseInt(version.group(1)) > 29;
    }

    private static void unzip(InputStream jar, Path out) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path file = out.resolve(entry.getName());
                if (entry.isDirectory()) continue;
                Files.createDirectories(file.getParent());
                Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

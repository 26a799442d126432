/*
 * Splits the AAR lists by file name, then handles each main AAR in sorted order: its classes go to
 * the compile folder, its res/ entries are copied under WORK/res/<name>, and its manifest
 * components are folded into the app's manifest DOM. The declared set is shared with
 * mergeComponents, so each component name is added once, whether the app or an earlier AAR
 * declared it. The merged manifest must be written before aapt starts, because aapt reads it
 * through -M. A nonzero aapt exit ends the run with an exception.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Build step, what an Android build does with AARs: explodes each AAR's classes.jar and libs/*.jar into
 * the class folder (compile AARs into target/classes, test-only ones into target/test-classes), merges the
 * libraries' manifest components into the app manifest, and runs Debian's aapt once over the app's and the
 * libraries' res/, writing R.java for the app and for every package whose classes read their own R, and the
 * packed resources (.ap_) that Robolectric loads.
 *
 * java build-tools/Aars.java BASEDIR MAIN_AARS ALL_AARS CLASSES TEST_CLASSES WORK GEN FRAMEWORK_RES APP_PACKAGES
 */
public class Aars {
    /**
     * Attributes in this namespace, such as android:name, are read with getAttributeNS, which
     * needs the namespace-aware builders from newDefaultNSInstance.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final String TOOLS = "http://schemas.android.com/tools";
    /**
     * Only application children with one of these tag names are copied from a library manifest;
     * any other child element is skipped.
     */
    private static final Set<String> COMPONENTS = new HashSet<>(
            Arrays.asList("activity", "activity-alias", "service", "receiver", "provider"));

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        File mainAars = new File(args[1]);
        File allAars = new File(args[2]);
        Path classes = Paths.get(args[3]);
        Path testClasses = Paths.get(args[4]);
        Path work = Paths.get(args[5]);
        Path gen = Paths.get(args[6]);
        String frameworkRes = args[7];
        String appPackages = args[8];

        // AARs are matched by file name alone: with a.aar in MAIN_AARS and a.aar plus b.aar in
        // ALL_AARS, only b.aar goes to TEST_CLASSES.
        Set<String> mainNames = new HashSet<>();
        File[] main = list(mainAars);
        for (File aar : main) mainNames.add(aar.getName());
        // Test-only AARs give classes alone; their resources and manifests are never read.
        for (File aar : list(allAars)) {
            if (!mainNames.contains(aar.getName())) explodeClasses(aar, testClasses);
        }

        // Files.copy below throws when a target already exists, so without clearing last run's
        // copies a second run would fail.
        deleteTree(work.resolve("res"));
        Document manifest = parse(base.resolve("src/main/AndroidManifest.xml").toFile());
        // Used to expand ${applicationId}, and removed from the extra packages later; an absent
        // attribute reads as "".
        String appPackage = manifest.getDocumentElement().getAttribute("package");
        // item(0) is null when the manifest has no application element, and getChildNodes on it
        // then throws.
        Element application = (Element) manifest.getElementsByTagName("application").item(0);
        // App names are stored as written, leading dot included, while library names are expanded
        // before they are checked against this set.
        Set<String> declared = new HashSet<>();
        NodeList own = application.getChildNodes();
        for (int i = 0; i < own.getLength(); i++) {
            if (own.item(i) instanceof Element) declared.add(((Element) own.item(i)).getAttributeNS(ANDROID, "name"));
        }

        List<String> resDirs = new ArrayList<>();
        // Insertion order keeps APP_PACKAGES first, then library packages in AAR order, and
        // duplicates collapse; "a.b:c.d" gives two entries, and an empty argument gives "", which
        // is dropped before aapt runs.
        Set<String> packages = new LinkedHashSet<>(Arrays.asList(appPackages.split(":")));
        for (File aar : main) {
            explodeClasses(aar, classes);
            // "core-1.0.aar" becomes "core-1.0"; entry names keep their res/ prefix, so files land
            // in WORK/res/core-1.0/res/.
            String name = aar.getName().replaceAll("\\.aar$", "");
            Path res = work.resolve("res").resolve(name);
            boolean hasRes = false;
            Document libManifest = null;
            try (ZipFile zip = new ZipFile(aar)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    if (e.isDirectory()) continue;
                    if (e.getName().startsWith("res/")) {
                        Path target = res.resolve(e.getName());
                        Files.createDirectories(target.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, target);
                        }
                        hasRes = true;
                    } else if (e.getName().equals("AndroidManifest.xml")) {
                        try (InputStream in = zip.getInputStream(e)) {
                            libManifest = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(in);
                        }
                    }
                }
            }
            // An AAR without AndroidManifest.xml gives classes only: its copied res is not passed
            // to aapt and nothing is merged.
            if (libManifest == null) continue;
            // A library package gets an R class only when its AAR brought resources.
            if (hasRes) {
                resDirs.add(res.resolve("res").toString());
                packages.add(libManifest.getDocumentElement().getAttribute("package"));
            }
            // Since main AARs are sorted, the first AAR to declare a component name wins, and
            // later copies are skipped.
            mergeComponents(libManifest, manifest, application, declared, appPackage);
        }

        Files.createDirectories(work);
        Path merged = work.resolve("AndroidManifest.xml");
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(manifest), new StreamResult(merged.toFile()));

        deleteTree(gen);
        Files.createDirectories(gen);
        // The app's R comes from the manifest package through -J, so it is removed here; {com.app,
        // com.lib, ""} leaves "com.lib" for --extra-packages.
        packages.remove(appPackage);
        packages.remove("");
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", merged.toString(), "-I", frameworkRes, "-J", gen.toString(),
                "-F", work.resolve("resources.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        Path assets = base.resolve("src/main/assets");
        // -A is passed only when the app has an assets folder.
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        // inheritIO sends aapt's messages to this process's output; waitFor blocks until aapt
        // ends.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed with exit code " + rc);
        System.out.println("Aars: " + main.length + " AARs, R for " + appPackage + " and " + packages.size() + " more packages");
    }

    private static File[] list(File dir) {
        // listFiles gives null for a missing folder, which is handled as no AARs; sorting fixes
        // the order, which listFiles leaves open.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".aar"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private static Document parse(File file) throws Exception {
        return DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(file);
    }

    private static void mergeComponents(Document lib, Document app, Element application, Set<String> declared,
                                        String appPackage) {
        NodeList apps = lib.getElementsByTagName("application");
        if (apps.getLength() == 0) return;
        NodeList children = apps.item(0).getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (!(n instanceof Element) || !COMPONENTS.contains(n.getNodeName())) continue;
            // importNode makes a deep copy owned by the app document, since a node can't be
            // appended to another document.
            Element copy = (Element) app.importNode(n, true);
            String name = copy.getAttributeNS(ANDROID, "name");
            // A relative name is expanded with the library's package: ".Foo" in com.lib becomes
            // "com.lib.Foo"; names without a leading dot stay as they are.
            if (name.startsWith(".")) name = lib.getDocumentElement().getAttribute("package") + name;
            // add returns false for a name already present, so that component is skipped.
            if (!declared.add(name)) continue;
            // Writes the expanded name back, so the merged manifest holds no name relative to the
            // library's package.
            copy.setAttributeNS(ANDROID, "android:name", name);
            clean(copy, appPackage);
            application.appendChild(copy);
        }
    }

    /** Drops tools: attributes and fills in ${applicationId}, as the manifest merger does. */
    private static void clean(Element e, String appPackage) {
        NamedNodeMap attrs = e.getAttributes();
        // Walks backwards because removing an attribute shifts the later indexes of the live map.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Node a = attrs.item(i);
            if (TOOLS.equals(a.getNamespaceURI())) {
                e.removeAttributeNode((org.w3c.dom.Attr) a);
            } else if (a.getNodeValue().contains("${applicationId}")) {
                // Every occurrence is replaced: "${applicationId}.provider" with com.app becomes
                // "com.app.provider".
                a.setNodeValue(a.getNodeValue().replace("${applicationId}", appPackage));
            }
        }
        NodeList children = e.getChildNodes();
        // Recurses into nested elements such as intent-filter, so their attributes are cleaned
        // too.
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) clean((Element) children.item(i), appPackage);
        }
    }

    /** Writes the entries of classes.jar and libs/*.jar of an AAR into a class folder. */
    private static void explodeClasses(File aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if (e.getName().equals("classes.jar") || (e.getName().startsWith("libs/") && e.getName().endsWith(".jar"))) {
                    // The inner jar is read as a stream; readAllBytes below reads only the current
                    // entry.
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        ZipEntry c;
                        while ((c = jar.getNextEntry()) != null) {
                            String name = c.getName();
                            // Skipped because every jar carries these names, and each copy would
                            // replace the last.
                            if (c.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.equals("module-info.class")) continue;
                            Path target = out.resolve(name);
                            Files.createDirectories(target.getParent());
                            // Files.write replaces an existing file, so for the same class name a
                            // later jar in this AAR wins.
                            Files.write(target, jar.readAllBytes());
                        }
                    }
                }
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each folder is empty when
            // deleted; failed deletes are ignored.
            walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
    }
}

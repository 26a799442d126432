/*
 * Answers the version check, keeps event reports in memory for reports(), and serves one fixed
 * release package from a Range start byte; the package and its MD5 are built once, at
 * registration.
 */
package forumstub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The update server of com.mivarex.appupdate (NetApi): the version check, the event report, and the APK of the one
 * release it holds. A client older than the release gets the release's package (URL, MD5, size) and strategy; a
 * client that has it gets the version alone, which the SDK reads as "no upgrade".
 */
public final class UpdateApi {
    static final int VERSION_CODE = 24;
    static final String VERSION_NAME = "1.4.5";
    static final String APK_PATH = "/upgrade/apk/forum-" + VERSION_NAME + ".apk";

    private static final List<JsonObject> REPORTS = new ArrayList<>();

    private UpdateApi() {
    }

    static void register(StubServer s) {
        byte[] apk = apk();
        String md5 = md5(apk);
        s.route("/upgrade/check", (req, res) -> {
            JsonObject asked = JsonParser.parseString(req.bodyText()).getAsJsonObject();
            boolean newer = asked.get("VersionCode").getAsInt() < VERSION_CODE;
            Map<String, Object> pkg = new LinkedHashMap<>();
            pkg.put("VersionCode", VERSION_CODE);
            pkg.put("VersionName", VERSION_NAME);
            if (newer) {
                pkg.put("Title", "发现新版本 " + VERSION_NAME);
                pkg.put("IconUrl", "");
                pkg.put("NewFeature", "1. 帖子详情页加载更快\n2. 修复已知问题");
                pkg.put("PublishTime", 1700000000000L);
                pkg.put("ApkUrl", "http://" + req.header("Host") + APK_PATH);
                pkg.put("ApkSize", apk.length);
                pkg.put("ApkMd5", md5);
            }
            Map<String, Object> strategy = new LinkedHashMap<>();
            strategy.put("UpgradeType", 1); // NORMAL
            strategy.put("PreDownload", 0);
            strategy.put("PopStyle", 0);
            strategy.put("PopTimes", 3);
            strategy.put("PopInterval", 1);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("Strategy", strategy);
            data.put("Package", pkg);
            res.json(answer(0, "success", data));
        });
        s.route("/upgrade/report", (req, res) -> {
            JsonObject event = JsonParser.parseString(req.bodyText()).getAsJsonObject();
            synchronized (REPORTS) {
                REPORTS.add(event);
            }
            res.json(answer(0, "reported", null));
        });
        // The SDK resumes a broken download with "RANGE: bytes=N-".
        s.route(APK_PATH, (req, res) -> {
            String range = req.header("Range");
            int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
            if (from > 0) {
                res.status(206).header("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
            }
            res.bytes("application/vnd.android.package-archive", Arrays.copyOfRange(apk, Math.min(from, apk.length), apk.length));
        });
    }

    /** The events reported so far (EventType, EventMsg, VersionCode, ...). */
    public static List<JsonObject> reports() {
        synchronized (REPORTS) {
            return new ArrayList<>(REPORTS);
        }
    }

    private static Map<String, Object> answer(int code, String message, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Code", code);
        answer.put("Message", message);
        answer.put("Data", data);
        return answer;
    }

    /** The release's package: a small zip with the entries of an APK. */
    private static byte[] apk() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[] {"AndroidManifest.xml", "classes.dex", "resources.arsc"}) {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(0);
                zip.putNextEntry(entry);
                // Each entry holds plain text, so the archive has an APK's entry names but, unlike
                // a real APK, no binary manifest or dex code, and cannot be installed.
                zip.write(("com.mivarex.forum " + VERSION_NAME + " (" + VERSION_CODE + ") " + name).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

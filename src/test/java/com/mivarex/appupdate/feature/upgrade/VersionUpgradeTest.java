/*
 * Runs the update SDK as the forum app would, against the stub server's upgrade and report
 * endpoints. setUp wipes the SDK's static state and the download folder, puts the device on Wi-Fi
 * with the app in front, and initialises the SDK. Each test runs the start-up check and catches
 * the upgrade activity it starts, then either confirms its dialog or first edits the response
 * carried in the intent. Every wait goes through await, which idles the main looper so background
 * results get delivered.
 */
package com.mivarex.appupdate.feature.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import com.google.gson.JsonObject;
import com.mivarex.appupdate.R;
import com.mivarex.appupdate.data.model.ResponseApkUpgradeModel;
import com.mivarex.appupdate.data.model.ResponseApkUpgradePackageModel;
import com.mivarex.appupdate.main.BsUpgrade;
import com.mivarex.appupdate.main.BsuApplication;
import com.mivarex.appupdate.main.BsuSpace;
import com.mivarex.appupdate.utils.SharedPrefUtils;
import com.mivarex.appupdate.utils.FileMD5Utils;
import forumstub.TestServer;
import forumstub.UpdateApi;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;
import org.junit.Before;
import org.junit.Test;
import com.mivarex.forum.AppTestRunner;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The update SDK against the stub server: check, upgrade dialog, download, verification, install. */
@RunWith(AppTestRunner.class)
public class VersionUpgradeTest {
    /** The device's external storage, which the runner gives every test (the SDK keeps its download folder per process). */
    private static final Path STORAGE = AppTestRunner.Lifecycle.STORAGE;

    private Application app;
    /**
     * Reports the stub already held at setUp; awaitReport skips them so an earlier test's report
     * cannot satisfy a wait.
     */
    private int reportsBefore;

    /**
     * Each test is a fresh start of the app, but Robolectric keeps one class loader: the SDK's process-wide state
     * (its application and preferences) starts empty, and the storage holds no download.
     */
    private static void freshProcess() throws Exception {
        // Fields are cleared by name through reflection; if one is renamed, setStatic throws and
        // setUp fails for every test.
        for (String name : new String[] {"bsuApplication", "mApplication", "mContext"}) {
            setStatic(BsuApplication.class, name);
        }
        setStatic(SharedPrefUtils.class, "sharedPrefUtils");
        setStatic(SharedPrefUtils.class, "sp");
        // The walk stream must be closed, hence the try. In natural order a/b/c sorts after a/b,
        // so reversing puts each entry before its parent, because File.delete removes only an
        // empty directory; STORAGE itself stays.
        try (Stream<Path> files = Files.walk(STORAGE)) {
            files.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(STORAGE)).forEach(f -> f.toFile().delete());
        }
    }

    private static void setStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The field is static, so set takes null as its instance; setAccessible allows private
        // fields to be written.
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        freshProcess();
        app = RuntimeEnvironment.getApplication();
        TestServer.get();
        reportsBefore = UpdateApi.reports().size();
        // The device: on Wi-Fi, with the forum app in the foreground.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // The same connected Wi-Fi info is both the active network and the TYPE_WIFI entry, so
        // either lookup sees Wi-Fi.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, "com.mivarex.forum.MainActivity");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
        // A device answers ANDROID_ID through Settings.System too (moved to Secure); Robolectric's System table needs it.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c2a9e8d7b6a43");
        BsUpgrade.INSTANCE.init(app, "forum-test", "test");
    }

    /** Idles the main looper until poll answers, for at most 10 s. */
    private static <T> T await(Supplier<T> poll) throws InterruptedException {
        // Tries poll once before idling and returns null at the deadline instead of throwing, so
        // callers assert on the result.
        long deadline = System.currentTimeMillis() + 10_000;
        T value = poll.get();
        while (value == null && System.currentTimeMillis() < deadline) {
            // Runs tasks posted to the main looper, then sleeps so that background threads such as
            // the download can move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            value = poll.get();
        }
        return value;
    }

    private JsonObject awaitReport(int eventType) throws InterruptedException {
        return await(() -> UpdateApi.reports().stream().skip(reportsBefore)
                .filter(r -> r.get("EventType").getAsInt() == eventType).findFirst().orElse(null));
    }

    /** MainActivity's automatic check; answers the activity the SDK starts. */
    private Intent checkOnStart(List<String> results) throws InterruptedException {
        BsuSpace.INSTANCE.allowDownloadInBackground(app, false);
        // Each callback is kept as state and msg joined by a space, such as "true 1.4.5" in the
        // first test.
        BsuSpace.INSTANCE.checkUpgradeWithCallBack(false, true, (state, msg) -> results.add(state + " " + msg));
        // getNextStartedActivity takes the intent off the queue, so a later call sees only
        // activities started afterwards.
        return await(() -> shadowOf(app).getNextStartedActivity());
    }

    /** Opens the upgrade screen with the intent and taps its confirm button. */
    private static void confirmUpgrade(Intent upgrade) {
        // setup() runs create, start and resume, which shows the dialog; the click then goes to
        // the newest dialog.
        Robolectric.buildActivity(VersionUpgradeActivity.class, upgrade).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
    }

    @Test
    public void checkFindingANewerVersionOpensTheUpgradeDialog() throws Exception {
        List<String> results = new ArrayList<>();
        Intent started = checkOnStart(results);

        assertNotNull(started);
        assertEquals(Collections.singletonList("true 1.4.5"), results);
        assertEquals(VersionUpgradeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("", 0));
        ResponseApkUpgradePackageModel pkg = ((ResponseApkUpgradeModel) started.getSerializableExtra("response_data")).getPackage();
        assertEquals(24, pkg.getVersionCode());
        assertEquals(TestServer.get().url() + "/upgrade/apk/forum-1.4.5.apk", pkg.getApkUrl());
        // The path joins the external cache dir, the BSUpgradeDownload folder, and the package
        // name with the version name.
        assertEquals(app.getExternalCacheDir() + "/BSUpgradeDownload/com.mivarex.forum_1.4.5.apk",
                started.getStringExtra("upgrade_apk_path"));
    }

    @Test
    public void confirmedDownloadIsSavedVerifiedAndOfferedForInstall() throws Exception {
        Intent upgrade = checkOnStart(new ArrayList<>());
        ResponseApkUpgradePackageModel pkg = ((ResponseApkUpgradeModel) upgrade.getSerializableExtra("response_data")).getPackage();
        confirmUpgrade(upgrade);

        // checkOnStart already took the upgrade intent, so the next started activity is the
        // install.
        Intent install = await(() -> shadowOf(app).getNextStartedActivity());
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK goes out as a content URI of the app's file provider, ending in the file's name.
        assertEquals("com.mivarex.forum.fileProvider", install.getData().getAuthority());
        File apk = new File(upgrade.getStringExtra("upgrade_apk_path"));
        assertEquals(apk.getName(), install.getData().getLastPathSegment());
        // The size and MD5 of the saved file match the figures the check response announced.
        assertEquals((long) pkg.getApkSize(), apk.length());
        assertEquals(pkg.getApkMd5(), new FileMD5Utils().getApkMD5(apk.getPath()));
        assertNotNull(awaitReport(1)); // download complete
    }

    @Test
    public void packageFailingItsMd5CheckIsReportedAndNotInstalled() throws Exception {
        Intent upgrade = checkOnStart(new ArrayList<>());
        ResponseApkUpgradeModel data = (ResponseApkUpgradeModel) upgrade.getSerializableExtra("response_data");
        ResponseApkUpgradePackageModel p = data.getPackage();
        // copy takes every field in order; only the MD5 changes, to one the downloaded file does
        // not match, so verification must fail.
        upgrade.putExtra("response_data", data.copy(data.getStrategy(), p.copy(p.getVersionCode(), p.getVersionName(),
                p.getTitle(), p.getIconUrl(), p.getNewFeature(), p.getPublishTime(), p.getApkUrl(), p.getApkSize(),
                "0123456789abcdef0123456789abcdef")));
        confirmUpgrade(upgrade);

        JsonObject failure = awaitReport(2);
        assertNotNull(failure);
        assertEquals("安装包MD5校验失败", failure.get("EventMsg").getAsString());
        // The toast may come after the report, so its text is awaited rather than read once.
        assertEquals("新版本安装包校验异常", await(() -> "新版本安装包校验异常".equals(ShadowToast.getTextOfLatestToast()) ? ShadowToast.getTextOfLatestToast() : null));
        // No install activity started, and the file that failed verification is gone from the
        // download path.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(upgrade.getStringExtra("upgrade_apk_path")).exists());
    }

    @Test
    public void iconThatIsNoImageShowsTheErrorPicture() throws Exception {
        // As on a device, bytes that are no image decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Intent upgrade = checkOnStart(new ArrayList<>());
        ResponseApkUpgradeModel data = (ResponseApkUpgradeModel) upgrade.getSerializableExtra("response_data");
        ResponseApkUpgradePackageModel p = data.getPackage();
        // Only the icon URL changes, to the stub's /upgrade/icon.png, a resource that is no image.
        upgrade.putExtra("response_data", data.copy(data.getStrategy(), p.copy(p.getVersionCode(), p.getVersionName(),
                p.getTitle(), TestServer.get().url() + "/upgrade/icon.png", p.getNewFeature(), p.getPublishTime(),
                p.getApkUrl(), p.getApkSize(), p.getApkMd5())));
        Robolectric.buildActivity(VersionUpgradeActivity.class, upgrade).setup();

        ImageView icon = ShadowDialog.getLatestDialog().findViewById(R.id.img_title_gif);
        // The expression stays null until the icon's drawable comes from R.drawable.error, so
        // await keeps polling until then.
        assertNotNull(await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.error ? icon : null));
    }
}

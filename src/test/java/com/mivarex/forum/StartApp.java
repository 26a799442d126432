package com.mivarex.forum;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import forumstub.TestServer;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program the way its host does, outside a test run: the stub server, the Application, then the
 * launcher MainActivity resumed, its main looper kept running in real time. Prints the texts the screen shows
 * whenever they change and writes a PNG of the window at the end.
 * mvn -B -q test-compile exec:exec@start [-Dstart.seconds=20] [-Dstart.png=target/screen.png]
 */
public final class StartApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run, under Robolectric: the host of the program here. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h720dp-xhdpi")
    public static class Run {
        @Test
        public void run() throws Exception {
            System.out.println("Stub server on " + TestServer.get().url());
            // A user who granted the permissions the app asks for at its first start.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS);
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            long end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000;
            long start = System.currentTimeMillis();
            String shown = "";
            while (System.currentTimeMillis() < end && System.in.available() == 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                Thread.sleep(16);
                String now = String.join(" | ", texts(activity.getWindow().getDecorView(), new ArrayList<>()));
                if (!now.equals(shown)) {
                    shown = now;
                    System.out.printf("[%5.1fs] %s%n", (System.currentTimeMillis() - start) / 1000.0, shown);
                }
            }
            writePng(activity.getWindow().getDecorView(), System.getProperty("start.png", "target/screen.png"));
        }

        private static List<String> texts(View view, List<String> into) {
            if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return into;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                into.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), into);
            }
            return into;
        }

        private static void writePng(View root, String path) throws IOException {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window written to " + path);
        }
    }
}

package com.mivarex.forum;

import com.blankj.utilcode.util.SPUtils;
import com.mivarex.appupdate.main.BsuApplication;
import com.mivarex.appupdate.utils.SharedPrefUtils;
import com.mivarex.forum.data.source.ForumRepository;
import com.mivarex.forum.data.source.local.ForumLocalDataSource;
import com.mivarex.forum.data.source.remote.ForumRemoteDataSource;
import com.mivarex.forum.database.AppDatabase;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.greenrobot.eventbus.EventBus;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric, with the app's process-wide singletons dropped after each test: Robolectric gives every test a new
 * Application in the same class loader, so the next test's App starts them afresh with its own, as a new process does.
 * The default EventBus (with the earlier screens subscribed) and utilcode's SPUtils cache go too. The external storage
 * stays one folder for the class loader, as a device's does, since the update SDK fixes its download folder once a process.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        public static final Path STORAGE = createTempDirectory();

        private static Path createTempDirectory() {
            try {
                return Files.createTempDirectory("device-storage");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        }

        @Override
        public void afterTest(Method method) {
            super.afterTest(method);
            try {
                Field database = AppDatabase.class.getDeclaredField("INSTANCE");
                database.setAccessible(true);
                if (database.get(null) != null) ((AppDatabase) database.get(null)).close();
                database.set(null, null);
                clear(ForumRemoteDataSource.class, "sharedInstance");
                clear(ForumLocalDataSource.class, "instance");
                clear(ForumRepository.class, "INSTANCE");
                clear(BsuApplication.class, "bsuApplication", "mApplication", "mContext");
                clear(SharedPrefUtils.class, "sharedPrefUtils", "sp");
                clear(EventBus.class, "defaultInstance");
                Field spUtils = SPUtils.class.getDeclaredField("SP_UTILS_MAP");
                spUtils.setAccessible(true);
                ((Map<?, ?>) spUtils.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void clear(Class<?> type, String... names) throws ReflectiveOperationException {
            for (String name : names) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }
}

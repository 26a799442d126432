/*
 * Checks the Room DAO behind the forum list's offline cache directly. Categories go in with their
 * nested forums and come back equal. Inserting a category whose id is already stored replaces that
 * row instead of adding a second one. Every DAO call goes through onIoThread onto a single-thread
 * executor and is awaited. The test never relies on row order: the category with fid 1 is picked
 * out by its id.
 */
package com.mivarex.forum.database;

import static org.junit.Assert.assertEquals;

import com.mivarex.forum.data.CategoryHolder;
import com.mivarex.forum.data.Forum;
import com.mivarex.forum.database.dao.ForumCategoryListDao;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Test;
import com.mivarex.forum.AppTestRunner;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The forum list's offline cache: Room with the checked-in generated AppDatabase_Impl. */
@RunWith(AppTestRunner.class)
public class ForumCategoryCacheTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own worker, and
     * tearDown shuts down that worker.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        io.shutdown();
    }

    /**
     * get blocks until the call finishes and rethrows any failure wrapped in an
     * ExecutionException, so a DAO error fails the test.
     */
    private <T> T onIoThread(Callable<T> call) throws Exception {
        return io.submit(call).get(); // Room refuses queries on the main thread
    }

    private static Forum forum(int fid, String name) {
        // Only fid and name vary between forums built here. The list comparisons below rely on two
        // forums built with the same arguments being equal.
        return new Forum(fid, name, 10, 20, "http://127.0.0.1/icon.png", null, "desc", 3, "mod",
                new ArrayList<>(), new ArrayList<>());
    }

    @Test
    public void storesCategoriesWithTheirForumsAndReplacesByCategoryId() throws Exception {
        ForumCategoryListDao dao = AppDatabase.Companion.getInstance(RuntimeEnvironment.getApplication()).forumCategoryListDao();
        onIoThread(() -> {
            dao.insertAll(Arrays.asList(
                    new CategoryHolder(1, 0, "综合", Arrays.asList(forum(11, "灌水"), forum(12, "问答"))),
                    new CategoryHolder(2, 1, "游戏", Collections.singletonList(forum(21, "攻略")))));
            return null;
        });
        List<CategoryHolder> stored = onIoThread(dao::getAllCategories);
        assertEquals(2, stored.size());
        // Room's row order is not assumed, so the category is taken from whichever of the two rows
        // has fid 1.
        CategoryHolder first = stored.get(0).getFid() == 1 ? stored.get(0) : stored.get(1);
        assertEquals("综合", first.getName());
        assertEquals(Arrays.asList(forum(11, "灌水"), forum(12, "问答")), first.getForums());

        onIoThread(() -> {
            // This reuses category id 1 with new fields and a different single forum. The count
            // must stay two, and the stored row must equal the new value with its forums. That
            // shows the whole row was replaced, not merged.
            dao.insertAll(Collections.singletonList(new CategoryHolder(1, 1, "综合讨论", Collections.singletonList(forum(13, "新版块")))));
            return null;
        });
        stored = onIoThread(dao::getAllCategories);
        assertEquals(2, stored.size());
        CategoryHolder replaced = stored.get(0).getFid() == 1 ? stored.get(0) : stored.get(1);
        assertEquals(new CategoryHolder(1, 1, "综合讨论", Collections.singletonList(forum(13, "新版块"))), replaced);
    }
}

/*
 * Drives the app's remote data source against the forum stub server over real HTTP, and checks
 * that what it returns survives a round trip through the local data source. setUp makes sure the
 * shared stub server is up before it builds either source. Tests that write sign in first through
 * signIn and then post through postThread. signIn saves the returned user on the remote source,
 * and the later calls rely on that saved user. The cache test stops the shared server and must
 * start a replacement at the same port, even when its own assertions fail.
 */
package com.mivarex.forum.data.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import com.mivarex.forum.data.CategoryHolder;
import com.mivarex.forum.data.Forum;
import com.mivarex.forum.data.HttpResult;
import com.mivarex.forum.data.InfoThreadHolder;
import com.mivarex.forum.data.PostParagraph;
import com.mivarex.forum.data.Thread;
import com.mivarex.forum.data.ThreadDetail;
import com.mivarex.forum.data.ThreadListHolder;
import com.mivarex.forum.data.UserInfo;
import com.mivarex.forum.data.source.local.ForumLocalDataSource;
import com.mivarex.forum.data.source.remote.ForumRemoteDataSource;
import com.mivarex.forum.database.AppDatabase;
import com.mivarex.forum.post.PostThreadResult;
import forumstub.LoginCodes;
import forumstub.StubServer;
import forumstub.TestServer;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.junit.Before;
import org.junit.Test;
import com.mivarex.forum.AppTestRunner;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The data layer against the forum stub server over real HTTP: the app's remote and local data sources. */
@RunWith(AppTestRunner.class)
public class ForumDataSourceTest {
    private Application app;
    private ForumRemoteDataSource remote;
    private ForumLocalDataSource local;

    @Before
    public void setUp() throws Exception {
        // The returned server is discarded. The call is made so that the shared stub server exists
        // before any data source sends a request.
        TestServer.get();
        app = RuntimeEnvironment.getApplication();
        remote = ForumRemoteDataSource.getInstance(app);
        // The local source is built over the DAO of the app's Room database singleton, so it
        // shares storage with any other test in the run that uses that database.
        local = ForumLocalDataSource.Companion.getInstance(app, AppDatabase.Companion.getInstance(app).forumCategoryListDao());
    }

    /** Signs in as the account login page does: a one-time code for the user, redeemed by bs_login; the UI saves it. */
    private UserInfo signIn(int uid) {
        // LoginCodes.issue yields a one-time code for the uid. blockingFirst waits for the login
        // to answer, and a failed login surfaces here as an exception.
        UserInfo user = remote.getloginViaMivaRex(LoginCodes.issue(uid)).blockingFirst();
        // The login test depends on this save, because isLoggedIn must then be true and the next
        // call must carry the saved token.
        remote.saveAccountUserInfo(app, user);
        return user;
    }

    private long postThread(int fid, String subject, String message, HashMap<String, RequestBody> images) {
        HttpResult<PostThreadResult> result = remote.postToServer(subject, fid, message, images).blockingFirst();
        // Any errornum other than E00000 fails the test before getData is read, so a failed post
        // never hands a tid to the caller.
        assertEquals("E00000", result.getErrornum());
        return result.getData().getTid();
    }

    @Test
    public void homePageOneIsCachedAndComesBackWithTheServerGone() throws Exception {
        // Page 1 holds 10 items and has no cache hint. The page must carry both threads and a
        // banner so that the cached copy is compared on both.
        InfoThreadHolder page = remote.getInfoThreads(1, 10, null).blockingFirst();
        assertFalse(page.getInfoThreadList().isEmpty());
        assertFalse(page.getBanner().isEmpty());
        local.saveHomeFirstPage(page); // what the repository does with page 1

        StubServer server = TestServer.get();
        // The port is read before the stop, because the replacement server must listen at the URL
        // the remote source already uses.
        int port = URI.create(server.url()).getPort();
        server.stop();
        try {
            // With the server stopped, this call must throw. Reaching fail means an answer came
            // from somewhere else.
            remote.getInfoThreads(1, 10, null).blockingFirst();
            fail("the server is gone");
        } catch (RuntimeException expected) {
            // The cached page must equal the fetched page by equals, so every field that
            // saveHomeFirstPage stores has to come back intact.
            assertEquals(page, local.getInfoThreads(1, 10, null).blockingFirst());
        } finally {
            StubServer.start(port); // a fresh server at the same address for the tests that follow
        }
    }

    @Test
    public void forumListArrivesAsCategoriesWithTheirForumsAndIsStoredInRoom() {
        // The stub serves three categories. The second one is the games category, and its forums
        // are checked in the order the server gives them.
        List<CategoryHolder> categories = remote.getForums(null).blockingFirst();
        assertEquals(3, categories.size());
        CategoryHolder games = categories.get(1);
        assertEquals("游戏专区", games.getName());
        assertEquals(1, games.getAllowSharkCode());
        List<String> names = new ArrayList<>();
        for (Forum forum : games.getForums()) names.add(forum.getName());
        assertEquals(Arrays.asList("游戏攻略", "手柄外设"), names);

        // The save runs in fromCallable on the io scheduler because Room refuses queries on the
        // main thread. blockingFirst makes the save finish before the read below starts.
        Observable.fromCallable(() -> {
            local.saveAllForums(categories);
            return true;
        }).subscribeOn(Schedulers.io()).blockingFirst();
        // Comparing the whole list checks that each category's nested forums are stored and
        // restored in order.
        assertEquals(categories, local.getForums(null).subscribeOn(Schedulers.io()).blockingFirst());
    }

    @Test
    public void newThreadWithAnImageIsListedInItsForumAndItsDetailShowsTheImage() throws Exception {
        signIn(2);
        // The fixture is copied into the cache directory so it can be sent as a file and its bytes
        // compared later with what the server serves.
        File image = new File(app.getCacheDir(), "photo.png");
        try (InputStream in = getClass().getResourceAsStream("/forumstub/images/photo.png")) {
            Files.write(image.toPath(), in.readAllBytes());
        }
        HashMap<String, RequestBody> images = new HashMap<>();
        // The map key is the part name forum_pic0 followed by a filename fragment spliced into the
        // multipart header. The message refers to the image by that same name inside an attachimg
        // tag.
        images.put("forum_pic0\";filename=\"" + image.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), image));
        // The message is text, then image, then text. The thread detail's paragraph types must
        // come back in that order.
        long tid = postThread(20, "我的赛季截图", "打到了钻石段位\n[attachimg]forum_pic0[/attachimg]\n继续加油", images);

        boolean listed = false;
        // The test scans page 1 of forum 20 at 20 threads per page. The |= keeps listed true once
        // any tid matches.
        for (Thread thread : remote.getNewThreads(20, 1, 20).blockingFirst().getThreadlist()) listed |= thread.getTid() == tid;
        assertTrue(listed);

        ThreadDetail detail = remote.getTopicDetail("storeys", tid, 1, 20).blockingFirst().getData();
        List<PostParagraph> content = detail.getMainbody().getContent();
        assertEquals(Arrays.asList("text", "img", "text"), Arrays.asList(content.get(0).getType(), content.get(1).getType(), content.get(2).getType()));
        String src = content.get(1).getValue().get(0).getAttrs().getSrc();
        // The image URL from the detail is fetched with a plain OkHttp client. Equal bytes show
        // that the server serves the same file that was uploaded.
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(src).build()).execute().body().bytes();
        assertArrayEquals(Files.readAllBytes(image.toPath()), served);
    }

    @Test
    public void searchFindsANewThreadByItsTextAndTheRelatedForumByName() {
        signIn(3);
        // The search below expects a total of exactly one. For that to hold, no other thread on
        // the server may contain the searched phrase.
        long tid = postThread(21, "手柄推荐", "这款蓝牙手柄的摇杆手感很好", null);
        remote.getForums(null).blockingFirst(); // the category list that related forums are read from

        // Search by lastpost order, page 1, 20 per page, and the result must be the thread just
        // posted.
        HttpResult<ThreadListHolder> result = remote.search("lastpost", 1, 20, "摇杆手感").blockingFirst();
        assertEquals("E00000", result.getErrornum());
        assertEquals(1, result.getData().getTotalNum());
        assertEquals(tid, result.getData().getThreads().get(0).getTid());
        // The query 手柄 is the start of the name 手柄外设, which is a forum in the games category.
        assertEquals("手柄外设", remote.queryRelatedForums("手柄").blockingFirst().getForums().get(0).getName());
    }

    @Test
    public void encryptedLoginAnswersAUserWhoseTokenTheNextCallCarries() {
        UserInfo user = signIn(3);
        // Boxing the expected value makes the call resolve to the Object overload of assertEquals,
        // because the uid comes back as an Integer.
        assertEquals(Integer.valueOf(3), user.getUid());
        assertNotNull(user.getToken());
        assertTrue(remote.isLoggedIn());

        UserInfo me = remote.getUserInfo(0).blockingFirst(); // uid 0: the token's owner
        assertEquals(Integer.valueOf(3), me.getUid());
        // The profile must mark itself as the caller's own, which ties the answer to the token
        // that signIn saved.
        assertTrue(me.getProfile().getIsme());
    }
}

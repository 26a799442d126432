package com.mivarex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.google.gson.JsonObject;
import com.mivarex.analyticssdk.BsEventAgent;
import forumstub.AnalyticsApi;
import forumstub.TestServer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An app event goes through ClickAgent, AnalyticsRepository and the remote data source to the analytics host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the app's own App class comes when the app is joined
public class EventUploadTest {

    @Test
    public void eventReachesAnalyticsHostWithItsIdAndContent() throws InterruptedException {
        TestServer.get();
        BsEventAgent.getInstance(RuntimeEnvironment.getApplication()).onEvent(1570005L, "{\"fid\":\"36\"}");

        long deadline = System.currentTimeMillis() + 10_000;
        while (AnalyticsApi.packets().isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse("nothing arrived at log/uploadData", AnalyticsApi.packets().isEmpty());
        JsonObject event = AnalyticsApi.packets().get(0).getAsJsonArray("events").get(0).getAsJsonObject();
        assertEquals("1570005", event.get("eventid").getAsString());
        assertEquals("{\"fid\":\"36\"}",
                new String(Base64.getDecoder().decode(event.get("content").getAsString()), StandardCharsets.UTF_8));
    }
}

/*
 * Logs one event through BsEventAgent and polls the stub analytics host until a packet carrying
 * that event id appears. It then checks that the event's content decodes to the JSON that was
 * logged.
 */
package com.mivarex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.google.gson.JsonObject;
import com.mivarex.analyticssdk.BsEventAgent;
import forumstub.AnalyticsApi;
import forumstub.TestServer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import org.junit.Test;
import com.mivarex.forum.AppTestRunner;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** An app event goes through ClickAgent, AnalyticsRepository and the remote data source to the analytics host. */
@RunWith(AppTestRunner.class)
public class EventUploadTest {

    @Test
    public void eventReachesAnalyticsHostWithItsIdAndContent() throws InterruptedException {
        TestServer.get();
        int earlier = AnalyticsApi.packets().size(); // an earlier test's screens may have sent the same event
        BsEventAgent.getInstance(RuntimeEnvironment.getApplication()).onEvent(1570005L, "{\"fid\":\"36\"}");

        // For up to 10 s, each round idles the main looper so posted work runs, then scans only
        // packets that came after earlier. Scanning a copy keeps packets that arrive meanwhile
        // from changing the list being walked, and only each packet's first event is checked.
        long deadline = System.currentTimeMillis() + 10_000;
        JsonObject event = null;
        while (event == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            for (JsonObject packet : new ArrayList<>(AnalyticsApi.packets().subList(earlier, AnalyticsApi.packets().size()))) {
                JsonObject sent = packet.getAsJsonArray("events").get(0).getAsJsonObject();
                if ("1570005".equals(sent.get("eventid").getAsString())) event = sent;
            }
        }
        assertNotNull("event 1570005 did not arrive at log/uploadData", event);
        // content is sent Base64-encoded; decoded as UTF-8 it must equal the string passed to
        // onEvent.
        assertEquals("{\"fid\":\"36\"}",
                new String(Base64.getDecoder().decode(event.get("content").getAsString()), StandardCharsets.UTF_8));
    }
}

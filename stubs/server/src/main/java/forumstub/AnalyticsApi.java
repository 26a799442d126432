package forumstub;

import com.google.gson.JsonObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The analytics host: POST /log/uploadData takes a JSON packet of events (version, imei, mac, model, time, events)
 * and keeps it, answering with the analytics module's WebServiceResult (Code "0").
 */
public final class AnalyticsApi {
    private static final List<JsonObject> PACKETS = new CopyOnWriteArrayList<>();

    private AnalyticsApi() {
    }

    static void register(StubServer s) {
        s.route("/log/uploadData", (req, res) -> {
            PACKETS.add(StubServer.GSON.fromJson(req.bodyText(), JsonObject.class));
            res.json(Map.of("Code", "0", "Message", "ok"));
        });
    }

    /** The packets received so far, oldest first. */
    public static List<JsonObject> packets() {
        return PACKETS;
    }
}

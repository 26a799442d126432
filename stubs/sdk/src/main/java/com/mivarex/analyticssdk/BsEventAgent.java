// Stand-in for the maker's event SDK (com.mivarex.analyticssdk), which no registry serves: hands each event on to
// the project's earlier generation of it, com.mivarex.analytics.ClickAgent (the id as text, the JSON's fields as the map).
package com.mivarex.analyticssdk;

import android.content.Context;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivarex.analytics.ClickAgent;
import java.util.Map;

public final class BsEventAgent {
    private static BsEventAgent instance;

    private final ClickAgent agent;

    private BsEventAgent(ClickAgent agent) {
        this.agent = agent;
    }

    public static synchronized BsEventAgent getInstance(Context context) {
        if (instance == null) instance = new BsEventAgent(ClickAgent.getInstance(context));
        return instance;
    }

    public void onEvent(long eventId) {
        agent.onEvent(String.valueOf(eventId), null);
    }

    public void onEvent(long eventId, String json) {
        Map<String, String> map = new Gson().fromJson(json, new TypeToken<Map<String, String>>() { }.getType());
        agent.onEvent(String.valueOf(eventId), map);
    }
}

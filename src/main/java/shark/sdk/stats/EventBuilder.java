package shark.sdk.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * One stats event: its fields go into params, and reporter sends them.
 */
public class EventBuilder {

    public interface Reporter {
        void report(Map<String, Object> params);
    }

    public final Map<String, Object> params = new HashMap<>();

    public final Reporter reporter;

    public EventBuilder(Reporter reporter) {
        this.reporter = reporter;
    }

    /**
     * Numbered field n of the event, stored as "value" + n.
     */
    public EventBuilder setValue(int index, String value) {
        params.put("value" + index, value);
        return this;
    }
}

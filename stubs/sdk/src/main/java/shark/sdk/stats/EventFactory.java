// Stand-in for the shark ad SDK's stats channel (shark.sdk.stats.EventFactory): its events go to the log, as no ad stats server is here.
package shark.sdk.stats;

import android.content.Context;
import android.util.Log;

public class EventFactory {

    public static EventBuilder create(Context context) {
        return new EventBuilder(params -> Log.i("SharkSdk", "event " + params));
    }
}

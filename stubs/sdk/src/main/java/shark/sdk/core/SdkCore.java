// Stand-in for the shark ad SDK's core (shark.sdk.core.SdkCore): its error handler logs what the scenes catch.
package shark.sdk.core;

import android.util.Log;

public class SdkCore {

    public interface ErrorHandler {
        void handle(Throwable e);
    }

    private static final SdkCore instance = new SdkCore();

    public final ErrorHandler errorHandler = e -> Log.w("SharkSdk", e);

    public static SdkCore getInstance() {
        return instance;
    }
}

// Stand-in for the shark ad SDK's plugin manager (shark.sdk.crypto.PluginManager): the ad plugins it would load are not available here.
package shark.sdk.crypto;

import android.content.Context;

public class PluginManager {

    private static PluginManager instance;

    public static synchronized PluginManager getInstance(Context context) {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    public PluginLoader getPluginLoader(String name) throws PluginException {
        throw new PluginLoadException("plugin " + name + " is not available");
    }
}

// Stand-in for the shark ad SDK's plugin loader (shark.sdk.crypto.PluginLoader): a loaded plugin's classes and config.
package shark.sdk.crypto;

import org.json.JSONObject;

public class PluginLoader {

    public final JSONObject config;

    private final ClassLoader classLoader;

    public PluginLoader(ClassLoader classLoader, JSONObject config) {
        this.classLoader = classLoader;
        this.config = config;
    }

    public ClassLoader getClassLoader2() {
        return classLoader;
    }
}

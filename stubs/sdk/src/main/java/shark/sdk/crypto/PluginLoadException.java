// Stand-in for the shark ad SDK's plugin load error (shark.sdk.crypto.PluginLoadException).
package shark.sdk.crypto;

public class PluginLoadException extends PluginException {
    public PluginLoadException(String message) {
        super(message, null);
    }

    public PluginLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}

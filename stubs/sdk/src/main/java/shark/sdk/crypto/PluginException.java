// Stand-in for the shark ad SDK's plugin error (shark.sdk.crypto.PluginException).
package shark.sdk.crypto;

public class PluginException extends Exception {
    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}

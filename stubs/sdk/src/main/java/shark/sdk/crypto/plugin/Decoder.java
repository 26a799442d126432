// Stand-in for the shark ad SDK's plugin-info decoder type (shark.sdk.crypto.plugin.Decoder); nothing here decodes plugins.
package shark.sdk.crypto.plugin;

public interface Decoder {
    byte[] getPluginInfo(String file);
}

/*
 * Lazily obtains one plugin loader from PluginManager and loads classes by name through that
 * loader's class loader. PluginScene keeps a shared instance in cachedInstance and may fill
 * pluginLoader itself before calling loadPluginClass, which creates the loader only if the field
 * is still null.
 */
package shark.sdk.scenes.plugin;

import android.content.Context;

import shark.sdk.crypto.PluginException;
import shark.sdk.crypto.PluginLoader;
import shark.sdk.crypto.PluginManager;

final class PluginClassProvider {

    /**
     * Shared instance that PluginScene.createScene creates on first use and reuses for later
     * scenes.
     */
    static PluginClassProvider cachedInstance; // 单例类实例

    PluginLoader pluginLoader; // 插件加载器

    static PluginLoader createPluginLoader(final Context context) throws PluginException {
        PluginManager manager = PluginManager.getInstance(context);
        // The loader is requested under a fixed name, so every caller gets the same plugin.
        PluginLoader bundle = manager.getPluginLoader("bs");
        return bundle;
    }

    final synchronized Class loadPluginClass(final Context context, final String provider) throws ClassNotFoundException, PluginException {
        // The check runs under the method's lock, so concurrent callers of loadPluginClass create
        // the loader once.
        if (pluginLoader == null) {
            this.pluginLoader = createPluginLoader(context);
        }

        // 从插件加载器中加载指定的类
        return this.pluginLoader.getClassLoader2().loadClass(provider);
    }
}

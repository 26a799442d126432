// Stand-in for the shark ad SDK's entry point (shark.sdk.SharkSdk); the ad plugin it would load is not available here.
package shark.sdk;

import android.content.Context;

import shark.sdk.scenes.NativeSdkScene;
import shark.sdk.scenes.plugin.PluginScene;

public class SharkSdk {

    private static final SharkSdk instance = new SharkSdk();

    private String appid;

    private boolean debug;

    public static SharkSdk getInstance() {
        return instance;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebugMode() {
        return debug;
    }

    /**
     * The scene asks the plugin for its ad itself; without the plugin its load reports LoadPluginError.
     */
    public PluginScene createSence(Context context, SceneContext sceneContext) {
        return new NativeSdkScene(appid, context, sceneContext);
    }
}

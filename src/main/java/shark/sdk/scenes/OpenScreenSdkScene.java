/*
 * Plugin scene for open-screen ads. When the plugin reports a close, the callback posts the jump
 * runnable to the main thread before the base close handling runs. The constructor stores
 * parameters and context, creates the callback and only then creates the scene.
 */
package shark.sdk.scenes;

import android.content.Context;
import android.os.Handler;

import shark.sdk.SceneContext;
import shark.sdk.scenes.plugin.PluginScene;

public class OpenScreenSdkScene extends PluginScene {

    private Runnable jumpRunnable;

    public void setJumpCallback(Runnable runnable) {
        jumpRunnable = runnable;
    }

    private OpenScreenCallBack callBack;


    @Override
    public Callback getCallBack() {
        return callBack;
    }

    public class OpenScreenCallBack extends Callback{

        @Override
        public void onClosed() {
            // Posted rather than run directly, so the jump runs on the main looper after this call
            // returns.
            new Handler(mContext.getMainLooper()).post(jumpRunnable);
            super.onClosed();
        }

    }
    public OpenScreenSdkScene(String sceneTag, Context context, SceneContext sceneContext) {
        super(sceneTag, context, sceneContext);
        this.setParameters(sceneContext.toMap());
        this.setContext(context);
        callBack = new OpenScreenCallBack();
        createScene(sceneContext.toMap());
    }

}

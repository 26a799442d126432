/*
 * Wraps a scene object built from a plugin class and forwards every operation to it by reflection.
 * createScene loads the class named by the plugin config's "provider" entry and calls its static
 * create(Map, Context) with the config plus app id and debug flag. It stores the result and hands
 * it the Callback. load, show, close, release and hasData all go through call, which invokes the
 * scene's own call(String, Object[]). The plugin reports events back through Callback.callBack by
 * name, which relays them to the listener from setListener, so that listener must be set before
 * events arrive.
 */
package shark.sdk.scenes.plugin;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.Map;

import shark.sdk.Code;
import shark.sdk.SceneContext;
import shark.sdk.SharkSdk;
import shark.sdk.listener.SharkSdkListener;

public abstract class PluginScene {

    public Context mContext; // 上下文环境

    public shark.sdk.listener.SharkSdkListener mSharkSdkListener; // 事件监听器

    public Callback mCallBack = new Callback(); // 回调对象

    /**
     * Callback is an inner class, so its relays read the enclosing scene's mSharkSdkListener when
     * an event fires, not when the callback was created.
     */
    public class Callback {
        // 回调方法
        public Object callBack(String Methodname, Object... Parameters) {
            // Dispatches on the exact, case-sensitive event name; unknown names are ignored, and
            // every branch returns null.
            if (Methodname.equals("onLoaded")) {
                onLoaded();
                return null;
            }
            if (Methodname.equals("onShowed")) {
                onShow();
                return null;
            }
            if (Methodname.equals("onClicked")) {
                onClicked();
                return null;
            }
            if (Methodname.equals("onClosed")) {
                onClosed();
                return null;
            }
            if (Methodname.equals("onError")) {
                // For onError, Parameters must hold a non-null Integer code at index 0, which is
                // unboxed to int, and a String message at index 1.
                onError((Integer) Parameters[0], (String) Parameters[1]);
                return null;
            }
            return null;
        }

        // 广告加载成功回调
        public void onLoaded() {
            mSharkSdkListener.onLoaded();
        }

        // 广告展示回调
        public void onShow() {
            mSharkSdkListener.onShowed();
        }

        // 广告点击回调
        public void onClicked() {
            mSharkSdkListener.onClicked();
        }

        // 广告关闭回调
        public void onClosed() {
            mSharkSdkListener.onClosed();
        }

        // 广告加载失败回调
        public void onError(int code, String message) {
            mSharkSdkListener.onError(code, message);
        }

    }

    private String appId; // 应用ID

    /**
     * Filled from SceneContext.toMap() in the constructor; protected so subclasses can read it.
     */
    protected Map<String, Object> parameters;  // 参数Map

    /**
     * The object returned by the plugin's create; null until createScene succeeds, and while null,
     * call reports LoadPluginError instead of invoking anything.
     */
    private Object scene; // 场景对象

    // 构造方法
    public PluginScene(String appId, Context context, SceneContext mSceneContext) {
        this.appId = appId;
        mContext = context;
        // mSceneContext must be non-null, since its map is read here.
        this.setParameters(mSceneContext.toMap());
    }

    // 设置参数
    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    // 设置场景对象
    public void setScene(Object scene) {
        this.scene = scene;
    }

    // 设置事件监听器
    public void setListener(SharkSdkListener mSharkSdkListener) {
        this.mSharkSdkListener = mSharkSdkListener;
    }

    // 获取回调对象
    public Callback getCallBack() {
        return mCallBack;
    }

    // 调用场景对象方法
    public Object call(String naem, Object... args) {

        try {
            // Example: show(ctx) becomes scene.call("show", [ctx]), so the plugin receives the
            // method name and the arguments packed as one array.
            if (scene == null) {
                // The listener may not be set yet, so the error is reported only if one exists.
                if (mSharkSdkListener != null) {
                    mSharkSdkListener.onError(Code.LoadPluginError.getCode(), Code.LoadPluginError.getMssage());
                }
                return null;
            }
            // The public call(String, Object[]) is looked up on the scene's runtime class on every
            // invocation.
            return scene.getClass().getMethod("call", String.class, Object[].class).invoke(scene, naem, args);
        } catch (Exception e) {
            // Reflection failures and exceptions thrown inside the plugin both end here, and call
            // then returns null.
            shark.sdk.core.SdkCore.getInstance().errorHandler.handle(e);
        }

        return null;
    }

    // 创建场景对象
    public void createScene(Map<String, Object> config) {
        try {
            // The provider is kept in a static field, so the plugin loader is obtained on the
            // first createScene and reused by later scenes.
            if (PluginClassProvider.cachedInstance == null) {
                PluginClassProvider.cachedInstance = new PluginClassProvider();
            }
            PluginClassProvider load = PluginClassProvider.cachedInstance;
            Context context = mContext;
            if (load.pluginLoader == null) {
                load.pluginLoader = PluginClassProvider.createPluginLoader(context);
            }

            // The class to load is named by the "provider" entry of the plugin's own config, not
            // by the caller.
            Class scene = load.loadPluginClass(context, load.pluginLoader.config.getString("provider"));
            Method create = scene.getMethod("create", Map.class, Context.class);
            // config is changed in place, so the caller's map must be mutable and afterwards
            // carries appid and debug.
            config.put("appid", appId);
            config.put("debug", SharkSdk.getInstance().isDebugMode());
            // create is invoked with a null receiver, so it must be a static method of the
            // provider class.
            setScene(create.invoke(null, config, mContext));
            // The callback is handed over only after setScene; before that, call would take the
            // null-scene branch.
            call("setCallback", getCallBack());
        } catch (Exception e) {
            shark.sdk.core.SdkCore.getInstance().errorHandler.handle(e);
        }
    }

    // 设置上下文环境
    public void setContext(Context context) {
        mContext = context;
    }

    // 加载广告
    public void load() {
        call("load");

    }

    // 展示广告
    public void show(Context context) {
        // When the plugin reports no data, the listener is told NoLoaded directly, so a listener
        // must be set by then.
        if (!hasData()) {
            mSharkSdkListener.onError(Code.NoLoaded.getCode(), Code.NoLoaded.getMssage());
            return;
        }
        call("show", context);
    }

    // 关闭广告
    public void close() {
        call("close");
    }

    // 释放资源
    public void release() {
        call("release");
    }

    // 判断广告是否有可用数据
    public boolean hasData() {
        // Anything other than Boolean.TRUE counts as no data, including the null returned when the
        // scene is missing or the call fails.
        return Boolean.TRUE.equals(call("hasData"));
    }

    // 设置回调对象
    public void setCallBack(Callback callback) {
        // The plugin keeps the Callback it received in createScene, so replacing the field
        // afterwards does not change which object receives its events.
        mCallBack = callback;
    }

}

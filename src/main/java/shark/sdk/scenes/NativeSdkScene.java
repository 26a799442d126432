/*
 * Drives a native ad placement through the plugin. The plugin calls back with "onNativeLoaded" to
 * deliver a template id, response JSON and ads tag; setData turns the JSON into a RespContent bean
 * and a ViewData. show() then reports one "AdDowBeg" event per ad, carrying network type,
 * placement and ids. After that it hands the ViewData to the adapter and marks it rendered, so
 * hasData stays false until fresh data arrives. "onResStateChanged" callbacks are routed to the
 * adapter with the matching resource, so setAdapter must be called before show or any state
 * change.
 */
package shark.sdk.scenes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

import shark.sdk.Code;
import shark.sdk.SceneContext;
import shark.sdk.data.json.JsonObjectFactory;
import shark.sdk.json.JsonWrapper;
import shark.sdk.reflect.ObjectMapper.MapToBeanConverter;
import shark.sdk.scenes.plugin.PluginScene;
import shark.sdk.stats.EventBuilder;
import shark.sdk.stats.EventFactory;
import shark.sdk.utils.ViewDateUtil.ResAds;
import shark.sdk.utils.ViewDateUtil.RespContent;

public class NativeSdkScene extends PluginScene {

    private NativeSdkSceneAdapter adapter;

    private NativeSdkSceneAdapter.ViewData viewData;

    private RespContent respContent;

    private NativeCallBack callBack;

    /**
     * Set true once show has rendered, and reset to false only when new data loads successfully;
     * this stops the same data from being shown twice.
     */
    private boolean rendered = false;

    @Override
    public PluginScene.Callback getCallBack() {
        return callBack;
    }

    public class NativeCallBack extends PluginScene.Callback {

        /**
         * If parsing fails, PrepareDataError is reported, but onLoaded still fires afterwards and
         * rendered keeps its old value.
         */
        public void setData(String templeteId, String resJsonString, String adsTag) {
            try {
                setViewData(templeteId, resJsonString, adsTag);
                rendered = false;
            } catch (Exception e) {
                getCallBack().onError(Code.PrepareDataError.getCode(), Code.PrepareDataError.getMssage());
            }
            getCallBack().onLoaded();
        }

        @Override
        public Object callBack(String tag, Object... args){
            // Args for "onNativeLoaded" are template id, JSON and ads tag, and that tag stops
            // here. For "onResStateChanged", args[0] is a resource id and args[1] the state; the
            // adapter gets null for an unknown id, and the call then also reaches super. Before
            // any data exists, only super handles it.
            if(tag.equals("onNativeLoaded")){
                setData((String) args[0], (String) args[1], (String) args[2]);
                return null;
            }else if(tag.equals("onResStateChanged") && viewData != null){
                adapter.onStateChanged(viewData, viewData.find((String)args[0]), (String) args[1]);
            }
            return super.callBack(tag, args);
        }
    }

    public NativeSdkScene(String sceneTag, Context context, SceneContext sceneContext) {
        super(sceneTag, context, sceneContext);
        this.setParameters(sceneContext.toMap());
        // The callback is assigned before createScene, so getCallBack already returns it during
        // scene creation.
        callBack = new NativeCallBack();
        createScene(sceneContext.toMap());
    }

    @Override
    public boolean hasData(){
        // True only while the base scene reports data and that data has not been rendered yet.
        return super.hasData() && !rendered;
    }

    public void setAdapter(NativeSdkSceneAdapter adapter) {
        this.adapter = adapter;
        // Gives the adapter its back-reference to this scene, which its exposure and click methods
        // rely on.
        adapter.attach(this);
    }

    public void setViewData(String templeteId, String json, String adsTag) throws JSONException {
        JsonObjectFactory factory = new JsonObjectFactory();
        MapToBeanConverter converter = new MapToBeanConverter();
        converter.factory = factory;
        // Throws JSONException on malformed JSON; setData catches it and reports PrepareDataError.
        final JSONObject jsonObject = new JSONObject(json);
        JsonWrapper.JsonObjectWrapper map = new JsonWrapper.JsonObjectWrapper(jsonObject);
        respContent = (RespContent) converter.convertBean(map, RespContent.class);
        viewData = new NativeSdkSceneAdapter.ViewData(templeteId, respContent, adsTag);
    }

    @Override
    public void show(Context context) {
        super.show(context);
        // super.show runs first in every case; with no data, or data already rendered, the
        // listener gets NoLoaded and nothing is reported or rendered.
        if(!hasData()){
            mSharkSdkListener.onError(Code.NoLoaded.getCode(), Code.NoLoaded.getMssage());
            return;
        }
        // One statistics event per ad in the response, sent before rendering.
        for(ResAds adsInfo : respContent.getAds()){
            EventBuilder eventBuilder = EventFactory.create(mContext);
            eventBuilder.params.put("logId", "AdDowBeg");
            // 网络类型：0 无网络，1 wifi，2 2G，4 3G，8 4G，16 其他移动网络
            int netType = 0;
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService("connectivity");
            if (connectivityManager != null) {
                NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                // netType stays 0 when there is no active network or it is not available.
                if (activeInfo != null && activeInfo.isAvailable()) {
                    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo.State wifiState;
                    // A Wi-Fi network that is connected or connecting takes precedence, giving 1,
                    // even when mobile data is also up.
                    if (wifiInfo != null && (wifiState = wifiInfo.getState()) != null
                            && (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING)) {
                        netType = 1;
                    } else {
                        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        if (mobileInfo != null) {
                            NetworkInfo.State mobileState = mobileInfo.getState();
                            String subtypeName = mobileInfo.getSubtypeName();
                            if (mobileState != null
                                    && (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING)) {
                                // The subtype comes from the active network and is bucketed per
                                // the code legend above; for example, subtype 13 gives 8 (4G), and
                                // subtype 3 gives 4 (3G).
                                switch (activeInfo.getSubtype()) {
                                    case 1:
                                    case 2:
                                    case 4:
                                    case 7:
                                    case 11:
                                        netType = 2;
                                        break;
                                    case 3:
                                    case 5:
                                    case 6:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 12:
                                    case 14:
                                    case 15:
                                        netType = 4;
                                        break;
                                    case 13:
                                        netType = 8;
                                        break;
                                    default:
                                        // Subtypes not listed fall back to the subtype name: the
                                        // three named 3G standards count as 4 and anything else as
                                        // 16.
                                        if (subtypeName.equalsIgnoreCase("TD-SCDMA")
                                                || subtypeName.equalsIgnoreCase("WCDMA")
                                                || subtypeName.equalsIgnoreCase("CDMA2000")) {
                                            netType = 4;
                                        } else {
                                            netType = 16;
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
            }
            eventBuilder.params.put("networkType", netType);
            // The placement id from the scene parameters is reported as the app channel.
            String placeid = (String) parameters.get("placeid");
            eventBuilder.params.put("appChannel", placeid);
            eventBuilder.params.put("busiId", adsInfo.getAdsInfoId());
            // Value slot 1 carries the template id and slot 2 the ad's strategy id; the builder
            // returned by setValue is kept for reporting.
            eventBuilder = eventBuilder.setValue(1, viewData.getTempleteId())
                    .setValue(2, adsInfo.getAdsStrategyId());
            eventBuilder.reporter.report(eventBuilder.params);
        }
        // Rendering and onShowed happen only after every ad's event has been reported; setting
        // rendered last makes hasData false for any repeat show.
        adapter.onRender(viewData);
        mSharkSdkListener.onShowed();
        rendered = true;
    }
}

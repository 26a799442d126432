/*
 * Drives NativeSdkScene through its plugin callback with a one-ad JSON and checks the result
 * through a recording listener and adapter. The load must report only "loaded". A later
 * resource-state change must hand the adapter the parsed ViewData, its first Res and the state
 * string.
 */
package shark.sdk.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import com.mivarex.forum.AppTestRunner;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import shark.sdk.listener.SharkSdkListener;

/** The native ad's data: the plugin's JSON becomes the adapter's ViewData. */
@RunWith(AppTestRunner.class)
public class NativeSdkSceneTest {

    @Test
    public void pluginJsonBecomesViewDataWithMaterialGroups() {
        NativeSdkScene scene = new NativeSdkScene("10004", RuntimeEnvironment.getApplication(), new NativeSceneContext("10004131510"));
        List<String> events = new ArrayList<>();
        // Records each listener event by name so the test can check which ones fired.
        scene.setListener(new SharkSdkListener() {
            @Override public void onLoaded() { events.add("loaded"); }
            @Override public void onShowed() { events.add("showed"); }
            @Override public void onClicked() { events.add("clicked"); }
            @Override public void onClosed() { events.add("closed"); }
            @Override public void onError(int code, String message) { events.add("error"); }
        });
        List<Object> changed = new ArrayList<>();
        // Captures the arguments of onStateChanged in call order, so changed holds viewData, res
        // and state at indexes 0 to 2.
        scene.setAdapter(new NativeSdkSceneAdapter() {
            @Override public void onRender(ViewData viewData) { }
            @Override public void onStateChanged(ViewData viewData, Res res, String state) {
                changed.addAll(Arrays.asList(viewData, res, state));
            }
        });

        // What the plugin hands back through its callback once it has an ad.
        String json = "{\"code\":0,\"ads\":[{\"adsInfoId\":\"a1\",\"targetType\":20,\"adsStrategyId\":\"s1\","
                + "\"packageSize\":2048,\"adsInfoMaterial\":[{\"type\":1,\"title\":\"社区活动\"},"
                + "{\"type\":2,\"url\":\"http://127.0.0.1/ad.png\"},{\"type\":3,\"url\":\"http://127.0.0.1/icon.png\"}]}]}";
        // The arguments are the method name, the template id, the ad JSON and the ads tag; the tag
        // and the id come back on ViewData.
        scene.getCallBack().callBack("onNativeLoaded", "t1", json, "tag");
        // Names the ad by its adsInfoId a1, the id given in the JSON.
        scene.getCallBack().callBack("onResStateChanged", "a1", "downloading");

        assertEquals(Collections.singletonList("loaded"), events);
        NativeSdkSceneAdapter.ViewData data = (NativeSdkSceneAdapter.ViewData) changed.get(0);
        NativeSdkSceneAdapter.Res res = (NativeSdkSceneAdapter.Res) changed.get(1);
        assertEquals("t1", data.getTempleteId());
        assertEquals("tag", data.getAdsTag());
        assertSame(data.getResources().get(0), res);
        // The Res type comes from targetType, which is 20 in the JSON.
        assertEquals(20, res.getType());
        assertEquals(Collections.singletonList("http://127.0.0.1/ad.png"), res.getMaterialGroup().getImageList());
        assertEquals(Collections.singletonList("http://127.0.0.1/icon.png"), res.getMaterialGroup().getIconList());
        // The type 1 material gives the title, and packageSize 2048 is expected as the "2.0 M"
        // text after it.
        assertEquals(Arrays.asList("社区活动", "2.0 M"), res.getMaterialGroup().getTextList());
        assertEquals("downloading", changed.get(2));
    }
}

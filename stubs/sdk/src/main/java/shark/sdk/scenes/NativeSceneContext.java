// Stand-in for the shark ad SDK's native-ad scene settings (shark.sdk.scenes.NativeSceneContext): labels and the browser for ad pages.
package shark.sdk.scenes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import shark.sdk.SceneContext;

public class NativeSceneContext extends SceneContext {

    private final List<String> labels = new ArrayList<>();
    private String browserPackage;
    private String browserClass;

    public NativeSceneContext(String adPlaceId) {
        super(adPlaceId);
    }

    public NativeSceneContext addLabel(String label) {
        labels.add(label);
        return this;
    }

    public NativeSceneContext setBrowser(String packageName, String className) {
        browserPackage = packageName;
        browserClass = className;
        return this;
    }

    @Override
    public Map<String, Object> toMap() {
        final Map<String, Object> map = super.toMap();
        map.put("labels", labels);
        map.put("browser_package", browserPackage);
        map.put("browser_class", browserClass);
        return map;
    }
}

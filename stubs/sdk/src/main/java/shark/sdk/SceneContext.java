// Stand-in for the shark ad SDK's scene settings (shark.sdk.SceneContext): the ad place, handed to the plugin as a map.
package shark.sdk;

import java.util.HashMap;
import java.util.Map;

public class SceneContext {

    private final String placeId;

    public SceneContext(String placeId) {
        this.placeId = placeId;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("placeid", placeId);
        return map;
    }
}

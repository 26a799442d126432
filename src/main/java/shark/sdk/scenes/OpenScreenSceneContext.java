/*
 * Scene context for open-screen placements, holding a back runnable and cache settings; its
 * setters return this for chaining. toMap adds these settings to the base map under fixed keys,
 * always with type 1, and passes the cache age as a string.
 */
package shark.sdk.scenes;

import java.util.Map;

import shark.sdk.SceneContext;

public class OpenScreenSceneContext extends SceneContext<OpenScreenSdkScene>{

    private Runnable backRunnable;
    private boolean needCache;
    private long cacheAge;

    public OpenScreenSceneContext(String adPlaceId){
        super(adPlaceId);
    }


    public long getCacheAge() {
        return cacheAge;
    }

    public boolean isNeedCache() {
        return needCache;
    }

    public OpenScreenSceneContext setCacheAge(long cacheAge) {
        this.cacheAge = cacheAge;
        return this;
    }

    public OpenScreenSceneContext setNeedCache(boolean needCache) {
        this.needCache = needCache;
        return this;
    }

    @Override
    public Map<String, Object> toMap() {
        final Map<String, Object> map = super.toMap();
        map.put("backrunnable", backRunnable);
        map.put("type", 1);
        map.put("needCache", needCache);
        // The cache age is converted to its decimal string, so 3000 becomes "3000".
        map.put("cache_age", cacheAge + "");
        return map;
    }

    public void setRunnable(Runnable backRunnable) {
        this.backRunnable = backRunnable;
    }
}

package shark.sdk.json;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One key of the wrapped JSONObject. As in JsonArrayWrapper.get, a nested JSONObject or JSONArray
 * is returned in a fresh wrapper over the same object.
 */
final class EntryWrapper implements Map.Entry<String, Object> {
    final EntrySetIterator iterator;
    final String key;

    EntryWrapper(EntrySetIterator iterator, String key) {
        this.iterator = iterator;
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        Object o = iterator.outer.outer.jsonObject.opt(key);
        if (o instanceof JSONObject) return new JsonWrapper.JsonObjectWrapper((JSONObject) o);
        if (o instanceof JSONArray) return new JsonWrapper.JsonArrayWrapper((JSONArray) o);
        return o;
    }

    @Override
    public Object setValue(Object value) {
        Object old = getValue();
        iterator.outer.outer.putValue(key, value);
        return old;
    }
}

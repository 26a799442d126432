/*
 * Adapts org.json objects and arrays to the ObjectMapper MapValue and ListValue types, so the
 * mapper can read and write JSON as maps and lists. When a value being stored is itself a Value
 * wrapper, it is unwrapped first, so the JSON tree holds only raw org.json content. Reads from the
 * array go the other way: nested JSONObject and JSONArray values are wrapped again, with a new
 * wrapper on each call. The object wrapper builds its entry-set view lazily and reuses it.
 */
package shark.sdk.json;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import shark.sdk.reflect.ObjectMapper.ListValue;
import shark.sdk.reflect.ObjectMapper.MapValue;
import shark.sdk.reflect.ObjectMapper.Value;

public final class JsonWrapper {
    public static final class JsonObjectWrapper extends MapValue {
        JSONObject jsonObject;
        /**
         * Built on first entrySet call and then reused; the view reads through this wrapper, so it
         * follows later puts.
         */
        private Set<Map.Entry<String, Object>> entrySetCache;

        public JsonObjectWrapper() {
            jsonObject = new JSONObject();
        }

        public JsonObjectWrapper(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        @Override
        public Object unwrap() {
            return jsonObject;
        }

        /**
         * Any exception from JSONObject.put, such as a JSONException for a non-finite number, is
         * printed and swallowed, so a failed put leaves the object as it was. The method returns
         * null on every path, so callers never get a previous value.
         */
        public Object putValue(String key, Object object) {
            try {
                // Unwrapping means a nested JsonObjectWrapper is stored as its JSONObject, not as
                // the wrapper itself.
                if (object instanceof Value) {
                    jsonObject.put(key, ((Value)object).unwrap());
                } else {
                    jsonObject.put(key, object);
                }

            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public Set<Map.Entry<String, Object>> entrySet() {
            if (null == entrySetCache) {
                entrySetCache = new EntrySetView(this);
            }
            return entrySetCache;
        }

        @Override
        public Object put(String key, Object value) {
            // Delegates to putValue, so the Map contract's previous-value result is always null
            // here.
            return putValue((String)key, value);
        }

        @Override
        public String toString() {
            // Falls back to "{}" when the wrapper was constructed with a null JSONObject.
            if (null != jsonObject) {
                return jsonObject.toString();
            } else {
                return "{}";
            }

        }


    }

    public static final class JsonArrayWrapper extends ListValue {
        public JSONArray jsonArray;

        public JsonArrayWrapper() {
            jsonArray = new JSONArray();
        }

        public JsonArrayWrapper(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
        }

        @Override
        public Object unwrap() {
            return jsonArray;
        }

        @Override
        public boolean add(Object object) {
            // Nested wrappers are unwrapped as in putValue; the method reports success every time.
            if (object instanceof Value) {
                jsonArray.put(((Value)object).unwrap());
            } else {
                jsonArray.put(object);
            }
            return true;
        }

        @Override
        public Object get(int i) {
            // Valid indices run from 0 to length minus 1; for example, on a 3-element array,
            // get(3) or get(-1) throws. Containers come back in fresh wrappers, so two reads of
            // the same index give different wrapper instances.
            if (i >= 0 && i < jsonArray.length()) {
                Object o = jsonArray.opt(i);
                if (o instanceof JSONObject)
                    return new JsonObjectWrapper((JSONObject) o);
                else if (o instanceof JSONArray)
                    return new JsonArrayWrapper((JSONArray) o);
                else return o;
            }
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int size() {
            return jsonArray.length();
        }

        @Override
        public String toString() {
            if (null != jsonArray) return jsonArray.toString();
            else return "[]";
        }
    }
}

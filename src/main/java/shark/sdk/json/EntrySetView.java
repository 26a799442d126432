package shark.sdk.json;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Live entry set of a JsonObjectWrapper, one entry per key of the wrapped JSONObject.
 */
final class EntrySetView extends AbstractSet<Map.Entry<String, Object>> {
    final JsonWrapper.JsonObjectWrapper outer;

    EntrySetView(JsonWrapper.JsonObjectWrapper outer) {
        this.outer = outer;
    }

    @Override
    public Iterator<Map.Entry<String, Object>> iterator() {
        return new EntrySetIterator(this, outer.jsonObject.keys());
    }

    @Override
    public int size() {
        return outer.jsonObject.length();
    }
}

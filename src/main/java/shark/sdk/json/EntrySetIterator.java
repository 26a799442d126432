/*
 * Iterates an EntrySetView's entries by walking its key iterator and wrapping each key, with the
 * iterator itself, in an EntryWrapper. Removal is passed straight to the key iterator.
 */
package shark.sdk.json;

import java.util.Iterator;

final class EntrySetIterator implements Iterator {
    final EntrySetView outer;
    final Iterator keyIterator;

    EntrySetIterator(EntrySetView outer, Iterator keyIterator) {
        this.outer = outer;
        this.keyIterator = keyIterator;
    }

    @Override
    public boolean hasNext() {
        return keyIterator.hasNext();
    }

    @Override
    public Object next() {
        String key = (String) keyIterator.next();

        return new EntryWrapper(this, key);
    }

    @Override
    public void remove() {
        keyIterator.remove();
    }
}

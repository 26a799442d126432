/*
 * Holder carrying a single int count, set once in the constructor.
 */
package com.mivarex.forum.events;

public class UnreadInformationEvent {
    private int count;

    public int getCount() {
        return count;
    }

    public UnreadInformationEvent(int count) {
        this.count = count;
    }
}

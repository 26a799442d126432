/*
 * Immutable-by-use holder carrying a single int position, set once in the constructor.
 */
package com.mivarex.forum.events;

public class MessageCenterFragmentStopEvent {
    private int position;

    public MessageCenterFragmentStopEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}

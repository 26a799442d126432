package com.mivarex.forum.events;

/**
 * Holds the unread count and the message centre position it belongs to (-1: the whole centre, the
 * navigation badge; 0 comments, 1 likes, 2 private messages); they cannot change afterwards.
 */
public class MessageCenterBadgeUpdateEvent {
    private int num;
    private int pos;

    public MessageCenterBadgeUpdateEvent(int num, int pos) {
        this.num = num;
        this.pos = pos;
    }

    public int getNum() {
        return num;
    }

    public int getPos() {
        return pos;
    }
}

/*
 * Holder carrying one ThreadPost reference, set in the constructor and returned unchanged by the
 * getter.
 */
package com.mivarex.forum.events;

import com.mivarex.forum.data.ThreadPost;

public class ThreadResponseEvent {
    private ThreadPost post;

    public ThreadResponseEvent(ThreadPost post) {
        this.post = post;
    }

    public ThreadPost getPost() {
        return post;
    }
}

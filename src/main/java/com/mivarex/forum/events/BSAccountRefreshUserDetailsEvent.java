package com.mivarex.forum.events;

/**
 * Holds the flag passed in; it cannot change afterwards.
 */
public class BSAccountRefreshUserDetailsEvent {
    private boolean refresh;

    public BSAccountRefreshUserDetailsEvent(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean getRefresh() {
        return refresh;
    }
}

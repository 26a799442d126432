package com.mivarex.forum.events;

/**
 * Holds whether to refresh, as passed in; it cannot change afterwards.
 */
public class RefreshRedDotEvent {
    private boolean refresh;

    public RefreshRedDotEvent(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean getRefresh() {
        return refresh;
    }
}

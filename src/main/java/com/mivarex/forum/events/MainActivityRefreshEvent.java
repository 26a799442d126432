package com.mivarex.forum.events;

/**
 * Holds the account SDK's auth token passed in; it cannot change afterwards.
 */
public class MainActivityRefreshEvent {
    private String authToken;

    public MainActivityRefreshEvent(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }
}

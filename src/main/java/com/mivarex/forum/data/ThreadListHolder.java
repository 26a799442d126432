/*
 * Wraps a JSON object whose list key holds Thread entries and whose totalnum key holds a count.
 */
package com.mivarex.forum.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ThreadListHolder {

    @SerializedName("list")
    private List<Thread> threads;

    @SerializedName("totalnum")
    private int totalnum;

    public List<Thread> getThreads() {
        return threads;
    }

    public int getTotalNum() {
        return totalnum;
    }
}

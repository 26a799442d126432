/*
 * Maps a JSON response with result, code, data and description keys onto private fields read
 * through getters; the type parameter sets the data payload's type.
 */
package com.mivarex.forum.data.source.xiaomi;

import com.google.gson.annotations.SerializedName;

public class MiResult<T> {

    @SerializedName("result")
    private String result;

    @SerializedName("code")
    private int    code;

    @SerializedName("data")
    private T      data;

    @SerializedName("description")
    private String description;

    public String getResult() {
        return result;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public String getDescription() {
        return description;
    }
}

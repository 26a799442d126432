/*
 * Maps a server JSON response onto fields through Gson's SerializedName keys: an error number and
 * message, a charset, a version and a typed data payload. Only data can be replaced after
 * construction; the other fields have no setters and are read through getters.
 */
package com.mivarex.forum.data;

import com.google.gson.annotations.SerializedName;

//mirror class for mapping the network json to a object.
public class HttpResult<T> {
    @SerializedName("errornum")
    private String errornum;//错误代码
    @SerializedName("Charset")
    private String charset;
    @SerializedName("Version")
    private int    version;
    @SerializedName("errormsg")
    private String errormsg;//错误信息
    @SerializedName("data")
    private T      data;


    public HttpResult(T data) {
        this.data = data;
    }


    public int getVersion() {
        return version;
    }

    public String getCharset() {
        return charset;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getErrornum() {
        return errornum;
    }

    public String getErrormsg() {
        return errormsg;
    }
}

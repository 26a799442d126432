// Stand-in for the shark ad SDK's error codes (shark.sdk.Code).
package shark.sdk;

public enum Code {
    LoadPluginError(1001, "load plugin error"),
    NoLoaded(1002, "no ad loaded"),
    PrepareDataError(1003, "prepare data error");

    private final int code;
    private final String message;

    Code(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMssage() {
        return message;
    }
}

// Stand-in for the shark ad SDK's scene listener (shark.sdk.listener.SharkSdkListener).
package shark.sdk.listener;

public interface SharkSdkListener {
    void onLoaded();

    void onShowed();

    void onClicked();

    void onClosed();

    void onError(int code, String message);
}

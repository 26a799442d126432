/*
 * Keeps one process-wide instance holding a Context and reads device identifiers from Android
 * system services through it. The first getInstance call fixes the Context, and later calls ignore
 * their argument.
 */
package shark.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    private static DeviceInfo instance;
    public Context context;

    private DeviceInfo(Context context) {
        this.context = context;
    }

    public static DeviceInfo getInstance(Context paramContext) {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from
            // creating two instances.
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo(paramContext);
                }
            }
        }
        return instance;
    }
    /**
     * 获取唯一 id
     */
    public final String getId() {
        try {
            int apiLevel = Build.VERSION.SDK_INT;
            // Reads the ANDROID_ID setting through the stored Context's content resolver.
            return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // Any failure yields an empty string rather than null.
            return "";
        }
    }

    /**
     * 获取 IMSI
     */
    @SuppressLint("MissingPermission")
    public final String getImsi() {
        try {
            // Reading the subscriber ID needs the phone-state permission; the annotation only
            // silences the build-time check, and a failure here returns null.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}

// Stand-in for the Udesk customer-service SDK's helpers (udesk.core.utils): the toast it shows.
package udesk.core.utils;

import android.content.Context;
import android.widget.Toast;

public class UdeskUtils {
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}

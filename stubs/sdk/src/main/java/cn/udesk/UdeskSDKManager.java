// Stand-in for the Udesk customer-service SDK (cn.udesk), a chat service that is not rebuilt here: entering the
// chat says it is not available, there are never unread messages, and logging out has nothing to end.
package cn.udesk;

import android.content.Context;

import cn.udesk.config.UdeskConfig;
import udesk.core.utils.UdeskUtils;

public class UdeskSDKManager {
    private static final UdeskSDKManager INSTANCE = new UdeskSDKManager();

    public static UdeskSDKManager getInstance() {
        return INSTANCE;
    }

    public void entryChat(Context context, UdeskConfig config, String sdkToken) {
        UdeskUtils.showToast(context, "在线客服在此不可用");
    }

    public int getCurrentConnectUnReadMsgCount(Context context, String sdkToken) {
        return 0;
    }

    public void logoutUdesk() {
    }
}

// Stand-in for the Udesk customer-service SDK's chat settings (cn.udesk.config); the stand-in chat reads none of them.
package cn.udesk.config;

import java.util.Map;

public class UdeskConfig {
    public static class Builder {
        public Builder setGroupId(String groupId, boolean force) {
            return this;
        }

        public Builder setCustomerUrl(String url) {
            return this;
        }

        public Builder setDefualtUserInfo(Map<String, String> info) {
            return this;
        }

        public Builder setUpdateDefualtUserInfo(Map<String, String> info) {
            return this;
        }

        public UdeskConfig build() {
            return new UdeskConfig();
        }
    }
}

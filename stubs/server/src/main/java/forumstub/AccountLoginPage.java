package forumstub;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the account service's web login page (/account/sdk/login), which the account SDK's web channel
 * opens when the account app is absent. The sign-in service is not rebuilt: the page signs in forum user 1 at once
 * and redirects to the caller's redirect_uri with a one-time code (LoginCodes) and the caller's state, as the real
 * page does after a successful login. The forum's /appapi2/bs_login.php redeems the code.
 */
final class AccountLoginPage {
    static final int UID = 1;

    private AccountLoginPage() {
    }

    static void register(StubServer server) {
        server.route("/account/sdk/login", (req, res) -> {
            String redirectUri = req.param("redirect_uri");
            if (redirectUri == null) {
                res.status(400).text("redirect_uri missing");
                return;
            }
            String state = req.param("state");
            res.redirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + encode(LoginCodes.issue(UID))
                    + (state == null ? "" : "&state=" + encode(state)));
        });
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}

package forumstub;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One-time authorization codes shared by the stand-in account login page, which issues them, and the forum's
 * /appapi2/bs_login.php, which redeems them for the user they were issued to.
 */
public final class LoginCodes {
    private static final Map<String, Integer> CODES = new ConcurrentHashMap<>();

    private LoginCodes() {
    }

    /** A new code that signs in the given forum user once. */
    public static String issue(int uid) {
        String code = UUID.randomUUID().toString().replace("-", "");
        CODES.put(code, uid);
        return code;
    }

    /** The user the code was issued to, or null if it is unknown or already used. */
    public static Integer redeem(String code) {
        return code == null ? null : CODES.remove(code);
    }
}

// Stand-in for the Xiaomi account sign-in SDK's authentication failure (spelled as the SDK spells it).
package com.xiaomi.account.openauth;

public class XMAuthericationException extends Exception {
}

/*
 * Carries a user id, a nickname and several icon strings in public fields, with no behavior.
 */
package com.mivarex.forum.data.source.xiaomi;

public class MiProfile {


    public long userId;
    public String miliaoNick;

    public String miliaoIcon;
    public String miliaoIcon_orig;
    public String miliaoIcon_320;
    public String miliaoIcon_120;
    public String miliaoIcon_75;
    public String miliaoIcon_90;


}

package com.mivarex.forum;

import android.content.ContentResolver;
import android.provider.Settings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host as a device: a device always has an ANDROID_ID (which the app reads through Settings.System), while
 * Robolectric's settings leave it unset. Named in robolectric.properties.
 */
@Implements(Settings.System.class)
public class ShadowDeviceSettings extends ShadowSettings.ShadowSystem {
    @Implementation
    protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
        String value = ShadowSettings.ShadowSystem.getStringForUser(resolver, name, userHandle);
        return value == null && Settings.Secure.ANDROID_ID.equals(name) ? "5f3a9c2e7b1d4086" : value;
    }
}

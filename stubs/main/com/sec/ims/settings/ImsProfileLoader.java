/*
 * Stand-in for the IMS framework's profile loader: writes profiles back through the settings
 * provider, each to the slot it was read from.
 */
package com.sec.ims.settings;

import android.content.Context;

import java.util.List;

public class ImsProfileLoader {
    public static void updateProfile(Context context, List<ImsProfile> profiles) {
        for (ImsProfile profile : profiles) {
            context.getContentResolver().update(
                    ImsSettings.forSlot("profile/" + profile.getId(), profile.getPhoneId()),
                    profile.getAsContentValues(), null, null);
        }
    }
}

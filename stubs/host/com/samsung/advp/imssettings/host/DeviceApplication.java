/*
 * The stand-in phone's boot: its device properties are in place before the app's classes load, as
 * on the phone. Robolectric creates this application (robolectric.properties).
 */
package com.samsung.advp.imssettings.host;

import android.app.Application;

public class DeviceApplication extends Application {
    public DeviceApplication() {
        Device.applyProperties();
    }
}

/*
 * Stand-in for the vendor's CSC feature store: each feature is read from the system property of
 * the same name.
 */
package com.samsung.android.feature;

import android.os.SystemProperties;

public class SemCscFeature {
    private static final SemCscFeature sInstance = new SemCscFeature();

    public static SemCscFeature getInstance() {
        return sInstance;
    }

    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(SystemProperties.get(name, "false"));
    }

    public String getString(String name) {
        return SystemProperties.get(name, "");
    }
}

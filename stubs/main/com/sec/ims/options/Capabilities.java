/*
 * Stand-in for a contact's RCS capabilities: a URI and a bit set of features.
 */
package com.sec.ims.options;

import com.sec.ims.util.ImsUri;

public class Capabilities {
    private static final String[] FEATURE_NAMES = {
            "CHAT", "FT", "FT_HTTP", "PRESENCE_DISCOVERY", "SOCIAL_PRESENCE", "MMTEL", "MMTEL_VIDEO",
            "GEOLOCATION_PUSH", "CHATBOT"};
    static final long FEATURE_NONE = 0;
    static final long FEATURE_ALL = (1L << FEATURE_NAMES.length) - 1;

    private final ImsUri mUri;
    private final long mFeature;

    Capabilities(ImsUri uri, long feature) {
        mUri = uri;
        mFeature = feature;
    }

    public long getFeature() {
        return mFeature;
    }

    public static String dumpFeature(long feature) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < FEATURE_NAMES.length; i++) {
            if ((feature & (1L << i)) != 0) {
                sb.append(sb.length() == 0 ? "" : ", ").append(FEATURE_NAMES[i]);
            }
        }
        return "[" + sb + "]";
    }

    @Override
    public String toString() {
        return "Capabilities[uri=" + mUri + ", feature=" + dumpFeature(mFeature) + "]";
    }
}

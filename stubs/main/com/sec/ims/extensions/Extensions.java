/*
 * Stand-in for the IMS framework's platform extensions: hands on to android's SubscriptionManager.
 */
package com.sec.ims.extensions;

public class Extensions {
    public static class SubscriptionManager {
        public static int[] getSubId(int phoneId) {
            return android.telephony.SubscriptionManager.getSubId(phoneId);
        }
    }
}

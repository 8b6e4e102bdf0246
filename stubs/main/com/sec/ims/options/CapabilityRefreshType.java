/*
 * Stand-in for the capability service's refresh modes.
 */
package com.sec.ims.options;

public enum CapabilityRefreshType {
    DISABLED,
    ONLY_IF_NOT_FRESH,
    ALWAYS_FORCE_REFRESH
}

/*
 * Maps each banner purpose to the integer that stands for it on the wire, and back again through
 * findByValue.
 */
package org.valrivik.plugin.dashboard.thrift;

/**
 * What a banner is for: it picks the banner's colours and icon, and whether it can be dismissed.
 */
public enum DashboardBannerPurpose {
    DISMISSABLE(1),
    WHATS_NEW(2),
    REQUEST_EMERGENCY_NOTIF(3),
    EMERGENCY_MESSAGE(4),
    LOGIN_TEASER(5),
    CAMPUS_SELECTION(6),
    ;

    public final int value;

    private DashboardBannerPurpose(int value) {
        this.value = value;
    }

    public static DashboardBannerPurpose findByValue(int value) {
        switch (value) {
            case 1: return DISMISSABLE;
            case 2: return WHATS_NEW;
            case 3: return REQUEST_EMERGENCY_NOTIF;
            case 4: return EMERGENCY_MESSAGE;
            case 5: return LOGIN_TEASER;
            case 6: return CAMPUS_SELECTION;
            // Any number outside 1 to 6, such as 0 or 7, gives null rather than an exception, so
            // callers must check the result.
            default: return null;
        }
    }
}

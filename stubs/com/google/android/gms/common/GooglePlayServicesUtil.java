// Stand-in for Google Play services' GooglePlayServicesUtil: the error check and the licence text lookup.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** Missing (1), out-of-date (2) and disabled (3) services are the errors a user can fix. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3;
    }

    /** The licence text comes from the Play services app, which no machine here has: null, as when it is absent. */
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return null;
    }
}

// Stand-in for Google Play services' ConnectionResult: only the SUCCESS code the callers compare with;
// the stand-in client never fails to connect, so no failure result is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}

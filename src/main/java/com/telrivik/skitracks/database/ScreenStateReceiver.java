/*
 * Turns the system's screen-off and user-present broadcasts into two abstract callbacks,
 * onScreenLocked and onScreenUnlocked, which subclasses implement. The registered flag makes
 * register and unregister idempotent, so a caller can pair them with lifecycle events without
 * adding the receiver twice or unregistering one that was never registered.
 */
package com.telrivik.skitracks.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import timber.log.Timber;

public abstract class ScreenStateReceiver extends BroadcastReceiver {

    private boolean registered = false;
    private IntentFilter filter;

    public ScreenStateReceiver() {
        super();
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
    }

    public void register(Context context) {
        if (!registered) {
            registered = true;
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Screen off counts as locked. User present arrives only after the keyguard is dismissed,
        // not just when the screen turns on, so unlocking is reported only after the user gets
        // past the lock screen.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Timber.d("Screen Locked");
            onScreenLocked();
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            Timber.d("Screen Unlocked");
            onScreenUnlocked();
        }
    }

    public abstract void onScreenLocked();

    public abstract void onScreenUnlocked();
}

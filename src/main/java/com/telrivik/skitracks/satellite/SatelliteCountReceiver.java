/*
 * Carries GPS satellite counts inside the app through LocalBroadcastManager, so the messages stay
 * in-process. A producer calls the static broadcastSatelliteCount; each subclass that has called
 * register receives onSatelliteCountChanged with the visible and used counts. Both sides must use
 * the same action and extra keys, which are repeated as literals in the methods below. A receiver
 * keeps getting callbacks until unregister is called.
 */
package com.telrivik.skitracks.satellite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class SatelliteCountReceiver extends BroadcastReceiver {

    /**
     * Listens only for the satellite-count action; the subclass should call unregister when it
     * stops caring, or it keeps receiving counts.
     */
    public void register(Context context) {
        IntentFilter filter = new IntentFilter("com.telrivik.skitracks.gps.satellite-count-changed");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to 0, so an intent without counts reports zero visible and zero
        // used satellites.
        int count = intent.getIntExtra("com.telrivik.skitracks.gps.satellite-count", 0);
        int used = intent.getIntExtra("com.telrivik.skitracks.gps.satellites-used", 0);
        onSatelliteCountChanged(count, used);
    }

    /**
     * The first argument is the visible count and the second the used count, matching the order of
     * broadcastSatelliteCount.
     */
    public abstract void onSatelliteCountChanged(int satellitesVisible, int satellitesUsed);

    /**
     * Sends through the local broadcast manager, so only receivers registered with register in
     * this process get it.
     */
    public static void broadcastSatelliteCount(Context context, int satellitesVisible, int satellitesUsed) {
        Intent notification = new Intent("com.telrivik.skitracks.gps.satellite-count-changed");
        notification.putExtra("com.telrivik.skitracks.gps.satellite-count", satellitesVisible);
        notification.putExtra("com.telrivik.skitracks.gps.satellites-used", satellitesUsed);
        LocalBroadcastManager.getInstance(context).sendBroadcast(notification);
    }
}

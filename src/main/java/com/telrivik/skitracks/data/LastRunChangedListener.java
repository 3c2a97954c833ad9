package com.telrivik.skitracks.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receiver for the last-run broadcast only; null means there is no last run, for example after
 * recording stops.
 */
public abstract class LastRunChangedListener extends BroadcastReceiver {

    //Start and Stop listening for broadcasts

    public void startListening(Context context){

        IntentFilter filter = new IntentFilter(LAST_RUN_CHANGED_KEY);

        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    public void stopListening(Context context){

        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

    }

    //Handling received broadcasts

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (action.equals(LAST_RUN_CHANGED_KEY)){

            // A null extra is passed on as null so subclasses can clear what they show.
            if (intent.getBundleExtra(LAST_RUN_BUNDLE) != null) {

                LastRunBundle lastRun = new LastRunBundle(intent.getBundleExtra(LAST_RUN_BUNDLE));
                lastRunChanged(lastRun);

            } else {

                //handle null bundle

                lastRunChanged(null);

            }

        }

    }

    //These methods are implemented by individual instances of LastRunChangedListener

    protected abstract void lastRunChanged(LastRunBundle lastRun);

    //Keys for registering intent actions (broadcast identifiers)
    private static final String LAST_RUN_CHANGED_KEY = "com.telrivik.skitracks.wear.lastrunchanged";

    /**
     * Extra name shared by sendLastRunChanged and onReceive.
     */
    private static final String LAST_RUN_BUNDLE = "last_run_bundle";

    //This method is how the last run is broadcast to all LastRunChangedListeners

    public static void sendLastRunChanged(Context context, LastRunBundle lastRunBundle){

        Intent intent = new Intent(LAST_RUN_CHANGED_KEY);
        // A null bundle still sends a broadcast, which is how a stop clears listeners.
        intent.putExtra(LAST_RUN_BUNDLE, ((lastRunBundle != null)?lastRunBundle.getBundle():null));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

}

/*
 * Passes sync progress events from the sync code to listeners in the same process through
 * LocalBroadcastManager. Static notify methods send an intent whose action names the event;
 * failures also carry a message and, optionally, an int code. A subclass calls register to listen
 * for all five actions, and onReceive maps each action to one abstract callback. Only broadcasts
 * sent while a receiver is registered reach it, so it must be registered before the sync starts
 * and unregistered when its owner goes away.
 */
package com.telrivik.skitracks.importexport.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class SyncStatusReceiver extends BroadcastReceiver {
    /**
     * One filter covers all five actions, so every subclass receives every event type and must
     * implement all six callbacks.
     */
    public void register(Context context) {
        IntentFilter filter = new IntentFilter(SYNC_COMPLETED_ACTION);
        filter.addAction(BACKUP_COMPLETED_ACTION);
        filter.addAction(RESTORE_COMPLETED_ACTION);
        filter.addAction(SYNC_STARTED_ACTION);
        filter.addAction((SYNC_FAILED_ACTION));
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * Must be given a context whose LocalBroadcastManager instance is the one register used.
     */
    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // An action that matches none of the cases triggers no callback.
        switch (intent.getAction()) {
            case SYNC_COMPLETED_ACTION:
                onSyncCompleted();
                break;
            case BACKUP_COMPLETED_ACTION:
                onBackupCompleted();
                break;
            case RESTORE_COMPLETED_ACTION:
                onRestoreCompleted();
                break;
            case SYNC_STARTED_ACTION:
                onSyncStarted();
                break;
            case SYNC_FAILED_ACTION:
                // The message is null if the sender put none. The coded callback runs only when a
                // code extra is present, which notifySyncFailedWithCode adds; the -1 default
                // applies only if that extra is not an int.
                String message = intent.getStringExtra(SYNC_ERROR_MESSAGE);
                if (intent.hasExtra(SYNC_ERROR_CODE)) {
                    onSyncFailedWithCode(message, intent.getIntExtra(SYNC_ERROR_CODE, -1));
                } else {
                    onSyncFailed(intent.getStringExtra(SYNC_ERROR_MESSAGE));
                }
                break;
        }
    }

    public abstract void onSyncCompleted();

    public abstract void onBackupCompleted();

    public abstract void onRestoreCompleted();

    public abstract void onSyncStarted();

    public abstract void onSyncFailed(String message);

    public abstract void onSyncFailedWithCode(String message, int code);

    /**
     * The action and extra names are private, so senders go through the notify methods and never
     * build these intents themselves.
     */
    private static final String SYNC_COMPLETED_ACTION = "com.telrivik.skitracks.syncservice.synccompleted";
    private static final String BACKUP_COMPLETED_ACTION = "com.telrivik.skitracks.syncservice.backupcompleted";
    private static final String RESTORE_COMPLETED_ACTION = "com.telrivik.skitracks.syncservice.restorecompleted";
    private static final String SYNC_STARTED_ACTION = "com.telrivik.skitracks.syncservice.syncstarted";
    private static final String SYNC_FAILED_ACTION = "com.telrivik.skitracks.syncservice.syncfailed";
    /**
     * Extra keys shared by the failure senders and onReceive; renaming one side alone breaks the
     * failure callbacks.
     */
    private static final String SYNC_ERROR_MESSAGE = "message";
    private static final String SYNC_ERROR_CODE = "code";

    /**
     * sendBroadcast returns at once, and LocalBroadcastManager calls the registered receivers
     * later on the main thread.
     */
    public static void notifySyncCompleted(Context context) {
        Intent intent = new Intent(SYNC_COMPLETED_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void notifyRestoreCompleted(Context context) {
        Intent intent = new Intent(RESTORE_COMPLETED_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void notifySyncStarted(Context context) {
        Intent intent = new Intent(SYNC_STARTED_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends no code extra, so receivers get onSyncFailed rather than onSyncFailedWithCode.
     */
    public static void notifySyncFailed(Context context, String message) {
        Intent intent = new Intent(SYNC_FAILED_ACTION);
        intent.putExtra(SYNC_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Both extras are set, which routes receivers to onSyncFailedWithCode with this message and
     * code.
     */
    public static void notifySyncFailedWithCode(Context context, String message, int code) {
        Intent intent = new Intent(SYNC_FAILED_ACTION);
        intent.putExtra(SYNC_ERROR_MESSAGE, message);
        intent.putExtra(SYNC_ERROR_CODE, code);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}

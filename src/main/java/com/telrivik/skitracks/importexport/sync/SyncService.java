/*
 * Runs a sync of all data in the background when started and reports its progress as broadcast
 * intents. start queues an intent. onHandleIntent ignores it while isSyncing is set; otherwise it
 * sets the flag, announces the start, and hands the result of syncRepository.syncAll to a
 * SyncObserver holding this service. SyncEventReceiver lets a listener register for the five sync
 * action strings and turns each intent into a callback.
 */
package com.telrivik.skitracks.importexport.sync;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.useradmin.AccountManager;

import javax.inject.Inject;

public class SyncService extends IntentService {

    /**
     * Static, so it is shared by every instance in the process. While it is true, each new intent
     * is dropped without a sync or any broadcast.
     */
    static public boolean isSyncing = false;

    @Inject
    SyncRepository syncRepository;

    @Inject
    AccountManager userSession;

    @Inject
    d.a.b.b_2 subscriptions;

    public SyncService() {
        super("SyncService");
    }

    /**
     * Each call queues an intent; IntentService handles them one at a time on its worker thread.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        context.startService(intent);
    }

    private void broadcastSyncStarted() {
        Intent intent = new Intent("com.telrivik.skitracks.syncservice.syncstarted");
        a.n.a.b_2.a(this).b(intent);
    }

    private void broadcastSyncFailed(String message) {
        Intent intent = new Intent("com.telrivik.skitracks.syncservice.syncfailed");
        intent.putExtra("message", message);
        a.n.a.b_2.a(this).b(intent);
    }

    /**
     * Same action as broadcastSyncFailed, but the added "code" extra routes receivers to
     * onSyncFailedWithCode instead of onSyncFailed.
     */
    final void broadcastSyncFailedWithCode(String message, int code) {
        Intent intent = new Intent("com.telrivik.skitracks.syncservice.syncfailed");
        intent.putExtra("message", message);
        intent.putExtra("code", code);
        a.n.a.b_2.a(this).b(intent);
    }

    final void broadcastSyncCompleted() {
        Intent intent = new Intent("com.telrivik.skitracks.syncservice.synccompleted");
        a.n.a.b_2.a(this).b(intent);
    }

    final void broadcastRestoreCompleted() {
        Intent intent = new Intent("com.telrivik.skitracks.syncservice.restorecompleted");
        a.n.a.b_2.a(this).b(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a sync already running ends the call before the flag is set or anything
        // is broadcast.
        if (intent == null || isSyncing) {
            return;
        }

        ((SkiTracksApplication)getApplication()).d().a(this);

        // The flag is set before the start broadcast, so a receiver reacting to syncstarted
        // already sees isSyncing as true.
        isSyncing = true;
        broadcastSyncStarted();

        g.a.b_2.c("Sync Started");
        syncRepository.syncAll()
                .b(d.a.h.b_2.a())
                .a(d.a.a.b.b_2.a()).a(new SyncObserver(this));
    }

    public static abstract class SyncEventReceiver extends BroadcastReceiver {

        /**
         * One filter listens for all five actions. Each register call should be paired with
         * unregister on the same context.
         */
        public void register(Context context) {
            IntentFilter f = new IntentFilter("com.telrivik.skitracks.syncservice.synccompleted");
            f.addAction("com.telrivik.skitracks.syncservice.backupcompleted");
            f.addAction("com.telrivik.skitracks.syncservice.restorecompleted");
            f.addAction("com.telrivik.skitracks.syncservice.syncstarted");
            f.addAction("com.telrivik.skitracks.syncservice.syncfailed");
            a.n.a.b_2.a(context).a(this, f);
        }

        public void unregister(Context context) {
            a.n.a.b_2.a(context).a(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions other than these five fall through every branch and are ignored.
            if (intent.getAction().equals("com.telrivik.skitracks.syncservice.synccompleted")) {
                onSyncCompleted();
            } else if (intent.getAction().equals("com.telrivik.skitracks.syncservice.backupcompleted")) {
                onBackupCompleted();
            } else if (intent.getAction().equals("com.telrivik.skitracks.syncservice.restorecompleted")) {
                onRestoreCompleted();
            } else  if (intent.getAction().equals("com.telrivik.skitracks.syncservice.syncstarted")) {
                onSyncStarted();
            } else if (intent.getAction().equals("com.telrivik.skitracks.syncservice.syncfailed")) {
                String message = intent.getStringExtra("message");
                // The code extra takes priority whenever it is present; -1 is only the fallback
                // getIntExtra returns when the value cannot be read as an int.
                if (intent.hasExtra("code")) {
                    onSyncFailedWithCode(message, intent.getIntExtra("code", -1));
                } else {
                    onSyncFailed(intent.getStringExtra("message"));
                }
            }
        }

        abstract public void onSyncCompleted();
        abstract public void onSyncStarted();
        abstract public void onRestoreCompleted();
        abstract public void onBackupCompleted();
        abstract public void onSyncFailed(String message);
        abstract public void onSyncFailedWithCode(String message, int code);
    }
}

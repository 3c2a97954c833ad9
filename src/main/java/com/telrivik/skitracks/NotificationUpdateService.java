/*
 * Turns "/skitracksnotif" data items from the Wearable Data API into a high-priority notification
 * on the watch. As a WearableListenerService it receives onDataChanged calls for changed and
 * deleted items. Each changed notification item rebuilds the notification from its "title" and
 * "content" strings and posts it under one fixed id. Separately, onCreate builds a GoogleApiClient
 * that connects only when the service is started with the record-start action, and onResult
 * disconnects it after a delete request finishes.
 */
package com.telrivik.skitracks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Listens for notification data items sent from the handheld and shows a matching notification
 * on the wearable.
 */
public class NotificationUpdateService extends WearableListenerService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<DataApi.DeleteDataItemsResult>{

    private static final String LOG_TAG = "NotificationUpdateService";
    private GoogleApiClient mGoogleApiClient;

    /**
     * A new builder replaces this one for every notification, so it holds only the most recent
     * one.
     */
    private Notification.Builder mNotifBuilder;


    public NotificationUpdateService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The client is built here but not connected; beginRecording connects it and onResult
        // disconnects it.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can be handed a null intent, so the intent is checked before its
        // action is read.
        if(intent != null) {
            final String action = intent.getAction();
            Log.d(LOG_TAG, "onStartCommand received with action: " + action);

            if("com.telrivik.skitracks.wearablestartrecording".equals(action)) {
                beginRecording();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts a connection to the Wearable API.
     */
    private void beginRecording() {
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // nothing to do, for now
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        for (DataEvent event : dataEventBuffer) {
            // Only changed items produce a notification; deleted ones are only logged.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // DataItem changed, retrieve update and show it as a notification
                DataItem item = event.getDataItem();
                DataMap map = DataMapItem.fromDataItem(item).getDataMap();

                String contentString = map.getString("content");
                String action = map.getString("title");
                map.getString("wear_duration");

                // Items on other paths are parsed above but produce no notification.
                if("/skitracksnotif".equals(event.getDataItem().getUri().getPath())) {
                    // The data item's "title" becomes the notification title and its "content"
                    // becomes the notification text.
                    buildWearableOnlyNotification(action, contentString, false);
                }
            }
            else if (event.getType() == DataEvent.TYPE_DELETED) {
                // already dismissed locally
                Log.d(LOG_TAG, "DataItem deleted: " + event.getDataItem().getUri().getPath());
            }
        }
    }

    /**
     * Creates and displays only a wearable notification with an "Open" action. Does not touch
     * the data item.
     *
     * @param titleString Title to set for the notification card, prominent on Wear
     * @param contentString Content to set for the notification card
     * @param ongoing currently not used
     */
    private void buildWearableOnlyNotification(String titleString, String contentString, boolean ongoing) {
        Notification.WearableExtender wearableExtender = new Notification.WearableExtender()
                .setBackground(BitmapFactory.decodeResource(getResources(),
                        R.drawable.background));

        // A fresh builder each time means nothing from the previous notification, such as old
        // text, carries over.
        mNotifBuilder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(Notification.PRIORITY_HIGH)
                .extend(wearableExtender);

        // Set "Open" action for wearable to launch the main activity
        Intent openIntent = new Intent(this, WearActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every build reuse one PendingIntent and
        // update its extras instead of creating another.
        mNotifBuilder.addAction(
                new Notification.Action.Builder(
                        R.drawable.ic_full_snowflake,
                        "Open",
                        PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                        .build());

        mNotifBuilder.setContentTitle(titleString);
        mNotifBuilder.setContentText(contentString);

        // Send the wearable notification
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 367 makes each post replace the notification already shown instead of
        // adding a second one.
        notificationManager.notify(367, mNotifBuilder.build());
    }

    @Override
    public void onResult(DataApi.DeleteDataItemsResult deleteDataItemsResult) {
        // A failed delete is only logged; the client is disconnected either way.
        if (!deleteDataItemsResult.getStatus().isSuccess()) {
            Log.e(LOG_TAG, "dismissWearableNotification(): failed to delete DataItem");
        }
        mGoogleApiClient.disconnect();
    }
}

// Stand-in for Google Play services' MessageApi: a message sent to the peer node is handed, on the main
// looper, to every WearableListenerService running in this process.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class MessageApi {
    /** Status code for a target node that is not connected. */
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    public interface SendMessageResult extends Result {
    }

    MessageApi() {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        if (!NodeApi.PEER_NODE.getId().equals(nodeId)) {
            Status failed = new Status(TARGET_NODE_NOT_CONNECTED);
            return new PendingResult<SendMessageResult>(() -> failed);
        }
        MessageEvent event = new MessageEvent(path, data);
        // Callbacks run on the main looper here, whereas Play services calls
        // WearableListenerService callbacks on a background thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (WearableListenerService service : WearableListenerService.RUNNING) {
                service.onMessageReceived(event);
            }
        });
        return new PendingResult<SendMessageResult>(() -> Status.SUCCESS);
    }
}

// Stand-in for Google Play services' DataApi: one process-wide store of data items by path, shared by the
// phone and watch code of this process. Changes go, on the main looper, to the data listeners of connected
// clients and to every running WearableListenerService.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    public interface DeleteDataItemsResult extends Result {
    }

    private static final Map<String, DataItem> ITEMS = new LinkedHashMap<>();
    private static final Map<DataListener, GoogleApiClient> LISTENERS = new LinkedHashMap<>();

    DataApi() {
    }

    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.put(listener, client);
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.remove(listener);
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
        synchronized (ITEMS) {
            return new PendingResult<>(new DataItemBuffer(new ArrayList<>(ITEMS.values())));
        }
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        // The client is not checked; the real call throws IllegalStateException if it is not
        // connected.
        Uri uri = new Uri.Builder().scheme("wear").authority(NodeApi.LOCAL_NODE.getId()).path(request.path).build();
        DataItem item = new DataItem(uri, request.dataMap.copy());
        synchronized (ITEMS) {
            ITEMS.put(request.path, item);
        }
        // Delivered on every put, even of unchanged data; the real API signals only actual
        // changes.
        deliver(new DataEvent(DataEvent.TYPE_CHANGED, item));
        return new PendingResult<>(new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }

    /** Deletes the item stored under the URI's path. */
    public PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri) {
        DataItem removed;
        synchronized (ITEMS) {
            // Matches on the path alone, ignoring the URI's node host that the real API filters
            // by.
            removed = ITEMS.remove(uri.getPath());
        }
        if (removed != null) {
            deliver(new DataEvent(DataEvent.TYPE_DELETED, removed));
        }
        return new PendingResult<DeleteDataItemsResult>(() -> Status.SUCCESS);
    }

    private static void deliver(DataEvent event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            DataEventBuffer buffer = new DataEventBuffer(Collections.singletonList(event));
            List<DataListener> listeners = new ArrayList<>();
            synchronized (LISTENERS) {
                for (Map.Entry<DataListener, GoogleApiClient> entry : LISTENERS.entrySet()) {
                    if (entry.getValue().isConnected()) {
                        listeners.add(entry.getKey());
                    }
                }
            }
            for (DataListener listener : listeners) {
                listener.onDataChanged(buffer);
            }
            for (WearableListenerService service : WearableListenerService.RUNNING) {
                service.onDataChanged(buffer);
            }
        });
    }
}

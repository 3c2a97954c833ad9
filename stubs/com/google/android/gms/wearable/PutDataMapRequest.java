// Stand-in for Google Play services' PutDataMapRequest: a DataMap to be stored under a path.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    /** wear:/path, with no node yet: the item gets the local node when it is stored. */
    public Uri getUri() {
        return new Uri.Builder().scheme("wear").path(path).build();
    }

    /** Items are always handed over at once here, so there is nothing to hurry. */
    public PutDataMapRequest setUrgent() {
        return this;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, dataMap.copy());
    }
}

// Stand-in for Google Play services' DataItemBuffer: the data items stored when it was asked for.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataItemBuffer implements Iterable<DataItem>, Result {
    private final List<DataItem> items;

    DataItemBuffer(List<DataItem> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public Iterator<DataItem> iterator() {
        return items.iterator();
    }

    /** Lets go of the items. */
    public void release() {
        items.clear();
    }

    @Override
    public Status getStatus() {
        // Always success here; in Play services this status can report a failed call.
        return Status.SUCCESS;
    }
}

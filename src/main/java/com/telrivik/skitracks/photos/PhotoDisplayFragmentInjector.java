/*
 * Lets code outside the class set a PhotoDisplayFragment's track storage field by direct
 * assignment.
 */
package com.telrivik.skitracks.photos;

import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

public final class PhotoDisplayFragmentInjector {
    public static void injectTrackSource(PhotoDisplayFragment instance, LocalTrackStorage trackSource) {
        instance.trackSource = trackSource;
    }
}

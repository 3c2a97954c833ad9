/*
 * Lets code outside the class set the storage field of a given PhotoActivity by direct assignment.
 */
package com.telrivik.skitracks.photos;

import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

public final class  PhotoActivityInjector {
    public static void injectTrackSource(PhotoActivity instance, LocalTrackStorage trackPhotoSync) {
        instance.trackPhotoSync = trackPhotoSync;
    }
}

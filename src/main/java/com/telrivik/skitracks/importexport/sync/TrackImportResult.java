/*
 * Holds an imported track plus two flags set by fromJson: whether the JSON asked for processing
 * and whether it had no segments key.
 */
package com.telrivik.skitracks.importexport.sync;

import com.telrivik.skitracks.dataobjects.CCTrack;

public class TrackImportResult {
    public
    final CCTrack track;
    public
    final boolean requiresProcessing;
    public final boolean noSegments;

    public TrackImportResult(CCTrack track, boolean requiresProcessing, boolean noSegments) {
        this.track = track;
        this.requiresProcessing = requiresProcessing;
        this.noSegments = noSegments;
    }
}

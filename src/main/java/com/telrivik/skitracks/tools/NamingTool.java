/*
 * Tool that applies the configured track naming format by creating a task with the track storage
 * and the namer and starting it. The run method only creates and starts the task; the renaming
 * work and any feedback to the user are handled by the task, which the comment in run says also
 * exports the tracks.
 */
package com.telrivik.skitracks.tools;

import android.content.Context;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.utils.BackupTracksTask;
import com.telrivik.skitracks.utils.TrackNamer;

public class NamingTool implements Tool {

    private final LocalTrackStorage syncManager;
    private final TrackNamer nameFormatter;

    public NamingTool(final LocalTrackStorage syncManager, final TrackNamer formatter) {
        this.syncManager = syncManager;
        this.nameFormatter = formatter;
    }

    @Override
    public String name() {
        return CoreApplication.getAppContext().getResources().getString(R.string.naming_title);
    }

    @Override
    public String getDescription() {
        return CoreApplication.getAppContext().getResources().getString(R.string.naming_description);
    }

    public void run(final Context context, int viewId) {

        // Export all the tracks with the new naming convention
        BackupTracksTask task = new BackupTracksTask(context, syncManager, nameFormatter);
        task.execute("");
    }
}

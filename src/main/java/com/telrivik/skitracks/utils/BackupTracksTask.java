/*
 * Runs an AsyncTask that renames and stores season tracks. onPreExecute builds and shows a
 * horizontal progress dialog on the UI thread, doInBackground updates each included track through
 * the shared storage, and onPostExecute dismisses the dialog. updateProgress uses the dialog
 * field, so it needs onPreExecute to have run first.
 */
package com.telrivik.skitracks.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

import java.util.List;

/**
 * Runs over every history track marked for the season. Each one is renamed by TrackNamer, touched,
 * and passed to updateTrack, while a dialog shows progress from 0 to 100.
 */
public class BackupTracksTask extends AsyncTask<String,Void,Boolean>  {

    private Context context;
    private final TrackNamer backupExporter;
    private ProgressDialog progressDialog;
    private final LocalTrackStorage syncManager;

    public BackupTracksTask(Context context, LocalTrackStorage syncManager, TrackNamer backupExporter) {
        this.context = context;
        this.syncManager = syncManager;
        this.backupExporter = backupExporter;
    }
    @Override
    protected Boolean doInBackground(String... params) {
        List<CCTrack> trackList = syncManager.getHistoryTracks(true);
        // Each track advances the progress by its share of 100.
        double ratio = 100.0 / trackList.size();

        // The share per track is based on the full list size, so each skipped track leaves the
        // counter further below 100. An empty list makes the share Infinity, but then the loop
        // never runs.
        double counter = 0;
        for (CCTrack track : trackList) {
            if (track.isIncludeInSeason()) {
                track.setName(backupExporter.formatTrackName(track));

                track.touch(false);
                syncManager.updateTrack(track);

                counter += ratio;
                updateProgress((int) counter);
            }
        }

        // This brings the bar to 100 when skipped tracks or the int cast leave it short. For
        // example, three tracks give 33, 66 and 99.
        updateProgress(100);

        return true;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getResources().getString(R.string.updating));
        progressDialog.setMessage(context.getResources().getString(R.string.backing_up_description));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();

    }

    protected void updateProgress(int progress) {
        progressDialog.setProgress(progress);
    }

}

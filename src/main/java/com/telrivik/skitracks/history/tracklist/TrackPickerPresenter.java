/*
 * Drives the track list screen by loading tracks through one attached interface and showing them,
 * with the saved sort settings, through the other. It also reacts to sync broadcasts. The field
 * view holds a Navigator and the field navigator holds a View2, and both are set only by attach().
 * attach() must therefore run before onStart, sorting or any sync event. onStart shows loading,
 * loads tracks and registers the sync receiver, and pause unregisters it. The tracks field caches
 * the loaded list so restoreTrack and deleteTrack can edit it in step with storage.
 */
package com.telrivik.skitracks.history.tracklist;

import android.content.Context;
import android.widget.Spinner;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.history.tracklist.sort.SortDirection;
import com.telrivik.skitracks.history.tracklist.sort.SortOrder;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.importexport.sync.SyncStatusReceiver;

import timber.log.Timber;

import java.util.List;

public class TrackPickerPresenter implements TrackPicker {
    private Context context;
    private Navigator view;
    private View2 navigator;
    private final LocalTrackStorage syncManager;

    /**
     * Cached result of View2.getTracks(); it stays null until loadTracks runs, so restoreTrack and
     * deleteTrack need onStart to have run first.
     */
    private List<CCTrack> tracks;

    public interface Navigator {
        void showTracks(List<CCTrack> tracks, SortOrder order, SortDirection dir);
        void showProgress();
        void hideProgress();
        void updateSortOrder(SortOrder order, SortDirection direction);
        void showSortDialog(int arrayId, SortOrder sortOrder);
        void showMessage(String message);
    }

    TrackPickerPresenter(LocalTrackStorage syncManager) {
        this.syncManager = syncManager;
    }

    /**
     * Forwards sync events to the attached views; it receives them only between registration in
     * onStart and unregistration in pause.
     */
    private SyncStatusReceiver syncListener = new SyncStatusReceiver() {

        @Override
        public void onSyncStarted() {
            view.showProgress();
        }

        @Override
        public void onSyncFailedWithCode(String friendlyErrorMessage, int code) {
            // 209 signals an expired session
            if (code == 209) {
                // On that code the View2 is told of the expiry first, and the message then gets a
                // session-expired suffix.
                navigator.onSessionExpired();
                view.showMessage(friendlyErrorMessage + ": Session expired");
            } else {
                view.showMessage(friendlyErrorMessage);
            }
        }

        @Override
        public void onSyncCompleted() {
            view.hideProgress();
        }

        @Override
        public void onBackupCompleted() {

        }

        @Override
        public void onRestoreCompleted() {
            // Reloads through View2.getTracks() so the list reflects the restored tracks.
            loadTracks();
        }

        @Override
        public void onSyncFailed(String friendlyErrorMessage) {
            view.showMessage(friendlyErrorMessage);
        }
    };

    public void attach(Context context, Navigator view, View2 navigator) {
        this.context = context;
        this.view = view;
        this.navigator = navigator;
    }

    public Spinner getSpinner() {
        return navigator.getSpinner();
    }

    public void refresh() {
        navigator.showSortDialog();
    }

    /**
     * The track is made visible and re-added to the cached list before updateTrack is called on
     * the storage.
     */
    public void restoreTrack(CCTrack track) {
        track.setVisible(true);
        tracks.add(track);
        syncManager.updateTrack(track);
    }

    public void deleteTrack(CCTrack track) {
        // The track is touched and hidden in storage before being dropped from the cached list;
        // restoreTrack reverses this by making it visible and adding it back.
        track.touch(false);
        syncManager.hideTrack(track);
        tracks.remove(track);
    }

    @Override
    public void onStart() {
        navigator.showLoading();
        loadTracks();
        // Registration follows the first load, so sync events arrive only after the tracks have
        // been cached.
        syncListener.register(context);
    }

    @Override
    public void pause() {
        syncListener.unregister(context);
    }

    @Override
    public void onStop() {
    }

    private void loadTracks() {
        tracks = navigator.getTracks();

        // A null or empty list shows the empty state and returns before showTracks is called.
        if (tracks == null || tracks.size() == 0) {
            navigator.showEmptyState();
            return;
        }
        view.showTracks(tracks, SortOrder.getSaved(context), SortDirection.getSaved(context));
    }

    public void onSortSelected(int position) {
        // position indexes the track_sorting array, and that label is mapped back to a SortOrder,
        // with unmatched labels falling back to DATE. Choosing the order that is already saved
        // stores nothing and leaves the view untouched.
        String[] sortOptions = context.getResources().getStringArray(R.array.track_sorting);
        SortOrder order = SortOrder.fromLabel(context, sortOptions[position]);
        if (order != SortOrder.getSaved(context)) {
            Timber.d("Sort order changed: %s", order);
            SortOrder.save(context, order);
            view.updateSortOrder(order, SortDirection.getSaved(context));
        }
    }

    public void toggleSortDirection() {
        // toggle flips and saves the stored direction, so the view receives the new direction
        // together with the unchanged saved order.
        SortDirection dir = SortDirection.toggle(context);
        Timber.d("Sort direction changed: %s", dir);
        view.updateSortOrder(SortOrder.getSaved(context), dir);
    }

    public void showSortOptions() {
        view.showSortDialog(R.array.track_sorting, SortOrder.getSaved(context));
    }

    public void openTrack(CCTrack track) {
        navigator.showTrack(track);
    }

    public interface View2 {
        void showTrack(CCTrack track);
        void showEmptyState();
        void onSessionExpired();
        Spinner getSpinner();
        List<CCTrack> getTracks();
        void showSortDialog();
        void showLoading();
    }
}

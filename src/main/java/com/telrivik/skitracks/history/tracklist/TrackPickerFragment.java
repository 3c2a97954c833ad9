package com.telrivik.skitracks.history.tracklist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.Season;
import com.telrivik.skitracks.history.HistorySelectionActivity;
import com.telrivik.skitracks.history.tracklist.sort.SortDirection;
import com.telrivik.skitracks.history.tracklist.sort.SortOrder;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.ui.history.HistoryDisplayActivity;
import com.telrivik.skitracks.utils.AppPreferences;
import com.telrivik.skitracks.utils.TimeFormats;
import com.telrivik.skitracks.utils.UnitConverter;
import com.telrivik.skitracks.work.WorkScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The tracks of one season, sorted by the saved order and direction. A swipe hides a track (with
 * undo), a tap opens it, and pulling down starts a sync for a signed-in user.
 */
public class TrackPickerFragment extends Fragment implements TrackPickerPresenter.Navigator, TrackPickerPresenter.View2 {

    private static final String KEY_SEASON_START = "com.telrivik.skitracks.trackpicker.SEASON_START";

    public interface TrackPickerComponent {
        void inject(TrackPickerFragment fragment);
    }

    UserService onboardingManager;
    LocalTrackStorage syncManager;
    TrackPickerPresenter presenter;
    WorkScheduler syncWorkScheduler;

    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    private List<CCTrack> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    public static TrackPickerFragment newInstance(Season season) {
        Bundle args = new Bundle();
        args.putDouble(KEY_SEASON_START, season.startTime);
        TrackPickerFragment fragment = new TrackPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        com.telrivik.skitracks.history.tracklist.TrackPickerComponent.builder()
                .appComponent(((SkiTracksApplication) context.getApplicationContext()).getComponent())
                .build()
                .inject(this);
        presenter.attach(context, this, this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_track_picker, container, false);
        emptyView = view.findViewById(R.id.empty_view);
        swipeRefresh = view.findViewById(R.id.tl_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (onboardingManager.getCurrentUser() != null) {
                    syncWorkScheduler.enqueueSync();
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        RecyclerView recycler = view.findViewById(R.id.tl_recycler_view);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                deleteTrack(tracks.get(holder.getAdapterPosition()));
            }
        }).attachToRecyclerView(recycler);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        setUpSortSpinner();
        presenter.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.pause();
        getSpinner().setOnItemSelectedListener(null);
        getSpinner().setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_track_picker, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_swap_direction) {
            presenter.toggleSortDirection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setUpSortSpinner() {
        Spinner spinner = getSpinner();
        ArrayAdapter<CharSequence> options = ArrayAdapter.createFromResource(getContext(), R.array.track_sorting, android.R.layout.simple_spinner_item);
        options.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(options);
        String label = SortOrder.getSaved(getContext()).getLabel(getContext());
        spinner.setSelection(Math.max(0, Arrays.asList(getResources().getStringArray(R.array.track_sorting)).indexOf(label)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                presenter.onSortSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the track and offers an undo that shows it again.
     */
    private void deleteTrack(final CCTrack track) {
        presenter.deleteTrack(track);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(tracks.isEmpty() ? View.VISIBLE : View.GONE);
        Snackbar.make(swipeRefresh, R.string.track_deleted, Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.restoreTrack(track);
                        updateSortOrder(SortOrder.getSaved(getContext()), SortDirection.getSaved(getContext()));
                    }
                })
                .show();
    }

    private static Comparator<CCTrack> comparatorFor(SortOrder order) {
        switch (order) {
            case AtoZ:
                return new SortOrder.NameComparator();
            case DISTANCE:
                return new SortOrder.DistanceComparator();
            case AVG_SPEED:
                return new SortOrder.AvgSpeedComparator();
            case MAX_SPEED:
                return new SortOrder.MaxSpeedComparator();
            case DURATION:
                return new SortOrder.DurationComparator();
            case RATING:
                return new SortOrder.RatingComparator();
            default:
                return new SortOrder.DateComparator();
        }
    }

    /**
     * Navigator
     */

    @Override
    public void showTracks(List<CCTrack> tracks, SortOrder order, SortDirection dir) {
        this.tracks = tracks;
        swipeRefresh.setRefreshing(false);
        emptyView.setVisibility(View.GONE);
        updateSortOrder(order, dir);
    }

    @Override
    public void showProgress() {
        swipeRefresh.setRefreshing(true);
    }

    @Override
    public void hideProgress() {
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void updateSortOrder(SortOrder order, SortDirection direction) {
        Comparator<CCTrack> comparator = comparatorFor(order);
        Collections.sort(tracks, direction == SortDirection.DESCENDING ? Collections.reverseOrder(comparator) : comparator);
        emptyView.setVisibility(tracks.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showSortDialog(int arrayId, SortOrder sortOrder) {
        String[] labels = getResources().getStringArray(arrayId);
        new AlertDialog.Builder(getContext())
                .setSingleChoiceItems(labels, Arrays.asList(labels).indexOf(sortOrder.getLabel(getContext())), (dialog, which) -> {
                    presenter.onSortSelected(which);
                    dialog.dismiss();
                })
                .show();
    }

    @Override
    public void showMessage(String message) {
        swipeRefresh.setRefreshing(false);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * View2
     */

    @Override
    public void showTrack(CCTrack track) {
        startActivity(HistoryDisplayActivity.HistoryDisplayIntentFactory.createIntent(getContext(), track.getId(), track.getName()));
    }

    @Override
    public void showEmptyState() {
        tracks = new ArrayList<>();
        swipeRefresh.setRefreshing(false);
        emptyView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSessionExpired() {
        onboardingManager.logOut();
        ((HistorySelectionActivity) getActivity()).updateLoginPrompt();
    }

    @Override
    public Spinner getSpinner() {
        return ((HistorySelectionActivity) getActivity()).getSortSpinner();
    }

    /**
     * The tracks of this fragment's season, read fresh from storage.
     */
    @Override
    public List<CCTrack> getTracks() {
        double start = getArguments().getDouble(KEY_SEASON_START);
        for (Season season : Season.buildSeasons(getContext(), syncManager.getHistoryTracks(false))) {
            if (season.startTime == start) {
                return season.tracks;
            }
        }
        return new ArrayList<>();
    }

    @Override
    public void showSortDialog() {
        presenter.showSortOptions();
    }

    @Override
    public void showLoading() {
        swipeRefresh.setRefreshing(true);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView date;
        final TextView description;
        final TextView distance;
        final TextView maxSpeed;
        final TextView vertical;
        final RatingBar rating;

        TrackHolder(View view) {
            super(view);
            name = view.findViewById(R.id.cellName);
            date = view.findViewById(R.id.cellDate);
            description = view.findViewById(R.id.cellDescription);
            distance = view.findViewById(R.id.cellDistanceLbl);
            maxSpeed = view.findViewById(R.id.cellMaxSpeedLbl);
            vertical = view.findViewById(R.id.cellVerticalLbl);
            rating = view.findViewById(R.id.cellRating);
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final CCTrack track = tracks.get(position);
            boolean metric = AppPreferences.isMetricUnits();
            double distance = track.getTrackMetrics().getDistance();
            double maxSpeed = track.getTrackMetrics().getMaxSpeed();
            double vertical = track.getTrackMetrics().getVerticalLoss();
            holder.name.setText(track.getName());
            holder.date.setText(TimeFormats.formatDateShort(track.getStartDate(), track.getTz()));
            holder.description.setText(track.getComment());
            holder.distance.setText(String.format("%.1f %s", metric ? UnitConverter.metersToKilometers(distance) : UnitConverter.metersToMiles(distance), getString(metric ? R.string.km : R.string.mi)));
            holder.maxSpeed.setText(String.format("%.1f %s", metric ? UnitConverter.msToKmh(maxSpeed) : UnitConverter.metersPerSecondToMph(maxSpeed), getString(metric ? R.string.kmh : R.string.mph)));
            holder.vertical.setText(String.format("%.0f %s", metric ? vertical : UnitConverter.metersToFeet(vertical), getString(metric ? R.string.m : R.string.ft)));
            holder.rating.setRating(track.getRating());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.openTrack(track);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}

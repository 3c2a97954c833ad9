package com.telrivik.skitracks.history.seasonlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.dataobjects.Season;
import com.telrivik.skitracks.history.HistorySelectionActivity;
import com.telrivik.skitracks.importexport.sync.SyncStatusReceiver;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.utils.AppPreferences;
import com.telrivik.skitracks.utils.DurationFormatter;
import com.telrivik.skitracks.utils.UnitConverter;
import com.telrivik.skitracks.work.WorkScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the seasons (October to September by default) built from the history tracks; a tap opens
 * that season's tracks and pulling down starts a sync for a signed-in user.
 */
public class SeasonPickerFragment extends Fragment {

    UserService userService;
    WorkScheduler workScheduler;

    private SwipeRefreshLayout swipeRefresh;
    private final List<Season> seasons = new ArrayList<>();
    private final RecyclerView.Adapter<SeasonHolder> adapter = new SeasonAdapter();

    private final SyncStatusReceiver syncListener = new SyncStatusReceiver() {
        @Override
        public void onSyncCompleted() {
            swipeRefresh.setRefreshing(false);
            loadSeasons();
        }

        @Override
        public void onBackupCompleted() {
        }

        @Override
        public void onRestoreCompleted() {
            loadSeasons();
        }

        @Override
        public void onSyncStarted() {
            swipeRefresh.setRefreshing(true);
        }

        @Override
        public void onSyncFailed(String message) {
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSyncFailedWithCode(String message, int code) {
            onSyncFailed(message);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((SkiTracksApplication) context.getApplicationContext()).getComponent().injectSeasonPicker(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_season_picker, container, false);
        swipeRefresh = view.findViewById(R.id.season_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (userService.getCurrentUser() != null) {
                    workScheduler.enqueueSync();
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        RecyclerView recycler = view.findViewById(R.id.season_recycler_view);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadSeasons();
        syncListener.register(getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
        syncListener.unregister(getContext());
    }

    private void loadSeasons() {
        HistorySelectionActivity activity = (HistorySelectionActivity) getActivity();
        seasons.clear();
        seasons.addAll(Season.buildSeasons(activity, activity.getHistoryTracks()));
        adapter.notifyDataSetChanged();
    }

    static class SeasonHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView count;
        final TextView stats;

        SeasonHolder(View view) {
            super(view);
            title = view.findViewById(R.id.season_cell_title);
            count = view.findViewById(R.id.season_cell_count);
            stats = view.findViewById(R.id.season_cell_stats);
        }
    }

    private class SeasonAdapter extends RecyclerView.Adapter<SeasonHolder> {
        @Override
        public SeasonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SeasonHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_season, parent, false));
        }

        @Override
        public void onBindViewHolder(SeasonHolder holder, int position) {
            final Season season = seasons.get(position);
            boolean metric = AppPreferences.isMetricUnits();
            holder.title.setText(season.label);
            holder.count.setText(getResources().getQuantityString(R.plurals.track_count, season.tracks.size(), season.tracks.size()));
            holder.stats.setText(getString(R.string.season_stats_format,
                    metric ? UnitConverter.metersToKilometers(season.totalDistance) : UnitConverter.metersToMiles(season.totalDistance),
                    getString(metric ? R.string.km : R.string.mi),
                    DurationFormatter.formatDuration(season.totalDuration)));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HistorySelectionActivity) getActivity()).showSeason(season);
                }
            });
        }

        @Override
        public int getItemCount() {
            return seasons.size();
        }
    }
}

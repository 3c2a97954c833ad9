package com.telrivik.skitracks.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.TrackingActivity;
import com.telrivik.skitracks.database.FacebookLogin;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.Season;
import com.telrivik.skitracks.history.seasonlist.SeasonPickerFragment;
import com.telrivik.skitracks.history.tracklist.TrackPickerFragment;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.work.WorkScheduler;

import java.util.List;

/**
 * History screen: the seasons first, then the tracks of the season picked. A login prompt shows
 * while no user is signed in, since only signed-in users sync.
 */
public class HistorySelectionActivity extends TrackingActivity {

    UserService loginManager;
    LocalTrackStorage syncManager;
    WorkScheduler workScheduler;

    Toolbar toolbar;
    Spinner sortSpinner;
    FrameLayout loginPromptContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((SkiTracksApplication) getApplication()).getComponent().injectHistorySelection(this);
        setContentView(R.layout.activity_history);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.history_fragment_container, new SeasonPickerFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLoginPrompt();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finished login (request 143) hides the prompt and fetches the user's tracks.
        if (requestCode == 143 && loginManager.getCurrentUser() != null) {
            workScheduler.enqueueSync();
        }
        updateLoginPrompt();
    }

    public void updateLoginPrompt() {
        loginPromptContainer.setVisibility(loginManager.getCurrentUser() == null ? View.VISIBLE : View.GONE);
    }

    public Spinner getSortSpinner() {
        return sortSpinner;
    }

    public List<CCTrack> getHistoryTracks() {
        return syncManager.getHistoryTracks(false);
    }

    public void showSeason(Season season) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.history_fragment_container, TrackPickerFragment.newInstance(season))
                .addToBackStack(null)
                .commit();
    }

    void loginBtnPressed() {
        FacebookLogin.logIn(this);
    }

    void accountHelpBtnPressed() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.account_help_title)
                .setMessage(R.string.account_help_message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}

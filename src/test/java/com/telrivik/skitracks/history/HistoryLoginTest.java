/*
 * Runs the history screen with no Parse user signed in. The login prompt leads to
 * UserOnboardingActivity. A real sign-up followed by an OK result hides the prompt and enqueues
 * the unique sync work. A sync failure with code 209 then signs the user out, brings the prompt
 * back and shows a toast.
 */
package com.telrivik.skitracks.history;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.parse.ParseUser;
import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.importexport.sync.SyncStatusReceiver;
import com.telrivik.skitracks.onboarding.UserOnboardingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history's login prompt, the sync after a login, and an expired session (local Parse Server). */
public class HistoryLoginTest extends AppTestCase {

  @Test
  public void loginPromptSyncAfterLoginAndExpiredSession() throws Exception {
    // WorkManager is set up before anything can enqueue the sync work checked later.
    initWorkManager();
    LocalTrackStorage storage = app.getComponent().getLocalTrackStorage();
    CCTrack track = new CCTrack();
    track.setName("Run");
    track.setStartDate(1610270000);
    track.setVisible(true);
    // One finished track gives the history a season row to open further down.
    storage.insertTrack(track);
    storage.finishTrack(track);

    HistorySelectionActivity history = Robolectric.buildActivity(HistorySelectionActivity.class,
        new Intent(app, HistorySelectionActivity.class)).setup().get();
    idle();
    View prompt = history.findViewById(R.id.fl_ah_login_prompt_container);
    assertEquals(View.VISIBLE, prompt.getVisibility());
    history.findViewById(R.id.btn_ah_login).performClick();
    idle();
    ShadowActivity.IntentForResult login = shadowOf(history).getNextStartedActivityForResult();
    assertEquals(143, login.requestCode);
    assertEquals(UserOnboardingActivity.class.getName(), login.intent.getComponent().getClassName());

    // the login screen signs a user in and answers 143
    String email = "history" + System.nanoTime() + "@example.com";
    // The nanoTime in the address makes it unique per run, so signUp does not meet a user left on
    // the server by an earlier run.
    ParseUser user = new ParseUser();
    user.setUsername(email);
    user.setEmail(email);
    user.setPassword("correct-horse");
    user.signUp();
    // signUp made the new user current, so the OK result for the recorded login intent is handled
    // as a completed login.
    shadowOf(history).receiveResult(login.intent, Activity.RESULT_OK, null);
    idle();
    assertEquals(View.GONE, prompt.getVisibility());
    List<WorkInfo> sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync_worker").get();
    assertEquals(1, sync.size());

    // a sync in the season's track list finds the session expired
    RecyclerView seasons = history.findViewById(R.id.season_recycler_view);
    seasons.measure(0, 0);
    seasons.layout(0, 0, 480, 800);
    seasons.getChildAt(0).performClick();
    idle();
    // Code 209 is handled as an expired session. The current user is cleared, the prompt returns,
    // and the toast appends the reason to the message.
    SyncStatusReceiver.notifySyncFailedWithCode(app, "Sync failed", 209);
    idle();
    assertNull(ParseUser.getCurrentUser());
    assertEquals(View.VISIBLE, prompt.getVisibility());
    assertEquals("Sync failed: Session expired", ShadowToast.getTextOfLatestToast());
  }
}

/*
 * Runs the app's cloud sync end to end against a local Parse Server, with the REST helper acting
 * as a second client that signs users up, reads rows back and changes them. Each test first calls
 * initWorkManager so WorkManager runs under its test driver. logIn then creates a fresh user over
 * REST and logs in through the app's UserService, so work the app enqueues runs as that user.
 * Enqueued work stays pending until runWork marks its constraints met and polls it to a finished
 * state. Tests then assert on the WorkInfo outcome, local storage and the server's rows.
 */
package com.telrivik.skitracks.importexport.sync;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.onboarding.UserProfile;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.onboarding.UserServiceException;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.work.SyncWorker;
import com.telrivik.skitracks.work.TrackUploadWorker;
import com.telrivik.skitracks.work.WorkScheduler;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.*;

/** Upload after recording, two-way sync with the local Parse Server, sync without a user. */
public class CloudSyncTest extends AppTestCase {
  /**
   * Base address of the server; rest() appends each path to it, and the master-key header is sent
   * with every request.
   */
  private static final String SERVER = "http://127.0.0.1:1337/parse";

  /** The REST API with the master key: the "second client". */
  private static JSONObject rest(String method, String path, String body) throws Exception {
    // A status of 400 or above makes getInputStream throw an IOException, so a failed request
    // fails the test instead of returning an error body.
    HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
    connection.setRequestMethod(method);
    connection.setRequestProperty("X-Parse-Application-Id", "skitracks-local");
    connection.setRequestProperty("X-Parse-Master-Key", "skitracks-master-key");
    connection.setRequestProperty("Content-Type", "application/json");
    // setDoOutput must be set before getOutputStream is opened, and only when there is a body, so
    // GET requests stay bodiless.
    if (body != null) {
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes("UTF-8"));
      }
    }
    // The \A delimiter makes the whole response one token; an empty body yields no token and is
    // parsed as an empty JSON object.
    try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
      return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
    }
  }

  /** Signs a new user up on the server, then logs in through the app's own UserService. */
  private String logIn() throws Exception {
    // nanoTime keeps every sign-up unique, so repeated runs against the same server never hit an
    // existing username.
    String email = "sync" + System.nanoTime() + "@example.com";
    // The objectId from sign-up is the user id that later tests compare with a row's createdBy
    // pointer.
    String userId = rest("POST", "/users", "{\"username\":\"" + email + "\",\"password\":\"secret1\",\"email\":\"" + email + "\"}").getString("objectId");
    UserService users = app.getComponent().getUserService();
    // The callback may arrive after this method returns, so its result goes into this list for the
    // loop below to poll. The first entry is either a UserProfile or a UserServiceException.
    final List<Object> outcome = new ArrayList<>();
    users.logIn(email, "secret1", new UserService.AuthCallback() {
      @Override public void onSuccess(UserProfile profile) { outcome.add(profile); }
      @Override public void onError(UserServiceException error) { outcome.add(error); }
    });
    // Polls up to 400 times at 25 ms, about 10 s, calling idle() between sleeps.
    for (int i = 0; i < 400 && outcome.isEmpty(); i++) { idle(); Thread.sleep(25); }
    // Fails on a timeout (empty list) as well as on an error, and the message prints whatever
    // arrived.
    assertTrue("login answered: " + outcome, !outcome.isEmpty() && outcome.get(0) instanceof UserProfile);
    return userId;
  }

  /** Lets WorkManager run the pending work with the given tag (network constraint met) and waits for its end. */
  private WorkInfo runWork(String tag) throws Exception {
    WorkManager workManager = WorkManager.getInstance(app);
    // Only the first unfinished request with the tag is driven and returned. Requests finished in
    // an earlier runWork are skipped, which is how a test's second sync finds its new request.
    List<WorkInfo> infos = workManager.getWorkInfosByTag(tag).get();
    for (WorkInfo info : infos) {
      if (!info.getState().isFinished()) {
        // Under the test driver the request stays enqueued until its constraints are declared met.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
        // Up to 1200 polls of 25 ms, about 30 s. WorkInfo is a snapshot, so it is fetched again on
        // every pass. It is returned even if still unfinished, so the caller's state assertion
        // reports the timeout.
        for (int i = 0; i < 1200 && !info.getState().isFinished(); i++) {
          idle();
          Thread.sleep(25);
          info = workManager.getWorkInfoById(info.getId()).get();
        }
        return info;
      }
    }
    // Reached when no request with this tag exists or all have already finished, for example when
    // the code under test never enqueued one.
    throw new AssertionError("no pending work " + tag);
  }

  /**
   * Only timestamp (seconds), latitude and altitude vary; longitude is always 7.25 and the other
   * arguments are fixed.
   */
  private static CCTrackLocation location(double timestamp, double latitude, double altitude) {
    return new CCTrackLocation(0, timestamp, latitude, 7.25, altitude, 4.0, 180.0, 5.0, 3.0);
  }

  @Test
  public void finishedRecordingUploadsWithItsDataFile() throws Exception {
    initWorkManager();
    String userId = logIn();
    RecordingController recorder = app.getComponent().getRecordingController();
    LocalTrackStorage storage = app.getComponent().getLocalTrackStorage();
    // The start Date is in milliseconds while fix timestamps are in seconds; the two fixes fall
    // 1.5 s and 61.5 s after the start.
    recorder.startRecording(new java.util.Date(1700000000000L));
    CCTrack recording = recorder.getCurrentTrack();
    storage.saveTrackLocation(recording, location(1700000001.5, 46.5, 1500.0));
    storage.saveTrackLocation(recording, location(1700000061.5, 46.501, 1480.0));
    // saveRecording must enqueue work tagged with TrackUploadWorker's class name, or runWork below
    // throws "no pending work".
    recorder.saveRecording(); // the Save button's call

    assertEquals(WorkInfo.State.SUCCEEDED, runWork(TrackUploadWorker.class.getName()).getState());
    // The track is read back from storage, since the parse id is checked on the stored row rather
    // than on the in-memory recording.
    String parseId = storage.getTrackById(recording.getId()).getParseId();
    assertNotNull("the track keeps its parse id", parseId);
    JSONObject row = rest("GET", "/classes/Activity/" + parseId, null);
    assertEquals(recording.getName(), row.getString("name"));
    assertEquals(userId, row.getJSONObject("createdBy").getString("objectId"));
    // activityData holds a file whose url is fetched directly; a 200 status and a non-empty body
    // show the data file really reached the server.
    HttpURLConnection file = (HttpURLConnection) new URL(row.getJSONObject("activityData").getString("url")).openConnection();
    assertEquals(200, file.getResponseCode());
    assertTrue(file.getInputStream().readAllBytes().length > 0);
    // Only names ending in .json.zip are counted, so other cache files do not affect this check.
    String[] cached = app.getCacheDir().list((dir, name) -> name.endsWith(".json.zip"));
    assertEquals("the uploaded zip is removed from the cache", 0, cached.length);
  }

  @Test
  public void syncBringsDownChangedAndNewServerTracks() throws Exception {
    initWorkManager();
    String userId = logIn();
    LocalTrackStorage storage = app.getComponent().getLocalTrackStorage();
    // Builds a finished local track with no parse id: two fixes 600 s apart and a matching 600 s
    // duration.
    CCTrack local = storage.insertTrack(CCTrack.Companion.createNew());
    local.setName("Phone track");
    local.setStartDate(1700000000.0);
    local.setFinishDate(1700000600.0);
    local.setDuration(600.0);
    storage.saveTrackLocations(java.util.Arrays.asList(location(1700000000.0, 46.5, 1500.0),
        location(1700000600.0, 46.51, 1300.0)), local.getTrackSegment());
    storage.finishTrack(local);
    storage.updateTrack(local);

    new WorkScheduler(app).enqueueSync();
    assertEquals(WorkInfo.State.SUCCEEDED, runWork(SyncWorker.class.getName()).getState());
    // A non-null parse id after the first sync is the sign that the local track was uploaded.
    String parseId = storage.getTrackById(local.getId()).getParseId();
    assertNotNull("the first sync uploads the local track", parseId);

    // a second client renames the track and adds a new one with the same activity data
    JSONObject remote = rest("GET", "/classes/Activity/" + parseId, null);
    // The rename is sent with syncVersion one above the server's current value, as another client
    // editing the row would send it.
    rest("PUT", "/classes/Activity/" + parseId, "{\"name\":\"Renamed on the web\",\"syncVersion\":" + (remote.getInt("syncVersion") + 1) + "}");
    // The new row copies the uploaded row's type, start and activityData file, so downloading it
    // must give the same two fixes. Its createdBy points at the logged-in user.
    JSONObject added = new JSONObject().put("name", "Web track").put("syncVersion", 1).put("hidden", false)
        .put("timezone", 0).put("type", remote.getString("type")).put("start", remote.getJSONObject("start"))
        .put("activityData", remote.getJSONObject("activityData"))
        .put("createdBy", new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", userId));
    String addedId = rest("POST", "/classes/Activity", added.toString()).getString("objectId");

    new WorkScheduler(app).enqueueSync();
    assertEquals(WorkInfo.State.SUCCEEDED, runWork(SyncWorker.class.getName()).getState());
    assertEquals("Renamed on the web", storage.getTrackById(local.getId()).getName());
    CCTrack downloaded = null;
    // The downloaded track has no local id known to the test, so it is found in the history by its
    // server objectId.
    for (CCTrack track : storage.getHistoryTracks(false)) if (addedId.equals(track.getParseId())) downloaded = track;
    assertNotNull("the new server track is in the history", downloaded);
    assertEquals("Web track", downloaded.getName());
    assertEquals(2, storage.getTrackLocations(downloaded).size());
  }

  @Test
  public void syncWithoutUserFailsWithTheSyncFailedNotice() throws Exception {
    // There is no logIn here, so the sync runs without a user.
    initWorkManager();
    final List<String> notices = new ArrayList<>();
    // Each callback is recorded as a string, so the final list shows both the order of notices and
    // which failure callback was used.
    new SyncStatusReceiver() {
      @Override public void onSyncCompleted() { notices.add("completed"); }
      @Override public void onBackupCompleted() { notices.add("backup"); }
      @Override public void onRestoreCompleted() { notices.add("restore"); }
      @Override public void onSyncStarted() { notices.add("started"); }
      @Override public void onSyncFailed(String message) { notices.add("failed: " + message); }
      @Override public void onSyncFailedWithCode(String message, int code) { notices.add("failed " + code); }
    }.register(app);

    new WorkScheduler(app).enqueueSync();
    assertEquals(WorkInfo.State.FAILED, runWork(SyncWorker.class.getName()).getState());
    // idle() runs once more before the list is read, as the notice may be delivered after the
    // work's state has changed.
    idle();
    // The list must hold exactly "started" and then the generic failure message. A coded failure
    // or a "completed" notice would make the lists differ.
    assertEquals(java.util.Arrays.asList("started", "failed: " + app.getString(R.string.sync_failed)), notices);
  }
}

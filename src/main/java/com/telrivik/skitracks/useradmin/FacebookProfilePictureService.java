/*
 * Background worker started through start() that handles one intent at a time. For each non-null
 * intent it first injects callbackManager from the application component, then runs a chain of
 * calls on the value built from a new ProfilePictureSource, ending with a ProfilePictureObserver
 * that is handed this service. Injection happens inside onHandleIntent, so the field is unset
 * until an intent arrives.
 */
package com.telrivik.skitracks.useradmin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.telrivik.skitracks.SkiTracksApplication;

import javax.inject.Inject;

public class FacebookProfilePictureService extends IntentService {

  @Inject
  AccountManager callbackManager;

  public FacebookProfilePictureService() {
    // The name passed to IntentService is used for its worker thread.
    super("FacebookProfilePictureService");
  }

  public static void start(Context context) {
    Intent intent = new Intent(context, FacebookProfilePictureService.class);
    context.startService(intent);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    g.a.b_2.a("onDestroy");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent skips both injection and loading, so the service then does nothing.
    if(intent != null) {
      ((SkiTracksApplication)getApplication()).getAppComponent().injectProfilePictureService(this);

      loadProfilePicture()
        .b(d.a.h.b_2.a())
        .a(d.a.h.b_2.a())
        .a(new ProfilePictureObserver(this));
    }
  }

  private static d.a.g_2<Bitmap> loadProfilePicture() {
    return d.a.g_2.a(new ProfilePictureSource());
  }
}

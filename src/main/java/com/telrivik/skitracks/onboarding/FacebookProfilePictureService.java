/*
 * Downloads the signed-in Facebook user's profile picture and hands it to
 * UserService.uploadProfilePicture, running as an IntentService launched through start().
 * onHandleIntent first injects userService from the application component, then subscribes to
 * fetchProfilePicture(). That Observable sends a Graph "me" request with the current access token.
 * When the request completes, it builds the picture URL from the same token, downloads and decodes
 * the image, and emits the bitmap. The whole chain runs on an io scheduler thread, so
 * onHandleIntent returns right after subscribing while the download and upload carry on.
 */
package com.telrivik.skitracks.onboarding;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telrivik.skitracks.SkiTracksApplication;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;
import timber.log.Timber;

import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

public class FacebookProfilePictureService extends IntentService {
    /**
     * Set by FacebookProfilePictureService_MembersInjector during the component call in
     * onHandleIntent, and null until then.
     */
    UserService userService;

    public FacebookProfilePictureService() {
        // IntentService uses this name for its worker thread.
        super("FacebookProfilePictureService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
    }

    /**
     * Sends an explicit intent with no extras; onHandleIntent reads nothing from it beyond the
     * null check.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FacebookProfilePictureService.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent skips both injection and the download.
        if (intent == null)
            return;

        final SkiTracksApplication application = (SkiTracksApplication) getApplication();
        // Must run before the subscribe below, because onNext calls userService.
        application.getComponent().injectProfilePictureService(this);

        // Both the request and the upload run on io threads rather than the IntentService worker
        // thread, so nothing here waits for the result.
        fetchProfilePicture()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {}

                    @Override
                    public void onNext(Bitmap bitmap) {
                        Timber.d("Bitmap retrieved");
                        // In ParseUserService this upload blocks, which is acceptable because it
                        // runs on an io thread.
                        userService.uploadProfilePicture(bitmap);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures are only logged, with no retry and no notice to the user.
                        Timber.e(e, "Could not get user's Facebook profile picture");
                    }

                    @Override
                    public void onComplete() {
                        Timber.d("DownloadFacebookProfilePicture completed");
                    }
                });
    }

    private static Observable<Bitmap> fetchProfilePicture() {
        return Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(final ObservableEmitter<Bitmap> emitter) throws Exception {
                // The JSON result of the "me" request is not read; the callback only uses its
                // completion to start the picture download.
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    // The token goes into the query string, and width=350 asks for
                                    // a picture 350 pixels wide.
                                    String imageURL = "https://graph.facebook.com/me/picture?access_token="
                                            + AccessToken.getCurrentAccessToken().getToken() + "&width=350";
                                    URL url = new URL(imageURL);
                                    Bitmap bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                    emitter.onNext(bitmap);
                                    emitter.onComplete();
                                } catch (IOException e) {
                                    emitter.onError(e);
                                }
                            }
                        });
                // Blocks the subscribing io thread until the Graph request finishes.
                request.executeAndWait();
            }
        });
    }
}

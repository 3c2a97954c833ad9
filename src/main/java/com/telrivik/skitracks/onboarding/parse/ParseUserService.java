/*
 * Implements UserService on the Parse SDK. Login, Facebook login and sign-up run in the
 * background. On success they broadcast a LOGGED_IN session state, then pass the ParseUserMapper
 * result to the callback; failures go through ParseErrorMapper. logOut broadcasts LOGGED_OUT.
 * uploadProfilePicture is blocking: it JPEG-encodes the bitmap, saves it as a ParseFile and
 * attaches it to the current user.
 */
package com.telrivik.skitracks.onboarding.parse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.UserSessionReceiver;

import com.telrivik.skitracks.onboarding.UserProfile;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.onboarding.UserServiceException;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SignUpCallback;

import timber.log.Timber;

import java.io.ByteArrayOutputStream;
import java.util.Collection;

public class ParseUserService extends UserService {

    /**
     * Both mappers hold no state, so one instance of each serves every call.
     */
    private final ParseUserMapper userMapper = new ParseUserMapper();
    private final ParseErrorMapper errorMapper = new ParseErrorMapper();

    /**
     * Tells the app's UserSessionReceivers that a user logged in or out.
     */
    private static void notifySessionChanged(UserSessionReceiver.SessionState state) {
        // The action string and extra key must match what UserSessionReceiver listens for; the
        // enum goes in as a Serializable extra.
        Intent intent = new Intent("com.telrivik.skitracks.user-session-status-changed").putExtra("user-session-state", state);
        // LocalBroadcastManager delivers only to receivers in this app's process.
        LocalBroadcastManager.getInstance(CoreApplication.getAppContext()).sendBroadcast(intent);
    }

    @Override
    public void logIn(String email, String password, final AuthCallback callback) {
        ParseUser.logInInBackground(email, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                // A non-null user means success; otherwise e is read directly, so it must be
                // non-null.
                if (user != null) {
                    notifySessionChanged(UserSessionReceiver.SessionState.LOGGED_IN);
                    callback.onSuccess(userMapper.toUserProfile(user));
                } else if(e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                    Timber.w(e, "Login failed. User not found");
                    callback.onError(new UserServiceException(101));
                } else {
                    Timber.w(e, "Login failed");
                    callback.onError(errorMapper.toUserServiceException(e));
                }
            }
        });
    }

    @Override
    public void logOut() {
        ParseUser.logOut();
        notifySessionChanged(UserSessionReceiver.SessionState.LOGGED_OUT);
    }

    @Override
    public void logInWithFacebook(Activity activity, Collection<String> permissions, final AuthCallback callback) {
        ParseFacebookUtils.logInWithReadPermissionsInBackground(activity, permissions, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                // If both user and e are null, errorMapper returns null and the callback's onError
                // receives null.
                if (user != null  && e == null) {
                    notifySessionChanged(UserSessionReceiver.SessionState.LOGGED_IN);
                    callback.onSuccess(userMapper.toUserProfile(user));
                } else {
                    Timber.w(e, "Facebook login failed");
                    callback.onError(errorMapper.toUserServiceException(e));
                }
            }
        });
    }

    @Override
    public UserProfile getCurrentUser() {
        // ParseUser.getCurrentUser is null when nobody is logged in, and the mapper then returns
        // null.
        ParseUser parseUser = ParseUser.getCurrentUser();
        return userMapper.toUserProfile(parseUser);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook login started in logInWithFacebook completes only once this sees the
        // activity result.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void requestPasswordReset(String email, final PasswordResetCallback callback) {
        ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
            @Override
            public void done(ParseException e) {
                // Runs after every reset attempt; on success e is null, so the callback receives
                // null.
                callback.onError(errorMapper.toUserServiceException(e));
            }
        });
    }
    @Override
    public void uploadProfilePicture(Bitmap bitmap) {

        // Requires a logged-in user, as does the file-name line below.
        ParseUser user = ParseUser.getCurrentUser();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting; the bitmap is encoded fully in memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        // For an object id "abc123" the file is named "user-profile-abc123.jpg".
        ParseFile file = new ParseFile(String.format("user-profile-%s.jpg", ParseUser.getCurrentUser().getObjectId()), stream.toByteArray());
        try {
            // The file is saved before it is put on the user so the user row references a stored
            // file; both saves block the calling thread.
            file.save();
            user.put("profilePicture", file);
            user.save();
        } catch (ParseException e) {
            // Connection failures are logged as warnings and others as errors; nothing is
            // rethrown, so the caller sees no failure.
            if (e.getCode() == ParseException.CONNECTION_FAILED) {
                Timber.w(e, "Could not save profile ParseFile separately due to internet issues");
            } else {
                Timber.e(e, "Could not save profile ParseFile separately");
            }
        }

    }

    @Override
    public void signUp(String email, String password, String name, final AuthCallback callback) {
        ParseUser user = new ParseUser();
        // The email doubles as username, so logIn(email, password) can find the account.
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        // Stored under the "name" key that ParseUserMapper reads back.
        user.put("name", name);

        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    notifySessionChanged(UserSessionReceiver.SessionState.LOGGED_IN);
                    // After a successful sign-up, Parse makes the new user the current user, so
                    // its profile is what the callback receives.
                    callback.onSuccess(userMapper.toUserProfile(ParseUser.getCurrentUser()));
                } else {
                    Timber.w(e, "Sign Up Failed");
                    callback.onError(errorMapper.toUserServiceException(e));
                }
            }
        });
    }
}

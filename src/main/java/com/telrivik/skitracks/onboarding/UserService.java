/*
 * Abstract account backend used by onboarding for email and Facebook login, sign-up, logout,
 * password reset, current-user lookup and profile-picture upload. Asynchronous calls report back
 * through AuthCallback or PasswordResetCallback, and ParseUserService implements them on the Parse
 * SDK.
 */
package com.telrivik.skitracks.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.Collection;

public abstract class UserService {

    public abstract void logIn(String email, String password, AuthCallback callback);

    public abstract void logOut();

    public abstract void logInWithFacebook(Activity activity, Collection<String> permissions, AuthCallback callback);

    public abstract UserProfile getCurrentUser();

    /**
     * The hosting activity must forward its results here so the Facebook login flow can finish.
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void signUp(String email, String password, String name, AuthCallback callback);

    public abstract void requestPasswordReset(String email, PasswordResetCallback callback);

    public abstract void uploadProfilePicture(Bitmap bitmap);

    public interface AuthCallback {
        void onSuccess(UserProfile profile);
        void onError(UserServiceException error);
    }

    /**
     * Has only onError; ParseUserService calls it after every reset attempt, passing null when the
     * reset succeeded.
     */
    public interface PasswordResetCallback{
        void onError(UserServiceException exception);
    }
}

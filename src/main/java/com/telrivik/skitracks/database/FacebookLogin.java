/*
 * The single static method starts UserOnboardingActivity for a result and returns at once, so
 * callers react in onActivityResult rather than through a return value.
 */
package com.telrivik.skitracks.database;

import android.app.Activity;
import android.content.Intent;

import com.telrivik.skitracks.onboarding.UserOnboardingActivity;

/**
 * Opens the login screen (e-mail, sign-up or Facebook); the caller gets the result under request
 * code 143 and reads the signed-in user from the UserService.
 */
public class FacebookLogin {

    public static void logIn(Activity activity) {
        activity.startActivityForResult(new Intent(activity, UserOnboardingActivity.class), 143);
    }
}

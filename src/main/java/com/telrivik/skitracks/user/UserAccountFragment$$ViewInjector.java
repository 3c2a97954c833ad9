/*
 * Binds the Facebook LoginButton found by id inside source into a UserAccountFragment's mLBAuth
 * field, and reset sets that field back to null.
 */
package com.telrivik.skitracks.user;

import android.view.View;

import butterknife.ButterKnife;

import com.telrivik.skitracks.R;
import com.facebook.login.widget.LoginButton;

public class UserAccountFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.telrivik.skitracks.user.UserAccountFragment target, Object source) {
        View view;
        // A missing view makes findRequiredView fail rather than leave the field null.
        view = finder.findRequiredView(source, R.id.lb_u_authButton, "field 'mLBAuth'");
        target.mLBAuth = (LoginButton) view;
    }

    public static void reset(com.telrivik.skitracks.user.UserAccountFragment target) {
        target.mLBAuth = null;
    }
}

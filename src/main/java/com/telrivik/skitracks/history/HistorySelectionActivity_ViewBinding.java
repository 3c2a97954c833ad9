package com.telrivik.skitracks.history;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telrivik.skitracks.R;

/**
 * Binds HistorySelectionActivity's views and click handlers to a layout; unbind() must be called
 * once, when those views are released.
 */
public class HistorySelectionActivity_ViewBinding implements Unbinder {
    private HistorySelectionActivity target;

    private View loginButtonView;
    private View accountHelpButtonView;

    public HistorySelectionActivity_ViewBinding(final HistorySelectionActivity target, View source) {
        this.target = target;

        View view;
        // A missing id or a view of another type makes construction throw, naming the field in the
        // message.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.history_toolbar, "field 'toolbar'", Toolbar.class);
        target.sortSpinner = Utils.findRequiredViewAsType(source, R.id.sp_ah_sorting, "field 'sortSpinner'", Spinner.class);
        target.loginPromptContainer = Utils.findRequiredViewAsType(source, R.id.fl_ah_login_prompt_container, "field 'loginPromptContainer'", FrameLayout.class);
        view = Utils.findRequiredView(source, R.id.btn_ah_login, "method 'loginBtnPressed'");
        loginButtonView = view;
        // Debouncing drops a repeat tap that arrives before the previous click has been handled.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.loginBtnPressed();
            }
        });
        view = Utils.findRequiredView(source, R.id.ib_ah_account_help, "method 'accountHelpBtnPressed'");
        accountHelpButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.accountHelpBtnPressed();
            }
        });
    }

    @Override
    public void unbind() {
        // target is cleared before the fields, so a second unbind() throws instead of clearing
        // twice.
        HistorySelectionActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.sortSpinner = null;
        target.loginPromptContainer = null;

        // Removing the listeners stops the views from holding the activity through the anonymous
        // classes.
        loginButtonView.setOnClickListener(null);
        loginButtonView = null;
        accountHelpButtonView.setOnClickListener(null);
        accountHelpButtonView = null;
    }
}

/*
 * Wires a PebbleFragment to its inflated layout: inject finds the two toggle buttons and the
 * install button inside source, stores the toggles in the fragment's fields and routes
 * install-button clicks to the fragment, while reset clears the two toggle fields again.
 */
package com.telrivik.skitracks.pebble;

import android.view.View;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.telrivik.skitracks.R;

public class PebbleFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.telrivik.skitracks.pebble.PebbleFragment target, Object source) {
        View view;
        // findRequiredView fails with the quoted description when the id is absent from source, so
        // a layout without one of these views stops injection here.
        view = finder.findRequiredView(source, R.id.tb_p_enabled, "field 'mTBEnable'");
        target.mTBEnable = (ToggleButton) view;
        view = finder.findRequiredView(source, R.id.tb_p_sports, "field 'mTBSports'");
        target.mTBSports = (ToggleButton) view;
        view = finder.findRequiredView(source, R.id.btn_fp_install_companion, "method 'installCompanionClicked'");
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override public void onClick(
                            android.view.View clicked
                    ) {
                        target.installCompanionClicked(clicked);
                    }
                });
    }

    public static void reset(com.telrivik.skitracks.pebble.PebbleFragment target) {
        target.mTBEnable = null;
        target.mTBSports = null;
    }
}

/*
 * inject looks up the required toggle-button view by id and stores it in a WearFragment field;
 * reset sets that field back to null.
 */
package com.telrivik.skitracks.appwear;

import android.widget.ToggleButton;

import butterknife.ButterKnife.Finder;

import com.telrivik.skitracks.R;

public class WearFragment$$ViewInjector {
  public static void inject(Finder finder, WearFragment target, Object source) {
    target.mTBEnabled = (ToggleButton) finder.findRequiredView(source, R.id.tb_w_enabled, "field 'mTBEnabled'");
  }

  public static void reset(WearFragment target) {
    target.mTBEnabled = null;
  }
}

/*
 * Checks that five taps on the About screen's version text turn on test mode, shown by a toast and
 * by a "test_mode" preference that only then appears in Settings. testModeCategory builds a fresh
 * SettingsActivity on every call, so each check sees the preferences as they stand at that moment.
 */
package com.telrivik.skitracks.about;

import android.preference.PreferenceFragment;
import android.view.View;

import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class AboutTestModeTest extends AppTestCase {

  @Test
  public void fiveTapsOnTheVersionShowTheTestModeSettings() {
    assertNull(testModeCategory());

    AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
        AboutActivity.intentFor(app)).setup().get();
    View version = about.findViewById(R.id.aboutVersionTxt);
    // Four taps must not be enough: the category stays absent until the fifth tap.
    for (int i = 0; i < 4; i++) version.performClick();
    idle();
    assertNull(testModeCategory());
    version.performClick();
    idle();
    assertEquals(app.getString(R.string.test_mode_enabled), ShadowToast.getTextOfLatestToast());

    assertNotNull(testModeCategory());
  }

  private Object testModeCategory() {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    idle();
    // findPreference returns null while the preference is absent, which is what the assertNull
    // checks rely on.
    return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
        .findPreference("test_mode");
  }
}

/*
 * Shows a titled screen after an application upgrade, runs a ProcessingTask, then sets the stored
 * applicationrecentlyupgraded flag to false and closes. onCreate starts the task, and the task's
 * onPostExecute calls clearUpgradeFlag back on this activity.
 */
package com.telrivik.skitracks.update;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.utils.ProcessingTask;

public class UpdateActivity extends AppCompatActivity {

    public void clearUpgradeFlag(Boolean aBoolean) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("applicationrecentlyupgraded", false);
        // commit writes synchronously, so the flag is stored before finish closes the activity.
        editor.commit();

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.title_activity_update));

        // The task casts its context to UpdateActivity, so this activity must be the context
        // passed in.
        new ProcessingTask(this).execute("null");

    }

}

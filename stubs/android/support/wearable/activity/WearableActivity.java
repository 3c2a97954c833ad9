// Stand-in for the Wear support library's WearableActivity (android.support.wearable.activity),
// which is not served. Once setAmbientEnabled() is called, the screen turning off puts the activity
// into ambient mode (onEnterAmbient), each minute's time tick while ambient calls onUpdateAmbient,
// and the screen turning on again leaves it (onExitAmbient).
package android.support.wearable.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

public class WearableActivity extends Activity {

    private boolean ambient;
    private BroadcastReceiver screenReceiver;

    public final void setAmbientEnabled() {
        if (screenReceiver != null) return;
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action) && !ambient) {
                    ambient = true;
                    // The ambient details Bundle is always empty here; the Wear library's
                    // WearableActivity fills it with the screen's burn-in protection and low-bit
                    // ambient flags.
                    onEnterAmbient(new Bundle());
                } else if (Intent.ACTION_SCREEN_ON.equals(action) && ambient) {
                    ambient = false;
                    onExitAmbient();
                } else if (Intent.ACTION_TIME_TICK.equals(action) && ambient) {
                    onUpdateAmbient();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_TIME_TICK);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver, filter);
        }
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
    }

    @Override
    protected void onDestroy() {
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        super.onDestroy();
    }
}

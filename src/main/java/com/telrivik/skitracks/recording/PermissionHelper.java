/*
 * Asks the user for fine location access on behalf of an activity. checkPermission either shows a
 * rationale dialog first or requests at once. The activity must forward its permission result to
 * onRequestPermissionsResult, which calls the callback only on a grant and otherwise shows a
 * toast. Request code 142 ties each request to its result.
 */
package com.telrivik.skitracks.recording;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telrivik.skitracks.R;

public class PermissionHelper {

    public interface PermissionCallback {
        void onGranted();
    }

    private Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    private void showRationale() {
        new AlertDialog.Builder(activity)
                .setMessage("Let Ski Tracks receive your location to calculate your stats?")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestPermission();
                    }
                })
                .setNegativeButton(R.string.deny, null)
                .show();
    }


    private void requestPermission() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 142);
    }

    public boolean hasPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void checkPermission() {
        // This is true when the user denied before without choosing not to be asked again, so the
        // explanation comes first.
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            showRationale();
        } else {
            requestPermission();
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                               String permissions[],
                               int[] grantResults,
                               PermissionCallback callback) {

        // Results for other request codes are ignored, so the activity can pass every result
        // through here.
        if(requestCode == 142) {
            if(isGranted(grantResults)) {
                callback.onGranted();
            } else {
                Toast.makeText(activity, "Ski Tracks will be unable to record your track", Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean isGranted(int[] grantResults) {
        // Only one permission is requested, so only the first result counts. An empty array, as
        // when the request is interrupted, counts as denied.
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }
}

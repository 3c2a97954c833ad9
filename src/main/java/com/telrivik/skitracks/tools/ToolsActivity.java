/*
 * Hosts the tools screen. It starts with the tool list fragment and swaps in a tool's fragment
 * when a tool key is selected. The backup and recovery screens open only through their permission
 * helpers, which run the given callback to show the fragment, while the naming screen opens
 * directly. Every permission result is forwarded to both helpers along with its request code.
 */
package com.telrivik.skitracks.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.TrackingActivity;
import com.telrivik.skitracks.utils.permission.BackupToolWritePermission;
import com.telrivik.skitracks.utils.permission.DataWriteStoragePermission;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class ToolsActivity extends TrackingActivity {

    private BackupToolWritePermission backupTool;
    private DataWriteStoragePermission debugTool;

    /**
     * The helpers are created in the constructor, before onCreate, so they already exist when
     * permission results arrive. Each helper gets its own request code.
     */
    public ToolsActivity() {
        // 482 and 483 are the permission request codes
        backupTool = new BackupToolWritePermission(this, this, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                showFragment(new BackupToolFragment(), "backup_tool_fragment_key");
                // Returning null satisfies the Kotlin Unit return type when called from Java.
                return null;
            }
        }, 482);

        debugTool = new DataWriteStoragePermission(this, this, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                showFragment(new RecoveryToolFragment(), "debug_tool_fragment_key");
                return null;
            }
        }, 483);
    }

    /**
     * Keys that match none of the three tools are ignored.
     */
    public void onToolSelected(String toolKey) {

        if (toolKey.equals("backup_tool_key")) {
            backupTool.start();
        } else if (toolKey.equals("naming_tool_key")) {
            showFragment(new NamingToolFragment(), "naming_tool_fragment_key");
        } else if (toolKey.equals(RecoveryTool.debugToolKey)) {
            debugTool.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools);

        // The list is added only on a fresh start. After recreation the fragment manager restores
        // the existing one, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            ToolsListFragment toolsFragment = new ToolsListFragment();
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.add(R.id.tool_fragment_container, toolsFragment, "tool_list_fragment_key");
            ft.commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CoreApplication.onPreload();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        debugTool.onRequestPermissionsResult(requestCode, permissions, grantResults);
        backupTool.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CoreApplication.onWarmUp();
    }

    public static Intent createIntent(Context aContext) {

        return new Intent(aContext, ToolsActivity.class);
    }

    private void showFragment(Fragment fragment, String tag) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Set the transition animations
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

        ft.replace(R.id.tool_fragment_container, fragment, tag);
        // Back returns from a tool screen to the screen it replaced.
        ft.addToBackStack(null);
        ft.commit();
    }
}

package com.telrivik.skitracks.utils.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import androidx.annotation.StringRes
import com.telrivik.skitracks.R
import timber.log.Timber

/**
 * Unlike the other permission classes, the import permission
 * shows its rationale at most once; after that, further attempts
 * do nothing unless the permission is already granted
 */
class ImportStoragePermission (
        context: Context,
        activity: Activity,
        onGranted: () -> Unit,
        requestCode: Int
) : PermissionRequest(context, activity, onGranted, null, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode) {

    // Once the rationale has been shown, neither show it again
    // nor request the permission from the system
    override fun checkAndRequest() = when {
        // A granted permission still runs onGranted, even after the rationale has been shown.
        hasPermission() -> invokeGrantedAction()
        // Once the flag is set, a permission that is not granted leads to no dialog, no system
        // request and no snackbar.
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("shown_rationale", false) -> { /* no-op */ }
        else -> super.checkAndRequest()
    }

    // The first time the rationale is about to be shown, note this in shared prefs
    override fun shouldShowRationale(): Boolean {
        // The flag is written as soon as the rationale is about to be shown, before the user
        // answers the dialog. The dialog still appears this time.
        val shouldShow = super.shouldShowRationale()
        val shownBefore = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("shown_rationale", false)
        if (shouldShow && !shownBefore) {
            Timber.e("User has been shown storage rationale for import")
            // The write uses apply(), so it is asynchronous. A read straight after, in the same
            // run, still sees the new value in memory.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("shown_rationale", true).apply()
        }
        return shouldShow
    }

    @StringRes
    override fun getDeniedMessageRes() = R.string.import_read_external_perm_denied

    @StringRes
    override fun getSettingsActionRes() = R.string.camera_external_perm_denied_action_enable

    @StringRes
    override fun getRationaleMessageRes() = R.string.import_read_external_perm_rationale

    @StringRes
    override fun getCancelRes() = R.string.cancel

    @StringRes
    override fun getOkRes() = R.string.ok
}

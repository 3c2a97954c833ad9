/*
 * Requests write access to external storage with the sync texts and a required denial callback.
 * PermissionRequest calls it after the denied snackbar, whether the system refused or the
 * rationale dialog was cancelled, so the caller can react to the refusal.
 */
package com.telrivik.skitracks.utils.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes
import com.telrivik.skitracks.R

class SyncStoragePermission(
        context: Context,
        activity: Activity,
        onGranted: () -> Unit,
        onDenied: () -> Unit,
        requestCode: Int
) : PermissionRequest(context, activity, onGranted, onDenied, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode) {

    @StringRes
    override fun getDeniedMessageRes() = R.string.sync_read_external_perm_denied

    @StringRes
    override fun getSettingsActionRes() = R.string.camera_external_perm_denied_action_enable

    @StringRes
    override fun getRationaleMessageRes() = R.string.sync_read_external_perm_rationale

    @StringRes
    override fun getCancelRes() = R.string.cancel

    @StringRes
    override fun getOkRes() = R.string.ok
}

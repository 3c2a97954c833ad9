/*
 * Requests write access to external storage through PermissionRequest, with the camera_read texts
 * for the rationale dialog and the denied snackbar. No denial callback is passed, so a refusal
 * ends with the snackbar and its settings action.
 */
package com.telrivik.skitracks.utils.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes
import com.telrivik.skitracks.R

class CameraStoragePermission(
        context: Context,
        activity: Activity,
        onGranted: () -> Unit,
        requestCode: Int
) : PermissionRequest(context, activity, onGranted, null, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode) {

    @StringRes
    override fun getDeniedMessageRes() = R.string.camera_read_external_perm_denied

    @StringRes
    override fun getSettingsActionRes() = R.string.camera_external_perm_denied_action_enable

    @StringRes
    override fun getRationaleMessageRes() = R.string.camera_read_external_perm_rationale

    @StringRes
    override fun getCancelRes() = R.string.cancel

    @StringRes
    override fun getOkRes() = R.string.ok
}

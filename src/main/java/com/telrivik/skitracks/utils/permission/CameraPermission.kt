/*
 * Requests the camera permission through PermissionRequest, with the camera texts for the
 * rationale dialog, the denied snackbar and its settings action. No denial callback is passed, so
 * only that snackbar answers a refusal.
 */
package com.telrivik.skitracks.utils.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes
import com.telrivik.skitracks.R

class CameraPermission(
        context: Context,
        activity: Activity,
        onGranted: () -> Unit,
        requestCode: Int
) : PermissionRequest(context, activity, onGranted, null, Manifest.permission.CAMERA, requestCode) {

    @StringRes
    override fun getDeniedMessageRes() = R.string.camera_external_perm_denied

    @StringRes
    override fun getSettingsActionRes() = R.string.camera_external_perm_denied_action_enable

    @StringRes
    override fun getRationaleMessageRes() = R.string.camera_external_perm_rationale

    @StringRes
    override fun getCancelRes() = R.string.cancel

    @StringRes
    override fun getOkRes() = R.string.ok
}

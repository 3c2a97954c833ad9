/*
 * Runs one runtime-permission request: start() either runs the granted action, shows a rationale
 * dialog or asks the system. The host must forward the system's answer to
 * onRequestPermissionsResult. A grant re-runs the check, and a refusal shows a snackbar that
 * offers the app settings, then runs the optional denial callback. Subclasses supply the
 * permission and five string resources.
 */
package com.telrivik.skitracks.utils.permission

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.annotation.CallSuper
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.fragment.app.Fragment
import com.telrivik.skitracks.R
import com.telrivik.skitracks.utils.common.SnackbarStyler
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference

abstract class PermissionRequest {

    protected val context: Context
    private val onGranted: () -> Unit
    private val onDenied: (() -> Unit)?
    private val permission: String
    private val requestCode: Int

    private var fragmentRef: WeakReference<Fragment>? = null
    /**
     * The activity is held weakly so this object does not keep it alive; once the reference is
     * cleared, calls through it do nothing.
     */
    private var activityRef: WeakReference<Activity>? = null

    @StringRes
    abstract fun getDeniedMessageRes(): Int

    @StringRes
    abstract fun getSettingsActionRes(): Int

    @StringRes
    abstract fun getRationaleMessageRes(): Int

    @StringRes
    abstract fun getCancelRes(): Int

    @StringRes
    abstract fun getOkRes(): Int

    // region initialization

    constructor(
        context: Context,
        activity: Activity,
        onGranted: () -> Unit,
        onDenied: (() -> Unit)?,
        permission: String,
        requestCode: Int
    ) {
        this.context = context
        this.onGranted = onGranted
        this.onDenied = onDenied
        this.permission = permission
        this.requestCode = requestCode
        this.activityRef = WeakReference(activity)
    }

    // endregion

    fun hasPermission(): Boolean {
        // Any result other than PERMISSION_GRANTED, such as a denial by app op, counts as not
        // granted.
        val result = PermissionChecker.checkSelfPermission(context, permission)
        return result == PackageManager.PERMISSION_GRANTED
    }

    @CallSuper
    protected open fun checkAndRequest() {
        when {
            this.hasPermission() -> invokeGrantedAction()
            this.shouldShowRationale() -> showRationaleDialog()
            else -> requestPermissionFromSystem()
        }
    }

    fun start() {
        this.checkAndRequest()
    }

    protected fun invokeGrantedAction() {
        onGranted.invoke()
    }

    /**
     * Asks the activity from API 23 on; a cleared reference or an older API gives false, which
     * sends checkAndRequest to the system request.
     */
    @CallSuper
    protected open fun shouldShowRationale(): Boolean = when {
        fragmentRef != null -> {
            fragmentRef?.get()?.shouldShowRequestPermissionRationale(permission) ?: false
        }
        activityRef != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M -> {
            activityRef?.get()?.shouldShowRequestPermissionRationale(permission) ?: false
        }
        else -> false
    }

    /**
     * Results with another request code are ignored; only the first grant result is read, because
     * one permission is requested.
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when {
            requestCode == this.requestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
                // The grant goes through start() so that hasPermission() confirms it before
                // onGranted runs.
                start()
            }
            // This branch is also reached for an empty result array, which the system delivers
            // when the request is cancelled.
            requestCode == this.requestCode -> {
                showDeniedSnackbar()
            }
        }
    }

    private fun launchAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
        }
        fragmentRef?.get()?.startActivity(intent)
        activityRef?.get()?.startActivity(intent)
    }

    private fun requestPermissionFromSystem() {
        fragmentRef?.get()?.requestPermissions(arrayOf(permission), requestCode)
        activityRef?.let {
            // Below API 23 this path makes no request, so no result follows.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                it.get()?.requestPermissions(arrayOf(permission), requestCode)
            }
        }
    }

    private fun showDeniedSnackbar() {
        // A snackbar needs a view, so the activity's content view is the fallback; if no view is
        // found, no snackbar is shown.
        val root = fragmentRef?.get()?.view?.rootView ?: activityRef?.get()?.window?.decorView?.findViewById<View>(android.R.id.content)
        root?.let {
            val snackbar = Snackbar.make(it, getDeniedMessageRes(), Snackbar.LENGTH_LONG)
            snackbar.setAction(getSettingsActionRes()) { launchAppSettings() }
            SnackbarStyler.style(snackbar, ContextCompat.getColor(context, R.color.whiteColor))
            snackbar.show()
        }

        // The denial callback runs even when no snackbar was shown.
        onDenied?.invoke()
    }

    private fun showRationaleDialog() {
        // OK leads to the system prompt; Cancel takes the same denied path as a system refusal.
        AlertDialog.Builder(context)
            .setMessage(getRationaleMessageRes())
            .setPositiveButton(getOkRes()) { _, _ -> this@PermissionRequest.requestPermissionFromSystem() }
            .setNegativeButton(getCancelRes()) { _, _ -> this@PermissionRequest.showDeniedSnackbar() }
            .show()
    }
}

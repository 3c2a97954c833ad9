/*
 * Builds a user-agent string of the form
 * device/android-release/skitracks-versionName(versionCode), reading the package info again on
 * each access.
 */
package com.telrivik.skitracks.utils

import android.content.Context
import android.content.pm.PackageManager
import timber.log.Timber

class UserAgentProvider(private val context: Context) {

    val userAgent: String
        get() {
            var versionName = "ERROR"
            var versionCode = 0

            try {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                versionName = info.versionName
                versionCode = info.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                Timber.e(e, "Could not get info for package")

            }

            // Whitespace is stripped from the model, so "My Phone 2" becomes "MyPhone2"; missing
            // package info leaves the version as ERROR(0).
            val deviceName = android.os.Build.MODEL.replace("\\s+".toRegex(), "")
            return String.format("%s/android-%s/%s-%s(%d)", deviceName, android.os.Build.VERSION.RELEASE, "skitracks", versionName, versionCode)
        }
}

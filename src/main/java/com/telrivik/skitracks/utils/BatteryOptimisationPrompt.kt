/*
 * Asks the user to exempt the app from Android battery optimisation and reports the outcome
 * through one of two callbacks. The caller shows the dialog, which opens a settings screen for
 * result; the hosting activity must then forward its onActivityResult here, where the exemption is
 * checked again to pick a callback. Declining, or having no settings screen to open, goes straight
 * to the failure callback with a toast.
 */
package com.telrivik.skitracks.utils

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import com.telrivik.skitracks.R
import timber.log.Timber

/**
 * continueAfterSuccess runs only once the exemption is confirmed after returning from settings;
 * continueAfterFailure runs when it is declined, cannot be requested or is still not granted.
 */
class BatteryOptimisationPrompt(private val activity: Activity, private val continueAfterSuccess: () -> Unit, private val continueAfterFailure: () -> Unit) {
    val isIgnoringBatteryOptimisations: Boolean
        get() = when {
            // Before API 23 there is no battery optimisation to opt out of, so the property
            // reports true.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> {
                true
            }
            else -> {
                val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                pm.isIgnoringBatteryOptimizations(activity.packageName)
            }
        }

    /**
     * Uses settings actions that exist from API 23, so callers are expected to check
     * isIgnoringBatteryOptimisations first, which is true below that level.
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun showBatteryOptimisationDialog() {
        AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.battery_optimisation_explanation_title))
                .setMessage(activity.getString(R.string.battery_optimisation_explanation_description))
                .setPositiveButton(activity.getString(R.string.battery_optimisation_explanation_positive)) { _, _ ->
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}"))
                    // Tries three intents from most to least specific: the per-package exemption
                    // request, the general exemption list, then top-level settings; the first one
                    // that resolves is launched with the same request code.
                    if (intent.resolveActivity(activity.packageManager) != null) {
                        Timber.d("Nothing to resolve specific request")
                        activity.startActivityForResult(intent, BATTERY_OPTIMISATION_REQUEST)
                    } else {
                        val genericIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        if (genericIntent.resolveActivity(activity.packageManager) != null) {
                            Timber.d("Nothing to resolve generic ignore request")
                            activity.startActivityForResult(genericIntent, BATTERY_OPTIMISATION_REQUEST)
                        } else {
                            val settingsIntent = Intent(Settings.ACTION_SETTINGS)
                            if (settingsIntent.resolveActivity(activity.packageManager) != null) {
                                activity.startActivityForResult(settingsIntent, BATTERY_OPTIMISATION_REQUEST)
                            } else {
                                // Can't do anything really
                                Timber.e("Unable to take user to any setting for battery optimisation")
                                onBatteryOptimisationIgnored()
                            }
                        }
                    }
                }
                .setNegativeButton(activity.getString(R.string.continue_text)) { _, _ ->
                    onBatteryOptimisationIgnored()
                }
                .show()
    }

    /**
     * Decides by reading the exemption state again rather than resultCode, so any of the three
     * screens gives a correct outcome; other request codes are ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.d("Received battery settings results: $resultCode $data")
        if (requestCode == BATTERY_OPTIMISATION_REQUEST) {
            if (isIgnoringBatteryOptimisations) {
                continueAfterSuccess()
            } else {
                onBatteryOptimisationIgnored()
            }
        }
    }

    private fun onBatteryOptimisationIgnored() {
        continueAfterFailure()
        Toast.makeText(activity, activity.getString(R.string.battery_optimisation_prompt_ignored_text), Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Must differ from any other request code the hosting activity uses.
         */
        private const val BATTERY_OPTIMISATION_REQUEST = 615
    }
}

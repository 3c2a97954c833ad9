/*
 * Keeps user settings in the default shared preferences and exposes the unit choice as an RxJava
 * BehaviorSubject. The subject is seeded from the stored "unit_preference" string, then fed by a
 * local broadcast registered in init, so a subscriber gets the current value at once and then each
 * later change. The stopwatch values are stored as longs with -1000 as an "absent" marker and
 * converted with toMillis and toSeconds. The map tool and view types are read once at construction
 * and written through to preferences on each assignment.
 */
package com.telrivik.skitracks.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.preference.PreferenceManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util.toMillis
import app.util.toSeconds
import com.telrivik.skitracks.dataobjects.StatType
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber

class SettingsManager(private val context: Context) {

    /**
     * True means metric: an absent key counts as "Metric" and gives true, while any other stored
     * string gives false.
     */
    private val unitsSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(
        PreferenceManager.getDefaultSharedPreferences(context)
            .getString("unit_preference", "Metric") == "Metric")

    fun getUnitsObservable(): BehaviorSubject<Boolean> {
        return unitsSubject
    }

    init {
        Timber.d("Settings manager created")
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Timber.d("Settings manager units updated and is km: ${intent ?.getBooleanExtra("unit_preference", true)}")
                // A missing extra yields true, but a null intent makes the comparison null ==
                // true, which is false.
                getUnitsObservable().onNext(intent ?.getBooleanExtra("unit_preference", true) == true)
            }
        }, IntentFilter("unit_preference_changed"))
    }

    /**
     * Assigning null stores the -1000 marker, which the getter turns back into null.
     */
    var stopwatchLastStart: Double?
        get() {
            val startMillis = PreferenceManager.getDefaultSharedPreferences(context)
                    .getLong("stopwatchlaststart", -1000)
            // Any stored value equal to the -1000 marker reads as null rather than as a time.
            return if (startMillis == -1000L) null else startMillis.toSeconds()
        }
        set(value) = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("stopwatchlaststart", value ?.toMillis() ?: -1000L).apply()

    var stopwatchLastDuration: Double?
        get() {
            val durationMillis = PreferenceManager.getDefaultSharedPreferences(context)
                    .getLong("stopwatchlastduration", -1000)
            return if (durationMillis == -1000L) null else durationMillis.toSeconds()
        }
        set(value) = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("stopwatchlastduration", value ?.toMillis() ?: -1000L).apply()

    /**
     * The backing field is loaded only once, so writes made to the same key outside this instance
     * are not seen. An absent key gives id 0.
     */
    var mapToolType: StatType = StatType.fromId(PreferenceManager.getDefaultSharedPreferences(context).getInt(
            "currentmaptooltypekey", 0))
        set(value) {
            // apply() writes asynchronously; the field is updated right after, so reads through
            // this instance see the new value immediately.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(
                "currentmaptooltypekey", StatType.idOf(value)).apply()
            field = value
        }

    /**
     * Defaults to 1 when nothing is stored.
     */
    var mapViewType: Int = PreferenceManager.getDefaultSharedPreferences(context).getInt(
            "currentmapviewtypekey", 1)
        set(value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(
                "currentmapviewtypekey", value).apply()
            field = value
        }

    companion object {

    }
}

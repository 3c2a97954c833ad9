/*
 * Loads the track named by the id extra and fills the form from it. On the save item it copies
 * every field back, calls touch(false), stores the track and finishes with RESULT_OK. Enum fields
 * use parallel lists: spinner labels come from each enum's keyOf in values() order, and on save
 * the selected position indexes that same list, so labels and values must stay aligned. The time
 * zone spinner works the same way over a sorted list of distinct offsets.
 */
package com.telrivik.skitracks.details

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import com.telrivik.skitracks.R
import com.telrivik.skitracks.SkiTracksApplication
import com.telrivik.skitracks.TrackingActivity
import com.telrivik.skitracks.ViewIds
import com.telrivik.skitracks.dataobjects.ActivityType
import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.SnowCondition
import com.telrivik.skitracks.dataobjects.Weather
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import java.util.TimeZone

/**
 * Edits a track's name, comment, activity, weather, snow, time zone, rating and season flag, and
 * writes them back to storage. The result carries the track id under "track_id".
 */
class TrackDetailsActivity : TrackingActivity() {

    companion object INTENTS {
        /**
         * recording defaults to false, so callers passing only an id open HISTORY mode. The mode
         * travels as the enum name and is parsed back with valueOf in onCreate.
         */
        fun createIntent(context: Context, trackId: Int, recording: Boolean = false): Intent {
            return Intent(context, TrackDetailsActivity::class.java).apply {
                putExtra("track_id", trackId)
                putExtra("mode", (if (recording) TrackDetailsMode.RECORDING else TrackDetailsMode.HISTORY).name)
            }
        }
    }

    private lateinit var trackStorage: LocalTrackStorage
    private lateinit var track: CCTrack
    /**
     * values() order fixes the spinner positions; saveTrack maps a selected position back through
     * this same list.
     */
    private val activities = ActivityType.values().toList()
    private val weathers = Weather.values().toList()
    private val snowConditions = SnowCondition.values().toList()
    /**
     * Assigned in onCreate before any save can run; holds the offsets in the order the time zone
     * spinner shows them.
     */
    private lateinit var timezones: List<Int>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        trackStorage = (application as SkiTracksApplication).component.localTrackStorage
        setContentView(R.layout.activity_track_details)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.tb_tda_toolbar))
        supportActionBar?.setTitle(R.string.track_details)

        // A missing extra reads as 0, and !! throws if storage returns null for the requested id.
        track = trackStorage.getTrackById(intent.getIntExtra("track_id", 0))!!
        // A missing mode extra falls back to HISTORY, while an unrecognised name makes valueOf
        // throw.
        val mode = TrackDetailsMode.valueOf(intent.getStringExtra("mode") ?: TrackDetailsMode.HISTORY.name)

        findViewById<EditText>(ViewIds.et_tda_name).setText(track.name)
        findViewById<EditText>(ViewIds.et_tda_comment).setText(track.comment)
        findViewById<RatingBar>(ViewIds.rb_tda_rating).rating = track.rating.toFloat()
        findViewById<CheckBox>(ViewIds.cb_tda_season).isChecked = track.includeInSeason
        // If the track's value is not in the list, indexOf gives -1 and bindSpinner selects the
        // first entry instead.
        bindSpinner(ViewIds.sp_tda_activity, activities.map { ActivityType.keyOf(it) }, activities.indexOf(track.activity))
        bindSpinner(ViewIds.sp_tda_weather, weathers.map { Weather.keyOf(it) }, weathers.indexOf(track.weatherConditions))
        bindSpinner(ViewIds.sp_tda_snow, snowConditions.map { SnowCondition.keyOf(it) }, snowConditions.indexOf(track.snowConditions))

        // Offsets in seconds, as CCTrack.tz holds them; the track's own offset is always offered.
        timezones = (TimeZone.getAvailableIDs().map { TimeZone.getTimeZone(it).rawOffset / 1000 } + track.tz).distinct().sorted()
        // rawOffset is in milliseconds, so 3600000 becomes 3600 seconds. distinct merges the many
        // zone IDs that share an offset. Because track.tz was added to the list, indexOf always
        // finds it and the stored offset is preselected.
        bindSpinner(ViewIds.s_tda_timezone, timezones.map { formatOffset(it) }, timezones.indexOf(track.tz))
        // A recording track takes the device's zone when it starts, so only stored tracks change it.
        if (mode == TrackDetailsMode.RECORDING) {
            findViewById<View>(ViewIds.ll_tda_timezone).visibility = View.GONE
        }
    }

    private fun bindSpinner(id: Int, labels: List<String>, selected: Int) {
        findViewById<Spinner>(id).apply {
            adapter = ArrayAdapter(this@TrackDetailsActivity, android.R.layout.simple_spinner_dropdown_item, labels)
            // maxOf turns -1, meaning the value was not found, into position 0, so every spinner
            // starts with an item selected.
            setSelection(maxOf(selected, 0))
        }
    }

    private fun formatOffset(seconds: Int): String {
        // The sign is handled apart from the magnitude so negative offsets print correctly: -12600
        // gives 210 minutes, shown as UTC-03:30.
        val minutes = Math.abs(seconds) / 60
        return String.format("UTC%s%02d:%02d", if (seconds < 0) "-" else "+", minutes / 60, minutes % 60)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.track_details, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the save item is handled here; every other item goes to the superclass.
        if (item.itemId == R.id.menu_save) {
            saveTrack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun saveTrack() {
        track.name = findViewById<EditText>(ViewIds.et_tda_name).text.toString()
        track.comment = findViewById<EditText>(ViewIds.et_tda_comment).text.toString()
        track.rating = findViewById<RatingBar>(ViewIds.rb_tda_rating).rating.toInt()
        track.includeInSeason = findViewById<CheckBox>(ViewIds.cb_tda_season).isChecked
        // Indexing is safe because bindSpinner always selects a position, so selectedItemPosition
        // is never -1 here.
        track.activity = activities[findViewById<Spinner>(ViewIds.sp_tda_activity).selectedItemPosition]
        track.weatherConditions = weathers[findViewById<Spinner>(ViewIds.sp_tda_weather).selectedItemPosition]
        track.snowConditions = snowConditions[findViewById<Spinner>(ViewIds.sp_tda_snow).selectedItemPosition]
        // In RECORDING mode the hidden spinner still holds the preselected track.tz, so saving
        // writes back the unchanged offset.
        track.tz = timezones[findViewById<Spinner>(ViewIds.s_tda_timezone).selectedItemPosition]
        track.touch(false)
        trackStorage.updateTrack(track)
        // The caller receives the same id it passed in, under the key createIntent uses.
        setResult(Activity.RESULT_OK, Intent().putExtra("track_id", track.id))
        finish()
    }
}

/*
 * CCTrack holds one recorded track's metadata and carries its CCTrackMetrics and CCTrackSegment
 * along with it. Read-only properties derive the effective time window from the trim values,
 * falling back to the raw start and finish. That window drives the filtered locations and the
 * zoned start and finish times. touch and the UTC setters keep the modification timestamps and
 * syncVersion that sync-related checks read. Parcel support writes every field in a fixed order
 * that ParcelCreator must read back identically. equals and hashCode cover every constructor
 * field.
 */
package com.telrivik.skitracks.dataobjects

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.preference.PreferenceManager
import com.telrivik.skitracks.R
import com.telrivik.skitracks.CoreApplication
import com.telrivik.skitracks.utils.common.TrackFilter
import timber.log.Timber
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.util.Comparator
import java.util.UUID

/**
 * startDate, finishDate, trimStart, trimFinish and duration are seconds since the epoch (or
 * seconds), since startTime and finishTime multiply by 1000 to get millis, and tz is an offset in
 * seconds.
 */
class CCTrack (

		var name: String = "",

		var comment: String? = null, //nillable

		var startDate: Double = 0.0,

		var finishDate: Double = 0.0,

		var duration: Double = 0.0,

		var user: Int = 0,

		var route: Int = 0,

		var tz: Int = 0,

		var rating: Int = 0,

		var activity: ActivityType = ActivityType.UNKNOWN,

		var weatherConditions: Weather = Weather.UNKNOWN,

		var snowConditions: SnowCondition = SnowCondition.UNKNOWN,

		@get:JvmName("isIncludeInSeason")
		var includeInSeason: Boolean = true,

		var trimStart: Double = 0.0,

		var trimFinish: Double = 0.0,

		var createdAt: DateTime? = null, //nillable

		var modifiedAt: DateTime? = null,

		var parseId: String? = null,

		@get:JvmName("isVisible")
		var visible: Boolean = false,

		var platform: String? = null, //nillable

		var sensorDataModifiedAt: DateTime? = null,

		@get:JvmName("hasBarometer")
		var hasBarometer: Boolean = false,

		var syncVersion: Int = 1,

		var trackMetrics: CCTrackMetrics = CCTrackMetrics(),

		var trackSegment: CCTrackSegment = CCTrackSegment(),

		var syncIdentifier: String? = null //nillable

) : IntHolder(), Parcelable {

	/**
	 * A trim counts only when positive, so zero or a negative trimStart falls back to startDate;
	 * for example trimStart 0.0 and startDate 1000.0 give 1000.0.
	 */
	val trimmedStart: Double
		get() = if (trimStart > 0) {
			trimStart
		} else {
			startDate
		}

	/**
	 * Same rule as trimmedStart, so an untrimmed track reports finishDate, which may itself be
	 * 0.0.
	 */
	val trimmedFinish: Double
		get() = if (trimFinish > 0) {
			trimFinish
		} else {
			finishDate
		}

	/**
	 * True as soon as either trim bound is positive; one trimmed end is enough.
	 */
	val isTrimmed: Boolean
		get() = trimFinish > 0 || trimStart > 0

	/**
	 * Pending while sensor data carries a modification stamp, or while parseId is still null,
	 * whatever sensorDataModifiedAt holds.
	 */
	val isSensorDataPending: Boolean
		get() = sensorDataModifiedAt != null || parseId == null

	val isBarometerEnabled: Boolean
		get() = hasBarometer

	/**
	 * When the effective finish is zero or negative, the window end is computed as trimmedStart +
	 * duration; for example start 1000.0 and duration 600.0 filter locations to 1000.0..1600.0.
	 */
	val locations: List<CCTrackLocation>
		get() = if (trimmedFinish <= 0) {
			TrackFilter.filterLocations(trackSegment.copyLocations(), trimmedStart, trimmedStart + duration)
		} else {
			TrackFilter.filterLocations(trackSegment.copyLocations(), trimmedStart, trimmedFinish)
		}

	/**
	 * Seconds become millis for Joda, and tz seconds become an offset in millis; tz 3600 yields a
	 * +01:00 zone. Joda's forOffsetMillis rejects offsets beyond ±23:59:59.999 with
	 * IllegalArgumentException, and the same holds for finishTime.
	 */
	val startTime: DateTime
		get() = DateTime((1000 * trimmedStart).toLong(), DateTimeZone.forOffsetMillis(tz * 1000))

	val finishTime: DateTime
		get() = DateTime((1000 * trimmedFinish).toLong(), DateTimeZone.forOffsetMillis(tz * 1000))

	// Marks the track as modified; the sync version is bumped for new or unversioned tracks
	fun touch(updateSensorData: Boolean) {
		// Only the first touch after modifiedAt was null, or while syncVersion is 0, increments
		// the version. A new track at version 1 goes to 2, and later touches leave it at 2 until
		// clearModifiedDates runs.
		if (modifiedAt == null || syncVersion == 0) {syncVersion++}
		modifiedAt = DateTime.now(DateTimeZone.UTC)
		if (updateSensorData) {
			// Sensor data gets its own stamp only on request, which also makes isSensorDataPending
			// true.
			sensorDataModifiedAt = DateTime.now(DateTimeZone.UTC)
		}
	}

	/**
	 * After this, isSensorDataPending depends only on parseId, and the next touch bumps
	 * syncVersion again.
	 */
	fun clearModifiedDates() {
		modifiedAt = null
		sensorDataModifiedAt = null
	}

	/**
	 * Stored timestamps are normalised to UTC, matching what touch writes.
	 */
	fun setCreatedAtUtc(created: DateTime) {
		createdAt = created.withZone(DateTimeZone.UTC)
	}

	/**
	 * Null clears the field, while any other value is converted to UTC.
	 */
	fun setModifiedAtUtc(time: DateTime?) {
		modifiedAt = time?.withZone(DateTimeZone.UTC)
	}

	fun setSensorDataModifiedAtUtc(time: DateTime?) {
		sensorDataModifiedAt = time?.withZone(DateTimeZone.UTC)
	}

	/**
	 * The copy is shallow: unless replaced, trackMetrics and trackSegment are the same instances
	 * as in this track, so changes through one track show in the other.
	 */
	fun copy (
			name: String = this.name,
			comment: String? = this.comment,
			startDate: Double = this.startDate,
			finishDate: Double = this.finishDate,
			duration: Double = this.duration,
			user: Int = this.user,
			route: Int = this.route,
			tz: Int = this.tz,
			rating: Int = this.rating,
			activity: ActivityType = this.activity,
			weatherConditions: Weather = this.weatherConditions,
			snowConditions: SnowCondition = this.snowConditions,
			includeInSeason: Boolean = this.includeInSeason,
			trimStart: Double = this.trimStart,
			trimFinish: Double = this.trimFinish,
			createdAt: DateTime? = this.createdAt,
			modifiedAt: DateTime? = this.modifiedAt,
			parseId: String? = this.parseId,
			visible: Boolean = this.visible,
			platform: String? = this.platform,
			sensorDataModifiedAt: DateTime? = this.sensorDataModifiedAt,
			hasBarometer: Boolean = this.hasBarometer,
			syncVersion: Int = this.syncVersion,
			trackMetrics: CCTrackMetrics = this.trackMetrics,
			trackSegment: CCTrackSegment = this.trackSegment,
			syncIdentifier: String? = this.syncIdentifier
	): CCTrack = CCTrack (
			name,
			comment,
			startDate,
			finishDate,
			duration,
			user,
			route,
			tz,
			rating,
			activity,
			weatherConditions,
			snowConditions,
			includeInSeason,
			trimStart,
			trimFinish,
			createdAt,
			modifiedAt,
			parseId,
			visible,
			platform,
			sensorDataModifiedAt,
			hasBarometer,
			syncVersion,
			trackMetrics,
			trackSegment,
			syncIdentifier
	)

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * The write order must match createFromParcel field for field. Enums travel as their names,
	 * booleans as 1 or 0, and DateTimes as serializables. The nested metrics and segment are
	 * written inline rather than as separate parcelables.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(name)
		parcel.writeString(comment)
		parcel.writeDouble(startDate)
		parcel.writeDouble(finishDate)
		parcel.writeDouble(duration)
		parcel.writeInt(user)
		parcel.writeInt(route)
		parcel.writeInt(tz)
		parcel.writeInt(rating)
		parcel.writeString(activity.name)
		parcel.writeString(weatherConditions.name)
		parcel.writeString(snowConditions.name)
		parcel.writeInt(if (includeInSeason) 1 else 0)
		parcel.writeDouble(trimStart)
		parcel.writeDouble(trimFinish)
		parcel.writeSerializable(createdAt)
		parcel.writeSerializable(modifiedAt)
		parcel.writeString(parseId)
		parcel.writeInt(if (visible) 1 else 0)
		parcel.writeString(platform)
		parcel.writeSerializable(sensorDataModifiedAt)
		parcel.writeInt(if (hasBarometer) 1 else 0)
		parcel.writeInt(syncVersion)
		trackMetrics.writeToParcel(parcel, 0)
		trackSegment.writeToParcel(parcel, 0)
		parcel.writeString(syncIdentifier)
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<CCTrack> = ParcelCreator()

		/**
		 * The new track gets its activity from the stored preference, defaulting to the skiing
		 * string. It is also visible and carries a fresh random syncIdentifier; everything else
		 * keeps the constructor defaults.
		 */
		fun createNew(): CCTrack {
			val prefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext())

			var pref = prefs.getString("activity_preference", CoreApplication.getAppContext().resources.getString(R.string.activity_skiing))
			// A stored "Boarding" value is replaced by the snowboarding string and saved back, so
			// later calls read the corrected value.
			if (pref.equals("Boarding")) {
				Timber.d("Boarding preference incorrectly set.")
				pref = CoreApplication.getAppContext().resources.getString(R.string.activity_snowboarding)
				prefs.edit().putString("activity_preference", pref).apply()
			}

			val newTrackName = CoreApplication.getAppContext().resources.getString(R.string.new_track)
			val defaultActivity = ActivityType.fromPreference(pref)

			return CCTrack (
					name = newTrackName,
					activity = defaultActivity,
					visible = true,
					syncIdentifier = UUID.randomUUID().toString()
			)
		}

		// Builds a user agent of the form model/android-release/skitracks-versionName(versionCode)
		@SuppressLint("DefaultLocale")
		fun getUserAgent(ctxt: Context): String {

			// The result is model/android-release/skitracks-versionName(versionCode), with all
			// whitespace removed from the model name, so "Galaxy S" becomes "GalaxyS".
			var versionName: String
			var versionCode: Int

			try {
				val info = ctxt.packageManager.getPackageInfo(ctxt.packageName, 0)
				versionName = info.versionName
				versionCode = info.versionCode
			} catch (e: PackageManager.NameNotFoundException) {
				// A failed package lookup still produces a user agent, with "ERROR" and 0 in the
				// version slots.
				versionName = "ERROR"
				versionCode = 0
				Timber.e(e, "Could not get info for package")
			}

			return String.format(
					"%s/android-%s/%s-%s(%d)",
					Build.MODEL.replace("\\s+".toRegex(), ""),
					Build.VERSION.RELEASE,
					"skitracks",
					versionName,
					versionCode
			)
		}
	}

	class ParcelCreator : Parcelable.Creator<CCTrack> {

		/**
		 * The reads mirror writeToParcel's order exactly. A null name or enum name fails the !!
		 * check. An enum name unknown to this build makes valueOf throw IllegalArgumentException.
		 */
		override fun createFromParcel(`in`: Parcel): CCTrack {

			return CCTrack(
					`in`.readString()!!,
					`in`.readString(),
					`in`.readDouble(),
					`in`.readDouble(),
					`in`.readDouble(),
					`in`.readInt(),
					`in`.readInt(),
					`in`.readInt(),
					`in`.readInt(),
					ActivityType.valueOf(`in`.readString()!!),
					Weather.valueOf(`in`.readString()!!),
					SnowCondition.valueOf(`in`.readString()!!),
					`in`.readInt() != 0,
					`in`.readDouble(),
					`in`.readDouble(),
					`in`.readSerializable() as DateTime?,
					`in`.readSerializable() as DateTime?,
					`in`.readString(),
					`in`.readInt() != 0,
					`in`.readString(),
					`in`.readSerializable() as DateTime?,
					`in`.readInt() != 0,
					`in`.readInt(),
					CCTrackMetrics.CREATOR.createFromParcel(`in`),
					CCTrackSegment.CREATOR.createFromParcel(`in`),
					`in`.readString()
			)
		}

		/**
		 * This is required by Parcelable.Creator for array unparceling; the slots start null.
		 */
		override fun newArray(size: Int): Array<CCTrack?> {

			return arrayOfNulls(size)
		}
	}

	/**
	 * Doubles are compared with compareTo, so NaN equals NaN but 0.0 and -0.0 are not equal. The
	 * nested metrics and segment are compared with their own equals.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is CCTrack) return false

		if (name != other.name) return false
		if (comment != other.comment) return false
		if (startDate.compareTo(other.startDate) != 0) return false
		if (finishDate.compareTo(other.finishDate) != 0) return false
		if (duration.compareTo(other.duration) != 0) return false
		if (user != other.user) return false
		if (route != other.route) return false
		if (tz != other.tz) return false
		if (rating != other.rating) return false
		if (activity != other.activity) return false
		if (weatherConditions != other.weatherConditions) return false
		if (snowConditions != other.snowConditions) return false
		if (includeInSeason != other.includeInSeason) return false
		if (trimStart.compareTo(other.trimStart) != 0) return false
		if (trimFinish.compareTo(other.trimFinish) != 0) return false
		if (createdAt != other.createdAt) return false
		if (modifiedAt != other.modifiedAt) return false
		if (parseId != other.parseId) return false
		if (visible != other.visible) return false
		if (platform != other.platform) return false
		if (sensorDataModifiedAt != other.sensorDataModifiedAt) return false
		if (hasBarometer != other.hasBarometer) return false
		if (syncVersion != other.syncVersion) return false
		if (trackMetrics != other.trackMetrics) return false
		if (trackSegment != other.trackSegment) return false
		if (syncIdentifier != other.syncIdentifier) return false

		return true
	}

	/**
	 * This uses the same fields as equals with the usual 31 multiplier, so equal tracks hash
	 * alike. All fields are mutable, so changing one after putting the track in a hash-based
	 * collection changes its hash.
	 */
	override fun hashCode(): Int {
		var result = name.hashCode()
		result = 31 * result + (comment?.hashCode() ?: 0)
		result = 31 * result + startDate.hashCode()
		result = 31 * result + finishDate.hashCode()
		result = 31 * result + duration.hashCode()
		result = 31 * result + user
		result = 31 * result + route
		result = 31 * result + tz
		result = 31 * result + rating
		result = 31 * result + activity.hashCode()
		result = 31 * result + weatherConditions.hashCode()
		result = 31 * result + snowConditions.hashCode()
		result = 31 * result + (if (includeInSeason) 1 else 0)
		result = 31 * result + trimStart.hashCode()
		result = 31 * result + trimFinish.hashCode()
		result = 31 * result + (createdAt?.hashCode() ?: 0)
		result = 31 * result + (modifiedAt?.hashCode() ?: 0)
		result = 31 * result + (parseId?.hashCode() ?: 0)
		result = 31 * result + (if (visible) 1 else 0)
		result = 31 * result + (platform?.hashCode() ?: 0)
		result = 31 * result + (sensorDataModifiedAt?.hashCode() ?: 0)
		result = 31 * result + (if (hasBarometer) 1 else 0)
		result = 31 * result + syncVersion
		result = 31 * result + trackMetrics.hashCode()
		result = 31 * result + trackSegment.hashCode()
		result = 31 * result + (syncIdentifier?.hashCode() ?: 0)
		return result
	}

	/**
	 * Every field is listed, with the nested metrics and segment rendered through their own
	 * toString.
	 */
	override fun toString(): String {
		return "CCTrack(name=$name, " +
				"comment=$comment, " +
				"startDate=$startDate, " +
				"finishDate=$finishDate, " +
				"duration=$duration, " +
				"user=$user, " +
				"route=$route, " +
				"tz=$tz, " +
				"rating=$rating, " +
				"activity=$activity, " +
				"weatherConditions=$weatherConditions, " +
				"snowConditions=$snowConditions, " +
				"includeInSeason=$includeInSeason, " +
				"trimStart=$trimStart, " +
				"trimFinish=$trimFinish, " +
				"createdAt=$createdAt, " +
				"modifiedAt=$modifiedAt, " +
				"parseID=$parseId, " +
				"visible=$visible, " +
				"platform=$platform, " +
				"sensorDataModifiedAt=$sensorDataModifiedAt, " +
				"hasBarometer=$hasBarometer, " +
				"syncVersion=$syncVersion, " +
				"trackMetrics=$trackMetrics, " +
				"trackSegment=$trackSegment, " +
				"syncIdentifier=$syncIdentifier)"
	}

	/**
	 * Sorts ascending by the effective finish, so a trimmed track is placed by trimFinish rather
	 * than finishDate.
	 */
	class FinishTimeComparator : Comparator<CCTrack> {

		override fun compare(o1: CCTrack, o2: CCTrack): Int {

			return o1.trimmedFinish.compareTo(o2.trimmedFinish)
		}
	}
}

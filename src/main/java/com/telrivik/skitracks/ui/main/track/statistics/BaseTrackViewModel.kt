/*
 * Turns a CCTrackMetrics snapshot into separate LiveData values for a statistics view, picking
 * descent or overall figures depending on whether the activity is alpine. A subclass stores the
 * latest snapshot in the protected metrics field and calls updateMetrics. metricsMayHaveChanged
 * re-posts that snapshot, so a mode switch can remap values without new metrics arriving. Every
 * update goes through postValue, so it may run off the main thread, and observers see the change
 * later. metricUnits starts from the current units setting and follows it for the life of the view
 * model.
 */
package com.telrivik.skitracks.ui.main.track.statistics

import androidx.lifecycle.MutableLiveData

import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.dataobjects.CCTrackMetrics
import com.telrivik.skitracks.extensions.addTo
import com.telrivik.skitracks.extensions.toLiveData
import com.telrivik.skitracks.settings.SettingsManager
import com.telrivik.skitracks.viewmodel.BaseViewModel

abstract class BaseTrackViewModel(private val settings: SettingsManager) : BaseViewModel() {

    val maxSpeed = MutableLiveData<Double>()
    val averageSpeed = MutableLiveData<Double>()
    val distance = MutableLiveData<Double>()

    val ascentDistance = MutableLiveData<Double>()
    val totalDistance = MutableLiveData<Double>()
    val vertical = MutableLiveData<Double>()
    val verticalGain = MutableLiveData<Double>()
    val verticalTotal = MutableLiveData<Double>()

    val maxAltitude = MutableLiveData<Double>()
    val minAltitude = MutableLiveData<Double>()
    val runStats = MutableLiveData<Pair<Boolean, Int>>()
    val maxSlope = MutableLiveData<Int>()

    val locations = MutableLiveData<List<CCTrackLocation>>()
    val duration = MutableLiveData<Double>()

    abstract fun getTrackLength(): Double
    var alpine: Boolean = true

    protected var metrics : CCTrackMetrics? = null

    val metricUnits = MutableLiveData<Boolean>().apply { value = settings.getUnitsObservable().value }

    init {
        // Keeps metricUnits in step with settings.getUnitsObservable(); the subscription is held in
        // disposables so it ends with the view model.
        disposables.addTo(settings.getUnitsObservable().toLiveData(metricUnits))
    }

    /**
     * In alpine mode the main speed and distance fields show descent figures and totalDistance
     * shows the full distance. In the other mode those roles swap.
     */
    protected fun updateMetrics(alpine: Boolean, metrics: CCTrackMetrics) {

        maxSpeed.postValue(if (alpine) metrics.maxDescentSpeed else metrics.maxSpeed)
        averageSpeed.postValue(if (alpine) metrics.averageDescentSpeed else metrics.averageSpeed)
        distance.postValue(if (alpine) metrics.distanceDescended else metrics.distance)

        ascentDistance.postValue(metrics.distanceAscended)
        totalDistance.postValue(if (alpine) metrics.distance else metrics.distanceDescended)
        // For example, with gain 300 and loss 250, alpine gives vertical 250 and verticalTotal
        // 550, while the other mode gives vertical 550 and verticalTotal 250.
        vertical.postValue(if (alpine) metrics.verticalLoss else metrics.verticalGain + metrics.verticalLoss)
        verticalGain.postValue(metrics.verticalGain)

        verticalTotal.postValue(if (alpine) metrics.verticalGain + metrics.verticalLoss else metrics.verticalLoss)

        // -99999.0 marks a value that is not available
        if(metrics.minAltitude != -99999.0){
            minAltitude.postValue(metrics.minAltitude)
        } else {
            minAltitude.postValue(0.0)
        }

        if(metrics.maxAltitude != -99999.0){
            maxAltitude.postValue(metrics.maxAltitude)
        } else {
            maxAltitude.postValue(0.0)
        }

        // toInt truncates toward zero, so 14.8 becomes 14.
        val steepValue = metrics.maxDescentSteepness.toInt()
        // Posts only when the value differs from the last one set. maxSlope.value can lag a pending
        // postValue, so a repeat post is still possible.
        if (steepValue != maxSlope.value) {
            maxSlope.postValue(metrics.maxDescentSteepness.toInt())
        }

        // The second element is the descent count when alpine, otherwise the truncated maximum
        // ascent steepness (12.9 becomes 12).
        val newRunStats = Pair(alpine, if (alpine) metrics.descents else metrics.maxAscentSteepness.toInt())
        if (newRunStats != runStats.value) {
            runStats.postValue(newRunStats)
        }

        // Stored so that metricsMayHaveChanged called without an argument repeats the last mode
        // used.
        this.alpine = alpine
    }

    /**
     * Does nothing until a snapshot has been stored in metrics.
     */
    fun metricsMayHaveChanged(alpine: Boolean = this.alpine) {
        metrics?.let {
            updateMetrics(alpine, it)
        }
    }
}

/*
 * Holds the state of the paired-wearables screen: whether the user must log in, the loaded list of
 * paired devices, the progress of loading and the outcome of pairing by code. At construction and
 * on refresh it checks for a current user. If there is one, it loads the devices from the store on
 * an io thread and publishes the results on the main thread. addWearable looks up a device by pair
 * code, rejects unsupported devices, pairs the rest and appends them to the in-memory list behind
 * the published list. Every subscription goes into one CompositeDisposable, which is cleared when
 * the ViewModel is cleared.
 */
package com.telrivik.skitracks.pairing.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.telrivik.skitracks.onboarding.UserService
import com.telrivik.skitracks.pairing.PairedDevice
import com.telrivik.skitracks.pairing.PairedDeviceStore
import com.telrivik.skitracks.utils.livedata.DistinctLiveData
import io.reactivex.Maybe
import io.reactivex.MaybeObserver
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.ConnectException
import java.net.SocketTimeoutException
import timber.log.Timber

class PairedDevicesViewModel(
    private val userService: UserService,
    private val wearablePairingManager: PairedDeviceStore
) : ViewModel() {

    sealed class ViewState {
        object Ready : ViewState()
        /**
         * shouldPromptLogin is set when no user exists at construction, and isFailed when a
         * refresh finds no user.
         */
        data class RequiresLogin(
            val shouldPromptLogin: Boolean = false,
            val isFailed: Boolean = false
        ) : ViewState()
    }

    enum class LoadStatus {
        Loading,
        Success,
        Failure
    }

    sealed class PairingEvent {
        object Connecting : PairingEvent()
        object Completed : PairingEvent()
        object WearableAdded : PairingEvent()
        data class UnsupportedWearable(val manufacturer: String, val model: String) : PairingEvent()
        object Failed : PairingEvent()
    }

    /**
     * Thrown inside the pairing callable to carry the rejected device's manufacturer and model to
     * onError, which turns them into an UnsupportedWearable event.
     */
    class UnsupportedWearableException(val manufacturer: String, val model: String) : Exception()

    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Backing list for wearables. Each publish sends a toList copy, so later changes here do not
     * alter a list already handed to observers.
     */
    private val pairedWearables = mutableListOf<PairedDevice>()

    val wearables = DistinctLiveData<List<PairedDevice>>()
    val state = DistinctLiveData<ViewState>()
    val loadStatus = DistinctLiveData<LoadStatus>()
    val pairingEvents = DistinctLiveData<PairingEvent>()

    init {
        if (userService.getCurrentUser() == null) {
            state.value = ViewState.RequiresLogin(shouldPromptLogin = true)
        } else {
            state.value = ViewState.Ready
            loadPairedDevices()
        }
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }

    fun refresh() {
        if (userService.getCurrentUser() == null) {
            state.value = ViewState.RequiresLogin(isFailed = true)
        } else {
            state.value = ViewState.Ready
            loadPairedDevices()
        }
    }

    private fun loadPairedDevices() {
        val disposable = Single.fromCallable { wearablePairingManager.listForCurrentUser() }
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { loadStatus.value = LoadStatus.Loading }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { devices ->
                            Timber.d("Successfully retrieved wearables: ${devices.size}")
                            // A successful load replaces the whole list, which drops any devices
                            // that addWearable appended earlier.
                            pairedWearables.clear()
                            pairedWearables.addAll(devices)
                            wearables.value = pairedWearables.toList()
                            loadStatus.value = LoadStatus.Success
                        },
                        { throwable ->
                            // Network errors are not logged
                            if (throwable !is SocketTimeoutException && throwable !is ConnectException) {
                                Timber.e(throwable, "Failed to get paired devices")
                            }
                            loadStatus.value = LoadStatus.Failure
                        }
                )
        disposables.add(disposable)
    }

    fun addWearable(pairCode: Int) {
        // An empty result means no wearable was found for the code
        Maybe.fromCallable {
            val wearable = wearablePairingManager.findByPairCode(pairCode)
            // The support check runs before pairWithCurrentUser, so an unsupported device is never
            // paired. A null lookup passes through and makes the Maybe complete empty.
            if (wearable != null && !isSupported(wearable)) {
                throw UnsupportedWearableException(wearable.manufacturer, wearable.model)
            }
            wearable?.pairWithCurrentUser()
            wearable
        }
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { pairingEvents.value = PairingEvent.Connecting }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : MaybeObserver<PairedDevice> {

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // A Maybe ends with exactly one of onSuccess, onComplete or onError, so a
                    // successful pairing emits WearableAdded and not Completed.
                    override fun onSuccess(wearable: PairedDevice) {
                        pairedWearables.add(wearable)
                        wearables.value = pairedWearables.toList()
                        pairingEvents.value = PairingEvent.WearableAdded
                    }

                    override fun onComplete() {
                        pairingEvents.value = PairingEvent.Completed
                    }

                    override fun onError(throwable: Throwable) {
                        // Timeouts, refused connections and unsupported devices skip the log.
                        // Every error, logged or not, still produces a pairing event below.
                        if (throwable !is SocketTimeoutException && throwable !is ConnectException
                                && throwable !is UnsupportedWearableException) {
                            Timber.e(throwable, "Failed to get paired devices")
                        }

                        when (throwable) {
                            is UnsupportedWearableException -> {
                                pairingEvents.value = PairingEvent.UnsupportedWearable(throwable.manufacturer, throwable.model)
                            }
                            else -> pairingEvents.value = PairingEvent.Failed
                        }
                    }
                })
    }

    // Only Casio WSD watches are supported
    private fun isSupported(wearable: PairedDevice): Boolean {
        return wearable.manufacturer == "CASIO" && wearable.model.contains("WSD")
    }

    class ViewModelFactory(
        private val userService: UserService,
        private val wearablePairingManager: PairedDeviceStore) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is not checked: whatever class is requested, a PairedDevicesViewModel is
            // built and cast to T.
            return PairedDevicesViewModel(userService, wearablePairingManager) as T
        }
    }
}

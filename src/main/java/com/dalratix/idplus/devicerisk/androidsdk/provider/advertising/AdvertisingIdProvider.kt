/*
 * Fetches the device advertising ID through the androidx AdvertisingIdClient and reports it to the
 * caller's advertising callback, racing the asynchronous lookup against a CountDownTimer timeout.
 * captureData stores the callback and a fresh request model, starts the lookup, then starts the
 * timer. Whichever path runs first invokes the callback, with the info or with null, and clears
 * it, so the other path finds a null callback and reports nothing. getPretty copies the stored ID,
 * if any, into the result map.
 */
package com.dalratix.idplus.devicerisk.androidsdk.provider.advertising

import android.content.Context
import android.hardware.SensorManager
import android.os.CountDownTimer
import androidx.ads.identifier.AdvertisingIdClient
import androidx.ads.identifier.AdvertisingIdInfo
import androidx.appcompat.app.AppCompatActivity
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.dalratix.idplus.devicerisk.androidsdk.Constants
import com.dalratix.idplus.devicerisk.androidsdk.Interfaces
import com.dalratix.idplus.devicerisk.androidsdk.model.DeviceRiskRequestModel
import com.dalratix.idplus.devicerisk.androidsdk.provider.Provider
import java.util.concurrent.Executors

class AdvertisingIdProvider(val context: AppCompatActivity?, name: String) :
    Provider(name) {

    enum class AdvertisingEnum {
        Advertising
    }

    /**
     * Recreated on every captureData call, so getPretty only sees the ID from the latest lookup.
     */
    private var deviceRiskRequestModel: DeviceRiskRequestModel? = null
    private var sensorManager: SensorManager? = null

    fun getKey(value: AdvertisingEnum): String {
        return when (value) {
            AdvertisingEnum.Advertising -> "device_advertisingID"
        }
    }

    /**
     * Writes the ID only when the model, its device info and the ID are all non-null; returns the
     * same map it was given.
     */
    override fun getPretty(resultJson: MutableMap<String, String>): MutableMap<String, String> {
        deviceRiskRequestModel?.deviceInfoModel?.deviceAdvertisingId?.let {
            resultJson[getKey(
                AdvertisingEnum.Advertising
            )] = it
        }
        return resultJson
    }

    override fun captureData(activity: AppCompatActivity?, callbackGeneric: Interfaces.CallbackGeneric) {
        // A null activity makes this cast to the non-null SensorManager type throw, so captureData
        // requires an activity.
        sensorManager =
            activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        this.callback = callbackGeneric as Interfaces.AdvertisingCallbackGeneric?
        deviceRiskRequestModel = DeviceRiskRequestModel()
        determineAdvertisingInfo(activity)

        // Counts down Constants.timeoutProvider milliseconds with one-second ticks that do
        // nothing; on expiry it reports null unless a lookup result already cleared the callback.
        countDownTimer = object : CountDownTimer(Constants.timeoutProvider, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                (callback as Interfaces.AdvertisingCallbackGeneric?)?.onAdvertising(null)
                callback = null
            }
        }.apply {
            start()
        }
    }

    private fun determineAdvertisingInfo(activity: AppCompatActivity?) {
        // When no provider is available, the callback gets null immediately, inside captureData
        // and before the timer is created.
        if (AdvertisingIdClient.isAdvertisingIdProviderAvailable(activity!!.applicationContext)) {
            val future: ListenableFuture<AdvertisingIdInfo> =
                AdvertisingIdClient.getAdvertisingIdInfo(activity.applicationContext)
            // Results arrive on a new single-thread executor, so these callbacks run off the main
            // thread.
            Futures.addCallback(
                future,
                object : FutureCallback<AdvertisingIdInfo?> {
                    override fun onSuccess(adInfo: AdvertisingIdInfo?) {
                        // adInfo may be null; then a null ID is stored and the callback still
                        // receives null.
                        val advertisingID = adInfo?.id

                        deviceRiskRequestModel?.deviceInfoModel?.deviceAdvertisingId =
                            advertisingID

                        (callback as Interfaces.AdvertisingCallbackGeneric?)?.onAdvertising(adInfo)
                        callback = null
                        countDownTimer?.cancel()
                    }

                    override fun onFailure(t: Throwable) {
                        (callback as Interfaces.AdvertisingCallbackGeneric?)?.onAdvertising(null)
                        callback = null
                        countDownTimer?.cancel()
                    }
                },
                Executors.newSingleThreadExecutor()
            )
        } else {
            (callback as Interfaces.AdvertisingCallbackGeneric?)?.onAdvertising(null)
            callback = null
            countDownTimer?.cancel()
        }
    }

    /**
     * Reports Granted without checking anything.
     */
    override fun userConsentProvided(activity: AppCompatActivity?): DeviceRiskUserConsentStatus {
        return DeviceRiskUserConsentStatus.Granted
    }

    override fun requestPermissions() {
        // Nothing Todo
    }
}

/*
 * Base for data-collecting providers: each subclass captures data and reports it through a
 * callback, flattens its results into a string map, and reports a consent status. onFinish stops
 * further reporting.
 */
package com.dalratix.idplus.devicerisk.androidsdk.provider

import android.os.CountDownTimer
import androidx.appcompat.app.AppCompatActivity
import com.dalratix.idplus.devicerisk.androidsdk.Interfaces

abstract class Provider(var name: String) {
    protected var dataProvided = false

    protected var callback: Interfaces.CallbackGeneric? = null
    protected var countDownTimer: CountDownTimer? = null

    enum class DeviceRiskUserConsentStatus {
        Granted,
        Denied,
        Unknown
    }

    abstract fun captureData(activity: AppCompatActivity?, callbackGeneric: Interfaces.CallbackGeneric)

    abstract fun getPretty(resultJson: MutableMap<String, String>): Map<String, String>

    abstract fun requestPermissions()

    abstract fun userConsentProvided(activity: AppCompatActivity?): DeviceRiskUserConsentStatus

    /**
     * Clearing the callback and cancelling the timer keep a late timeout or result from reporting
     * again.
     */
    open fun onFinish() {
        callback = null
        countDownTimer?.cancel()
    }
}

/*
 * Reads one proximity value, either from the device sensor or from a value passed in beforehand,
 * stores it as a string in a request model and reports it once to a callback. userConsentProvided
 * must run first, because it fetches the sensor manager and proximity sensor that captureData
 * uses. captureData then either reports the passed-in value at once, or registers for sensor
 * events and starts a five-second timer. Whichever comes first, the first matching event or the
 * timer running out, delivers the result and clears the callback. getPretty later copies the
 * stored value into the result map.
 */
package com.dalratix.idplus.devicerisk.androidsdk.provider.motion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.CountDownTimer

import androidx.appcompat.app.AppCompatActivity

import com.dalratix.idplus.devicerisk.androidsdk.Constants
import com.dalratix.idplus.devicerisk.androidsdk.Interfaces.CallbackGeneric
import com.dalratix.idplus.devicerisk.androidsdk.Interfaces.SensorChangedCallbackGeneric
import com.dalratix.idplus.devicerisk.androidsdk.model.DeviceRiskRequestModel
import com.dalratix.idplus.devicerisk.androidsdk.provider.Provider

import java.util.Locale

class ProximityProvider(name: String) : Provider(name), SensorEventListener {
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    override fun requestPermissions() {}

    companion object {
        /**
         * Maps each data source to its result-map key; the when covers every enum constant, so
         * adding a constant needs a key here.
         */
        private fun getKey(value: ProximityDataSourcesEnum): String =
            when (value) {
                ProximityDataSourcesEnum.Proximity -> "motion_proximity"
            }
    }

    override fun getPretty(resultJson: MutableMap<String, String>): MutableMap<String, String> =
        resultJson.apply {
            // The entry is added only when a value has been stored, otherwise the map comes back
            // unchanged; a reading of 5.0 is put as "5.0".
            deviceRiskRequestModel?.motionModel?.proximityState?.let {
                put(
                    getKey(ProximityDataSourcesEnum.Proximity),
                    deviceRiskRequestModel?.motionModel?.proximityState.toString()
                )
            }
        }

    override fun onFinish() {
        // Unregisters before the base cleanup so no event arrives after the provider has finished.
        sensorManager?.unregisterListener(this)
        super.onFinish()
    }

    private var proximity: Sensor? = null
    private var sensorManager: SensorManager? = null
    /**
     * Shared by onSensorChanged, passProximityData, sendData and getPretty.
     */
    private var deviceRiskRequestModel: DeviceRiskRequestModel? = DeviceRiskRequestModel()

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        try {
            event.sensor.name.lowercase(Locale.ROOT).let {
                // Matches on the lowercased sensor name rather than the sensor type.
                if (it.contains(Constants.PROXIMITY_SENSOR)) {
                    deviceRiskRequestModel?.motionModel?.proximityState = event.values[0].toString()
                    (callback as SensorChangedCallbackGeneric?)?.onProximityChanged(event.values[0].toString())
                    // Clearing the callback, unregistering and cancelling the timer make this a
                    // one-shot report, so the timer cannot later report null.
                    callback = null
                    sensorManager?.unregisterListener(this)
                    countDownTimer?.cancel()
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
            // On a null pointer, the value already stored, possibly null, is reported instead.
            sendData()
        }
    }


    override fun captureData(activity: AppCompatActivity?, callbackGeneric: CallbackGeneric) {
        callback = callbackGeneric as SensorChangedCallbackGeneric?
        if (dataProvided) sendData()
        else {
            // If userConsentProvided has not set a sensor manager, nothing registers and only the
            // timer answers.
            sensorManager?.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL)
            // Reports no value if the sensor does not respond within five seconds
            countDownTimer = object: CountDownTimer(Constants.timeoutProvider, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                // Runs only if no event cancelled the timer first; null tells the callback that no
                // reading arrived.
                override fun onFinish() {
                    (callback as SensorChangedCallbackGeneric?)?.onProximityChanged(null)
                    callback = null
                }
            }
            countDownTimer?.start()
        }
    }


    private fun sendData() {
        (callback as SensorChangedCallbackGeneric?)?.onProximityChanged(deviceRiskRequestModel?.motionModel?.proximityState)
        sensorManager?.unregisterListener(this)
    }

    override fun userConsentProvided(activity: AppCompatActivity?): DeviceRiskUserConsentStatus {
        sensorManager =  activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        proximity = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)

        // Granted when the device has a proximity sensor, Unknown otherwise.
        return proximity?.let {
            DeviceRiskUserConsentStatus.Granted
        } ?: DeviceRiskUserConsentStatus.Unknown
    }

    fun passProximityData(proximityModel: String) {
        // Makes captureData report this value at once instead of reading the sensor.
        dataProvided = true
        deviceRiskRequestModel?.motionModel?.proximityState = proximityModel
    }

    enum class ProximityDataSourcesEnum {
        Proximity
    }

}

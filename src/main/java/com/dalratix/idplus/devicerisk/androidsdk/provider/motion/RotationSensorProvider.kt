/*
 * Captures one rotation-vector reading, either from the device sensor or from values passed in
 * beforehand, stores its three components in a request model and reports that model once to a
 * callback. userConsentProvided must run first, because it fetches the sensor manager and
 * rotation-vector sensor. captureData then either reports the passed-in values at once, or
 * registers for events at game rate and starts a five-second timer. The first rotation-vector
 * event, or the timer running out, delivers the result and clears the callback. getPretty writes
 * the stored components into the result map as x, y and z entries.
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
import com.dalratix.idplus.devicerisk.androidsdk.extractNumber
import com.dalratix.idplus.devicerisk.androidsdk.model.DeviceRiskRequestModel
import com.dalratix.idplus.devicerisk.androidsdk.model.RotationModel
import com.dalratix.idplus.devicerisk.androidsdk.provider.Provider

class RotationSensorProvider(
    name: String,
) : Provider(name), SensorEventListener {
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    override fun requestPermissions() {}

    companion object {
        /**
         * Maps each data source to its result-map key; getPretty uses only the X, Y and Z keys.
         */
        private fun getKey(value: RotationDataSourcesEnum): String =
            when (value) {
                RotationDataSourcesEnum.Rotation -> "motion_rotation"
                RotationDataSourcesEnum.X -> "motion_rotation_x"
                RotationDataSourcesEnum.Y -> "motion_rotation_y"
                RotationDataSourcesEnum.Z -> "motion_rotation_z"
            }
    }

    override fun getPretty(resultJson: MutableMap<String, String>): MutableMap<String, String> =
        resultJson.apply {
            // Entries are added only when a rotation model exists; each non-null component goes
            // through extractNumber, and a null component is written as an empty string.
            deviceRiskRequestModel?.motionModel?.rotationModel?.let {
                put(
                    getKey(RotationDataSourcesEnum.X), deviceRiskRequestModel?.motionModel?.rotationModel?.valueX?.extractNumber()
                        ?: ""
                )
                put(
                    getKey(RotationDataSourcesEnum.Y), deviceRiskRequestModel?.motionModel?.rotationModel?.valueY?.extractNumber()
                        ?: ""
                )
                put(
                    getKey(RotationDataSourcesEnum.Z), deviceRiskRequestModel?.motionModel?.rotationModel?.valueZ?.extractNumber()
                        ?: ""
                )
            }

        }

    override fun onFinish() {
        // Unregisters before the base cleanup so no event arrives after the provider has finished.
        sensorManager?.unregisterListener(this)
        super.onFinish()
    }

    private var rotation: Sensor? = null
    private var sensorManager: SensorManager? = null
    /**
     * Written by onSensorChanged and passRotationData, and read by sendData and getPretty.
     */
    private var deviceRiskRequestModel: DeviceRiskRequestModel? = DeviceRiskRequestModel()

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        try {
            // Filters on the sensor type, so events from any other sensor are ignored.
            if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
                // X is taken from values[1] and Y from values[0]
                deviceRiskRequestModel?.motionModel?.rotationModel?.valueX = event.values[1].toDouble()
                deviceRiskRequestModel?.motionModel?.rotationModel?.valueY = event.values[0].toDouble()
                // For event values [0.1, 0.2, 0.3], the model holds x 0.2, y 0.1 and z 0.3.
                deviceRiskRequestModel?.motionModel?.rotationModel?.valueZ = event.values[2].toDouble()
                (callback as SensorChangedCallbackGeneric?)?.onRotationChanged(deviceRiskRequestModel?.motionModel?.rotationModel)
                // Clearing the callback, unregistering and cancelling the timer make this a
                // one-shot report, so the timer cannot later report null.
                callback = null
                sensorManager?.unregisterListener(this)
                countDownTimer?.cancel()
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
            // On a null pointer, whatever components are stored so far are reported instead.
            sendData()
        }
    }

    override fun captureData(activity: AppCompatActivity?, callbackGeneric: CallbackGeneric) {
        // The cast throws if the callback is not a SensorChangedCallbackGeneric.
        callback = callbackGeneric as SensorChangedCallbackGeneric?
        if (dataProvided) sendData()
        else {
            // Game rate asks for faster delivery than the normal rate; without a sensor manager
            // nothing registers and only the timer answers.
            sensorManager?.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME)
            // Reports no value if the sensor does not respond within five seconds
            countDownTimer = object: CountDownTimer(Constants.timeoutProvider, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                // Runs only if no rotation event cancelled the timer within 5000 ms; null tells
                // the callback that no reading arrived.
                override fun onFinish() {
                    (callback as SensorChangedCallbackGeneric?)?.onRotationChanged(null)
                    callback = null
                }
            }
            countDownTimer?.start()
        }
    }

    private fun sendData() {
        (callback as SensorChangedCallbackGeneric?)?.onRotationChanged(deviceRiskRequestModel?.motionModel?.rotationModel)
        sensorManager?.unregisterListener(this)
    }

    override fun userConsentProvided(activity: AppCompatActivity?): DeviceRiskUserConsentStatus {
        sensorManager = activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        rotation = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        // Granted only when the device has a rotation-vector sensor, Unknown otherwise.
        return rotation?.let {
            DeviceRiskUserConsentStatus.Granted
        } ?: DeviceRiskUserConsentStatus.Unknown
    }

    fun passRotationData(rotationModel: RotationModel) {
        // Makes captureData report these values at once instead of reading the sensor.
        dataProvided = true

        // Copies the components into the existing model instead of keeping the passed object; if
        // the nested models are null, nothing is stored.
        deviceRiskRequestModel?.motionModel?.rotationModel?.valueX = rotationModel.valueX
        deviceRiskRequestModel?.motionModel?.rotationModel?.valueY = rotationModel.valueY
        deviceRiskRequestModel?.motionModel?.rotationModel?.valueZ = rotationModel.valueZ
    }

    enum class RotationDataSourcesEnum {
        Rotation,
        X,
        Y,
        Z
    }

}

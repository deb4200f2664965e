/*
 * Collects one magnetic-field reading for a device-risk report, taken either from the device
 * sensor or from values passed in beforehand. userConsentProvided must run first, because it finds
 * the SensorManager and the default magnetic-field sensor that captureData registers with.
 * captureData either reports stored values immediately or listens for sensor events while a
 * five-second timer runs. The first magnetic-field event is written into the shared request model
 * and reported once; the callback is then cleared and the listener removed. getPretty reads the
 * same model to add the x, y and z result keys.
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
import com.dalratix.idplus.devicerisk.androidsdk.Interfaces
import com.dalratix.idplus.devicerisk.androidsdk.extractNumber
import com.dalratix.idplus.devicerisk.androidsdk.model.DeviceRiskRequestModel
import com.dalratix.idplus.devicerisk.androidsdk.model.MagnetometerModel
import com.dalratix.idplus.devicerisk.androidsdk.provider.Provider

internal class MagnetometerSensorProvider(name: String) : Provider(name), SensorEventListener {
    enum class MagnetometerDataSourcesEnum {
        Magnetometer,
        X, Y, Z
    }

    /**
     * Maps each source to the key it is written under in the result map.
     */
    private fun getKey(value: MagnetometerDataSourcesEnum) = when (value) {
        MagnetometerDataSourcesEnum.Magnetometer -> "motion_magneticHeading"
        MagnetometerDataSourcesEnum.X -> "motion_magneticHeading_x"
        MagnetometerDataSourcesEnum.Y -> "motion_magneticHeading_y"
        MagnetometerDataSourcesEnum.Z -> "motion_magneticHeading_z"

    }

    /**
     * Holds the values that get reported; writes go through safe calls, so a null motionModel or
     * magnetometerModel silently drops them.
     */
    private var deviceRiskRequestModel: DeviceRiskRequestModel? = DeviceRiskRequestModel()
    private var sensorManager: SensorManager? = null
    private var magnetic: Sensor? = null

    /**
     * Writes the three axis keys only when both nested models exist; a missing axis value becomes
     * an empty string, and existing keys are overwritten.
     */
    override fun getPretty(resultJson: MutableMap<String, String>): MutableMap<String, String> {
        deviceRiskRequestModel?.motionModel?.let {
            it.magnetometerModel?.let {
                resultJson[getKey(MagnetometerDataSourcesEnum.X)] =
                    deviceRiskRequestModel?.motionModel?.magnetometerModel?.valueX?.extractNumber()
                        ?: ""
                resultJson[getKey(MagnetometerDataSourcesEnum.Y)] =
                    deviceRiskRequestModel?.motionModel?.magnetometerModel?.valueY?.extractNumber()
                        ?: ""
                resultJson[getKey(MagnetometerDataSourcesEnum.Z)] =
                    deviceRiskRequestModel?.motionModel?.magnetometerModel?.valueZ?.extractNumber()
                        ?: ""
            }
        }
        return resultJson
    }

    /**
     * Stops sensor events for this provider before the base class finishes.
     */
    override fun onFinish() {
        sensorManager?.run {
            unregisterListener(this@MagnetometerSensorProvider)
        }
        super.onFinish()
    }


    /**
     * Only TYPE_MAGNETIC_FIELD events are handled; events from other sensor types are ignored.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        try {
            event?.apply {
                if (this.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                    val magneticFieldX: Double = this.values[1].toDouble()
                    val magneticFieldY: Double = this.values[0].toDouble()
                    val magneticFieldZ: Double = this.values[2].toDouble()
                    deviceRiskRequestModel?.motionModel?.magnetometerModel?.valueX = magneticFieldX
                    deviceRiskRequestModel?.motionModel?.magnetometerModel?.valueY = magneticFieldY
                    deviceRiskRequestModel?.motionModel?.magnetometerModel?.valueZ = magneticFieldZ
                    (callback as Interfaces.SensorChangedCallbackGeneric?)?.onMagnetometerChanged(
                        deviceRiskRequestModel?.motionModel?.magnetometerModel
                    )
                    // Clearing the callback means the timer's onFinish and any later sendData find
                    // nothing to report to, so the callback hears about this capture only once.
                    callback = null
                    // Unregistering keeps further events from replacing the values already
                    // reported.
                    sensorManager?.run {
                        unregisterListener(this@MagnetometerSensorProvider)
                    }
                }
            }
        } catch (npe: NullPointerException) {
            // On a null along the way, falls back to reporting whatever values are already stored
            // and unregisters.
            npe.printStackTrace()
            sendData()
        }
    }

    override fun captureData(
        activity: AppCompatActivity?,
        callbackGeneric: Interfaces.CallbackGeneric
    ) {
        // Throws ClassCastException if the callback is not a SensorChangedCallbackGeneric.
        callback = callbackGeneric as Interfaces.SensorChangedCallbackGeneric
        // Values set by passMagnetometerData are reported straight away and the sensor is not
        // registered.
        if (dataProvided) {
            sendData()
        } else {
            // Skipped when userConsentProvided found no SensorManager, so only the timer reports.
            sensorManager?.run {
                registerListener(
                    this@MagnetometerSensorProvider,
                    magnetic,
                    SensorManager.SENSOR_DELAY_GAME
                )
            }
            // Give up after 5 seconds without a reading and report no data
            countDownTimer = object : CountDownTimer(Constants.timeoutProvider, 1000L) {
                override fun onTick(millisUntilFinished: Long) {}
                // Reports null to signal no reading, unless a reading already cleared the
                // callback, then clears it.
                override fun onFinish() {
                    val cb = callback as Interfaces.SensorChangedCallbackGeneric?
                    cb?.onMagnetometerChanged(null)
                    callback = null
                }
            }.start()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    override fun requestPermissions() {

    }

    /**
     * Reports whatever the model currently holds and removes the listener; does nothing visible if
     * the callback is null.
     */
    private fun sendData() {
        val cb = callback as Interfaces.SensorChangedCallbackGeneric?
        cb?.onMagnetometerChanged(
            deviceRiskRequestModel?.motionModel?.magnetometerModel
        )
        sensorManager?.run {
            unregisterListener(this@MagnetometerSensorProvider)
        }
    }

    override fun userConsentProvided(activity: AppCompatActivity?): DeviceRiskUserConsentStatus {
        sensorManager =
            activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        magnetic = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        // Granted means a default magnetic-field sensor exists and Unknown means none does.
        return if (magnetic != null) DeviceRiskUserConsentStatus.Granted else DeviceRiskUserConsentStatus.Unknown
    }

    /**
     * Call before captureData so these values are reported instead of a live sensor reading.
     */
    fun passMagnetometerData(magnetometerModel: MagnetometerModel) {
        dataProvided = true
        deviceRiskRequestModel?.motionModel?.magnetometerModel?.valueX = magnetometerModel.valueX
        deviceRiskRequestModel?.motionModel?.magnetometerModel?.valueY = magnetometerModel.valueY
        deviceRiskRequestModel?.motionModel?.magnetometerModel?.valueZ = magnetometerModel.valueZ
    }
}

/*
 * Collects one gyroscope reading for a device-risk report, taken either from the device sensor or
 * from values handed in beforehand. userConsentProvided must run first, because it looks up the
 * SensorManager and the default gyroscope that captureData registers with. captureData then either
 * reports stored values at once or listens for sensor events while a five-second timer runs. The
 * first gyroscope event is copied into the shared request model, reported through the callback,
 * and the listener is removed. getPretty later reads the same model to fill the result keys.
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
import com.dalratix.idplus.devicerisk.androidsdk.model.GyroscopeModel
import com.dalratix.idplus.devicerisk.androidsdk.provider.Provider

internal class GyroscopeSensorProvider(name: String) : Provider(name), SensorEventListener {
    enum class GyroscopeDataSourcesEnum {
        Accelerometer,
        X, Y, Z
    }

    /**
     * Maps each source to the key it is written under in the result map.
     */
    private fun getKey(value: GyroscopeDataSourcesEnum) = when (value) {
        GyroscopeDataSourcesEnum.Accelerometer -> "motion_gyroscope"
        GyroscopeDataSourcesEnum.X -> "motion_gyroscope_x"
        GyroscopeDataSourcesEnum.Y -> "motion_gyroscope_y"
        GyroscopeDataSourcesEnum.Z -> "motion_gyroscope_z"

    }

    /**
     * Holds the values that get reported; every write uses a safe-call chain, so if motionModel or
     * gyroscopeModel is null the values are dropped without error.
     */
    private var deviceRiskRequestModel: DeviceRiskRequestModel? = DeviceRiskRequestModel()
    private var sensorManager: SensorManager? = null
    private var gyroscope: Sensor? = null

    /**
     * Adds the x, y and z keys only when both motionModel and gyroscopeModel exist; an axis with
     * no value becomes an empty string, and existing keys are overwritten.
     */
    override fun getPretty(resultJson: MutableMap<String, String>): MutableMap<String, String> {
        deviceRiskRequestModel?.motionModel?.let {
            it.gyroscopeModel?.let {
                resultJson[getKey(GyroscopeDataSourcesEnum.X)] =
                    deviceRiskRequestModel?.motionModel?.gyroscopeModel?.valueX?.extractNumber()
                        ?: ""
                resultJson[getKey(GyroscopeDataSourcesEnum.Y)] =
                    deviceRiskRequestModel?.motionModel?.gyroscopeModel?.valueY?.extractNumber()
                        ?: ""
                resultJson[getKey(GyroscopeDataSourcesEnum.Z)] =
                    deviceRiskRequestModel?.motionModel?.gyroscopeModel?.valueZ?.extractNumber()
                        ?: ""
            }
        }
        return resultJson
    }

    /**
     * Removes the sensor listener before the base class finishes, so this provider stops receiving
     * events.
     */
    override fun onFinish() {
        sensorManager?.run {
            unregisterListener(this@GyroscopeSensorProvider)
        }

        super.onFinish()
    }

    /**
     * Handles only gyroscope events; the first one is stored, reported and the listener removed.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        try {
            event?.apply {
                if (this.sensor.type == Sensor.TYPE_GYROSCOPE) {
                    val gyroX: Double = this.values[1].toDouble()
                    val gyroY: Double = this.values[0].toDouble()
                    val gyroZ: Double = this.values[2].toDouble()
                    deviceRiskRequestModel?.motionModel?.gyroscopeModel?.valueX = gyroX
                    deviceRiskRequestModel?.motionModel?.gyroscopeModel?.valueY = gyroY
                    deviceRiskRequestModel?.motionModel?.gyroscopeModel?.valueZ = gyroZ
                    (callback as Interfaces.SensorChangedCallbackGeneric?)?.onGyroscopeChanged(
                        deviceRiskRequestModel?.motionModel?.gyroscopeModel
                    )
                    // Clearing the callback keeps the timer from reporting null after this
                    // reading; unregistering stops later events from overwriting the values.
                    callback = null
                    sensorManager?.run {
                        unregisterListener(this@GyroscopeSensorProvider)
                    }
                }
            }
        } catch (npe: NullPointerException) {
            // If any step hits a null, whatever values are already stored are reported instead,
            // and the listener is removed.
            npe.printStackTrace()
            sendData()
        }
    }

    override fun captureData(
        activity: AppCompatActivity?,
        callbackGeneric: Interfaces.CallbackGeneric
    ) {
        // A CallbackGeneric that is not a SensorChangedCallbackGeneric throws ClassCastException
        // here.
        callback = callbackGeneric as Interfaces.SensorChangedCallbackGeneric
        // Values from passGyroscopeData take precedence: they are reported at once and the sensor
        // is never registered.
        if (dataProvided) {
            sendData()
        } else {
            // Skipped when userConsentProvided found no SensorManager, which leaves only the timer
            // to report.
            sensorManager?.run {
                this.registerListener(
                    this@GyroscopeSensorProvider,
                    gyroscope,
                    SensorManager.SENSOR_DELAY_GAME
                )
            }
            // Give up after 5 seconds without a reading and report no data
            countDownTimer = object : CountDownTimer(Constants.timeoutProvider, 1000L) {
                override fun onTick(millisUntilFinished: Long) {}
                // Reports null to mean no reading, then clears the callback so later reports
                // through it go nowhere.
                override fun onFinish() {
                    val cb = callback as Interfaces.SensorChangedCallbackGeneric?
                    cb?.onGyroscopeChanged(null)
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
     * Reports the currently stored model, which may hold passed-in values or an earlier reading,
     * and removes the listener.
     */
    private fun sendData() {
        val cb = callback as Interfaces.SensorChangedCallbackGeneric?
        cb?.onGyroscopeChanged(
            deviceRiskRequestModel?.motionModel?.gyroscopeModel
        )
        sensorManager?.run {
            unregisterListener(this@GyroscopeSensorProvider)
        }
    }

    override fun userConsentProvided(activity: AppCompatActivity?): DeviceRiskUserConsentStatus {
        sensorManager =
            activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        gyroscope = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        // Granted means a default gyroscope exists and Unknown means none does.
        return if (gyroscope != null) DeviceRiskUserConsentStatus.Granted else DeviceRiskUserConsentStatus.Unknown
    }

    /**
     * Call before captureData so these values are reported instead of a live reading.
     */
    fun passGyroscopeData(gyroscopeModel: GyroscopeModel) {
        dataProvided = true
        deviceRiskRequestModel?.motionModel?.gyroscopeModel?.valueX = gyroscopeModel.valueX
        deviceRiskRequestModel?.motionModel?.gyroscopeModel?.valueY = gyroscopeModel.valueY
        deviceRiskRequestModel?.motionModel?.gyroscopeModel?.valueZ = gyroscopeModel.valueZ
    }
}

/*
 * Collects one accelerometer reading and hands it to a sensor callback for the device risk
 * request, or reports a reading supplied from outside. userConsentProvided must run first, because
 * it looks up the SensorManager and the default accelerometer that captureData later registers
 * against. captureData either replays values stored by passAccelerometerData or registers for
 * sensor events. The first accelerometer event fills the request model, calls back and
 * unregisters, while a five-second timer calls back with null. getPretty then writes the stored X,
 * Y and Z as string entries of a result map.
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
import com.dalratix.idplus.devicerisk.androidsdk.model.AccelerometerModel
import com.dalratix.idplus.devicerisk.androidsdk.model.DeviceRiskRequestModel
import com.dalratix.idplus.devicerisk.androidsdk.provider.Provider

/**
 * The class is its own SensorEventListener, so registering and unregistering with the
 * SensorManager always refer to this instance.
 */
@Suppress("PrivatePropertyName")
class AccelerometerSensorProvider(name : String) : Provider(name), SensorEventListener {
    /**
     * Each entry maps to one output key in getKey; getPretty writes only X, Y and Z.
     */
    enum class AccelerometerDataSourcesEnum { Accelerometer, X, Y, Z }

    /**
     * The status depends only on whether the device has a default accelerometer: Granted when one
     * exists, Unknown otherwise, which matches the empty requestPermissions.
     */
    override fun userConsentProvided(activity: AppCompatActivity?): DeviceRiskUserConsentStatus {
        sensorManager = activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        return if (accelerometer != null)
            DeviceRiskUserConsentStatus.Granted
        else {
            DeviceRiskUserConsentStatus.Unknown
        }
    }

    /**
     * The callback is cast to the sensor-specific callback type, so captureData needs a
     * SensorChangedCallbackGeneric or the cast throws.
     */
    override fun captureData(activity: AppCompatActivity?, callbackGeneric: Interfaces.CallbackGeneric) {
        callback = callbackGeneric as Interfaces.SensorChangedCallbackGeneric

        // Once passAccelerometerData has run, the stored values are sent at once and the sensor is
        // never registered.
        if (dataProvided)
            sendData()
        else {
            // SENSOR_DELAY_GAME asks for frequent updates, but only the first accelerometer event
            // is used, because sendData unregisters the listener.
            sensorManager?.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
            // The limit is 5000 ms with 1000 ms ticks; the ticks do nothing, and only onFinish
            // acts.
            this.countDownTimer = object : CountDownTimer(Constants.timeoutProvider, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    /*Intentionally left blank!*/
                }
                // After five seconds the callback gets null and is cleared, so later sendData
                // calls reach no callback.
                override fun onFinish() {
                    (callback as Interfaces.SensorChangedCallbackGeneric?)?.onAccelerometerChanged(null)
                    callback = null
                }
            }.start()
        }
    }

    /**
     * dataProvided becomes true, so the next captureData reports these values instead of
     * listening. The three fields are copied into the existing model rather than replacing it.
     */
    fun passAccelerometerData(accelerometerModel: AccelerometerModel) {
        dataProvided = true
        deviceRiskRequestModel?.motionModel?.accelerometerModel?.valueX = accelerometerModel.valueX
        deviceRiskRequestModel?.motionModel?.accelerometerModel?.valueY = accelerometerModel.valueY
        deviceRiskRequestModel?.motionModel?.accelerometerModel?.valueZ = accelerometerModel.valueZ
    }

    override fun requestPermissions() {
        /*Intentionally left blank!*/
    }

    /**
     * The caller's map is filled and returned. Keys are added only when the model chain is
     * non-null, and a null coordinate becomes an empty string; a stored valueX passes through
     * extractNumber and lands under "motion_acceleration_x".
     */
    override fun getPretty(resultJson: MutableMap<String, String>): Map<String, String> {
        if (deviceRiskRequestModel != null &&
            deviceRiskRequestModel?.motionModel != null &&
            deviceRiskRequestModel?.motionModel?.accelerometerModel != null) {
            resultJson[getKey(AccelerometerDataSourcesEnum.X)] = deviceRiskRequestModel?.motionModel?.accelerometerModel?.valueX?.extractNumber() ?: ""
            resultJson[getKey(AccelerometerDataSourcesEnum.Y)] = deviceRiskRequestModel?.motionModel?.accelerometerModel?.valueY?.extractNumber() ?: ""
            resultJson[getKey(AccelerometerDataSourcesEnum.Z)] = deviceRiskRequestModel?.motionModel?.accelerometerModel?.valueZ?.extractNumber() ?: ""
        }
        return resultJson
    }

    //Region Member VAR
    private var deviceRiskRequestModel: DeviceRiskRequestModel? = DeviceRiskRequestModel()
    /**
     * userConsentProvided sets these two fields, which stay null until then; every use goes
     * through a safe call.
     */
    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    //Endregion

    private fun getKey(value: AccelerometerDataSourcesEnum): String = when (value) {
        AccelerometerDataSourcesEnum.Accelerometer -> "motion_acceleration"
        AccelerometerDataSourcesEnum.X -> "motion_acceleration_x"
        AccelerometerDataSourcesEnum.Y -> "motion_acceleration_y"
        AccelerometerDataSourcesEnum.Z -> "motion_acceleration_z"
    }

    //Region Implementation
    override fun onSensorChanged(event: SensorEvent?) {
        if (event != null) {
            try {
                // Events from other sensor types are ignored.
                if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    // For values [0.1, 9.8, 0.3], valueX becomes 9.8, valueY 0.1 and valueZ 0.3.
                    deviceRiskRequestModel?.motionModel?.accelerometerModel?.valueX = event.values[1].toDouble() //X and Y are taken swapped
                    deviceRiskRequestModel?.motionModel?.accelerometerModel?.valueY = event.values[0].toDouble()
                    deviceRiskRequestModel?.motionModel?.accelerometerModel?.valueZ = event.values[2].toDouble()
                    sendData()
                    callback = null
                }
            } catch (e: NullPointerException) {
                // The trace is printed and whatever the model holds is still reported and the
                // listener removed.
                e.printStackTrace()
                sendData()
            }
        }
    }

    /**
     * This method passes the accelerometer model held by this provider, then unregisters so that
     * no further events overwrite it.
     */
    private fun sendData() {
        (callback as Interfaces.SensorChangedCallbackGeneric?)?.onAccelerometerChanged(deviceRiskRequestModel?.motionModel?.accelerometerModel)
        sensorManager?.unregisterListener(this)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        /*Intentionally left blank!*/
    }

    /**
     * The listener is removed before Provider.onFinish runs, so no sensor events arrive after the
     * provider finishes.
     */
    override fun onFinish() {
        sensorManager?.unregisterListener(this)
        super.onFinish()
    }
}

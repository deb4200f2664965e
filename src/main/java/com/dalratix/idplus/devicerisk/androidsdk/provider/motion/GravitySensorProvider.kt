/*
 * Collects one gravity-sensor reading and hands it to a sensor callback for the device risk
 * request, or reports a reading supplied from outside. userConsentProvided must run first, since
 * it finds the SensorManager and default gravity sensor that captureData registers against.
 * captureData either replays values stored by passGravityData or listens for sensor events. The
 * first gravity event fills the request model, calls back and unregisters, while a five-second
 * timer calls back with null. getPretty writes the stored X, Y and Z as string entries of a result
 * map.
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
import com.dalratix.idplus.devicerisk.androidsdk.model.GravityModel
import com.dalratix.idplus.devicerisk.androidsdk.provider.Provider

/**
 * Registering this instance as its own SensorEventListener lets every unregister call remove
 * exactly what captureData added.
 */
@Suppress("PrivatePropertyName")
class GravitySensorProvider(name : String): Provider(name), SensorEventListener {
    /**
     * getKey maps each entry to an output key; getPretty uses X, Y and Z.
     */
    enum class GravityDataSourcesEnum { Gravity, X, Y, Z }

    /**
     * The status depends only on whether a default gravity sensor exists: Granted if so, otherwise
     * Unknown.
     */
    override fun userConsentProvided(activity: AppCompatActivity?): DeviceRiskUserConsentStatus {
        sensorManager = activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        gravity = sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY)
        return if (gravity != null)
            DeviceRiskUserConsentStatus.Granted
        else {
            DeviceRiskUserConsentStatus.Unknown
        }
    }

    override fun captureData(activity: AppCompatActivity?, callbackGeneric: Interfaces.CallbackGeneric) {
        // Anything other than a SensorChangedCallbackGeneric makes this cast throw.
        callback = callbackGeneric as Interfaces.SensorChangedCallbackGeneric

        // Values passed through passGravityData are sent straight away without registering for
        // events.
        if (dataProvided)
            sendData()
        else {
            // The first TYPE_GRAVITY event unregisters the listener, so the fast delay yields one
            // reading.
            sensorManager?.registerListener(this, gravity, SensorManager.SENSOR_DELAY_GAME)
            // 5000 ms limit with 1000 ms ticks; onTick is empty and only onFinish acts.
            this.countDownTimer = object : CountDownTimer(Constants.timeoutProvider, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    /*Intentionally left blank!*/
                }
                // When time runs out the callback receives null and is cleared, so later reports
                // go nowhere.
                override fun onFinish() {
                    (callback as Interfaces.SensorChangedCallbackGeneric?)?.onGravityChanged(null)
                    callback = null
                }
            }.start()
        }
    }

    /**
     * dataProvided is set so that captureData takes the replay branch; the values are copied field
     * by field into the existing gravity model.
     */
    fun passGravityData(gravityModel: GravityModel) {
        dataProvided = true
        deviceRiskRequestModel?.motionModel?.gravityModel?.valueX = gravityModel.valueX
        deviceRiskRequestModel?.motionModel?.gravityModel?.valueY = gravityModel.valueY
        deviceRiskRequestModel?.motionModel?.gravityModel?.valueZ = gravityModel.valueZ
    }

    /**
     * Entries are added to the caller's map only when the whole model chain exists; null
     * coordinates become empty strings, and valueZ, for example, goes under "motion_gravity_z".
     */
    override fun getPretty(resultJson: MutableMap<String, String>): Map<String, String> {
        if (deviceRiskRequestModel != null &&
            deviceRiskRequestModel?.motionModel != null &&
            deviceRiskRequestModel?.motionModel?.gravityModel != null) {
            resultJson[getKey(GravityDataSourcesEnum.X)] = deviceRiskRequestModel?.motionModel?.gravityModel?.valueX?.extractNumber() ?: ""
            resultJson[getKey(GravityDataSourcesEnum.Y)] = deviceRiskRequestModel?.motionModel?.gravityModel?.valueY?.extractNumber() ?: ""
            resultJson[getKey(GravityDataSourcesEnum.Z)] = deviceRiskRequestModel?.motionModel?.gravityModel?.valueZ?.extractNumber() ?: ""
        }
        return resultJson
    }

    override fun requestPermissions() {
        /*Intentionally left blank!*/
    }

    //Region Member VAR
    private var deviceRiskRequestModel: DeviceRiskRequestModel? = DeviceRiskRequestModel()
    /**
     * userConsentProvided assigns both fields; they stay null before that call.
     */
    private var sensorManager: SensorManager? = null
    private var gravity: Sensor? = null
    //Endregion

    private fun getKey(value: GravityDataSourcesEnum): String = when (value) {
        GravityDataSourcesEnum.Gravity -> "motion_gravity"
        GravityDataSourcesEnum.X -> "motion_gravity_x"
        GravityDataSourcesEnum.Y -> "motion_gravity_y"
        GravityDataSourcesEnum.Z -> "motion_gravity_z"
    }

    //Region Implementation
    override fun onSensorChanged(event: SensorEvent?) {
        if (event != null) {
            try {
                // Other sensor types are skipped.
                if (event.sensor.type == Sensor.TYPE_GRAVITY) {
                    // For event values [0.2, 9.7, 0.5], valueX is 9.7, valueY 0.2 and valueZ 0.5.
                    deviceRiskRequestModel?.motionModel?.gravityModel?.valueX = event.values[1].toDouble() //X and Y are taken swapped
                    deviceRiskRequestModel?.motionModel?.gravityModel?.valueY = event.values[0].toDouble()
                    deviceRiskRequestModel?.motionModel?.gravityModel?.valueZ = event.values[2].toDouble()
                    (callback as Interfaces.SensorChangedCallbackGeneric?)?.onGravityChanged(deviceRiskRequestModel?.motionModel?.gravityModel)
                    callback = null
                    sensorManager?.unregisterListener(this)
                }
            } catch (e: NullPointerException) {
                // After the trace is printed, sendData still reports the current model and
                // unregisters.
                e.printStackTrace()
                sendData()
            }
        }
    }

    /**
     * This method reports the gravity model held here, then removes the listener so no later event
     * changes it.
     */
    private fun sendData() {
        (callback as Interfaces.SensorChangedCallbackGeneric?)?.onGravityChanged(deviceRiskRequestModel?.motionModel?.gravityModel)
        sensorManager?.unregisterListener(this)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        /*Intentionally left blank!*/
    }

    /**
     * Unregistering first guarantees no sensor callbacks after the provider's own finish logic
     * runs.
     */
    override fun onFinish() {
        sensorManager?.unregisterListener(this)
        super.onFinish()
    }
}

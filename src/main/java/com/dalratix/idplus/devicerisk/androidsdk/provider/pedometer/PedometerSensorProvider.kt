/*
 * Collects a step reading for the device-risk request from Android's step sensors.
 * userConsentProvided must run first: it finds the step counter and step detector and returns
 * Granted only when both exist. captureData then either returns data set earlier by
 * passPedometerData or listens to both sensors with a timeout timer. Either the first
 * step-detector event or the timer's end calls sendData, which gives the model to the callback and
 * unregisters the listener.
 */
package com.dalratix.idplus.devicerisk.androidsdk.provider.pedometer

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.CountDownTimer

import androidx.appcompat.app.AppCompatActivity

import com.dalratix.idplus.devicerisk.androidsdk.Constants
import com.dalratix.idplus.devicerisk.androidsdk.Interfaces
import com.dalratix.idplus.devicerisk.androidsdk.model.DeviceRiskRequestModel
import com.dalratix.idplus.devicerisk.androidsdk.model.PedometerModel
import com.dalratix.idplus.devicerisk.androidsdk.provider.Provider

class PedometerSensorProvider(name: String) : Provider(name), SensorEventListener {

    private var deviceRiskRequestModel = DeviceRiskRequestModel()
    private var sensorManager: SensorManager? = null

    private var pedometer: Sensor? = null
    private var stepDetector: Sensor? = null

    private var activity: AppCompatActivity? = null

    /**
     * Writes the step count only when both the pedometer model and its count are non-null, and
     * returns the same map it was given.
     */
    override fun getPretty(resultJson: MutableMap<String, String>): Map<String, String> {
        deviceRiskRequestModel.pedometerModel?.stepsNumber?.let { resultJson[getKey(DeviceSensorEnum.Pedometer)] = it }
        return resultJson
    }

    fun getKey(value: DeviceSensorEnum): String = when (value) {
        DeviceSensorEnum.Pedometer -> "motion/pedometer"
    }

    override fun onFinish() {
        sensorManager?.unregisterListener(this)
        super.onFinish()
    }

    // SensorEventListener methods
    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            try {
                val sensor: Sensor = it.sensor
                if (sensor.type == Sensor.TYPE_STEP_DETECTOR) {
                    // Stores the detector event's first value as text; when pedometerModel is null
                    // nothing is stored, and the callback later receives null.
                    deviceRiskRequestModel?.pedometerModel?.stepsNumber = it.values[0].toString()

                    sendData()

                    // Clearing the callback and cancelling the timer stops the timer's onFinish
                    // from delivering a second result.
                    callback = null
                    countDownTimer?.cancel()
                }
            } catch (exp: NullPointerException) {
                exp.printStackTrace()
                sendData()
            }
        }

    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun requestPermissions() {

    }

    override fun userConsentProvided(activity: AppCompatActivity?): DeviceRiskUserConsentStatus {
        sensorManager = activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        pedometer = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        stepDetector = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)

        return if (pedometer != null && stepDetector != null) DeviceRiskUserConsentStatus.Granted
        else DeviceRiskUserConsentStatus.Unknown
    }

    override fun captureData(activity: AppCompatActivity?, callbackGeneric: Interfaces.CallbackGeneric) {
        // The cast throws if any other callback type is passed in.
        this.callback = callbackGeneric as Interfaces.SensorChangedCallbackGeneric

        // Data set through passPedometerData is returned at once, without registering any
        // listener.
        if (dataProvided) sendData()
        else {
            // last argument is the maximum report latency in microseconds
            sensorManager?.registerListener(
                this, pedometer,
                SensorManager.SENSOR_DELAY_NORMAL, 2
            )

            sensorManager?.registerListener(
                this@PedometerSensorProvider,
                stepDetector, SensorManager.SENSOR_DELAY_NORMAL, 2
            )

            // If no step-detector event arrives within Constants.timeoutProvider milliseconds,
            // whatever is stored is delivered; the one-second ticks do nothing.
            countDownTimer = object : CountDownTimer(Constants.timeoutProvider, 1000) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    sendData()
                    callback = null
                }
            }.start()
        }
    }

    fun passPedometerData(pedometerModel: PedometerModel) {
        dataProvided = true
        deviceRiskRequestModel.pedometerModel = pedometerModel
    }

    /**
     * Both the event path and the timer path end here, and unregistering stops events from both
     * sensors.
     */
    private fun sendData() {
        (callback as Interfaces.SensorChangedCallbackGeneric?)?.onPedometerChanged(deviceRiskRequestModel?.pedometerModel)
        sensorManager?.unregisterListener(this)
    }

    enum class DeviceSensorEnum {
        Pedometer
    }
}

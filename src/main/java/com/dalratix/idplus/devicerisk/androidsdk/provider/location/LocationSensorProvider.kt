/*
 * Reports one location fix using state inherited from Provider (callback, countDownTimer,
 * dataProvided). userConsentProvided must run first, since it is what sets locationManager.
 * captureData then either reports a model given through passLocationData, or subscribes to updates
 * and starts a timer. The first fix or the end of the timer goes through sendData, which clears
 * the callback so that later reports are dropped; getPretty flattens whichever model was stored
 * last into location_* keys.
 */
package com.dalratix.idplus.devicerisk.androidsdk.provider.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dalratix.idplus.devicerisk.androidsdk.Constants
import com.dalratix.idplus.devicerisk.androidsdk.Interfaces
import com.dalratix.idplus.devicerisk.androidsdk.model.LocationModel
import com.dalratix.idplus.devicerisk.androidsdk.provider.Provider

/**
 * Reports one location fix, from the location manager or passed in beforehand, with a
 * five-second fallback that reports null.
 */
class LocationSensorProvider(name: String) : Provider(name), LocationListener {

    enum class LocationDataSourcesEnum {
        Latitude, Longitude, Altitude, Timestamp, Speed, SpeedAccuracy, CourseAccuracy, VerticalAccuracy
    }

    private var locationManager: LocationManager? = null
    private var locationModel = LocationModel()

    /**
     * An exhaustive when, so a new enum value will not compile until it has a key.
     */
    private fun getKey(value: LocationDataSourcesEnum): String = when (value) {
        LocationDataSourcesEnum.Latitude -> "location_latitude"
        LocationDataSourcesEnum.Longitude -> "location_longitude"
        LocationDataSourcesEnum.Altitude -> "location_altitude"
        LocationDataSourcesEnum.Timestamp -> "location_timestamp"
        LocationDataSourcesEnum.Speed -> "location_speed"
        LocationDataSourcesEnum.SpeedAccuracy -> "location_speedAccuracy"
        LocationDataSourcesEnum.CourseAccuracy -> "location_courseAccuracy"
        LocationDataSourcesEnum.VerticalAccuracy -> "location_verticalAccuracy"
    }

    /**
     * Granted when the app holds a location permission and the device has a location manager.
     */
    override fun userConsentProvided(activity: AppCompatActivity?): DeviceRiskUserConsentStatus {
        if (activity == null) return DeviceRiskUserConsentStatus.Unknown
        // Stored for captureData; without this call the manager stays null, no updates are
        // requested, and only the timer reports, with null.
        locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
        // Permission is tested first, so a missing permission reads as Denied even when there is
        // no manager.
        return when {
            !granted -> DeviceRiskUserConsentStatus.Denied
            locationManager != null -> DeviceRiskUserConsentStatus.Granted
            else -> DeviceRiskUserConsentStatus.Unknown
        }
    }

    @SuppressLint("MissingPermission")
    override fun captureData(activity: AppCompatActivity?, callbackGeneric: Interfaces.CallbackGeneric) {
        // A callback of any other type fails this cast with ClassCastException.
        callback = callbackGeneric as Interfaces.LocationCallbackGeneric
        if (dataProvided) {
            sendData(locationModel.toLocation())
        } else {
            // Uses GPS when it is enabled and the network provider otherwise; with a null manager,
            // nothing is requested at all.
            val provider = if (locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true)
                LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
            // Zero time and zero distance ask for every update, delivered on the main thread to
            // onLocationChanged.
            locationManager?.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper())
            // The one-second tick does nothing; only onFinish matters, and it reports null if no
            // fix arrived first.
            countDownTimer = object : CountDownTimer(Constants.timeoutProvider, 1000) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    sendData(null)
                }
            }.start()
        }
    }

    /**
     * Makes captureData report this location at once instead of asking the location manager.
     */
    fun passLocationData(locationModel: LocationModel) {
        // This class never clears the flag, so every later captureData reports this model.
        dataProvided = true
        this.locationModel = locationModel
    }

    /**
     * Writes only non-null fields, so an all-null model leaves resultJson unchanged.
     */
    override fun getPretty(resultJson: MutableMap<String, String>): MutableMap<String, String> {
        locationModel.latitude?.let { resultJson[getKey(LocationDataSourcesEnum.Latitude)] = it }
        locationModel.longitude?.let { resultJson[getKey(LocationDataSourcesEnum.Longitude)] = it }
        locationModel.altitude?.let { resultJson[getKey(LocationDataSourcesEnum.Altitude)] = it }
        locationModel.timestamp?.let { resultJson[getKey(LocationDataSourcesEnum.Timestamp)] = it }
        locationModel.speed?.let { resultJson[getKey(LocationDataSourcesEnum.Speed)] = it }
        locationModel.speedAccuracy?.let { resultJson[getKey(LocationDataSourcesEnum.SpeedAccuracy)] = it }
        locationModel.courseAccuracy?.let { resultJson[getKey(LocationDataSourcesEnum.CourseAccuracy)] = it }
        locationModel.verticalAccuracy?.let { resultJson[getKey(LocationDataSourcesEnum.VerticalAccuracy)] = it }
        return resultJson
    }

    override fun onLocationChanged(location: Location) {
        // The model is replaced before reporting, so getPretty matches the reported fix. The two
        // accuracy fields that need API 26 stay null below it, and courseAccuracy takes the
        // horizontal accuracy.
        locationModel = LocationModel(
            location.latitude.toString(), location.longitude.toString(), location.altitude.toString(),
            location.time.toString(), location.speed.toString(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) location.speedAccuracyMetersPerSecond.toString() else null,
            location.accuracy.toString(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) location.verticalAccuracyMeters.toString() else null
        )
        sendData(location)
    }

    /**
     * Status and provider changes are ignored; a disabled provider simply leaves the timer to
     * report null.
     */
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    override fun requestPermissions() {
        /*Intentionally left blank!*/
    }

    /**
     * One report, then the updates and the timer stop.
     */
    private fun sendData(location: Location?) {
        (callback as Interfaces.LocationCallbackGeneric?)?.onLocationChanged(location)
        // With the callback null, the safe call above skips any second report, such as a fix that
        // arrives after the timeout.
        callback = null
        locationManager?.removeUpdates(this)
        countDownTimer?.cancel()
    }

    override fun onFinish() {
        // Stops listening when the capture is torn down before any fix arrives.
        locationManager?.removeUpdates(this)
        super.onFinish()
    }

    /**
     * Reverses onLocationChanged: null or unparsable strings leave the Location default, so
     * latitude "52.1" becomes 52.1 while "n/a" stays 0.0.
     */
    private fun LocationModel.toLocation() = Location(LocationManager.PASSIVE_PROVIDER).also { l ->
        latitude?.toDoubleOrNull()?.let { l.latitude = it }
        longitude?.toDoubleOrNull()?.let { l.longitude = it }
        altitude?.toDoubleOrNull()?.let { l.altitude = it }
        timestamp?.toLongOrNull()?.let { l.time = it }
        speed?.toFloatOrNull()?.let { l.speed = it }
        courseAccuracy?.toFloatOrNull()?.let { l.accuracy = it }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            speedAccuracy?.toFloatOrNull()?.let { l.speedAccuracyMetersPerSecond = it }
            verticalAccuracy?.toFloatOrNull()?.let { l.verticalAccuracyMeters = it }
        }
    }
}

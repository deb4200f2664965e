/*
 * Collects device risk signals from a set of data-source providers chosen by the host app, waits
 * until every granted source has reported, then flattens the readings into a string map and
 * uploads it. setTracker must run first: it stores the activity, consent, credentials and saved
 * uuid, builds one provider per requested source and, for each granted source, adds a readiness
 * flag to a list that is combined into one observed signal. sendData then starts a fresh request
 * model and asks each granted provider to capture, with this manager as the callback target. The
 * reading callbacks copy their values into the request model and post their flag true; when the
 * combined signal turns true, providers are finished, the map is built and handed to
 * UploadManager, and the result or error reaches the host's DataUploadCallback. Host code can also
 * push readings into providers through the pass methods.
 */
package com.dalratix.idplus.devicerisk.androidsdk.sensors

import android.content.SharedPreferences
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.ads.identifier.AdvertisingIdInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.drew.imaging.ImageProcessingException
import com.dalratix.idplus.devicerisk.androidsdk.Constants
import com.dalratix.idplus.devicerisk.androidsdk.Interfaces
import com.dalratix.idplus.devicerisk.androidsdk.R
import com.dalratix.idplus.devicerisk.androidsdk.extractExifData
import com.dalratix.idplus.devicerisk.androidsdk.logSDK
import com.dalratix.idplus.devicerisk.androidsdk.mergeBooleanWithAnd
import com.dalratix.idplus.devicerisk.androidsdk.model.AccelerometerModel
import com.dalratix.idplus.devicerisk.androidsdk.model.DeviceInfoModel
import com.dalratix.idplus.devicerisk.androidsdk.model.DeviceRiskRequestModel
import com.dalratix.idplus.devicerisk.androidsdk.model.DocumentVerificationModel
import com.dalratix.idplus.devicerisk.androidsdk.model.GravityModel
import com.dalratix.idplus.devicerisk.androidsdk.model.GyroscopeModel
import com.dalratix.idplus.devicerisk.androidsdk.model.LocaleInfoModel
import com.dalratix.idplus.devicerisk.androidsdk.model.LocationModel
import com.dalratix.idplus.devicerisk.androidsdk.model.MagnetometerModel
import com.dalratix.idplus.devicerisk.androidsdk.model.NetworkModel
import com.dalratix.idplus.devicerisk.androidsdk.model.PedometerModel
import com.dalratix.idplus.devicerisk.androidsdk.model.RotationModel
import com.dalratix.idplus.devicerisk.androidsdk.model.UploadResult
import com.dalratix.idplus.devicerisk.androidsdk.provider.Provider
import com.dalratix.idplus.devicerisk.androidsdk.provider.accessibility.AccessibilityProvider
import com.dalratix.idplus.devicerisk.androidsdk.provider.advertising.AdvertisingIdProvider
import com.dalratix.idplus.devicerisk.androidsdk.provider.exif.EXIFDataProvider
import com.dalratix.idplus.devicerisk.androidsdk.provider.info.DeviceInfoProvider
import com.dalratix.idplus.devicerisk.androidsdk.provider.locale.LocaleInfoProvider
import com.dalratix.idplus.devicerisk.androidsdk.provider.location.LocationSensorProvider
import com.dalratix.idplus.devicerisk.androidsdk.provider.motion.AccelerometerSensorProvider
import com.dalratix.idplus.devicerisk.androidsdk.provider.motion.GravitySensorProvider
import com.dalratix.idplus.devicerisk.androidsdk.provider.motion.GyroscopeSensorProvider
import com.dalratix.idplus.devicerisk.androidsdk.provider.motion.MagnetometerSensorProvider
import com.dalratix.idplus.devicerisk.androidsdk.provider.motion.ProximityProvider
import com.dalratix.idplus.devicerisk.androidsdk.provider.motion.RotationSensorProvider
import com.dalratix.idplus.devicerisk.androidsdk.provider.network.NetworkProvider
import com.dalratix.idplus.devicerisk.androidsdk.provider.pedometer.PedometerSensorProvider
import com.dalratix.idplus.devicerisk.androidsdk.upload.IUpload
import com.dalratix.idplus.devicerisk.androidsdk.upload.UploadManager

import java.io.IOException
import java.util.Locale

/**
 * This is a main entry point for DeviceRisk & Fraud SDK.
 *
 * @property  isReact identify whether the request is from react bridge
 */
class DeviceRiskManager(private val isReact: String = "false") : Interfaces.SensorChangedCallbackGeneric, Interfaces.LocationCallbackGeneric,
    Interfaces.DeviceInfoCallbackGeneric, Interfaces.LocaleInfoCallbackGeneric, Interfaces.NetworkCallbackGeneric,
    Interfaces.AdvertisingCallbackGeneric, Interfaces.DocumentVerificationCallbackGeneric, IUpload {

    /**
     * Readiness flags of the granted sources, in the order they were granted. This is the list
     * merged into allDataReady, and uploadData resets every entry to false after an upload.
     */
    private var listLiveData: MutableList<MutableLiveData<Boolean>> = mutableListOf()

    /**
     * Wall-clock start of the current send in milliseconds, set by sendData. uploadData subtracts
     * it from the upload time to get durationOfCall; for example, a start of 1000 and an upload at
     * 4500 give 3500.
     */
    private var beforeTime = 0L
    /**
     * Host listener set by setTracker. While it is null, upload results and errors are dropped by
     * the safe calls.
     */
    private var callback: DataUploadCallback? = null

    /**
     * Providers that passed the consent check, unique by name. readSensors starts each of them,
     * the ready signal finishes each of them, and getPretty lists their names as
     * permissions_received.
     */
    internal var sensorProviders = mutableListOf<Provider>()

    // Prefs
    private var sharedPref: SharedPreferences? = null
    /**
     * Device identifier sent with each upload. setTracker reads it from preferences, setUUID can
     * replace it, and while it is still null the first upload result that carries one fills it.
     */
    private var uuid: String? = null
    /**
     * Null until setTracker runs; only a true value lets sendData capture.
     */
    private var userConsent: Boolean? = null

    /**
     * Context for consent checks, preferences and capture, and the lifecycle owner of the ready
     * signal's observer.
     */
    private var activity: AppCompatActivity? = null
    /**
     * Created fresh by each readSensors call, so readings from an earlier send do not carry over.
     * Callbacks that arrive before the first send find it null and store nothing.
     */
    private var deviceRiskRequestModel: DeviceRiskRequestModel? = null

    /**
     * Replaced by a new UploadManager on every upload.
     */
    private var dataUploader: UploadManager? = null
    /**
     * The current combined signal, held so that a later setTracker can remove its observers before
     * building a new one.
     */
    private var allDataReady: LiveData<Boolean>? = null

    // Sensors List (added by client)
    private var sensors: List<DeviceRiskDataSourcesEnum>? = null

    // Sensors
    private var accelerometerSensorProvider: AccelerometerSensorProvider? = null
    /**
     * Each provider field is set in initializationSensors whenever its source is requested,
     * whether or not consent is granted. The pass methods and generatePrettyPrinted reach
     * providers only through these fields, and a field stays null when its source was never
     * requested.
     */
    private var gyroscopeSensorProvider: GyroscopeSensorProvider? = null
    private var magnetometerSensorProvider: MagnetometerSensorProvider? = null
    private var locationSensorProvider: LocationSensorProvider? = null
    private var deviceInfoProvider: DeviceInfoProvider? = null
    private var gravitySensorProvider: GravitySensorProvider? = null
    private var rotationSensorProvider: RotationSensorProvider? = null
    private var pedometerSensorProvider: PedometerSensorProvider? = null
    private var proximityProvider: ProximityProvider? = null
    private var advertisingIdProvider: AdvertisingIdProvider? = null
    private var localeInfoProvider: LocaleInfoProvider? = null
    private var networkProvider: NetworkProvider? = null
    private var accessibilityProvider: AccessibilityProvider? = null
    private var exifDataProvider: EXIFDataProvider? = null

    // Readiness flags, one per data source
    private val accelerometerLiveData = MutableLiveData(false)
    /**
     * Each flag starts false, is posted true by its source's callback and is set back to false by
     * uploadData. Only flags added to listLiveData take part in the ready signal.
     */
    private val gyroscopeLiveData = MutableLiveData(false)
    private val magnetometerLiveData = MutableLiveData(false)
    private val locationLiveData = MutableLiveData(false)
    private val deviceInfoLiveData = MutableLiveData(false)
    private val gravityLiveData = MutableLiveData(false)
    private val rotationLiveData = MutableLiveData(false)
    private val pedometerLiveData = MutableLiveData(false)
    private val proximityLiveData = MutableLiveData(false)
    private val advertisingIdLiveData = MutableLiveData(false)
    private val localeInfoLiveData = MutableLiveData(false)
    private val bluetoothLiveData = MutableLiveData(false)
    private val accessibilityLiveData = MutableLiveData(false)
    private val networkLiveData = MutableLiveData(false)
    private val exifLiveData = MutableLiveData(false)

    /**
     * Providers are kept unique by name: a provider whose name is held replaces the held one, so the
     * provider that captures is the one its field points at. Returns true only when the provider is
     * newly added, so each granted source adds its readiness flag at most once even if setTracker
     * runs again.
     */
    private fun addSensorProvider(provider: Provider): Boolean {
        // return@forEach only skips to the next element and does not stop the loop. The result is
        // the same, because names are kept unique, so at most one provider matches.
        var sp: Provider? = null
        sensorProviders.forEach {
            if (it.name == provider.name) {
                sp = it
                return@forEach
            }
        }

        // No match: the provider is appended, and the true result tells the caller to add the
        // source's flag.
        if (sp == null) {
            sensorProviders.add(provider)
            return true
        }

        // Match: the new provider takes the old one's list position, found through indexOf by
        // equality. The false result keeps the caller from adding a second flag.
        sensorProviders[sensorProviders.indexOf(sp)] = provider
        return false
    }

    /**
     * Defaults used while setTracker receives a null key or url. uploadData passes both to
     * UploadManager.
     */
    private var key = "YOUR_SDK_KEY"
    private var deviceRiskUrl = "https://ingestion.example/api/ingestion"

    /**
     * Data sources a host can request. Only the ones handled in initializationSensors get a
     * provider. AmbientLight, DeviceTemperature and External fall to its else branch, yet they
     * still appear in permissions_requested.
     */
    enum class DeviceRiskDataSourcesEnum {
        Device,
        Accelerometer, Magnetometer, Gyroscope, Gravity, Rotation, Location,
        MotionProximity, AmbientLight, DeviceTemperature, Locale, Advertising,
        Pedometer, Network, External, Exif
    }

    /**
     * Maps each source to the key string passed to its provider's constructor. Most keys are the
     * lowercased name with words joined by an underscore, such as MotionProximity to
     * motion_proximity, but Advertising maps to advertisingID.
     */
    fun getKey(value: DeviceRiskDataSourcesEnum): String {
        return when (value) {
            DeviceRiskDataSourcesEnum.Device -> "device"
            DeviceRiskDataSourcesEnum.Accelerometer -> "accelerometer"
            DeviceRiskDataSourcesEnum.Magnetometer -> "magnetometer"
            DeviceRiskDataSourcesEnum.Gyroscope -> "gyroscope"
            DeviceRiskDataSourcesEnum.Gravity -> "gravity"
            DeviceRiskDataSourcesEnum.Rotation -> "rotation"
            DeviceRiskDataSourcesEnum.Location -> "location"
            DeviceRiskDataSourcesEnum.MotionProximity -> "motion_proximity"
            DeviceRiskDataSourcesEnum.AmbientLight -> "ambient_light"
            DeviceRiskDataSourcesEnum.DeviceTemperature -> "device_temperature"
            DeviceRiskDataSourcesEnum.Locale -> "locale"
            DeviceRiskDataSourcesEnum.Advertising -> "advertisingID"
            DeviceRiskDataSourcesEnum.Pedometer -> "pedometer"
            DeviceRiskDataSourcesEnum.Network -> "network"
            DeviceRiskDataSourcesEnum.External -> "external"
            DeviceRiskDataSourcesEnum.Exif -> "exif"
        }
    }

    //tag
    companion object {
        /**
         * Preferences file name passed to getSharedPreferences; the uuid is kept there under the
         * key in R.string.uuidKey.
         */
        const val PREF_NAME = "user_preferences.xml"
        /**
         * Same value as Context.MODE_PRIVATE, so the preferences file is private to the calling
         * app.
         */
        const val PRIVATE_MODE = 0
        const val TAG = "DeviceRiskManager"
    }

    // Tracker for data sources (which are permitted)----------------------------------------------------------------
    fun setTracker(
        key: String? = null,
        deviceRiskUrl: String? = "https://ingestion.example/v3/ingest",
        trackers: List<DeviceRiskDataSourcesEnum>, userConsent: Boolean?,
        activity: AppCompatActivity,
        callback: DataUploadCallback,
    ) {
        // A null key or url keeps the value already held, so a later call without them reuses the
        // earlier values or the field defaults.
        if (key != null) {
            this.key = key
        }
        if (deviceRiskUrl != null) {
            this.deviceRiskUrl = deviceRiskUrl
        }
        // Must be stored before initializationSensors, which checks consent against this activity
        // and uses it as the observer's lifecycle owner.
        this.activity = activity
        this.callback = callback
        this.userConsent = userConsent

        // Get prefs
        sharedPref = activity.getSharedPreferences(PREF_NAME, PRIVATE_MODE)
        // Null when no uuid has been saved yet; uploadFinished then stores the one the upload
        // returns.
        uuid = sharedPref?.getString(activity.getString(R.string.uuidKey), null)

        // Runs last, because it needs the activity stored above for consent checks and for
        // observing.
        initializationSensors(trackers)
    }

    /**
     * Overrides the uuid for later uploads. A non-null value here also stops uploadFinished from
     * saving an uploaded uuid, since it saves only when none is held.
     */
    fun setUUID(existingUUID: String?) {
        uuid = existingUUID
    }

    /**
     * Host-supplied motion readings. Each one is forwarded only when it is non-null and its
     * provider exists, meaning its source was in the trackers list; otherwise it is dropped
     * without notice. What the provider does with the reading, and whether that leads to a
     * callback here, depends on the provider.
     */
    fun passMotionData(
        accelerometerModel: AccelerometerModel?,
        magnetometerModel: MagnetometerModel?,
        gravityModel: GravityModel?,
        gyroscopeModel: GyroscopeModel?,
        rotationModel: RotationModel?,
        proximity: String?,
    ) {
        accelerometerModel?.let {
            accelerometerSensorProvider?.passAccelerometerData(accelerometerModel)
        }

        magnetometerModel?.let {
            magnetometerSensorProvider?.passMagnetometerData(magnetometerModel)
        }

        gravityModel?.let {
            gravitySensorProvider?.passGravityData(gravityModel)
        }

        gyroscopeModel?.let {
            gyroscopeSensorProvider?.passGyroscopeData(gyroscopeModel)
        }

        rotationModel?.let {
            rotationSensorProvider?.passRotationData(rotationModel)
        }

        proximity?.let {
            proximityProvider?.passProximityData(proximity)
        }
    }

    /**
     * Same pattern for location: the reading is dropped when it is null or when Location was not
     * requested.
     */
    fun passLocationData(locationModel: LocationModel?) {
        locationModel?.let {
            locationSensorProvider?.passLocationData(locationModel)
        }
    }

    /**
     * Same pattern for pedometer readings.
     */
    fun passPedometerData(pedometerModel: PedometerModel?) {
        pedometerModel?.let {
            pedometerSensorProvider?.passPedometerData(pedometerModel)
        }
    }

    /**
     * A Kotlin safe call skips its argument when the receiver is null, so the image is parsed only
     * if Exif was requested. Parse and read errors from the image library propagate to the caller.
     */
    @Throws(ImageProcessingException::class, IOException::class)
    fun passDocumentVerificationData(image: ByteArray, name: String) {
        exifDataProvider?.passDocumentVerificationData(image.extractExifData(name))
    }

    // Send data------------------------------------------------------------------------------------------------------
    fun sendData() {
        // Start time for durationOfCall, recorded even when consent is missing and nothing is
        // captured.
        beforeTime = System.currentTimeMillis()

        // Only a given consent starts capture. A refused or null consent skips it.
        if (userConsent == true) {
            // Consent is only set by setTracker, so this branch cannot run before an activity is
            // stored.
            readSensors(this.activity)
        }
    }

    // Initialization of sensors----------------------------------------------------------------
    private fun initializationSensors(trackers: List<DeviceRiskDataSourcesEnum>) {
        // Kept for getPretty's permissions_requested and for the callbacks, which ignore readings
        // from sources missing from this list.
        this.sensors = trackers

        trackers.forEach {
            // Select which sensors are active
            Log.i(TAG, "initializationSensors - track: $it")
            when (it) {
                // Internal
                DeviceRiskDataSourcesEnum.Device -> {
                    // Each branch takes the same steps. It builds the provider with its key and
                    // stores it in its field whatever the consent result. Only when consent is
                    // Granted and the provider is new does it add the source's flag to the ready
                    // list.
                    val dIProvider = DeviceInfoProvider(
                        getKey(DeviceRiskDataSourcesEnum.Device)
                    )
                    deviceInfoProvider = dIProvider

                    // Check provider capabilities and user consent
                    if (dIProvider.userConsentProvided(activity) == Provider.DeviceRiskUserConsentStatus.Granted)
                        if (addSensorProvider(dIProvider)) {
                            logSDK(TAG, "add Device")
                            this.listLiveData?.add(deviceInfoLiveData)
                        }
                }

                DeviceRiskDataSourcesEnum.Accelerometer -> {
                    val aProvider = AccelerometerSensorProvider(
                        getKey(DeviceRiskDataSourcesEnum.Accelerometer)
                    )
                    accelerometerSensorProvider = aProvider

                    // Check provider capabilities and user consent
                    if (aProvider.userConsentProvided(activity) == Provider.DeviceRiskUserConsentStatus.Granted)
                        if (addSensorProvider(aProvider)) {
                            logSDK(TAG, "add Accelerometer")
                            this.listLiveData?.add(accelerometerLiveData)
                        }
                }

                DeviceRiskDataSourcesEnum.Magnetometer -> {
                    val mProvider = MagnetometerSensorProvider(
                        getKey(DeviceRiskDataSourcesEnum.Magnetometer)
                    )
                    magnetometerSensorProvider = mProvider

                    // Check provider capabilities and user consent
                    if (mProvider.userConsentProvided(activity) == Provider.DeviceRiskUserConsentStatus.Granted)
                        if (addSensorProvider(mProvider)) {
                            logSDK(TAG, "add Magnetometer")
                            this.listLiveData?.add(magnetometerLiveData)
                        }
                }

                DeviceRiskDataSourcesEnum.Gyroscope -> {
                    val gProvider = GyroscopeSensorProvider(
                        getKey(DeviceRiskDataSourcesEnum.Gyroscope)
                    )
                    gyroscopeSensorProvider = gProvider

                    // Check provider capabilities and user consent
                    if (gProvider.userConsentProvided(activity) == Provider.DeviceRiskUserConsentStatus.Granted)
                        if (addSensorProvider(gProvider)) {
                            logSDK(TAG, "add Gyroscope")
                            this.listLiveData?.add(gyroscopeLiveData)
                        }
                }

                DeviceRiskDataSourcesEnum.Gravity -> {
                    val gProvider = GravitySensorProvider(
                        getKey(DeviceRiskDataSourcesEnum.Gravity)
                    )
                    gravitySensorProvider = gProvider

                    // Check provider capabilities and user consent
                    if (gProvider.userConsentProvided(activity) == Provider.DeviceRiskUserConsentStatus.Granted)
                        if (addSensorProvider(gProvider)) {
                            logSDK(TAG, "add Gravity")
                            this.listLiveData?.add(gravityLiveData)
                        }
                }

                DeviceRiskDataSourcesEnum.Rotation -> {
                    val rProvider = RotationSensorProvider(
                        getKey(DeviceRiskDataSourcesEnum.Rotation)
                    )
                    rotationSensorProvider = rProvider

                    // Check provider capabilities and user consent
                    if (rProvider.userConsentProvided(activity) == Provider.DeviceRiskUserConsentStatus.Granted)
                        if (addSensorProvider(rProvider)) {
                            logSDK(TAG, "add Rotation")
                            this.listLiveData?.add(rotationLiveData)
                        }
                }

                DeviceRiskDataSourcesEnum.Location -> {
                    val lProvider = LocationSensorProvider(
                        getKey(DeviceRiskDataSourcesEnum.Location)
                    )
                    locationSensorProvider = lProvider

                    // Check provider capabilities and user consent
                    if (lProvider.userConsentProvided(activity) == Provider.DeviceRiskUserConsentStatus.Granted)
                        if (addSensorProvider(lProvider)) {
                            logSDK(TAG, "add Location")
                            this.listLiveData?.add(locationLiveData)
                        }
                }

                DeviceRiskDataSourcesEnum.MotionProximity -> {
                    val pProvider = ProximityProvider(
                        getKey(DeviceRiskDataSourcesEnum.MotionProximity)
                    )
                    proximityProvider = pProvider

                    // Check provider capabilities and user consent
                    if (pProvider.userConsentProvided(activity) == Provider.DeviceRiskUserConsentStatus.Granted)
                        if (addSensorProvider(pProvider)) {
                            logSDK(TAG, "add MotionProximity")
                            this.listLiveData?.add(proximityLiveData)
                        }
                }

                DeviceRiskDataSourcesEnum.Pedometer -> {
                    val pProvider = PedometerSensorProvider(
                        getKey(DeviceRiskDataSourcesEnum.Pedometer)
                    )
                    pedometerSensorProvider = pProvider

                    // Check provider capabilities and user consent
                    if (pProvider.userConsentProvided(activity) == Provider.DeviceRiskUserConsentStatus.Granted)
                        if (addSensorProvider(pProvider)) {
                            logSDK(TAG, "add Pedometer")
                            this.listLiveData?.add(pedometerLiveData)
                        }
                }

                DeviceRiskDataSourcesEnum.Advertising -> {
                    // Unlike the other providers, this one also receives the activity at
                    // construction.
                    val aProvider = AdvertisingIdProvider(
                        activity,
                        getKey(DeviceRiskDataSourcesEnum.Advertising)
                    )
                    this.advertisingIdProvider = aProvider

                    // Check provider capabilities and user consent
                    if (aProvider.userConsentProvided(activity) == Provider.DeviceRiskUserConsentStatus.Granted)
                        if (addSensorProvider(aProvider)) {
                            logSDK(TAG, "add Advertising")
                            this.listLiveData?.add(advertisingIdLiveData)
                        }
                }

                DeviceRiskDataSourcesEnum.Locale -> {
                    // Log to verify that the Locale case is hit
                    Log.i(TAG, "Locale hit in when condition")
                    val lProvider = LocaleInfoProvider(
                        getKey(DeviceRiskDataSourcesEnum.Locale)
                    )
                    localeInfoProvider = lProvider

                    // Only this branch logs why its flag was not added: either consent was not
                    // granted, or a provider with the same name was already held.
                    if (lProvider.userConsentProvided(activity) == Provider.DeviceRiskUserConsentStatus.Granted) {
                        if (addSensorProvider(lProvider)) {
                            Log.i(TAG, "addSensorProvider succeeded in localeInfoProvider")
                            logSDK(TAG, "add Locale")
                            listLiveData?.add(localeInfoLiveData)
                        } else {
                            Log.e(TAG, "addSensorProvider failed for localeInfoProvider")
                        }
                    } else {
                        Log.e(TAG, "not granted for localeInfoProvider")
                    }
                }


                DeviceRiskDataSourcesEnum.Network -> {
                    val nProvider = NetworkProvider(
                        getKey(DeviceRiskDataSourcesEnum.Network)
                    )
                    networkProvider = nProvider

                    // Check provider capabilities and user consent
                    if (nProvider.userConsentProvided(activity) == Provider.DeviceRiskUserConsentStatus.Granted)
                        if (addSensorProvider(nProvider)) {
                            logSDK(TAG, "add Network")
                            this.listLiveData?.add(networkLiveData)
                        }
                }
                DeviceRiskDataSourcesEnum.Exif -> {
                    val exifProvider = EXIFDataProvider(
                        getKey(DeviceRiskDataSourcesEnum.Exif)
                    )
                    exifDataProvider = exifProvider

                    // Check provider capabilities and user consent
                    if (exifProvider.userConsentProvided(activity) == Provider.DeviceRiskUserConsentStatus.Granted)
                        if (addSensorProvider(exifProvider)) {
                            logSDK(TAG, "add Exif")
                            this.listLiveData?.add(exifLiveData)
                        }
                }
                else -> {}
            }
        }

        // Uploads fire from one combined readiness signal: the AND of every flag added above. It
        // is observed with the activity as lifecycle owner, so it is only delivered while that
        // activity is started, and it stops when the activity is destroyed. A later setTracker
        // replaces the earlier signal, so each send uploads once.
        this.activity?.let { a ->
            listLiveData?.let { ll ->
                allDataReady?.removeObservers(a)
                // The observer runs on the main thread. A false or null value is ignored, so only
                // the change to all-true starts the finish and upload steps.
                ll.mergeBooleanWithAnd().also { allDataReady = it }.observe(
                    a,
                ) {
                    it?.let {
                        if(it){
                            Log.i(TAG, "all live data true")

                            // Finalise
                            sensorProviders.forEach {
                                // onFinish runs on every held provider before uploadData builds
                                // the map from them.
                                it.onFinish()
                            }

                            logSDK(TAG, "all data collected")

                            // Upload data
                            uploadData()
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts each held provider with this manager as its callback target, so readings come back
     * through the callback methods below.
     */
    private fun readSensors(activity: AppCompatActivity?) {
        // A fresh model for each send. Callbacks from an earlier send that arrive after this point
        // write into the new model.
        deviceRiskRequestModel = DeviceRiskRequestModel()

        sensorProviders.forEach {
            // Start logging
            it.captureData(activity, this)
        }
    }

    // Upload data------------------------------------------------------------------------------------------------------
    internal fun uploadData() {
        Log.i(TAG, "uploadData called")

        val afterTime = System.currentTimeMillis()
        // Time from the start of sendData to the moment every granted source was ready, in
        // milliseconds. Nothing is stored if the model is null.
        deviceRiskRequestModel?.durationOfCall = afterTime - beforeTime
        // The flattened map, not the model itself, is what the upload receives.
        val metaDataMap = this.generatePrettyPrinted(deviceRiskRequestModel)
        // The uuid may still be null here on a first run; uploadFinished fills it afterwards.
        // isReact is passed through as the string given to the constructor.
        val uploadModel = UploadManager.UploadModel(
            1,
            metaDataMap, uuid, userConsent, isReact
        )
        dataUploader = UploadManager()
        // The upload outcome comes back through uploadFinished or uploadError on this manager.
        dataUploader?.initUploader(this, key, deviceRiskUrl, uploadModel)

        // Resets every flag so the ready signal drops back to false, and the next send uploads
        // only after each granted source reports again. postValue applies on the main thread
        // later, so the reset lands after this method returns.
        listLiveData?.let {
            it.forEach {
                it.postValue(false)
            }
        }
    }

    /**
     * Builds the flat string map from provider getPretty calls; each call may return a new map,
     * which replaces the running one. Motion providers contribute only when their part of the
     * request model is non-null, while the other providers contribute whenever their field is set.
     * For example, a request with no motion model gets entries from every set non-motion provider
     * field plus durationOfCall, but neither permissions list.
     */
    private fun generatePrettyPrinted(deviceRiskRequestModel: DeviceRiskRequestModel?): Map<String, String> {
        var jsonMap: MutableMap<String, String> = mutableMapOf()

        deviceRiskRequestModel?.let {
            deviceRiskRequestModel.motionModel?.let {
                deviceRiskRequestModel.motionModel?.accelerometerModel?.let {
                    accelerometerSensorProvider?.getPretty(jsonMap)
                        ?.let { jm -> jsonMap = jm as MutableMap<String, String> }
                }

                deviceRiskRequestModel.motionModel?.magnetometerModel?.let {
                    magnetometerSensorProvider?.getPretty(jsonMap)
                        ?.let { jm -> jsonMap = jm }
                }

                deviceRiskRequestModel.motionModel?.gyroscopeModel?.let {
                    gyroscopeSensorProvider?.getPretty(jsonMap)
                        ?.let { jm -> jsonMap = jm }
                }

                deviceRiskRequestModel.motionModel?.gravityModel?.let {
                    gravitySensorProvider?.getPretty(jsonMap)
                        ?.let { jm -> jsonMap = jm as MutableMap<String, String> }
                }

                deviceRiskRequestModel.motionModel?.rotationModel?.let {
                    rotationSensorProvider?.getPretty(jsonMap)
                        ?.let { jm -> jsonMap = jm }
                }

                deviceRiskRequestModel.motionModel?.proximityState?.let {
                    proximityProvider?.getPretty(jsonMap)
                        ?.let { jm -> jsonMap = jm }
                }

                // The permissions lists are added only inside this motion branch, so they are
                // missing whenever the request has no motion model.
                jsonMap = getPretty(jsonMap)
            }
        }

        deviceInfoProvider?.getPretty(jsonMap)?.let { jm -> jsonMap = jm }

        locationSensorProvider?.getPretty(jsonMap)
            ?.let { jm -> jsonMap = jm }

        accessibilityProvider?.getPretty(jsonMap)
            ?.let { jm -> jsonMap = jm }

        advertisingIdProvider?.getPretty(jsonMap)
            ?.let { jm -> jsonMap = jm }

        Log.i(TAG, "Calling getPretty on localeInfoProvider")
        localeInfoProvider?.getPretty(jsonMap)
            ?.let { jm -> jsonMap = jm }

        networkProvider?.getPretty(jsonMap)?.let { jm -> jsonMap = jm }

        //Record pedometer data if present
        pedometerSensorProvider?.getPretty(jsonMap)
            ?.let { jm -> jsonMap = jm as MutableMap<String, String> }

        exifDataProvider?.getPretty(jsonMap)?.let { jm -> jsonMap = jm }

        // Duration
        jsonMap[Constants.durationOfCall] = deviceRiskRequestModel?.durationOfCall.toString()

        // durationOfCall is written after every provider and outside the null check, so it
        // replaces any provider entry with the same key. A null model gives the text null.
        return jsonMap

    }

    // Utils------------------------------------------------------------------------------------------------------
    fun getPretty(resultJson: MutableMap<String, String>): MutableMap<String, String> {
        // Both lists are joined with commas and no spaces, then lowercased with the default
        // locale. permissions_requested holds the enum names of every tracker given to setTracker,
        // so MotionProximity becomes motionproximity, not the getKey form. permissions_received
        // holds the name of each held provider. For example, trackers Device and Exif with only
        // Device granted give requested device,exif and received only the Device provider's name.
        // A tracker listed twice appears twice in requested but only once in received.
        var respJson = ""
        var permissionsGranted = ""

        sensorProviders.forEach {
            if (permissionsGranted.isNotEmpty()) {
                permissionsGranted += ","
            }
            permissionsGranted += (it.name)
        }

        sensors?.let {
            it.forEach {
                if (respJson.isNotEmpty()) {
                    respJson += ","
                }
                respJson += (it.name)
            }
        }

        // The given map is changed in place and also returned.
        resultJson.put("permissions_requested", respJson.lowercase(Locale.getDefault()))
        resultJson.put("permissions_received", permissionsGranted.lowercase(Locale.getDefault()))
        return resultJson
    }

    // Interfaces------------------------------------------------------------------------------------------------------
    override fun onAccelerometerChanged(accelerometerModel: AccelerometerModel?) {
        // Each reading callback follows this pattern: it ignores the reading unless its source was
        // requested, copies it into the current request model, then posts the source's flag true.
        // The copy uses safe calls, so when the model or its nested part is null nothing is stored
        // but the flag is still posted.
        sensors?.let {
            if (it.contains(DeviceRiskDataSourcesEnum.Accelerometer)) {
                deviceRiskRequestModel?.motionModel?.accelerometerModel?.valueX =
                    accelerometerModel?.valueX
                deviceRiskRequestModel?.motionModel?.accelerometerModel?.valueY =
                    accelerometerModel?.valueY
                deviceRiskRequestModel?.motionModel?.accelerometerModel?.valueZ =
                    accelerometerModel?.valueZ
                accelerometerLiveData.postValue(true)
                logSDK(TAG, "CHANGED accelerometerLiveData")
            }
        }
    }

    override fun onGyroscopeChanged(gyroscopeModel: GyroscopeModel?) {
        sensors?.let {
            if (it.contains(DeviceRiskDataSourcesEnum.Gyroscope)) {
                deviceRiskRequestModel?.motionModel?.gyroscopeModel?.valueX = gyroscopeModel?.valueX
                deviceRiskRequestModel?.motionModel?.gyroscopeModel?.valueY = gyroscopeModel?.valueY
                deviceRiskRequestModel?.motionModel?.gyroscopeModel?.valueZ = gyroscopeModel?.valueZ
                // postValue may be called from any thread; the flag changes on the main thread
                // afterwards.
                gyroscopeLiveData.postValue(true)
                logSDK(TAG, "CHANGED gyroscopeLiveData")
            }
        }
    }

    override fun onGravityChanged(gravityModel: GravityModel?) {
        sensors?.let {
            if (it.contains(DeviceRiskDataSourcesEnum.Gravity)) {
                deviceRiskRequestModel?.motionModel?.gravityModel?.valueX = gravityModel?.valueX
                deviceRiskRequestModel?.motionModel?.gravityModel?.valueY = gravityModel?.valueY
                deviceRiskRequestModel?.motionModel?.gravityModel?.valueZ = gravityModel?.valueZ
                gravityLiveData.postValue(true)
                logSDK(TAG, "CHANGED gravityLiveData")
            }
        }
    }

    override fun onMagnetometerChanged(magnetometerModel: MagnetometerModel?) {
        sensors?.let {
            if (it.contains(DeviceRiskDataSourcesEnum.Magnetometer)) {
                deviceRiskRequestModel?.motionModel?.magnetometerModel?.valueX = magnetometerModel?.valueX
                deviceRiskRequestModel?.motionModel?.magnetometerModel?.valueY = magnetometerModel?.valueY
                deviceRiskRequestModel?.motionModel?.magnetometerModel?.valueZ = magnetometerModel?.valueZ
                magnetometerLiveData.postValue(true)
                logSDK(TAG, "CHANGED magnetometerLiveData")
            }
        }
    }

    override fun onRotationChanged(rotationModel: RotationModel?) {
        sensors?.let {
            if (it.contains(DeviceRiskDataSourcesEnum.Rotation)) {
                deviceRiskRequestModel?.motionModel?.rotationModel?.valueX = rotationModel?.valueX
                deviceRiskRequestModel?.motionModel?.rotationModel?.valueY = rotationModel?.valueY
                deviceRiskRequestModel?.motionModel?.rotationModel?.valueZ = rotationModel?.valueZ
                rotationLiveData.postValue(true)
                logSDK(TAG, "CHANGED rotationLiveData")
            }
        }
    }

    override fun onPedometerChanged(pedometerModel: PedometerModel?) {
        sensors?.let {
            if (it.contains(DeviceRiskDataSourcesEnum.Pedometer)) {
                // Unlike the motion callbacks, this replaces the whole pedometer model with the
                // given object, null included.
                deviceRiskRequestModel?.pedometerModel = pedometerModel
                pedometerLiveData.postValue(true)
                logSDK(TAG, "CHANGED pedometerLiveData")
            }
        }
    }

    override fun onProximityChanged(proximity: String?) {
        sensors?.let {
            if (it.contains(DeviceRiskDataSourcesEnum.MotionProximity)) {
                // A null proximity is stored as null and still marks the source ready.
                deviceRiskRequestModel?.motionModel?.proximityState = proximity
                proximityLiveData.postValue(true)
                logSDK(TAG, "CHANGED proximityLiveData")
            }
        }
    }

    /**
     * Location status callbacks are accepted and ignored; only onLocationChanged affects
     * readiness.
     */
    override fun onProviderDisabled(provider: String?) {

    }

    override fun onProviderEnabled(provider: String?) {

    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    override fun onLocationChanged(location: Location?) {
        sensors?.let {
            if (it.contains(DeviceRiskDataSourcesEnum.Location)) {

                // Each value is turned into text. A null location gives the text null for every
                // field here, and the flag is still posted.
                deviceRiskRequestModel?.locationModel?.latitude = location?.latitude.toString()

                deviceRiskRequestModel?.locationModel?.longitude = location?.longitude.toString()

                deviceRiskRequestModel?.locationModel?.altitude = location?.altitude.toString()

                deviceRiskRequestModel?.locationModel?.timestamp = location?.time.toString()

                deviceRiskRequestModel?.locationModel?.speed = location?.speed.toString()

                // The speed and vertical accuracy getters exist only from API 26. On older devices
                // these fields keep whatever the model already held.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    deviceRiskRequestModel?.locationModel?.speedAccuracy =
                        location?.speedAccuracyMetersPerSecond.toString()

                // Location.accuracy is the horizontal accuracy radius in meters.
                deviceRiskRequestModel?.locationModel?.courseAccuracy = location?.accuracy.toString()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    deviceRiskRequestModel?.locationModel?.verticalAccuracy =
                        location?.verticalAccuracyMeters.toString()

                locationLiveData.postValue(true)
                logSDK(TAG, "CHANGED locationLiveData")
            }
        }
    }

    override fun onDeviceInfo(info: DeviceInfoModel) {
        sensors?.let {
            if (it.contains(DeviceRiskDataSourcesEnum.Device)) {
                // Replaces the whole device info object.
                deviceRiskRequestModel?.deviceInfoModel = info
                deviceInfoLiveData.postValue(true)
                logSDK(TAG, "CHANGED deviceInfoLiveData")
            }
        }
    }

    // Add locale info-------------------------------------------------------------------------------------------------
    override fun onLocaleInfo(info: LocaleInfoModel) {
        Log.i(TAG, "onLocaleInfo called")
        // Same filter as the other callbacks, written as a null-safe comparison. A null sensors
        // list counts as not requested and takes the error branch.
        if (sensors?.contains(DeviceRiskDataSourcesEnum.Locale) == true) {
            deviceRiskRequestModel?.locale = info
            localeInfoLiveData.postValue(true)
            logSDK(TAG, "CHANGED localeInfoLiveData")
        } else {
            Log.e(TAG, "Locale is not in sensors")
        }
    }


    // Add network info------------------------------------------------------------------------------------------------
    override fun onNetwork(network: NetworkModel) {
        sensors?.let {
            if (it.contains(DeviceRiskDataSourcesEnum.Network)) {
                deviceRiskRequestModel?.network = network
                networkLiveData.postValue(true)
                logSDK(TAG, "CHANGED networkLiveData")
            }
        }
    }

    // Add exif info----------------------------------------------------------------------------------------------------
    override fun onDocumentVerification(documentVerificationModel: DocumentVerificationModel?) {
        sensors?.let {
            if (it.contains(DeviceRiskDataSourcesEnum.Exif)) {
                deviceRiskRequestModel?.documentVerification = documentVerificationModel
                exifLiveData.postValue(true)
                logSDK(TAG, "CHANGED exifLiveData")
            }
        }
    }

    // CallBacks------------------------------------------------------------------------------------------------------
    override fun onAdvertising(advertisingInfo: AdvertisingIdInfo?) {
        sensors?.let {
            if (it.contains(DeviceRiskDataSourcesEnum.Advertising)) {
                // The id goes into the device info object held at this moment. onDeviceInfo
                // replaces that object wholesale, so the id is kept only if it arrives after
                // device info; while device info is still null, nothing is stored.
                deviceRiskRequestModel?.deviceInfoModel?.deviceAdvertisingId = advertisingInfo?.id
                advertisingIdLiveData.postValue(true)
                logSDK(TAG, "CHANGED advertisingIdLiveData")
            }
        }
    }

    override fun uploadFinished(uploadResult: UploadResult) {
        // Only the first uuid is kept. A held value, from preferences or setUUID, is never
        // replaced by the one in the upload result.
        if (this.uuid == null && uploadResult.uuid != null) {
            this.uuid = uploadResult.uuid
            // Save prefs
            val editor = sharedPref?.edit()
            // commit writes synchronously on the calling thread. The key comes from the same
            // string resource that setTracker reads.
            editor?.putString(this.activity?.applicationContext?.getString(R.string.uuidKey), this.uuid)
            editor?.commit()
        }

        // The host is told after the uuid is saved.
        callback?.dataUploadFinished(uploadResult)
        logSDK(TAG, "uploadFinished " + uploadResult.toString())
    }

    override fun uploadError(error: String?) {
        // Every upload error reaches the host as DeviceDataUploadError, with the uploader's
        // message, which may be null.
        callback?.onError(DalratixSDKErrorType.DeviceDataUploadError, error)
        logSDK(TAG, "uploadError $error")
    }

    /**
     * Host listener passed to setTracker; it receives either the upload result or an error.
     */
    interface DataUploadCallback {
        fun dataUploadFinished(uploadResult: UploadResult)
        fun onError(errorType: DalratixSDKErrorType, errorMessage: String?)
    }

    /**
     * In this class only uploadError reports an error type, and it always uses
     * DeviceDataUploadError.
     */
    enum class DalratixSDKErrorType {
        InternetConnection,
        DeviceDataUploadError,
        DeviceDataUploadFailed,
        Error
    }

}

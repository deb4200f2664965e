/*
 * Nests the callback interfaces through which collected data is delivered. Each one except
 * InformationUploadCallback extends the empty CallbackGeneric marker, so any of them can be stored
 * or passed under that common type. The sensor, document-verification and advertising callbacks
 * may receive null models, while the device, locale, accessibility and network callbacks take
 * non-null values.
 */
package com.dalratix.idplus.devicerisk.androidsdk

import android.location.Location
import android.os.Bundle
import androidx.ads.identifier.AdvertisingIdInfo
import com.dalratix.idplus.devicerisk.androidsdk.model.AccelerometerModel
import com.dalratix.idplus.devicerisk.androidsdk.model.AccessibilityModel
import com.dalratix.idplus.devicerisk.androidsdk.model.DeviceInfoModel
import com.dalratix.idplus.devicerisk.androidsdk.model.DocumentVerificationModel
import com.dalratix.idplus.devicerisk.androidsdk.model.GravityModel
import com.dalratix.idplus.devicerisk.androidsdk.model.GyroscopeModel
import com.dalratix.idplus.devicerisk.androidsdk.model.InformationResponse
import com.dalratix.idplus.devicerisk.androidsdk.model.LocaleInfoModel
import com.dalratix.idplus.devicerisk.androidsdk.model.MagnetometerModel
import com.dalratix.idplus.devicerisk.androidsdk.model.NetworkModel
import com.dalratix.idplus.devicerisk.androidsdk.model.PedometerModel
import com.dalratix.idplus.devicerisk.androidsdk.model.RotationModel
import com.dalratix.idplus.devicerisk.androidsdk.model.DalratixSdkError

/**
 * Holds no members of its own and only groups the nested interfaces under one name.
 */
class Interfaces {
    /**
     * Marker interface with no methods, used as the shared supertype for the data callbacks.
     */
    interface CallbackGeneric

    /**
     * One method per sensor kind. Each receives a nullable model, and proximity arrives as a
     * String instead of a model.
     */
    interface SensorChangedCallbackGeneric : CallbackGeneric {
        fun onProximityChanged(proximity: String?)
        fun onAccelerometerChanged(accelerometerModel: AccelerometerModel?)
        fun onGravityChanged(gravityModel: GravityModel?)
        fun onRotationChanged(rotationModel: RotationModel?)
        fun onMagnetometerChanged(magnetometerModel: MagnetometerModel?)
        fun onGyroscopeChanged(gyroscopeModel: GyroscopeModel?)
        fun onPedometerChanged(pedometerModel: PedometerModel?)
    }

    /**
     * The methods match the set in android.location.LocationListener, including the status-changed
     * callback with a provider, an int status and an extras Bundle.
     */
    interface LocationCallbackGeneric : CallbackGeneric {
        fun onLocationChanged(location: Location?)
        fun onStatusChanged(provider: String?, status: Int, extras: Bundle?)
        fun onProviderEnabled(provider: String?)
        fun onProviderDisabled(provider: String?)
    }

    /**
     * Unlike the sensor callbacks, the device info model is non-null.
     */
    interface DeviceInfoCallbackGeneric : CallbackGeneric {
        fun onDeviceInfo(info: DeviceInfoModel)
    }

    interface DocumentVerificationCallbackGeneric : CallbackGeneric {
        fun onDocumentVerification(documentVerificationModel: DocumentVerificationModel?)
    }

    interface LocaleInfoCallbackGeneric : CallbackGeneric {
        fun onLocaleInfo(info: LocaleInfoModel)
    }

    interface AccessibilityCallbackGeneric : CallbackGeneric {
        fun onAccessibility(accessibility: AccessibilityModel)
    }

    interface NetworkCallbackGeneric : CallbackGeneric {
        fun onNetwork(network: NetworkModel)
    }

    /**
     * Receives the androidx ads identifier info, which may be null.
     */
    interface AdvertisingCallbackGeneric : CallbackGeneric {
        fun onAdvertising(advertisingInfo: AdvertisingIdInfo?)
    }

    /**
     * Not a CallbackGeneric. It reports one success and two distinct error paths, with a
     * public-key error kept separate from a general upload error, and both errors carry a
     * DalratixSdkError.
     */
    interface InformationUploadCallback {
        fun informationUploadFinished(informationResponse: InformationResponse)
        fun onDalratixPublicKeyError(error:DalratixSdkError)
        fun informationUploadError(error: DalratixSdkError)
    }

}

/*
 * locale and network start null, unlike the other sub-models, so a safe-call write into them does
 * nothing until a whole object is assigned; durationOfCall stays null until set.
 */
package com.dalratix.idplus.devicerisk.androidsdk.model

import java.io.Serializable

/**
 * Everything one sendData collects. The sub-models that providers write into through safe calls
 * exist from the start.
 */
class DeviceRiskRequestModel(
    var motionModel: MotionModel? = MotionModel(),
    var locationModel: LocationModel? = LocationModel(),
    var deviceInfoModel: DeviceInfoModel? = DeviceInfoModel(),
    var pedometerModel: PedometerModel? = PedometerModel(),
    var locale: LocaleInfoModel? = null,
    var network: NetworkModel? = null,
    var documentVerification: DocumentVerificationModel? = DocumentVerificationModel(),
    var durationOfCall: Long? = null
) : Serializable

/**
 * Bundles five motion sensor models, each created up front, plus a proximity state string that
 * starts null.
 */
class MotionModel(
    var accelerometerModel: AccelerometerModel? = AccelerometerModel(),
    var magnetometerModel: MagnetometerModel? = MagnetometerModel(),
    var gyroscopeModel: GyroscopeModel? = GyroscopeModel(),
    var gravityModel: GravityModel? = GravityModel(),
    var rotationModel: RotationModel? = RotationModel(),
    var proximityState: String? = null
) : Serializable

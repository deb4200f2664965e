/*
 * Gathers a snapshot of Android device properties and reports it through a device-info callback.
 * captureData fills one long-lived DeviceInfoModel from helper functions and passes that same
 * object to the callback. getPretty later reads the stored fields and writes them under the string
 * keys from getKey, so it reflects only the most recent capture. Fields never captured are written
 * as whatever the model holds. No permission is requested, and consent is always reported as
 * granted.
 */
package com.dalratix.idplus.devicerisk.androidsdk.provider.info

import androidx.appcompat.app.AppCompatActivity

import com.dalratix.idplus.devicerisk.androidsdk.Interfaces
import com.dalratix.idplus.devicerisk.androidsdk.getBatteryLevel
import com.dalratix.idplus.devicerisk.androidsdk.getBatteryState
import com.dalratix.idplus.devicerisk.androidsdk.getDeviceDiskSpace
import com.dalratix.idplus.devicerisk.androidsdk.getDeviceModel
import com.dalratix.idplus.devicerisk.androidsdk.getDeviceOrientation
import com.dalratix.idplus.devicerisk.androidsdk.getDeviceRam
import com.dalratix.idplus.devicerisk.androidsdk.getDeviceScreenSize
import com.dalratix.idplus.devicerisk.androidsdk.getIdentifierForVendor
import com.dalratix.idplus.devicerisk.androidsdk.getSystemVersion
import com.dalratix.idplus.devicerisk.androidsdk.getUserInterfaceIdiom
import com.dalratix.idplus.devicerisk.androidsdk.isRooted
import com.dalratix.idplus.devicerisk.androidsdk.model.DeviceInfoModel
import com.dalratix.idplus.devicerisk.androidsdk.provider.Provider

class DeviceInfoProvider(name: String) : Provider(name) {
    /**
     * Every capture reuses this single instance, and the callback receives the object itself. A
     * receiver that keeps it will see later captures overwrite its fields.
     */
    private val deviceInfo = DeviceInfoModel()

    // Enum cases representing different device info types for the Device Info provider
    enum class DeviceInfoEnum {
        Device,
        DeviceName,
        SystemName,
        SystemVersion,
        DeviceModel,
        DiskSpace,
        DeviceRAM,
        Orientation,
        UserInterfaceIdiom,
        BatteryLevel,
        BatteryState,
        ProximityState,
        DeviceScreenSize,
        DeviceNativeScale,
        Screens,
        IdentifierForVendor,
        Jailbroken,
        BatteryAPI
    }

    // Function to retrieve a key based on the given device info type
    fun getKey(value: DeviceInfoEnum): String {
        // These strings are the exact keys written into the result map, mixing snake_case and
        // camelCase spellings, so changing one changes the output consumers read.
        return when (value) {
            DeviceInfoEnum.Device -> "device"
            DeviceInfoEnum.DeviceName -> "device_name"
            DeviceInfoEnum.SystemName -> "osName"
            DeviceInfoEnum.SystemVersion -> "osVersion"
            DeviceInfoEnum.DeviceModel -> "device_model"
            DeviceInfoEnum.DiskSpace -> "device_diskSpace"
            DeviceInfoEnum.DeviceRAM -> "deviceMemory"
            DeviceInfoEnum.Orientation -> "device_orientation"
            DeviceInfoEnum.UserInterfaceIdiom -> "device_userInterfaceIdiom"
            DeviceInfoEnum.BatteryLevel -> "device_batteryLevel"
            DeviceInfoEnum.BatteryState -> "device_batteryState"
            DeviceInfoEnum.ProximityState -> "device_proximityState"
            DeviceInfoEnum.DeviceScreenSize -> "device_deviceScreenSize"
            DeviceInfoEnum.DeviceNativeScale -> "device_deviceNativeScale"
            DeviceInfoEnum.Screens -> "screenResolution"
            DeviceInfoEnum.IdentifierForVendor -> "device_identifierForVendor"
            DeviceInfoEnum.Jailbroken -> "device_isJailbroken"
            DeviceInfoEnum.BatteryAPI -> "batteryAPI"
        }
    }

    override fun userConsentProvided(activity: AppCompatActivity?): DeviceRiskUserConsentStatus {
        // We don't need permissions.
        return DeviceRiskUserConsentStatus.Granted
    }


    override fun requestPermissions() {
        // We don't need permissions
    }

    // Function to get a pretty representation of the result as a mutable map
    override fun getPretty(resultJson: MutableMap<String, String>): MutableMap<String, String> {
        // Values go through toString(), so a null field is written as the text "null" rather than
        // left out. Only userInterfaceIdiom is skipped when null.
        resultJson[getKey(DeviceInfoEnum.DeviceName)] = deviceInfo.deviceName.toString()
        resultJson[getKey(DeviceInfoEnum.SystemName)] = deviceInfo.systemName.toString()
        resultJson[getKey(DeviceInfoEnum.SystemVersion)] = deviceInfo.systemVersion.toString()
        resultJson[getKey(DeviceInfoEnum.DeviceModel)] = deviceInfo.deviceModel.toString()
        resultJson[getKey(DeviceInfoEnum.DiskSpace)] = deviceInfo.diskSpace.toString()
        resultJson[getKey(DeviceInfoEnum.DeviceRAM)] = deviceInfo.deviceRAM.toString()
        resultJson[getKey(DeviceInfoEnum.Orientation)] = deviceInfo.orientation.toString()
        deviceInfo.userInterfaceIdiom?.let {
            resultJson[getKey(DeviceInfoEnum.UserInterfaceIdiom)] = it
        }
        resultJson[getKey(DeviceInfoEnum.BatteryLevel)] = deviceInfo.batteryLevel.toString()
        resultJson[getKey(DeviceInfoEnum.BatteryState)] = deviceInfo.batteryState.toString()
        resultJson[getKey(DeviceInfoEnum.Screens)] = deviceInfo.screens.toString()
        resultJson[getKey(DeviceInfoEnum.IdentifierForVendor)] = deviceInfo.identifierForVendor.toString()
        resultJson[getKey(DeviceInfoEnum.Jailbroken)] = deviceInfo.jailbroken.toString()
        // Combines state and level as "state|level". For example, a state of "charging" and a
        // level of 80 produce "charging|80", and the template renders a null part as "null".
        resultJson[getKey(DeviceInfoEnum.BatteryAPI)] = "${deviceInfo.batteryState}|${deviceInfo.batteryLevel}"
        return resultJson
    }


    /**
     * Captures device information and sends it via a callback.
     *
     * @param activity The AppCompatActivity for the context.
     * @param callbackGeneric The callback that receives the device information.
     */
    override fun captureData(activity: AppCompatActivity?, callbackGeneric: Interfaces.CallbackGeneric) {
        // Throws ClassCastException before any field is read if the callback is not a
        // DeviceInfoCallbackGeneric.
        callback = callbackGeneric as Interfaces.DeviceInfoCallbackGeneric
        // The steps run in order inside one try, so a NullPointerException from any helper skips
        // every later assignment. The skipped fields keep their previous values, while the earlier
        // ones are already updated. The possibly null activity is passed on to the helpers as is.
        try{
            // Android fields
            deviceInfo.systemName = "Android"

            deviceInfo.systemVersion = getSystemVersion()

            deviceInfo.deviceModel = getDeviceModel()

            deviceInfo.diskSpace = getDeviceDiskSpace()

            deviceInfo.deviceRAM = getDeviceRam(activity)

            deviceInfo.orientation = getDeviceOrientation(activity)

            deviceInfo.userInterfaceIdiom = getUserInterfaceIdiom(activity)

            deviceInfo.batteryLevel = getBatteryLevel(activity)

            deviceInfo.batteryState = getBatteryState(activity)

            deviceInfo.screens = getDeviceScreenSize(activity)

            deviceInfo.identifierForVendor = getIdentifierForVendor(activity)

            // Rooted
            deviceInfo.jailbroken = isRooted()
        } catch (e: NullPointerException) {
            // Only a NullPointerException is absorbed here, after which the partially filled model
            // is still delivered. Any other exception leaves before the callback runs, so the
            // callback stays set and the timer is not cancelled.
            e.printStackTrace()
        }

        (callback as Interfaces.DeviceInfoCallbackGeneric?)?.onDeviceInfo(deviceInfo) // Invoke the callback with the device information
        // Clearing the callback after delivery means each captureData call reports once.
        callback = null // Reset the callback to null
        countDownTimer?.cancel() // Cancel the countdown timer if present

    }
}

/*
 * Collects EXIF key/value pairs supplied by the host and hands them to a document-verification
 * callback. passDocumentVerificationData merges pairs into the model's documentVerification list
 * and marks data as provided. captureData then delivers that object, and getPretty flattens the
 * stored pairs into prefixed keys. If documentVerification is null, the pairs are dropped and the
 * callback receives null.
 */
package com.dalratix.idplus.devicerisk.androidsdk.provider.exif

import androidx.appcompat.app.AppCompatActivity

import com.dalratix.idplus.devicerisk.androidsdk.Interfaces
import com.dalratix.idplus.devicerisk.androidsdk.model.DeviceRiskRequestModel
import com.dalratix.idplus.devicerisk.androidsdk.provider.Provider

class EXIFDataProvider(name: String) : Provider(name) {
    private val deviceRiskRequestModel = DeviceRiskRequestModel()

    // Enum cases representing different document verification types for the Dalratix Exif provider
    enum class DocumentVerificationEnum {
        DalratixExif
    }

    // Function to retrieve a key based on the given document verification type
    fun getKey(value: DocumentVerificationEnum): String {
        return when (value) {
            DocumentVerificationEnum.DalratixExif -> "dalratix_exif_"
        }
    }

    // Function to get a pretty representation of the result as a mutable map
    override fun getPretty(resultJson: MutableMap<String, String>): MutableMap<String, String> {
        // Each pair becomes one entry keyed by the prefix plus the pair's first value. For
        // example, ("Make", "X") gives "dalratix_exif_Make" = "X". A later pair with the same first
        // value overwrites an earlier one.
        deviceRiskRequestModel.documentVerification?.exifData?.forEach {
            resultJson[getKey(DocumentVerificationEnum.DalratixExif) + it.first] = it.second // Add document verification data to the result JSON
        }
        return resultJson
    }

    // Function to pass document verification data to the class
    fun passDocumentVerificationData(exifData: MutableList<Pair<String, String>>) {
        dataProvided = true
        // An existing empty list is replaced by the given list outright. A null list is never
        // replaced: none() yields null here, and contains() yields null in the loop below, so
        // nothing is stored.
        deviceRiskRequestModel.documentVerification?.let { documentVerification ->
            if (documentVerification.exifData?.none() == true) {
                documentVerification.exifData = exifData
                return
            }
        }

        // Otherwise only pairs not already stored are appended. Pair equality compares both
        // values, so a pair repeated in the input is added once.
        exifData.forEach { item ->
            deviceRiskRequestModel.documentVerification?.let { documentVerification ->
                if (documentVerification.exifData?.contains(item) == false) {
                    documentVerification.exifData?.add(item)
                }
            }
        }
    }

    /**
     * Captures document verification data and sends it via a callback.
     *
     * @param activity The AppCompatActivity for the context.
     * @param callbackGeneric The callback that receives the document verification data.
     */
    override fun captureData(activity: AppCompatActivity?, callbackGeneric: Interfaces.CallbackGeneric) {
        // The cast throws ClassCastException for any other callback type. Both branches deliver
        // the same documentVerification object, so dataProvided does not change what is sent.
        callback = callbackGeneric as Interfaces.DocumentVerificationCallbackGeneric
        if (dataProvided) {
            sendData()
        } else {
            (callback as Interfaces.DocumentVerificationCallbackGeneric?)?.onDocumentVerification(deviceRiskRequestModel.documentVerification)
        }
        // After this, sendData delivers nothing until captureData sets the callback again.
        callback = null // Reset the callback to null
        countDownTimer?.cancel() // Cancel the countdown timer if present
    }

    private fun sendData() {
        (callback as Interfaces.DocumentVerificationCallbackGeneric?)?.onDocumentVerification(deviceRiskRequestModel.documentVerification)
    }

    override fun requestPermissions() {
        // We don't need permissions for this one
    }

    override fun userConsentProvided(activity: AppCompatActivity?): DeviceRiskUserConsentStatus {
        return DeviceRiskUserConsentStatus.Granted
    }
}

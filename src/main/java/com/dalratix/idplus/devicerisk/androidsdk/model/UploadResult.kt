package com.dalratix.idplus.devicerisk.androidsdk.model

import org.json.JSONException
import org.json.JSONObject

/**
 * The ingestion service's answer; uuid is the session it filed the upload under.
 */
class UploadResult(val responseJson: String?) {
    val uuid: String? = try {
        JSONObject(responseJson ?: "").optString("uuid").ifEmpty { null }
    } catch (e: JSONException) {
        null
    }

    override fun toString() = "UploadResult(uuid=$uuid, responseJson=$responseJson)"
}

/*
 * Uploads collected device attributes to a remote endpoint and reports the result through an
 * IUpload callback. initUploader stores the key and callback and starts uploadDeviceData.
 * uploadDeviceData builds a Retrofit service for the URL, compresses the key to Base64 with
 * LZString, and queues the request asynchronously. A non-null body is reported as a successful
 * UploadResult. Otherwise the error body's text goes to uploadError, or a fixed message when that
 * text is missing or empty; network failures pass on the throwable's message.
 */
package com.dalratix.idplus.devicerisk.androidsdk.upload

import com.dalratix.idplus.devicerisk.androidsdk.LZString
import com.dalratix.idplus.devicerisk.androidsdk.model.UploadResult
import com.dalratix.idplus.devicerisk.androidsdk.webservice.ApiClient
import com.dalratix.idplus.devicerisk.androidsdk.webservice.IApi

import java.io.Serializable

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UploadManager {

    /**
     * The key persists between calls, so a null idplus keeps the previous key.
     */
    private var clientApiKey : String ?=null
    private var uploadCallback : IUpload ?= null
    data class UploadModel(
        var sdkVersion: Int?=1,
        var attributes: Map<String, String>?= mutableMapOf(),
        var sessionId: String? = null,
        var isConsenting: Boolean? = false,
        var isReact: String = "false"
    ):Serializable


    fun initUploader(authUpload: IUpload, idplus: String?, deviceUrl: String, model:UploadModel) {
        if (idplus != null) {
            clientApiKey = idplus
        }
        this.uploadCallback = authUpload
        // Passes null as existingUUID, so the model's own sessionId is sent unchanged.
        uploadDeviceData(null, model, deviceUrl)
    }

    private fun uploadDeviceData(existingUUID: String?, uploadModel: UploadModel?, deviceUrl: String) {
        val retrofitUploadData = ApiClient().getRetrofitUploadData(deviceUrl)
        val api: IApi? = retrofitUploadData?.create(IApi::class.java)
        val encoded = LZString.compressToBase64(clientApiKey)
        // sessionId is replaced only when both an existing id and a model are given.
        if (existingUUID != null && uploadModel != null) {
            uploadModel.sessionId = existingUUID
        }
        // If no Retrofit instance is built, api and upload are null, no request is sent and
        // neither callback method runs.
        val upload: Call<ResponseBody>? = api?.uploadDeviceInfo(encoded, uploadModel)
        upload?.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (response.body() != null) {
                    // The raw response text is passed on without parsing.
                    val rString = response.body()?.string()
                    uploadCallback?.uploadFinished(UploadResult(responseJson = rString))
                } else {
                    val errString = response.errorBody()?.string()
                    if (errString != null) {
                        if (errString.isNotEmpty()) {
                            try {
                                uploadCallback?.uploadError(errString)
                            } catch (exp: Exception) {
                                uploadCallback?.uploadError("Unkwon error")
                            }
                        } else {
                            uploadCallback?.uploadError("Unkwon error")
                        }
                    } else {
                        uploadCallback?.uploadError("Unkwon error")
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // The throwable's message can be null, so uploadError may receive null.
                uploadCallback?.uploadError(t.message)
            }
        })
    }

    companion object {
        private const val TAG = "UploadManager"
    }
}

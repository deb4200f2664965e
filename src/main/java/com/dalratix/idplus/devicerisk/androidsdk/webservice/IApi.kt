package com.dalratix.idplus.devicerisk.androidsdk.webservice

import com.dalratix.idplus.devicerisk.androidsdk.upload.UploadManager
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface IApi {
    /**
     * Posts to the ingestion URL that ApiClient was given; the key travels LZString-compressed
     * in x-api-key.
     */
    @POST(".")
    fun uploadDeviceInfo(@Header("x-api-key") key: String?, @Body model: UploadManager.UploadModel?): Call<ResponseBody>
}

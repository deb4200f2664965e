/*
 * Receives the outcome of an upload: uploadFinished with an UploadResult, or uploadError with a
 * message that may be null.
 */
package com.dalratix.idplus.devicerisk.androidsdk.upload

import com.dalratix.idplus.devicerisk.androidsdk.model.UploadResult

interface IUpload {
    fun uploadFinished(uploadResult: UploadResult)
    fun uploadError(error: String?)
}

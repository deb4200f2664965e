package com.dalratix.idplus.devicerisk.androidsdk.model

class DocumentDateBarcode(val year: String, val month: String, val day: String) {
    override fun toString() = "$year-$month-$day"
}

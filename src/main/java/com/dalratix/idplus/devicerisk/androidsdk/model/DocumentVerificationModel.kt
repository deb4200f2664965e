/*
 * Holds string pairs, starting as an empty mutable list that can be appended to at once.
 */
package com.dalratix.idplus.devicerisk.androidsdk.model

import java.io.Serializable

class DocumentVerificationModel(
    var exifData: MutableList<Pair<String, String>>? = mutableListOf()
) : Serializable

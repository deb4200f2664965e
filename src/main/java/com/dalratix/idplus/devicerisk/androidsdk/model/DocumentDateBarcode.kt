/*
 * Holds a date as three strings.
 */
package com.dalratix.idplus.devicerisk.androidsdk.model

import com.dalratix.idplus.devicerisk.androidsdk.toString as documentDateText

class DocumentDateBarcode(val year: String, val month: String, val day: String) {
    /**
     * Calls the package-level toString imported as documentDateText; a bare toString() here would
     * resolve to this override itself and recurse.
     */
    override fun toString() = documentDateText()
}

/*
 * Carries accessibility settings as nullable strings, one per setting, in a mutable
 * Java-serializable holder. It is a plain class, not a data class, so equals and hashCode compare
 * identity, not field values.
 */
package com.dalratix.idplus.devicerisk.androidsdk.model

import java.io.Serializable

class AccessibilityModel(
    var boldTextEnabled: String? = null,
    var assistiveTouchRunning: String? = null,
    var shaketoUndoEnabled: String? = null,
    var reduceMotionEnabled: String? = null,
    var darkerSystemColorsEnabled: String? = null,
    var reduceTransparencyEnabled: String? = null,
    var closedCaptioningEnabled: String? = null,
    var touchExplorationEnabled: String? = null,
    var highTextContrastEnabled: String? = null,
    var talkBackEnabled: String? = null,
    var universalSwitchEnabled: String? = null
    ):
    Serializable

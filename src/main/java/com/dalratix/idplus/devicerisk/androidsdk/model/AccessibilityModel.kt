package com.dalratix.idplus.devicerisk.androidsdk.model

import java.io.Serializable

/**
 * Every flag is a nullable String rather than a Boolean, so null can mark a setting that was never
 * read.
 */
class AccessibilityModel(
    var BoldTextEnabled: String? = null,
    var AssistiveTouchRunning: String? = null,
    var ShaketoUndoEnabled: String? = null,
    var ReduceMotionEnabled: String? = null,
    var DarkerSystemColorsEnabled: String? = null,
    var ReduceTransparencyEnabled: String? = null,
    var ClosedCaptioningEnabled: String? = null,
    var isTouchExplorationEnabled: String? = null,
    var HighTextContrastEnabled: String? = null,
    var TalkBackEnabled: String? = null,
    var UniversalSwitchEnabled: String? = null
    ):
    Serializable

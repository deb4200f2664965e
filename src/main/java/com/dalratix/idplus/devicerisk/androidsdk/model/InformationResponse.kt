/*
 * Declares a class with no properties, parameters or body.
 */
package com.dalratix.idplus.devicerisk.androidsdk.model

class InformationResponse

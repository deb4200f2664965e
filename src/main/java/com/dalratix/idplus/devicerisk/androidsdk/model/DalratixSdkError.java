package com.dalratix.idplus.devicerisk.androidsdk.model;

import com.google.gson.JsonPrimitive;

public class DalratixSdkError extends Exception {
	public DalratixSdkError() {
	}

	public DalratixSdkError(String detailMessage) {
		super(detailMessage);
	}

	public DalratixSdkError(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public DalratixSdkError(Throwable throwable) {
		super(throwable);
	}

	public DalratixSdkError(String detailMessage, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
		super(detailMessage, throwable, enableSuppression, writableStackTrace);
	}

	/**
	 * The type is the runtime class name, so subclasses report their own name. A null message
	 * appears as the text null; quotes, backslashes and line breaks in it are escaped.
	 */
	public String toJSON() {
		return "{\"type\":\""
				+ this.getClass().getName()
				+ "\",\"message\":"
				+ new JsonPrimitive(String.valueOf(this.getLocalizedMessage()))
				+ "}";
	}
}

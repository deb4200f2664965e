/*
 * Delivers a PendingIntent from a Google Pay call, or an error.
 */
package com.sybetra.mpp;

import android.app.PendingIntent;

public interface GooglePayPendingIntentListener {

    void onSuccess(PendingIntent pendingIntent);

    void onFailure(MppError error);
}

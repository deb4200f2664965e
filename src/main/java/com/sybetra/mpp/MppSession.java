package com.sybetra.mpp;

/**
 * The wallet a request is made for.
 */
public enum MppSession {
    GOOGLE_PAY, SAMSUNG_PAY
}

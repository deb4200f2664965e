/*
 * Pairs each numeric code with a fixed description; lookups by number map unknown codes to
 * REMOTE_ERROR.
 */
package com.sybetra.mpp;

import androidx.annotation.NonNull;

/**
 * Result and error codes of the library. Only {@link #SUCCESS} is not an error.
 */
enum MppErrorCode {
    SUCCESS(0, ""),
    NOT_INITIALIZED(101, "Library is not initialized."),
    INVALID_INPUT(505, "Invalid input data."),
    NETWORK_ERROR(506, "Network error."),
    INVALID_RESPONSE(507, "Invalid response data."),
    INTERNAL_ERROR(510, "Internal error."),
    CONFIG_ERROR(512, "Configuration error."),
    CARD_NOT_FOUND(601, "Card not found."),
    INVALID_CARD_SECRET(602, "Card secret is not valid."),
    TOKEN_REQUESTOR_NOT_FOUND(603, "Token requestor not found."),
    ASSET_NOT_FOUND(604, "Asset not found."),
    RECEIPT_NOT_FOUND(605, "Tokenization receipt not found."),
    REMOTE_ERROR(699, "Remote service error."),
    GOOGLE_PAY_ERROR(701, "Google Pay error."),
    TOKEN_NOT_FOUND(702, "Token not found."),
    PUSH_CANCELLED(703, "Push to Google Pay was cancelled.");

    private final int code;
    private final String description;

    MppErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * The number carried in MppError and MppException, e.g. 507 for INVALID_RESPONSE.
     */
    int getCode() {
        return code;
    }

    /**
     * Linear search over the constants; when nothing matches it falls back to REMOTE_ERROR, so
     * getDescription(42) is "Remote service error." and getName(42) is "REMOTE_ERROR".
     */
    @NonNull
    private static MppErrorCode of(int code) {
        for (MppErrorCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return REMOTE_ERROR;
    }

    @NonNull
    static String getDescription(int code) {
        return of(code).description;
    }

    @NonNull
    static String getName(int code) {
        return of(code).name();
    }

    /**
     * True for every code except 0, including numbers no constant holds; e.g. 42 counts as an
     * error although of maps it to REMOTE_ERROR.
     */
    static boolean isErrorCode(int code) {
        return code != SUCCESS.code;
    }
}

package com.sybetra.mpp;

/**
 * Error codes of the token service and the library codes they become.
 */
enum MppRemoteErrorCode {
    INVALID_INPUT(505),
    CARD_NOT_FOUND(601),
    INVALID_CARD_SECRET(602),
    TOKEN_REQUESTOR_NOT_FOUND(603),
    ASSET_NOT_FOUND(604),
    RECEIPT_NOT_FOUND(605),
    INTERNAL_ERROR(699);

    private final int errorCode;

    MppRemoteErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    int getErrorCode() {
        return errorCode;
    }
}

/*
 * Transfer states; CANCELLING marks a requested cancel that the downloader then turns into
 * CANCELLED.
 */
package com.drabeza.playkids.talk.services.transfermanager;

public enum TransferStatus {
    NOT_STARTED,
    FINISHED_SUCCESS,
    ERROR_HTTP_RESPONSE,
    ERROR_OUTPUT_ERROR,
    ERROR_INPUT_ERROR,
    ERROR_CONNECTION,
    ONGOING,
    CANCELLING,
    ERROR_TASK_CREATION,
    CANCELLED
}

package com.quadarix.core;

/**
 * Why a loader task gave no result: an HTTP status the backend answered with, or
 * {@link com.quadarix.core.errors.MIError#NETWORK_ERROR} when it could not be reached.
 */
class TaskError {
    final int code;
    final String message;

    TaskError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}

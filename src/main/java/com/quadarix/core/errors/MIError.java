package com.quadarix.core.errors;

/**
 * An error reported by the SDK: a numeric code and, where there is one, a message.
 * Code 10 is a network failure.
 */
public class MIError {
    public static final int NETWORK_ERROR = 10;

    public final int code;
    public final String message;

    public MIError(int code) {
        this(code, null);
    }

    /**
     * An error of an HTTP request: the message is the response's status code.
     */
    public MIError(int code, int httpStatus) {
        this(code, String.valueOf(httpStatus));
    }

    public MIError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}

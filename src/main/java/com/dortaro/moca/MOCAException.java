package com.dortaro.moca;

/**
 * Thrown by the MOCA library; its message starts with the error code, the kind of failure.
 */
public class MOCAException extends RuntimeException {

    public enum ErrorCode {
        InvalidConfiguration,
        InitException,
        NetworkError
    }

    public MOCAException(ErrorCode code, String message) {
        super(code + ": " + message);
    }

    public MOCAException(ErrorCode code, String message, Throwable cause) {
        super(code + ": " + message, cause);
    }
}

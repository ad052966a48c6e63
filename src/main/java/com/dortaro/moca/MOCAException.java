package com.dortaro.moca;

/**
 * Thrown by the MOCA library; the error code tells the kind of failure.
 */
public class MOCAException extends RuntimeException {

    public enum ErrorCode {
        InvalidConfiguration,
        InitException,
        NetworkError
    }

    private final ErrorCode _code;

    public MOCAException(ErrorCode code, String message) {
        super(message);
        _code = code;
    }

    public MOCAException(ErrorCode code, String message, Throwable cause) {
        super(message, cause);
        _code = code;
    }

    public ErrorCode getErrorCode() {
        return _code;
    }
}

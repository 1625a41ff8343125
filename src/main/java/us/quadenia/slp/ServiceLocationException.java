/*
 * Carries an SLP error code alongside the usual message and cause, and callers branch on
 * getErrorCode. The code-only constructor builds its message from the number, so PARSE_ERROR reads
 * "SLP error 2". The message constructor always reports INTERNAL_SYSTEM_ERROR, whatever the
 * message says.
 */
package us.quadenia.slp;

/**
 * An SLP error, with one of the error codes of RFC 2614.
 */
public class ServiceLocationException extends Exception {
    public static final short LANGUAGE_NOT_SUPPORTED = 1;
    public static final short PARSE_ERROR = 2;
    public static final short INVALID_REGISTRATION = 3;
    public static final short SCOPE_NOT_SUPPORTED = 4;
    public static final short AUTHENTICATION_ABSENT = 6;
    public static final short AUTHENTICATION_FAILED = 7;
    public static final short INVALID_UPDATE = 13;
    public static final short REFRESH_REJECTED = 15;
    public static final short NOT_IMPLEMENTED = 16;
    public static final short NETWORK_INIT_FAILED = 17;
    public static final short NETWORK_TIMED_OUT = 18;
    public static final short NETWORK_ERROR = 19;
    public static final short INTERNAL_SYSTEM_ERROR = 20;
    public static final short TYPE_ERROR = 21;
    public static final short BUFFER_OVERFLOW = 22;

    /**
     * Set once by either constructor, and always one of the shorts declared above when built
     * through the message constructor.
     */
    private short _errorCode;

    /**
     * @param code  the error code.
     * @param cause the exception that caused it, or <code>null</code>.
     */
    public ServiceLocationException(short code, Throwable cause) {
        // The number itself becomes the text, so two different causes with the same code read
        // alike.
        super("SLP error " + code, cause);
        _errorCode = code;
    }

    /**
     * An INTERNAL_SYSTEM_ERROR with a message.
     */
    public ServiceLocationException(String message, Throwable cause) {
        super(message, cause);
        _errorCode = INTERNAL_SYSTEM_ERROR;
    }

    /**
     * @return the error code.
     */
    public short getErrorCode() {
        return _errorCode;
    }
}

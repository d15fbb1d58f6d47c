/* Stand-in for the host platform: an error of the platform, with its code; the user sees its message. */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
    }

    /** An error caused by another; the user sees its own message. */
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args), cause);
    }
}

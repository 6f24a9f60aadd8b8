// Stand-in for the platform's base exception: an error code, its format arguments and an optional cause.
package kd.bos.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("bos.error", message);
        this.args = new Object[0];
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
    }

    private static String format(ErrorCode code, Object... args) {
        if (code == null || code.getMessage() == null) {
            return null;
        }
        if (args == null || args.length == 0) {
            return code.getMessage();
        }
        try {
            return String.format(code.getMessage(), args);
        } catch (java.util.IllegalFormatException e) {
            return code.getMessage();
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    public String getStackTraceMessage() {
        StringWriter out = new StringWriter();
        printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}

// Stand-in for the platform: the error codes of the platform itself that the parts use.
package kd.bos.exception;

public final class BosErrorCode {

    public static final ErrorCode apiIO = new ErrorCode("bos.apiIO", "IO error: %s");

    private BosErrorCode() {
    }
}

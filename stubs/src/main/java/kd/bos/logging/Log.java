// Stand-in for the platform's logging API.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void warn(String msg);

    void warn(Throwable e);

    void warn(String msg, Throwable e);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);
}

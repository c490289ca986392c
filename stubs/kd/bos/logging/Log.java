// Stand-in for the host platform's logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void warn(String message, Throwable error);

    void warn(String format, Object... args);

    void error(String message);

    void error(Throwable error);

    void error(String format, Object... args);
}

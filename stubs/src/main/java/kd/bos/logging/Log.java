// Stand-in for the Kingdee Cosmic platform: a logger ("{}" placeholders, as slf4j).
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String format, Object... args);

    void debug(String msg);

    void debug(String format, Object... args);

    boolean isInfoEnabled();

    boolean isDebugEnabled();
}

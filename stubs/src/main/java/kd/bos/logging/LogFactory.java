// Stand-in for the Kingdee Cosmic platform: loggers writing to standard error, at the level the
// system property "kd.log" names (error, warn, info; default warn).
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {

    private static final String LEVELS = "debug,info,warn,error";

    public static Log getLog(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Logger(name);
    }

    private static final class Logger implements Log {
        private final String name;

        Logger(String name) {
            this.name = name;
        }

        private static boolean on(String level) {
            return LEVELS.indexOf(level) >= LEVELS.indexOf(System.getProperty("kd.log", "warn"));
        }

        private void write(String level, String format, Object[] args, Throwable t) {
            if (!on(level)) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            int arg = 0;
            int from = 0;
            int at;
            String text = String.valueOf(format);
            while (args != null && arg < args.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[arg++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            if (t == null && args != null && args.length > arg && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            System.err.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + level.toUpperCase() + " " + name + " - " + sb);
            if (t != null) {
                t.printStackTrace();
            }
        }

        @Override public void info(String msg) { write("info", msg, null, null); }
        @Override public void info(String format, Object... args) { write("info", format, args, null); }
        @Override public void warn(String msg) { write("warn", msg, null, null); }
        @Override public void warn(String format, Object... args) { write("warn", format, args, null); }
        @Override public void error(String msg) { write("error", msg, null, null); }
        @Override public void error(Throwable t) { write("error", String.valueOf(t), null, t); }
        @Override public void error(String msg, Throwable t) { write("error", msg, null, t); }
        @Override public void error(String format, Object... args) { write("error", format, args, null); }
        @Override public void debug(String msg) { write("debug", msg, null, null); }
        @Override public void debug(String format, Object... args) { write("debug", format, args, null); }
        @Override public boolean isInfoEnabled() { return on("info"); }
        @Override public boolean isDebugEnabled() { return on("debug"); }
    }
}

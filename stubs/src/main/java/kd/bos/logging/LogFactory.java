// Stand-in for the platform's logging: lines go to standard error from the level that host.properties sets (log.level).
package kd.bos.logging;

import java.time.LocalTime;

import kd.bos.host.HostSettings;

public final class LogFactory {

    private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR", "OFF"};

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new StandardErrorLog(cls.getSimpleName());
    }

    private static int level(String name) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return 2;
    }

    private static final class StandardErrorLog implements Log {
        private final String name;

        private StandardErrorLog(String name) {
            this.name = name;
        }

        private void write(int lvl, String msg, Throwable e) {
            if (lvl < level(HostSettings.get("log.level", "WARN"))) {
                return;
            }
            System.err.println(LocalTime.now() + " " + LEVELS[lvl] + " " + name + " - " + msg);
            if (e != null) {
                e.printStackTrace(System.err);
            }
        }

        public void info(String msg) {
            write(1, msg, null);
        }

        public void warn(String msg) {
            write(2, msg, null);
        }

        public void warn(Throwable e) {
            write(2, String.valueOf(e), e);
        }

        public void warn(String msg, Throwable e) {
            write(2, msg, e);
        }

        public void error(String msg) {
            write(3, msg, null);
        }

        public void error(Throwable e) {
            write(3, String.valueOf(e), e);
        }

        public void error(String msg, Throwable e) {
            write(3, msg, e);
        }
    }
}

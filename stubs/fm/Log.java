// Stand-in for IceLink's static Log: hands messages to the current provider (default: console, Warn).
package fm;

public class Log {
    private static volatile LogProvider provider = new ConsoleLogProvider(LogLevel.Warn);

    public static void setProvider(LogProvider logProvider) {
        provider = logProvider;
    }

    public static void debug(String message) {
        log(LogLevel.Debug, message, null);
    }

    public static void info(String message) {
        log(LogLevel.Info, message, null);
    }

    public static void warn(String message) {
        log(LogLevel.Warn, message, null);
    }

    public static void error(String message) {
        log(LogLevel.Error, message, null);
    }

    public static void error(String message, Throwable error) {
        log(LogLevel.Error, message, error);
    }

    private static void log(LogLevel level, String message, Throwable error) {
        LogProvider p = provider;
        if (p != null) {
            p.log(level, message, error);
        }
    }
}

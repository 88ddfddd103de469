// Stand-in for IceLink's ConsoleLogProvider: prints messages at or above its level to stderr.
package fm;

public class ConsoleLogProvider extends LogProvider {
    private final LogLevel level;

    public ConsoleLogProvider(LogLevel level) {
        this.level = level;
    }

    @Override
    public void log(LogLevel messageLevel, String message, Throwable error) {
        if (messageLevel.compareTo(level) < 0) {
            return;
        }
        synchronized (System.err) {
            System.err.println("[" + messageLevel + "] " + message);
            if (error != null) {
                error.printStackTrace();
            }
        }
    }
}

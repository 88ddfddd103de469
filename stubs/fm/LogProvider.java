// Stand-in for IceLink's LogProvider: where Log sends its messages.
package fm;

public abstract class LogProvider {
    public abstract void log(LogLevel level, String message, Throwable error);
}

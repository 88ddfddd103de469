// Stand-in for IceLink's LogLevel: the log levels, lowest first.
package fm;

public enum LogLevel {
    Debug, Info, Warn, Error
}

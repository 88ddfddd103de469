// Stand-in for the host client's settings: debug logging from the setting debugLogging.
package unnamed;

public class AppSettings {
    public static boolean debugLogging = Boolean.getBoolean("debugLogging");
}

// Stand-in for the host client's text lookup: the texts belong to the host, so the key is returned.
package unnamed;

public class Messages {
    public static String get(String key) {
        return key;
    }
}

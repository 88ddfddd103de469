// Stand-in for the host client's (obfuscated) text lookup: returns the key itself.
package unnamed;

public class hx {
    public static String a(String key) {
        return key;
    }
}

// Stand-in for the host client's (obfuscated) flag that enables the video layout.
package unnamed;

public class ko {
    public static boolean n = true;
}

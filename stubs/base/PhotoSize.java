// Stand-in for the host client's profile picture sizes.
package base;

public enum PhotoSize {
    LARGE
}

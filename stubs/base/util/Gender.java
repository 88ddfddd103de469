// Stand-in for the host client's gender values (picks the no-picture profile image).
package base.util;

public enum Gender {
    UNKNOWN
}

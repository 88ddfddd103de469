// Stand-in for IceLink's NullableInteger: an int value (this stand-in is only built with one).
package fm;

public class NullableInteger {
    private final int value;

    public NullableInteger(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}

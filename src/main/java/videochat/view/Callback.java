package videochat.view;

/**
 * Receives one value when it is ready.
 */
public interface Callback<T> {
    void call(T value);
}

/*
 * Unchecked exception type that adds no fields, messages or constructors.
 */
package videochat.view;

public class VideoChatModuleImplException extends RuntimeException {
}

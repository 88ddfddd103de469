/*
 * Unchecked exception type declaring no fields, constructors or methods.
 */
package io.socket.testutils;

public class RandomBlockJUnit4ClassRunnerException extends RuntimeException {

}

/*
 * An unchecked IllegalStateException subtype that carries only a message.
 */
package app.exceptions;

public class MissingStateException extends IllegalStateException {
    public MissingStateException(String message) {
        super(message);
    }
}

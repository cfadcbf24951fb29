/*
 * An unchecked IllegalStateException subtype built from either a message or a cause.
 */
package app.exceptions;

public class WrappedStateException extends IllegalStateException {
    public WrappedStateException(String message) {
        super(message);
    }

    public WrappedStateException(Throwable th) {
        super(th);
    }
}

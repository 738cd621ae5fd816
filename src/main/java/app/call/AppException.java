/*
 * Checked exception with no message or cause, carrying only its type.
 */
package app.call;

public final class AppException extends Exception {
    public AppException() {
    }
}

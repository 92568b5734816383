/*
 * Checked exception that carries only a message about failed validation.
 */
package app.account;

public final class ValidationException extends Exception {
    public ValidationException(String message) { super(message); }
}

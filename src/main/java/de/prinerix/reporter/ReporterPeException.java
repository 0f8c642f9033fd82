/*
 * Checked exception for reporter failures, carrying a message and optionally the underlying cause.
 */
package de.prinerix.reporter;

public class ReporterPeException extends Exception {

    public ReporterPeException(String message) {
        super(message);
    }

    public ReporterPeException(String message, Throwable cause) {
        super(message, cause);
    }
}

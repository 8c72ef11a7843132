/*
 * Checked base exception for adapter errors, extended by every exception class in this package.
 */
package pl.pw.edek.adapter.exceptoins;

public class AdapterException extends Exception {
    public AdapterException() {
    }

    public AdapterException(String message) {
        super(message);
    }

    public AdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}

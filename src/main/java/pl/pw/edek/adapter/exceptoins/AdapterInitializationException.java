/*
 * Declared by DiagnosticProtocol.init; being an AdapterException, it is also caught by handlers
 * for the base type.
 */
package pl.pw.edek.adapter.exceptoins;

public class AdapterInitializationException extends AdapterException {
    public AdapterInitializationException() {
    }

    public AdapterInitializationException(String message) {
        super(message);
    }

    public AdapterInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}

package pl.pw.edek.interf.ecu;

import java.util.ResourceBundle;

import pl.pw.edek.resources.ResourceBundles;

/**
 * The message is taken from a resource bundle when a key is given, otherwise from the plain
 * message.
 */
public class EcuException extends Exception {

    private static final ResourceBundles RB = ResourceBundles.EXCEPTIONS;

    /**
     * The bundle is looked up once for each instance, at construction.
     */
    private final ResourceBundle resourceBundle = RB.getBundle();
    private final String key;

    public EcuException() {
        this.key = null;
    }

    public EcuException(String message) {
        super(message);
        this.key = null;
    }

    public EcuException(String message, String key) {
        super(message);
        this.key = key;
    }

    public EcuException(String message, String key, Throwable cause) {
        super(message, cause);
        this.key = key;
    }

    @Override
    public String getLocalizedMessage() {
        // ResourceBundle.getString throws MissingResourceException when the key is absent.
        if (key != null && resourceBundle != null) {
            return resourceBundle.getString(key);
        }
        return getMessage();
    }
}

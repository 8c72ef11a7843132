/*
 * Exception for ECU communication and identification failures that can carry a resource-bundle
 * key. getLocalizedMessage prefers the bundle text for that key and falls back to the plain
 * message.
 */
package pl.pw.edek.interf.ecu;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import pl.pw.edek.resources.ResourceBundles;

public class EcuException extends Exception {

    private static final ResourceBundles RB = ResourceBundles.EXCEPTIONS;

    /**
     * The bundle is looked up once for each instance, at construction; null when it is not shipped.
     */
    private final ResourceBundle resourceBundle = lookUpBundle();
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
        // Bundle text is used only when a key was given, the bundle was found and it defines the
        // key. Otherwise the message passed in is returned, which is null after the no-argument
        // constructor.
        if (key != null && resourceBundle != null && resourceBundle.containsKey(key)) {
            return resourceBundle.getString(key);
        }
        return getMessage();
    }

    private static ResourceBundle lookUpBundle() {
        try {
            return RB.getBundle();
        } catch (MissingResourceException e) {
            return null;
        }
    }
}

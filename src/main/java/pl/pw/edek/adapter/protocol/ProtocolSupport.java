/*
 * Protocol support check whose default accepts every protocol type.
 */
package pl.pw.edek.adapter.protocol;

public interface ProtocolSupport {

    default boolean isProtocolSupported(ProtocolType protocolType) {
        return true;
    }
}

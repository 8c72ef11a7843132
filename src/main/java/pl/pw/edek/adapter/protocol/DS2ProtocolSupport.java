/*
 * Mixin for ProtocolSupport implementers that reports support for the DS2 protocol type and no
 * other.
 */
package pl.pw.edek.adapter.protocol;

public interface DS2ProtocolSupport extends ProtocolSupport{
    default boolean isProtocolSupported(ProtocolType protocol) {
        return protocol == ProtocolType.DS2;
    }
}

/*
 * Builds a CarAdapter for an adapter type and protocol type by pairing an adapter class with a
 * protocol object, and gives the port settings for the same pair. getInstance builds OBD_KDCAN
 * adapters with their own protocols for DCAN, KWP2000S, DS2_KWP and DS2, and builds ENET directly.
 * ELM327, and OBD_KDCAN with any other protocol, go through a second switch that pairs ElmAdapter
 * with an Elm protocol. getPortConfig makes a per-protocol choice only for OBD_KDCAN.
 */
package pl.pw.edek.adapter;

import java.io.InputStream;
import java.io.OutputStream;

import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.DiagnosticProtocol;
import pl.pw.edek.adapter.protocol.ElmDCanMode1Protocol;
import pl.pw.edek.adapter.protocol.ElmDCanMode2Protocol;
import pl.pw.edek.adapter.protocol.ElmDCanMode3Protocol;
import pl.pw.edek.adapter.protocol.ElmDCanMode4Protocol;
import pl.pw.edek.adapter.protocol.ElmDs2Protocol;
import pl.pw.edek.adapter.protocol.ElmKwpProtocol;
import pl.pw.edek.adapter.protocol.ElmProtocol;
import pl.pw.edek.adapter.protocol.ObdDCanEnetProtocol;
import pl.pw.edek.adapter.protocol.ObdDCanProtocol;
import pl.pw.edek.adapter.protocol.ObdDs2KwpProtocol;
import pl.pw.edek.adapter.protocol.ObdDs2Protocol;
import pl.pw.edek.adapter.protocol.ObdKwpProtocol;
import pl.pw.edek.adapter.protocol.ProtocolType;

public class CarAdapterFactory {

    /**
     * Each call creates a new protocol object, which the CarAdapter constructor binds to the new
     * adapter before starting its receiver thread, so two adapters built here never share one.
     * adapterProperties must not be null, because the constructor reads its timeouts.
     */
    public static CarAdapter getInstance(final AdapterType adapterType, final ProtocolType protocolType, final AdapterProperties adapterProperties,
                                         final InputStream inputStream, final OutputStream outputStream) {
        // A null adapterType makes the switch throw NullPointerException. AUTODETECT reaches the
        // default branch and gets IllegalArgumentException.
        switch (adapterType) {
            case OBD_KDCAN:
                switch (protocolType) {
                    case DCAN:
                        return new ObdKDCanAdapter(inputStream, outputStream, new ObdDCanProtocol(), adapterProperties);
                    case KWP2000S:
                        return new ObdKDCanAdapter(inputStream, outputStream, new ObdKwpProtocol(), adapterProperties);
                    case DS2_KWP:
                        return new ObdKDCanAdapter(inputStream, outputStream, new ObdDs2KwpProtocol(), adapterProperties);
                    case DS2:
                        return new ObdKDCanAdapter(inputStream, outputStream, new ObdDs2Protocol(), adapterProperties);
                    default:
                        break;
                }
                // other protocols are handled by the ELM adapter below
                break;
            // Leaves the first switch without returning, so the protocol switch below picks an Elm
            // protocol.
            case ELM327:
                break;
            case ENET:
                return new ObdEnetAdapter(inputStream, outputStream, new ObdDCanEnetProtocol(), adapterProperties);
            default:
                throw new IllegalArgumentException("Unsupported protocol: " + adapterType + ", " + protocolType);
        }
        // Reached for ELM327 and for OBD_KDCAN protocols with no case above.
        switch (protocolType) {
            case DCAN:
                // The DCAN variant comes from the properties. MODE4, MODE3 and MODE1 each get
                // their own protocol, and any other mode, including null, falls through to the
                // mode 2 protocol.
                if (AdapterProperties.ElmDcanMode.MODE4 == adapterProperties.getElmDcanMode()) {
                    return new ElmAdapter(inputStream, outputStream, new ElmDCanMode4Protocol(), adapterProperties);
                } else if (AdapterProperties.ElmDcanMode.MODE3 == adapterProperties.getElmDcanMode()) {
                    return new ElmAdapter(inputStream, outputStream, new ElmDCanMode3Protocol(), adapterProperties);
                } else if (AdapterProperties.ElmDcanMode.MODE1 == adapterProperties.getElmDcanMode()) {
                    return new ElmAdapter(inputStream, outputStream, new ElmDCanMode1Protocol(), adapterProperties);
                }
                return new ElmAdapter(inputStream, outputStream, new ElmDCanMode2Protocol(), adapterProperties);
            case KWP2000S:
                return new ElmAdapter(inputStream, outputStream, new ElmKwpProtocol(), adapterProperties);
            // On the ELM adapter, DS2_KWP uses the same KWP protocol class as KWP2000S, unlike the
            // OBD_KDCAN branch, which has a separate DS2_KWP protocol.
            case DS2_KWP:
                return new ElmAdapter(inputStream, outputStream, new ElmKwpProtocol(), adapterProperties);
            case DS2:
                return new ElmAdapter(inputStream, outputStream, new ElmDs2Protocol(), adapterProperties);
            default:
                break;
        }
        // A protocol type that matches no case ends here and yields an ENET adapter with the ENET
        // D-CAN protocol, even when ELM327 or OBD_KDCAN was requested.
        return new ObdEnetAdapter(inputStream, outputStream, new ObdDCanEnetProtocol(), adapterProperties);
    }

    /**
     * OBD_KDCAN picks settings per protocol and falls back to the ELM settings. ELM327 gets the
     * ELM settings for every protocol, and AUTODETECT throws IllegalArgumentException as in
     * getInstance.
     */
    public static DiagnosticProtocol.PortConfig getPortConfig(final AdapterType adapterType, final ProtocolType protocolType) {
        switch (adapterType) {
            case OBD_KDCAN:
                switch (protocolType) {
                    case DCAN:
                        return ObdDCanProtocol.PORT_CONFIG;
                    case KWP2000S:
                        return ObdKwpProtocol.PORT_CONFIG;
                    case DS2_KWP:
                        return ObdDs2KwpProtocol.PORT_CONFIG;
                    case DS2:
                        return ObdDs2Protocol.PORT_CONFIG;
                    default:
                        return ElmProtocol.PORT_CONFIG;
                }
            case ELM327:
                return ElmProtocol.PORT_CONFIG;
            case ENET:
                return ObdDCanEnetProtocol.PORT_CONFIG;
            default:
                throw new IllegalArgumentException("Unsupported protocol: " + adapterType + ", " + protocolType);
        }
    }
}

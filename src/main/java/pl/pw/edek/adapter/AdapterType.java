/*
 * Enumerates the adapter kinds, each with a display description and a fixed list of the protocol
 * types it accepts. isProtocolSupported answers from that list, and ofNullable maps an exact
 * constant name to a constant.
 */
package pl.pw.edek.adapter;

import java.util.Arrays;
import java.util.List;

import pl.pw.edek.adapter.protocol.ProtocolSupport;
import pl.pw.edek.adapter.protocol.ProtocolType;

/**
 * The enum CarAdapter type.
 */
public enum AdapterType implements ProtocolSupport {
    /**
     * Autodetect adapter type.
     */
    AUTODETECT("auto-detect",  ProtocolType.values()),

    /**
     * Obd K+DCan
     */
    OBD_KDCAN("OBD K+D-Can", ProtocolType.values()),

    /**
     * Elm 327
     */
    ELM327("ELM 327", ProtocolType.DCAN, ProtocolType.KWP2000S),

    /**
     * Enet
     */
    ENET("ENET", ProtocolType.DCAN)
    ;

    /**
     * Supported protocols.
     */
    private List<ProtocolType> supportedProtocols;
    private String description;

    /**
     * Instantiates a new CarAdapter type.
     *
     * @param description        the description
     * @param supportedProtocols the supported protocols
     */
    AdapterType(final String description, final ProtocolType ... supportedProtocols) {
        this.description = description;
        // The varargs array is wrapped as a fixed-size list, so AUTODETECT and OBD_KDCAN accept
        // every ProtocolType value while ENET accepts only DCAN.
        this.supportedProtocols = Arrays.asList(supportedProtocols);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean isProtocolSupported(final ProtocolType protocolType) {
        return supportedProtocols.contains(protocolType);
    }

    /**
     * Matches the constant name exactly and case-sensitively. For example, "ELM327" gives ELM327,
     * but "elm327" or null gives null instead of an exception as valueOf would throw.
     */
    public static AdapterType ofNullable(final String value) {
        for (AdapterType e : values()) {
            if (e.name().equals(value)) {
                return e;
            }
        }
        return null;
    }
}

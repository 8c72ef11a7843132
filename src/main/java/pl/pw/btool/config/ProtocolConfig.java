/*
 * Holds one connection setup in a single object: transport kind, adapter type, protocol, adapter
 * properties, and a network address and port. Every value is set once in the constructor and only
 * read through getters, since there are no setters. toString prints all six fields, with the IP in
 * quotes, which makes the whole setup visible in logs.
 */
package pl.pw.btool.config;

import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.ProtocolType;

public class ProtocolConfig {
    private ConnectionType connType;
    private AdapterType adapterType;
    private ProtocolType protocolType;
    private AdapterProperties adapterProps;
    /**
     * Network host for the adapter, stored as given; the constructor does not check it against
     * connType, so it may be null or unused.
     */
    private String netAdapterIp;
    /**
     * Port paired with netAdapterIp; a primitive, so it defaults to whatever the caller passes,
     * including 0.
     */
    private int netAdapterPort;

    public ProtocolConfig(ConnectionType connType, AdapterType adapterType, ProtocolType protocolType, AdapterProperties adapterProps, String netAdapterIp, int netAdapterPort) {
        this.connType = connType;
        this.adapterType = adapterType;
        this.protocolType = protocolType;
        this.adapterProps = adapterProps;
        this.netAdapterIp = netAdapterIp;
        this.netAdapterPort = netAdapterPort;
    }

    public ConnectionType getConnType() {
        return connType;
    }

    public AdapterType getAdapterType() {
        return adapterType;
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public AdapterProperties getAdapterProps() {
        return adapterProps;
    }

    public String getNetAdapterIp() {
        return netAdapterIp;
    }

    public int getNetAdapterPort() {
        return netAdapterPort;
    }

    @Override
    public String toString() {
        return "ProtocolConfig{" +
                "connType=" + connType +
                ", adapterType=" + adapterType +
                ", protocolType=" + protocolType +
                ", adapterProps=" + adapterProps +
                ", netAdapterIp='" + netAdapterIp + '\'' +
                ", netAdapterPort=" + netAdapterPort +
                '}';
    }
}

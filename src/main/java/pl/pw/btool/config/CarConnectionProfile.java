package pl.pw.btool.config;

import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.car.CarModel;
import pl.pw.edek.car.CarSeries;

/**
 * Represents a profile for connecting to a car.
 * Stores various details required to establish a connection, including car series,
 * model, adapter type, connection parameters, and specific device identifiers.
 */
public class CarConnectionProfile {
    /** The user-defined name for this connection profile. */
    private String name;
    /** The series of the car. */
    private CarSeries series;
    /** The specific model of the car. */
    private CarModel model;
    /** The model year of the car. */
    private int year;
    /** The engine type of the car (can be AUTODETECT). */
    private CarEngine engine;
    /** The type of connection to be used. */
    private ConnectionType connectionType;
    /** The type of adapter being used. */
    private AdapterType adapterType;
    /** The protocol to be used. */
    private ProtocolType protocolType;
    /** The BT/BLE device MAC address. */
    private String btDeviceMac;
    /** The BT/BLE device name. */
    private String btDeviceName;
    /** The WiFi device IP address. */
    private String wifiDeviceIp;
    /** The WiFi device port number. */
    private int wifiDevicePort;
    /** Flag indicating if live data block mode should be used. */
    private boolean liveDataBlockMode;
    /** Flag indicating if custom wakeup for ELM adapters should be used. */
    private boolean elmCustomWakeup;
    /** The type of USB driver to use for the connection. */
    private UsbDriverType usbDriverType;
    /** The ELM adapter DCAN mode setting. */
    private AdapterProperties.ElmDcanMode elmDcanMode;
    /** The adapter timeout value. */
    private int adapterTimeout;
    /** Flag indicating if this profile should be used for auto-connect. */
    private boolean autoConnect;
    /** The default view to open after connecting. */
    private String autoConnectView;

    /**
     * Gets the name of this connection profile.
     * @return The profile name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name for this connection profile.
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the car series for this profile.
     * @return The car series.
     */
    public CarSeries getSeries() {
        return series;
    }

    /**
     * Gets the car model for this profile.
     * @return The car model.
     */
    public CarModel getModel() {
        return model;
    }

    /**
     * Sets the car series for this profile.
     * @param series The car series to set.
     */
    public void setSeries(CarSeries series) {
        this.series = series;
    }

    /**
     * Sets the car model for this profile.
     * @param model The car model to set.
     */
    public void setModel(CarModel model) {
        this.model = model;
    }

    /**
     * Gets the model year of the car for this profile.
     * @return The car's model year.
     */
    public int getYear() {
        return year;
    }

    /**
     * Sets the model year of the car for this profile.
     * @param year The car's model year to set.
     */
    public void setYear(int year) {
        this.year = year;
    }

    /**
     * Gets the engine type for this profile.
     * @return The car engine type.
     */
    public CarEngine getEngine() {
        return engine;
    }

    /**
     * Sets the engine type for this profile.
     * @param engine The car engine type to set.
     */
    public void setEngine(CarEngine engine) {
        this.engine = engine;
    }

    /**
     * Gets the connection type for this profile.
     * @return The connection type.
     */
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * Sets the connection type for this profile.
     * @param connectionType The connection type to set.
     */
    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * Gets the adapter type for this profile.
     * @return The adapter type.
     */
    public AdapterType getAdapterType() {
        return adapterType;
    }

    /**
     * Sets the adapter type for this profile.
     * @param adapterType The adapter type to set.
     */
    public void setAdapterType(AdapterType adapterType) {
        this.adapterType = adapterType;
    }

    /**
     * Gets the protocol type for this profile.
     * @return The protocol type.
     */
    public ProtocolType getProtocolType() {
        return protocolType;
    }

    /**
     * Sets the protocol type for this profile.
     * @param protocolType The protocol type to set.
     */
    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    /**
     * Gets the Bluetooth/BLE device MAC address for this profile.
     * @return The BT/BLE device MAC address.
     */
    public String getBtDeviceMac() {
        return btDeviceMac;
    }

    /**
     * Sets the Bluetooth/BLE device MAC address for this profile.
     * @param btDeviceMac The BT/BLE device MAC address to set.
     */
    public void setBtDeviceMac(String btDeviceMac) {
        this.btDeviceMac = btDeviceMac;
    }

    /**
     * Gets the Bluetooth/BLE device name for this profile.
     * @return The BT/BLE device name.
     */
    public String getBtDeviceName() {
        return btDeviceName;
    }

    /**
     * Sets the Bluetooth/BLE device name for this profile.
     * @param btDeviceName The BT/BLE device name to set.
     */
    public void setBtDeviceName(String btDeviceName) {
        this.btDeviceName = btDeviceName;
    }

    /**
     * Gets the WiFi device IP address for this profile.
     * @return The WiFi device IP address.
     */
    public String getWifiDeviceIp() {
        return wifiDeviceIp;
    }

    /**
     * Sets the WiFi device IP address for this profile.
     * @param wifiDeviceIp The WiFi device IP address to set.
     */
    public void setWifiDeviceIp(String wifiDeviceIp) {
        this.wifiDeviceIp = wifiDeviceIp;
    }

    /**
     * Gets the WiFi device port number for this profile.
     * @return The WiFi device port.
     */
    public int getWifiDevicePort() {
        return wifiDevicePort;
    }

    /**
     * Sets the WiFi device port number for this profile.
     * @param wifiDevicePort The WiFi device port to set.
     */
    public void setWifiDevicePort(int wifiDevicePort) {
        this.wifiDevicePort = wifiDevicePort;
    }

    /**
     * Checks if live data block mode is enabled for this profile.
     * @return True if live data block mode is enabled, false otherwise.
     */
    public boolean isLiveDataBlockMode() {
        return liveDataBlockMode;
    }

    /**
     * Sets the live data block mode for this profile.
     * @param liveDataBlockMode True to enable, false to disable.
     */
    public void setLiveDataBlockMode(boolean liveDataBlockMode) {
        this.liveDataBlockMode = liveDataBlockMode;
    }

    /**
     * Checks if custom ELM wakeup is enabled for this profile.
     * @return True if custom ELM wakeup is enabled, false otherwise.
     */
    public boolean isElmCustomWakeup() {
        return elmCustomWakeup;
    }

    /**
     * Sets the custom ELM wakeup setting for this profile.
     * @param elmCustomWakeup True to enable, false to disable.
     */
    public void setElmCustomWakeup(boolean elmCustomWakeup) {
        this.elmCustomWakeup = elmCustomWakeup;
    }

    /**
     * Gets the USB driver type for this profile.
     * @return The USB driver type.
     */
    public UsbDriverType getUsbDriverType() {
        return usbDriverType;
    }

    /**
     * Sets the USB driver type for this profile.
     * @param usbDriverType The USB driver type to set.
     */
    public void setUsbDriverType(UsbDriverType usbDriverType) {
        this.usbDriverType = usbDriverType;
    }

    /**
     * Gets the ELM DCAN mode for this profile.
     * @return The ELM DCAN mode.
     */
    public AdapterProperties.ElmDcanMode getElmDcanMode() {
        return elmDcanMode;
    }

    /**
     * Sets the ELM DCAN mode for this profile.
     * @param elmDcanMode The ELM DCAN mode to set.
     * @return This CarConnectionProfile instance for chaining.
     */
    public CarConnectionProfile setElmDcanMode(AdapterProperties.ElmDcanMode elmDcanMode) {
        // Unlike the other setters, this one returns the profile so calls can be chained.
        this.elmDcanMode = elmDcanMode;
        return this;
    }

    /**
     * Gets the adapter timeout value for this profile.
     * @return The adapter timeout.
     */
    public int getAdapterTimeout() {
        return adapterTimeout;
    }

    /**
     * Sets the adapter timeout value for this profile.
     * @param adapterTimeout The adapter timeout to set.
     */
    public void setAdapterTimeout(int adapterTimeout) {
        this.adapterTimeout = adapterTimeout;
    }

    /**
     * Checks if this profile is marked for auto-connection.
     * @return True if auto-connect is enabled, false otherwise.
     */
    public boolean isAutoConnect() {
        return autoConnect;
    }

    /**
     * Sets the auto-connect flag for this profile.
     * @param autoConnect True to enable auto-connect, false to disable.
     */
    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    /**
     * Gets the default view to open after connecting.
     * @return The auto-connect view identifier or name.
     */
    public String getAutoConnectView() {
        return autoConnectView;
    }

    /**
     * Sets the default view to open after connecting.
     * @param autoConnectView The view identifier or name to set.
     */
    public void setAutoConnectView(String autoConnectView) {
        this.autoConnectView = autoConnectView;
    }

    /**
     * Equality covers name, car, connection type, adapter, protocol and device address fields. It
     * ignores block mode, ELM wakeup, USB driver, DCAN mode, adapter timeout and the auto-connect
     * fields, so profiles differing only in those are equal. CarConnectionProfileManager relies on
     * this when it removes duplicates.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CarConnectionProfile that = (CarConnectionProfile) o;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (year != that.year) return false;
        if (wifiDevicePort != that.wifiDevicePort) return false;
        // Enum fields are compared by identity, which also handles null on either side.
        if (series != that.series) return false;
        if (model != that.model) return false;
        if (engine != that.engine) return false;
        if (connectionType != that.connectionType) return false;
        if (adapterType != that.adapterType) return false;
        if (protocolType != that.protocolType) return false;
        if (btDeviceMac != null ? !btDeviceMac.equals(that.btDeviceMac) : that.btDeviceMac != null)
            return false;
        if (btDeviceName != null ? !btDeviceName.equals(that.btDeviceName) : that.btDeviceName != null)
            return false;
        return wifiDeviceIp != null ? wifiDeviceIp.equals(that.wifiDeviceIp) : that.wifiDeviceIp == null;
    }

    /**
     * The field set must stay the same as in equals, so that equal profiles give equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = series != null ? series.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + year;
        result = 31 * result + (engine != null ? engine.hashCode() : 0);
        result = 31 * result + (connectionType != null ? connectionType.hashCode() : 0);
        result = 31 * result + (adapterType != null ? adapterType.hashCode() : 0);
        result = 31 * result + (protocolType != null ? protocolType.hashCode() : 0);
        result = 31 * result + (btDeviceMac != null ? btDeviceMac.hashCode() : 0);
        result = 31 * result + (btDeviceName != null ? btDeviceName.hashCode() : 0);
        result = 31 * result + (wifiDeviceIp != null ? wifiDeviceIp.hashCode() : 0);
        result = 31 * result + wifiDevicePort;
        return result;
    }

    @Override
    public String toString() {
        // The result has the form "car info: connection info".
        return getCarInfo() + ": " + getConnectionInfo();
    }

    /**
     * Generates a string with key information about the car associated with this profile.
     * @return A formatted string containing series, model, year, and engine info.
     */
    public String getCarInfo() {
        // A null series or model prints as "null" and a null engine as an empty segment.
        // AUTODETECT prints "Auto", and any other engine prints its engine type name. An unset
        // year prints 0.
        return new StringBuilder()
                .append(series)
                .append("/")
                .append(model == null ? null : model.name())
                .append("/")
                .append(year)
                .append("/")
                .append(engine == null ? "" : engine == CarEngine.AUTODETECT ? "Auto" : engine.getEngineType().name())
                .toString();
    }

    /**
     * Generates a string with key information about the connection settings of this profile.
     * @return A formatted string containing connection and protocol info.
     */
    public String getConnectionInfo() {
        StringBuilder sb = new StringBuilder();
        if (connectionType != null) {
            sb.append(connectionType.getDescription());
            sb.append("/");
            // Only BT and BLE add the device name. Other connection types add nothing here.
            switch (connectionType) {
                case BT:
                case BLE:
                    sb.append(btDeviceName);
                    sb.append("/");
                    break;
            }
        }
        // The protocol type is always appended, and prints "null" when unset, even if there is no
        // connection type.
        return sb.append(protocolType).toString();
    }

    /**
     * Gets a detailed string representation of all profile fields.
     * @return A detailed string with all profile details, excluding null name.
     */
    public String toDetailedString() {
        // The name is left out when null. The auto-connect fields are not included.
        return "{" +
                "series=" + series +
                ", model=" + model +
                ", year=" + year +
                ", engine=" + engine +
                ", connectionType=" + connectionType +
                ", adapterType=" + adapterType +
                ", protocolType=" + protocolType +
                ", btDeviceMac='" + btDeviceMac + '\'' +
                ", btDeviceName='" + btDeviceName + '\'' +
                ", wifiDeviceIp='" + wifiDeviceIp + '\'' +
                ", wifiDevicePort=" + wifiDevicePort +
                ", liveDataBlockMode=" + liveDataBlockMode +
                ", elmCustomWakeup=" + elmCustomWakeup +
                ", adapterTimeout=" + adapterTimeout +
                ", usbDriverType=" + usbDriverType +
                ", elmDcanMode=" + elmDcanMode +
                (name == null ? "" : ", name='" + name + '\'') +
                '}';
    }
}

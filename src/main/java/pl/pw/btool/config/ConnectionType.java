/*
 * Lists the transport kinds used to reach an adapter, each paired with a display description. Gson
 * maps them through the serialized names, and ofNullable resolves plain strings. Both paths accept
 * "Bluetooth" and "WiFi" as well as the constant names.
 */
package pl.pw.btool.config;

import com.google.gson.annotations.SerializedName;

public enum ConnectionType {
    USB("USB"),
    /**
     * Gson writes this constant as "BT" and reads either "BT" or "Bluetooth" into it.
     */
    @SerializedName(value = "BT", alternate = "Bluetooth")
    BT("Bluetooth"),
    BLE("BLE"),
    /**
     * Gson writes "NET" and also reads "WiFi" into this constant, so the description "WiFi/ENET"
     * is never a serialized form.
     */
    @SerializedName(value = "NET", alternate = "WiFi")
    NET("WiFi/ENET");

    public String description;

    ConnectionType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Checks the two alias strings first, then compares exact, case-sensitive constant names. For
     * example, "Bluetooth" gives BT, "usb" gives null, and null gives null.
     */
    public static ConnectionType ofNullable(String name) {
        if ("Bluetooth".equals(name)) {
            return BT;
        }
        if ("WiFi".equals(name)) {
            return NET;
        }
        for (ConnectionType t : values()) {
            if (t.name().equals(name)) {
                return t;
            }
        }
        return null;
    }
}

package pl.pw.btool.config;

/**
 * USB driver choices for an adapter.
 */
public enum UsbDriverType {
    Auto,
    FTDI;

    /**
     * Exact, case-sensitive match on the constant name; "ftdi", an unknown name or null gives
     * null.
     */
    public static UsbDriverType ofNullable(String name) {
        for (UsbDriverType t : values()) {
            if (t.name().equals(name)) {
                return t;
            }
        }
        return null;
    }
}

package pl.pw.edek.interf.ecu.pm;

/**
 * A handler opts in by overriding the support flags together with the matching request and parse
 * methods.
 */
public interface PowerManagementHandler {
    default boolean isPowerManagementSupported() {
        return isPowerManagementField1Supported() || isPowerManagementField2Supported();
    }

    /**
     * This is the raw command so it can be passed to vehicle.
     *
     * With typical hex representation it will look as follows: {@code "22 40 22"}
     */
    default byte[] getPmField1Request() {
        // Unsupported fields throw here, so callers should check the support flags before
        // requesting them.
        throw new UnsupportedOperationException();
    }

    default PowerManagementField1Data parseField1Response(byte[] resp) {
        throw new UnsupportedOperationException();
    }

    default byte[] getPmField2Request() {
        throw new UnsupportedOperationException();
    }

    default PowerManagementField2Data parseField2Response(byte[] resp) {
        throw new UnsupportedOperationException();
    }

    default boolean isPowerManagementField1Supported() {
        return false;
    }

    default boolean isPowerManagementField2Supported() {
        return false;
    }
}

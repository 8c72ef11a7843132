/*
 * Capability flags and settings for a product build. Each method has a default, so NoFeatures can
 * implement it with no body and subclasses override only what differs.
 */
package pl.pw.btool.config.product;

import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;

public interface ProductFeatures {
    /**
     * Returns a new empty array on each call rather than null, so callers can iterate it directly.
     */
    default EcuType[] getSupportedModules() {
        return new EcuType[0];
    }

    default boolean isFunctionSupported(Ecu.JobRequestType jobId) {
        return false;
    }

    default String getLicenceCheckUrl() {
        // Null here means no licence check URL; only implementations that override this return
        // one.
        return null;
    }

    default boolean hasGpSub() {
        // The only default that returns true; LiteNoGpProductFeatures turns it off.
        return true;
    }

    default boolean isAlreadyLicenced() {
        return false;
    }

    default boolean isManualEngineSelection() {
        return false;
    }

    default boolean isLicenceRequired() {
        return false;
    }

    default boolean isDpfMoreOptions() {
        return false;
    }

    default boolean isManualConnectionConfiguration() {
        return false;
    }

    default boolean isFaultsScanAllModules() {
        return false;
    }

}

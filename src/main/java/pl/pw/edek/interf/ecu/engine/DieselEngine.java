package pl.pw.edek.interf.ecu.engine;

import pl.pw.edek.car.FuelType;

/**
 * Simple interface to force diesel engine.
 */
public interface DieselEngine extends CarEngine {
    @Override default FuelType getFuelType() {
        return FuelType.Diesel;
    }

    /**
     * Defaults to four cylinders, and engines with another count override this.
     */
    @Override default int getNoOfCylinders() {
        return 4;
    }
}

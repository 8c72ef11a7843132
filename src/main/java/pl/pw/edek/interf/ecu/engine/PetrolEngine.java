package pl.pw.edek.interf.ecu.engine;

import pl.pw.edek.car.FuelType;

/**
 * Simple interface to force petrol engine.
 */
public interface PetrolEngine extends CarEngine {
    @Override default FuelType getFuelType() {
        return FuelType.Petrol;
    }

    /**
     * Defaults to four cylinders, and engines with another count override this.
     */
    @Override default int getNoOfCylinders() {
        return 4;
    }
}

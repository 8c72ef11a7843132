package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * Range extender (Rex) petrol engine, 2 cylinders.
 */
public interface RexPetrolEngine extends PetrolEngine {
    @Override default int getNoOfCylinders() {
        return 2;
    }
}

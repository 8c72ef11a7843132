/*
 * Supplies three as the default getNoOfCylinders for any class implementing this PetrolEngine
 * subtype.
 */
package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * B38 petrol engine, 3 cylinders.
 */
public interface B38PetrolEngine extends PetrolEngine {
    @Override default int getNoOfCylinders() {
        return 3;
    }
}

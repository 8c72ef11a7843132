/*
 * Supplies twelve as the default getNoOfCylinders for any class implementing this PetrolEngine
 * subtype.
 */
package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * N74 petrol engine, 12 cylinders.
 */
public interface N74PetrolEngine extends PetrolEngine {
    @Override default int getNoOfCylinders() {
        return 12;
    }
}

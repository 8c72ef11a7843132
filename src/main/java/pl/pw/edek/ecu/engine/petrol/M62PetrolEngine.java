/*
 * Supplies eight as the default getNoOfCylinders for any class implementing this PetrolEngine
 * subtype.
 */
package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * M62 petrol engine, 8 cylinders.
 */
public interface M62PetrolEngine extends PetrolEngine {
    @Override default int getNoOfCylinders() {
        return 8;
    }
}

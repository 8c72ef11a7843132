/*
 * Supplies ten as the default getNoOfCylinders for any class implementing this PetrolEngine
 * subtype.
 */
package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * S85 petrol engine, 10 cylinders.
 */
public interface S85PetrolEngine extends PetrolEngine {
    @Override default int getNoOfCylinders() {
        return 10;
    }
}

/*
 * Supplies eight as the default getNoOfCylinders for any class implementing this PetrolEngine
 * subtype.
 */
package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * M60 petrol engine, 8 cylinders.
 */
public interface M60PetrolEngine extends PetrolEngine {
    @Override default int getNoOfCylinders() {
        return 8;
    }
}

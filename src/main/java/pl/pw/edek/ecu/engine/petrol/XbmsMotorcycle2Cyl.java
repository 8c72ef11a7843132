/*
 * Supplies two as the default getNoOfCylinders for any class implementing this PetrolEngine
 * subtype.
 */
package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * Two-cylinder motorcycle petrol engine.
 */
public interface XbmsMotorcycle2Cyl extends PetrolEngine {
    @Override default int getNoOfCylinders() {
        return 2;
    }
}

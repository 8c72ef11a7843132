/*
 * Supplies six as the default getNoOfCylinders for any class implementing this PetrolEngine
 * subtype.
 */
package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * N52 petrol engine, 6 cylinders.
 */
public interface N52PetrolEngine extends PetrolEngine {
    @Override default int getNoOfCylinders() {
        return 6;
    }
}

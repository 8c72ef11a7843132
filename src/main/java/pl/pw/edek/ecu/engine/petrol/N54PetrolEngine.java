/*
 * Supplies six as the default getNoOfCylinders for any class implementing this PetrolEngine
 * subtype.
 */
package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * N54 petrol engine, 6 cylinders.
 */
public interface N54PetrolEngine extends PetrolEngine {
    @Override default int getNoOfCylinders() {
        return 6;
    }
}

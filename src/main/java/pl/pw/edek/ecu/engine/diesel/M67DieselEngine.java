/*
 * Supplies eight as the default getNoOfCylinders for any class implementing this DieselEngine
 * subtype.
 */
package pl.pw.edek.ecu.engine.diesel;

import pl.pw.edek.interf.ecu.engine.DieselEngine;

/**
 * M67 diesel engine, 8 cylinders.
 */
public interface M67DieselEngine extends DieselEngine {
    @Override default int getNoOfCylinders() {
        return 8;
    }
}

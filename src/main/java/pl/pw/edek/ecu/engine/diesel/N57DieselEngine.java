/*
 * Supplies six as the default getNoOfCylinders for any class implementing this DieselEngine
 * subtype.
 */
package pl.pw.edek.ecu.engine.diesel;

import pl.pw.edek.interf.ecu.engine.DieselEngine;

/**
 * N57 diesel engine, 6 cylinders.
 */
public interface N57DieselEngine extends DieselEngine {
    @Override default int getNoOfCylinders() {
        return 6;
    }
}

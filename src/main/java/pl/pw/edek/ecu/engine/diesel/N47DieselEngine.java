package pl.pw.edek.ecu.engine.diesel;

import pl.pw.edek.interf.ecu.engine.DieselEngine;

/**
 * N47 diesel engine, 4 cylinders.
 */
public interface N47DieselEngine extends DieselEngine {
}

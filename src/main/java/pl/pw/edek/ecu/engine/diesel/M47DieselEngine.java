package pl.pw.edek.ecu.engine.diesel;

import pl.pw.edek.interf.ecu.engine.DieselEngine;

/**
 * M47 diesel engine, 4 cylinders.
 */
public interface M47DieselEngine extends DieselEngine {
}

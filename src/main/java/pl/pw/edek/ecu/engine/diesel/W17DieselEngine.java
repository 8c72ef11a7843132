package pl.pw.edek.ecu.engine.diesel;

import pl.pw.edek.interf.ecu.engine.DieselEngine;

/**
 * W17 diesel engine, 4 cylinders.
 */
public interface W17DieselEngine extends DieselEngine {
}

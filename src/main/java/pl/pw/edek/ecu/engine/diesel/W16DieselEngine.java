package pl.pw.edek.ecu.engine.diesel;

import pl.pw.edek.interf.ecu.engine.DieselEngine;

/**
 * W16 diesel engine, 4 cylinders.
 */
public interface W16DieselEngine extends DieselEngine {
}

package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * N13 petrol engine, 4 cylinders.
 */
public interface N13PetrolEngine extends PetrolEngine {
}

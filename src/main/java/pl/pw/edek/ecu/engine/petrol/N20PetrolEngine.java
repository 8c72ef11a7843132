package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * N20 petrol engine, 4 cylinders.
 */
public interface N20PetrolEngine extends PetrolEngine {
}

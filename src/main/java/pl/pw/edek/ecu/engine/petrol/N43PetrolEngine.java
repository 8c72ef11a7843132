package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * N43 petrol engine, 4 cylinders.
 */
public interface N43PetrolEngine extends PetrolEngine {
}

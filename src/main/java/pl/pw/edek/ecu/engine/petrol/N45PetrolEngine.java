package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * N45 petrol engine, 4 cylinders.
 */
public interface N45PetrolEngine extends PetrolEngine {
}

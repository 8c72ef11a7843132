package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * N46 petrol engine, 4 cylinders.
 */
public interface N46PetrolEngine extends PetrolEngine {
}

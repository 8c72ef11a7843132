package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * N14 petrol engine, 4 cylinders.
 */
public interface N14PetrolEngine extends PetrolEngine {
}

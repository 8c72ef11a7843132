package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * N42 petrol engine, 4 cylinders.
 */
public interface N42PetrolEngine extends PetrolEngine {
}

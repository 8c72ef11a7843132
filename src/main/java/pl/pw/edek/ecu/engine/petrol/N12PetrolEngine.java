package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * N12 petrol engine, 4 cylinders.
 */
public interface N12PetrolEngine extends PetrolEngine {
}

package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * N18 petrol engine, 4 cylinders.
 */
public interface N18PetrolEngine extends PetrolEngine {
}

package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * N16 petrol engine, 4 cylinders.
 */
public interface N16PetrolEngine extends PetrolEngine {
}

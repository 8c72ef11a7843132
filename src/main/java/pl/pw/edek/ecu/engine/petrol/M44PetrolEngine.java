package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * M44 petrol engine, 4 cylinders.
 */
public interface M44PetrolEngine extends PetrolEngine {
}

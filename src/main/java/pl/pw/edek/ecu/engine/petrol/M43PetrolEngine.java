package pl.pw.edek.ecu.engine.petrol;

import pl.pw.edek.interf.ecu.engine.PetrolEngine;

/**
 * M43 petrol engine, 4 cylinders.
 */
public interface M43PetrolEngine extends PetrolEngine {
}

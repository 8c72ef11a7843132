/*
 * Reports an engine's fuel type and number of cylinders.
 */
package pl.pw.edek.interf.ecu.engine;

import pl.pw.edek.car.FuelType;

public interface CarEngine {
    FuelType getFuelType();
    int getNoOfCylinders();
}

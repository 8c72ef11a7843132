/*
 * Mutable description of the configured car: model, engine, year and the class name of the active
 * engine ECU. Setters return the same instance so calls can be chained.
 */
package pl.pw.btool.utils;

import pl.pw.edek.car.CarEngine;
import pl.pw.edek.car.CarModel;

public class CarInfo {

    private CarModel model;

    private CarEngine engine;

    /**
     * Stays 0 when never set.
     */
    private int year;

    /**
     * ECU class name
     */
    private String engineEcu;

    public CarModel getModel() {
        return model;
    }

    public CarInfo setModel(CarModel model) {
        this.model = model;
        return this;
    }

    public CarEngine getEngine() {
        return engine;
    }

    public CarInfo setEngine(CarEngine engine) {
        this.engine = engine;
        return this;
    }

    public int getYear() {
        return year;
    }

    public CarInfo setYear(int year) {
        this.year = year;
        return this;
    }

    public String getEngineEcu() {
        return engineEcu;
    }

    public CarInfo setEngineEcu(String engineEcu) {
        this.engineEcu = engineEcu;
        return this;
    }
}

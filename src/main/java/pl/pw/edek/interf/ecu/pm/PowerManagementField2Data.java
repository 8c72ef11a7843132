/*
 * Holds field 2 battery values: capacity, state of charge and state of health as a percentage. The
 * setters return this for chaining, and getRemainingCapacity derives an absolute figure from
 * capacity and health.
 */
package pl.pw.edek.interf.ecu.pm;

/**
 * Data DTO for field2 data.
 */
public class PowerManagementField2Data {
    private double capacity;
    private double soc;
    private double soh;

    public double getCapacity() {
        return capacity;
    }

    /**
     * Calculate and return the absolute remaining capacity.
     *
     * @return remaining capacity.
     */
    public double getRemainingCapacity() {
        // Capacity 80 and soh 75 give 80 * 75 / 100 = 60; unset fields are 0, which gives 0.
        return capacity * soh / 100d;
    }

    public PowerManagementField2Data setCapacity(double capacity) {
        this.capacity = capacity;
        return this;
    }

    public double getSoc() {
        return soc;
    }

    public PowerManagementField2Data setSoc(double soc) {
        this.soc = soc;
        return this;
    }

    public double getSoh() {
        return soh;
    }

    public PowerManagementField2Data setSoh(double soh) {
        this.soh = soh;
        return this;
    }

    @Override
    public String toString() {
        return "PowerManagementField2Data{" +
                "capacity=" + capacity +
                ", soc=" + soc +
                ", soh=" + soh +
                '}';
    }
}

/*
 * Holds the mileage at the last battery replacement parsed from field 1; it is 0 until set.
 */
package pl.pw.edek.interf.ecu.pm;

/**
 * Data class for field1 data.
 */
public class PowerManagementField1Data {
    private double mileageOnLastBatteryReplacement;

    public double getMileageOnLastBatteryReplacement() {
        return mileageOnLastBatteryReplacement;
    }

    public void setMileageOnLastBatteryReplacement(double mileageOnLastBatteryReplacement) {
        this.mileageOnLastBatteryReplacement = mileageOnLastBatteryReplacement;
    }

    @Override
    public String toString() {
        return "PowerManagementField1Data{" +
                "mileageOnLastBatteryReplacement=" + mileageOnLastBatteryReplacement +
                '}';
    }
}

/*
 * Holds one named reading with its numeric value, unit and display text; the fields are protected
 * so subclasses can reach them.
 */
package pl.pw.edek.interf.livedata;

public class LiveData {

    protected double value;
    protected String name;
    protected String unit;
    protected String str;

    public LiveData(String name, double value, String unit) {
        this.value = value;
        this.name = name;
        this.unit = unit;
        // Without explicit text the value is shown through String.valueOf, so 12.5 gives 12.5 and
        // 3 gives 3.0.
        this.str = String.valueOf(value);
    }

    public LiveData(String name, double value, String unit, String str) {
        this.value = value;
        this.name = name;
        this.unit = unit;
        this.str = str;
    }

    public double getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public String getStr() {
        return str;
    }

    @Override
    public String toString() {
        return "LiveData{" +
                "name='" + name + '\'' +
                ", value=" + value +
                ", unit='" + unit + '\'' +
                ", string='" + str + '\'' +
                '}';
    }
}

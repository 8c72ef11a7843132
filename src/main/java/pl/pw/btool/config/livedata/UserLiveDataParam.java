/*
 * A plain mutable holder for one user parameter: its request, display name, address text,
 * multiplier, offset, number type and unit. Each field has a getter and setter, and none of the
 * setters checks its input.
 */
package pl.pw.btool.config.livedata;

import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.NumberType;
import pl.pw.edek.interf.livedata.units.MeasurementUnit;

/**
 * One user-defined live data parameter. Stored as JSON by UserLiveDataSerializer, so the field
 * names are the stored keys.
 */
public class UserLiveDataParam {

    private MotorEcu.LiveDataRequest request;
    private String name;
    /**
     * Hex text of the data address, e.g. "00 00".
     */
    private String address;
    /**
     * Starts at 0.0 until set. Any scaling that uses it happens outside this class.
     */
    private double multiplier;
    private double offset;
    private NumberType dataType;
    private MeasurementUnit unit;

    /**
     * Leaves every field at its Java default, with null references and 0.0 numbers. A parameter
     * read before its setters run has no name, address, type or unit.
     */
    public UserLiveDataParam() {
    }

    public MotorEcu.LiveDataRequest getRequest() {
        return request;
    }

    public void setRequest(MotorEcu.LiveDataRequest request) {
        this.request = request;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public NumberType getDataType() {
        return dataType;
    }

    public void setDataType(NumberType dataType) {
        this.dataType = dataType;
    }

    public MeasurementUnit getUnit() {
        return unit;
    }

    public void setUnit(MeasurementUnit unit) {
        this.unit = unit;
    }
}

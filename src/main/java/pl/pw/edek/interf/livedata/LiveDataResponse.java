/*
 * Adds the unparsed ECU reply bytes to a parsed LiveData value. The bytes are supplied through
 * setResponse and stay null until it is called.
 */
package pl.pw.edek.interf.livedata;

/**
 * Obiekt parsowanych danych (LiveData) wraz z niezparsowaną odpowiedzią ECU
 */
public class LiveDataResponse extends LiveData {
    private byte[] response;

    public LiveDataResponse(String name, double i, String measureUnit) {
        super(name, i, measureUnit);
    }

    public LiveDataResponse(String name, double i, String measureUnit, String str) {
        super(name, i, measureUnit, str);
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    /**
     * Prints the inherited name, value, unit and text, but leaves the raw response bytes out.
     */
    @Override
    public String toString() {
        return "LiveDataResponse{" +
                "name='" + name + '\'' +
                ", value=" + value +
                ", unit='" + unit + '\'' +
                ", string='" + str + '\'' +
                '}';
    }
}

/*
 * Describes one live data request: the command bytes to send, the display name and unit, and the
 * specification that extracts the value from the reply. It can also hold the source
 * EcuDataParameter and the CommandTemplate that produced the bytes. Every constructor ends in the
 * deprecated four-argument one, which sets name, unit, cmd and extractor, and the callers then
 * fill in request and template.
 */
package pl.pw.edek.interf.livedata;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.units.MeasurementUnit;

public class LiveDataCommand {
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    private byte[] cmd;
    private String name;
    private LiveDataSpecification extractor;
    private MeasurementUnit unit;
    private EcuDataParameter request;
    private CommandTemplate template;

    /**
     * Name and unit are copied from the request, and the hex text is parsed into command bytes.
     */
    public LiveDataCommand(EcuDataParameter request, String hexCmd, LiveDataSpecification extractor) {
        this(request.getName(), request.getUnit(), HexString.toBytes(hexCmd), extractor);
        this.request = request;
    }

    /**
     * With no command given, cmd is a shared zero-length array rather than null.
     */
    public LiveDataCommand(EcuDataParameter request, LiveDataSpecification extractor) {
        this(request, EMPTY_BYTE_ARRAY, extractor);
    }

    public LiveDataCommand(EcuDataParameter request, byte[] cmd, LiveDataSpecification extractor) {
        this(request.getName(), request.getUnit(), cmd, extractor);
        this.request = request;
    }

    /**
     * The name and unit here come from the arguments rather than from the request, so they can
     * differ from it.
     */
    public LiveDataCommand(EcuDataParameter request, String name, MeasurementUnit unit,
                           LiveDataSpecification extractor) {
        this(name, unit, EMPTY_BYTE_ARRAY, extractor);
        this.request = request;
    }

    /**
     * The command bytes come from the template, formatted with the specification's address and
     * byte width; a UINT_16 specification, for example, passes 2. Only this constructor sets
     * template, so getTemplate returns null for the others.
     */
    public LiveDataCommand(EcuDataParameter request, CommandTemplate cmdTemplate, LiveDataSpecification extractor) {
        this(request, cmdTemplate.format(extractor.getAddr(), extractor.getRawDataType().getNoOfBytes()), extractor);
        this.request = request;
        this.template = cmdTemplate;
    }

    @Deprecated
    public LiveDataCommand(String name, MeasurementUnit unit, byte[] cmd, LiveDataSpecification extractor) {
        this.name = name;
        this.cmd = cmd;
        this.unit = unit;
        this.extractor = extractor;
    }

    public byte[] getCmd() {
        return cmd;
    }

    public String getName() {
        return name;
    }

    public MeasurementUnit getUnit() {
        return unit;
    }

    public LiveDataSpecification getSpecification() {
        return extractor;
    }

    public EcuDataParameter getRequest() {
        return request;
    }

    public CommandTemplate getTemplate() {
        return template;
    }
}
